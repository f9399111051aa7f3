/*
 * Overlay window that shows the tiled mesh over other apps, optionally stretched to also cover the
 * navigation bar area. The constructor reads the platform navigation bar height and at once adds
 * the view to the WindowManager, so the window is live as soon as the object exists and must be
 * taken down with removeFromWindow. Window sizes come from computeWidth and computeHeight, which
 * depend on the overlay flag and on isLargeScreenOrPortrait. Configuration changes and
 * setNavBarOverlayEnabled recompute both sizes. applyMeshMode changes mCurrentMesh in place and
 * re-renders it through setMesh, so a mesh must be set first.
 */
package com.oblelix.pixelbatterysaver.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

@SuppressLint("ViewConstructor")
public class NavBarOverlay extends MeshView {


    /**
     * Read once at construction; it is 0 when the platform resource is absent.
     */
    private final int navBarHeight;
    private boolean navBarOverlayEnabled;

    public NavBarOverlay(Context context, boolean navBarOverlayEnabled) {
        super(context);
        this.navBarOverlayEnabled = navBarOverlayEnabled;
        navBarHeight = getNavBarHeight(getContext());
        addToWindow(navBarOverlayEnabled);
    }

    private static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework dimen by name at run time; getIdentifier returns 0 when it is
        // absent, which leaves the height at 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //get the height of navigation bar
        int result = 0;
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On a large or portrait screen the width matches the parent. Otherwise, with the flag set, it
     * adds two nav-bar heights, so a width of 2000 and a nav bar of 126 give 2252.
     */
    private static int computeWidth(boolean navBarOverlayEnabled, boolean canCoverFullScreen, DisplayMetrics dm, int navBarHeight) {
        int w;
        if (canCoverFullScreen) {
            w = WindowManager.LayoutParams.MATCH_PARENT;
        } else if (navBarOverlayEnabled) {
            w = dm.widthPixels + (navBarHeight * 2);
        } else {
            w = dm.widthPixels;
        }
        return w;
    }

    private void addToWindow(boolean navBarOverlayEnabled) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The params below use TYPE_APPLICATION_OVERLAY from Android O on, where apps cannot use
        // the older system overlay type. FLAG_LAYOUT_IN_SCREEN with FLAG_LAYOUT_NO_LIMITS lets the
        // window extend past the screen decor, and TRANSLUCENT keeps transparent cells
        // see-through.
        final boolean canCoverFullScreen = isLargeScreenOrPortrait();
        //Cover the whole screen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                computeWidth(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight),
                computeHeight(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight),
                0,
                0,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                //Prevent from receiving touch events
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSLUCENT);
        // Anchored to the top, so any extra height from computeHeight extends downward.
        params.gravity = Gravity.TOP;
        // From here on the view draws over other apps until removeFromWindow.
        wm.addView(this, params);
    }

    /**
     * The condition is the reverse of computeWidth: the height matches the parent when the screen
     * is neither large nor portrait. Otherwise the flag adds one nav-bar height, so 1920 + 126
     * gives 2046.
     */
    private static int computeHeight(boolean navBarOverlayEnabled, boolean canCoverFullScreen, DisplayMetrics dm, int navBarHeight) {
        int h;
        if (!canCoverFullScreen) {
            h = WindowManager.LayoutParams.MATCH_PARENT;
        } else if (navBarOverlayEnabled) {
            h = dm.heightPixels + navBarHeight;
        } else {
            h = dm.heightPixels;
        }
        return h;
    }

    private void fillMesh() {
        // Changes the shared mesh in place, then setMesh re-renders the bitmap and shader;
        // mCurrentMesh must be non-null.
        mCurrentMesh.applyMode(1);
        setMesh(mCurrentMesh);
    }

    private void invertMesh() {
        mCurrentMesh.invertMesh();
        setMesh(mCurrentMesh);
    }

    private boolean isLargeScreenOrPortrait() {
        // A smallest width of at least 600dp counts as large, whatever the orientation.
        final boolean isLargeScreen = getResources().getConfiguration().smallestScreenWidthDp >= 600 /*(For 7-inches tablet and bigger)*/;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return (isLargeScreen || isPortrait);
    }

    public void removeFromWindow() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(this);
    }

    public void applyMeshMode(int which) {
        // Values other than 0 and 1 are ignored.
        switch (which) {
            case 0:
                fillMesh();
                break;
            case 1:
                invertMesh();
                break;
        }
    }

    @Override
    public boolean isInEditMode() {
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Acts only while the view is attached with window LayoutParams; otherwise the change is
        // ignored.
        if (!(params instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        final boolean canCoverFullScreen = isLargeScreenOrPortrait();
        ((WindowManager.LayoutParams) params).width = computeWidth(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight);
        ((WindowManager.LayoutParams) params).height = computeHeight(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight);
        // Resizes the existing window in place without re-adding it.
        wm.updateViewLayout(this, params);
    }

    public void setNavBarOverlayEnabled(boolean navBarOverlayEnabled) {
        // No-op when the flag is unchanged, so the window is not rebuilt needlessly.
        if (this.navBarOverlayEnabled == navBarOverlayEnabled) {
            return;
        }
        this.navBarOverlayEnabled = navBarOverlayEnabled;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        final boolean canCoverFullScreen = isLargeScreenOrPortrait();
        boolean failed = true;
        // The cast relies on the view currently being in the window with window LayoutParams.
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        try {
            params.width = computeWidth(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight);
            params.height = computeHeight(navBarOverlayEnabled, canCoverFullScreen, dm, navBarHeight);
            // Removes and re-adds instead of calling updateViewLayout, so a failed addView leaves
            // the view detached.
            wm.removeView(this);
            wm.addView(this, params);
            failed = false;
        } catch (WindowManager.BadTokenException windowManagerBadTokenException) {
            Log.e(getClass().getName(), "setNavBarOverlayEnabled: Cannot add NavBar overlay view. " + windowManagerBadTokenException.getMessage());
        }
        // The retry uses the disabled sizes and runs only when enabling; a failure while disabling
        // is only logged. Only addView throws BadTokenException, so the view is already removed.
        if (failed && navBarOverlayEnabled) {
            try {
                // Falls back to the sizes the overlay uses when the flag is off.
                params.width = computeWidth(false, canCoverFullScreen, dm, navBarHeight);
                params.height = computeHeight(false, canCoverFullScreen, dm, navBarHeight);
                wm.addView(this, params);
            } catch (WindowManager.BadTokenException windowManagerBadTokenException) {
                Log.e(getClass().getName(), "setNavBarOverlayEnabled: Definitely, cannot add overlay view. " + windowManagerBadTokenException.getMessage());
            }
        }
    }
}
