/*
 * An editable square grid whose cells the user taps to switch between black and transparent. The
 * side defaults to 5, and setMeshSize clamps it to between 3 and 10, replacing the cell array and
 * both edge arrays. pixels holds one 0 or 1 per cell in row-major order, so the index is row *
 * size + column. Each onDraw pass recomputes the column and row boundaries into xEdges and yEdges
 * and then fills every cell between them, so the edge values are only current after a draw.
 * validate judges the current pattern, and getMeshPixels and getMeshSize hand it to callers.
 */
package com.oblelix.pixelbatterysaver.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.oblelix.pixelbatterysaver.R;

public class MeshBuilder extends View {

    private Paint paint;
    /**
     * Sized for the default side of 5, giving 25 cells; setMeshSize replaces it.
     */
    private int[] pixels = new int[(int) Math.pow(5, 2)];
    private int size = 5;
    /**
     * Boundary coordinates, size + 1 entries (6 for a side of 5), so cell k spans edges k and k +
     * 1.
     */
    private int[] yEdges = new int[6];
    private int[] xEdges = new int[6];

    public MeshBuilder(Context context) {
        super(context);
        initPaint();
    }

    public MeshBuilder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MeshBuilder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(false);
    }

    /**
     * Valid only with at least one black cell and at least size transparent cells; for example,
     * size 5 with 21 black cells leaves 4 transparent, below 5, so it fails with the formatted
     * message. The second element of the Pair is null on success.
     */
    public Pair<Boolean, String> validate() {
        int cellCount = (int) Math.pow(size, 2);
        int blackCount = 0;
        for (int i = 0; i < cellCount; i++) {
            if (pixels[i] == 1) {
                blackCount++;
            }
        }
        // Zero black cells is checked first, so an all-transparent grid reports the
        // one-black-square message.
        if (blackCount > 0) {
            if ((cellCount - blackCount) >= size) {
                return new Pair<>(true, null);
            } else {
                return new Pair<>(false, getContext().getString(R.string.text_error_some_transparent_squares_at_least, size));
            }
        }
        return new Pair<>(false, getContext().getString(R.string.text_error_one_black_square_at_least));
    }

    /**
     * Returns a copy, so callers cannot change the grid behind the view.
     */
    public int[] getMeshPixels() {
        int[] array = new int[pixels.length];
        System.arraycopy(pixels, 0, array, 0, pixels.length);
        return array;
    }

    public int getMeshSize() {
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, paint);
        // Pins the outer edges to the view bounds; the loops below fill in the interior edges.
        if (!(yEdges.length == 0 || xEdges.length == 0)) {
            yEdges[0] = 0;
            yEdges[size] = h;
            xEdges[0] = 0;
            xEdges[size] = w;
        }
        for (int i = 1; i < size; i++) {
            // w / size is integer division done before the multiply: with w 103 and size 5, lines
            // fall at 20, 40, 60 and 80, and the last column is 23 pixels wide because its right
            // edge is w.
            float wS = w / size * i;
            canvas.drawLine(wS, 0, wS, h, paint);
            xEdges[i] = (int) wS;
        }
        for (int j = 1; j < size; j++) {
            float hS = h / size * j;
            canvas.drawLine(0, hS, w, hS, paint);
            yEdges[j] = (int) hS;
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < Math.pow(size, 2); i++) {
            paint.setColor(pixels[i] == 1 ? Color.BLACK : Color.TRANSPARENT);
            int x = i % size, y = i / size;
            canvas.drawRect(xEdges[x], yEdges[y], xEdges[x + 1], yEdges[y + 1], paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press toggles a cell. Scaling the touch position by size maps, for
        // example, y 130 in a 500-pixel-high view with size 5 to row 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int y = (int) ((event.getY() / getHeight()) * size);
            int x = (int) ((event.getX() / getWidth()) * size);
            int i = y * size + x;
            // Flips 0 and 1, and invalidate schedules a redraw.
            pixels[i] = pixels[i] == 0 ? 1 : 0;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setMeshSize(int meshSize) {
        // Clamps the side to 3..10, so 12 becomes 10 and 1 becomes 3.
        if (meshSize > 10) {
            meshSize = 10;
        }
        if (meshSize < 3) {
            meshSize = 3;
        }
        this.size = meshSize;
        // The new array is all zeros, so the previous pattern is discarded.
        pixels = new int[(int) Math.pow(meshSize, 2)];
        yEdges = new int[size + 1];
        xEdges = new int[size + 1];
        invalidate();
    }
}
