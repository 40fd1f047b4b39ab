/*
 * Receives which button of a ConfirmationDialog was clicked: accept or decline.
 */
package com.jalvibex.library.dialog;

public interface ConfirmationDialogListener {
    void onAccept();
    void onDecline();
}
