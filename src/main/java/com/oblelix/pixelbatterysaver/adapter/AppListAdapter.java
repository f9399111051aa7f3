/*
 * Shows installed apps in a RecyclerView with a checkbox each and keeps the set of checked package
 * names. Callers hand in the app list through setApps and read the choice back through
 * getSelectedPackages. Binding fills each row and asks the entry for its icon, and AppListHandler
 * rebinds a single row when a message about that entry arrives later. The selection set belongs to
 * the adapter and changes as checkboxes toggle.
 */
package com.oblelix.pixelbatterysaver.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.R;
import com.oblelix.pixelbatterysaver.helper.AppListLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter {

    private final PackageManager packageManager;
    private final Drawable defaultIcon;
    private Set<String> selectedPackages;
    private List<AppListLoader.AppEntry> apps;
    private final AppListHandler handler;

    public AppListAdapter(Context context, Set<String> selectedPackages) {
        this.packageManager = context.getPackageManager();
        this.apps = new ArrayList<>();

        // The caller's set is copied, so toggles change only the adapter's own set.
        this.selectedPackages = new HashSet<>();
        this.selectedPackages.addAll(selectedPackages);

        // The handler is built here, so it uses the Looper of the thread that creates the adapter.
        handler = new AppListHandler(this);
        defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }

    public AppViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_app, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public Set<String> getSelectedPackages() {
        // Returns the live set rather than a copy, so later toggles show up in it.
        return selectedPackages;
    }

    public void bindItemHolder(final AppViewHolder holder, int position) {
        final AppListLoader.AppEntry entry = apps.get(position);

        holder.name.setText(entry.label);

        // The old listener is cleared first; otherwise setChecked on a recycled holder would fire
        // the previous entry's listener and add or remove the wrong package.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedPackages.contains(entry.packageName));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the checkbox, which in turn runs the change
                // listener set below.
                holder.checkBox.toggle();
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedPackages.add(entry.packageName);
                } else {
                    selectedPackages.remove(entry.packageName);
                }
            }
        });

        // When no icon comes back, the default app icon is shown; the handler is passed along so a
        // later message can rebind this row.
        Drawable icon = entry.getIconAsync(packageManager, handler);
        if (icon == null) {
            icon = defaultIcon;
        }
        holder.icon.setImageDrawable(icon);
    }

    public void setApps(List<AppListLoader.AppEntry> apps) {
        // The list is kept by reference and every row is rebound.
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((AppViewHolder) holder, position);
    }

    private static class AppListHandler extends Handler {
        /**
         * A weak reference lets the adapter be collected while messages are still queued; once it
         * is cleared, a message does nothing.
         */
        private final WeakReference<AppListAdapter> adapter;

        private AppListHandler(AppListAdapter adapter) {
            this.adapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1001) {
                if (adapter.get() == null) return;
                // msg.obj is matched against apps with indexOf, so only the row holding that entry
                // is rebound.
                adapter.get().notifyItemChanged(adapter.get().apps.indexOf(msg.obj));
            }
        }
    }

    final static class AppViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView name;
        private final CheckBox checkBox;

        AppViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.listitem_app_app_icon);
            this.name = view.findViewById(R.id.listitem_app_app_name);
            this.checkBox = view.findViewById(R.id.listitem_app_blacklisted_checkbox);
        }
    }
}
