/*
 * Lists the shared-link messages of one chat conversation, grouped under month headers.
 * onCreateView runs initData, then initView, then searchImageFromDB. On a background thread, that
 * search pages through the conversation's text messages in the local database and keeps the ones
 * flagged as shares. It then builds header and content beans, with an hour:minute string for each
 * content bean, and posts them to handleMessage, which swaps them into data. The adapter shows
 * each link's sender, time, title, description and icon. Tapping a link opens its URL in
 * WebAppActivity.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ImSearchBean;
import com.zalrevio.mobileplatform.im.entity.ImSearchType;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 聊天内搜索：链接
 */
public class ImLinkSearchActivity extends SoftBaseActivity {

    /**
     * Page size for each searchMsgFromDB call; paging continues until a call returns no messages.
     */
    private final int PAGE_COUNT = 20;
    /**
     * The Message.what value the search thread posts and handleMessage checks for.
     */
    private final int SEARCH_LINK_FINISH = 1;

    private DiscussGroupInfo discussGroupInfo;
    private EMConversation conversation;

    private RecyclerView recyclerView;
    private TextView emptyView;


    /**
     * Flat adapter list in which SELECTION beans hold a month label and CONTENT beans hold the
     * share message together with its hm time string.
     */
    private ArrayList<ImSearchBean> data;
    /**
     * Sorts each fetched page newest first, so the last element is the oldest and gives the start
     * time for the next page.
     */
    private TimeComparator timeComparator;
    private MyAdapter adapter;

