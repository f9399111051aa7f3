/*
 * Runs the app's main screen and the mesh preview under Robolectric with native graphics, so
 * drawing produces real pixels. The first test lays the main window out at 1080 by 1920 and prints
 * the title, the default mesh names and the three checkboxes. It then saves a PNG of the drawn
 * window and checks that five default meshes are listed. The second test draws a SquareMeshView 30
 * pixels wide and compares every pixel with the mesh's cells.
 */
package com.oblelix.pixelbatterysaver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.SquareMeshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The app's start as the README runs it: prints what the main screen shows and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainScreenListsTheDefaultMeshes() throws Exception {
        // setup() takes the activity through to visible, but the window gets a real size only from
        // the measure and layout below; the RecyclerView rows read later exist only once the list
        // has been laid out.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView defaults = activity.findViewById(R.id.activity_main_recycler_view_default_mesh);
        // Rows are children only once laid out, so this prints the rows that fit the
        // 1920-pixel-high window.
        for (int i = 0; i < defaults.getChildCount(); i++) {
            System.out.println("Mesh: " + ((TextView) defaults.getChildAt(i).findViewById(R.id.listitem_mesh_name)).getText());
        }
        for (int id : new int[]{R.id.activity_main_checkbox_start_boot,
                R.id.activity_main_checkbox_display_notification, R.id.activity_main_checkbox_low_battery}) {
            CheckBox box = activity.findViewById(id);
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream throws
        // FileNotFoundException otherwise and the test fails before its assertion.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");

        assertEquals(5, defaults.getChildCount());
    }

    @Test
    public void meshPreviewTilesTheMeshBitmap() {
        Mesh mesh = Mesh.DEFAULT_MESHES.get(1);
        SquareMeshView view = new SquareMeshView(RuntimeEnvironment.getApplication());
        view.setMesh(mesh);
        // Width is fixed at 30 and height is left unspecified, so the asserted height of 30 shows
        // the view making itself square from its width.
        view.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(30, view.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                // The mesh repeats every size pixels both ways: with a size of 3, pixel (4,5)
                // reads row 5 % 3 = 2 and column 4 % 3 = 1, which is index 2*3+1 = 7.
                int cell = mesh.pixels[(y % mesh.size) * mesh.size + x % mesh.size];
                assertEquals(x + "," + y, cell == 1 ? Color.BLACK : Color.TRANSPARENT, bitmap.getPixel(x, y));
            }
        }
    }
}
