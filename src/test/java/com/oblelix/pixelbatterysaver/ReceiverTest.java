/*
 * Drives the app's broadcast actions and the two activities that produce them. ActivityPlugin
 * builds a plug-in bundle or a shortcut from a radio button and a spinner; ActivityDummy is what a
 * shortcut launches to forward its action. Tests that need the service grant the overlay
 * permission through ShadowSettings. They use TestHost to deliver broadcasts and run any requested
 * ServiceOverlay start, then read the outcome from the overlay's opacity. tearDown stops the
 * service so no overlay outlives a test.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.model.Mesh;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static com.oblelix.pixelbatterysaver.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receiver's actions, and the plug-in, shortcut and ActivityDummy that lead to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Every action and extra key is this prefix plus a name.
     */
    private static final String PREFIX = "com.oblelix.pixelbatterysaver.";

    @After
    public void tearDown() {
        stopService();
    }

    private static Intent action(String name) {
        // setPackage limits delivery to this app's own receivers.
        return new Intent(PREFIX + name).setPackage(app().getPackageName());
    }

    @Test
    public void actionsDriveTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        // With no service running, the turn-on only requests a start, which startRequestedService
        // carries out; later broadcasts act on the running service directly.
        broadcast(action("ACTION_TURN_MESH_ON").putExtra(PREFIX + "BUNDLE_EXTRA_MESH_LEVEL", 4));
        startRequestedService();
        assertEquals(75, overlay().getMeshOpacity());
        // Turning on by level also saves that default mesh as the selected one.
        assertEquals(4, AppPrefs.getSelectedMesh(app()).id);

        // Four of the sixteen cells are black and 25 is expected; the semicolon in the name must
        // survive the serial string.
        Mesh custom = new Mesh(100, "Mine; ours", new int[]{1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        broadcast(action("ACTION_TURN_MESH_ON").putExtra(PREFIX + "BUNDLE_EXTRA_MESH_STRING_v3", custom.toSerialString()));
        assertEquals(25, overlay().getMeshOpacity());
        broadcast(action("ACTION_TURN_MESH_ON").putExtra(PREFIX + "BUNDLE_EXTRA_MESH_v3", Mesh.DEFAULT_MESHES.get(2)));
        assertEquals(50, overlay().getMeshOpacity());
        AppPrefs.setSelectedMesh(app(), Mesh.DEFAULT_MESHES.get(1));
        // A level of -1 falls back to the selected mesh, set just above to default mesh 1.
        broadcast(action("ACTION_TURN_MESH_ON").putExtra(PREFIX + "BUNDLE_EXTRA_MESH_LEVEL", -1));
        assertEquals(33, overlay().getMeshOpacity());

        broadcast(action("ACTION_TURN_MESH_OFF"));
        assertFalse(ServiceOverlay.isOverlayShown());
        broadcast(action("ACTION_TOGGLE_MESH"));
        assertTrue(ServiceOverlay.isOverlayShown());
        broadcast(action("ACTION_STOP_SERVICE"));
        assertFalse(ServiceOverlay.isRunning());
        broadcast(action("ACTION_START_SERVICE"));
        startRequestedService();
        // After a stop and a start, the service shows the last mesh again rather than a default
        // one.
        assertEquals(33, overlay().getMeshOpacity());
    }

    @Test
    public void turnOnWithoutAUsableMeshCantFindIt() {
        ShadowSettings.setCanDrawOverlays(true);
        // No default mesh has index 7, since the main screen lists five, and the string isn't a
        // mesh, so neither extra gives a mesh and the error toast follows.
        broadcast(action("ACTION_TURN_MESH_ON").putExtra(PREFIX + "BUNDLE_EXTRA_MESH_LEVEL", 7)
                .putExtra(PREFIX + "BUNDLE_EXTRA_MESH_STRING_v3", "not a mesh"));

        assertEquals(app().getString(R.string.text_error_cant_find_mesh), ShadowToast.getTextOfLatestToast());
        // A shortcut's turn-on that carries no extras gets there too
        Robolectric.buildActivity(ActivityDummy.class, new Intent(PREFIX + "ACTION_TURN_MESH_ON")).create();
        idle();
        // One toast came from the broadcast and one from ActivityDummy, and neither requested the
        // service.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(nextOverlayStart());
    }

    @Test
    public void actionWithoutPermissionPostsThePermissionNotification() {
        // Without the permission granted, the action posts notification 1002 with this title
        // instead of starting the service.
        broadcast(action("ACTION_TOGGLE_MESH"));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app().getString(R.string.text_overlay_permission_needed),
                shadowOf(manager).getNotification(1002).extras.getString("android.title"));
        assertNull(nextOverlayStart());
    }

    // Picks an action and the mesh at a spinner position, then Done
    private static Intent choose(String hostAction, int radio, int meshPosition) {
        // The host action decides whether Done produces a plug-in bundle with a blurb or a
        // shortcut.
        Activity activity = Robolectric.buildActivity(ActivityPlugin.class, new Intent(hostAction)).setup().get();
        activity.<RadioGroup>findViewById(R.id.activity_plugin_radiogroup_action).check(radio);
        activity.<Spinner>findViewById(R.id.activity_plugin_spinner_mesh_select).setSelection(meshPosition);
        shadowOf(activity).clickMenuItem(R.id.menu_activity_plugin_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void pluginEditsAndTheHostFiresIt() {
        ShadowSettings.setCanDrawOverlays(true);
        // In these tests spinner position 4 yields opacity 66 and position 5 yields 75, the values
        // that default meshes 3 and 4 give elsewhere; the blurb here reads 67% while the overlay
        // reports 66.
        Intent result = choose("com.twofortyfouram.locale.intent.action.EDIT_SETTING", R.id.radiogroup_1, 4);
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals("Turn on 67%", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        // The bundle from the edit comes back unchanged, as it does when the host fires the
        // setting.
        broadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app().getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
        startRequestedService();
        assertEquals(66, overlay().getMeshOpacity());
    }

    @Test
    public void invalidPluginBundleDoesNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        broadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app().getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", new Bundle()));

        // An empty bundle is ignored, with neither a service start nor a toast.
        assertNull(nextOverlayStart());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shortcutStartsActivityDummyWhichForwardsTheAction() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent result = choose(Intent.ACTION_CREATE_SHORTCUT, R.id.radiogroup_1, 5);
        assertEquals("Turn on 75%", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The icon's resource name must resolve back to the launcher icon's id.
        assertEquals(R.mipmap.ic_launcher, app().getResources().getIdentifier(
                ((Intent.ShortcutIconResource) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName, null, null));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ActivityDummy.class.getName(), shortcut.getComponent().getClassName());

        // Launching ActivityDummy with the shortcut's intent forwards its action; idle() lets that
        // run before the requested start is carried out.
        Robolectric.buildActivity(ActivityDummy.class, shortcut).create();
        idle();
        startRequestedService();
        assertEquals(75, overlay().getMeshOpacity());

        shortcut = choose(Intent.ACTION_CREATE_SHORTCUT, R.id.radiogroup_5, 0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // With radio 5 and position 0, the shortcut carries no mesh string, and running it leaves
        // the service not running.
        assertNull(shortcut.getStringExtra(PREFIX + "BUNDLE_EXTRA_MESH_STRING_v3"));
        Robolectric.buildActivity(ActivityDummy.class, shortcut).create();
        idle();
        assertFalse(ServiceOverlay.isRunning());
    }

    @Test
    public void unknownActionsAreRefused() {
        Activity plugin = Robolectric.buildActivity(ActivityPlugin.class, new Intent("other")).create().get();
        // Both activities refuse an unknown action with a toast and finish.
        assertEquals("This activity only supports widgets, shortcuts or Tasker actions", ShadowToast.getTextOfLatestToast());
        assertTrue(plugin.isFinishing());

        Activity dummy = Robolectric.buildActivity(ActivityDummy.class, new Intent("other")).create().get();
        assertEquals("This activity only supports Pixel Off actions", ShadowToast.getTextOfLatestToast());
        assertTrue(dummy.isFinishing());
    }
}
