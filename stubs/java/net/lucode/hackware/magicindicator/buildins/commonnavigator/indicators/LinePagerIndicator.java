// Stand-in for MagicIndicator's LinePagerIndicator: a line at the bottom under the current title (its full width, or
// its text with MODE_WRAP_CONTENT) that slides and blends colours while the pager scrolls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.Arrays;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_WRAP_CONTENT = 1;
    private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    private int mode = MODE_MATCH_EDGE;
    private float lineHeight;
    private List<Integer> colors;
    private List<PositionData> positions;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Any int is stored here, and every value but MODE_WRAP_CONTENT spans the full title; the
        // library accepts only its own mode constants, including an exact-width mode this stub
        // lacks, and throws IllegalArgumentException for others.
        this.mode = mode;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        positions = dataList;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (positions == null || positions.isEmpty()) return;
        PositionData cur = positions.get(Math.min(position, positions.size() - 1));
        PositionData next = positions.get(Math.min(position + 1, positions.size() - 1));
        boolean wrap = mode == MODE_WRAP_CONTENT;
        float left = (wrap ? cur.mContentLeft : cur.mLeft) + ((wrap ? next.mContentLeft : next.mLeft) - (wrap ? cur.mContentLeft : cur.mLeft)) * offset;
        float right = (wrap ? cur.mContentRight : cur.mRight) + ((wrap ? next.mContentRight : next.mRight) - (wrap ? cur.mContentRight : cur.mRight)) * offset;
        line.set(left, getHeight() - lineHeight, right, getHeight());
        if (colors != null && !colors.isEmpty()) {
            int c1 = colors.get(position % colors.size()), c2 = colors.get((position + 1) % colors.size());
            paint.setColor((Integer) EVALUATOR.evaluate(offset, c1, c2));
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(line, 0, 0, paint);
    }
}
