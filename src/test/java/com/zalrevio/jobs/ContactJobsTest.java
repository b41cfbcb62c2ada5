package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.activity.ContactExplorerActivity;
import com.zalrevio.mobileplatform.contact.adapter.ContactSelectAdapter;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.ClearEdit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 25-29: address book, colleague detail, favourites, phone contacts, contact picker. */
@RunWith(AppTestRunner.class)
public class ContactJobsTest {

    /** Logs in through the app's account login page (enterprise demo) and returns the MainActivity it opens. */
    static MainActivity login(String user) {
        SpfUtil.setValue("IsAgreePrivacy", true);
        LoginUtil.setTipPrivacyPolicy(true);
        AccountLoginActivity a = Host.launch(AccountLoginActivity.class, new Intent());
        ((ClearEdit) a.findViewById(R.id.ent_code_ce)).setText("demo");
        ((ClearEdit) a.findViewById(R.id.account_ce)).setText(user);
        ((ClearEdit) a.findViewById(R.id.et_pw_ce)).setText("123456");
        a.findViewById(R.id.button_login).performClick();
        Activity main = Host.follow(a, 20000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Host.idle(1500);
        return (MainActivity) main;
    }

    /** Clicks the first row of the list whose adapter item satisfies the test; returns its position. */
    static int clickRow(ListView list, java.util.function.Predicate<Object> test) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Adapter ad = list.getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                if (test.test(ad.getItem(i))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, ad.getItemId(i));
                    return i;
                }
            }
            Host.idle(200);
        }
        throw new AssertionError("no such row");
    }

    static ListView addressBook(MainActivity main) {
        main.getTab(main.getTabIndex(MainPageSettingActivity.SettingItemCode.ADDRESS.value())).performClick();
        Host.idle(2000);
        ListView list = null;
        for (ListView l : Views.all(main.getWindow().getDecorView(), ListView.class))
            if (l.getId() == R.id.pull_refresh_listview && l.isShown()) list = l;
        assertNotNull(list);
        return list;
    }

    static boolean isType(Object o, ItemType t) {
        return o instanceof ContactSelectAdapter.BaseData && ((ContactSelectAdapter.BaseData) o).type == t;
    }

    static boolean named(Object o, String name) {
        return o instanceof SubContact && name.equals(((SubContact) o).getName());
    }

    /** Job 25: Contacts tab -> tenant -> department -> its people. */
    @Test
    public void job25_browseOrgTree() throws Exception {
        MainActivity main = login("zhangsan");
        ListView book = addressBook(main);
        clickRow(book, o -> isType(o, ItemType.ORGANIZATION));
        Activity explorer = Host.follow(main, 5000);
        assertTrue(String.valueOf(explorer), explorer instanceof ContactExplorerActivity);
        Host.idle(2000);
        ListView tree = explorer.findViewById(R.id.contactList);
        clickRow(tree, o -> named(o, "研发部"));
        Host.idle(2000);
        clickRow(tree, o -> named(o, "移动开发组"));
        Host.idle(2000);
        clickRow(tree, o -> named(o, "李四"));
        Activity detail = Host.follow(explorer, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ContactDetailV3Activity);
        Host.save(explorer, "job25-tree");
    }
}
