/*
 * Wraps an OkHttp interceptor chain with a per-request retry counter that starts at zero; proceed
 * always resends the chain's original request, so every retry repeats the same request.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RetryChain {
    private Interceptor.Chain chain;
    private int retryCount;

    RetryChain(Interceptor.Chain chain) {
        this.chain = chain;
        retryCount = 0;
    }

    void incrementRetry() {
        retryCount++;
    }

    int getRetryCount() {
        return retryCount;
    }

    Request getRequest() {
        return chain.request();
    }

    Response proceed() throws IOException {
        return chain.proceed(chain.request());
    }
}
