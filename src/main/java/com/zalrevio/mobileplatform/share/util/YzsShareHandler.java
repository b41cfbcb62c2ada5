/*
 * Shares content inside the app's own IM. doAction reports analytics with share_type 5, fills the
 * shared conversationCreate with the content and opens the contact chooser. When the user picks a
 * SubContact, chListener adds the recipient and calls MIm.shareOrTalk. backActivity is the top
 * activity at the moment the handler is constructed, and registered() always returns true.
 */
package com.zalrevio.mobileplatform.share.util;

import android.app.Activity;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;

import org.apache.cordova.MContact.CHHelper;
import org.apache.cordova.MIm.MIm;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.json.JSONObject;

public class YzsShareHandler extends ShareHandler {

    private CHParam chParam = CHHelper
            .createCHParam(CH_TYPE.SHARE_OR_TALK);
    /**
     * Filled in two steps: content in doAction, then the recipient in onSelect. doAction must
     * therefore run before any selection.
     */
    private ConversationCreate conversationCreate = new ConversationCreate();
    private Activity backActivity = MyActivityManager
            .getActivityManager().getTopActivity();
    private CHListener chListener = new CHListener() {

        @Override
        public boolean onSelect(TypeContact mTypeContact) {
            // Returns true for every input; a selection that is not a SubContact shares nothing.
            if (mTypeContact != null && mTypeContact instanceof SubContact) {
                SubContact contact = (SubContact) mTypeContact;
                conversationCreate.imUserId = contact.getImUserId();
                conversationCreate.name = contact.getName();
                conversationCreate.avatar = contact.getAvatar();
                // 2: discussion group, 1: single user
                if (contact.getContactType() == ItemType.DISCUSS.value()) {
                    conversationCreate.chatType = 2;
                } else {
                    conversationCreate.chatType = 1;
                }
                // The stored top activity is cast to SoftBaseActivity to start the share or chat.
                MIm.shareOrTalk((SoftBaseActivity) backActivity, conversationCreate);
                return true;
            }
            return true;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    public void doAction(ShareUtil.ShareContent shareContent) {
        // Analytics errors are swallowed so that sharing continues.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("share_type", 5);
            if (shareContent != null) {
                jsonObj.put("title", shareContent.shareTitle);
                jsonObj.put("url", shareContent.shareUrl);
                AnalysisUtil.eventTriggered(
                        "20000_99_05",
                        AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObj);
            }
        } catch (Exception e) {
        }
        // When no top activity was found or the content is null, only analytics run.
        if (backActivity != null && shareContent != null) {
            // Only IMAGE maps to the image code (2); any other content type is sent as WEB (1).
            if (shareContent.contentType == ExtContentType.IMAGE.value()) {
                conversationCreate.contentType = YzsContentType.IMAGE.value();
            } else {
                conversationCreate.contentType = YzsContentType.WEB.value();
            }
            conversationCreate.mode = MIm.Mode.SHARE.value();
            conversationCreate.iconUrl = shareContent.shareLogoUrl;
            conversationCreate.openUrl = shareContent.shareUrl;
            conversationCreate.title = shareContent.shareTitle;
            conversationCreate.description = shareContent.shareContent;
            // The local resource id is derived from imagePath by CameraLauncher.pathToLocalId.
            conversationCreate.localResourceId = CameraLauncher
                    .pathToLocalId(shareContent.imagePath);
            // Chooser state is released, then reinitialised with this handler's param and
            // listener, before jumping, so the selection callback reaches this handler.
            CHHelper.releaseSource();
            CHHelper.init(backActivity, chParam,
                    chListener);
            CHHelper.jumpToChoose();
        }
    }

    @Override
    public boolean registered() {

        return true;
    }
}
