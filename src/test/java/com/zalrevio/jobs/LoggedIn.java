package com.zalrevio.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMServer;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Test helper: logs a user of enterprise "demo" in through the account login page and returns the MainActivity it opens. */
final class LoggedIn {
    private LoggedIn() {
    }

    static MainActivity as(String user) {
        return as("demo", user, "123456");
    }

    /** Logs a user of any enterprise in the same way. */
    static MainActivity as(String ent, String user, String pw) {
        EMServer.reset();
        // screens of earlier tests are never destroyed here: their IM listeners go with them
        com.zalrevio.mobileplatform.im.util.ImHelper.getInstance().imEventListener.clear();
        // each test's app starts on an empty database: the IM users the app keeps in memory go with it
        com.zalrevio.mobileplatform.MySoftDataManager.getInstance().getTenantImUser().clear();
        if (EMClient.getInstance().isConnected()) {
            EMClient.getInstance().logout(false, null);
        }
        LoginUtil.setTipPrivacyPolicy(true);
        Activity login = Host.launch(AccountLoginActivity.class, new Intent());
        if (!com.zalrevio.widget.PrivacyPolicyView.isAgreePrivacyPolicy()) {
            ((ViewGroup) login.findViewById(R.id.privacyPolicyView)).getChildAt(0).performClick();
        }
        ((EditText) login.findViewById(R.id.ent_code)).setText(ent);
        ((EditText) login.findViewById(R.id.account)).setText(user);
        ((EditText) login.findViewById(R.id.et_pw)).setText(pw);
        login.findViewById(R.id.button_login).performClick();
        Activity main = Host.follow(login, 15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Host.idle(1500);
        return (MainActivity) main;
    }

    /** The texts of the shown TextViews under v, '|'-separated. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the list row that shows the text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                Host.idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Calls the backend stand-in as the logged-in user (an app call, AES body) and returns its "data". */
    static JSONObject api(String path, String json) throws Exception {
        String token = MySoftCommonDataManager.getInstance().getAccessToken();
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.start().baseUrl() + path + "?access_token=" + token).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(MysoftAesCrypt.encrypt(json).getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONObject("data");
        }
    }
}
