/*
 * Adapts a NetworkEvent to its interface by reading and writing its fields directly, so every
 * setter changes the wrapped event itself. Values kept in the optional custom section read as null
 * while that section is absent, and the first setter that needs it creates an empty one.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.Map;

public class JalvibexNetworkEventImpl implements JalvibexNetworkEvent {

    private final NetworkEvent mEvent;

    public JalvibexNetworkEventImpl(NetworkEvent event) {
        mEvent = event;
    }

    public NetworkEvent getEvent() {
        return mEvent;
    }

    @Override
    public String getUrl() {
        return mEvent.url;
    }

    @Override
    public void setUrl(String url) {
        mEvent.url = url;
    }

    @Override
    public String getBody() {
        return mEvent.custom == null ? null : mEvent.custom.body;
    }

    @Override
    public void setBody(String body) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }

        mEvent.custom.body = body;
    }

    @Override
    public String getErrorShortMessage() {
        return mEvent.error;
    }

    @Override
    public void setErrorShortMessage(String error) {
        mEvent.error = error;
    }

    @Override
    public String getErrorDescription() {
        // Returns the custom error's toString, so an error stored as a JSON or other object comes
        // back as its text form.
        if (mEvent.custom == null || mEvent.custom.getError() == null) {
            return null;
        }

        return mEvent.custom.getError().toString();
    }

    @Override
    public void setErrorDescription(String errorDescription) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }

        // Goes through setError, so setting the same text twice keeps the first value.
        mEvent.custom.setError(errorDescription);
    }

    @Override
    public Map<String, Object> getHeaders() {
        return mEvent.custom == null ? null : mEvent.custom.headers;
    }

    @Override
    public void setHeaders(Map<String, Object> headers) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }

        mEvent.custom.headers = headers;
    }

    @Override
    public String getMethod() {
        return mEvent.method;
    }

    @Override
    public NoBodyReason getNoBodyReason() {
        if (mEvent.custom == null || mEvent.custom.no_body_reason == null) {
            return null;
        }

        return NoBodyReason.getByString(mEvent.custom.no_body_reason);
    }

    @Override
    public Integer getResponseCode() {
        // The status is reported only when the type string equals NetworkEventType.Complete's
        // text; for any other or null type the result is null even if status holds a number.
        return NetworkEventType.Complete.toString().equals(mEvent.type) ? mEvent.status : null;
    }

    @Override
    public NetworkEventType getEventType() {
        // A null type returns null without calling getByString.
        return mEvent.type == null ? null : NetworkEventType.getByString(mEvent.type);
    }

    @Override
    public NetworkEvent.WebSocketEventType getWebSocketEventType() {
        return mEvent.event;
    }
}
