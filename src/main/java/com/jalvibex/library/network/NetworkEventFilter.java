package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Set by the host (Jalvibex.setNetworkEventFilter): may change a recorded network event (e.g.
 * remove a token) and returns whether to keep it.
 */
public interface NetworkEventFilter {
    boolean filter(JalvibexNetworkEvent event);
}
