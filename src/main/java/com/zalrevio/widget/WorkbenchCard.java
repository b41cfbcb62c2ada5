/*
 * A vertical card group made of a category header followed by one row of image cards. The header
 * is inflated once during construction. setWbBean stores the group bean and its data list, then
 * invalidateCard writes the header title, drops any earlier card row and inflates a new one. The
 * new row's template and number of image slots depend on the bean's layout type. Each slot at
 * position i shows the picture of the i-th CardBean and, when clicked, passes that bean to
 * WorkbenchJumpUtils. That click path casts the construction context to Activity, so the view
 * needs an Activity context.
 */
package com.zalrevio.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.workbench.entity.CardBean;
import com.zalrevio.mobileplatform.workbench.entity.CardType;
import com.zalrevio.mobileplatform.workbench.entity.WBBean;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.mobileplatform.workbench.util.WorkbenchJumpUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class WorkbenchCard extends LinearLayout {

    private LinearLayout cardLayout;
    /**
     * Image slots taken from the current card row and bound by position to cardBeans, card1 to
     * index 0 through card5 to index 4.
     */
    private ImageView card1 = null, card2 = null, card3 = null, card4 = null, card5 = null;

    private ViewGroup.LayoutParams layoutParams;
    private View categoryLayout;
    private TextView categoryNameView;

    /**
     * Kept for inflation, resources and the Activity cast in click handlers.
     */
    private Context context;

    private WBBean wbBean;
    /**
     * Positional source for the card images and click targets.
     */
    private ArrayList<CardBean> cardBeans;

    public WorkbenchCard(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public WorkbenchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public WorkbenchCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public WorkbenchCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    public WBBean getWbBean() {
        return wbBean;
    }

    public void setWbBean(WBBean wbBean) {
        this.wbBean = wbBean;
        // The bean must be non-null, since its data is read before invalidateCard's null check.
        // The cast expects data to be an ArrayList.
        this.cardBeans = (ArrayList<CardBean>) wbBean.data;
        invalidateCard();
    }

    private void initView() {
        if (this.layoutParams == null)
            this.layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOrientation(LinearLayout.VERTICAL);
        // Top padding of 10dp separates this group from the view above it.
        this.setPadding(0, DensityUtils.dip2px(10), 0, 0);
        if (this.categoryLayout == null) {
            // With a root and no attachToRoot flag, inflate attaches the header to this view and
            // returns this view itself. As a result, categoryLayout's lookups search this whole
            // view tree.
            this.categoryLayout = LayoutInflater.from(this.context).inflate(R.layout.view_micro_app_grid_category, this);
            LinearLayout.LayoutParams categoryLayout_layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        if (this.categoryNameView == null) {
            this.categoryNameView = categoryLayout.findViewById(R.id.name);
        }
    }

    public void invalidateCard() {
        // Without a bean there is nothing to show, so the current header and row stay as they are.
        if (wbBean != null) {
            setCategoryName(wbBean.groupName);
            if (this.cardLayout != null) {
                // The previous row is removed so repeated updates replace it instead of stacking
                // rows. The header stays as the first child.
                this.removeView(cardLayout);
                this.cardLayout = null;
            }
            initCardLayout();
        }
    }

    private void initCardLayout() {
        // Slot counts by type: ONE, TWO and FIVE use three slots, THREE uses one, FOUR uses two,
        // and SIX uses four. Any other value falls through to template 7 with five slots.
        if (wbBean.layoutType == CardType.ONE.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_1, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
            this.card3 = cardLayout.findViewById(R.id.card3);
        } else if (wbBean.layoutType == CardType.TWO.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_2, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
            this.card3 = cardLayout.findViewById(R.id.card3);
        } else if (wbBean.layoutType == CardType.THREE.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_3, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
        } else if (wbBean.layoutType == CardType.FOUR.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_4, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
        } else if (wbBean.layoutType == CardType.FIVE.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_5, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
            this.card3 = cardLayout.findViewById(R.id.card3);
        } else if (wbBean.layoutType == CardType.SIX.value()) {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_6, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
            this.card3 = cardLayout.findViewById(R.id.card3);
            this.card4 = cardLayout.findViewById(R.id.card4);
        } else {
            this.cardLayout = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_card_layout_type_7, this, false);
            this.card1 = cardLayout.findViewById(R.id.card1);
            this.card2 = cardLayout.findViewById(R.id.card2);
            this.card3 = cardLayout.findViewById(R.id.card3);
            this.card4 = cardLayout.findViewById(R.id.card4);
            this.card5 = cardLayout.findViewById(R.id.card5);
        }

        // A positive heightRate scales the default card height; for example, a 200px default with
        // a rate of 0.75 gives 150px, and the cast to int drops any fraction. The row also gets
        // 16dp margins on every side. A rate of zero or less keeps the template's own params.
        if (wbBean != null && wbBean.heightRate > 0.0) {
            float heightDefault = context.getResources().getDimension(R.dimen.card_default_height);
            double targetHeight = heightDefault * wbBean.heightRate;
            LinearLayout.LayoutParams targetLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) targetHeight);
            targetLayoutParams.leftMargin = DensityUtils.dip2px(16);
            targetLayoutParams.topMargin = DensityUtils.dip2px(16);
            targetLayoutParams.rightMargin = DensityUtils.dip2px(16);
            targetLayoutParams.bottomMargin = DensityUtils.dip2px(16);

            cardLayout.setLayoutParams(targetLayoutParams);
            cardLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // The row is added after the header, so it appears below the title.
        this.addView(cardLayout);

        // Slots the current template lacks are skipped inside bindView.
        bindView(card1, 0);
        bindView(card2, 1);
        bindView(card3, 2);
        bindView(card4, 3);
        bindView(card5, 4);
    }

    private void bindView(ImageView view, int index) {
        if (view != null) {
            // The placeholder covers loading and failure. An empty URL is passed when no CardBean
            // exists at this position.
            MyAppUtil.displayImageView(R.drawable.img_placeholder_8, R.drawable.img_placeholder_8, view, getIndexIconUrl(index), 0, false);
            view.setOnClickListener(v -> {
                // The bean is looked up at click time from the current cardBeans and may be null
                // when the index is outside the list.
                WorkbenchJumpUtils.INSTANCE.cardJumpPage((Activity) context, getIndexCardBean(index));
            });
        }
    }

    private CardBean getIndexCardBean(int index) {
        CardBean result = null;
        // An index outside the list yields null instead of an exception.
        if (ListUtil.isNotOutOfBounds(cardBeans, index)) {
            result = cardBeans.get(index);
        }
        return result;
    }

    private String getIndexIconUrl(int index) {
        // Starts empty so missing beans produce a blank URL rather than null.
        String result = "";

        CardBean cardBean = getIndexCardBean(index);
        if (cardBean != null) result = cardBean.picUrl;

        return result;
    }

    // Every layout type currently falls back to the same placeholder.
    private int getDefaultBg(int layoutType, int needIndex) {
        if (layoutType != CardType.ONE.value() && layoutType != CardType.TWO.value()
                && layoutType != CardType.THREE.value() && layoutType != CardType.FOUR.value()
                && layoutType != CardType.FIVE.value()) {
            CardType.SIX.value();
        }

        return R.drawable.img_placeholder_8;
    }

    public void setCategoryName(String name) {
        // The title is written only when the header's name view was found.
        if (this.categoryNameView != null)
            this.categoryNameView.setText(name);
    }
}
