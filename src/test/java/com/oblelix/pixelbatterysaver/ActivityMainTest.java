/*
 * Robolectric tests that drive ActivityMain with clicks and check what reaches the preferences,
 * the overlay service, toasts, snackbars and dialogs. Premium ownership is set through the billing
 * stub's setOwned, and the overlay permission through ShadowSettings; a test that never calls
 * setCanDrawOverlays runs with the permission missing. Static helpers from TestHost such as
 * startRequestedService, idle and overlay carry requests through to the service and read it back.
 * tearDown stops the service and withdraws premium, so each test starts unpaid with nothing
 * running.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.helper.BillingManager;
import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.MeshBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.oblelix.pixelbatterysaver.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Toast text expected when the store refuses a buy with response 3: launchPurchaseFlow's
     * message followed by the description getResponseCodeDescription gives for 3.
     */
    private static final String REFUSED = "Unable to buy item (response: Billing is unavailable for this version or account)";

    @After
    public void tearDown() {
        stopService();
        IInAppBillingService.Stub.setOwned("premium", false);
    }

    private static ActivityMain start() {
        // setup takes the activity through create, start and resume, so the premium check and the
        // lists are in place before the test acts.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static RecyclerView list(ActivityMain activity, boolean custom) {
        return activity.findViewById(custom ? R.id.activity_main_recycler_view_custom_mesh
                : R.id.activity_main_recycler_view_default_mesh);
    }

    private static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int checkMark(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.listitem_mesh_view_checked).getVisibility();
    }

    @Test
    public void pickingAFreeMeshSavesItMovesTheCheckAndRedrawsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityMain activity = start();
        activity.findViewById(R.id.fab).performClick();
        startRequestedService();
        RecyclerView defaults = list(activity, false);
        // Position 2 is checked from the start because AppPrefs falls back to default mesh 2.
        assertEquals(View.VISIBLE, checkMark(defaults, 2));

        row(defaults, 3).performClick();
        idle();

        assertEquals(3, AppPrefs.getSelectedMesh(app()).id);
        assertEquals(View.VISIBLE, checkMark(defaults, 3));
        assertEquals(View.GONE, checkMark(defaults, 2));
        // Mesh 3 has 6 black cells of 9 and the overlay shows opacity 66; the 50% mesh gives 50 in
        // the other tests.
        assertEquals(66, overlay().getMeshOpacity());
        // A new activity reads the choice back from preferences.
        assertEquals(View.VISIBLE, checkMark(list(start(), false), 3));
    }

    @Test
    public void premiumMeshUnpaidEndsInThePurchaseAndKeepsTheSelection() {
        ActivityMain activity = start();
        RecyclerView defaults = list(activity, false);
        // Without ownership, mesh 4 ends in the refused purchase and the selection stays at 2.
        row(defaults, 4).performClick();
        idle();

        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(2, AppPrefs.getSelectedMesh(app()).id);
        assertEquals(View.GONE, checkMark(defaults, 4));
    }

    @Test
    public void fabStartsAndStopsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityMain activity = start();
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        startRequestedService();

        assertTrue(ServiceOverlay.isRunning());
        assertTrue(overlay().isVisible());
        assertEquals(50, overlay().getMeshOpacity());

        // A second click stops the running service.
        fab.performClick();
        assertFalse(ServiceOverlay.isRunning());
    }

    @Test
    public void fabWithoutPermissionOnlyShowsTheSnackbar() {
        ActivityMain activity = start();
        activity.findViewById(R.id.fab).performClick();
        idle();

        assertEquals(activity.getString(R.string.text_overlay_permission_needed), snackbarText(activity));
        // Without the permission the click only shows the snackbar and requests no overlay start.
        assertNull(nextOverlayStart());
    }

    @Test
    public void startOnBootNeedsPermissionAndStartsTheServiceAtBoot() {
        ActivityMain activity = start();
        CheckBox boot = activity.findViewById(R.id.activity_main_checkbox_start_boot);
        boot.performClick();
        idle();
        // The first click is refused without the permission, so the box unchecks and the boot
        // broadcast starts nothing.
        assertFalse(boot.isChecked());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextOverlayStart());

        ShadowSettings.setCanDrawOverlays(true);
        boot.performClick();
        assertTrue(AppPrefs.isStartOnBoot(app()));
        // The quick-boot action starts the service as well, with the default mesh at opacity 50.
        broadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        startRequestedService();
        assertEquals(50, overlay().getMeshOpacity());
    }

    @Test
    public void notificationCantBeTurnedOffFromO() {
        ActivityMain activity = start();
        CheckBox notification = activity.findViewById(R.id.activity_main_checkbox_display_notification);
        notification.performClick();
        idle();

        // Turning the notification off is refused: the box stays checked and the snackbar explains
        // the foreground-service restriction.
        assertTrue(notification.isChecked());
        assertEquals(activity.getString(R.string.text_service_foreground_o_restriction), snackbarText(activity));
    }

    @Test
    public void lowBatteryUnpaidIsRefusedAndUnchecked() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityMain activity = start();
        CheckBox lowBattery = activity.findViewById(R.id.activity_main_checkbox_low_battery);
        lowBattery.performClick();
        idle();

        // Unpaid, the low-battery box is refused: it stays unchecked, nothing is saved, and the
        // purchase fails with REFUSED.
        assertFalse(lowBattery.isChecked());
        assertFalse(AppPrefs.isStartOnLowBattery(app()));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowBatteryWithPremiumIsSavedAndOffersToRunTheService() {
        IInAppBillingService.Stub.setOwned("premium", true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityMain activity = start();
        activity.<CheckBox>findViewById(R.id.activity_main_checkbox_low_battery).performClick();
        idle();

        assertTrue(AppPrefs.isStartOnLowBattery(app()));
        // With premium the setting is saved, but the service isn't running, so the snackbar offers
        // to start it and its action requests the start.
        assertEquals(activity.getString(R.string.text_service_must_be_running), snackbarText(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        startRequestedService();
        assertTrue(ServiceOverlay.isRunning());
    }

    private static void tap(MeshBuilder builder, int cell) {
        // Taps the centre of a cell: with width 300 and mesh size 5 a cell is 60 wide, so cell 7
        // (row 1, column 2) is hit at (150, 90).
        float side = builder.getWidth() / (float) builder.getMeshSize();
        builder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (cell % builder.getMeshSize() + 0.5f) * side, (cell / builder.getMeshSize() + 0.5f) * side, 0));
    }

    @Test
    public void premiumChoosesMesh4AndANewMeshIsValidatedSavedAndListed() {
        IInAppBillingService.Stub.setOwned("premium", true);
        ActivityMain activity = start();
        row(list(activity, false), 4).performClick();
        assertEquals(4, AppPrefs.getSelectedMesh(app()).id);
        RecyclerView custom = list(activity, true);
        // Row 0 of the custom list opens the new-mesh dialog.
        row(custom, 0).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MeshBuilder builder = dialog.findViewById(R.id.mesh_builder);
        // The builder is laid out by hand at 300 by 300 so tap has a width to divide.
        builder.layout(0, 0, 300, 300);
        TextView error = dialog.findViewById(R.id.dialog_new_mesh_error_text);
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        save.performClick();
        // Saving an empty pattern is refused with the one-black-square error.
        assertEquals(activity.getString(R.string.text_error_one_black_square_at_least), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        // 21 of the 25 cells black leaves 4 transparent, below the 5 the error asks for, so the
        // dialog stays open.
        for (int cell = 0; cell < 21; cell++) tap(builder, cell);
        save.performClick();
        assertEquals(activity.getString(R.string.text_error_some_transparent_squares_at_least, 5), error.getText().toString());
        assertTrue(dialog.isShowing());

        // Tapping cell 0 again turns it back, leaving 20 black and 5 transparent, which saves.
        tap(builder, 0);
        dialog.<EditText>findViewById(R.id.dialog_new_mesh_name).setText("Mine");
        save.performClick();
        idle();

        assertFalse(dialog.isShowing());
        Mesh saved = AppPrefs.getCustomMeshes(app()).get(0);
        // The first id that getNextMeshId hands out.
        assertEquals(100, saved.id);
        assertEquals("Mine", saved.name);
        assertEquals(25, saved.getPixelCount());
        int black = 0;
        for (int pixel : saved.pixels) black += pixel;
        assertEquals(20, black);
        assertEquals("Mine", ((TextView) row(custom, 0).findViewById(R.id.listitem_mesh_name)).getText().toString());
    }

    @Test
    public void longPressDeletesACustomMesh() {
        IInAppBillingService.Stub.setOwned("premium", true);
        // Ids 100 and 101 are handed out in turn; the selected mesh is the second.
        AppPrefs.addCustomMesh(app(), new Mesh(AppPrefs.getNextMeshId(app()), "Mine", new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0}));
        Mesh selected = new Mesh(AppPrefs.getNextMeshId(app()), "Selected", new int[]{1, 0, 0, 0});
        AppPrefs.addCustomMesh(app(), selected);
        AppPrefs.setSelectedMesh(app(), selected);
        ActivityMain activity = start();
        RecyclerView custom = list(activity, true);
        // A row recycled from another mesh to the selected one keeps no long press
        RecyclerView.Adapter adapter = custom.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(custom, 0);
        // Position 0 is mesh 100, which can be long-pressed; position 1 is the selected mesh.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertNull(shadowOf(holder.itemView).getOnLongClickListener());

        // Deleting mesh 100 through the confirm dialog leaves only the selected mesh; the adapter
        // shows one row more than there are meshes, so the count is 2.
        row(custom, 0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Collections.singletonList(selected), AppPrefs.getCustomMeshes(app()));
        assertEquals(2, custom.getAdapter().getItemCount());
    }

    private static boolean purchaseShown(ActivityMain activity) {
        // Idles first so pending work has updated the menu before its visibility is read.
        idle();
        return activity.<Toolbar>findViewById(R.id.toolbar_actionbar).getMenu().findItem(R.id.menu_activity_main_purchase).isVisible();
    }

    @Test
    public void unpaidStartClearsCustomMeshesAndFallsBackFromAPremiumMesh() {
        AppPrefs.addCustomMesh(app(), new Mesh(AppPrefs.getNextMeshId(app()), "Mine", new int[]{1, 0, 0, 0}));
        AppPrefs.setSelectedMesh(app(), Mesh.DEFAULT_MESHES.get(4));
        ActivityMain activity = start();

        // Starting unpaid clears the custom meshes, leaving only the list's single extra row, and
        // moves the selection off premium mesh 4 back to 2.
        assertEquals(1, list(activity, true).getAdapter().getItemCount());
        assertEquals(2, AppPrefs.getSelectedMesh(app()).id);
        assertEquals(View.VISIBLE, checkMark(list(activity, false), 2));
        assertTrue(purchaseShown(activity));

        // The purchase menu item starts a purchase that ends in the refused toast.
        shadowOf(activity).clickMenuItem(R.id.menu_activity_main_purchase);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPurchaseResultSetsPremiumOnlyForTheItem() {
        ActivityMain activity = start();
        Intent other = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}");
        // 10001 is BillingManager's purchase request code; a result naming another product fails
        // with code 6 and leaves premium unset.
        activity.onActivityResult(10001, Activity.RESULT_OK, other);
        assertFalse(BillingManager.isPremium());
        assertEquals("Purchase data doesn't name premium (response: Fatal error)", ShadowToast.getTextOfLatestToast());

        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}");
        // A result naming premium sets it and hides the purchase item.
        activity.onActivityResult(10001, Activity.RESULT_OK, bought);
        idle();
        assertTrue(BillingManager.isPremium());
        assertFalse(purchaseShown(activity));
    }

    @Test
    public void menuOpensTheLinksAndSettings() {
        ActivityMain activity = start();
        // The link items open view intents, and the settings item starts ActivitySettings.
        shadowOf(activity).clickMenuItem(R.id.menu_activity_main_beta_version);
        Intent beta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, beta.getAction());
        assertEquals("https://play.google.com/apps/testing/com.example.app", beta.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_activity_main_gplus_page);
        assertEquals("https://plus.google.com/communities/000000000000000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_activity_main_settings);
        assertEquals(ActivitySettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
