/*
 * Feeds a RecyclerView on a conversation detail screen that puts member rows and settings rows in
 * one list of DetailUserInfo. A settings row is a synthetic entry whose imUserId holds an ItemMenu
 * value. stringToInt turns that value into the view type, which chooses both the layout and the
 * views the holder looks up. Which settings rows appear depends on whether the owner matches the
 * current user and on ImHelper's IM and associate-work switches. All row binding is handed to an
 * external IbinderViewListener.
 */
package com.zalrevio.mobileplatform.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class ConversationDetailAdapter extends RecyclerView.Adapter<ConversationDetailAdapter.ConversationInfoHolder> {

    private Context context;

    private LayoutInflater inflater;
    private ArrayList<DetailUserInfo> datas;
    public IbinderViewListener mIbinderViewListener;

    /**
     * Appends the settings rows to the given list itself. The constructor adds no ADD or REMOVE
     * entries; only setData adds those.
     */
    public ConversationDetailAdapter(Context context, ArrayList<DetailUserInfo> datas, String owner) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.datas = datas != null ? datas : new ArrayList<DetailUserInfo>();
        addMenuToRecyclerView(this.datas, owner);
    }

    /**
     * Mutates the passed list. Members come first, then ADD, then REMOVE for the owner, then the
     * settings rows.
     */
    public void setData(ArrayList<DetailUserInfo> datas, String owner) {
        this.datas = datas != null ? datas : new ArrayList<DetailUserInfo>();
        addMenuData(owner);
        addMenuToRecyclerView(this.datas, owner);
        notifyDataSetChanged();
    }

    /**
     * ADD is always appended. REMOVE is appended only when the owner id equals the current user's
     * id, ignoring case.
     */
    private void addMenuData(String owner) {
        if (datas == null) {
            datas = new ArrayList<>();
        }

        DetailUserInfo add = new DetailUserInfo();
        add.imUserId = ItemMenu.ADD.value();
        datas.add(add);

        if(StringUtils.getNoneNullString(owner).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
            DetailUserInfo remove = new DetailUserInfo();
            remove.imUserId = ItemMenu.REMOVE.value();
            datas.add(remove);
        }
    }

    /**
     * Appends settings rows separated by dividers, reusing the one divider1 object at each divider
     * slot. For an owner with both switches on, 14 entries are added: divider, group_name,
     * group_manage, divider, stick_top, divider, associate_work_topic, divider, search, divider,
     * clear_record, divider, delete_exit, divider. For a non-owner with IM on, 9 entries are
     * added, starting at stick_top.
     */
    private void addMenuToRecyclerView(ArrayList<DetailUserInfo> personList, String owner) {
        if(personList != null) {
            DetailUserInfo divider1 = new DetailUserInfo();
            divider1.imUserId = ConversationDetailAdapter.ItemMenu.DIVIDER.value();
            if (StringUtils.getNoneNullString(owner).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                personList.add(divider1);
                DetailUserInfo groupName = new DetailUserInfo();
                groupName.imUserId = ConversationDetailAdapter.ItemMenu.GROUP_NAME.value();
                personList.add(groupName);
                DetailUserInfo groupManage = new DetailUserInfo();
                groupManage.imUserId = ConversationDetailAdapter.ItemMenu.GROUP_MANAGE.value();
                personList.add(groupManage);
            }

            personList.add(divider1);
            DetailUserInfo stickTop = new DetailUserInfo();
            stickTop.imUserId = ConversationDetailAdapter.ItemMenu.STICK_TOP.value();
            personList.add(stickTop);

            //相关工作话题,需开启IM与关联工作,且当前用户为群主
            if(ImHelper.enableIM() && ImHelper.enableAssociateWork() && StringUtils.getNoneNullString(owner).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)){
                personList.add(divider1);
                DetailUserInfo asscWork = new DetailUserInfo();
                asscWork.imUserId = ConversationDetailAdapter.ItemMenu.ASSOCIATE_WORK_TOPIC.value();
                personList.add(asscWork);
            }

            personList.add(divider1);
            DetailUserInfo searchRecord = new DetailUserInfo();
            searchRecord.imUserId = ConversationDetailAdapter.ItemMenu.SEARCH.value();
            personList.add(searchRecord);

            //清除聊天记录,仅在开启IM时显示
            if(ImHelper.enableIM()){
                personList.add(divider1);
                DetailUserInfo clearRecord = new DetailUserInfo();
                clearRecord.imUserId = ConversationDetailAdapter.ItemMenu.CLEAR_RECORD.value();
                personList.add(clearRecord);
            }
            personList.add(divider1);
            DetailUserInfo delete = new DetailUserInfo();
            delete.imUserId = ConversationDetailAdapter.ItemMenu.DELETE_EXIT.value();
            personList.add(delete);
            personList.add(divider1);
        }
    }

    public void setIbinderViewListener(IbinderViewListener mIbinderViewListener) {
        this.mIbinderViewListener = mIbinderViewListener;
    }

    @Override
    public int getItemCount() {
        return ListUtil.isEmpty(datas) ? 0 : datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position falls back to PERSON's type code, 0.
        return ListUtil.isNotOutOfBounds(datas, position) ? ItemMenu.stringToInt(datas.get(position).imUserId) : ItemMenu.stringToInt(ItemMenu.PERSON.value());
    }

    @Override
    public ConversationInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // All seven settings types share the preference row layout, a divider gets the grey
        // background layout, and anything else, such as members, ADD or REMOVE, gets the person
        // item layout.
        if (viewType == ItemMenu.stringToInt(ItemMenu.GROUP_NAME.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.ASSOCIATE_WORK_TOPIC.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.CLEAR_RECORD.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.GROUP_MANAGE.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.STICK_TOP.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.DELETE_EXIT.value())
                || viewType == ItemMenu.stringToInt(ItemMenu.SEARCH.value())){
            view = inflater.inflate(R.layout.preference_top_bottom_item, parent, false);
        } else if(viewType == ItemMenu.stringToInt(ItemMenu.DIVIDER.value())){
            view = inflater.inflate(R.layout.view_gray_bg, parent, false);
        } else {
            view = inflater.inflate(R.layout.view_conversation_info_list_person_item, parent, false);
        }
        ConversationInfoHolder holder = new ConversationInfoHolder(view, viewType);
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so an id changes whenever a row moves.
        return position;
    }

    @Override
    public void onBindViewHolder(ConversationInfoHolder holder, int position) {
        // Without a listener, rows are shown with their layout but no data.
        bindView(holder, datas, position);
    }

    private void bindView(ConversationInfoHolder holder, ArrayList<DetailUserInfo> datas, int position) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(holder, datas, position);
        }
    }

    public static class ConversationInfoHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatar;
        public TextView name;
        public ImageView iconProtect;
        public ImageView expandImage;
        public TextView title;
        public TextView right_label;
        public View top_divider;
        public View bottom_divider;

        /**
         * Only the fields that match this holder's view type are looked up. The rest stay null, so
         * a binder must check the type before using them.
         */
        public ConversationInfoHolder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        private void initView(View view, int viewType) {
            if (viewType == ItemMenu.stringToInt(ItemMenu.GROUP_NAME.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.ASSOCIATE_WORK_TOPIC.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.CLEAR_RECORD.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.GROUP_MANAGE.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.STICK_TOP.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.DELETE_EXIT.value())
                    || viewType == ItemMenu.stringToInt(ItemMenu.SEARCH.value())){
                title = (TextView)view.findViewById(R.id.title);
                right_label = (TextView)view.findViewById(R.id.right_label);
                top_divider = view.findViewById(R.id.top_divider);
                bottom_divider = view.findViewById(R.id.bottom_divider);
                expandImage = (ImageView)view.findViewById(R.id.expandImage);
                iconProtect = (ImageView)view.findViewById(R.id.icon_protect);
            } else if(viewType == ItemMenu.stringToInt(ItemMenu.DIVIDER.value())) {
                // 分隔线无需绑定控件
            } else {
                avatar = (CircularImageView) view.findViewById(R.id.avatar);
                name = (TextView) view.findViewById(R.id.name);
            }
        }
    }

    public interface IbinderViewListener {
        void onBinderView(ConversationInfoHolder holder, ArrayList<DetailUserInfo> datas, int position);
    }

    /**
     * The string values are the imUserId markers placed on synthetic rows. PERSON's empty value
     * stands for real members.
     */
    public enum ItemMenu {
        PERSON(""),
        ADD("add"),
        REMOVE("remove"),
        DIVIDER("divider"),
        GROUP_NAME("group_name"),
        ASSOCIATE_WORK_TOPIC("associate_work_topic"),
        CLEAR_RECORD("clear_record"),
        GROUP_MANAGE("group_manage"),
        STICK_TOP("stick_top"),
        DELETE_EXIT("delete_exit"),
        SEARCH("search");

        public String value = "";

        ItemMenu(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * Compares case-insensitively and returns codes 1 to 10 for the menu values, in
         * declaration order from ADD to SEARCH. For example, "Search" gives 10. Any value that
         * matches none of them, including a member's real id, gives 0, the PERSON type.
         */
        public static int stringToInt(String value) {
            if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.ADD.value())) {
                return 1;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.REMOVE.value())) {
                return 2;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.DIVIDER.value())) {
                return 3;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.GROUP_NAME.value())) {
                return 4;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.ASSOCIATE_WORK_TOPIC.value())) {
                return 5;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.CLEAR_RECORD.value())) {
                return 6;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.GROUP_MANAGE.value())) {
                return 7;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.STICK_TOP.value())) {
                return 8;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.DELETE_EXIT.value())) {
                return 9;
            } else if (StringUtils.getNoneNullString(value).equalsIgnoreCase(ItemMenu.SEARCH.value())) {
                return 10;
            } else {
                return 0;
            }
        }
    }
}
