/*
 * Wraps a real OkHttp WebSocket so both directions are recorded. Events are recorded only when
 * getProxyListener is the listener OkHttp calls, and setWebSocket receives the socket OkHttp
 * returns. Incoming callbacks are recorded, then forwarded with the bridge itself as the socket,
 * so the host holds only the bridge. Outgoing calls go straight to the inner socket, and sends are
 * recorded first. Every event of one bridge shares its random id and carries the socket's request
 * URL.
 */
package com.jalvibex.library.network.websocket;

import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Stands between a host's OkHttp WebSocket and its listener: calls pass through, and the socket's
 * open, messages, closing and failure are recorded as network events of one id.
 */
public class WebSocketBridge implements WebSocket {
    /**
     * One id per bridge groups all its events into one exchange.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Volatile because the setters and OkHttp's callback threads may differ; the listener has to
     * be set before the first callback, as the proxy calls it without a null check.
     */
    private volatile WebSocketListener listener;
    private volatile WebSocket webSocket;

    private final WebSocketListener proxyListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            record(NetworkEvent.WebSocketEventType.Open, null);
            listener.onOpen(WebSocketBridge.this, response);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            record(NetworkEvent.WebSocketEventType.Message, null);
            listener.onMessage(WebSocketBridge.this, text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            record(NetworkEvent.WebSocketEventType.Message, null);
            listener.onMessage(WebSocketBridge.this, bytes);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Closing is only forwarded; the close is recorded once, in onClosed.
            listener.onClosing(WebSocketBridge.this, code, reason);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            record(NetworkEvent.WebSocketEventType.Close, null);
            listener.onClosed(WebSocketBridge.this, code, reason);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // The failure text is the throwable's toString, usually its class name and message.
            record(NetworkEvent.WebSocketEventType.Error, t == null ? null : t.toString());
            listener.onFailure(WebSocketBridge.this, t, response);
        }
    };

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    public WebSocketListener getProxyListener() {
        return proxyListener;
    }

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public Request request() {
        return webSocket.request();
    }

    @Override
    public long queueSize() {
        return webSocket.queueSize();
    }

    @Override
    public boolean send(String text) {
        // The send is recorded before delegating, even if the inner send then returns false.
        record(NetworkEvent.WebSocketEventType.Send, null);
        return webSocket.send(text);
    }

    @Override
    public boolean send(ByteString bytes) {
        record(NetworkEvent.WebSocketEventType.Send, null);
        return webSocket.send(bytes);
    }

    @Override
    public boolean close(int code, String reason) {
        return webSocket.close(code, reason);
    }

    @Override
    public void cancel() {
        webSocket.cancel();
    }

    private void record(NetworkEvent.WebSocketEventType type, String error) {
        // Read once so the null check and the URL lookup see the same socket; before setWebSocket
        // the event is recorded with a null URL.
        WebSocket ws = webSocket;
        NetworkEvent event = new NetworkEvent(id, "websocket");
        event.event = type;
        event.error = error;
        event.url = ws == null ? null : ws.request().url().toString();
        NetworkEventRecorder.getInstance().addEvent(event);
    }
}
