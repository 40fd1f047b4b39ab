/*
 * Copies each outgoing request with fixed Accept and User-Agent headers, the OS release, and a
 * platform id of the form "android-<ABI>-32", then passes the copy down the chain.
 */
package unnamed;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every telemetry request carries: JSON accept, user agent and platform.
 */
public class DefaultHeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value of the same name that is already on the request.
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "ExampleVpn Android Client/1.0")
                .header("SE-Operating-System", String.valueOf(Build.VERSION.RELEASE))
                .header("SE-Platform-ID", "android-" + Build.CPU_ABI + "-" + "32")
                .build();
        return chain.proceed(request);
    }
}
