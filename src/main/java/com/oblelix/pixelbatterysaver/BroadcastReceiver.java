/*
 * Receives the app's action broadcasts, including the quick settings tile, the notification
 * buttons, boot completion and plugin fire events. For the turn-on action, onReceive resolves a
 * mesh by trying a level number, then a serialized string, then a Parcelable, and stores the
 * result in a fresh Bundle. Plugin fire events instead unpack the bundle inside the intent through
 * handleTaskerBundle, which repeats the level and string lookup. dispatchAction then maps each
 * action string onto ServiceOverlay's static controls.
 */
package com.oblelix.pixelbatterysaver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.helper.LocalePlugin;
import com.oblelix.pixelbatterysaver.model.Mesh;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

	/**
	 * Bundles that fail LocalePlugin.isBundleValid are dropped without feedback; unlike onReceive,
	 * there is no Parcelable fallback here.
	 */
	private static void handleTaskerBundle(Context context, Bundle bundle) {

		if(!LocalePlugin.isBundleValid(bundle)) {
			return;
		}

		String action = bundle.getString("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_PLUGIN_ACTION");
		if(action != null && action.equals("com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON")) {
			Mesh mesh = null;
			// -100 means no level given, -1 means the last used mesh
			int level = bundle.getInt("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_LEVEL", -100);
			// For example, level 0 picks the first built-in mesh, while a level below -1 or at
			// least DEFAULT_MESHES.size() leaves mesh null and falls through to the string.
			if(level != -100) {
				if(level == -1) {
					mesh = AppPrefs.getSelectedMesh(context);
				} else if(level >= 0 && level < Mesh.DEFAULT_MESHES.size()) {
					mesh = Mesh.DEFAULT_MESHES.get(level);
				}
			}
			if(mesh == null) {
				final String data = bundle.getString("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_STRING_v3");
				if(!TextUtils.isEmpty(data)) {
					mesh = Mesh.fromString(data);
				}
			}
			if(mesh == null) {
				Toast.makeText(context, R.string.text_error_cant_find_mesh, Toast.LENGTH_SHORT).show();
				return;
			}
			// The resolved mesh is written back into the bundle because dispatchAction reads the
			// mesh only from BUNDLE_EXTRA_MESH_v3.
			bundle.putParcelable("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3", mesh);
		}
		dispatchAction(context, action, bundle);
	}

	/**
	 * Only the turn-on action reads the bundle. START_SERVICE passes a null mesh, so
	 * ServiceOverlay's onStartCommand falls back to the selected mesh. Any action not listed does
	 * nothing.
	 */
	private static void dispatchAction(Context context, String action, Bundle bundle) {
		Mesh mesh = null;
		switch(action) {
			case "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON":
				mesh = bundle.getParcelable("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3");
				if(mesh != null) {
					// The mesh becomes the selected mesh before it is shown, so later boot starts
					// and null-mesh fallbacks use it.
					AppPrefs.setSelectedMesh(context, mesh);
					ServiceOverlay.showMesh(context, mesh);
				}
				break;
			case "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_OFF":
				ServiceOverlay.hide();
				break;
			case "com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH":
				ServiceOverlay.toggle(context);
				break;
			case "com.oblelix.pixelbatterysaver.ACTION_START_SERVICE":
				ServiceOverlay.startMesh(context, mesh);
				break;
			case "com.oblelix.pixelbatterysaver.ACTION_STOP_SERVICE":
				ServiceOverlay.stopMesh();
				break;
			case Intent.ACTION_BOOT_COMPLETED:
			case "android.intent.action.QUICKBOOT_POWERON":
				// Starts at boot only when the start-on-boot preference is set, and then uses the
				// last selected mesh.
				if(AppPrefs.isStartOnBoot(context)) {
					mesh = AppPrefs.getSelectedMesh(context);
					ServiceOverlay.startMesh(context, mesh);
				}
				break;
			case "com.twofortyfouram.locale.intent.action.FIRE_SETTING":
				handleTaskerBundle(context, bundle);
				break;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Mesh mesh;
		// Stays empty for every action except turn-on.
		Bundle bundle = new Bundle();
		if(action.equals("com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON")) {
			mesh = null;
			// -100 means no level given, -1 means the last used mesh
			int level = intent.getIntExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_LEVEL", -100);
			if(level != -100) {
				if(level == -1) {
					mesh = AppPrefs.getSelectedMesh(context);
				} else if(level >= 0 && level < Mesh.DEFAULT_MESHES.size()) {
					mesh = Mesh.DEFAULT_MESHES.get(level);
				}
			}
			if(mesh == null) {
				final String data = intent.getStringExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_STRING_v3");
				if(!TextUtils.isEmpty(data)) {
					mesh = Mesh.fromString(data);
				}
			}
			if(mesh == null) {
				mesh = intent.getParcelableExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3");
			}
			if(mesh == null) {
				Toast.makeText(context, R.string.text_error_cant_find_mesh, Toast.LENGTH_SHORT).show();
				return;
			}
			bundle.putParcelable("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3", mesh);
		}
		// Plugin fire events skip the prepared bundle and use the one carried in the intent's
		// extras.
		if(action.equals("com.twofortyfouram.locale.intent.action.FIRE_SETTING")) {
			handleTaskerBundle(context, intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
			return;
		}
		dispatchAction(context, action, bundle);
	}
}
