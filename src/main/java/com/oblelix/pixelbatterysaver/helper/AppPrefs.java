/*
 * Typed getters and setters over one SharedPreferences file, with the default each setting falls
 * back to. Meshes go through Mesh.toSerialString and Mesh.fromString, and custom meshes are stored
 * as a JSON array of those strings, so every read rebuilds fresh objects that callers can change
 * without touching what is stored. Writes use apply, which updates the in-memory values at once
 * and saves to disk later, so a read right after a write already sees the new value. Numeric
 * settings come from list preferences as strings and are parsed on each read.
 */
package com.oblelix.pixelbatterysaver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.oblelix.pixelbatterysaver.model.Mesh;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every setting of the app, kept in the default shared preferences. The keys are shared with
 * res/xml/preferences.xml, which stores numbers as strings. Meshes are stored as serial strings,
 * so each getter returns a fresh object.
 */
public class AppPrefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static Mesh getMesh(Context context, String key) {
        String string = prefs(context).getString(key, null);
        // Returns null both when the key is absent and when fromString rejects the stored text.
        return string == null ? null : Mesh.fromString(string);
    }

    private static void setMesh(Context context, String key, Mesh mesh) {
        // A null mesh stores null, which the editor treats as removing the key, so the getter
        // falls back again.
        prefs(context).edit().putString(key, mesh == null ? null : mesh.toSerialString()).apply();
    }

    private static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Parses on every read; a stored value that isn't a number throws NumberFormatException.
     */
    private static int getInt(Context context, String key, String defaultValue) {
        return Integer.parseInt(prefs(context).getString(key, defaultValue));
    }

    public static Mesh getSelectedMesh(Context context) {
        Mesh mesh = getMesh(context, "selected_mesh");
        // Falls back to default mesh 2, the 50% one, when none is stored or the stored one can't
        // be read.
        return mesh != null ? mesh : Mesh.DEFAULT_MESHES.get(2);
    }

    public static void setSelectedMesh(Context context, Mesh mesh) {
        setMesh(context, "selected_mesh", mesh);
    }

    /**
     * The mesh the overlay last showed; null until one is set.
     */
    public static Mesh getServiceOverlayMesh(Context context) {
        return getMesh(context, "service_overlay_mesh");
    }

    public static void setServiceOverlayMesh(Context context, Mesh mesh) {
        setMesh(context, "service_overlay_mesh", mesh);
    }

    public static List<Mesh> getCustomMeshes(Context context) {
        List<Mesh> meshes = new ArrayList<>();
        try {
            // An absent key reads as "[]" and gives an empty list; broken JSON is rethrown as an
            // unchecked exception.
            JSONArray array = new JSONArray(prefs(context).getString("custom_meshes", "[]"));
            for (int i = 0; i < array.length(); i++) {
                meshes.add(Mesh.fromString(array.getString(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return meshes;
    }

    private static void setCustomMeshes(Context context, List<Mesh> meshes) {
        JSONArray array = new JSONArray();
        for (Mesh mesh : meshes) {
            array.put(mesh.toSerialString());
        }
        prefs(context).edit().putString("custom_meshes", array.toString()).apply();
    }

    /**
     * Read-modify-write of the whole list; the new id is not checked against the meshes already
     * stored.
     */
    public static void addCustomMesh(Context context, Mesh mesh) {
        List<Mesh> meshes = getCustomMeshes(context);
        meshes.add(mesh);
        setCustomMeshes(context, meshes);
    }

    /**
     * Removes the custom mesh with the same id.
     */
    public static void removeCustomMesh(Context context, Mesh mesh) {
        List<Mesh> meshes = getCustomMeshes(context);
        for (int i = 0; i < meshes.size(); i++) {
            // The i-- re-checks the slot that the removal shifted the next mesh into, so every
            // match goes: ids [100, 101, 100] minus 100 leave [101].
            if (meshes.get(i).id == mesh.id) meshes.remove(i--);
        }
        setCustomMeshes(context, meshes);
    }

    /**
     * Hands out 100, 101, ... and never the same id twice.
     */
    public static int getNextMeshId(Context context) {
        // Apply updates the in-memory value before returning, so the next call already reads id +
        // 1: the first call returns 100 and stores 101.
        int id = prefs(context).getInt("next_mesh_id", 100);
        prefs(context).edit().putInt("next_mesh_id", id + 1).apply();
        return id;
    }

    public static boolean isOverlayMeshVisible(Context context) {
        return prefs(context).getBoolean("overlay_mesh_visible", true);
    }

    public static void setOverlayMeshVisible(Context context, boolean visible) {
        setBoolean(context, "overlay_mesh_visible", visible);
    }

    public static boolean isStartOnBoot(Context context) {
        return prefs(context).getBoolean("start_on_boot", false);
    }

    public static void setStartOnBoot(Context context, boolean startOnBoot) {
        setBoolean(context, "start_on_boot", startOnBoot);
    }

    public static boolean isDisplayNotification(Context context) {
        return prefs(context).getBoolean("display_notification", true);
    }

    public static void setDisplayNotification(Context context, boolean displayNotification) {
        setBoolean(context, "display_notification", displayNotification);
    }

    public static boolean isStartOnLowBattery(Context context) {
        return prefs(context).getBoolean("start_on_low_battery", false);
    }

    public static void setStartOnLowBattery(Context context, boolean startOnLowBattery) {
        setBoolean(context, "start_on_low_battery", startOnLowBattery);
    }

    public static int getLowBatteryLevel(Context context) {
        // A battery percentage, 15 unless set.
        return getInt(context, "low_battery_level", "15");
    }

    public static boolean isPreventUnevenWear(Context context) {
        return prefs(context).getBoolean("prevent_uneven_wear", false);
    }

    /**
     * 0 fills, 1 inverts.
     */
    public static int getPreventiveAction(Context context) {
        return getInt(context, "preventive_action", "0");
    }

    /**
     * In seconds.
     */
    public static int getPreventivePeriod(Context context) {
        return getInt(context, "preventive_period", "60");
    }

    public static boolean isOverlayNavigationBar(Context context) {
        return prefs(context).getBoolean("overlay_navigation_bar", false);
    }

    public static boolean isStatusbarIconHidden(Context context) {
        return prefs(context).getBoolean("statusbar_icon_hidden", false);
    }

    public static boolean isSecureViewFix(Context context) {
        return prefs(context).getBoolean("secure_view_fix", false);
    }

    public static boolean isAppBlacklistEnabled(Context context) {
        return prefs(context).getBoolean("app_blacklist_enabled", false);
    }

    public static Set<String> getAppBlacklist(Context context) {
        // Copied because the set that getStringSet returns must not be modified, while callers may
        // change this copy.
        return new HashSet<>(prefs(context).getStringSet("app_blacklist", new HashSet<String>()));
    }

    public static void setAppBlacklist(Context context, Set<String> packages) {
        // Copied so that later changes the caller makes to packages don't reach the stored set.
        prefs(context).edit().putStringSet("app_blacklist", new HashSet<>(packages)).apply();
    }

    public static boolean isDeveloperLog(Context context) {
        return prefs(context).getBoolean("developer_log", false);
    }
}
