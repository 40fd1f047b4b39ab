/*
 * Attaches the library's network interceptors to OkHttp clients, both okhttp3 builders and the
 * older com.squareup.okhttp client, and wraps okhttp3 web sockets in a WebSocketBridge.
 */
package com.jalvibex.library.util;

import com.jalvibex.library.network.LegacyNetworkInterceptor;
import com.jalvibex.library.network.NetworkInterceptor;
import com.jalvibex.library.network.websocket.WebSocketBridge;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class HttpClientUtils {
    public static OkHttpClient.Builder addJalvibexInterceptor(OkHttpClient.Builder builder) {
        // The instanceof scan keeps repeated calls from installing a second interceptor.
        for (Interceptor interceptor : builder.interceptors()) {
            if (interceptor instanceof NetworkInterceptor) {
                return builder;
            }
        }
        builder.addInterceptor(new NetworkInterceptor());
        return builder;
    }

    public static void addJalvibexInterceptor(com.squareup.okhttp.OkHttpClient client) {
        for (com.squareup.okhttp.Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof LegacyNetworkInterceptor) {
                return;
            }
        }

        client.interceptors().add(new LegacyNetworkInterceptor());
    }

    public static WebSocket newJalvibexWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        // The listener is set before the socket opens because OkHttp delivers events to the
        // bridge's proxy listener. The real socket is attached afterwards, and callers send
        // through the returned bridge.
        WebSocketBridge bridge = new WebSocketBridge();
        bridge.setListener(listener);
        okhttp3.WebSocket webSocket = client.newWebSocket(request, bridge.getProxyListener());
        bridge.setWebSocket(webSocket);
        return bridge;
    }
}
