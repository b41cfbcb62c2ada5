/*
 * Robolectric tests that drive the messages tab as a logged-in user: the merged work list, one
 * app's message stream and its mute switch, text search and voice search. Each test starts from
 * the MainActivity that LoggedIn.as returns, acts through real views and clicks, and idles the
 * host so asynchronous loading can finish. It then checks shown text, the intents that were
 * started, or a private field.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.iflytek.cloud.SpeechRecognizer;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.mobileplatform.voice.activity.VSResultActivity;
import com.zalrevio.mobileplatform.voice.activity.VoiceListenActivity;
import com.zalrevio.mobileplatform.work.activity.SetMsgAvoidDisturbActivity;
import com.zalrevio.widget.SearchView;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Messages tab: jobs 15-19. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {

    @Test
    public void job15_listMergesAppMessagesAndChats() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Injects an incoming chat from im1002 to im1001; the three-second idle gives the list
        // time to pick it up before the screenshot and text check.
        EMServer.sendAs("im1002", EMMessage.createTxtSendMessage("明天的会改到下午", "im1001"));
        Host.idle(3000);
        Host.save(main, "job15-list");
        ListView list = main.findViewById(R.id.refreshWorkListView);
        String shown = LoggedIn.texts(list);
        // Passing the whole shown text as the failure message makes a miss print what the list did
        // contain.
        assertTrue(shown, shown.contains("审批") && shown.contains("明天的会改到下午"));
    }

    @Test
    public void job16_appStreamShowsMessagesAndMenuAndOpensOne() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "审批");
        Activity detail = Host.follow(main, 5000);
        // String.valueOf keeps the message readable when no activity followed, since it prints
        // "null" instead of throwing.
        assertTrue(String.valueOf(detail), detail instanceof MsgDetailListActivity);
        Host.idle(2000);
        Host.save(detail, "job16-stream");
        assertTrue(LoggedIn.texts(detail.getWindow().getDecorView()).contains("待办"));
        LoggedIn.clickRow(detail.findViewById(R.id.refreshListView), "钱七的差旅报销");
        // getNextStartedActivity removes the queued intent, so it must be read once, right after
        // the row click that starts the web page.
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        // The item's URL must carry id=5; the same value is shown as the failure message.
        assertTrue(open.getStringExtra("url"), open.getStringExtra("url").contains("/h5/approve/index.html?id=5"));
    }

    @Test
    public void job17_muteAnAppSticks() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "审批");
        Activity detail = Host.follow(main, 5000);
        Host.idle(1500);
        // layout_right_two is the title-bar button that leads to the mute screen.
        detail.findViewById(R.id.layout_right_two).performClick();
        Activity mute = Host.follow(detail, 5000);
        assertTrue(String.valueOf(mute), mute instanceof SetMsgAvoidDisturbActivity);
        Host.idle(1500);
        mute.findViewById(R.id.switchBtn).performClick();
        Host.idle(1500);
        // A fresh instance launched with the old intent shows that the switch state was stored,
        // not just kept by the first instance.
        Activity again = Host.launch(SetMsgAvoidDisturbActivity.class, mute.getIntent());
        Host.idle(1500);
        // Reads the private field avoidDisturb by reflection, so renaming that field or changing
        // its type breaks this test.
        Field f = SetMsgAvoidDisturbActivity.class.getDeclaredField("avoidDisturb");
        f.setAccessible(true);
        assertEquals(AvoidDisturbMode.ON.value(), f.getInt(again));
    }

    @Test
    public void job18_searchFindsContact() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        ListView list = main.findViewById(R.id.refreshWorkListView);
        // Child 0 of the work list is the search header; job19 casts the same child to SearchView.
        list.getChildAt(0).performClick();
        Activity search = Host.follow(main, 5000);
        assertTrue(String.valueOf(search), search instanceof SearchActivity);
        // Typing into the first EditText found under the decor view starts the search, and the
        // idle lets the results arrive.
        ImJobsTest.find(search.getWindow().getDecorView(), EditText.class).setText("李四");
        Host.idle(2500);
        String shown = LoggedIn.texts(search.findViewById(R.id.main_listview));
        assertTrue(shown, shown.contains("李四"));
    }

    @Test
    public void job19_voiceSearchShowsResults() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Makes the stubbed recognizer return this phrase; it is cleared to null once the result
        // screen is reached so later tests do not get it.
        SpeechRecognizer.setStubText("找李四");
        ((SearchView) ((ListView) main.findViewById(R.id.refreshWorkListView)).getChildAt(0)).getMicIcon().performClick();
        Activity voice = Host.follow(main, 5000);
        assertTrue(String.valueOf(voice), voice instanceof VoiceListenActivity);
        View speak = voice.findViewById(R.id.touchSpeak);
        // touchSpeak works as press-to-talk, so the view is held and then released rather than
        // clicked.
        Views.holdAndRelease(speak);
        Activity result = Host.follow(voice, 8000);
        SpeechRecognizer.setStubText(null);
        assertTrue(String.valueOf(result), result instanceof VSResultActivity);
        // Results load asynchronously, so the test polls the shown text every 300 ms for up to 8
        // s, saves a screenshot, then asserts once.
        long end = System.currentTimeMillis() + 8000;
        while (!LoggedIn.texts(result.getWindow().getDecorView()).contains("李四") && System.currentTimeMillis() < end) Host.idle(300);
        Host.save(result, "job19-voice-result");
        assertTrue(LoggedIn.texts(result.getWindow().getDecorView()).contains("李四"));
    }

    @Test
    public void voiceSearchWithNothingHeardStaysAndAsksAgain() throws Exception {
        LoggedIn.as("zhangsan");
        // Grants the microphone permission on the application object, because this test keeps no
        // MainActivity reference.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechRecognizer.setStubText("");
        Activity voice = Host.launch(VoiceListenActivity.class, new Intent());
        View speak = voice.findViewById(R.id.touchSpeak);
        Views.holdAndRelease(speak);
        Host.idle(1000);
        SpeechRecognizer.setStubText(null);
        // A null next intent means the release started no activity.
        assertEquals(null, shadowOf(voice).getNextStartedActivity());
        assertFalse(voice.isFinishing());
        assertEquals("没有听清，请再说一遍", ((TextView) voice.findViewById(R.id.trySay)).getText().toString());
    }
}
