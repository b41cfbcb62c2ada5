/*
 * Builds the member picker for a new discussion. The screen is one RecyclerView whose rows are
 * past discussions, a contact-category row, and optional members grouped under select-all rows.
 * The DiscussGroupInfo comes in through the intent. It drives two loads: buildDataAsync posts
 * BUILD_DATA and getAllDiscuss posts GET_ALL_DISCUSS_SUCCESS. handleMessage merges both into the
 * shared viewData list in whichever order they arrive. Picking members only changes CHHelper's
 * chosen set. onChoosePerChange then copies that set back into the rows' select flags. Confirm
 * either opens DiscussTypeActivity or creates the discussion directly.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.adapter.MultiAdapter;
import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.cordova.MContact.CHHelper;

public class CreateDiscussActivity extends SoftBaseActivity {
    /**
     * Codes for mHandler messages. GET_ALL_DISCUSS_FAIL has no case of its own, so it reaches the
     * default branch, where only the progress dialog is hidden.
     */
    public static final int CREATE_DISCUSS_SUCCESS = 292;
    public static final int GET_ALL_DISCUSS_SUCCESS = 293;
    public static final int GET_ALL_DISCUSS_FAIL = 294;
    public static final int BUILD_DATA = 295;
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to MultiAdapter, so it is only ever changed in place
     * (clear/addAll), never reassigned. After both loads the order is: history rows,
     * contact-category row, then member rows.
     */
    private ArrayList<ItemBean> viewData = new ArrayList<>();
    private DiscussGroupInfo discussGroupInfo;
    private CHParam chParam;
    private MultiAdapter adapter;
    /**
     * Held by both list-rewriting cases in handleMessage, so one rewrite of viewData never
     * overlaps the other.
     */
    private Object lock = new Object();
    /**
     * Binds a row according to its ItemBean.type. Rows of an unknown type, null holders,
     * out-of-range positions and null items are left untouched.
     */
    private MultiAdapter.BindViewListener bindViewListener = new MultiAdapter.BindViewListener() {
        @Override
        public void bindView(MultiAdapter.Holder _holder, final int position) {
            if (_holder == null || !ListUtil.isNotOutOfBounds(viewData, position)) {
                return;
            }
            final ItemBean itemBean = viewData.get(position);
            if (itemBean == null) {
                return;
            }
            if (itemBean.type == DataType.ALL_SELECT.value()) {
                // For ALL_SELECT rows, data holds a Boolean. refreshOptionalMemberState writes it
                // as the AND of the select flags of the person rows that follow.
                final boolean allSelect = (boolean) itemBean.data;
                if (allSelect) {
                    _holder.allSelectIcon.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                } else {
                    Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                    drawable.setTint(Color.GRAY);
                    _holder.allSelectIcon.setBackground(drawable);
                }
                ViewUtil.enlargeClickRect(_holder.allSelectIcon);
                _holder.allSelectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // allSelect was captured at bind time. The loop covers only the contiguous
                        // PERSON rows after this header and stops at the next non-person row. For
                        // example, in [ALL_SELECT, P1, P2, ALL_SELECT, P3], tapping index 0
                        // changes P1 and P2 only.
                        boolean newSelect = !allSelect;
                        itemBean.data = newSelect;
                        for (int i = position + 1; i < viewData.size(); i++) {
                            ItemBean temp = viewData.get(i);
                            if (temp == null) {
                                continue;
                            }
                            if (temp.type != DataType.PERSON.value()) {
                                break;
                            }
                            DetailUserInfo userInfo = (DetailUserInfo) temp.data;
                            // Looked up before the branch, but only the removal path uses it.
                            SubContact subContact = CHHelper.containSubContact(userInfo);
                            if (newSelect) {
                                CHHelper.addChoose(ImHelper.generateSubContact(userInfo), false);
                            } else {
                                CHHelper.removeChoose(subContact, false);
                            }
                        }
                        // A single CHOOSE_PER_CHANGE notification is sent after the whole loop,
                        // not one per member.
                        getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
                    }
                });
                _holder.allSelectText.setText(StringUtils.getNoneNullString(itemBean.groupName));
            } else if (itemBean.type == DataType.PERSON.value()) {
                // Holders are recycled, so icon, name and check mark are cleared first. A row with
                // null user data then stays blank instead of showing a previous user.
                ViewUtil.setBackground(_holder.icon, null);
                _holder.name.setText("");
                ViewUtil.setBackground(_holder.select, null);
                final DetailUserInfo detailUserInfo = (DetailUserInfo) itemBean.data;
                if (detailUserInfo == null) {
                    return;
                }
                setUserInfo(_holder, detailUserInfo);
                // The check mark reflects the select flag that refreshOptionalMemberState
                // recomputed. The click below only updates CHHelper and never touches the flag
                // directly.
                if (detailUserInfo.select) {
                    _holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                } else {
                    Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                    drawable.setTint(Color.GRAY);
                    _holder.select.setBackground(drawable);
                }
                _holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SubContact subContact = CHHelper.containSubContact(detailUserInfo);
                        if (detailUserInfo.select) {
                            CHHelper.removeChoose(subContact);
                        } else {
                            CHHelper.addChoose(ImHelper.generateSubContact(detailUserInfo));
                        }
                    }
                });
            } else if (itemBean.type == DataType.HISTORY_DISCUSS.value()) {
                // History rows carry a DiscussGroupInfo. Tapping one opens that existing
                // conversation with type 2 and closes this picker.
                final DiscussGroupInfo tempDiscuss = (DiscussGroupInfo) itemBean.data;
                if (tempDiscuss != null) {
                    _holder.historyDiscussName.setText(StringUtils.getNoneNullString(tempDiscuss.getDiscussionGroupName()));
                    if (ListUtil.isEmpty(tempDiscuss.getJoinedMember())) {
                        _holder.historyDiscussCount.setText("");
                    } else {
                        _holder.historyDiscussCount.setText(
                                getString(R.string.im_create_discuss_count
                                        , tempDiscuss.getJoinedMember().size() + ""));
                    }
                }
                _holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tempDiscuss != null) {
                            ImHelper.startConversationActivity(CreateDiscussActivity.this
                                    , tempDiscuss.getDiscussionId(), tempDiscuss.getDiscussionGroupName()
                                    , 2);
                            finish();
                        }
                    }
                });
            } else if (itemBean.type == DataType.HISTORY_DISCUSS_CATEGORY.value()) {
                // Category header rows carry their caption as a String in data.
                String data = (String) itemBean.data;
                _holder.historyDiscussCategoryName.setText(data);
            } else if (itemBean.type == DataType.CONTACT.value()) {
                _holder.contactCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The contact-category row opens the CHHelper chooser.
                        CHHelper.jumpToChoose();
                    }
                });
            }
        }
    };


    /**
     * Handed to CHHelper in initData. Its callbacks do nothing, and onSelect returns false.
     */
    private CHListener chListener = new CHListener() {
        @Override
        public boolean onSelect(TypeContact typeContact) {
            return false;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {

        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Runs for every message, so any spinner from showProgressDialog is dismissed whatever the
        // outcome.
        hideProgressDialog();
        switch (msg.what) {
            case CREATE_DISCUSS_SUCCESS: {
                // If no group info is held, the message is ignored and the picker stays open.
                if (discussGroupInfo == null) {
                    return;
                }
                // Stores the group info under its discussion id before opening the conversation
                // with type 2 and this info, then closes the picker.
                ImHttpService.setDiscussionGroupInfo(this, discussGroupInfo.getDiscussionId(), discussGroupInfo);
                ImHelper.startConversationActivity(this, discussGroupInfo.getDiscussionId()
                        , discussGroupInfo.getDiscussionGroupName()
                        , 2, discussGroupInfo);
                finish();
                break;
            }
            // Replaces viewData with any past discussion rows already merged, then the contact
            // category row, then the built member rows.
            case BUILD_DATA:{
                synchronized (lock) {
                    if (msg.obj == null) {
                        return;
                    }
                    try {
                        ArrayList<ItemBean> tempData = (ArrayList<ItemBean>) msg.obj;
                        // The contact-category row goes in front of the built member rows, and
                        // only when ImHelper returns one.
                        ItemBean itemBean = ImHelper.contactCategory(discussGroupInfo);
                        if (itemBean != null) {
                            tempData.add(0, itemBean);
                        }
                        // History rows already merged by GET_ALL_DISCUSS_SUCCESS are carried over,
                        // so the two loads can finish in either order without losing rows.
                        ArrayList<ItemBean> historyData = new ArrayList<>();
                        for (ItemBean temp : viewData) {
                            if (temp != null && (temp.type == DataType.HISTORY_DISCUSS.value()
                                    || temp.type == DataType.HISTORY_DISCUSS_CATEGORY.value())) {
                                historyData.add(temp);
                            }
                        }
                        tempData.addAll(0, historyData);
                        viewData.clear();
                        viewData.addAll(tempData);
                        // The redraw is triggered through the same CHOOSE_PER_CHANGE signal that
                        // selection changes use, not by notifying the adapter here.
                        getContentResolver().notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
                    }catch (Throwable e) {

                    }
                }
                break;
            }
            case GET_ALL_DISCUSS_SUCCESS: {
                synchronized (lock) {
                    if (msg.obj == null) {
                        return;
                    }
                    try {
                        // New history rows go before whatever viewData already holds. For example,
                        // if BUILD_DATA came first with [C, P1], the result is [H..., C, P1]. If
                        // it comes later, the BUILD_DATA case keeps the H rows at the front.
                        ArrayList<ItemBean> tempData = new ArrayList<>();
                        ArrayList<ItemBean> historyDiscussData = (ArrayList<ItemBean>) msg.obj;
                        if (!ListUtil.isEmpty(historyDiscussData)) {
                            tempData.addAll(historyDiscussData);
                        }
                        tempData.addAll(viewData);
                        viewData.clear();
                        viewData.addAll(tempData);
                        // Only history rows were added, so select flags need no recomputation and
                        // a plain adapter refresh is enough.
                        adapter.notifyDataSetChanged();
                    }catch (Throwable e) {

                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // initData must run first, because initView's header reads discussGroupInfo and chParam.
        // Both loads start after initView so the adapter exists when their messages arrive.
        setContentView(R.layout.activity_create_discuss_person);
        initData();
        initView();
        buildDataAsync();
        getAllDiscuss();
    }

    private void getAllDiscuss() {
        // Without group info neither load runs, and the list stays empty.
        if (discussGroupInfo == null) {
            return;
        }
        // A false return means the request was not sent. In that case a no-network toast is shown
        // instead of a spinner that nothing would hide.
        if (ImHttpService.getAllDiscussions(this, discussGroupInfo.getBusinessId(), mHandler)) {
            showProgressDialog();
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void buildDataAsync() {
        if (discussGroupInfo == null) {
            return;
        }
        // The result is posted to mHandler rather than applied in the callback, so viewData is
        // only rewritten inside handleMessage under the lock.
        ImHelper.buildOptionalMemberAsync(discussGroupInfo.getOptionalMember(), false
                , new ImHelper.OptionalMemberBuild() {
                    @Override
                    public void onResult(ArrayList<ItemBean> resultList) {
                        Message _msg = mHandler.obtainMessage(BUILD_DATA);
                        _msg.obj = resultList;
                        mHandler.sendMessage(_msg);
                    }
                });
    }

    private void initData() {
        // CHHelper is reset with releaseSource and then initialised with this activity, chParam
        // and chListener. In select mode the listener is also set once more through setCHListener.
        chParam = CHHelper.createCHParam(CH_TYPE.PLUGIN_CREATE_DISCUSS);
        CHHelper.releaseSource();
        CHHelper.init(this, chParam, chListener);
        if (chParam.isSelectMode()) {
            CHHelper.setCHListener(chListener);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The group info is read from the Bundle extra "data" under "discussGroupInfo". If
            // either is missing it stays null, which disables both loads and the search button.
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                discussGroupInfo = (DiscussGroupInfo) bundle.getParcelable("discussGroupInfo");
            }
        }
    }

    private void initView() {
        initHeadView();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new MultiAdapter(this, viewData);
        adapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(adapter);

        // choosePerLayout and choosePerConfirm are not declared in this file. Confirm passes the
        // same discussGroupInfo, possibly null, onward.
        choosePerLayout.setVisibility(View.VISIBLE);
        choosePerConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ImHelper.enableDiscussionType()){
                    // Here the info travels as a plain extra named "discussGroupInfo", which is
                    // how DiscussTypeActivity reads it. It is not wrapped in a "data" bundle.
                    startActivity(new Intent(CreateDiscussActivity.this, DiscussTypeActivity.class)
                    .putExtra("discussGroupInfo", discussGroupInfo));
                } else{
                    ImHelper.createDiscuss(CreateDiscussActivity.this, discussGroupInfo);
                }
            }
        });
        // Registered with notifyForDescendants true and unregistered in onDestroy.
        getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
    }


    /**
     * Runs on the UI thread. The avatar is chosen in this order: a non-empty URL loads a remote
     * image with the mid avatar as placeholder and error image. Otherwise a non-empty name gives a
     * background generated from the name's full pinyin plus the default avatar. If both are empty,
     * the error avatar is shown. The name text is set in every case.
     */
    private void setUserInfo(final MultiAdapter.Holder _holder, final DetailUserInfo conversationUserInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_holder == null || conversationUserInfo == null) {
                    return;
                }
                if (!TextUtils.isEmpty(conversationUserInfo.avatar)) {
                    MyAppUtil.displayImageView(R.drawable.icon_avatar_mid
                            , R.drawable.icon_avatar_mid, _holder.icon, conversationUserInfo.avatar
                            , 0
                            , false);
                }
                // 个人头像缺省
                else if (!TextUtils.isEmpty(conversationUserInfo.name)) {
                    ViewUtil.setBackground(_holder.icon
                            , DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(conversationUserInfo.name)));
                    _holder.icon.setImageResource(R.drawable.avatar_default);
                } else{
                    _holder.icon.setImageResource(R.drawable.avatar_error);
                }
                _holder.name.setText(conversationUserInfo.name);
            }
        });
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.im_choose_person);
        // Search appears only when memberFrom matches MemberFrom.any case-insensitively. It
        // launches SearchActivity with chParam under "choose_param" and request code 0x5E.
        if (discussGroupInfo != null && DiscussGroupInfo.MemberFrom.any.value().equalsIgnoreCase(discussGroupInfo.getMemberFrom())) {
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoBackground(R.drawable.icon_headview_serarch);
            setRightTwoLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CreateDiscussActivity.this, SearchActivity.class);
                    intent.putExtra("choose_param", chParam);
                    startActivityForResult(intent, 0x5E);
                }
            });
        } else{
            setRightTwoVisibility(View.GONE);
        }
    }

    /**
     * Walks viewData from the end backwards. Each PERSON row gets select set from
     * CHHelper.containInCreateDiscuss, and allSelect accumulates their AND. Reaching an ALL_SELECT
     * row writes that value and resets it to true for the group above. The walk stops at the first
     * row of another type, so the history and contact rows at the front are never visited. For
     * example, [C, A1, P(yes), P(no), A2, P(yes)] gives A2=true and A1=false, then stops at C. A
     * group with no person rows gets true.
     */
    private void refreshOptionalMemberState(ArrayList<ItemBean> data) {
        if (ListUtil.isEmpty(data)) {
            return;
        }
        boolean allSelect = true;
        for (int i = data.size() - 1; i >= 0; i--) {
            ItemBean temp = data.get(i);
            if (temp == null) {
                continue;
            }
            if (temp.type == DataType.PERSON.value()) {
                DetailUserInfo info = (DetailUserInfo) temp.data;
                if (info == null) {
                    continue;
                }
                info.select = CHHelper.containInCreateDiscuss(info);
                // Equivalent to allSelect && info.select: once false, it stays false until the
                // next ALL_SELECT reset.
                allSelect = allSelect ? allSelect && info.select : false;
            } else if (temp.type == DataType.ALL_SELECT.value()) {
                temp.data = allSelect;
                allSelect = true;
            } else {
                break;
            }
        }
    }

    /**
     * Re-reads the chosen set into the rows, then redraws the whole list.
     */
    @Override
    public void onChoosePerChange() {
        refreshOptionalMemberState(viewData);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(choosePerChange);
    }
}
