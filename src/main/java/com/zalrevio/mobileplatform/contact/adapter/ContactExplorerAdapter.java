/*
 * Feeds a contact explorer list whose rows come in several kinds: organization, person, divider,
 * loading, select-all and user count. The kind of each row is the int returned by
 * SubContact.getType(). getMSView inflates a layout matching that kind and caches its views in a
 * ViewHolder. It then sets the person divider's indent and hands the holder, the list and the
 * position to a BindViewListener that fills in the content. chParam decides whether organization
 * rows get the selectable layout and how far person dividers are indented. setData swaps the list
 * and triggers a redraw.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactExplorerAdapter extends MultiStateAdapter {

    private Context context;
    private List<SubContact> data;

    private CHParam chParam;

    public ContactExplorerAdapter(Context context, CHParam chParam) {
        this.context = context;
        this.data = new ArrayList<>();
        this.chParam = chParam;
    }

    /**
     * The int values 0 to 6 match what SubContact.getType() returns and are used directly as list
     * view types. getMSViewTypeCount returns values().length, which is 7, so the values must stay
     * contiguous from 0.
     */
    public static enum SecondLevelItemType {

        ORG(0), PER_CENTER(1), PER_BOTTOM(2), DIVIDER(3), LOADING(4), ALL_SELECT(5), USER_NUM(6);

        public int value = 0;

        SecondLevelItemType(int value) {
            this.value = value;
        }

        /**
         * Get ENUM
         */
        public static SecondLevelItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return ORG;
                case 1:
                    return PER_CENTER;
                case 2:
                    return PER_BOTTOM;
                case 3:
                    return DIVIDER;
                case 4:
                    return LOADING;
                case 5:
                    return ALL_SELECT;
                case 6:
                    return USER_NUM;
                default:
                    return ORG;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * The listener gets the whole list and the position, so it can look at neighbouring entries as
     * well as the current one.
     */
    public static interface BindViewListener {
        void bindView(ViewHolder holder, List<SubContact> contacts, int position);
    }

    private BindViewListener bindViewListener;

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }

    public void setData(List<SubContact> data) {
        // A null list becomes empty, and notifyDataSetChanged redraws the rows straight away.
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    public List<SubContact> getViewData() {
        // Returns the adapter's own list reference, so changes to it change what the adapter
        // shows.
        return this.data;
    }

    @Override
    public int getMSCount() {
        return ListUtil.isEmpty(this.data) ? 0 : this.data.size();
    }

    @Override
    public SubContact getMSItem(int i) {
        return ListUtil.isNotOutOfBounds(this.data, i) ? this.data.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getMSViewTypeCount() {
        return SecondLevelItemType.values().length;
    }

    @Override
    public int getMSItemViewType(int position) {
        // An out-of-range position reports ORG rather than failing.
        return ListUtil.isNotOutOfBounds(this.data, position) ? this.data.get(position).getType() : SecondLevelItemType.ORG.value();
    }


    @Override
    public View getMSView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // The layout is chosen by view type only when a new row is inflated; a recycled row is
            // trusted to already have the layout for its type. An org row gets the selectable
            // layout only when select mode and department selection are both enabled; otherwise it
            // gets the browse-only layout.
            if (getItemViewType(i) == SecondLevelItemType.ORG.value) {
                // 组
                if (chParam.isSelectMode() && chParam.isEnableSelectDept()) {
                    // 可选模式
                    view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_select_org, viewGroup, false);
                    holder.groupName = (TextView) view.findViewById(R.id.groupName);
                    holder.select = (ImageView) view.findViewById(R.id.select);
                    holder.count = (TextView) view.findViewById(R.id.count);
                    holder.org_divider = view.findViewById(R.id.org_divider);
                    holder.goToNext = (TextView) view.findViewById(R.id.goToNext);
                    // goToNext text uses the primary color when enabled and the disabled primary
                    // color otherwise.
                    holder.goToNext.setTextColor(ThemeUtils.getInstance().getEnabledColors(ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryDisableColor));
                    Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_next_level);
                    Drawable drawableDisable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_next_level);
                    drawableDisable.setTint(ThemeUtils.sPrimaryDisableColor);
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    // The StateListDrawable uses the first state that matches; the negative
                    // attribute matches rows that are not enabled, and those get the icon tinted
                    // with sPrimaryDisableColor.
                    stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
                    stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisable);
                    // setCompoundDrawables uses the drawable's own bounds, so they are set here to
                    // 14x17dp before it is attached.
                    stateListDrawable.setBounds(0, 0, DensityUtils.dip2px(14), DensityUtils.dip2px(17));
                    holder.goToNext.setCompoundDrawables(stateListDrawable, null, null, null);
                } else {
                    // 单纯阅览模式
                    view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_org, viewGroup, false);
                    // The browse-only layout has a "more" view in place of the select icon and
                    // goToNext, so those ViewHolder fields stay null.
                    holder.groupName = (TextView) view.findViewById(R.id.groupName);
                    holder.more = view.findViewById(R.id.more);
                    holder.count = (TextView) view.findViewById(R.id.count);
                    holder.org_divider = view.findViewById(R.id.org_divider);
                }
            } else if (getItemViewType(i) == SecondLevelItemType.PER_CENTER.value || getItemViewType(i) == SecondLevelItemType.PER_BOTTOM.value) {
                // 人
                view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_person, viewGroup, false);
                // PER_CENTER and PER_BOTTOM share one person layout; they differ only in the
                // divider indent set further down.
                holder.personImage = (RoundedImageView) view.findViewById(R.id.personImage);
                holder.personName = (TextView) view.findViewById(R.id.personName);
                holder.person_divider = view.findViewById(R.id.person_divider);
                holder.select = (ImageView) view.findViewById(R.id.select);
            } else if (getItemViewType(i) == SecondLevelItemType.DIVIDER.value) {
                // 分割
                view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_divider, viewGroup, false);
                holder.type_divider = view.findViewById(R.id.type_divider);
            } else if (getItemViewType(i) == SecondLevelItemType.LOADING.value) {
                // 加载中
                view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_loading, viewGroup, false);
            } else if (getItemViewType(i) == SecondLevelItemType.USER_NUM.value) {
                // 人数
                view = LayoutInflater.from(context).inflate(R.layout.view_contact_explorer_user_num, viewGroup, false);
                // LOADING rows, handled just above, cache no views, so their holder stays empty;
                // this user-count row caches only userTotalNum.
                holder.userTotalNum = (TextView) view.findViewById(R.id.userTotalNum);
            } else if (getItemViewType(i) == SecondLevelItemType.ALL_SELECT.value) {
                // 全选条目
                view = LayoutInflater.from(context).inflate(R.layout.contact_second_level_all_select, viewGroup, false);
                holder.allSelect = (ImageView) view.findViewById(R.id.allSelect);
                holder.allSelectLabel = (TextView) view.findViewById(R.id.allSelectLabel);
            }
            // view is still null only when the type matches none of the branches above.
            if (view != null)
                view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The divider indent is set on every bind, not only when the row is inflated.
        if (getItemViewType(i) == SecondLevelItemType.PER_CENTER.value || getItemViewType(i) == SecondLevelItemType.PER_BOTTOM.value) {
            // 人
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.person_divider.getLayoutParams();
            // 人下分割线
            if (getItemViewType(i) == SecondLevelItemType.PER_CENTER.value) {
                // Example: a middle person row gets a 16dp indent in select mode or 68dp when
                // browsing; a bottom person row gets 0 and spans the full width.
                if (chParam.isSelectMode()) {
                    lp.leftMargin = DensityUtils.dip2px(16);
                } else {
                    lp.leftMargin = DensityUtils.dip2px(68);
                }
            } else {
                lp.leftMargin = DensityUtils.dip2px(0);
            }
            holder.person_divider.setLayoutParams(lp);
        }
        if (bindViewListener != null) {
            // Text, images and selection state are filled in only by this listener; without one,
            // rows show their layout defaults.
            bindViewListener.bindView(holder, data, i);
        }
        return view;
    }

    /**
     * Only the fields for the layout that was inflated are set; all others stay null, so the
     * listener must check the row type before using them.
     */
    public class ViewHolder {
        // 组名
        public TextView groupName;
        // 多选
        public ImageView select;
        // 查看
        public TextView goToNext;
        // 组分割线
        public View org_divider;
        // 更多
        public View more;
        // 类型分割线
        public View type_divider;
        // 人头像
        public RoundedImageView personImage;
        // 人名字
        public TextView personName;
        // 人分割线
        public View person_divider;
        // 总人数
        public TextView userTotalNum;
        // 全选
        public ImageView allSelect;
        // 全选文案
        public TextView allSelectLabel;
        // 人数
        public TextView count;
    }
}
