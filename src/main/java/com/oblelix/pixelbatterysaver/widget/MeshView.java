/*
 * Abstract view that paints a Mesh pattern tiled across its whole area. setMesh renders the mesh
 * cells into a bitmap at one pixel per cell, black for 1 and transparent otherwise, then wraps it
 * in a repeating BitmapShader on a fresh Paint and invalidates. onDraw floods the canvas with that
 * paint, so each cell covers one screen pixel and the pattern repeats every size pixels.
 * mCurrentMesh is package-visible so subclasses here can change the mesh and call setMesh again.
 */
package com.oblelix.pixelbatterysaver.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.oblelix.pixelbatterysaver.model.Mesh;

public abstract class MeshView extends View {

    Mesh mCurrentMesh;
    private Bitmap mMeshBitmap;
    private Paint mShaderPaint;

    public MeshView(Context context) {
        super(context);
        init();
    }

    public MeshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Initial 3x3 bitmap; setMesh replaces it whenever its dimensions differ from the mesh
        // size.
        mMeshBitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(false);
    }

    /**
     * Maps index i to row i / size and column i - row * size; for example, size 4 and i 9 give row
     * 2, column 1. The target must be at least size by size, which setMesh ensures.
     */
    private static void renderMeshBitmap(Bitmap target, Mesh srcMesh) {
        final int count = srcMesh.getPixelCount();
        for (int i = 0; i < count; i++) {
            final int y = i / srcMesh.size;
            final int x = i - (y * srcMesh.size);
            //Render the bitmap
            target.setPixel(x, y, srcMesh.pixels[i] == 1 ? Color.BLACK : Color.TRANSPARENT);
        }
    }

    /**
     * Percentage of black cells, rounded down by integer division, so 3 of 9 gives 33; returns 0
     * with no mesh.
     */
    public int getMeshOpacity() {
        if (mCurrentMesh == null) {
            return 0;
        }
        int opaque = 0;
        for (int m : mCurrentMesh.pixels) {
            if (m == 1) {
                opaque++;
            }
        }
        return (opaque * 100) / mCurrentMesh.getPixelCount();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //No mesh? Leave
        if (mCurrentMesh == null) {
            return;
        }
        // Rebuilds the bitmap and shader if the bitmap is missing or has been recycled.
        if (mMeshBitmap == null || mMeshBitmap.isRecycled()) {
            setMesh(mCurrentMesh);
        }
        // drawPaint fills the whole clip with the tiled shader.
        canvas.drawPaint(mShaderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int minWidth = getSuggestedMinimumWidth();
        // resolveSize uses an exact spec size as given and otherwise 3 pixels, or less if the
        // limit is smaller, and the result is raised to the suggested minimum.
        final int finalWidth = Math.max(minWidth, resolveSize(3, widthMeasureSpec));
        final int minHeight = getSuggestedMinimumHeight();
        final int finalHeight = Math.max(minHeight, resolveSize(3, heightMeasureSpec));
        setMeasuredDimension(finalWidth, finalHeight);
    }

    public void setMesh(final Mesh mesh) {
        mCurrentMesh = mesh;
        // Reuses the existing bitmap when its dimensions already match the mesh size.
        if (mMeshBitmap == null || mMeshBitmap.isRecycled() || mMeshBitmap.getWidth() != mesh.size || mMeshBitmap.getHeight() != mesh.size) {
            mMeshBitmap = Bitmap.createBitmap(mesh.size, mesh.size, Bitmap.Config.ARGB_8888);
        }
        renderMeshBitmap(mMeshBitmap, mCurrentMesh);
        // REPEAT on both axes tiles the pattern, and a new Paint carries the new shader.
        final BitmapShader shader = new BitmapShader(mMeshBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(false);
        mShaderPaint.setShader(shader);
        invalidate();
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
