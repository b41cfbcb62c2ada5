/*
 * List adapter built on MultiStateAdapter that shows messages of four kinds (text, single news,
 * multi news and OA), each with its own row layout. getMSItemViewType picks the kind from the
 * message's msg_type string. getMSView then inflates the matching layout once, looks up that
 * kind's widgets into a Holder stored as the view's tag, and reuses both when a recycled view
 * comes back. Filling in the widgets is left to the IbinderViewListener, which receives the holder
 * and the whole message list.
 */
package com.zalrevio.mobileplatform.work.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.mobileplatform.work.entity.BaseMsgEntity;
import com.zalrevio.mobileplatform.work.entity.LinkMsgEntity;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.WaterMarkLinearLayout;

import java.util.ArrayList;

public class MsgDetailListAdapter extends MultiStateAdapter {

    public enum ItemType {
        TEXT(0),
        NEWS_SINGLE(1),
        NEWS_MULTI(2),
        OA(3);

        public int value = 0;

        ItemType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps 0, 1 and 2 to TEXT, NEWS_SINGLE and NEWS_MULTI; every other int, including 3 and
         * negatives, gives OA.
         */
        public static ItemType valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return TEXT;
                case 1:
                    return NEWS_SINGLE;
                case 2:
                    return NEWS_MULTI;
                default:
                    return OA;
            }
        }
    }


    private LayoutInflater inflater;

    private Context context;

    public IbinderViewListener<BaseMsgEntity> mIbinderViewListener;

    private ArrayList<BaseMsgEntity> datas;

    public MsgDetailListAdapter(Context context, ArrayList<BaseMsgEntity> datas) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // A null list is replaced with an empty one. A non-null list is kept by reference rather
        // than copied, so the caller's later changes to it show in the adapter.
        if (datas == null) {
            datas = new ArrayList<BaseMsgEntity>();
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
        // An out-of-range position returns null instead of throwing.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        } else {
            return null;
        }
    }

    /**
     * Swaps in the given list by reference, or an empty list for null. This method sends no change
     * notification itself.
     */
    public void setData(ArrayList<BaseMsgEntity> messageItemArrayList) {
        if (messageItemArrayList == null) {
            datas = new ArrayList<>();
        } else {
            this.datas = messageItemArrayList;
        }
    }

    /**
     * The position is used as the id, so an id follows the slot and not the message when the data
     * changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    public interface IbinderViewListener<T> {
        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, ArrayList<T> datas);
    }

    public void setIbinderViewListener(IbinderViewListener<BaseMsgEntity> mIbinderViewListener) {
        this.mIbinderViewListener = mIbinderViewListener;
    }

    /**
     * One view type per ItemType constant, matching the values 0 to 3 that getMSItemViewType
     * returns.
     */
    @Override
    public int getMSViewTypeCount() {
        return 4;
    }

    @Override
    public int getMSItemViewType(int position) {
        // msg_type is compared ignoring case. "text" gives TEXT. "news" gives NEWS_SINGLE when the
        // item has no sub-message items and NEWS_MULTI otherwise. "oa" gives OA. Any other type,
        // or an out-of-range position, falls back to TEXT. For example, a "NEWS" message with two
        // sub-items yields 2.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            if (datas.get(position).getMsg_type().equalsIgnoreCase("text")) {
                return ItemType.TEXT.value;
            } else if (datas.get(position).getMsg_type().equalsIgnoreCase("news")) {
                // A news item is cast to LinkMsgEntity to read its sub-message list, so news
                // messages have to be of that class.
                if (ListUtil.isEmpty(((LinkMsgEntity) datas.get(position)).getSubMsgItemList())) {
                    return ItemType.NEWS_SINGLE.value;
                } else {
                    return ItemType.NEWS_MULTI.value;
                }
            } else if (datas.get(position).getMsg_type().equalsIgnoreCase("oa")) {
                return ItemType.OA.value;
            }
        }
        return ItemType.TEXT.value;
    }

    @Override
    public View getMSView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Layout inflation and widget lookup happen only for a new view. The view type chosen here
        // decides both the layout and which Holder fields are filled.
        if (convertView == null) {
            holder = new Holder();
            int viewType = getItemViewType(position);
            if (viewType == ItemType.TEXT.value) {
                convertView = inflater.inflate(R.layout.view_text_msg_item, parent, false);
            } else if (viewType == ItemType.NEWS_SINGLE.value) {
                convertView = inflater.inflate(R.layout.view_news_single_msg_item, parent, false);
            } else if (viewType == ItemType.NEWS_MULTI.value) {
                convertView = inflater.inflate(R.layout.view_news_multi_msg_item, parent, false);
            } else if (viewType == ItemType.OA.value) {
                convertView = inflater.inflate(R.layout.view_oa_msg_item, parent, false);
            }
            // The watermark layout is looked up for every type. Each branch below then sets only
            // the fields its layout has and leaves the others null, so a listener has to check the
            // row's type before using a field.
            holder.waterLayout = convertView.findViewById(R.id.waterLayout);
            if (viewType == ItemType.TEXT.value) {
                holder.time = convertView.findViewById(R.id.time);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.content = convertView.findViewById(R.id.content);
            } else if (viewType == ItemType.NEWS_SINGLE.value) {
                holder.time = convertView.findViewById(R.id.time);
                holder.title = convertView.findViewById(R.id.title);
                holder.image = convertView.findViewById(R.id.image);
                holder.content = convertView.findViewById(R.id.content);
            } else if (viewType == ItemType.NEWS_MULTI.value) {
                holder.time = convertView.findViewById(R.id.time);
                holder.topLayout = convertView.findViewById(R.id.topLayout);
                holder.image = convertView.findViewById(R.id.image);
                holder.content = convertView.findViewById(R.id.content);
                holder.formLayout = convertView.findViewById(R.id.formLayout);
            } else if (viewType == ItemType.OA.value) {
                holder.time = convertView.findViewById(R.id.time);
                holder.type = convertView.findViewById(R.id.type);
                holder.title = convertView.findViewById(R.id.title);
                holder.content = convertView.findViewById(R.id.content);
                holder.formLayout = convertView.findViewById(R.id.formLayout);
                holder.rich = convertView.findViewById(R.id.rich);
                holder.otherLayout = convertView.findViewById(R.id.otherLayout);
                holder.leftTextView = convertView.findViewById(R.id.left_tv);
                holder.rightTextView = convertView.findViewById(R.id.right_tv);
                holder.status = convertView.findViewById(R.id.status);
                holder.menu = convertView.findViewById(R.id.menu);
            }
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            // A recycled view carries the Holder set as its tag when it was created, so the
            // findViewById lookups are not repeated.
            holder = (Holder) convertView.getTag();
        }

        bindView(position, convertView, parent, holder);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, datas);
        }
    }

    /**
     * Holds the widget fields for all four layouts together; which fields are set depends on the
     * row's view type.
     */
    public static class Holder {
        public WaterMarkLinearLayout waterLayout;
        public TextView time;
        public RoundedImageView icon;
        public TextView title;
        public ImageView image;
        public TextView content;
        public LinearLayout formLayout;
        public View topLayout;
        public TextView rich;
        public LinearLayout otherLayout;
        public TextView leftTextView;
        public TextView rightTextView;
        public TextView type;
        public View divider;
        public TextView status;
        public TextView menu;
        public TextView date;
    }

}
