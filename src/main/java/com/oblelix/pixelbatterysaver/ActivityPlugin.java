/*
 * Configuration screen that returns either a home-screen shortcut or an automation plugin setting,
 * chosen by the action of the launching intent. The user checks one of five actions; for the
 * turn-on action they also pick a mesh from a spinner. The spinner lists the last-used mesh first,
 * then the built-in meshes, then the saved custom ones. Tapping the done item maps the checked
 * button to an action string and returns it to the caller, either as a shortcut intent aimed at
 * ActivityDummy or as a plugin intent built by LocalePlugin.
 */
package com.oblelix.pixelbatterysaver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.helper.LocalePlugin;
import com.oblelix.pixelbatterysaver.model.Mesh;

import java.util.ArrayList;
import java.util.List;

public class ActivityPlugin extends AppCompatActivity {
	private static final int MODE_TASKER = 1;
	private static final int MODE_SHORTCUT = 2;

	private RadioGroup actionGroup;
	private Spinner meshSpinner;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateDoneVisibility accepts a null item.
	 */
	private MenuItem doneItem;
	/**
	 * Set to MODE_TASKER or MODE_SHORTCUT by onCreate; -1 makes onCreate finish before any view is
	 * set up.
	 */
	private int mode;
	/**
	 * Backs the spinner with matching indices, so
	 * meshes.get(meshSpinner.getSelectedItemPosition()) yields the chosen mesh.
	 */
	private List<Mesh> meshes;

