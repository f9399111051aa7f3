/*
 * A MeshView that measures itself as a square, taking its side from the width spec alone.
 */
package com.oblelix.pixelbatterysaver.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SquareMeshView extends MeshView {

    public SquareMeshView(Context context) {
        super(context);
    }

    public SquareMeshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareMeshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width is used as given and otherwise 3 pixels, raised to the suggested minimum
        // width. The height spec is ignored, and super.onMeasure is not needed because
        // setMeasuredDimension is called.
        final int minSize = getSuggestedMinimumWidth();
        final int finalSize = Math.max(minSize, resolveSize(3, widthMeasureSpec));
        setMeasuredDimension(finalSize, finalSize);
    }
}