    @Override
    public void handleMessage(Message msg) {
        // The dialog is hidden for every message, before what is checked.
        hideProgressDialog();
        if (msg.what == SEARCH_LINK_FINISH) {
            if (msg != null && msg.obj != null && adapter != null) {
                data.clear();
                // The posted list replaces the current contents.
                data.addAll((ArrayList<ImSearchBean>) msg.obj);
                if (!ListUtil.isEmpty(data)) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    // Jumps to the last item once data is filled.
                    recyclerView.scrollToPosition(data.size() - 1);
                } else {
                    // No matching messages hides the list and shows the empty view.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_im_link_search);
        // initData must create data and timeComparator before the search thread uses them, and
        // initView must create the adapter or handleMessage drops the result.
        initData();
        initView();
        searchImageFromDB();
    }

    private void initData() {
        data = new ArrayList<>();
        timeComparator = new TimeComparator();
        Intent startIntent = getIntent();
        if (startIntent != null) {
            discussGroupInfo = startIntent.getParcelableExtra("discussGroupInfo");
            if (ImHelper.checkApiAvailable()) {
                // conversation stays null if the start intent is missing or the API check fails.
                conversation = EMClient.getInstance().chatManager().getConversation(discussGroupInfo.getDiscussionId());
            }
        }
    }

    private void searchImageFromDB() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
                List<EMMessage> searchMsgs = new ArrayList<>();

                // Without the API or a conversation, searchMsgs stays empty, so an empty list is
                // posted and the empty view is shown.
                if (ImHelper.checkApiAvailable() && conversation != null) {
                    // The first query starts from -1; every later query starts from the oldest
                    // time in the previous page.
                    long startTime = -1;
                    List<EMMessage> msgs;
                    do{
                        msgs = conversation.searchMsgFromDB(EMMessage.Type.TXT, startTime, PAGE_COUNT, "", EMConversation.EMSearchDirection.UP);
                        if (!ListUtil.isEmpty(msgs)) {
                            // Sorting newest first puts the page's oldest message last, and its
                            // time becomes the next startTime.
                            Collections.sort(msgs, timeComparator);
                            startTime = msgs.get(msgs.size() - 1).getMsgTime();

                            for (EMMessage msg : msgs) {
                                // Keeps only messages whose boolean attribute MYSOFT_SHARE_MSG is
                                // true; messages without the attribute count as false.
                                if (msg != null && msg.getBooleanAttribute("MYSOFT_SHARE_MSG", false)) {
                                    searchMsgs.add(msg);
                                }
                            }
                        }
                    }while(!ListUtil.isEmpty(msgs));
                }


                ArrayList<ImSearchBean> dataList = new ArrayList<>();
                for (EMMessage msg : searchMsgs) {
                    Date date = new Date(msg.getMsgTime());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;


                    // Each month header is added once, before the first link of that month.
                    // contains relies on ImSearchBean equality.
                    ImSearchBean monthSelection = new ImSearchBean(ImSearchType.SELECTION, year + "/" + month);
                    if (!dataList.contains(monthSelection)) {
                        dataList.add(monthSelection);
                    }

                    ImSearchBean imgBean = new ImSearchBean(ImSearchType.CONTENT, msg);
                    // Hour and minute are joined without zero padding, so 9:05 becomes "9:5".
                    imgBean.hm = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                    if (!dataList.contains(imgBean)) {
                        dataList.add(imgBean);
                    }
                }
                // obtainMessage carries dataList as obj, which handleMessage casts back to a list.
                mHandler.sendMessage(mHandler.obtainMessage(SEARCH_LINK_FINISH, dataList));
            }
        }).start();
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.link);

        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }


    class TimeComparator implements Comparator<EMMessage> {

        @Override
        public int compare(EMMessage lsh, EMMessage rhs) {
            // Arguments are swapped to sort descending: times 100 and 200 order as 200, then 100.
            return Long.compare(rhs.getMsgTime(), lsh.getMsgTime());
        }

    }

    /**
     * Only label is set for header rows. The remaining fields are set only for link rows, and each
     * field not looked up for a row's type stays null.
     */
    class Holder extends RecyclerView.ViewHolder {
        public TextView label;

        public CircularImageView avatar;
        public TextView name;
        public TextView time;

        public TextView title;
        public RoundedImageView icon;
        public TextView description;

        public View divider;

        public Holder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        private void initView(View itemView, int viewType) {
            if (viewType == ImSearchType.SELECTION.value()) {
                label = itemView.findViewById(R.id.label);
            } else if (viewType == ImSearchType.CONTENT.value()) {
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
                time = itemView.findViewById(R.id.time);

                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);


                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    class MyAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemViewType(int position) {
            // A position outside data falls back to the header type.
            if (ListUtil.isNotOutOfBounds(data, position)) {
                return data.get(position).itemType.value();
            }
            return ImSearchType.SELECTION.value();
        }


        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ImSearchType.SELECTION.value()) {
                view = LayoutInflater.from(ImLinkSearchActivity.this).inflate(R.layout.view_im_image_search_selection, parent, false);
            } else if (viewType == ImSearchType.CONTENT.value()) {
                view = LayoutInflater.from(ImLinkSearchActivity.this).inflate(R.layout.view_im_link_search_link, parent, false);
            }
            return new Holder(view, viewType);
        }




        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if (holder != null && ListUtil.isNotOutOfBounds(data, position)) {
                final ImSearchBean bean = data.get(position);
                // Header beans hold their label text in data; every other bean is treated as a
                // link.
                if (bean.itemType == ImSearchType.SELECTION) {
                    holder.label.setText((String) bean.data);
                } else {
                    EMMessage msg = (EMMessage) bean.data;
                    if (msg != null) {
                        // Sender details are looked up by the message's from id.
                        final EaseUser easeUser = EaseUserUtils.getUserInfo(msg.getFrom());
                        String avatarUrl = easeUser.getAvatar();
                        // The avatar falls back in three steps: an image loaded from the avatar
                        // URL; otherwise a background drawn from the nickname's full pinyin, with
                        // the default avatar on top; otherwise an error avatar.
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder.avatar, easeUser.getAvatar(), 0.0f, false);
                        } else if (!TextUtils.isEmpty(easeUser.getNickname())) {
                            String headImgStr = PinYinUtil.getInstance().getFullPinYin(easeUser.getNickname());
                            Drawable backDrawable = DrawableUtil.getDefaultIconDrawable(headImgStr);
                            ViewUtil.setBackground(holder.avatar, backDrawable);
                            holder.avatar.setImageResource(R.drawable.avatar_default);
                        } else {        ///找不到用户信息
                            holder.avatar.setVisibility(View.VISIBLE);
                            holder.avatar.setImageResource(R.drawable.avatar_error);
                        }

                        holder.name.setText(easeUser.getNickname());
                        holder.time.setText(bean.hm);

                        // Share details come from message attributes and default to an empty
                        // string when missing.
                        String shareTitle = msg.getStringAttribute("MYSOFT_SHARE_MSG_TITLE", "");
                        String shareDescriptor = msg.getStringAttribute("MYSOFT_SHARE_MSG_DESCR", "");
                        final String openUrl = msg.getStringAttribute("MYSOFT_SHARE_MSG_OPEN_URL", "");
                        String iconUrl = msg.getStringAttribute("MYSOFT_SHARE_MSG_ICON", "");

                        MyAppUtil.displayImageView(R.drawable.im_share_icon_default, R.drawable.im_share_icon_default, holder.icon, iconUrl, 0.0f, false);
                        holder.title.setText(shareTitle);
                        holder.description.setText(shareDescriptor);

                        // The divider is hidden under the last link of each month group.
                        if (isSelectionBottom(position)) {
                            holder.divider.setVisibility(View.GONE);
                        } else {
                            holder.divider.setVisibility(View.VISIBLE);
                        }

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The source passed to the web page is the sender's nickname and
                                // the group name joined by "|".
                                String source = easeUser.getNickname() + "|" + discussGroupInfo.getDiscussionGroupName();
                                JumpParam jumpParam = new JumpParam(ImLinkSearchActivity.this, openUrl);
                                jumpParam.setShareType(ShareType.ALL.value());
                                jumpParam.setSource(source);
                                WebAppActivity.jumpToWebPage(jumpParam);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty data list reports zero items.
            if (ListUtil.isEmpty(data)) {
                return 0;
            }
            return data.size();
        }

         private boolean isSelectionBottom(int position) {
            // The last item always counts as a group bottom. Otherwise a link counts as one when
            // the next item is a header. For [header, link, link, header, link], positions 2 and 4
            // return true and position 1 returns false.
            if (position == data.size() - 1) {
                return true;
            } else if (ListUtil.isNotOutOfBounds(data, position)) {
                ImSearchBean bean = data.get(position);
                if (position + 1 < data.size()) {
                    ImSearchBean bean2 = data.get(position + 1);
                    if (bean != null && bean2 != null && bean.itemType == ImSearchType.CONTENT && bean.itemType != bean2.itemType) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
