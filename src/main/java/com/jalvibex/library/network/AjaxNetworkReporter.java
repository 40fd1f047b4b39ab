/*
 * Turns request and response reports from a web page into network events for tracked URLs.
 * Requests become Before events; responses become Complete or Errors events depending on whether
 * error text is present. Each event carries headers and, within the size limit, the body.
 * Responses are deduplicated by uuid through a timestamped map guarded by its own lock.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.network.ajax.AjaxNetworkEvent;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.StringUtils;

import java.util.HashMap;

public class AjaxNetworkReporter {
    private static final String LOG_TAG = "a";
    /**
     * Keyed by request uuid; only each entry's timestamp matters, for pruning.
     */
    private final HashMap<String, ObjectWithTimestamp<String>> pendingResponses = new HashMap<>();

    public void report(AjaxNetworkEvent event) {
        if (!NetworkConfig.isTrackedUrl(event.url)) {
            return;
        }

        // Types other than "req" and "resp" are dropped.
        if ("req".equals(event.type)) {
            reportRequest(event);
        } else if ("resp".equals(event.type)) {
            reportResponse(event);
        }
    }

    private void reportRequest(AjaxNetworkEvent event) {
        NetworkEvent ne = new NetworkEvent(event.uuid, NetworkEventType.Before.toString());
        ne.url = event.url;
        // Size is the body's character count, 0 when there is none.
        ne.setSize(StringUtils.isNullOrEmpty(event.requestData) ? 0L : event.requestData.length());
        ne.custom = buildRequestCustom(event);
        ne.method = event.method;

        NetworkEventRecorder.getInstance().record(ne);
    }

    private void reportResponse(AjaxNetworkEvent event) {
        synchronized (pendingResponses) {
            // a response already seen for this uuid is reported only once
            if (pendingResponses.containsKey(event.uuid)) {
                pendingResponses.remove(event.uuid);
                return;
            }
            pendingResponses.put(event.uuid, new ObjectWithTimestamp<>(System.currentTimeMillis(), event.type));
            // drop entries older than 6 hours
            ObjectWithTimestamp.removeOldValuesFromMap(pendingResponses, 21600000L);
        }

        // Any non-empty error text marks the response as an error, whatever its status.
        NetworkEventType type = StringUtils.isNullOrEmpty(event.error) ? NetworkEventType.Complete : NetworkEventType.Errors;
        NetworkEvent ne = new NetworkEvent(event.uuid, type.toString());
        ne.setSize(StringUtils.isNullOrEmpty(event.responseData) ? 0L : event.responseData.length());
        ne.url = event.url;
        ne.custom = buildResponseCustom(event);
        // A status missing from the page's report was parsed as 0.
        ne.status = event.status;
        ne.error = event.error;
        ne.method = event.method;

        NetworkEventRecorder.getInstance().record(ne);
    }

    private NetworkEventGeneralCustom buildRequestCustom(AjaxNetworkEvent event) {
        NetworkEventGeneralCustom ce = new NetworkEventGeneralCustom(event.requestHeaders);
        ce.setBodyInfo(buildBodyInfo(event.requestData, event.isLargeRequest));

        return ce;
    }


    private NetworkEventGeneralCustom buildResponseCustom(AjaxNetworkEvent event) {
        NetworkEventGeneralCustom ce = new NetworkEventGeneralCustom(event.getResponseHeaders());
        ce.setBodyInfo(buildBodyInfo(event.responseData, event.isLargeResponse));

        return ce;
    }

    /**
     * Checks run in order: the large flag wins even with an empty payload, then an absent body,
     * then the configured limit. With a limit of 1000, a 1500-character body is dropped as too
     * large while one of exactly 1000 is kept.
     */
    private static BodyInfo buildBodyInfo(String payload, boolean isLargeFile) {
        if (isLargeFile) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        if (StringUtils.isNullOrEmpty(payload)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        if (payload.length() > JalvibexManager.getInstance().getBodySizeLimit()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        } else {
            return BodyInfo.fromBody(payload);
        }
    }

}
