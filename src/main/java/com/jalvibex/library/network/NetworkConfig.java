/*
 * Static rules the network recorder applies: which URLs to record, which statuses count as
 * success, and which body content types are text-like. DEFAULT_BODY_SIZE_LIMIT is a plain
 * constant.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.network.data.ContentType;

import java.net.URI;

/**
 * Which exchanges and bodies the network recorder keeps.
 */
public final class NetworkConfig {
    public static final int DEFAULT_BODY_SIZE_LIMIT = 10240;

    private NetworkConfig() {
    }

    /**
     * Every http(s) URL except the library's own backend.
     */
    public static boolean shouldTrack(String url) {
        if (url == null) {
            return false;
        }
        // The scheme check ignores case, so an uppercase HTTPS scheme passes, while ftp and
        // relative URLs fail.
        String lower = url.toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://")) && isTrackedUrl(url);
    }

    public static boolean isTrackedUrl(String url) {
        if (url == null) {
            return false;
        }
        String endpoint = JalvibexManager.getInstance().getStringOption("endpoint", "https://api.sdk-backend.example");
        try {
            String host = new URI(url).getHost();
            String backendHost = new URI(endpoint).getHost();
            // A URL with no host is tracked, and so is any URL when either URI fails to parse; a
            // host ending in .sdk-backend.example is excluded even when the endpoint option names
            // another host.
            return host == null || !(host.equalsIgnoreCase(backendHost) || host.toLowerCase().endsWith(".sdk-backend.example"));
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isSuccessfulStatus(int status) {
        // Redirects count as success: 304 passes, while 199 and 400 fail.
        return status >= 200 && status < 400;
    }

    /**
     * Text-like bodies: text/*, JSON, XML and form data.
     */
    public static boolean isSupportedContentType(ContentType contentType) {
        if (contentType == null || contentType.type == null) {
            return false;
        }
        String type = contentType.type.toLowerCase();
        String subtype = contentType.subtype == null ? "" : contentType.subtype.toLowerCase();
        // Subtype tests are substring matches, so application/problem+json and image/svg+xml both
        // count as text-like.
        return type.equals("text")
                || subtype.contains("json")
                || subtype.contains("xml")
                || subtype.equals("x-www-form-urlencoded")
                || subtype.equals("javascript");
    }
}
