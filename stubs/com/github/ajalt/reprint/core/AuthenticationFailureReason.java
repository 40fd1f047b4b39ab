// Stand-in for the fingerprint library's failure reasons (com.github.ajalt.reprint, not served on
// Maven Central).
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE, HARDWARE_UNAVAILABLE, NO_FINGERPRINTS_REGISTERED, SENSOR_FAILED, LOCKED_OUT,
    TIMEOUT, AUTHENTICATION_FAILED, UNKNOWN
}
