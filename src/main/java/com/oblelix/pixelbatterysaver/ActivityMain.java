/*
 * The main screen: the floating button starts and stops the overlay, three check boxes set
 * options, two lists offer the built-in and the custom meshes, and a dialog builds new custom
 * meshes. The selected mesh is stored in AppPrefs, and applySelectedMesh highlights it in one
 * adapter and clears the other, choosing by whether the id is below 100. BillingManager's premium
 * state gates meshes 0 and 4, custom meshes and the low battery option; checkPremium runs in
 * onCreate and reports back through onPremiumChanged. Most changes to settings end with
 * ServiceOverlay.refresh after the preference has been written.
 */
package com.oblelix.pixelbatterysaver;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.adapter.EditableMeshAdapter;
import com.oblelix.pixelbatterysaver.adapter.MeshAdapterBase;
import com.oblelix.pixelbatterysaver.adapter.MeshAdapterBase.MeshActionListener;
import com.oblelix.pixelbatterysaver.adapter.ReadOnlyMeshAdapter;
import com.oblelix.pixelbatterysaver.helper.OverlayPermission;
import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.helper.BillingManager;
import com.oblelix.pixelbatterysaver.helper.BillingManager.PremiumListener;
import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.MeshBuilder;

import java.util.List;

public class ActivityMain extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, MeshActionListener, PremiumListener {

    /**
     * Kept as a field because onError and resetToCurrentMesh uncheck it outside onCreate.
     */
    private CheckBox lowBatteryCheckBox;
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Used only to choose the floating button's icon; the start or stop decision asks
     * ServiceOverlay directly.
     */
    private boolean serviceRunning;

    private Mesh selectedMesh;
    private String meshSizeFormat;

    private List<Mesh> customMeshes;
    private MeshAdapterBase defaultMeshAdapter, customMeshAdapter;

    /**
     * The mesh is stored before it is added to the list, and notifyItemInserted uses the new last
     * index; with two custom meshes the new one is inserted at position 2. An empty name is
     * replaced with the default new mesh title.
     */
    private void addMesh(String name, int[] pixels){
        if(TextUtils.isEmpty(name)) name = getString(R.string.text_new_mesh);

        Mesh mesh = new Mesh(AppPrefs.getNextMeshId(this), name, pixels);
        AppPrefs.addCustomMesh(this, mesh);
        customMeshes.add(mesh);
        customMeshAdapter.notifyItemInserted(customMeshes.size() - 1);
    }

    private void applySelectedMesh(Mesh mesh){
        MeshAdapterBase activeAdapter, disabledAdapter;

        // Ids below 100 belong to the default list and all others to the custom list; for example,
        // id 4 is highlighted among the defaults and id 100 among the custom meshes.
        if(mesh.id < 100){
            activeAdapter = defaultMeshAdapter;
            disabledAdapter = customMeshAdapter;
        } else {
            activeAdapter = customMeshAdapter;
            disabledAdapter = defaultMeshAdapter;
        }

        activeAdapter.selectMesh(mesh);
        // Passing null clears the other list's highlight, so only one mesh is shown as selected
        // across both lists.
        disabledAdapter.selectMesh(null);
    }

    /**
     * The index comes from the long click and drives the removal animation, while the list entry
     * itself is removed by object.
     */
    private void removeMesh(Mesh mesh, int index) {
        AppPrefs.removeCustomMesh(this, mesh);
        customMeshes.remove(mesh);
        customMeshAdapter.notifyItemRemoved(index);
    }

    @Override
    public void onMeshClicked(Mesh mesh) {
        // Premium users can select any mesh; users without premium can select any mesh except 0
        // and 4.
        if(BillingManager.isPremium()){
            selectedMesh = mesh;
            AppPrefs.setSelectedMesh(this, selectedMesh);

        } else if(mesh.id == 0 || mesh.id == 4){ // These meshes need premium
            // For a premium-only mesh the stored selection is left alone and re-applied to bring
            // back the old highlight, and then the purchase flow starts.
            applySelectedMesh(selectedMesh);
            BillingManager.launchPurchase(this, this);
            return;
        } else {
            selectedMesh = mesh;
            AppPrefs.setSelectedMesh(this, selectedMesh);
        }

        applySelectedMesh(selectedMesh);
        // ServiceOverlay is asked to refresh only after the new selection has been written to
        // AppPrefs.
        ServiceOverlay.refresh();
    }

