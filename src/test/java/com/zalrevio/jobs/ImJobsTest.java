/*
 * Drives the instant-messaging screens end to end under Robolectric. Each test starts from
 * LoggedIn.as, pushes messages or group changes in through EMServer and lets queued work run with
 * Host.idle. It then reads the outcome from the EMClient SDK, the shadow notification manager or
 * the views on screen. Screens are reached by clicking a row or view and taking the started
 * activity with Host.follow, so each step depends on the previous screen having settled. The
 * static helpers all, find, clickText, shows and tile walk view trees to find and click by type or
 * text. groupDetail builds a group and returns its open detail screen, passing the new group id
 * back through a one-element array.
 */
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
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.im.activity.AddUserActivity;
import com.zalrevio.mobileplatform.im.activity.ChangeOwnerActivity;
import com.zalrevio.mobileplatform.im.activity.ConversationActivity;
import com.zalrevio.mobileplatform.im.activity.GroupManageActivity;
import com.zalrevio.mobileplatform.im.activity.ImSearchActivity;
import com.zalrevio.mobileplatform.im.activity.RemoveUserActivity;
import com.zalrevio.mobileplatform.im.adapter.ConversationDetailAdapter;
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
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowDialog;
import com.zalrevio.mobileplatform.im.receiver.AppRunningImMsgReceiver;

/** IM: jobs 20-24 on the in-process IM stand-in (23: group rename, members, owner, leave/dissolve, history search). */
@RunWith(AppTestRunner.class)
public class ImJobsTest {

