/*
 * Checks the draw-over-other-apps permission and sends the user to the system screen that grants
 * it, from a snackbar when an activity is showing or from a notification otherwise. Both paths
 * open the same settings intent, aimed at this app's package so the screen opens on this app's
 * entry.
 */
package com.oblelix.pixelbatterysaver.helper;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.oblelix.pixelbatterysaver.R;

/**
 * The draw-over-other-apps permission, which the overlay needs from Android M on.
 */
public class OverlayPermission {

    public static boolean needsOverlayPermission(Context context) {
        // Before M the permission comes with installation, so it is never needed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
    }

    // Android's screen where the user grants the permission to this app
    private static Intent createSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    public static void showPermissionSnackbar(CoordinatorLayout coordinatorLayout, final Activity activity) {
        // The snackbar's action opens the grant screen; letting it time out does nothing.
        Snackbar.make(coordinatorLayout, R.string.text_overlay_permission_needed, Snackbar.LENGTH_LONG)
                .setAction(R.string.grant, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startActivity(createSettingsIntent(activity));
                    }
                }).show();
    }

    /**
     * For the service and the receiver, which have no screen to show a snackbar on.
     */
    public static void showPermissionNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From O on, a notification must name an existing channel, so the channel is created
        // before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("permission_notification",
                    context.getString(R.string.text_overlay_permission_needed), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is required because the activity starts from a notification, outside any
        // existing activity.
        Intent intent = createSettingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Fixed id 1002, so a repeat replaces the earlier notification instead of adding one;
        // auto-cancel removes it once tapped.
        manager.notify(1002, new NotificationCompat.Builder(context, "permission_notification")
                .setContentTitle(context.getString(R.string.text_overlay_permission_needed))
                .setContentText(context.getString(R.string.grant))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .build());
    }
}
