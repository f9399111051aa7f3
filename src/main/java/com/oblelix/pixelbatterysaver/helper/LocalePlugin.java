/*
 * Builds the edit result that an automation host stores for this plug-in, and checks the bundle
 * the host hands back. The bundle holds the action and the mesh as its serial string, so the mesh
 * can be rebuilt with Mesh.fromString when the setting fires; the blurb is the text the host shows
 * for the setting.
 */
package com.oblelix.pixelbatterysaver.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblelix.pixelbatterysaver.model.Mesh;

/**
 * The Tasker/Locale plug-in contract: the host stores the bundle of the edit result and hands it
 * back in its FIRE_SETTING broadcast.
 */
public class LocalePlugin {

    public static Intent createIntent(Context context, String blurb, String action, Mesh mesh) {
        Bundle bundle = new Bundle();
        bundle.putString("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_PLUGIN_ACTION", action);
        // mesh must be non-null here.
        bundle.putString("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_STRING_v3", mesh.toSerialString());

        Intent intent = new Intent();
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        return intent;
    }

    public static boolean isBundleValid(Bundle bundle) {
        // Only the action key is checked; the mesh string is not.
        return bundle != null && bundle.getString("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_PLUGIN_ACTION") != null;
    }
}
