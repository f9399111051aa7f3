/*
 * Lets the user choose packages for the blacklist from a list of installed apps and saves that
 * choice to AppPrefs. onCreate builds the adapter with the saved blacklist already selected and
 * starts loader 0. onCreateLoader shows a progress dialog that cannot be cancelled and returns an
 * AppListLoader; onLoadFinished passes the result to the adapter and dismisses the dialog. Saving,
 * through the floating button or the "yes" answer of the exit dialog, stores the adapter's
 * selected packages and then calls AccessibilityService.loadSettings so that a connected service
 * uses the new list straight away.
 */
package com.oblelix.pixelbatterysaver;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.oblelix.pixelbatterysaver.adapter.AppListAdapter;
import com.oblelix.pixelbatterysaver.helper.AppListLoader;
import com.oblelix.pixelbatterysaver.helper.AppListLoader.AppEntry;
import com.oblelix.pixelbatterysaver.helper.AppPrefs;

import java.util.List;

public class ActivityBlacklist extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks {

    private AppListAdapter adapter;
    private ProgressDialog loadingDialog;

    /**
     * The back key and the toolbar home button both lead here; answering "no" closes the screen
     * and drops any changes made to the selection.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this).setMessage(R.string.save_before_exit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener (){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveBlacklist();
                        finish();
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        }).show();
    }

    private void saveBlacklist(){
        AppPrefs.setAppBlacklist(ActivityBlacklist.this, adapter.getSelectedPackages());
        // Runs after the write because loadSettings reads the blacklist back from AppPrefs.
        AccessibilityService.loadSettings();
    }

    public void onAppsLoaded(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        adapter.setApps(data);

        // loadingDialog is still null when initLoader reuses an existing loader, because
        // onCreateLoader is not called then.
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still loading when the activity goes, as on rotation, would leak its window.
        if(loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new AppListAdapter(this, AppPrefs.getAppBlacklist(this));
        recyclerView.setAdapter(adapter);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveBlacklist();
                finish();
            }
        });

        // The callbacks use the raw LoaderCallbacks type, so onLoadFinished receives Object and
        // casts it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(int i, Bundle bundle) {
        loadingDialog = new ProgressDialog(ActivityBlacklist.this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading_apps));
        loadingDialog.show();

        return new AppListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast holds because loader 0 is always the AppListLoader created in
        // onCreateLoader.
        onAppsLoaded(loader, (List<AppEntry>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the list when the loader's data goes away, so the adapter keeps no reference to
        // stale entries.
        adapter.setApps(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                confirmExit();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
