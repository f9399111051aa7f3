/*
 * Lists exactly the given meshes as mesh rows, with no new-mesh row and no long-click action.
 */
package com.oblelix.pixelbatterysaver.adapter;

import com.oblelix.pixelbatterysaver.model.Mesh;

import java.util.List;

public class ReadOnlyMeshAdapter extends MeshAdapterBase {

    public ReadOnlyMeshAdapter(List<Mesh> meshes, MeshActionListener listener) {
        super(meshes, listener);
    }

    @Override
    public int getItemCount() {
        // No trailing row is counted here.
        return meshes.size();
    }

    @Override
    public int getItemViewType(int position) {
        //mesh item
        return 0;
    }
}
