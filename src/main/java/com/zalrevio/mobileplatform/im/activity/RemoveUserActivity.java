/*
 * Shows the members of a discussion group other than the current user, lets the user tick members,
 * and removes the ticked ones through ImHelper on a background thread. The group arrives in the
 * intent's "data" bundle, initListData copies its eligible members into viewData, and
 * RemoveUserAdapter draws each row through the listener below. Each tap flips the member's select
 * flag, updates operate, and enables or disables the right title button. The removal thread
 * records failures in errorIds, notifies every ImEventListener, and posts REMOVE_MEMBERS_FINISH to
 * mHandler. handleMessage then closes the screen if there were no failures, or rebuilds the list
 * and shows a toast.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.adapter.RemoveUserAdapter;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver;
import com.zalrevio.mobileplatform.im.util.IMExceptionUtil;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class RemoveUserActivity extends SoftBaseActivity{

    /**
     * Message code that the removal thread posts to mHandler once every removal attempt has
     * finished; handleMessage handles only this code.
     */
    public final static int REMOVE_MEMBERS_FINISH = 291;
    private DiscussGroupInfo discussGroupInfo;
    private RecyclerView recyclerView;
    private RemoveUserAdapter adapter;
    /**
     * Members that are currently ticked. These are the same objects as in viewData, so
     * collectOperate's contains and remove calls depend on DetailUserInfo equality.
     */
    private ArrayList<DetailUserInfo> operate = new ArrayList();
    /**
     * Ids whose removal threw. The worker thread fills this list before it posts the finish
     * message, and handleMessage reads it after the message arrives.
     */
    private ArrayList<String> errorIds = new ArrayList();

    private TextView emptyLayout;

    /**
     * Rows given to the adapter. initListData clears and refills this same instance rather than
     * replacing it.
     */
    private ArrayList<DetailUserInfo> viewData;

    /**
     * When IM user info changes, every row is rebound on the UI thread, so onBinderView reads
     * fresh cached names and avatars. It is registered in initView and unregistered in onDestroy.
     */
    private ImUserInfoChangeObserver imUserInfoChangeObserver = new ImUserInfoChangeObserver(mHandler, new ImUserInfoChangeObserver.ImUserInfoChange() {
        @Override
        public void onChange(boolean selfChange) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            });
        }
    });

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_remove_user);
        // initData must run before initView because the adapter is built with viewData.
        // checkEmptyLayout needs the views that initView looks up.
        initData();
        initView();
        refreshRightTopMenu();
        checkEmptyLayout();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                discussGroupInfo = bundle.getParcelable("discussGroupInfo");
            }
        }

        initListData();
    }

    /**
     * Rebuilds viewData from the group's joined members and drops the current selection. Each
     * ticked member is unticked before operate is cleared, so a reused object does not show up
     * ticked again. Null entries, entries with no imUserId and the current user (compared
     * case-insensitively) are skipped. For example, joined members [A, null, current user] give
     * viewData = [A].
     */
    private void initListData(){
        if(viewData == null){
            viewData = new ArrayList<>();
        }
        viewData.clear();
        for (DetailUserInfo user : operate) {
            user.select = false;
        }
        operate.clear();

        if(discussGroupInfo != null && !ListUtil.isEmpty(discussGroupInfo.getJoinedMember())){
            for(int i=0; i<discussGroupInfo.getJoinedMember().size(); i++){
                DetailUserInfo detailUserInfo = discussGroupInfo.getJoinedMember().get(i);
                if(detailUserInfo != null && !TextUtils.isEmpty(detailUserInfo.imUserId)
                        && !detailUserInfo.imUserId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)){
                    viewData.add(detailUserInfo);
                }
            }
        }
    }

    private void initView() {
        initHeadView();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RemoveUserAdapter(this, viewData);
        adapter.setIbinderViewListener(listener);
        recyclerView.setAdapter(adapter);
        emptyLayout = (TextView) findViewById(R.id.emptyLayout);

        ImHelper.registerImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
    }

    /**
     * Picks the avatar on the UI thread. With an avatar URL, the image loader uses icon_avatar_mid
     * as placeholder and error image. With only a name, the default avatar sits on a colour
     * background built from the name's full pinyin. With neither, the error avatar is shown.
     */
    private void setUserInfo(final RemoveUserAdapter.UsersChooseHolder holder, final DetailUserInfo conversationUserInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null && conversationUserInfo != null) {
                    if (!TextUtils.isEmpty(conversationUserInfo.avatar)) {
                        MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid,
                                holder.icon, conversationUserInfo.avatar, 0f, false);
                    } else {
                        if (!TextUtils.isEmpty(conversationUserInfo.name)) {
                            ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(conversationUserInfo.name)));
                            holder.icon.setImageResource(R.drawable.avatar_default);
                        } else {
                            holder.icon.setImageResource(R.drawable.avatar_error);
                        }
                    }
                    holder.name.setText(conversationUserInfo.name);
                }
            }
        });
    }

    private RemoveUserAdapter.IbinderViewListener listener = new RemoveUserAdapter.IbinderViewListener() {
        @Override
        public void onBinderView(final RemoveUserAdapter.UsersChooseHolder holder, final ArrayList<DetailUserInfo> datas, int position) {

            // Holders are recycled, so the icon background, name and check mark are cleared before
            // this row is drawn.
            if(holder != null && ListUtil.isNotOutOfBounds(datas, position)) {
                ViewUtil.setBackground(holder.icon, null);
                holder.name.setText("");
                ViewUtil.setBackground(holder.select, null);
                final DetailUserInfo conversationUserInfo = datas.get(position);
                if (conversationUserInfo != null) {
                    // When the EaseUser cache knows this id, its values overwrite the entry in
                    // place. That entry is the same object held in the group's member list.
                    EaseUser easeUser = EaseUserUtils.getUserInfo(conversationUserInfo.imUserId);
                    if (easeUser != null) {
                        conversationUserInfo.imUserId = easeUser.getUsername();
                        conversationUserInfo.name = easeUser.getNickname();
                        conversationUserInfo.avatar = easeUser.getAvatar();
                        conversationUserInfo.wzsUserId = easeUser.getWzsUserId();
                    }

                    setUserInfo(holder, conversationUserInfo);

                    // A ticked row shows the checked icon, and an unticked row shows the unchecked
                    // icon tinted grey.
                    if (conversationUserInfo.select) {
                        holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                    } else {
                        Drawable oringinDrawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                        oringinDrawable.setTint(Color.GRAY);
                        holder.select.setBackground(oringinDrawable);
                    }

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the selection, redraws the check mark, records the change in
                            // operate and refreshes the button state.
                            conversationUserInfo.select = !conversationUserInfo.select;
                            if (conversationUserInfo.select) {
                                holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                            } else {
                                Drawable oringinDrawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
                                oringinDrawable.setTint(Color.GRAY);
                                holder.select.setBackground(oringinDrawable);
                            }

                            collectOperate(conversationUserInfo, conversationUserInfo.select);
                            refreshRightTopMenu();
                        }
                    });
                }
            }
        }
    };

    /**
     * The remove button is disabled and greyed out while nothing is ticked, and uses the theme's
     * primary colour otherwise.
     */
    private void refreshRightTopMenu() {
        if(ListUtil.isEmpty(operate)) {
            setRightTwoLayoutEnable(false);
            setRightTwoTextColor(ContextCompat.getColor(getBaseContext(), R.color.bg_get_captcha_disable));
        } else {
            setRightTwoLayoutEnable(true);
            setRightTwoTextColor(ThemeUtils.sPrimaryColor);
        }
    }

    private void checkEmptyLayout() {
        if(ListUtil.isEmpty(viewData)){
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftEnableClick(true);
        setRightTwoVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20));
        params.rightMargin = DensityUtils.dip2px(12);
        setRightTwoLayoutParams(params);

        setLeftLableText(R.string.im_move_person);
        setRightTwoContent(R.string.im_move);
        setRightTwoLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When no group was passed in, tapping the button does nothing.
                if (discussGroupInfo != null) {
                    showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Copies the ticked ids into an array. removeIds[i] and operate.get(i)
                            // refer to the same member inside the loop.
                            String[] removeIds = new String[operate.size()];
                            for (int i = 0; i < operate.size(); i++) {
                                removeIds[i] = operate.get(i).imUserId;
                            }
                            errorIds.clear();
                            if(removeIds.length > 0){
                                // Each member is removed on its own, so one failure does not stop
                                // the rest. A success also drops the member from the group's
                                // joined list, which lets initListData leave it out later. A
                                // HyphenateException is reported through IMExceptionUtil, and the
                                // id is kept for the failure check.
                                for(int i=0; i<removeIds.length; i++) {

                                    try {
                                        ImHelper.removeUserFromGroup(discussGroupInfo.getOwner(), discussGroupInfo.getDiscussionId(), removeIds[i]);
                                        discussGroupInfo.getJoinedMember().remove(operate.get(i));
                                    } catch (HyphenateException e) {
                                        IMExceptionUtil.deleteMemberToDiscussionException(e.getMessage());
                                        if (!TextUtils.isEmpty(removeIds[i])) {
                                            errorIds.add(removeIds[i]);
                                        }
                                    }
                                }
                            }

                            // Listeners are told the group changed even when some removals failed.
                            for(ImEventListener listener : ImHelper.listenerSnapshot()) {
                                if(listener != null) {
                                    listener.onOperateChange(discussGroupInfo.getDiscussionId());
                                }
                            }
                            // Hands the result back to the UI thread, where handleMessage runs.
                            mHandler.sendMessage(mHandler.obtainMessage(REMOVE_MEMBERS_FINISH));
                        }
                    }).start();
                }
            }
        });
    }


    /**
     * Keeps operate free of duplicates. Unticking a member that is not in the list does nothing.
     */
    private void collectOperate(DetailUserInfo user, boolean select) {
        if(select && !operate.contains(user)) {
            operate.add(user);
        } else if(!select && operate.contains(user)) {
            operate.remove(user);
        }
    }


    @Override
    public void handleMessage(Message msg){
        // The progress dialog shown before the thread started is hidden for any message.
        hideProgressDialog();
        switch(msg.what){
            case REMOVE_MEMBERS_FINISH:
                // With no failures the screen closes. Otherwise the list is rebuilt from the
                // joined members, which now lack the removed ones, and every selection is cleared.
                // For example, if A and B are ticked, A is removed and B fails, then B comes back
                // unticked, the button is disabled and a failure toast appears.
                if(ListUtil.isEmpty(errorIds)) {
                    finish();
                } else {
                    initListData();
                    refreshRightTopMenu();
                    adapter.setData(viewData);
                    ToastUtil.showToastDefault(getBaseContext(), R.string.im_move_person_from_dis_fail);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        ImHelper.unregisterImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
    }
}
