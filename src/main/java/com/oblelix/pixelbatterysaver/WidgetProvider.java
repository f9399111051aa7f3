/*
 * Draws each home-screen widget as a three-part on/off indicator that follows
 * ServiceOverlay.isOverlayShown(), and wires a tap on it to a broadcast carrying the widget's id
 * and the toggle action. The system calls onUpdate for the ids it wants refreshed, and other code
 * can call updateAllWidgets to redraw every placed instance after the overlay state changes. Both
 * paths end in updateWidget, which builds a fresh RemoteViews and pushes it to the widget.
 */
package com.oblelix.pixelbatterysaver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn on its own; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAllWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up every instance of this provider currently placed, so callers need no ids of
        // their own.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, BroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtras(bundle);
        intent.setAction("com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH");
        // Using the widget id as the request code keeps one PendingIntent per widget, since
        // differing extras alone do not make two PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // All three indicator images are swapped together so the strip reads either fully on or
        // fully off.
        if (ServiceOverlay.isOverlayShown()) {
            rv.setImageViewResource(R.id.widget_main_indicator_view_left, R.drawable.appwidget_settings_ind_on_l_holo);
            rv.setImageViewResource(R.id.widget_main_indicator_view_center, R.drawable.appwidget_settings_ind_on_c_holo);
            rv.setImageViewResource(R.id.widget_main_indicator_view_right, R.drawable.appwidget_settings_ind_on_r_holo);
        } else {
            rv.setImageViewResource(R.id.widget_main_indicator_view_left, R.drawable.appwidget_settings_ind_off_l_holo);
            rv.setImageViewResource(R.id.widget_main_indicator_view_center, R.drawable.appwidget_settings_ind_off_c_holo);
            rv.setImageViewResource(R.id.widget_main_indicator_view_right, R.drawable.appwidget_settings_ind_off_r_holo);
        }
        rv.setOnClickPendingIntent(R.id.widget_main_item, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
