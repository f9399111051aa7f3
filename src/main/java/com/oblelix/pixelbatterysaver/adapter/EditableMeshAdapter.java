/*
 * Lists meshes followed by one extra new-mesh row, and adds a long-click action to every mesh row
 * except the currently selected one.
 */
package com.oblelix.pixelbatterysaver.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.oblelix.pixelbatterysaver.model.Mesh;

import java.util.List;

public class EditableMeshAdapter extends MeshAdapterBase {

    public EditableMeshAdapter(List<Mesh> meshes, MeshActionListener listener) {
        super(meshes, listener);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the trailing new-mesh row: 3 meshes give 4 items, with position 3 as
        // that row.
        return meshes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == meshes.size()) {
            return 1;
        }
        //mesh item
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The base class binds the name, check mark and click actions first; only the long-click
        // is added here.
        super.onBindViewHolder(holder, position);
        switch (getItemViewType(position)) {
            case 0:
                final Mesh mesh = meshes.get(position);
                // The selected mesh is matched by id, so the selected row offers no long-click.
                if (selectedMesh == null ||
                    mesh.id != selectedMesh.id) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onMeshLongClicked(mesh, holder.getAdapterPosition());
                            return true;
                        }
                    });
                } else {
                    // A recycled row drops the long-click of the mesh it showed before.
                    holder.itemView.setOnLongClickListener(null);
                }
                break;
        }
    }
}
