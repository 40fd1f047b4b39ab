/*
 * Title, description, button texts and a listener are gathered through setters, and show then
 * builds and displays an AlertDialog from them. The texts are read only when show runs, so they
 * must be set before it. Calls made afterwards affect only the next show. The listener field is
 * read when a button is clicked, not when show runs, so it can still be set or replaced while the
 * dialog is on screen.
 */
package com.jalvibex.library.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A yes/no question with a title and a description.
 */
public class ConfirmationDialog {
    private final Context context;
    private String title;
    private String description;
    private String acceptText;
    private String declineText;
    /**
     * Read inside the click handlers at click time, so a null listener just makes the buttons
     * close the dialog without any callback.
     */
    private ConfirmationDialogListener listener;

    public ConfirmationDialog(Context context) {
        this.context = context;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setDescriptionText(String description) {
        this.description = description;
    }

    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setDeclineText(String declineText) {
        this.declineText = declineText;
    }

    public void setClickListener(ConfirmationDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Each show call builds a new dialog, so calling show twice displays two dialogs.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the dialog with Back or by touching outside it calls neither
                        // listener method, so the listener may never hear anything.
                        if (listener != null) {
                            listener.onAccept();
                        }
                    }
                })
                .setNegativeButton(declineText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDecline();
                        }
                    }
                })
                .show();
    }
}
