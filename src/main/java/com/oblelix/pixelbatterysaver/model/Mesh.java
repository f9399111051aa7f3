/*
 * Holds a square pattern of cells together with an id and a name, and the ways the pattern is
 * stored and changed. toSerialString and fromString are inverses used for preferences and plug-in
 * bundles, and the Parcelable methods carry a mesh between components. applyMode and invertMesh
 * change pixels in place, so shared meshes are handed out as copies. Equality goes by id alone.
 */
package com.oblelix.pixelbatterysaver.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractList;
import java.util.List;

/**
 * A square pattern of cells, row-major, each 1 (black) or 0 (transparent). Ids below 100 are the
 * default meshes, custom meshes start at 100.
 */
public class Mesh implements Parcelable {

    /**
     * Each name is the share of black cells: 1 of 4 is 25%, and 6 of 9 is 67%.
     */
    private static final Mesh[] DEFAULTS = {
            new Mesh(0, "25%", new int[]{1, 0, 0, 0}),
            new Mesh(1, "33%", new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1}),
            new Mesh(2, "50%", new int[]{1, 0, 0, 1}),
            new Mesh(3, "67%", new int[]{1, 1, 0, 0, 1, 1, 1, 0, 1}),
            new Mesh(4, "75%", new int[]{1, 1, 1, 0})};

    /**
     * Lightest to darkest; each id equals its index. Unmodifiable, and each get is a copy, so the
     * overlay's in-place changes never reach the defaults.
     */
    public static final List<Mesh> DEFAULT_MESHES = new AbstractList<Mesh>() {
        @Override
        public Mesh get(int index) {
            return new Mesh(DEFAULTS[index].id, DEFAULTS[index].name, DEFAULTS[index].pixels);
        }

        @Override
        public int size() {
            return DEFAULTS.length;
        }
    };

    public static final Creator<Mesh> CREATOR = new Creator<Mesh>() {
        @Override
        public Mesh createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel wrote them: id, name, cells.
            return new Mesh(in.readInt(), in.readString(), in.createIntArray());
        }

        @Override
        public Mesh[] newArray(int size) {
            return new Mesh[size];
        }
    };

    public final int id;
    public final String name;
    public final int[] pixels;
    /**
     * Side length, derived from the cell count: 9 cells give 3.
     */
    public final int size;

    /**
     * Keeps its own copy of pixels, whose length must be a square.
     */
    public Mesh(int id, String name, int[] pixels) {
        this.id = id;
        this.name = name;
        this.pixels = pixels.clone();
        // Rounding hides a bad count: 5 cells would give size 2 and leave one cell outside the
        // square.
        this.size = (int) Math.round(Math.sqrt(pixels.length));
    }

    /**
     * Reads what toSerialString wrote: "id;cells;name", cells a digit each. Anything else gives
     * null.
     */
    public static Mesh fromString(String string) {
        // The limit of 3 keeps any ';' inside the name: "100;1001;My;mesh" gives id 100, cells
        // 1,0,0,1 and the name "My;mesh".
        String[] parts = string.split(";", 3);
        if (parts.length < 3 || parts[1].isEmpty()) return null;

        int[] pixels = new int[parts[1].length()];
        for (int i = 0; i < pixels.length; i++) {
            char c = parts[1].charAt(i);
            if (c != '0' && c != '1') return null;
            pixels[i] = c - '0';
        }
        int size = (int) Math.round(Math.sqrt(pixels.length));
        // Example: five digits give size 2, and 2 * 2 = 4 is not 5, so the string is rejected.
        if (size * size != pixels.length) return null;

        try {
            return new Mesh(Integer.parseInt(parts[0]), parts[2], pixels);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getPixelCount() {
        return pixels.length;
    }

    /**
     * Moves the pattern n cells along in row-major order, wrapping at the end.
     */
    public void applyMode(int n) {
        int[] copy = pixels.clone();
        for (int i = 0; i < copy.length; i++) {
            // Example: [1,0,0,0] with n = 1 becomes [0,1,0,0]; reading from the copy keeps moved
            // cells from being overwritten. n must not be negative, since % would then give a
            // negative index.
            pixels[(i + n) % copy.length] = copy[i];
        }
    }

    public void invertMesh() {
        for (int i = 0; i < pixels.length; i++) {
            // Flips this object's own cells, so every holder of it sees the change.
            pixels[i] = pixels[i] == 1 ? 0 : 1;
        }
    }

    public String toSerialString() {
        StringBuilder builder = new StringBuilder().append(id).append(';');
        for (int pixel : pixels) {
            builder.append(pixel);
        }
        // Example: id 2 with cells 1,0,0,1 and the name 50% gives "2;1001;50%".
        return builder.append(';').append(name).toString();
    }

    /**
     * Meshes are the same mesh when their ids are, as the lists select them.
     */
    @Override
    public boolean equals(Object other) {
        // Cells and name are ignored, so an inverted or shifted mesh still equals its original.
        return other instanceof Mesh && ((Mesh) other).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares id alone.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeIntArray(pixels);
    }
}
