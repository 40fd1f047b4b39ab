package com.drariro.sdk.proxy;

/**
 * Told when traffic of a blocked (torrent) app starts or stops being seen on the tunnel.
 */
public interface TorrentingStatusListener {
    void onTorrentingStatusChanged(boolean isTorrenting);
}
