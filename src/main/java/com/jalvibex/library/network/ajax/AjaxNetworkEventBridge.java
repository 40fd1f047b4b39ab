/*
 * Receives event JSON from page script running in a WebView, parses it, and passes each
 * successfully parsed event to the shared recorder.
 */
package com.jalvibex.library.network.ajax;

import android.webkit.JavascriptInterface;

import com.jalvibex.library.network.NetworkEventRecorder;

public class AjaxNetworkEventBridge {

    private static final String sLogTag = AjaxNetworkEventBridge.class.getSimpleName();

    @JavascriptInterface
    public void onAjaxNetworkEvent(String jsonAjaxNetworkEvent){
        AjaxNetworkEvent event = AjaxNetworkEvent.fromJsonString(jsonAjaxNetworkEvent);

        // Null or unparseable input is dropped without recording anything.
        if (event == null) {
            return;
        }

        NetworkEventRecorder.getInstance().recordAjaxEvent(event);
    }
}
