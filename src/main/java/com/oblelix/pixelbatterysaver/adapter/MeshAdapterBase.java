/*
 * Shared RecyclerView adapter for mesh lists: view type 0 is a mesh row showing its preview, name
 * and a check mark for the selected mesh, and type 1 is a row that starts a new mesh. Subclasses
 * decide the item count and which positions carry which type, while binding routes taps to the
 * MeshActionListener. selectMesh updates selectedMesh and asks the old and new rows to rebind.
 * Binding then shows or hides the check mark, and it animates only when the mark appears.
 */
package com.oblelix.pixelbatterysaver.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.R;
import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.MeshView;

import java.util.List;

public abstract class MeshAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so clearMeshes empties the caller's list too.
     */
    final List<Mesh> meshes;

    Mesh selectedMesh = null;

    final MeshActionListener listener;

    MeshAdapterBase(List<Mesh> meshes, MeshActionListener listener) {
        this.meshes = meshes;
        this.listener = listener;
    }

    private void setVisibilityAnimated(View view, int visibility) {
        // Returning when nothing changes keeps a rebind of an already checked row from replaying
        // the grow-in.
        if (view.getVisibility() == visibility) return;

        if (visibility == View.VISIBLE) {
            view.setVisibility(visibility);

            // The view starts transparent at zero size and grows to full size and opacity over 150
            // ms.
            view.setAlpha(0f);
            view.setScaleX(0f);
            view.setScaleY(0f);

            view.animate().setDuration(150)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f);
        } else {
            // Hiding happens at once, with no animation.
            view.setVisibility(visibility);
        }
    }

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                final Mesh mesh = meshes.get(position);
                MeshViewHolder meshHolder = (MeshViewHolder) holder;
                meshHolder.meshView.setMesh(mesh);
                meshHolder.nameText.setText(mesh.name);

                if (selectedMesh != null) {
                    // Selection is compared by id here, while selectMesh finds rows with indexOf.
                    setVisibilityAnimated(meshHolder.checkedIcon, mesh.id == selectedMesh.id ? View.VISIBLE : View.GONE);
                } else {
                    // With nothing selected, the mark is hidden directly, without animation.
                    meshHolder.checkedIcon.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMeshClicked(mesh);
                    }
                });
                break;
            case 1:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNewMeshClicked();
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View meshView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.listitem_mesh, parent, false);
                return new MeshViewHolder(meshView);
            case 1:
                View newMeshView = LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.listitem_new_mesh, parent, false);
                return new NewMeshViewHolder(newMeshView);
            default:
                // Only types 0 and 1 are inflated; any other type returned by a subclass throws.
                throw new UnsupportedOperationException("Unknown view type");
        }
    }

    public void clearMeshes() {
        meshes.clear();
        notifyDataSetChanged();
    }

    public void selectMesh(Mesh mesh) {
        // Reselecting the same object does nothing; passing null clears the selection.
        if (mesh == selectedMesh) return;

        // Both rows are rebound: moving the selection from index 2 to 5 rebinds row 2, whose mark
        // hides, and row 5, whose mark animates in. A mesh missing from the list gives -1 and no
        // rebind.
        int oldSelected = meshes.indexOf(selectedMesh);
        if (oldSelected != -1) {
            notifyItemChanged(oldSelected);
        }

        selectedMesh = mesh;
        int newSelected = meshes.indexOf(selectedMesh);
        if (newSelected != -1) {
            notifyItemChanged(newSelected);
        }
    }

    /**
     * Receives the row taps; the index passed to onMeshLongClicked is the holder's adapter
     * position.
     */
    public interface MeshActionListener {
        void onMeshClicked(Mesh mesh);
        void onMeshLongClicked(Mesh mesh, int index);
        void onNewMeshClicked();
    }

    private static class NewMeshViewHolder extends RecyclerView.ViewHolder {
        NewMeshViewHolder(View view) {
            super(view);
        }
    }

    private static class MeshViewHolder extends RecyclerView.ViewHolder {
        final MeshView meshView;
        final TextView nameText;
        final ImageView checkedIcon;

        MeshViewHolder(View view) {
            super(view);
            meshView = view.findViewById(R.id.listitem_mesh_view);
            checkedIcon = view.findViewById(R.id.listitem_mesh_view_checked);
            nameText = view.findViewById(R.id.listitem_mesh_name);
        }
    }
}
