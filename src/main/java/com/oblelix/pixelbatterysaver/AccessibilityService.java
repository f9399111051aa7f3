/*
 * Hides the overlay mesh while certain windows are in the foreground and shows it again when some
 * other window takes their place. The system delivers accessibility events to
 * onAccessibilityEvent, which acts only on window state changes and decides using flags that
 * loadSettings copies from AppPrefs. The static instance is set in onServiceConnected and cleared
 * in onUnbind, so other screens can call loadSettings statically to refresh a connected service
 * without holding a reference to it. overlayHidden records whether this service did the hiding, so
 * it only restores a mesh it hid itself.
 */
package com.oblelix.pixelbatterysaver;

import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    /**
     * Non-null only between onServiceConnected and onUnbind; loadSettings does
     * nothing while it is null.
     */
    private static AccessibilityService instance = null;

    /**
     * Package name to the window class names in that package that hide the mesh when the class
     * exception setting is on; each package here lists a single class.
     */
    private static final Map<String, List<String>> classExceptions = new HashMap<>();
    static {
        classExceptions.put("com.google.android.packageinstaller", Collections.singletonList("com.android.packageinstaller.PackageInstallerActivity"));
        classExceptions.put("eu.chainfire.supersu", Collections.singletonList("eu.chainfire.supersu.PromptActivity"));
        classExceptions.put("com.android.settings", Collections.singletonList("android.app.AlertDialog"));
    }

    /**
     * Becomes true only when this service hid a mesh that was showing, and goes back to false when
     * it restores it.
     */
    private boolean overlayHidden = false;
    private boolean classExceptionsEnabled;
    private boolean packageFilterEnabled;
    private Set<String> filteredPackages;
    private boolean debugLogging;


    public static void loadSettings(){
        if(instance == null) return;

        instance.classExceptionsEnabled = AppPrefs.isSecureViewFix(instance);
        instance.packageFilterEnabled = AppPrefs.isAppBlacklistEnabled(instance);
        instance.filteredPackages = AppPrefs.getAppBlacklist(instance);
        instance.debugLogging = AppPrefs.isDeveloperLog(instance);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName(), className = event.getClassName();
        // Events without a package name are ignored, so toString below never sees null.
        if(packageName == null) return;

        if(debugLogging) Log.i("AccessibilityService", "Received event: " + AccessibilityEvent.eventTypeToString(event.getEventType()) + " (" + className +" : " + packageName + ")");

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // A filtered package wins over the class exceptions, so a package in both places
                // is always handled by this branch.
                if (packageFilterEnabled && filteredPackages.contains(packageName.toString())) { // Certain packages are filtered
                    // Hides only an active mesh, so overlayHidden stays false when there was
                    // nothing to hide.
                    if (!overlayHidden && ServiceOverlay.isOverlayShown()) {
                        overlayHidden = true;
                        ServiceOverlay.setMeshHidden(true);
                    }

                } else if (classExceptionsEnabled) {
                    // Known windows of certain packages get the same treatment as filtered packages
                    List<String> packageExceptions = classExceptions.get(packageName.toString());

                    // The class name can be null even when the package is known, and then the
                    // window does not count as an exception.
                    if (packageExceptions != null && className != null && packageExceptions.contains(className.toString())) {
                        if (!overlayHidden && ServiceOverlay.isOverlayShown()) {
                            overlayHidden = true;
                            ServiceOverlay.setMeshHidden(true);
                        }
                    } else if (overlayHidden) {
                        overlayHidden = false;
                        ServiceOverlay.setMeshHidden(false);
                    }
                } else if (overlayHidden) {
                    overlayHidden = false;
                    ServiceOverlay.setMeshHidden(false);
                }
                break;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // Called after instance is set because loadSettings returns early while it is null; until
        // then filteredPackages is null, but packageFilterEnabled is false, so the short-circuit
        // in the filter check never reaches it.
        loadSettings();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

}
