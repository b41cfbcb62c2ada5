/*
 * Builds a two-column watermark card from a WatermarkConfig. setWatermarkConfig clears the grid
 * and adds rows in order: an optional full-width title bar, then for each item group a transparent
 * spacer, one key/value row per item and a closing spacer, with a thin line between groups. The
 * config's size scales text, padding, margins and divider heights. Its opacity sets the alpha of
 * the background, the title bar and the lines. Finally the card's width is set to the parent's
 * fixed width times the scale.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

/**
 * 水印视图
 */
public class WatermarkView extends GridLayout {

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColumnCount(2);
    }

    // 添加标题元素，横跨两列
    private void addTitleView(String title, float scale, float alpha) {
        TextView textView = new TextView(getContext());
        textView.setText(title);
        // The text size is in sp: 17 at scale 1 and 13.6 at scale 0.8.
        textView.setTextSize(17 * scale);
        textView.setTextColor(0xFFFFFFFF);
        textView.setBackgroundColor(Color.argb((int) (alpha * 255), 0x2C, 0x5C, 0xF7));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int h = (int) (QMUIDisplayHelper.dp2px(getContext(), 14) * scale);
        int v = (int) (QMUIDisplayHelper.dp2px(getContext(), 7) * scale);
        textView.setPadding(h, v, h, v);
        LayoutParams layoutParams = new LayoutParams();
        // Width 0 with a weighted two-column span makes the title bar fill the grid width instead
        // of wrapping its text.
        layoutParams.width = 0;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.rowSpec = spec(0);
        layoutParams.columnSpec = spec(0, 2, 1);
        addView(textView, layoutParams);
    }

    // 两端撑开处理
    private SpannableStringBuilder justifyString(String key, int capacity) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (TextUtils.isEmpty(key)) return builder;
        char[] chars = key.toCharArray();
        // Keys at or above capacity length, or of a single character, are returned unchanged.
        if (chars.length >= capacity || chars.length == 1) {
            // 不少于目标长度或只有一个字符时不处理
            return builder.append(key);
        }
        int size = chars.length;
        // 每两个字符间插入的全角空格的横向缩放比
        float scale = ((float) (capacity - size)) / (size - 1);
        for (int i = 0; i < size; i++) {
            builder.append(chars[i]);
            // 不为最后一个字符
            if (i != size - 1) {
                String s = "\u3000";
                SpannableString spaceStr = new SpannableString(s);
                ScaleXSpan frontXSpan = new ScaleXSpan(scale);
                spaceStr.setSpan(frontXSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spaceStr);
            }
        }
        return builder;
    }

    // 添加元素视图
    private void addElement(int row, boolean isTitle, String content, float scale) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(17 * scale);
        textView.setTextColor(0xFF000000);
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.rowSpec = spec(row);
        int margin = (int) (QMUIDisplayHelper.dp2px(getContext(), 14) * scale);
        if (isTitle) {
            layoutParams.leftMargin = margin;
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            // Keys wrap their content in column 0, so the widest justified key sets the width of
            // that column.
            layoutParams.columnSpec = spec(0);
            // 标题撑开到 4 个字符宽度
            textView.setText(justifyString(content, 4).append(": "));
        } else {
            layoutParams.rightMargin = margin;
            layoutParams.width = 0;
            // Values take width 0 and weight 1 in column 1, filling the space left beside the
            // keys.
            layoutParams.columnSpec = spec(1, 1f);
            textView.setText(content);
        }
        addView(textView, layoutParams);
    }

    // 添加分割线
    private void addDivider(int row, boolean isGround, float scale, float alpha) {
        View view = new View(getContext());
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.width = 0;
        layoutParams.rowSpec = spec(row);
        layoutParams.columnSpec = spec(0, 2, 1);
        // 底色使用了 View 背景透明
        if (isGround) {
            // Spacer rows are 10 dp times the scale and transparent, so the card background shows
            // through; lines are 1 dp times the scale and use the opacity alpha.
            layoutParams.height = (int) (QMUIDisplayHelper.dp2px(getContext(), 10) * scale);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            layoutParams.height = (int) (QMUIDisplayHelper.dp2px(getContext(), 1) * scale);
            view.setBackgroundColor(Color.argb((int) (alpha * 255), 0xF0, 0xF0, 0xF0));
        }
        addView(view, layoutParams);
    }

    /**
     * 设置水印内容
     *
     * @param config 水印配置
     */
    public void setWatermarkConfig(WatermarkConfig config) {
        removeAllViews();
        // Row 0 is kept for the title, and later rows are numbered in the order views are added.
        // For example, groups of 2 and 1 items use row 1 spacer, rows 2-3 items, row 4 spacer, row
        // 5 line, row 6 spacer, row 7 item and row 8 spacer.
        int row = 0;
        // 外层缩放数，既作为组件尺寸缩放比，也作为字体缩放大小比
        float scale = config.getSize();
        // 外层透明度
        float alpha = config.getOpacity();
        if (!TextUtils.isEmpty(config.getTitle())) {
            addTitleView(config.getTitle(), scale, alpha);
        }
        List<List<WatermarkConfig.Item>> itemList = config.getItems();
        for (int i = 0; i < itemList.size(); i++) {
            row++;
            addDivider(row, true, scale, alpha);
            List<WatermarkConfig.Item> items = itemList.get(i);
            for (WatermarkConfig.Item item : items) {
                row++;
                addElement(row, true, item.getTitle(), scale);
                addElement(row, false, item.getContent(), scale);
            }
            row++;
            addDivider(row, true, scale, alpha);
            // A thin line goes only between groups, never after the last one.
            if (i != itemList.size() - 1) {
                row++;
                addDivider(row, false, scale, alpha);
            }
        }
        // Opacity 0.5 gives alpha 127 after truncation.
        setBackgroundColor(Color.argb((int) (alpha * 255), 0xFF, 0xFF, 0xFF));
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The width is rewritten only when this view already has layout params and a parent.
        if (layoutParams == null || getParent() == null) return;
        ViewGroup.LayoutParams parentLayoutParams = ((View) getParent()).getLayoutParams();
        // A negative parent width means MATCH_PARENT or WRAP_CONTENT, which cannot be scaled, so
        // the width is left alone. Otherwise a fixed 300 px parent at scale 0.8 gives 240 px.
        if (parentLayoutParams == null || parentLayoutParams.width < 0) return;
        // 在父视图布局基础上进行变换
        layoutParams.width = (int) (parentLayoutParams.width * scale);
        setLayoutParams(layoutParams);
    }
}
