/*
 * Resolves a hostname to a set of IP address strings, either through the system resolver or
 * through a native DNSSEC lookup that needs a root key file. setup must run first: it copies the
 * root key from the app assets into the files directory, and only on success records the path.
 * lookupDnssecAddresses checks that path and returns null until it is set.
 */
package com.drariro.sdk.dns;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.FileUtils;
import unnamed.Logger;

public class DNSRequest {
    /**
     * Set only by a successful setup; a later failed setup leaves any earlier path in place.
     */
    private static String rootKeyPath;

    // The native libraries cryptos, ssls and dnssec behind these two calls are reached through
    // DnssecNative.
    private String[] dnssecLookup(String hostname, String root) { return DnssecNative.dnssecLookup(hostname, root); }

    public static String[] getDnssecHeader(byte[] hosts) { return DnssecNative.getDnssecHeader(hosts); }


    public static void setup(Context context, String certificateFileName) {
        if (updateRootKey(context, certificateFileName)) {
            // The path points at the copy written into the files directory, not at the asset
            // itself.
            rootKeyPath = context.getFilesDir().getAbsolutePath() + "/" + certificateFileName;
        }
    }

    private static boolean updateRootKey(Context context, String certificateFileName) {
        try {

            if (certificateFileName == null) {
                Logger.error("root key file is null");
                return false;
            }
            String newRoot = FileUtils.readStream(context.getAssets().open(certificateFileName));

            String localRoot = null;
            // The ".local" copy holds the asset contents last written, so comparing against it
            // lets an unchanged asset skip both writes.
            File sharedFile = new File(context.getFilesDir(), certificateFileName + ".local");
            if (sharedFile.exists()) {
                localRoot = FileUtils.readFile(sharedFile.getPath());
            }

            // A missing copy or one with different contents falls through and rewrites both files.
            if (localRoot != null && localRoot.equals(newRoot)) {
                Logger.debug("Root key file has not changed.");
                return true; //we are ok
            }

            // update the shared key
            FileUtils.writeFile(sharedFile, newRoot);

            Logger.debug("Updating new root.key");
            FileUtils.writeFile(new File(context.getFilesDir(), certificateFileName), newRoot);

            return true;
        } catch (IOException e) {
            Logger.info(e, "Failed to setup root key file");
        }
        return false;
    }

    public Set<String> resolveHostAddresses(String uri) {
        List<String> ip = new ArrayList<>();

        try {
            InetAddress[] addresses = InetAddress.getAllByName(uri);

            for (InetAddress address : addresses) {
                final String hostAddress = address.getHostAddress();
                Logger.debug("DNS ip: %s", hostAddress);
                ip.add(hostAddress);
            }
        } catch (UnknownHostException e) {
            Logger.warn("Error during the DNS lookup :" + e);
            return null;
        }

        // Duplicate addresses collapse in the set; an empty list becomes null, the same result as
        // an unknown host.
        return !ip.isEmpty() ? new HashSet<>(ip) : null;
    }

    public Set<String> lookupDnssecAddresses(String uri) {
        if (rootKeyPath == null) {
            Logger.warn("DNSSEC not setup");
            return null;
        }
        String[] dnssecIpList = dnssecLookup(uri, rootKeyPath);
        logDnssecAddresses(dnssecIpList);
        // A null native result gives null, while an empty array gives an empty set.
        return dnssecIpList != null ? new HashSet<>(Arrays.asList(dnssecIpList)) : null;
    }


    public void logDnssecAddresses(String[] dnssecIpList) {
        if (dnssecIpList == null) {
            return;
        }
        for (String log : dnssecIpList) {
            Logger.debug("DNSSEC ip: %s", log);
        }
    }
}
