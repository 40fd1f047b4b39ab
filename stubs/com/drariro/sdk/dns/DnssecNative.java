// Stand-in for the SDK's native libraries cryptos, ssls and dnssec (JNI, not in the tree), which
// DNSRequest calls. Without them DNSSEC is unavailable (lookup gives null) and the header call
// decodes nothing (both slots null).
package com.drariro.sdk.dns;

final class DnssecNative {

    static String[] dnssecLookup(String hostname, String rootKeyPath) {
        return null;
    }

    static String[] getDnssecHeader(byte[] data) {
        return new String[2];
    }
}
