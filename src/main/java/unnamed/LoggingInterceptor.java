package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs each request and its response code, when API debug logging is on.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger.debug("--> %s %s", chain.request().method(), chain.request().url());
        Response response = chain.proceed(chain.request());
        Logger.debug("<-- %d %s", response.code(), response.request().url());
        return response;
    }
}
