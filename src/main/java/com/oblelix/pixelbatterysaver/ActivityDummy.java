/*
 * A screen that never shows anything and finishes in the same onCreate call. If its extras carry a
 * usable widget id, it acts as the widget configuration step: it updates that widget and returns
 * RESULT_OK with the id. Otherwise it forwards one of a fixed set of actions to BroadcastReceiver
 * as a broadcast, and for any other action it shows a toast.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ActivityDummy extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        int widgetId;
        // An id of 0 is treated the same as the invalid id, so the intent falls through to action
        // handling.
        if (extras != null
                && (widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)) != AppWidgetManager.INVALID_APPWIDGET_ID
                && widgetId != 0){
            WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);

        } else {
            String action = getIntent().getAction();
            // A null action is replaced with the empty string because a switch on a null String
            // throws; "" then reaches the default case.
            if(action == null) action = "";

            // 1 means forward the action with the extras, 0 means forward it without them, and -1
            // means the action is not supported; for example, ACTION_TOGGLE_MESH gives 0.
            int turn;
            switch (action){
                case "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON":
                    turn = 1;
                    break;

                case "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_OFF":
                case "com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH":
                case "com.oblelix.pixelbatterysaver.ACTION_START_SERVICE":
                case "com.oblelix.pixelbatterysaver.ACTION_STOP_SERVICE":
                    turn = 0;
                    break;

                default:
                    turn = -1;
                    break;
            }


            if(turn == -1){
                Toast.makeText(this, "This activity only supports Pixel Off actions", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, BroadcastReceiver.class);

                if(turn == 1 && extras != null){ // only turning on passes the extras along
                    intent.putExtras(extras);
                }

                intent.setAction(action);

                sendBroadcast(intent);
            }

        }

        finish();
    }
}
