/*
 * Handles http and https URLs by calling the protected openConnection of two given platform
 * handlers through reflection. Any resulting HTTP or HTTPS connection is wrapped so its response
 * calls are monitored, and other connection types are returned unchanged. The reflected methods
 * are looked up once in the constructor and reused for every URL.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

public class UrlStreamHandlerWrapper extends URLStreamHandler {

    private static final String LOG_TAG = "b";
    private URLStreamHandler httpsHandler;
    private URLStreamHandler httpHandler;

    private Method httpsOpenConnection;
    private Method httpOpenConnection;

    public UrlStreamHandlerWrapper(URLStreamHandler httpsStreamHandler, URLStreamHandler httpStreamHandler) {
        this.httpsHandler = httpsStreamHandler;
        this.httpHandler = httpStreamHandler;

        resolveMethods();
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {

        // Only the exact protocol "https" uses the https handler; every other protocol goes to the
        // http handler.
        boolean isHttps = "https".equals(url.getProtocol());

        try {
            URLConnection conn;

            if (isHttps) {
                conn = (URLConnection) httpsOpenConnection.invoke(httpsHandler, url);
            } else {
                conn = (URLConnection) httpOpenConnection.invoke(httpHandler, url);
            }

            // HttpsURLConnection is checked first because it is also an HttpURLConnection and
            // would otherwise get the plain wrapper.
            if (conn instanceof HttpsURLConnection) {
                return new HttpsConnectionWrapper((HttpsURLConnection) conn);
            } else if (conn instanceof HttpURLConnection) {
                return new HttpConnectionWrapper((HttpURLConnection) conn);
            } else {
                return conn;
            }

        } catch (Exception ex) {
            // Any failure, including one thrown inside the handler and surfaced by reflection, is
            // logged and rethrown as an IOException naming which handler was used.
            String msg = "Failed to wrap base openConnection(). isHttps = " + isHttps;
            Logger.logError(LOG_TAG, msg, ex);
            throw new IOException(msg, ex);
        }
    }

    private void resolveMethods() {
        // Selects the single-argument openConnection(URL), not the overload that also takes a
        // proxy.
        Class<?>[] paramTypes = new Class<?>[]{URL.class};

        try {
            httpsOpenConnection = ReflectionUtils.findMethod(null,
                    httpsHandler.getClass(), "openConnection", paramTypes, true);
            // openConnection is protected in URLStreamHandler, so access must be enabled before it
            // can be invoked from here.
            httpsOpenConnection.setAccessible(true);

            httpOpenConnection = ReflectionUtils.findMethod(null,
                    httpHandler.getClass(), "openConnection", paramTypes, true);
            httpOpenConnection.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // fall back to the https handler's method
            if (null != httpsHandler) {
                this.httpOpenConnection = this.httpsOpenConnection;
            }
        }
    }
}
