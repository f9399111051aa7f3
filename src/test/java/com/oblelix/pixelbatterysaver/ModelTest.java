/*
 * Checks that a Mesh survives its serial string and a Parcel, that malformed strings are rejected,
 * and how fill and invert change its cells. It then checks AppPrefs storage of custom, selected
 * and overlay meshes. Most tests build on MESH, a 3 by 3 mesh. The preference tests rely on
 * Robolectric giving every test fresh preferences.
 */
package com.oblelix.pixelbatterysaver;

import android.os.Parcel;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.model.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.oblelix.pixelbatterysaver.TestHost.app;
import static org.junit.Assert.*;

/**
 * Mesh and the preferences that store meshes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Nine cells give a size of 3; the semicolon and newline in the name check that it comes back
     * unchanged despite characters that could split a serial form.
     */
    private static final Mesh MESH = new Mesh(107, "a;b\nc", new int[]{1, 0, 0, 1, 1, 0, 0, 0, 0});

    /**
     * Compares field by field because equal content is wanted, not the same object; it shadows the
     * assertSame that the static JUnit import would otherwise supply.
     */
    private static void assertSame(Mesh expected, Mesh actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.size, actual.size);
        assertArrayEquals(expected.pixels, actual.pixels);
    }

    @Test
    public void meshSurvivesItsSerialStringAndAParcel() {
        assertSame(MESH, Mesh.fromString(MESH.toSerialString()));

        Parcel parcel = Parcel.obtain();
        MESH.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSame(MESH, Mesh.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void stringsThatArentMeshesGiveNull() {
        // Each string must give null rather than throw.
        for (String junk : new String[]{"", "junk", "1;2", "x;1001;name", "1;10;not square", "1;1021;bad cell", "1;;empty"}) {
            assertNull(junk, Mesh.fromString(junk));
        }
    }

    private static int black(Mesh mesh) {
        int black = 0;
        for (int pixel : mesh.pixels) black += pixel;
        return black;
    }

    @Test
    public void fillMovesTheBlackCellsAndInvertFlipsThem() {
        Mesh mesh = new Mesh(100, "m", MESH.pixels);
        int[] seen = new int[mesh.getPixelCount()];
        for (int tick = 0; tick < mesh.getPixelCount(); tick++) {
            mesh.applyMode(1);
            // One fill tick moves each black cell one index forward with wrap-around: cells 0, 3
            // and 4 become 1, 4 and 5. After nine ticks every cell has been black three times and
            // the mesh is back at its start.
            if (tick == 0) assertArrayEquals(new int[]{0, 1, 0, 0, 1, 1, 0, 0, 0}, mesh.pixels);
            assertEquals(3, black(mesh));
            for (int i = 0; i < seen.length; i++) seen[i] += mesh.pixels[i];
        }
        assertArrayEquals(MESH.pixels, mesh.pixels);
        int[] even = new int[seen.length];
        Arrays.fill(even, 3);
        assertArrayEquals(even, seen);

        mesh.invertMesh();
        assertArrayEquals(new int[]{0, 1, 1, 0, 0, 1, 1, 1, 1}, mesh.pixels);
    }

    @Test
    public void defaultMeshesGoFromLightestToDarkestWithIdsAsIndexesAndDontChange() {
        // Inverting the listed mesh and still counting one black cell checks that callers can't
        // change what DEFAULT_MESHES hands out.
        Mesh.DEFAULT_MESHES.get(0).invertMesh();
        assertEquals(1, black(Mesh.DEFAULT_MESHES.get(0)));
        for (int i = 0; i < Mesh.DEFAULT_MESHES.size(); i++) {
            Mesh mesh = Mesh.DEFAULT_MESHES.get(i);
            assertEquals(i, mesh.id);
            if (i > 0) {
                Mesh lighter = Mesh.DEFAULT_MESHES.get(i - 1);
                // Compares black shares by cross-multiplying instead of dividing, so meshes of
                // different sizes compare without integer rounding: 2 of 6 against 1 of 4 checks
                // 2*4 = 8 > 1*6 = 6.
                assertTrue(black(mesh) * lighter.getPixelCount() > black(lighter) * mesh.getPixelCount());
            }
        }
    }

    @Test
    public void customMeshesKeepTheirOrderAndIdsAreNotReused() {
        Mesh first = new Mesh(AppPrefs.getNextMeshId(app()), "first", MESH.pixels);
        Mesh second = new Mesh(AppPrefs.getNextMeshId(app()), "second", MESH.pixels);
        AppPrefs.addCustomMesh(app(), second);
        AppPrefs.addCustomMesh(app(), first);
        // Ids come from getNextMeshId in call order, 100 then 101 in fresh preferences, while the
        // list keeps insertion order, so second comes first.
        assertEquals(Arrays.asList(101, 100), Arrays.asList(AppPrefs.getCustomMeshes(app()).get(0).id,
                AppPrefs.getCustomMeshes(app()).get(1).id));

        AppPrefs.removeCustomMesh(app(), second);
        assertEquals(1, AppPrefs.getCustomMeshes(app()).size());
        assertSame(first, AppPrefs.getCustomMeshes(app()).get(0));
        // After 101 is removed the next id is still 102, so removed ids aren't handed out again.
        assertEquals(102, AppPrefs.getNextMeshId(app()));
    }

    @Test
    public void selectedMeshDefaultsToMesh2AndIsAFreshObjectEachTime() {
        Mesh selected = AppPrefs.getSelectedMesh(app());
        assertSame(Mesh.DEFAULT_MESHES.get(2), selected);
        selected.invertMesh();
        // Inverting the returned mesh leaves the stored selection untouched, so each get yields a
        // new Mesh.
        assertSame(Mesh.DEFAULT_MESHES.get(2), AppPrefs.getSelectedMesh(app()));

        AppPrefs.setServiceOverlayMesh(app(), MESH);
        AppPrefs.getServiceOverlayMesh(app()).invertMesh();
        assertSame(MESH, AppPrefs.getServiceOverlayMesh(app()));
    }
}
