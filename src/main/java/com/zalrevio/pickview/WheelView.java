/*
 * Draws a list of strings as a wheel five rows tall and turns touch input into a scroll offset in
 * pixels. The offset divided by the row height gives the fractional index at the centre row. Drags
 * move the offset directly, while flings hand it to a Scroller that computeScroll reads each
 * frame. settle snaps to the nearest row, and only then commits selectedIndex and notifies the
 * listener. setSelectedIndex and setItems move the wheel without notifying.
 */
package com.zalrevio.pickview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. Dragging or flinging scrolls it and it settles on the item nearest
 * the centre row, which becomes the selected item.
 */
public class WheelView extends View {

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    /**
     * Rows the measured height holds; onDraw paints one extra row above and below so rows sliding
     * in at the edges are drawn.
     */
    private static final int VISIBLE_COUNT = 5;

    private List<String> items = new ArrayList<>();
    private String label = "";
    private int selectedIndex;
    private boolean cycleDisable = true;
    private boolean dividerVisible = true;
    private int textColor = 0xFF0288CE;
    private int labelTextColor = 0xFF0288CE;
    private int dividerColor = 0xFF83CDE6;
    private int textPadding;
    private OnItemSelectListener onItemSelectListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * Scroll position in pixels: 0 centres item 0, and each further itemHeight centres the next
     * item. Only in cyclic mode can it go below 0 or past the last item.
     */
    private float offset;
    private float lastY;

    public WheelView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (40 * density);
        textPadding = (int) (8 * density);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        // The list is copied, so later changes to the caller's list do not alter the wheel. The
        // selection returns to index 0 without a callback, and the new item widths need a new
        // measure.
        this.items = items == null ? new ArrayList<String>() : new ArrayList<>(items);
        scroller.forceFinished(true);
        setSelectedIndex(0);
        requestLayout();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        return items.isEmpty() ? "" : items.get(selectedIndex);
    }

    /**
     * Moves to the index without notifying the listener; an index out of range is clamped.
     */
    public void setSelectedIndex(int index) {
        // Clamped: with 10 items, 12 selects 9 and -3 selects 0; with no items the index is 0.
        selectedIndex = items.isEmpty() ? 0 : Math.max(0, Math.min(index, items.size() - 1));
        offset = selectedIndex * itemHeight;
        invalidate();
    }

    public OnItemSelectListener getOnItemSelectListener() {
        return onItemSelectListener;
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        requestLayout();
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
        requestLayout();
    }

    private boolean isCyclic() {
        // Wrapping needs cycling enabled and at least six items; otherwise the wheel stops at both
        // ends.
        return !cycleDisable && items.size() > VISIBLE_COUNT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String item : items) {
            textWidth = Math.max(textWidth, paint.measureText(item));
        }
        // The label width is reserved on both sides so the items stay centred while the label is
        // drawn to their right.
        int width = (int) (textWidth + 2 * paint.measureText(label) + 2 * textPadding);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_COUNT, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        if (dividerVisible) {
            paint.setColor(dividerColor);
            canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
            canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        }
        int n = items.size();
        if (n == 0) {
            return;
        }
        // position is fractional: with itemHeight 80 and offset 200 it is 2.5, and Math.round
        // picks row 3 as the one painted in full textColor.
        float position = offset / itemHeight;
        int center = Math.round(position);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        // VISIBLE_COUNT / 2 is 2 in integer division, so k runs over seven rows, from center - 3
        // to center + 3.
        for (int k = center - VISIBLE_COUNT / 2 - 1; k <= center + VISIBLE_COUNT / 2 + 1; k++) {
            // floorMod wraps negative rows as well: with 12 items, k = -1 draws item 11.
            int index = isCyclic() ? Math.floorMod(k, n) : k;
            if (index < 0 || index >= n) {
                continue;
            }
            float y = centerY + (k - position) * itemHeight;
            // distance is the row's gap from the centre as a share of two and a half rows, capped
            // at 1. Other rows fade from alpha 0x99: one row away gives distance 0.4 and alpha
            // 116, two rows away gives 0.8 and alpha 79.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_COUNT / 2f)));
            paint.setColor(k == center ? textColor : Color.argb((int) (0x99 * (1 - distance * 0.6f)),
                    Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
            canvas.drawText(items.get(index), centerX, y + baseline, paint);
        }
        if (label.length() > 0) {
            paint.setColor(labelTextColor);
            // The label follows the width of selectedIndex, which changes only when settle
            // commits, not the width of the row passing the centre during a drag.
            float textWidth = paint.measureText(items.get(selectedIndex));
            canvas.drawText(label, centerX + textWidth / 2f + paint.measureText(label) * 0.6f, centerY + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving down (positive delta) lowers the offset and brings earlier items
                // to the centre; in the bounded case the result is clamped to the item range.
                offset = clampOffset(offset - (event.getY() - lastY));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second. The tracker is recycled and dropped here, and
                // a new one is obtained on the next touch.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    int min = isCyclic() ? Integer.MIN_VALUE / 2 : 0;
                    int max = isCyclic() ? Integer.MAX_VALUE / 2 : (items.size() - 1) * itemHeight;
                    // The velocity is negated because the offset moves opposite to the finger; the
                    // cyclic bounds are wide enough to act as no bound.
                    scroller.fling(0, (int) offset, 0, -velocity, 0, 0, min, max);
                    invalidate();
                } else {
                    settle();
                }
                return true;
            default:
                return false;
        }
    }

    private float clampOffset(float value) {
        return isCyclic() ? value : Math.max(0, Math.min(value, (items.size() - 1) * itemHeight));
    }

    @Override
    public void computeScroll() {
        // Each frame while the scroller runs, its position is copied into offset. When it
        // finishes, settle either starts a short snap or commits the row.
        if (scroller.computeScrollOffset()) {
            offset = clampOffset(scroller.getCurrY());
            invalidate();
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    /**
     * Snaps to the nearest item; once there, records it as selected and tells the listener if it
     * changed.
     */
    private void settle() {
        // Snapping takes two passes. With itemHeight 80 and offset 130, the target is 160, so a
        // 150 ms scroll starts. When it ends, computeScroll calls settle again, the gap is under 1
        // px, and index 2 is committed.
        int target = Math.round(offset / itemHeight) * itemHeight;
        if (Math.abs(target - offset) >= 1) {
            scroller.startScroll(0, (int) offset, 0, target - (int) offset, 150);
            invalidate();
            return;
        }
        // floorMod folds a cyclic offset back into range: with 12 items and offset -80, the index
        // is 11 and offset becomes 880.
        int index = Math.floorMod(Math.round(offset / itemHeight), items.size());
        offset = index * itemHeight;
        invalidate();
        if (index != selectedIndex) {
            selectedIndex = index;
            if (onItemSelectListener != null) {
                onItemSelectListener.onSelected(index);
            }
        }
    }
}
