/*
 * Gives a host's filter a recorded request or response to inspect: URL, body, both error texts and
 * headers can be read and replaced, while method, response code, no-body reason, phase and
 * WebSocket event kind are read-only.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.Map;

/**
 * A recorded network event as a host's NetworkEventFilter sees and may change it.
 */
public interface JalvibexNetworkEvent {
    String getUrl();
    void setUrl(String url);
    String getBody();
    void setBody(String body);
    String getErrorShortMessage();
    void setErrorShortMessage(String error);
    String getErrorDescription();
    void setErrorDescription(String errorDescription);
    Map<String, Object> getHeaders();
    void setHeaders(Map<String, Object> headers);
    String getMethod();
    NoBodyReason getNoBodyReason();
    Integer getResponseCode();
    NetworkEventType getEventType();
    NetworkEvent.WebSocketEventType getWebSocketEventType();
}
