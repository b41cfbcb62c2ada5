/*
 * Paints a divider drawable over a RecyclerView's children: one strip below each child and one to
 * its right, so grid cells look separated. Strip positions come from each child's edges and
 * margins plus mInsets. mInsets is fixed at 0 and is also what getItemOffsets reserves on every
 * side.
 */
package com.zalrevio.mobileplatform.quick;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mInsets;

    public DividerGridItemDecoration(Drawable divider) {
        this.mDivider = divider;
        mInsets = 0;
    }

    /**
     * onDrawOver paints after the items, so the strips sit on top of any item content they
     * overlap.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
        drawHorizontal(c, parent);
    }

    /**
     * Bottom strip spans the child's width plus margins. For example, child bottom 300,
     * bottomMargin 4 and intrinsic height 2 give a strip from 304 to 306.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        if (parent.getChildCount() == 0) {
            return;
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getLeft() - params.leftMargin - mInsets;
            final int right = child.getRight() + params.rightMargin + mInsets;
            final int top = child.getBottom() + params.bottomMargin + mInsets;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Right strip starts at the child's right edge plus rightMargin, is as wide as the drawable's
     * intrinsic width, and covers the child's full height with margins.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin + mInsets;
            final int right = left + mDivider.getIntrinsicWidth();
            final int top = child.getTop() - params.topMargin - mInsets;
            final int bottom = child.getBottom() + params.bottomMargin + mInsets;

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // With mInsets at 0 no space is reserved, so the strips overlap whatever lies beside each
        // child.
        outRect.set(mInsets, mInsets, mInsets, mInsets);
    }

}
