package com.zalrevio.mobileplatform.work.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.work.entity.ConversationListEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.BadgeUtil;
import com.zalrevio.util.ColorUtil;
import com.zalrevio.util.DateUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WorkListV3Adapter extends MultiStateAdapter {

    private LayoutInflater inflater;

    private Context context;

    public IbinderViewListener<ConversationListEntity> mIbinderViewListener;

    private ArrayList<ConversationListEntity> datas;

    /**
     * Keeps the caller's list itself, not a copy; null becomes an empty list.
     */
    public WorkListV3Adapter(Context context, ArrayList<ConversationListEntity> datas) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (datas == null) {
            datas = new ArrayList<ConversationListEntity>();
        }
        this.datas = datas;
    }

    @Override
    public int getMSCount() {
        if (ListUtil.isEmpty(datas)) {
            return 0;
        }
        return datas.size();
    }

    @Override
    public Object getMSItem(int position) {
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        } else {
            return null;
        }
    }

    /**
     * Removes only the first APP entry whose app code is "10001", from the caller's own list. The
     * break right after the remove is what keeps the for-each loop from iterating a modified list.
     * A null argument becomes an empty list.
     */
    public void setData(ArrayList<ConversationListEntity> messageItemArrayList) {
        if (messageItemArrayList == null) {
            messageItemArrayList = new ArrayList<>();
        } else {
            for (ConversationListEntity conversationListEntity : messageItemArrayList) {
                if (conversationListEntity.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value()
                        && conversationListEntity.getData() instanceof MessageItem
                        && "10001".equals(((MessageItem) conversationListEntity.getData()).getApp_code())) {
                    messageItemArrayList.remove(conversationListEntity);
                    break;
                }
            }
        }
        this.datas = messageItemArrayList;
    }

    /**
     * Ids are positions, so they are not stable across data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    public void setIbinderViewListener(IbinderViewListener<ConversationListEntity> mIbinderViewListener) {
        this.mIbinderViewListener = mIbinderViewListener;
    }

    public interface IbinderViewListener<T> {
        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, ArrayList<T> datas);
    }

    @Override
    public View getMSView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.view_work_list_v3_item, parent, false);
            holder.msgIcon = (RoundedImageView) convertView.findViewById(R.id.msgIcon);
            holder.title = convertView.findViewById(R.id.title);
            holder.time = convertView.findViewById(R.id.time);
            holder.to_top = convertView.findViewById(R.id.to_top);
            holder.description = convertView.findViewById(R.id.description);
            holder.noDisturb = convertView.findViewById(R.id.noDisturb);
            holder.redDot = convertView.findViewById(R.id.redDot);
            holder.mark = convertView.findViewById(R.id.mark);
            holder.countIcon = convertView.findViewById(R.id.countIcon);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
            // The pin icon is the same on every row, so it is set once when the row is created.
            holder.to_top.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_news_top));
        } else {
            holder = (Holder) convertView.getTag();
        }

        bindView(position, convertView, parent, holder);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        // Recycled rows keep the previous item's state. Every optional view is hidden and every
        // text cleared first, so nothing leaks between rows.
        holder.noDisturb.setVisibility(View.GONE);
        holder.countIcon.setVisibility(View.GONE);
        holder.redDot.setVisibility(View.GONE);
        ViewUtil.setBackground(holder.msgIcon, null);
        holder.mark.setVisibility(View.GONE);
        holder.title.setText("");
        holder.time.setText("");
        holder.description.setText("");
        holder.to_top.setVisibility(View.GONE);
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            ConversationListEntity conversationListEntity = datas.get(position);
            if (conversationListEntity != null && conversationListEntity.getData() != null) {
                Object object = conversationListEntity.getData();

                // A stick-top time of -1 or lower means the row is not pinned.
                if (conversationListEntity.getStickTopTime() > -1) {
                    holder.to_top.setVisibility(View.VISIBLE);
                }

                // For APP rows the data must be a MessageItem. The casts below rely on it.
                if (conversationListEntity.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value()) {
                    DisplayImageView(R.drawable.img_placeholder_8, R.drawable.img_placeholder_8,
                            holder.msgIcon, ((MessageItem) object).getApp_logo_url(), false);
                    holder.title.setText(((MessageItem) object).getApp_name());
                    holder.time.setText(DateDisplay(((MessageItem) object).getLast_msg_time()));
                    // Html.fromHtml followed by toString keeps only the plain text of the content.
                    holder.description.setText(Html.fromHtml(StringUtils.getNoneNullString(((MessageItem) object).getLast_msg_content())).toString());

                    // In do-not-disturb mode an unread row shows only a red dot, not a count.
                    // Items loaded from cache never show either marker.
                    if (((MessageItem) object).getAvoidDisturb() == AvoidDisturbMode.ON.value()) {
                        holder.noDisturb.setVisibility(View.VISIBLE);
                        if (!(((MessageItem) object).getIsGetFromCache()) && conversationListEntity.getMsgCount() > 0) {
                            holder.redDot.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!(((MessageItem) object).getIsGetFromCache()) && conversationListEntity.getMsgCount() > 0) {
                            holder.countIcon.setVisibility(View.VISIBLE);
                            // Casting the context requires the adapter to be built with an
                            // Activity.
                            BadgeUtil.setMsgCountStyle((Activity) context, holder.countIcon,
                                    conversationListEntity.getMsgCount());
                        }
                    }
                    // Depends on the red dot's visibility set just above. 7dp when the dot follows
                    // the mute icon, 16dp when the icon is last.
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) holder.noDisturb.getLayoutParams();
                    if (holder.redDot.getVisibility() == View.VISIBLE) {
                        params.rightMargin = DensityUtils.dip2px(7);
                    } else {
                        params.rightMargin = DensityUtils.dip2px(16);
                    }
                    holder.noDisturb.setLayoutParams(params);

                    if (TextUtils.isEmpty(((MessageItem) object).getMarkText())) {
                        holder.mark.setVisibility(View.GONE);
                    } else {
                        holder.mark.setVisibility(View.VISIBLE);
                        Drawable drawable;
                        // Uses the light blue colour when the item's mark colour is not usable.
                        int color = ColorUtil.getColor(((MessageItem) object).getMarkColor(),
                                Color.parseColor("#8ccbff"));
                        LinearLayout.LayoutParams textLayoutParams;
                        // A one-character mark gets a fixed 16x16dp oval with no padding. Longer
                        // text gets a wrap-width rounded rectangle with 5dp side padding.
                        if (((MessageItem) object).getMarkText().length() < 2) {
                            textLayoutParams = new LinearLayout.LayoutParams(DensityUtils.dip2px(16), DensityUtils.dip2px(16));
                            holder.mark.setPadding(0, 0, 0, 0);
                            drawable = DrawableUtil.getDrawableByResCorStr((Activity) context,
                                    R.drawable.bg_mark_oval, color);
                        } else {
                            textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    DensityUtils.dip2px(16));
                            holder.mark.setPadding(DensityUtils.dip2px(5), 0, DensityUtils.dip2px(5), 0);
                            drawable = DrawableUtil.getDrawableByResCorStr((Activity) context,
                                    R.drawable.bg_mark_rectange, color);
                        }
                        // Must come after the count and mute icons are decided. The mark takes 7dp
                        // when either follows it, 16dp when it is last in the row.
                        if (holder.countIcon.getVisibility() == View.VISIBLE || holder.noDisturb.getVisibility() == View.VISIBLE) {
                            textLayoutParams.rightMargin = DensityUtils.dip2px(7);
                        } else {
                            textLayoutParams.rightMargin = DensityUtils.dip2px(16);
                        }
                        holder.mark.setLayoutParams(textLayoutParams);
                        ViewUtil.setBackground(holder.mark, drawable);
                        holder.mark.setText(((MessageItem) object).getMarkText());
                    }
                } else if (conversationListEntity.getMsgSourceType() == MessageMergeUtil.DataSource.WORK_GROUP.value()) {
                    DisplayImageView(R.drawable.icon_im_work_group, R.drawable.icon_im_work_group,
                            holder.msgIcon, "", false);
                    holder.title.setText(R.string.work_group);
                    // A time of -1 or lower leaves the time text empty.
                    if (conversationListEntity.getTime() > -1) {
                        holder.time.setText(ImHelper.convertImTime(conversationListEntity.getTime()));
                    }
                    if (conversationListEntity.getMsgCount() > 0) {
                        holder.countIcon.setVisibility(View.VISIBLE);
                        BadgeUtil.setMsgCountStyle((Activity) context, holder.countIcon,
                                conversationListEntity.getMsgCount());
                    }
                    if (conversationListEntity.getLateImMessage() != null) {
                        ImMessage imMessage = conversationListEntity.getLateImMessage();
                        if (imMessage != null && imMessage.getConversation() != null) {
                            EMMessage lateMessage = imMessage.getConversation().getLastMessage();
                            if (lateMessage != null) {
                                holder.description.setText(EaseSmileUtils.getSmiledText((Activity) context,
                                        imMessage.getTitle() + ": " + EaseCommonUtils.getMessageDigest(lateMessage, (Activity) context)), TextView.BufferType.SPANNABLE);
                            }
                        }
                    }
                } else {
                    // Rows that are neither APP nor WORK_GROUP are treated as ImMessage and bound
                    // by ImHelper.
                    ImHelper.bindImSingleMsgView((Activity) context, convertView, parent, holder, (ImMessage) object);
                }
            }

            // The last row's divider spans the full width; the others are indented 70dp.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
            if (position == datas.size() - 1) {
                layoutParams.leftMargin = 0;
            } else {
                layoutParams.leftMargin = DensityUtils.dip2px(70);
            }
            holder.divider.setLayoutParams(layoutParams);
        }

        // Runs after the built-in binding, so the listener can override anything set above.
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, datas);
        }
    }

    public static class Holder {
        public RoundedImageView msgIcon;
        public TextView title;
        public TextView time;
        public ImageView to_top;
        public TextView description;
        public ImageView noDisturb;
        public ImageView redDot;
        public TextView mark;
        public TextView countIcon;
        public View divider;
    }

    //获取显示的时间
    private String DateDisplay(String string) {
        // Formats the last message time as "HH:mm" when it falls on today's calendar day, else as
        // year/month/day without padding. For example 9:05 today gives "09:05".
        Date nowTime = new Date(System.currentTimeMillis());// 获取当前时间
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(nowTime);

        Calendar messageCalendar = Calendar.getInstance();

        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = DateUtil.preProcessTime(string);

            // If preprocessing or parsing fails, messageCalendar keeps the current time, so the
            // row shows the current time of day.
            Date date = mSimpleDateFormat.parse(timeStr);
            messageCalendar.setTime(date);
        } catch (Exception e) {
            LogUtil.i(getClass(), e);
        }

        int nowDayOfYear = nowCalendar.get(Calendar.DAY_OF_YEAR);
        int messageDayOfYear = messageCalendar.get(Calendar.DAY_OF_YEAR);
        // Both year and day-of-year are compared, so the same date in an earlier year still gets
        // the full date.
        if (nowCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR)
                && nowDayOfYear - messageDayOfYear == 0) {
            return String.format(Locale.US, "%02d:%02d", messageCalendar.get(Calendar.HOUR_OF_DAY), messageCalendar.get(Calendar.MINUTE));
        } else {
            // Calendar.MONTH counts from 0, hence the + 1.
            return String.format(Locale.US, "%d/%d/%d", messageCalendar.get(Calendar.YEAR), messageCalendar.get(Calendar.MONTH) + 1, messageCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void DisplayImageView(final int resDefault, final int errorDefault, ImageView imageView,
                                  String iconUrl, boolean bCache) {
        // The 0 is passed unchanged to MyAppUtil.displayImageView.
        MyAppUtil.displayImageView(resDefault, errorDefault, imageView,
                iconUrl, 0, bCache);
    }

}
