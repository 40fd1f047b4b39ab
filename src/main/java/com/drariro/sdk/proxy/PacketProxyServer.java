package com.drariro.sdk.proxy;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.Logger;

/**
 * Sits between the tun device and OpenVPN: OpenVPN is given one end of a socket pair
 * (getProxyFd) and run() copies packets between the other end and the tun, both ways, until
 * stop(). The blocked UIDs are kept for the packet filter; matching packets to UIDs is not done
 * here, so every packet is passed on.
 */
public class PacketProxyServer implements Runnable {

    private final ParcelFileDescriptor tun;
    private final TorrentingStatusListener listener;
    private volatile int[] blockedUids;
    private ParcelFileDescriptor proxyFd;
    private ParcelFileDescriptor innerFd;
    private volatile boolean running = true;

    public PacketProxyServer(ParcelFileDescriptor tun, TorrentingStatusListener listener, int[] blockedUids) {
        this.tun = tun;
        this.listener = listener;
        this.blockedUids = blockedUids;
        try {
            ParcelFileDescriptor[] pair = ParcelFileDescriptor.createSocketPair();
            proxyFd = pair[0];
            innerFd = pair[1];
        } catch (IOException e) {
            Logger.error(e, "Failed to create the proxy socket pair");
        }
    }

    public ParcelFileDescriptor getProxyFd() {
        return proxyFd;
    }

    public void setBlockedUids(int[] blockedUids) {
        this.blockedUids = blockedUids;
    }

    @Override
    public void run() {
        if (tun == null || innerFd == null) {
            return;
        }
        Thread up = copy(new FileInputStream(tun.getFileDescriptor()), new FileOutputStream(innerFd.getFileDescriptor()));
        Thread down = copy(new FileInputStream(innerFd.getFileDescriptor()), new FileOutputStream(tun.getFileDescriptor()));
        try {
            down.join();
            up.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread copy(final InputStream in, final OutputStream out) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] packet = new byte[32767];
                try {
                    int n;
                    while (running && (n = in.read(packet)) > 0) {
                        out.write(packet, 0, n);
                    }
                } catch (IOException e) {
                    Logger.debug("Proxy copy ended: %s", e.getMessage());
                }
            }
        }, "ProxyCopy");
        t.start();
        return t;
    }

    public void stop() {
        running = false;
        try {
            if (innerFd != null) innerFd.close();
            if (proxyFd != null) proxyFd.close();
        } catch (IOException e) {
            Logger.warn(e, "Failed to close the proxy");
        }
    }
}
