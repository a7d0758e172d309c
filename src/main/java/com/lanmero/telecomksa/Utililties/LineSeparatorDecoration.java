/*
 * An item decoration: getItemOffsets reserves a strip below every row, and onDraw paints a light
 * grey bar into that strip.
 */
package com.lanmero.telecomksa.Utililties;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin grey line under each row of a RecyclerView.
 */
public class LineSeparatorDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public LineSeparatorDecoration(Context context) {
        paint.setColor(Color.LTGRAY);
        // One density-independent pixel, rounded and at least 1. Density 2.625 gives 3 px, and
        // density 0.75 rounds to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so each row gets a gap of height pixels below it for
        // onDraw to fill.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line spans the padded width, not the full width of the RecyclerView.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Only the attached children, the rows currently laid out, are drawn. Each bar starts
            // at the child's bottom edge, inside the gap reserved above.
            int top = parent.getChildAt(i).getBottom();
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
