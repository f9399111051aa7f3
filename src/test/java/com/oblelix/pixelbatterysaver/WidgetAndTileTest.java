/*
 * Robolectric tests showing that the home-screen widget and the quick settings tile each turn the
 * overlay mesh on and off and show its state. A click only records a request to start the service,
 * so each test then builds the service with startRequestedService before checking that the overlay
 * is shown. The overlay permission is granted before each test and the service is stopped after
 * it, both in this class.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

import static com.oblelix.pixelbatterysaver.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndTileTest {

    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void widgetSetupTogglesAndIndicates() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Registers a widget for WidgetProvider with the given layout and returns its id.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // The configure intent carries the widget id, and the activity must finish with RESULT_OK
        // and echo that id back, as a launcher requires.
        Activity setup = Robolectric.buildActivity(ActivityDummy.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        View widget = widgets.getViewFor(id);
        // The click fires the widget's click intent; idle lets the resulting work run before the
        // service start is read.
        widget.findViewById(R.id.widget_main_item).performClick();
        idle();
        startRequestedService();
        assertTrue(ServiceOverlay.isOverlayShown());
        // The view is fetched again because a widget update replaces it, so a reference taken
        // earlier would still show the old indicator.
        assertEquals(R.drawable.appwidget_settings_ind_on_c_holo, indicator(widgets.getViewFor(id)));

        // Turning the mesh off needs no service start, so no startRequestedService follows this
        // click.
        widgets.getViewFor(id).findViewById(R.id.widget_main_item).performClick();
        idle();
        assertFalse(ServiceOverlay.isOverlayShown());
        assertEquals(R.drawable.appwidget_settings_ind_off_c_holo, indicator(widgets.getViewFor(id)));
    }

    private static int indicator(View widget) {
        ImageView center = widget.findViewById(R.id.widget_main_indicator_view_center);
        // getCreatedFromResId gives the drawable resource the image was set from, so the on and
        // off indicators are compared as resource ids.
        return shadowOf(center.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tileTogglesAndFollowsTheMesh() {
        // onStartListening is called by hand, since nothing binds the tile here and its state is
        // only refreshed when it is called.
        ServiceTile tile = Robolectric.setupService(ServiceTile.class);
        tile.onClick();
        idle();
        startRequestedService();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(app().getString(R.string.qstile_text_disable_mesh), tile.getQsTile().getLabel());

        tile.onClick();
        idle();
        tile.onStartListening();
        assertFalse(ServiceOverlay.isOverlayShown());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(app().getString(R.string.qstile_text_enable_mesh), tile.getQsTile().getLabel());
    }
}