    @Override
    public void onMeshLongClicked(final Mesh mesh, final int index) {
        new AlertDialog.Builder(this).setMessage(R.string.text_delete_this_mesh)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeMesh(mesh, index);
                    }

                }).setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onPremiumChanged(boolean premium) {
        // Rebuilds the menu so that onCreateOptionsMenu shows or hides the purchase item according
        // to the new state.
        invalidateOptionsMenu();

        if(!premium){
            // When premium is lost, the custom meshes disappear from the list, and a stored
            // selection of mesh 0 or 4 falls back to the entry at index 2 of DEFAULT_MESHES.
            customMeshAdapter.clearMeshes();

            Mesh mesh = AppPrefs.getSelectedMesh(this);
            if(mesh.id == 0 || mesh.id == 4){ // These meshes need premium
                selectedMesh = Mesh.DEFAULT_MESHES.get(2);
                AppPrefs.setSelectedMesh(this, selectedMesh);
                applySelectedMesh(selectedMesh);
            }
        }
    }

    @Override
    public void onNewMeshClicked() {
        if(!BillingManager.isPremium()){
            BillingManager.launchPurchase(this, this);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_new_mesh, null, false);

        final MeshBuilder meshBuilder = view.findViewById(R.id.mesh_builder);
        final EditText nameView = view.findViewById(R.id.dialog_new_mesh_name);
        final TextView meshSizeView = view.findViewById(R.id.dialog_new_mesh_mesh_size);
        final SeekBar seekBar = view.findViewById(R.id.dialog_new_mesh_seekbar);
        final TextView errorText = view.findViewById(R.id.dialog_new_mesh_error_text);

        // The save button gets a null listener here and its real one in onShow, because a listener
        // set through the builder would close the dialog even when validation fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_new_mesh)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        final AlertDialog dialog = builder.create();
        // The format string gets the mesh size twice; for a size of 5, both arguments are 5.
        meshSizeView.setText(String.format(meshSizeFormat, meshBuilder.getMeshSize(), meshBuilder.getMeshSize()));
        // The seek bar starts at the smallest mesh size of 3
        seekBar.setProgress(meshBuilder.getMeshSize() - 3);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress maps to size as 3 + progress, so progress 2 gives a mesh size of 5.
                meshBuilder.setMeshSize(3 + i);
                meshSizeView.setText(String.format(meshSizeFormat, meshBuilder.getMeshSize(), meshBuilder.getMeshSize()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The first value of the pair says whether the mesh is valid, and the
                        // second holds the error message to show when it is not.
                        Pair<Boolean, String> validity = meshBuilder.validate();
                        if(validity.first){
                            addMesh(nameView.getText().toString(), meshBuilder.getMeshPixels());
                            dialog.dismiss();

                        } else {
                            errorText.setText(validity.second);
                            // The fade and grow animation runs only the first time an error
                            // appears; alpha and scaleY start at 0 and grow by 1 over 100 ms, and
                            // later errors only change the text.
                            if(errorText.getVisibility() == View.INVISIBLE) {
                                errorText.setAlpha(0);
                                errorText.setScaleY(0);
                                errorText.animate().setDuration(100).scaleYBy(1).alphaBy(1);
                                errorText.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                });
            }

        });
        dialog.show();
    }

    @Override
    public void onError() {
        // Unchecking the box calls onCheckedChanged with false, which stores the low battery
        // option as off and refreshes the overlay.
        lowBatteryCheckBox.setChecked(false);
    }

    /**
     * Turns the low battery option off in the same way as onError, then highlights the mesh stored
     * in AppPrefs again.
     */
    public void resetToCurrentMesh(){
        lowBatteryCheckBox.setChecked(false);
        applySelectedMesh(AppPrefs.getSelectedMesh(ActivityMain.this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Billing results are offered to BillingManager first; the superclass sees only the
        // results it does not handle.
        if(!BillingManager.handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        switch(compoundButton.getId()){
            case R.id.activity_main_checkbox_start_boot:
                // Turning the option off is always stored. Turning it on is stored only if no
                // overlay permission is needed; otherwise the box is unchecked again, which
                // re-enters here with false and stores false.
                if (!b || !OverlayPermission.needsOverlayPermission(ActivityMain.this)) {
                    AppPrefs.setStartOnBoot(ActivityMain.this, b);

                } else {
                    OverlayPermission.showPermissionSnackbar(coordinatorLayout, ActivityMain.this);
                    compoundButton.setChecked(false);
                }
                break;

            case R.id.activity_main_checkbox_display_notification:
                // On Android O and later the notification stays on. Unchecking is reverted, and
                // that setChecked(true) re-enters here and reaches the empty branch, so nothing is
                // stored.
                if (!b && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Snackbar.make(coordinatorLayout, R.string.text_service_foreground_o_restriction, Snackbar.LENGTH_LONG).show();
                    compoundButton.setChecked(true);

                } else if(b && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // Nothing to change on O and above
                } else {
                    AppPrefs.setDisplayNotification(ActivityMain.this, b);
                    ServiceOverlay.refresh();
                }

                break;

            case R.id.activity_main_checkbox_low_battery:
                // Anyone may turn the option off, but turning it on needs premium; without premium
                // the preference is not written, and the purchase flow starts.
                if(BillingManager.isPremium() || !b) {
                    if (!b || !OverlayPermission.needsOverlayPermission(ActivityMain.this)) {
                        AppPrefs.setStartOnLowBattery(ActivityMain.this, b);
                        ServiceOverlay.refresh();

                        // After the option is turned on, a snackbar says the service must be
                        // running; the Run action is added only when it is not running and simply
                        // clicks the floating button.
                        if(b) {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.text_service_must_be_running, Snackbar.LENGTH_LONG);
                            if (!ServiceOverlay.isRunning()) {
                                snackbar.setAction(R.string.run, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        fab.callOnClick();
                                    }
                                });
                            }

                            snackbar.show();
                        }

                    } else {
                        OverlayPermission.showPermissionSnackbar(coordinatorLayout, ActivityMain.this);
                        compoundButton.setChecked(false);
                    }
                    
                } else {
                    ServiceOverlay.refresh();
                    BillingManager.launchPurchase(this, this);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.fab:
                // The button checks ServiceOverlay.isRunning rather than serviceRunning, so it
                // still acts correctly if the service was started or stopped somewhere else.
                if(!OverlayPermission.needsOverlayPermission(this)) {

                    if(!ServiceOverlay.isRunning()){
                        ServiceOverlay.startMesh(this, AppPrefs.getSelectedMesh(this));
                        serviceRunning = true;


                    } else {
                        ServiceOverlay.stopMesh();
                        serviceRunning = false;
                    }

                    fab.setImageResource(serviceRunning ? R.drawable.ic_fab_stop_service : R.drawable.ic_fab_start_service);

                } else {
                    OverlayPermission.showPermissionSnackbar(coordinatorLayout, this);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CheckBox bootCheckBox, notificationCheckBox;

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        fab = findViewById(R.id.fab);
        bootCheckBox = findViewById(R.id.activity_main_checkbox_start_boot);
        notificationCheckBox = findViewById(R.id.activity_main_checkbox_display_notification);
        lowBatteryCheckBox = findViewById(R.id.activity_main_checkbox_low_battery);

        setSupportActionBar(toolbar);
        // Read once here so the button shows the right icon when the screen opens.
        serviceRunning = ServiceOverlay.isRunning();

        fab.setImageResource(serviceRunning ? R.drawable.ic_fab_stop_service : R.drawable.ic_fab_start_service);
        fab.setOnClickListener(this);

        bootCheckBox.setChecked(AppPrefs.isStartOnBoot(this));
        // On O and later the box is always shown as checked, whatever the stored preference says.
        notificationCheckBox.setChecked(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPrefs.isDisplayNotification(this));
        lowBatteryCheckBox.setChecked(AppPrefs.isStartOnLowBattery(this));

        // Listeners are attached after the initial setChecked calls, so restoring the saved state
        // does not write preferences or start purchases.
        bootCheckBox.setOnCheckedChangeListener(this);
        notificationCheckBox.setOnCheckedChangeListener(this);
        lowBatteryCheckBox.setOnCheckedChangeListener(this);

        customMeshes = AppPrefs.getCustomMeshes(this);
        defaultMeshAdapter = new ReadOnlyMeshAdapter(Mesh.DEFAULT_MESHES, this);
        customMeshAdapter = new EditableMeshAdapter(customMeshes, this);

        RecyclerView defaultMeshRecycler = findViewById(R.id.activity_main_recycler_view_default_mesh);
        RecyclerView customMeshRecycler = findViewById(R.id.activity_main_recycler_view_custom_mesh);

        defaultMeshRecycler.setHasFixedSize(true);
        defaultMeshRecycler.setNestedScrollingEnabled(false);
        customMeshRecycler.setNestedScrollingEnabled(false);

        defaultMeshRecycler.setAdapter(defaultMeshAdapter);
        customMeshRecycler.setAdapter(customMeshAdapter);

        meshSizeFormat = getString(R.string.text_new_mesh_size);

        // Called last because the listener passed here, onPremiumChanged, uses customMeshAdapter
        // and the options menu.
        BillingManager.checkPremium(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        if(BillingManager.isPremium()){
            // Premium users do not see the purchase item; onPremiumChanged triggers this check
            // again when the state changes.
            menu.findItem(R.id.menu_activity_main_purchase).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection set up by checkPremium in onCreate.
        BillingManager.disconnect(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()){
            case R.id.menu_activity_main_purchase:
                BillingManager.launchPurchase(this, this);
                return true;

            case R.id.menu_activity_main_beta_version:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/com.example.app"));
                // The two web entries start with FLAG_ACTIVITY_NEW_TASK, while the settings screen
                // opens in this task; every case that sets intent shares the startActivity call
                // below.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case R.id.menu_activity_main_gplus_page:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/communities/000000000000000000000"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case R.id.menu_activity_main_settings:
                intent = new Intent(this, ActivitySettings.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume so the highlight matches the stored mesh after returning from
        // another screen.
        selectedMesh = AppPrefs.getSelectedMesh(this);
        applySelectedMesh(selectedMesh);
    }
}
