// Stand-in for the fingerprint library's callback (com.github.ajalt.reprint, not served on Maven
// Central).
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
