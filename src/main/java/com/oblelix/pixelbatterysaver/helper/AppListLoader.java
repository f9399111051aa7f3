/*
 * Loads the installed apps on a background thread with their labels, sorts them case-insensitively
 * and caches the last list, so a restarted loader hands that list back without reading the package
 * manager again. Each AppEntry loads its icon lazily on a shared thread pool and reports
 * completion to the caller's handler with message 1001. A list can therefore draw its rows at once
 * and fill in the icons as they arrive.
 */
package com.oblelix.pixelbatterysaver.helper;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the installed apps, sorted by label. Icons are loaded later, one entry at a time.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppListLoader.AppEntry>> {

    /**
     * Last delivered list; non-null once a load has finished.
     */
    private List<AppEntry> apps;

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        PackageManager packageManager = getContext().getPackageManager();
        List<AppEntry> entries = new ArrayList<>();
        // Flags 0 asks for no extra metadata; labels are resolved here, in the background, because
        // resolving them is work done for each app.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            entries.add(new AppEntry(info.loadLabel(packageManager).toString(), info));
        }
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                // Case is ignored, so "camera" sorts before "Maps".
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return entries;
    }

    @Override
    public void deliverResult(List<AppEntry> data) {
        apps = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered again; only the first start forces a load.
        if (apps != null) {
            deliverResult(apps);
        } else {
            forceLoad();
        }
    }

    public static class AppEntry {
        public final String label;
        public final String packageName;
        private final ApplicationInfo info;
        /**
         * Written by the pool thread and read by the caller, hence volatile.
         */
        private volatile Drawable icon;
        /**
         * Read and set only inside getIconAsync, on the caller's thread, so repeated calls start
         * at most one load per entry.
         */
        private boolean iconLoading;

        AppEntry(String label, ApplicationInfo info) {
            this.label = label;
            this.packageName = info.packageName;
            this.info = info;
        }

        /**
         * Returns the icon once it is loaded. Until then it returns null, and the first call starts
         * the load, which sends the handler a 1001 message carrying this entry when done.
         */
        public Drawable getIconAsync(final PackageManager packageManager, final Handler handler) {
            if (icon == null && !iconLoading) {
                iconLoading = true;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        icon = info.loadIcon(packageManager);
                        // The message carries the entry itself so the handler can find the row to
                        // redraw.
                        handler.obtainMessage(1001, AppEntry.this).sendToTarget();
                    }
                });
            }
            return icon;
        }
    }
}
