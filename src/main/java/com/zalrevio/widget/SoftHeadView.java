/*
 * A title bar that inflates the header layout once, adds it as its child and caches the header's
 * child views so callers can restyle them through setters and getters. Every setter acts directly
 * on a cached view, so each relies on initView, which the constructor runs. The right-two slot has
 * an image variant and a text variant, and the setters for one show it and hide the other. Title
 * placement goes through setTitlePosition: LEFT anchors the title to the right of the left group,
 * and CENTER centres it and, after layout, caps its width so it clears the wider side group.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.pkmmte.view.CircularImageView;

public class SoftHeadView extends LinearLayout {
    private View mHeadView;
    private LangTextView mTvTitle;
    private LangButton mRightTwo;
    private ImageView mIvRightTwo;
    private LinearLayout mRightTwoLayout;
    private ImageView mBtnBack;
    private LangTextView tvLeftTwo;
    private ClearEdit mSearchEt;
    private View mDividerView;
    private LinearLayout leftLayout;
    private LinearLayout lyRight;
    private ImageView tvLeftThree;
    private RelativeLayout ralativelayout_header;
    private View statusBarView;
    private CircularImageView leftCircularImg;

    public SoftHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void initView(Context context) {
        // 添加头部
        mHeadView = LayoutInflater.from(context).inflate(R.layout.layout_head, null);
        // Inflating with no parent drops the header root's layout attributes, so addView gives it
        // this LinearLayout's default params.
        this.addView(mHeadView);

        ralativelayout_header = mHeadView.findViewById(R.id.ralativelayout_header);
        // 标题
        mTvTitle = mHeadView.findViewById(com.zalrevio.common.R.id.tv_title);
        // 右边二个按钮
        mRightTwo = mHeadView.findViewById(R.id.im_right_two);
        // The right-two text starts in the theme's primary colour; setRightTwoTextColor overrides
        // it.
        mRightTwo.setTextColor(ThemeUtils.sPrimaryColor);
        mIvRightTwo = mHeadView.findViewById(R.id.iv_right_two);
        mRightTwoLayout = mHeadView.findViewById(R.id.layout_right_two);
        // 左边按钮
        leftLayout = mHeadView.findViewById(R.id.ly_left);
        lyRight = mHeadView.findViewById(R.id.ly_right);

        tvLeftTwo = mHeadView.findViewById(R.id.tv_left_two);
        leftCircularImg = mHeadView.findViewById(R.id.leftCircularImg);

        tvLeftThree = mHeadView.findViewById(R.id.tv_left_three);

        // 返回图标
        mBtnBack = leftLayout.findViewById(R.id.btn_back);
        // The back icon starts as a vector drawable tinted with the tab logo colour; setLeftImage
        // replaces it.
        mBtnBack.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_back_x, ThemeUtils.sTabLogoColor));

        // 标题下分割线
        mDividerView = findViewById(com.huawei.updatesdk.R.id.divider);

        // Unlike the lookups above, this one searches through this view's whole tree, and it
        // requires the found view to be a ClearEdit.
        mSearchEt = findViewById(R.id.et_search_ce);
        // Gives the inner EditText the et_search id, so that id resolves to the editable field
        // itself.
        mSearchEt.getEditText().setId(R.id.et_search);
        ViewUtil.enlargeClickRect(mRightTwoLayout);
        statusBarView = mHeadView.findViewById(R.id.status_bar_view);

    }

    public View getStatusBarView() {
        return statusBarView;
    }

    public CircularImageView getLeftCircularImg() {
        return leftCircularImg;
    }

    public void setHeadViewColor(int color) {
        // Colours the inner header layout; setHeadBackground instead colours the inflated root.
        ralativelayout_header.setBackgroundColor(color);
    }

    /**
     * 设置左边布局是否显示
     *
     * @param visibility
     */
    public void setLeftLayoutVisibility(int visibility) {
        leftLayout.setVisibility(visibility);
    }

    public void setLeftLayoutBackground(Drawable drawable) {
        ViewUtil.setBackground(leftLayout, drawable);
    }

    public void setRightTwoLayoutBackground(Drawable drawable) {
        ViewUtil.setBackground(mRightTwoLayout, drawable);
    }

    /**
     * 设置搜索框是否显示
     *
     * @param visibility
     */
    public void setSearchEditVisibility(int visibility) {
        mSearchEt.setVisibility(visibility);
    }

    /**
     * 设置左边的图标
     *
     * @param drawable
     */
    public void setLeftImage(Drawable drawable) {
        mBtnBack.setImageDrawable(drawable);
    }

    /**
     * 设置左边的图标是否显示
     *
     * @param visibility
     */
    public void setLeftImgVisibility(int visibility) {
        mBtnBack.setVisibility(visibility);
    }

    public void setLeftImgLayoutParams(LinearLayout.LayoutParams params) {
        mBtnBack.setLayoutParams(params);
    }

    public LinearLayout.LayoutParams getLeftImgLayoutParams() {
        return (LinearLayout.LayoutParams) mBtnBack.getLayoutParams();
    }

    public void setLeftLableColor(int color) {
        TextView tvLeftTwo = (TextView) leftLayout.findViewById(R.id.tv_left_two);
        tvLeftTwo.setTextColor(color);
        this.tvLeftTwo.setTextColor(color);
    }

    public void setLeftLableText(int text) {
        // The argument is a string resource id passed to LangTextView's setTextById, not a number
        // to display.
        tvLeftTwo.setTextById(text);
    }

    public void setLeftLableText(String text) {
        tvLeftTwo.setTextWithString(text);
    }

    /**
     * 获取左边文字
     *
     * @return
     */
    public String getLeftLableText() {
        String leftLableText = "";
        // Any exception while reading, such as tvLeftTwo being null, leaves the result as an empty
        // string.
        try {
            leftLableText = tvLeftTwo.getText().toString();
        } catch (Exception e) {
        }
        return leftLableText;
    }

    /**
     * 设置左侧文字大小
     */
    public void setLeftLableTextSize(float size) {
        tvLeftTwo.setTextSize(size);
    }

    public void setLeftLableLayoutParams(LinearLayout.LayoutParams params) {
        this.tvLeftTwo.setLayoutParams(params);
    }

    public void setDividerVisibility(int visibility) {
        mDividerView.setVisibility(visibility);
    }

    public void setLeftOnClickListener(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setLeftEnableClick(Boolean enable) {
        // The Boolean is unboxed, so passing null throws NullPointerException.
        leftLayout.setClickable(enable);
        leftLayout.setEnabled(enable);
    }

    public void setLeftLabelVisibility(int vis) {
        tvLeftTwo.setVisibility(vis);
    }

    public void setLeftTwoOnClickListener(OnClickListener listener) {
        tvLeftTwo.setOnClickListener(listener);
    }

    public void setRightTwoDrawable(int drawableId) {
        // Shows the image variant and hides the text button; setRightTwoContent does the reverse.
        mIvRightTwo.setVisibility(View.VISIBLE);
        mRightTwo.setVisibility(View.GONE);
        mIvRightTwo.setImageResource(drawableId);
    }

    public void setRightTwoDrawable(Drawable drawable) {
        mIvRightTwo.setVisibility(View.VISIBLE);
        mRightTwo.setVisibility(View.GONE);
        mIvRightTwo.setImageDrawable(drawable);
    }

    public void setRightTwoLayoutParams(LinearLayout.LayoutParams params) {
        mRightTwo.setLayoutParams(params);
    }

    public void setRightTwoContent(int textId) {
        // The button's background is cleared before showing text, so only the text remains
        // visible.
        mRightTwo.setBackgroundDrawable(null);
        mRightTwo.setTextById(textId);
        mRightTwo.setVisibility(View.VISIBLE);
        mIvRightTwo.setVisibility(View.GONE);
    }

    public void setRightTwoContent(String text) {
        mRightTwo.setBackgroundDrawable(null);
        mRightTwo.setTextWithString(text);
        mRightTwo.setVisibility(View.VISIBLE);
        mIvRightTwo.setVisibility(View.GONE);
    }

    public void setRightTwoTextColor(int color) {
        mRightTwo.setTextColor(color);
    }

    public void setRightTwoEnable(boolean enable) {
        mRightTwo.setEnabled(enable);
    }

    public void setRightTwoLayoutClickListener(OnClickListener listener) {
        // Making the button non-clickable lets taps on it fall through to the layout's listener.
        mRightTwo.setClickable(false);
        mRightTwoLayout.setOnClickListener(listener);
    }

    public Button getRightTwo() {
        return mRightTwo;
    }

    public LinearLayout getRightTwoLayout() {
        return mRightTwoLayout;
    }

    public void setRightTwoLayoutEnable(boolean enable) {
        mRightTwoLayout.setEnabled(enable);
    }

    public void setTitleSize(int titlesize) {
        mTvTitle.setTextSize(titlesize);
    }

    public void setTitleTypeface(Typeface typeface) {
        mTvTitle.setTypeface(typeface);
    }

    public void setTitleLayoutParams(RelativeLayout.LayoutParams Params) {
        mTvTitle.setLayoutParams(Params);
    }

    public RelativeLayout.LayoutParams getTitleLayoutParams() {
        return (RelativeLayout.LayoutParams) mTvTitle.getLayoutParams();
    }

    /**
     * 标题
     *
     * @param position
     * @param titleText
     */
    public void setTitle(TitlePosition position, int titleText) {
        // Delegates with a left margin of 0.
        setTitle(position, 0, titleText);
    }

    public void setTitle(TitlePosition position, String title) {
        setTitle(position, 0, title);
    }

    /**
     * 设置标题
     *
     * @param position  标题位置
     * @param leftMargin
     * @param titleText
     */
    public void setTitle(TitlePosition position, int leftMargin, int titleText) {
        mTvTitle.setTextById(titleText);
        // Text is set before positioning; setTitlePosition acts only on LEFT and CENTER, so RIGHT
        // leaves the layout params as they are.
        setTitlePosition(position, leftMargin);
    }

    public void setTitle(TitlePosition position, int leftMargin, String title) {
        mTvTitle.setTextWithString(title);
        setTitlePosition(position, leftMargin);
    }

    //获取标题
    public String getTitle() {
        return mTvTitle.getText().toString();
    }

    public TextView getTitleView() {
        return mTvTitle;
    }

    /**
     * 设置标题位置
     *
     * @param position
     */
    private void setTitlePosition(TitlePosition position, int leftMargin) {
        // LEFT applies the given margin, drops horizontal centring and anchors the title right of
        // ly_left.
        if (position == TitlePosition.LEFT) {
            RelativeLayout.LayoutParams titleLP = getTitleLayoutParams();
            titleLP.leftMargin = leftMargin;
            removeRule(titleLP, RelativeLayout.CENTER_HORIZONTAL);
            titleLP.addRule(RelativeLayout.RIGHT_OF, R.id.ly_left);
            titleLP.addRule(RelativeLayout.CENTER_VERTICAL);
            mTvTitle.setLayoutParams(titleLP);
        } else if (position == TitlePosition.CENTER) {
            RelativeLayout.LayoutParams titleLP = getTitleLayoutParams();
            // RIGHT_OF is removed so it can't override centring; leftMargin is not reset, so a
            // margin left by an earlier LEFT call stays.
            removeRule(titleLP, RelativeLayout.RIGHT_OF);
            titleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleLP.addRule(RelativeLayout.CENTER_VERTICAL);
            mTvTitle.setLayoutParams(titleLP);

            // 按左右两侧较大的占位宽度限制标题最大宽度，使标题保持居中
            mHeadView.post(() -> {
                // This runs in post so the side views have real widths. For example, left 120 + 0
                // + 40 = 160 against right 100 gives 320, and a portrait screen width of 1080
                // leaves a maximum title width of 760.
                int ww = Math.max(calViewPlaceW(leftLayout) + calViewPlaceW(leftCircularImg) + calViewPlaceW(tvLeftThree),
                        calViewPlaceW(lyRight)) * 2;
                // Portrait orientation uses DensityUtils.screenWidth; any other orientation uses
                // screenHeight.
                ww = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? DensityUtils.screenWidth : DensityUtils.screenHeight) - ww;
                mTvTitle.setMaxWidth(ww);
            });
        }
    }

    private int calViewPlaceW(View v) {
        // A null or GONE view takes no space; an INVISIBLE view is still counted.
        if (v == null || v.getVisibility() == GONE) return 0;
        int w = 0;
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Margins are counted only when the view has RelativeLayout params; otherwise only its
        // width counts.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) layoutParams;
            w += layoutParams1.leftMargin + layoutParams1.rightMargin;
        }
        w += v.getWidth();
        return w;
    }

    private void removeRule(RelativeLayout.LayoutParams params, int rule) {
        // RelativeLayout.LayoutParams.removeRule needs API level 17 or higher.
        params.removeRule(rule);
    }

    public void setTitleColor(int color) {
        mTvTitle.setTextColor(color);
    }

    public void setTitleVisibility(int visibility) {
        mTvTitle.setVisibility(visibility);
    }

    public void setHeadBackground(int color) {
        mHeadView.setBackgroundColor(color);
    }

    public void setHeadBackgroundResource(int resId) {
        mHeadView.setBackgroundResource(resId);
    }

    public void setRightTwoVisibility(int visibility) {
    }

    public ClearEdit getClearEdit() {
        return mSearchEt;
    }

    /**
     * 设置第三个显示或者隐藏
     *
     * @param viewVisibility
     */
    public void setLeftThreeVisibility(int viewVisibility) {
        tvLeftThree.setVisibility(viewVisibility);
    }

    public ImageView getLeftThree() {
        return tvLeftThree;
    }

    /**
     * SoftHeadView标题位置
     */
    public enum TitlePosition {
        LEFT, RIGHT, CENTER
    }

    public LinearLayout getLeftLayout() {
        return leftLayout;
    }

    public void setLeftThreeClick(OnClickListener listener) {
        tvLeftThree.setOnClickListener(listener);
    }
}
