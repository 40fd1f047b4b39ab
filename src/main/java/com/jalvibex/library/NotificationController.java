/*
 * Shows and removes one ongoing notification under a fixed id; tapping it opens the report screen
 * with a Notification source. On API 26 and above, show() creates the channel before building,
 * because the builder needs a channel id there. Any failure in building or posting is logged
 * rather than thrown. hide() cancels the same id, so it removes only what show() posted.
 */
package com.jalvibex.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.Logger;

/**
 * The ongoing "report a bug" notification (option NotificationBarTrigger). A tap opens the report
 * screen with the notification as the report's source.
 */
class NotificationController {
    private static final String TAG = "NotificationController";
    private static final String CHANNEL_ID = "jalvibex";
    /**
     * A fixed id, so a second show() replaces the notification instead of adding one and hide()
     * knows what to cancel.
     */
    private static final int NOTIFICATION_ID = 0x4a4c56;

    void show(Context context) {
        if (context == null) {
            return;
        }
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists does not add a second one, so repeated
                // calls to show() are fine.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.jalvibex_lib_name), NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            // setOngoing keeps the user from swiping the notification away, so hide() is how it
            // goes. With request code 0, FLAG_UPDATE_CURRENT refreshes an existing PendingIntent's
            // extras, and FLAG_IMMUTABLE stops receivers from altering the intent.
            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(context.getString(R.string.jalvibex_notification_report_title))
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, SendBundleActivity.getIntent(context, null,
                            new CreateIssueRequest.Source(ReportType.Notification.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to show the notification", e);
        }
    }

    void hide(Context context) {
        if (context == null) {
            return;
        }
        // Unlike show(), this has no catch; a null manager is simply skipped.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