	// Returns the label of the checked radio button, or null when none is checked.
	private static String getCheckedAction(RadioGroup group) {
		if(group.getCheckedRadioButtonId() == -1) {
			return null;
		}
		// The button's visible text becomes the shortcut or plugin title, unless the turn-on
		// action replaces it with a mesh-specific title.
		return ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that finishing early, the back key or the cancel icon all report
		// cancellation; only the done branch of onOptionsItemSelected overwrites it.
		setResult(RESULT_CANCELED);
		// A null action is turned into the empty string, because switching on a null String throws
		// NullPointerException.
		final String action = getIntent().getAction() == null ? "" : getIntent().getAction();
		switch(action) {
			case "com.twofortyfouram.locale.intent.action.EDIT_SETTING":
				mode = MODE_TASKER;
				break;
			case Intent.ACTION_CREATE_SHORTCUT:
				mode = MODE_SHORTCUT;
				break;
			default:
				mode = -1;
		}
		if(mode == -1) {
			Toast.makeText(this, "This activity only supports widgets, shortcuts or Tasker actions", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		setContentView(R.layout.activity_plugin);
		final Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
		setSupportActionBar(toolbar);
		final Mesh lastUsedMesh = AppPrefs.getSelectedMesh(this);
		meshes = new ArrayList<>();
		// Copies the last-used mesh's id and pixels under a localized label, so position 0 is
		// added unconditionally and acts like that mesh.
		meshes.add(new Mesh(lastUsedMesh.id, getString(R.string.text_last_used_mesh), lastUsedMesh.pixels));
		meshes.addAll(Mesh.DEFAULT_MESHES);
		meshes.addAll(AppPrefs.getCustomMeshes(this));
		final MeshAdapter adapter = new MeshAdapter(this, meshes);
		meshSpinner = findViewById(R.id.activity_plugin_spinner_mesh_select);
		meshSpinner.setAdapter(adapter);
		// Only the turn-on action uses a mesh, so the spinner stays disabled until radiogroup_1 is
		// checked.
		meshSpinner.setEnabled(false);
		actionGroup = findViewById(R.id.activity_plugin_radiogroup_action);
		actionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Done is shown only while some action is checked; doneItem is still null if the
				// menu has not been built yet.
				updateDoneVisibility(doneItem, group);
				if(meshSpinner != null) {
					meshSpinner.setEnabled(checkedId == R.id.radiogroup_1);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_plugin, menu);
		doneItem = menu.findItem(R.id.menu_activity_plugin_done);
		// Syncs visibility with whatever button is already checked when the menu is built.
		updateDoneVisibility(doneItem, actionGroup);
		return true;
	}

	private static void updateDoneVisibility(MenuItem doneItem, RadioGroup actionGroup) {
		if(doneItem == null) {
			return;
		}
		doneItem.setVisible(actionGroup.getCheckedRadioButtonId() != -1);
	}

	/**
	 * Returns a shortcut result whose EXTRA_SHORTCUT_INTENT opens ActivityDummy with the chosen
	 * action string, together with a title and the launcher icon.
	 */
	private void createShortcut(final String name, final String extra) {
		String finalTitle = name;
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(ActivityPlugin.this, R.mipmap.ic_launcher);
		Intent intent = new Intent();
		Intent redirect = new Intent(this, ActivityDummy.class);
		if(extra.equals("com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON")) {
			Mesh mesh = meshes.get(meshSpinner.getSelectedItemPosition());
			// The mesh travels as a serial string, under the same key that BroadcastReceiver
			// parses with Mesh.fromString; the title becomes text_turn_mesh_on_custom filled with
			// the mesh name.
			redirect.putExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_STRING_v3", mesh.toSerialString());
			finalTitle = String.format(getString(R.string.text_turn_mesh_on_custom), mesh.name);
		}
		redirect.setAction(extra);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, redirect);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, finalTitle);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Reads the spinner's mesh for every action and passes it to LocalePlugin.createIntent; only
	 * the turn-on action swaps the button label for the mesh-specific title.
	 */
	private void setPluginResult(final String name, final String action) {
		Mesh mesh = meshes.get(meshSpinner.getSelectedItemPosition());
		setResult(RESULT_OK,
		          LocalePlugin
				          .createIntent(this, action.equals("com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON") ?
				                              String.format(getString(R.string.text_turn_mesh_on_custom), mesh.name) :
				                              name, action, mesh));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if(item.getItemId() == R.id.menu_activity_plugin_done) {
			String action;
			// Produces the same action strings that BroadcastReceiver.dispatchAction switches on;
			// the empty default covers the case where nothing is checked.
			switch(actionGroup.getCheckedRadioButtonId()) {
				case R.id.radiogroup_1:
					action = "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_ON";
					break;
				case R.id.radiogroup_2:
					action = "com.oblelix.pixelbatterysaver.ACTION_TURN_MESH_OFF";
					break;
				case R.id.radiogroup_3:
					action = "com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH";
					break;
				case R.id.radiogroup_4:
					action = "com.oblelix.pixelbatterysaver.ACTION_START_SERVICE";
					break;
				case R.id.radiogroup_5:
					action = "com.oblelix.pixelbatterysaver.ACTION_STOP_SERVICE";
					break;
				default:
					action = "";
			}
			// Either branch replaces the RESULT_CANCELED set in onCreate before the activity
			// finishes.
			if(mode == MODE_SHORTCUT) {
				createShortcut(getCheckedAction(actionGroup), action);
			} else if(mode == MODE_TASKER) {
				setPluginResult(getCheckedAction(actionGroup), action);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Displays each mesh by its name in both the collapsed spinner and its dropdown, reusing
	 * convertView when one is supplied; a null item shows the text "null".
	 */
	private static class MeshAdapter extends ArrayAdapter<Mesh> {
		MeshAdapter(Context context, List<Mesh> meshes) {
			super(context, android.R.layout.simple_spinner_item, meshes);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final TextView view = (TextView) (convertView == null ?
			                                  LayoutInflater.from(getContext())
			                                                .inflate(android.R.layout.simple_spinner_dropdown_item,
			                                                         parent, false) :
			                                  convertView);
			final Mesh item = getItem(position);
			view.setText(item == null ? "null" : item.name);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same as getDropDownView but uses the collapsed-spinner layout.
			final TextView view = (TextView) (convertView == null ?
			                                  LayoutInflater.from(getContext())
			                                                .inflate(android.R.layout.simple_spinner_item, parent,
			                                                         false) :
			                                  convertView);
			final Mesh item = getItem(position);
			view.setText(item == null ? "null" : item.name);
			return view;
		}
	}
}
