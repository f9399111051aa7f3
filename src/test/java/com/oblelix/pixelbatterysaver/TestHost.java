/*
 * Test helpers that play Android's part where Robolectric only records what the app asked for:
 * reaching the application context, running the main looper, laying out a list, reading a
 * snackbar, finding the overlay window and controlling the overlay service. startRequestedService
 * and stopService share the static service controller. Because only one controller is kept, each
 * test must call stopService once it is done, before another service is started.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.widget.NavBarOverlay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part where Robolectric only records what the app asked for.
 */
final class TestHost {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task already queued on the main looper, so that posted UI work and delivered
        // intents are finished before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(Intent intent) {
        // The broadcast is delivered through the main looper, so the receivers only run once idle
        // is called.
        app().sendBroadcast(intent);
        idle();
    }

    /**
     * Lays the list out 1000 px wide, so that each of its rows is bound.
     */
    static RecyclerView laidOut(RecyclerView list) {
        // The width is fixed and the height is left unspecified, so the list grows as tall as its
        // rows need and none is left out for lack of space.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list;
    }

    static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is currently shown in the activity.
        return text == null ? null : text.getText().toString();
    }

    /**
     * Controller of the one overlay service a test has started, or null when none is running.
     */
    private static ServiceController<ServiceOverlay> service;

    /**
     * The next start of the overlay service that the app asked for, or null; billing binds are
     * passed over.
     */
    static Intent nextOverlayStart() {
        Intent intent;
        do {
            // Each call removes the intent it returns, so the binds that are skipped here, which
            // have no component, are gone for later callers.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Creates and starts the overlay service as the app's last start request asked.
     */
    static ServiceOverlay startRequestedService() {
        Intent intent = nextOverlayStart();
        assertNotNull("no service start was requested", intent);
        // Flags 0 and start id 1, as for the first start of the service.
        service = Robolectric.buildService(ServiceOverlay.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Stops the overlay service and destroys it, as Android does after stopSelf.
     */
    static void stopService() {
        ServiceOverlay.stopMesh();
        // Null when the test never started the service, so tearDown can call this in every test.
        if (service != null) service.destroy();
        service = null;
    }

    /**
     * The overlay window the service added, or null.
     */
    static NavBarOverlay overlay() {
        // The shadow window manager lists every view added with addView, and the overlay is the
        // first NavBarOverlay among them.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof NavBarOverlay) return (NavBarOverlay) view;
        }
        return null;
    }
}
