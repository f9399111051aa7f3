/*
 * Robolectric tests that drive the settings screen and the app blacklist screen through their own
 * clicks, then check the effects on a running overlay service, an accessibility service and the
 * saved blacklist in AppPrefs. Services are started through TestHost, which keeps the started
 * overlay service in a static field, so tearDown must stop it after every test. The blacklist
 * tests share one opening path: install two labelled packages, hold the loader on a paused
 * executor so the progress dialog can be seen, then let it finish before the rows are read.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.oblelix.pixelbatterysaver.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and the app blacklist it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // Clears the mesh and destroys the service controller kept in TestHost's static field, so
        // the next test does not begin with a service already running.
        stopService();
    }

    // Clicks the row of the preference screen at position, as the user does
    private static void clickSetting(Activity settings, int position) {
        // Positions count the rows of this ListView, so the 5, 7 and 8 used below depend on the
        // order of the preferences on the screen.
        ListView list = settings.findViewById(android.R.id.list);
        // A null view and id 0 are enough to fire the list's item click listener; idle then runs
        // whatever work the click posted to the main looper.
        list.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void aChangeReachesTheRunningServices() {
        // Grants the draw-over-other-apps permission before the mesh is started.
        ShadowSettings.setCanDrawOverlays(true);
        // Saved before the accessibility service connects, so the bank package is already
        // blacklisted when its window event arrives below.
        AppPrefs.setAppBlacklist(app(), Collections.singleton("com.example.bank"));
        ServiceOverlay.startMesh(app(), null);
        // startMesh only records a start request; this builds the service from that intent and
        // starts it.
        ServiceOverlay service = startRequestedService();
        AccessibilityService accessibility = Robolectric.setupService(AccessibilityService.class);
        accessibility.onServiceConnected();
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();

        // Row 5 is expected to drop the running service's foreground notification to minimum
        // priority, which shows the change reaches a service that is already running.
        clickSetting(settings, 5);
        assertEquals(Notification.PRIORITY_MIN, shadowOf(service).getLastForegroundNotification().priority);

        clickSetting(settings, 7);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.bank");
        // After row 7, a window change into the blacklisted package must leave the overlay hidden.
        accessibility.onAccessibilityEvent(event);
        assertFalse(ServiceOverlay.isOverlayShown());
        // Called directly to end the accessibility service, because nothing else unbinds it in
        // this test.
        accessibility.onUnbind(null);

        clickSetting(settings, 8);
        // getNextStartedActivity removes the recorded intent as it reads it.
        assertEquals(ActivityBlacklist.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel makes the package manager return this text as the label without
        // looking up any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    // Opens the blacklist and lets its loader run
    private static Activity openBlacklist() {
        // Zeta is installed before Alpha, so Alpha coming first in the list proves that the list
        // is sorted by label and not by install order.
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        PausedExecutorService executor = new PausedExecutorService();
        // The paused executor holds the loader's background work, so the progress dialog is still
        // showing when the activity has been set up.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Activity blacklist = Robolectric.buildActivity(ActivityBlacklist.class).setup().get();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // runAll does the background loading; idle then delivers the result on the main looper,
        // which is where the dialog is dismissed.
        executor.runAll();
        idle();
        assertFalse(loading.isShowing());
        return blacklist;
    }

    private static View row(Activity blacklist, String label) {
        // Only bound children can be searched, so the list is laid out first; a label with no
        // bound row ends in an AssertionError.
        RecyclerView list = laidOut(blacklist.<RecyclerView>findViewById(R.id.recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.listitem_app_app_name);
            if (name.getText().toString().equals(label)) return list.getChildAt(i);
        }
        throw new AssertionError(label + " isn't listed");
    }

    @Test
    public void blacklistListsAppsByLabelAndTheFabSavesTheChecked() {
        Activity blacklist = openBlacklist();
        RecyclerView list = blacklist.findViewById(R.id.recycler_view);
        assertEquals(row(blacklist, "Alpha"), list.getChildAt(0));

        // A click on the whole row, not only on its checkbox, is expected to tick the app.
        row(blacklist, "Zeta").performClick();
        blacklist.findViewById(R.id.fab).performClick();

        // Only Zeta is saved because Alpha was never ticked and nothing was blacklisted before
        // this test; the save button also closes the screen.
        assertEquals(Collections.singleton("com.example.zeta"), AppPrefs.getAppBlacklist(app()));
        assertTrue(blacklist.isFinishing());
    }

    private static void backAndAnswer(Activity blacklist, int button) {
        // With unsaved changes, back is expected to show a confirmation dialog instead of closing
        // the screen at once.
        blacklist.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        assertTrue(blacklist.isFinishing());
    }

    @Test
    public void backAsksAndOnlyYesSaves() {
        // Pre-saved so that Alpha's checkbox starts ticked and the No answer can be shown to keep
        // it.
        AppPrefs.setAppBlacklist(app(), Collections.singleton("com.example.alpha"));
        Activity blacklist = openBlacklist();
        CheckBox alpha = row(blacklist, "Alpha").findViewById(R.id.listitem_app_blacklisted_checkbox);
        assertTrue(alpha.isChecked());
        alpha.performClick();
        backAndAnswer(blacklist, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singleton("com.example.alpha"), AppPrefs.getAppBlacklist(app()));

        // Reopening reloads the saved set, so Alpha is ticked again; adding Zeta and answering Yes
        // must save both.
        blacklist = openBlacklist();
        row(blacklist, "Zeta").performClick();
        backAndAnswer(blacklist, AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("com.example.alpha", "com.example.zeta")), AppPrefs.getAppBlacklist(app()));
    }
}
