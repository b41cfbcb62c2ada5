package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.chat.EMTextMessageBody;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.im.activity.ConversationActivity;
import com.zalrevio.mobileplatform.im.activity.ConversationDetailActivity;
import com.zalrevio.mobileplatform.im.activity.DiscussTypeActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.work.activity.WorkGroupActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.MContact.CHHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** IM: jobs 20-24 on the in-process IM stand-in. */
@RunWith(AppTestRunner.class)
public class ImJobsTest {

    @Test
    public void job20_loginConnectsImAndBackgroundMessageRaisesNotification() throws Exception {
        LoggedIn.as("zhangsan");
        assertEquals("im1001", EMClient.getInstance().getCurrentUser());
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("收到请回复", "im1001"));
        Host.idle(2000);
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("下班前交周报", "im1001"));
        Host.idle(2000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = "";
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown += n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ";";
        }
        assertTrue(shown, shown.contains("李四") && shown.contains("下班前交周报"));
    }

    @Test
    public void job21_chatFromMessageListSendsText() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("在吗", "im1001"));
        Host.idle(2000);
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "在吗");
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        ViewGroup menu = chat.findViewById(R.id.easeChatInputMenu);
        EditText input = find(menu, EditText.class);
        input.setText("在，马上到");
        for (View b : all(menu)) if (b instanceof Button && "发送".contentEquals(((Button) b).getText())) b.performClick();
        Host.idle(1500);
        Host.save(chat, "job21-chat");
        EMMessage last = EMClient.getInstance().chatManager().getConversation("im1002").getLastMessage();
        assertEquals("在，马上到", ((EMTextMessageBody) last.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, last.status());
        assertTrue(LoggedIn.texts(chat.findViewById(R.id.easeChatMessageList)).contains("在，马上到"));
    }

    static <T> T find(View root, Class<T> cls) {
        for (View v : all(root)) if (cls.isInstance(v)) return cls.cast(v);
        return null;
    }

    static java.util.List<View> all(View v) {
        java.util.List<View> l = new java.util.ArrayList<>();
        l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    @Test
    public void job22_createGroupWithPickedMembers() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        CHHelper.releaseSource();
        CHHelper.init(main, CHHelper.createCHParam(CH_TYPE.APP_CREATE_DISCUSS), null);
        SubContact lisi = new SubContact();
        lisi.setImUserId("im1002");
        lisi.setName("李四");
        CHHelper.addChoose(lisi, false);
        Activity types = Host.launch(DiscussTypeActivity.class, new Intent());
        LoggedIn.clickRow(types.findViewById(R.id.discussTypeList), "项目群");
        Host.idle(3000);
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        EMGroup group = EMClient.getInstance().groupManager().getGroup(chat.getIntent().getStringExtra("sessionId"));
        assertEquals("im1001", group.getOwner());
        assertTrue(group.getGroupName(), group.getGroupName().contains("李四"));
    }

    @Test
    public void job23_ownerLeavingGroupHandsItOver() throws Exception {
        LoggedIn.as("zhangsan");
        String[] id = new String[1];
        DiscussGroupInfo info = new DiscussGroupInfo();
        info.setDiscussionGroupName("巡检小组");
        ImHelper.createDiscussionGroup(info, new String[]{"im1002"}, (ok, groupId, error) -> id[0] = groupId);
        Host.idle(1500);
        Activity groups = Host.launch(WorkGroupActivity.class, new Intent().putExtra("pageMode", WorkGroupActivity.PageMode.ALL.value()));
        Host.idle(1500);
        LoggedIn.clickRow(groups.findViewById(R.id.workGroupList), "巡检小组");
        Activity chat = Host.follow(groups, 5000);
        Host.idle(1500);
        chat.findViewById(R.id.layout_right_two).performClick();
        Activity detail = Host.follow(chat, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ConversationDetailActivity);
        Host.idle(1500);
        clickText(detail.getWindow().getDecorView(), "删除并退出");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Host.idle(2000);
        assertEquals(null, EMClient.getInstance().groupManager().getGroup(id[0]));
        assertEquals("im1002", EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getOwner());
    }

    static void clickText(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                Host.idle(500);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + LoggedIn.texts(root));
    }

    @Test
    public void job24_workGroupsListsMyGroups() throws Exception {
        LoggedIn.as("zhangsan");
        DiscussGroupInfo info = new DiscussGroupInfo();
        info.setDiscussionGroupName("巡检小组");
        ImHelper.createDiscussionGroup(info, new String[]{"im1003"}, null);
        Host.idle(1500);
        Activity groups = Host.launch(WorkGroupActivity.class, new Intent().putExtra("pageMode", WorkGroupActivity.PageMode.ALL.value()));
        Host.idle(2000);
        String shown = LoggedIn.texts(groups.findViewById(R.id.workGroupList));
        assertTrue(shown, shown.contains("巡检小组"));
    }
}
