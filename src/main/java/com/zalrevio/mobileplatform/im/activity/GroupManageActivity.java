/*
 * Offers group management, currently one action: changing the owner. Tapping it starts
 * ChangeOwnerActivity for a result. A RESULT_OK carrying "imUserId" sends updateGroupCreator with
 * that id. On success handleMessage sends a tip message naming the new owner and notifies every
 * registered ImEventListener. It then updates and saves the owner locally and closes the screen.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

public class GroupManageActivity extends SoftBaseActivity implements View.OnClickListener {
    public static final int UPDATE_CREATOR_SUCCESS = 1;
    /**
     * Request code used for ChangeOwnerActivity and checked in onActivityResult.
     */
    public static final int CHANGE_OWNER = 0x12;
    public static final int UPDATE_CREATOR_FAIL = 2;
    private TextView changeOwner;
    private DiscussGroupInfo discussGroupInfo;
    /**
     * 原来的群主
     */
    private String originalCreator = "";
    /**
     * 修改后的群主
     */
    private String newOwner = "";

    @Override
    public void handleMessage(Message msg) {
        // Every reply, success or failure, dismisses the spinner shown by changeOwner.
        hideProgressDialog();
        switch (msg.what) {
            case UPDATE_CREATOR_SUCCESS: {
                // newOwner was stored in onActivityResult, before the request was sent. Its
                // nickname fills the success tip.
                EaseUser easeUser = EaseUserUtils.getUserInfo(newOwner);
                ImHelper.sendChangeOwnerTipMsg(originalCreator, discussGroupInfo.getDiscussionId(),
                        getString(R.string.im_change_owner_success_tip,easeUser.getNickname()));
                for (ImEventListener listener : ImHelper.getInstance().imEventListener) {
                    if (listener != null) {
                        listener.onOwnerChanged(discussGroupInfo.getDiscussionId());
                    }
                }
                // The local owner is changed only after listeners are told. The info is then saved
                // with UpdateType.OWNER.
                discussGroupInfo.setOwner(newOwner);
                ImHttpService.setDiscussionGroupInfo(GroupManageActivity.this, null, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.OWNER.value());
                finish();
                break;
            }
            case UPDATE_CREATOR_FAIL: {
                ToastUtil.showToastDefault(getBaseContext(), R.string.im_change_owner_fail);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_manage);
        initData();
        initView();
    }

    private void initData() {
        Intent _intent = getIntent();
        if (_intent != null) {
            discussGroupInfo = _intent.getParcelableExtra("discussGroupInfo");
            // Assumes the "discussGroupInfo" extra is present, since getOwner is called on it
            // directly.
            originalCreator = discussGroupInfo.getOwner();
        }
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.im_group_manage);
        changeOwner = (TextView) findViewById(R.id.changeOwner);
        changeOwner.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.changeOwner: {
                Intent intent = new Intent(GroupManageActivity.this, ChangeOwnerActivity.class);
                intent.putExtra("discussGroupInfo", discussGroupInfo);
                startActivityForResult(intent, CHANGE_OWNER);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHANGE_OWNER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Kept in a field because the success branch of handleMessage reads it after the
                // request completes.
                newOwner = data.getStringExtra("imUserId");
                if (discussGroupInfo != null) {
                    changeOwner(discussGroupInfo.getDiscussionId(), newOwner);
                }
            }
        }
    }

    private void changeOwner(String discussId, String newOwner) {
        // The spinner is shown only when the request was actually sent; otherwise a no-network
        // toast appears.
        if (ImHttpService.updateGroupCreator(this, mHandler, discussId, newOwner)) {
            showProgressDialog();
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }
}
