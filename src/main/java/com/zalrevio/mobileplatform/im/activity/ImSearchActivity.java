/*
 * Searches the text messages of one IM conversation and lists the matches, newest first. The
 * conversation is looked up from the discussion id in the "discussGroupInfo" intent extra. Each
 * edit of the header search box starts a background thread that pages through the local message
 * database 20 at a time until a page comes back empty. The result is posted to the UI thread,
 * where it is dropped if a newer search has started or the box has been cleared. Tip and share
 * messages are filtered out, and the adapter switches between INIT, LOADING, NORMAL and EMPTY
 * views. Tapping a result tells every registered listener to seek to that message and reopens the
 * conversation screen.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.ClearEdit;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImSearchActivity extends SoftBaseActivity {
    private MultiStateListView searchList;
    private MyAdapter adapter;
    private ClearEdit searchEditText;
    private EMConversation conversation;
    private DiscussGroupInfo discussGroupInfo;
    /**
     * Latest trimmed search text. The result callback reads it to ignore results that arrive after
     * the box was cleared, and the empty view puts it in its "no result" text.
     */
    private String keyWord = "";
    /**
     * Size of each database page. It does not limit the results, because the search loop keeps
     * requesting pages until one comes back empty.
     */
    private final int PAGE_COUNT = 20;
    /**
     * Start time in milliseconds of the most recent search, or -1 before any search has run.
     */
    private volatile long searchTime = -1;
    private TimeComparator timeComparator;

    /**
     * Orders messages newest first. For example, messages at times 100 and 200 sort as 200, 100;
     * Long.compare avoids the overflow risk of subtracting the two times.
     */
    class TimeComparator implements Comparator<EMMessage> {

        @Override
        public int compare(EMMessage lhs, EMMessage rhs) {
            //降序
            return Long.compare(rhs.getMsgTime(), lhs.getMsgTime());
        }
    }

    /**
     * Backing list for the adapter. It is cleared and refilled only inside the UI-thread result
     * callback.
     */
    ArrayList<EMMessage> data;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_im_search);
        // Runs before initView so that data and the conversation exist before the adapter and the
        // listeners use them.
        initData();
        initView();
    }

    private void initView() {
        getHeadView().setSearchEditVisibility(View.VISIBLE);
        searchEditText = getHeadView().getClearEdit();
        searchEditText.setRightIconMode(ClearEdit.RightIconMode.CLEAR.value);
        searchEditText.setEtFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input count as empty, which returns the list to
                // its INIT view.
                String content = s.toString().trim();
                keyWord = content;
                if (TextUtils.isEmpty(content)) {
                    adapter.setState(MultiStateListView.State.INIT);
                } else {
                    // Shows the loading view only when no results are on screen, so an existing
                    // result list stays visible while a newer search runs.
                    if (adapter.getState() != MultiStateListView.State.NORMAL) {
                        adapter.setState(MultiStateListView.State.LOADING);
                    }
                    searchMessageFromDB(content, new SearchMessageCallBack() {
                        @Override
                        public void onResult(final long startSearchTime, final long endSearchTime, final List<EMMessage> msgList) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops stale results. Example: a search for "a" starts at
                                    // 1000 and one for "ab" at 1200; when the "a" result arrives,
                                    // searchTime is 1200 > 1000, so it is ignored. A result that
                                    // arrives after the box was cleared is also ignored, which
                                    // keeps the INIT view.
                                    if (searchTime > startSearchTime || TextUtils.isEmpty(keyWord)) {
                                        return;
                                    }
                                    data.clear();
                                    for (EMMessage emMessage : msgList) {
                                        if (emMessage == null) {
                                            continue;
                                        }
                                        // Messages carrying either flag are left out. Messages
                                        // without the attributes default to false and are kept.
                                        boolean isTipMsg = emMessage.getBooleanAttribute("MYSOFT_TIP_MSG", false);
                                        boolean isShareMsg = emMessage.getBooleanAttribute("MYSOFT_SHARE_MSG", false);
                                        if (!isTipMsg && !isShareMsg) {
                                            data.add(emMessage);
                                        }
                                    }
                                    // EMPTY can follow even when the database returned matches, if
                                    // every match was a tip or share message.
                                    if (ListUtil.isEmpty(data)) {
                                        adapter.setState(MultiStateListView.State.EMPTY);
                                    } else {
                                        adapter.setState(MultiStateListView.State.NORMAL);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        searchList = (MultiStateListView) findViewById(R.id.searchList);
        adapter = new MyAdapter();
        adapter.setState(MultiStateListView.State.INIT);
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only in the NORMAL state do rows map to entries of data; in the other states the
                // list shows an init, loading or empty view instead.
                if (adapter.getState() == MultiStateListView.State.NORMAL && ListUtil.isNotOutOfBounds(data, position)) {
                    EMMessage message = data.get(position);

                    if (message != null && conversation != null) {
                        // Each registered listener gets the message id before the conversation
                        // screen opens; null entries are skipped.
                        for (ImEventListener listener : ImHelper.getInstance().imEventListener) {
                            if (listener != null) {
                                listener.onSeekToMsg(message.getMsgId());
                            }
                        }
                        Intent intent = new Intent(ImSearchActivity.this, ConversationActivity.class);
                        intent.putExtra("sessionId", conversation.conversationId());
                        intent.putExtra("chatType", EaseCommonUtils
                                .conversationTypeToChatType(conversation.getType()));
                        // The title is empty when no group info was passed in; the group info
                        // bundle is attached under "data" only when it exists.
                        intent.putExtra("title", discussGroupInfo == null ? "" : discussGroupInfo.getDiscussionGroupName());
                        if (discussGroupInfo != null) {
                            Bundle bd = new Bundle();
                            bd.putParcelable("discussGroupInfo", discussGroupInfo);
                            intent.putExtra("data", bd);
                        }
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initData() {
        timeComparator = new TimeComparator();
        data = new ArrayList<>();
        Intent intent = getIntent();
        // Without an intent, conversation stays null. The search thread then returns an empty list
        // and clicks do nothing.
        if (intent == null) {
            return;
        }
        discussGroupInfo = intent.getParcelableExtra("discussGroupInfo");
        // The conversation is looked up only when the IM API reports it is available; otherwise it
        // stays null.
        if (ImHelper.checkApiAvailable()) {
            conversation = EMClient.getInstance().chatManager()
                    .getConversation(discussGroupInfo.getDiscussionId());
        }
    }

    class Holder {
        public RoundedImageView msgIcon;
        public TextView title;
        public TextView description;
        public View divider;
    }

    /**
     * Adapter for the search results. Its row count comes from data, and its init view and empty
     * view are bound by the methods below.
     */
    class MyAdapter extends MultiStateAdapter {

        @Override
        public int getMSCount() {
            return data.size();
        }

        @Override
        public Object getMSItem(int i) {
            // Returns the position rather than the message; the click handler and getMSView read
            // data directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getMSView(int position, View convertView, ViewGroup parent) {
            Holder vh;
            // Standard view-holder reuse: inflate and cache the child views once, then read them
            // back from the tag on recycled rows.
            if (convertView == null) {
                vh = new Holder();
                convertView = LayoutInflater.from(ImSearchActivity.this).inflate(R.layout.view_work_list_v3_item, parent, false);
                vh.msgIcon = (RoundedImageView) convertView.findViewById(R.id.msgIcon);
                vh.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
                vh.description = (TextView) convertView.findViewById(R.id.description);
                vh.divider = convertView.findViewById(com.huawei.updatesdk.R.id.divider);
                convertView.setTag(vh);
            } else {
                vh = (Holder) convertView.getTag();
            }
            if (vh != null && ListUtil.isNotOutOfBounds(data, position)) {
                EMMessage emMessage = data.get(position);

                // Avatar order: a network image when the user has an avatar URL, otherwise a
                // drawable built from the nickname's full pinyin, otherwise the error avatar. The
                // title falls back to the raw sender id when no user info is found.
                final EaseUser easeUser = EaseUserUtils.getUserInfo(emMessage.getFrom());
                if (easeUser != null) {
                    if (!TextUtils.isEmpty(easeUser.getAvatar())) {
                        MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, vh.msgIcon, easeUser.getAvatar(), 0, false);
                    } else if (!TextUtils.isEmpty(easeUser.getNickname())) {
                        vh.msgIcon.setImageResource(R.drawable.avatar_default);
                        String name = PinYinUtil.getInstance().getFullPinYin(easeUser.getNickname());
                        Drawable drawable = DrawableUtil.getDefaultIconDrawable(name);
                        ViewUtil.setBackground(vh.msgIcon, drawable);
                    } else {
                        vh.msgIcon.setImageResource(R.drawable.avatar_error);
                    }
                    vh.title.setText(easeUser.getNickname());
                } else {
                    vh.msgIcon.setImageResource(R.drawable.avatar_error);
                    vh.title.setText(emMessage.getFrom());
                }
                // Converts the message to a text digest first, then turns emoji codes in it into
                // image spans.
                String digest = EaseCommonUtils.getMessageDigest(emMessage, ImSearchActivity.this);
                Spannable span = EaseSmileUtils.getSmiledText(ImSearchActivity.this, digest);
                vh.description.setText(span, TextView.BufferType.SPANNABLE);
                // The last row hides its divider so no line is drawn below the final result.
                if (position == data.size() - 1) {
                    vh.divider.setVisibility(View.GONE);
                } else {
                    vh.divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public void bindInitView(View initView) {
            TextView pic = (TextView) initView.findViewById(R.id.pic);
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtil.hideSoftKeyboard(ImSearchActivity.this);
                    Intent intent = new Intent(ImSearchActivity.this, ImImageSearchActivity.class);
                    intent.putExtra("discussGroupInfo", discussGroupInfo);
                    startActivity(intent);
                }
            });
            TextView link = (TextView) initView.findViewById(R.id.link);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtil.hideSoftKeyboard(ImSearchActivity.this);
                    Intent intent = new Intent(ImSearchActivity.this, ImLinkSearchActivity.class);
                    intent.putExtra("discussGroupInfo", discussGroupInfo);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void bindEmptyView(View emptyView) {
            TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyText);
            // The keyword is inserted into the no-result string. The color code hard-coded in that
            // string is then swapped for the theme's primary color before the text is parsed as
            // HTML.
            String contentSource = getString(R.string.search_no_result, keyWord);
            String contentSource1 = contentSource.replace("#229aff", ThemeUtils.getInstance().getPrimaryColor());
            emptyText.setText(Html.fromHtml(contentSource1));
        }
    }

    /**
     * Called on the worker thread, not the UI thread, so implementations must post any view
     * changes, as the one in initView does with runOnUiThread.
     */
    private interface SearchMessageCallBack {
        void onResult(long startSearchTime, long endSearchTime, List<EMMessage> messages);
    }

    private void searchMessageFromDB(final String s, final SearchMessageCallBack callBack) {
        final long start = System.currentTimeMillis();
        // Written on the calling thread before the query starts. The UI thread compares it
        // against each result's start time to discard stale searches.
        searchTime = start;
        // A new thread starts for every search and earlier threads are not stopped; their stale
        // results are filtered out by the callback instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<EMMessage> list = new ArrayList<>();
                if (ImHelper.checkApiAvailable() && conversation != null) {
                    // -1 starts the search from the newest message. Each later page starts from
                    // the oldest time in the previous page and reads further back (UP).
                    long time = -1;
                    while (true) {
                        LogUtil.i("searchMessageFromDB", "searchWord=" + s + " time=" + time);
                        List<EMMessage> tmpList = conversation.searchMsgFromDB(s, time, PAGE_COUNT, "", EMConversation.EMSearchDirection.UP);
                        if (!ListUtil.isEmpty(tmpList)) {
                            //降序，新消息往前
                            Collections.sort(tmpList, timeComparator);
                            time = tmpList.get(tmpList.size() - 1).getMsgTime();
                            list.addAll(tmpList);
                        }
                        // The only exit from the loop is the first empty page.
                        if (ListUtil.isEmpty(tmpList)) {
                            break;
                        }
                    }
                }
                long end = System.currentTimeMillis();
                // The callback still runs with an empty list when the API is unavailable or there
                // is no conversation, so the UI leaves its loading state.
                if (callBack != null) {
                    callBack.onResult(start, end, list);
                }
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {

    }
}
