/*
 * Runs ServiceOverlay and its NavBarOverlay, with the overlay permission granted before every test
 * and the service stopped after it. Tests start the service through startMesh and TestHost. They
 * then drive it through its notification actions, a WindowManager that refuses a window, the
 * uneven-wear ticker, a simulated system restart, battery broadcasts and accessibility events. The
 * ticker test reads the overlay's private current mesh by reflection and waits in real time,
 * because the ticker runs on its own schedule.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.NavBarOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import static com.oblelix.pixelbatterysaver.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceOverlayTest {

    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        stopService();
    }

    private static ServiceOverlay start(Mesh mesh) {
        // startMesh only requests the start; startRequestedService runs it and returns the
        // service. With a null mesh the service chooses, and the ticker test shows it using the
        // selected mesh.
        ServiceOverlay.startMesh(app(), mesh);
        return startRequestedService();
    }

    @Test
    public void notificationActionsToggleAndStop() throws Exception {
        ServiceOverlay service = start(Mesh.DEFAULT_MESHES.get(3));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.text_toggle_mesh), notification.actions[0].title.toString());
        assertEquals(app().getString(R.string.text_stop_service), notification.actions[1].title.toString());

        // Action 0 toggles: the first send hides the overlay and saves it as hidden, and the
        // second shows mesh 3 again at 66.
        notification.actions[0].actionIntent.send();
        idle();
        assertFalse(ServiceOverlay.isOverlayShown());
        assertFalse(AppPrefs.isOverlayMeshVisible(app()));

        notification.actions[0].actionIntent.send();
        idle();
        assertTrue(ServiceOverlay.isOverlayShown());
        assertEquals(66, overlay().getMeshOpacity());

        // Action 1 makes the service stop itself rather than being stopped from outside.
        notification.actions[1].actionIntent.send();
        idle();
        assertFalse(ServiceOverlay.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void navBarOverlayRefusedTheWiderWindowIsAddedAgain() {
        final WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        final int[] adds = {0};
        // As Android does when it refuses a window: the second add is unwound and throws
        final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    // Each call reaches the real window manager first, so the refused view is
                    // really added before it is removed.
                    Object result = method.invoke(windowManager, args);
                    // Only the second addView is refused; the first succeeds.
                    if (method.getName().equals("addView") && ++adds[0] == 2) {
                        windowManager.removeViewImmediate((View) args[0]);
                        throw new WindowManager.BadTokenException();
                    }
                    return result;
                });
        NavBarOverlay overlay = new NavBarOverlay(new ContextWrapper(app()) {
            @Override
            public Object getSystemService(String name) {
                return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        }, false);

        // Enabling the overlay triggers the refused add, after which the overlay must still be the
        // current one.
        overlay.setNavBarOverlayEnabled(true);
        assertSame(overlay, overlay());
        overlay.removeFromWindow();
    }

    private static int[] cells(NavBarOverlay overlay) {
        // Cloned so a snapshot stays fixed while the ticker keeps changing the mesh's array.
        return ((Mesh) ReflectionHelpers.getField(overlay, "mCurrentMesh")).pixels.clone();
    }

    // Waits up to 3 s of real time for the ticker to change the overlay's cells
    private static int[] awaitTick(NavBarOverlay overlay, int[] before) throws InterruptedException {
        // Stops early once the cells differ from before; if they never change, it returns them
        // unchanged after 60 rounds of 50 ms and the caller's assertion fails.
        for (int i = 0; i < 60 && Arrays.equals(before, cells(overlay)); i++) {
            Thread.sleep(50);
            // Runs main-looper work posted during the sleep.
            idle();
        }
        return cells(overlay);
    }

    @Test
    public void unevenWearTickerFillsOrInvertsAndFollowsTheScreen() throws Exception {
        // A period of 60 keeps the ticker from ticking before the test shortens it; action 0 is
        // the fill move that ModelTest checks.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prevent_uneven_wear", true)
                .putString("preventive_period", "60").putString("preventive_action", "0").commit();
        // Default mesh 0 is the four cells {1,0,0,0}.
        AppPrefs.setSelectedMesh(app(), Mesh.DEFAULT_MESHES.get(0));
        start(null);
        NavBarOverlay overlay = overlay();
        // A new period reaches the running ticker
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("preventive_period", "1").commit();
        ServiceOverlay.refresh();
        // One fill tick moves the black cell one place, so {1,0,0,0} becomes {0,1,0,0}.
        assertArrayEquals(new int[]{0, 1, 0, 0}, awaitTick(overlay, new int[]{1, 0, 0, 0}));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("preventive_action", "1").commit();
        ServiceOverlay.refresh();
        // Action 1 inverts, and the expected result is one inversion of {1,0,0,0}.
        assertArrayEquals(new int[]{0, 1, 1, 1}, awaitTick(overlay, new int[]{1, 0, 0, 0}));

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        int[] off = cells(overlay);
        // With the screen off, the cells must stay as they were across 1.5 s of real time.
        Thread.sleep(1500);
        idle();
        assertArrayEquals(off, cells(overlay));

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(Arrays.equals(off, awaitTick(overlay, off)));
    }

    @Test
    public void systemRestartRestoresTheSavedMeshAndVisibility() {
        AppPrefs.setServiceOverlayMesh(app(), Mesh.DEFAULT_MESHES.get(4));
        AppPrefs.setOverlayMeshVisible(app(), false);
        ServiceOverlay service = Robolectric.buildService(ServiceOverlay.class).create().get();
        // A null intent, as on a system restart, gives the service nothing to go on but the saved
        // overlay mesh and visibility.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);

        assertEquals(75, overlay().getMeshOpacity());
        assertFalse(overlay().isVisible());
        // Destroyed here because this service was built directly.
        service.onDestroy();
    }

    private static void battery(int level, int plugged) {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void lowBatteryShowsTheMeshOnlyBelowTheLevelAndUnplugged() {
        AppPrefs.setStartOnLowBattery(app(), true);
        start(null);

        // Level 14 unplugged shows the mesh, and plugging in hides it; level 15 unplugged also
        // hides it, so 15 doesn't count as low.
        battery(14, 0);
        assertTrue(overlay().isVisible());
        battery(14, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(overlay().isVisible());
        battery(15, 0);
        assertFalse(overlay().isVisible());
    }

    private static void windowOf(AccessibilityService service, String packageName, String className) {
        // Builds only a window-state change and hands it straight to the service rather than
        // through the system.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void accessibilityHidesTheMeshOverBlacklistedAndSecureWindows() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("app_blacklist_enabled", true)
                .putBoolean("secure_view_fix", true).commit();
        AppPrefs.setAppBlacklist(app(), Collections.singleton("com.example.bank"));
        start(null);
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        // Called by hand, as the system would after binding, before any event arrives.
        service.onServiceConnected();

        // The blacklisted package hides the mesh, and any other package shows it again.
        windowOf(service, "com.example.bank", "com.example.bank.Main");
        assertFalse(ServiceOverlay.isOverlayShown());
        windowOf(service, "com.example.other", "com.example.other.Main");
        assertTrue(ServiceOverlay.isOverlayShown());
        // With secure_view_fix on, an AlertDialog window hides the mesh even though its package
        // isn't blacklisted.
        windowOf(service, "com.android.settings", "android.app.AlertDialog");
        assertFalse(ServiceOverlay.isOverlayShown());
        windowOf(service, "com.android.settings", "com.android.settings.Settings");
        assertTrue(ServiceOverlay.isOverlayShown());
        service.onUnbind(null);
    }
}