    @Test
    public void job20_loginConnectsImAndBackgroundMessageRaisesNotification() throws Exception {
        LoggedIn.as("zhangsan");
        // The logged-in account is IM user im1001, which every message below is addressed to.
        assertEquals("im1001", EMClient.getInstance().getCurrentUser());
        // Puts the app into the hidden-UI state the test is named for before any message arrives,
        // so both messages reach a backgrounded app.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Two messages from the same sender; the assertion looks only for the second text and the
        // sender's display name.
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("收到请回复", "im1001"));
        Host.idle(2000);
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("下班前交周报", "im1001"));
        Host.idle(2000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification's title and text are folded into one "title:text;" string, so the
        // assertion searches all of them and prints them all on failure.
        String shown = "";
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown += n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ";";
        }
        assertTrue(shown, shown.contains("李四") && shown.contains("下班前交周报"));
    }

    /** Job 20: with two conversations notified, a tap on the older notification opens its own conversation. */
    @Test
    public void olderNotificationOpensItsOwnConversation() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("收到请回复", "im1001"));
        Host.idle(2000);
        EMServer.sendAs("im1003", EMMessage.createTxtSendMessage("明天开会", "im1001"));
        Host.idle(2000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification older = null;
        // Keeps the notification with the smallest posting time, which is the first sender's; the
        // comparison is strict, so on a tie the earlier one in list order wins.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (older == null || n.when < older.when) older = n;
        // The system hands a tapped notification's broadcast to its receiver.
        new AppRunningImMsgReceiver().onReceive(main, shadowOf(older.contentIntent).getSavedIntent());
        Host.idle(3000);
        Intent next, chat = null;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) if (next.hasExtra("sessionId")) chat = next;
        // im1002 sent the older message, so its conversation must open, not im1003's.
        assertEquals("im1002", chat.getStringExtra("sessionId"));
    }

    @Test
    public void job21_chatFromMessageListSendsText() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("在吗", "im1001"));
        Host.idle(2000);
        // Opens the conversation by clicking the message-list row that shows the received text.
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "在吗");
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        ViewGroup menu = chat.findViewById(R.id.easeChatInputMenu);
        // The first EditText found in pre-order under the input menu is taken as the text box.
        EditText input = find(menu, EditText.class);
        input.setText("在，马上到");
        // Clicks each Button in the menu whose label equals the send label; contentEquals compares
        // the characters, so a SpannedString label still matches.
        for (View b : all(menu)) if (b instanceof Button && "发送".contentEquals(((Button) b).getText())) b.performClick();
        Host.idle(1500);
        Host.save(chat, "job21-chat");
        // The SDK's conversation with the peer must now end with the sent text, and that message
        // must have reached SUCCESS status.
        EMMessage last = EMClient.getInstance().chatManager().getConversation("im1002").getLastMessage();
        assertEquals("在，马上到", ((EMTextMessageBody) last.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, last.status());
        assertTrue(LoggedIn.texts(chat.findViewById(R.id.easeChatMessageList)).contains("在，马上到"));
    }

    /**
     * Returns the first view of the class in pre-order (root first, then children by index), or
     * null when nothing matches.
     */
    static <T> T find(View root, Class<T> cls) {
        for (View v : all(root)) if (cls.isInstance(v)) return cls.cast(v);
        return null;
    }

    /**
     * Collects the view and all its descendants depth-first, parent before children; the recursion
     * is as deep as the view tree.
     */
    static java.util.List<View> all(View v) {
        java.util.List<View> l = new java.util.ArrayList<>();
        l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    @Test
    public void job22_createGroupWithPickedMembers() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Clears any earlier picker state, so only the member chosen below is selected.
        CHHelper.releaseSource();
        // Starts the contact picker in create-discussion mode, with main as its context.
        CHHelper.init(main, CHHelper.createCHParam(CH_TYPE.APP_CREATE_DISCUSS), null);
        SubContact lisi = new SubContact();
        lisi.setImUserId("im1002");
        lisi.setName("李四");
        // Adds the member straight to the picker's selection instead of clicking through the
        // contact list.
        CHHelper.addChoose(lisi, false);
        // Launched with an empty intent, so the members of the group to create can only come from
        // the picker state set above.
        Activity types = Host.launch(DiscussTypeActivity.class, new Intent());
        LoggedIn.clickRow(types.findViewById(R.id.discussTypeList), "项目群");
        Host.idle(3000);
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        // The chat's sessionId is the new group's id.
        EMGroup group = EMClient.getInstance().groupManager().getGroup(chat.getIntent().getStringExtra("sessionId"));
        // The creator im1001 must own the group, and its generated name must include the picked
        // member's name.
        assertEquals("im1001", group.getOwner());
        assertTrue(group.getGroupName(), group.getGroupName().contains("李四"));
    }

    /** Creates a group owned by the logged-in user and opens its detail screen from the work-group list and its chat. */
    static Activity groupDetail(String name, String[] id, String... members) {
        DiscussGroupInfo info = new DiscussGroupInfo();
        info.setDiscussionGroupName(name);
        // The callback stores the created group id in id[0]; the caller reads it only after this
        // method returns. If the callback never runs, id[0] stays null.
        ImHelper.createDiscussionGroup(info, members, (ok, groupId, error) -> id[0] = groupId);
        Host.idle(1500);
        // Lists all work groups (pageMode ALL), then opens the row that shows the given name.
        Activity groups = Host.launch(WorkGroupActivity.class, new Intent().putExtra("pageMode", WorkGroupActivity.PageMode.ALL.value()));
        Host.idle(1500);
        LoggedIn.clickRow(groups.findViewById(R.id.workGroupList), name);
        Activity chat = Host.follow(groups, 5000);
        Host.idle(1500);
        // The second right-hand title-bar view opens the group's detail screen.
        chat.findViewById(R.id.layout_right_two).performClick();
        Activity detail = Host.follow(chat, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ConversationDetailActivity);
        // Every caller passes im1002 as a member, so this waits until the detail has loaded that
        // member before the caller acts on it.
        shows(detail, "李四");
        return detail;
    }

    /** Lets the screen refresh (frames run) until it shows the text. */
    static void shows(Activity a, String text) {
        // Lets the UI settle in 200 ms steps until the window's text contains the wanted text or
        // ten wall-clock seconds pass. The loop never fails by itself; the assertion after it
        // does, printing what was shown.
        for (long end = System.currentTimeMillis() + 10000; !LoggedIn.texts(a.getWindow().getDecorView()).contains(text) && System.currentTimeMillis() < end; ) Views.settle(200);
        assertTrue(LoggedIn.texts(a.getWindow().getDecorView()), LoggedIn.texts(a.getWindow().getDecorView()).contains(text));
    }

    /** Clicks the detail grid's add / remove tile. */
    static void tile(Activity detail, ConversationDetailAdapter.ItemMenu which) {
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Compares each attached child's view type with the int the adapter uses for the
            // wanted tile. Items scrolled out of view are not children and cannot be found, which
            // ends in the AssertionError.
            if (rv.getChildViewHolder(rv.getChildAt(i)).getItemViewType() == ConversationDetailAdapter.ItemMenu.stringToInt(which.value())) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + which);
    }

    @Test
    public void job23_ownerLeavingGroupHandsItOver() throws Exception {
        LoggedIn.as("zhangsan");
        String[] id = new String[1];
        Activity detail = groupDetail("交接小组", id, "im1002");
        // The owner chooses delete-and-leave, then confirms in the dialog that opens.
        clickText(detail.getWindow().getDecorView(), "删除并退出");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Host.idle(2000);
        // The group is gone from the local cache but still exists on the server, now owned by the
        // remaining member.
        assertEquals(null, EMClient.getInstance().groupManager().getGroup(id[0]));
        assertEquals("im1002", EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getOwner());
    }

    @Test
    public void job23_renameGroupAndSearchItsHistory() throws Exception {
        LoggedIn.as("zhangsan");
        String[] id = new String[1];
        Activity detail = groupDetail("电梯小组", id, "im1002");
        // A group message is addressed to the group id and must be marked GroupChat; left at the
        // default chat type, it would go one-to-one to a user with that id.
        EMMessage m = EMMessage.createTxtSendMessage("三号楼电梯巡检完成", id[0]);
        m.setChatType(EMMessage.ChatType.GroupChat);
        EMServer.sendAs("im1002", m);
        Host.idle(1000);
        clickText(detail.getWindow().getDecorView(), "群聊名称");
        // The rename dialog is the latest one shown: et_name takes the new name and btn_confirm
        // saves it.
        View pop = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) pop.findViewById(R.id.et_name)).setText("电梯维保组");
        pop.findViewById(R.id.btn_confirm).performClick();
        Host.idle(1500);
        // Reads the server copy, so the new name must have reached the server, not only the local
        // group.
        assertEquals("电梯维保组", EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getGroupName());

        clickText(detail.getWindow().getDecorView(), "查找聊天记录");
        Activity search = Host.follow(detail, 5000);
        assertTrue(String.valueOf(search), search instanceof ImSearchActivity);
        // Types a keyword that occurs in the sent message; the result row is then found by the
        // full message text.
        find(search.getWindow().getDecorView(), EditText.class).setText("电梯");
        Host.idle(1500);
        LoggedIn.clickRow(search.findViewById(R.id.searchList), "三号楼电梯巡检完成");
        Activity chat = Host.follow(search, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        // The search result opens the group's own conversation.
        assertEquals(id[0], chat.getIntent().getStringExtra("sessionId"));
    }

    @Test
    public void job23_addAndRemoveMembersThenDissolve() throws Exception {
        LoggedIn.as("zhangsan");
        String[] id = new String[1];
        Activity detail = groupDetail("临时小组", id, "im1002");
        tile(detail, ConversationDetailAdapter.ItemMenu.ADD);
        Activity add = Host.follow(detail, 5000);
        assertTrue(String.valueOf(add), add instanceof AddUserActivity);
        SubContact wangwu = new SubContact();
        wangwu.setImUserId("im1003");
        wangwu.setName("王五");
        // The new member goes straight into the picker selection and is confirmed on the add
        // screen.
        CHHelper.addChoose(wangwu, false);
        add.findViewById(R.id.choosePerConfirm).performClick();
        Host.idle(2000);
        assertTrue(add.isFinishing());
        assertTrue(EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getMembers().contains("im1003"));

        // The detail screen must show the added member before its remove tile is used.
        shows(detail, "王五");
        tile(detail, ConversationDetailAdapter.ItemMenu.REMOVE);
        Activity remove = Host.follow(detail, 5000);
        assertTrue(String.valueOf(remove), remove instanceof RemoveUserActivity);
        shows(remove, "王五");
        shows(remove, "李四");
        RecyclerView members = remove.findViewById(R.id.recyclerView);
        // The group has the owner and two members, and exactly two rows are listed, so the owner
        // is not offered for removal.
        assertEquals(2, members.getChildCount());
        // Selects both rows, then the title-bar action removes them, which must leave the server's
        // member list empty.
        for (int i = 0; i < 2; i++) members.getChildAt(i).performClick();
        remove.findViewById(R.id.layout_right_two).performClick();
        Host.idle(2000);
        assertTrue(EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getMembers().isEmpty());
        // the system destroys the finished screens, so the group screen is on top again
        assertTrue(remove.isFinishing());
        // Both screens are destroyed, add included, since add finished earlier but was never
        // destroyed.
        for (Activity done : new Activity[]{add, remove}) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(done);

        Host.idle(1500);
        // The owner now dissolves the emptied group through the same delete-and-leave button and
        // confirmation.
        clickText(detail.getWindow().getDecorView(), "删除并退出");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Host.idle(2000);
        assertTrue(detail.isFinishing());
        // Asks the backend for all discussions; the dissolved group's id must be absent from the
        // raw JSON text.
        String left = LoggedIn.api("/api/wzs/get-all-discussions", "{}").toString();
        assertTrue(left, !left.contains(id[0]));
    }

    @Test
    public void job23_changeOwnerFromGroupManage() throws Exception {
        LoggedIn.as("zhangsan");
        String[] id = new String[1];
        // Two members, so the owner picker has more than one person to list.
        Activity detail = groupDetail("值班小组", id, "im1002", "im1003");
        clickText(detail.getWindow().getDecorView(), "群管理");
        Activity manage = Host.follow(detail, 5000);
        assertTrue(String.valueOf(manage), manage instanceof GroupManageActivity);
        manage.findViewById(R.id.changeOwner).performClick();
        // Takes the picker intent from the shadow instead of following it, so the same intent can
        // be used to launch the picker and later to return its result.
        Intent pick = shadowOf(manage).getNextStartedActivity();
        Activity owners = Host.launch(ChangeOwnerActivity.class, pick);
        shows(owners, "李四");
        LoggedIn.clickRow(owners.findViewById(R.id.memberList), "李四");
        Views.clickInDialog("确定");
        assertTrue(owners.isFinishing());
        // Robolectric does not pass results between activities by itself, so the picker's result
        // intent is handed to manage as the answer to the pick request.
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, shadowOf(owners).getResultIntent());
        Host.idle(2000);
        assertTrue(manage.isFinishing());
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
        // The failure message lists all texts under root, to show what was on screen.
        throw new AssertionError("no " + text + " in " + LoggedIn.texts(root));
    }

    @Test
    public void job24_workGroupsListsMyGroups() throws Exception {
        LoggedIn.as("zhangsan");
        DiscussGroupInfo info = new DiscussGroupInfo();
        info.setDiscussionGroupName("巡检小组");
        // A null callback is passed because the group id is not needed; only the list contents are
        // checked.
        ImHelper.createDiscussionGroup(info, new String[]{"im1003"}, null);
        Host.idle(1500);
        // Opens the list of all work groups, which must include the group just created.
        Activity groups = Host.launch(WorkGroupActivity.class, new Intent().putExtra("pageMode", WorkGroupActivity.PageMode.ALL.value()));
        Host.idle(2000);
        String shown = LoggedIn.texts(groups.findViewById(R.id.workGroupList));
        assertTrue(shown, shown.contains("巡检小组"));
    }
}
