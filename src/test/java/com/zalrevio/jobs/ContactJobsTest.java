/*
 * Robolectric UI tests drive the contact features end to end: browsing the organisation tree to a
 * colleague's detail page, the mail intent and favourite toggle, recent contacts and the
 * favourites page, phone contacts read from a local content provider, and the contact picker in
 * three modes. Helpers find a list by id among the shown views, click the first adapter row that
 * matches a predicate (polling while the list loads), and pick up each started activity with
 * Host.follow. Between steps, Views.settle and Host.idle give asynchronous loading time, so the
 * order of clicks and waits matters. PhoneBook serves fixed rows wherever the app queries the
 * contacts authority.
 */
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalrevio.mobileplatform.contact.entity.PersonInfoItem;

import org.robolectric.RuntimeEnvironment;

import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.contact.activity.AddressCollectActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.activity.ContactExplorerActivity;
import com.zalrevio.mobileplatform.contact.adapter.ContactSelectAdapter;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Test;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.sortlistview.PhoneContactsActivity;
import org.robolectric.Robolectric;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.zalrevio.mobileplatform.im.activity.ConversationActivity;
import com.zalrevio.mobileplatform.im.activity.DiscussTypeActivity;
import com.zalrevio.mobileplatform.im.activity.AddUserActivity;
import com.zalrevio.mobileplatform.im.activity.ConversationDetailActivity;
import com.zalrevio.mobileplatform.im.adapter.ConversationDetailAdapter;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import org.junit.runner.RunWith;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import java.util.ArrayList;

/** Jobs 25-29: address book, colleague detail, favourites, phone contacts, contact picker. */
@RunWith(AppTestRunner.class)
public class ContactJobsTest {
    /** Clicks the first row of the list whose adapter item satisfies the test; returns its position. */
    static int clickRow(ListView list, java.util.function.Predicate<Object> test) {
        // Rescans for up to 10 seconds, because adapters fill asynchronously after a click or tab
        // change.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Adapter ad = list.getAdapter();
            // A null adapter counts as an empty list, so the scan retries instead of failing.
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                if (test.test(ad.getItem(i))) {
                    // getChildAt takes an index relative to the first visible row. For example,
                    // adapter row 12 with row 10 first on screen is child 2.
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, ad.getItemId(i));
                    return i;
                }
            }
            Views.settle(200);
        }
        // On timeout, the error lists every row as its name, its item type, or its string form,
        // separated by '|', so the failure shows what was loaded.
        StringBuilder seen = new StringBuilder();
        Adapter ad = list.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            seen.append(o instanceof SubContact ? ((SubContact) o).getName() : o instanceof ContactSelectAdapter.BaseData ? ((ContactSelectAdapter.BaseData) o).type : o).append('|');
        }
        throw new AssertionError("no such row in " + seen);
    }

    static ListView addressBook(MainActivity main) {
        // The contacts tab is found by its setting code, not by a fixed position.
        main.getTab(main.getTabIndex(MainPageSettingActivity.SettingItemCode.ADDRESS.value())).performClick();
        Views.settle(2000);
        return visibleList(main, R.id.pull_refresh_listview);
    }

    /**
     * Several lists can share one id across tabs or pages, so only a list that is actually shown
     * is returned.
     */
    static ListView visibleList(Activity a, int id) {
        for (ListView l : Views.all(a.getWindow().getDecorView(), ListView.class))
            if (l.getId() == id && l.isShown()) return l;
        throw new AssertionError("no list");
    }

    /**
     * Returns false for any other item type instead of failing a cast, so predicates can scan
     * mixed adapters.
     */
    static boolean isType(Object o, ItemType t) {
        return o instanceof ContactSelectAdapter.BaseData && ((ContactSelectAdapter.BaseData) o).type == t;
    }

    /**
     * Matches only contact rows with exactly the given name.
     */
    static boolean named(Object o, String name) {
        return o instanceof SubContact && name.equals(((SubContact) o).getName());
    }

    /** In the contact picker: the organisation, then each named row in turn; returns the organisation's explorer. */
    static Activity pickInOrg(Activity chooser, String... rows) {
        // Opens the first organisation row in the picker.
        clickRow(visibleList(chooser, R.id.pull_refresh_listview), o -> isType(o, ItemType.ORGANIZATION));
        Activity explorer = Host.follow(chooser, 5000);
        for (String row : rows) {
            // Each named row opens the next level in the same explorer list, so the explorer is
            // waited on before each click.
            Views.settle(1500);
            clickRow(explorer.findViewById(R.id.contactList), o -> named(o, row));
        }
        return explorer;
    }

    /** Contacts tab -> first tenant -> the departments named -> the colleague: returns the detail page. */
    static ContactDetailV3Activity openColleague(MainActivity main, String... path) {
        // Opens the first organisation row in the address book.
        clickRow(addressBook(main), o -> isType(o, ItemType.ORGANIZATION));
        Activity explorer = Host.follow(main, 5000);
        assertTrue(String.valueOf(explorer), explorer instanceof ContactExplorerActivity);
        Views.settle(1500);
        // The tree is navigated in place, so the list is looked up once and reused for every
        // level.
        ListView tree = explorer.findViewById(R.id.contactList);
        for (String name : path) {
            clickRow(tree, o -> named(o, name));
            Views.settle(1500);
        }
        // The last name in the path is a person, and clicking that person starts the detail page.
        Activity detail = Host.follow(explorer, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ContactDetailV3Activity);
        Views.settle(2000);
        return (ContactDetailV3Activity) detail;
    }

    /** Job 25: Contacts tab -> tenant -> department -> sub-department -> its people. */
    @Test
    public void job25_browseOrgTree() throws Exception {
        // The path is department, sub-department, then colleague.
        ContactDetailV3Activity detail = openColleague(LoggedIn.as("zhangsan"), "研发部", "移动开发组", "李四");
        assertEquals("李四", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    /** Job 26: a colleague's detail shows phone and mail; SMS goes to the framework; favourite is stored. */
    @Test
    public void job26_colleagueDetailAndActions() throws Exception {
        // Same path as job 25.
        ContactDetailV3Activity detail = openColleague(LoggedIn.as("zhangsan"), "研发部", "移动开发组", "李四");
        Host.save(detail, "job26-detail");
        // Both the mail address and the phone number must appear somewhere in the detail page's
        // views.
        assertNotNull(Views.text(detail.getWindow().getDecorView(), "lisi@example.com"));
        assertNotNull(Views.text(detail.getWindow().getDecorView(), "+8613800000002"));
        // mail row -> the framework's mail intent
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:lisi@example.com"));
        // The mailto intent is registered with a handler so the detail page can resolve it and
        // start an activity.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(mail, resolveInfo());
        ListView info = detail.findViewById(R.id.person_info_list);
        clickRow(info, o -> o instanceof PersonInfoItem && "lisi@example.com".equals(((PersonInfoItem) o).getLabelContent()));
        // Robolectric records the started intent instead of opening a mail app, so its data can be
        // checked.
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals("mailto:lisi@example.com", sent.getData().toString());
        // More -> favourite
        detail.findViewById(R.id.menu).performClick();
        // The More menu is a popup window, reached as the latest popup the application has shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.add_favorite_people).performClick();
        Views.settle(2000);
        // Reopening the menu after adding must show the cancel-favourite text, which proves the
        // favourite was stored.
        detail.findViewById(R.id.menu).performClick();
        assertEquals(detail.getString(R.string.contact_cancel_my_friend),
                ((TextView) menu.getContentView().findViewById(R.id.add_favorite_people)).getText().toString());
    }

    /** Job 27: a colleague made favourite and just viewed shows among recent contacts and in the favourites page. */
    @Test
    public void job27_favouritesAndRecent() throws Exception {
        // A colleague one level below the organisation, different from the one in job 26.
        ContactDetailV3Activity detail = openColleague(LoggedIn.as("zhangsan"), "行政部", "王五");
        detail.findViewById(R.id.menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_favorite_people).performClick();
        Views.settle(2000);
        // A second main activity is opened after the favourite was added and the detail viewed.
        MainActivity main = LoggedIn.as("zhangsan");
        // A SERVER_CONTACT row wraps the colleague, so the predicate checks the wrapped data's
        // name.
        clickRow(addressBook(main), o -> isType(o, ItemType.SERVER_CONTACT) && named(((ContactSelectAdapter.BaseData) o).data, "王五"));
        assertTrue(Host.follow(main, 5000) instanceof ContactDetailV3Activity);
        // The COLLECT row opens the favourites page.
        clickRow(addressBook(main), o -> isType(o, ItemType.COLLECT));
        Activity collect = Host.follow(main, 5000);
        assertTrue(String.valueOf(collect), collect instanceof AddressCollectActivity);
        Views.settle(2000);
        Host.save(collect, "job27-favourites");
        assertNotNull(Views.text(collect.getWindow().getDecorView(), "王五"));
    }

    /** The phone's contacts provider as LocalContactUtil reads it: two contacts with a mobile number, one with mail. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each row holds id, display name, mobile number and mail. The second person has no mail.
         */
        static final Object[][] PEOPLE = {{7L, "王小明", "13911112222", "xm@example.com"}, {8L, "Lucy", "13933334444", null}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A path starting with /contacts asks for people, and a path containing "email" asks
            // for mail rows. Any other path is answered with phone rows.
            boolean people = uri.getPath().startsWith("/contacts"), mail = uri.getPath().contains("email");
            // People queries get id, name and photo columns. Data queries get contact id, name,
            // value, type and photo.
            MatrixCursor c = new MatrixCursor(people ? new String[]{"_id", "display_name", "photo_uri"}
                    : new String[]{"contact_id", "display_name", "data1", "data2", "photo_uri"});
            for (Object[] p : PEOPLE) {
                // && binds tighter than ||, so a row is skipped when a selection is given that is
                // not exactly "contact_id=" plus its id, or when a mail query meets a person
                // without mail. For example, a mail query with no selection returns only id 7.
                if (selection != null && !selection.equals("contact_id=" + p[0]) || mail && p[3] == null) continue;
                // The data1 column holds the mail address on mail queries and the number
                // otherwise.
                c.addRow(people ? new Object[]{p[0], p[1], null} : new Object[]{p[0], p[1], p[mail ? 3 : 2], 2, null});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Job 28: Contacts tab -> phone contacts, sorted by pinyin -> a contact's numbers and mail from the provider. */
    @Test
    public void job28_phoneContactsAndDetail() throws Exception {
        // Registered under the contacts authority, so ContactsContract URIs resolve to PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // READ_CONTACTS is granted before the app opens the phone contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = LoggedIn.as("zhangsan");
        clickRow(addressBook(main), o -> isType(o, ItemType.PHONE_CONTACTS));
        Activity phone = Host.follow(main, 5000);
        assertTrue(String.valueOf(phone), phone instanceof PhoneContactsActivity);
        Views.settle(2000);
        ListView list = phone.findViewById(R.id.contacts);
        // The Latin-named contact must come first in the sorted list.
        assertEquals("Lucy", ((PhoneContact) list.getAdapter().getItem(0)).getName());
        clickRow(list, o -> "王小明".equals(((PhoneContact) o).getName()));
        Activity detail = Host.follow(phone, 5000);
        assertTrue(String.valueOf(detail), detail instanceof LocalContactDetailActivity);
        Views.settle(2000);
        Host.save(detail, "job28-phone-contact");
        // LoggedIn.texts collects the page's texts, and the collected string also serves as the
        // failure message.
        String shown = LoggedIn.texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("王小明") && shown.contains("13911112222") && shown.contains("xm@example.com"));
    }

    /** Job 28: a phone contact found by its name is still found by its number in the next search. */
    @Test
    public void phoneContactFoundByNameIsStillFoundByNumber() {
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The search starts from an empty cached contact list.
        MySoftDataManager.getInstance().setSystemContactsForSearch(new ArrayList<>());
        assertEquals("王小明", LocalContactUtil.searchContactsSync(RuntimeEnvironment.getApplication(), "王小明").get(0).getName());
        // A prefix of the number must find the same contact after a search by name.
        assertEquals("王小明", LocalContactUtil.searchContactsSync(RuntimeEnvironment.getApplication(), "1391111").get(0).getName());
    }

    /** Job 29 (mode ADD_COLLECT): favourites "add" -> picker -> org tree -> a colleague becomes a favourite. */
    @Test
    public void job29_pickerAddsAFavourite() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        clickRow(addressBook(main), o -> isType(o, ItemType.COLLECT));
        AddressCollectActivity collect = (AddressCollectActivity) Host.follow(main, 5000);
        Views.settle(1500);
        // The second right-hand head button starts the picker.
        collect.getHeadView().getRightTwo().performClick();
        Intent choose = shadowOf(collect).getNextStartedActivity();
        // The picker is launched by hand with the captured intent, because Robolectric only
        // records started activities.
        Activity chooser = Host.launch(ChooseUserActivity.class, choose);
        Activity explorer = pickInOrg(chooser, "研发部", "赵六");
        // In this mode, choosing the colleague finishes the explorer without a confirm click.
        assertTrue(explorer.isFinishing());
        // The picker's result is delivered back to the favourites page by hand.
        shadowOf(collect).receiveResult(choose, Activity.RESULT_OK, null);
        Views.settle(2000);
        assertNotNull(Views.text(collect.getWindow().getDecorView(), "赵六"));
        // The backend's favourite list must now contain the chosen colleague too.
        assertTrue(LoggedIn.api("/api/wzs/get-favorite-people", "{\"type\":2}").toString().contains("赵六"));
    }

    /** Job 29 (mode APP_CREATE_DISCUSS): Messages "+" -> discussion -> pick a colleague -> group type -> the group chat opens. */
    @Test
    public void job29_pickerStartsAGroupChat() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Clicks the first shown "+" view on the main page.
        for (android.view.View v : Views.all(main.getWindow().getDecorView(), android.view.View.class))
            if (v.getId() == R.id.layout_right_two && v.isShown()) {
                v.performClick();
                break;
            }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_discussion).performClick();
        Intent choose = shadowOf(main).getNextStartedActivity();
        Activity chooser = Host.launch(ChooseUserActivity.class, choose);
        Activity explorer = pickInOrg(chooser, "研发部", "赵六");
        // Unlike the favourite mode, this mode needs a confirm click before it returns.
        explorer.findViewById(R.id.choosePerConfirm).performClick();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, null);
        Activity types = Host.follow(main, 5000);
        assertTrue(String.valueOf(types), types instanceof DiscussTypeActivity);
        // Picks the group type row by its label.
        LoggedIn.clickRow(types.findViewById(R.id.discussTypeList), "项目群");
        Host.idle(3000);
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        // The group id comes from the conversation page's sessionId extra.
        EMGroup group = EMClient.getInstance().groupManager().getGroup(chat.getIntent().getStringExtra("sessionId"));
        // The group must contain exactly the one member id the test expects.
        assertEquals(java.util.Arrays.asList("im1004"), group.getMembers());
    }

    /** Job 29 (mode ADD_USER_TO_DISCUSS): group detail "+" -> choose from the org -> the colleague joins the group. */
    @Test
    public void job29_pickerAddsAMemberToAGroup() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // A one-element array lets the callback lambda store the new group id.
        String[] id = new String[1];
        DiscussGroupInfo info = new DiscussGroupInfo();
        info.setDiscussionGroupName("周报小组");
        // The group starts with a single member, im1002.
        ImHelper.createDiscussionGroup(info, new String[]{"im1002"}, (ok, groupId, error) -> id[0] = groupId);
        Host.idle(1500);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ImHelper.startConversationActivity(main, id[0], "周报小组", 2);
        Activity chat = Host.follow(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);
        Host.idle(1500);
        chat.findViewById(R.id.layout_right_two).performClick();
        Activity detail = Host.follow(chat, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ConversationDetailActivity);
        Views.settle(1500);
        androidx.recyclerview.widget.RecyclerView grid = detail.findViewById(R.id.recyclerView);
        // the "+" tile: the adapter's ADD marker entry
        java.lang.reflect.Field tiles = ConversationDetailAdapter.class.getDeclaredField("datas");
        tiles.setAccessible(true);
        int at = -1;
        // Polls for up to 5 seconds, settling 200 ms between scans. When several tiles match, the
        // last one wins.
        for (long end = System.currentTimeMillis() + 5000; at < 0 && System.currentTimeMillis() < end; Views.settle(200)) {
            java.util.List<?> d = (java.util.List<?>) tiles.get(grid.getAdapter());
            for (int i = 0; i < d.size(); i++) if ("add".equals(((DetailUserInfo) d.get(i)).imUserId)) at = i;
        }
        grid.findViewHolderForAdapterPosition(at).itemView.performClick();
        Activity add = Host.follow(detail, 5000);
        assertTrue(String.valueOf(add), add instanceof AddUserActivity);
        Views.settle(1500);
        // The contact category entry starts the picker.
        add.findViewById(R.id.contactCategory).performClick();
        Intent choose = shadowOf(add).getNextStartedActivity();
        Activity chooser = Host.launch(ChooseUserActivity.class, choose);
        Activity explorer = pickInOrg(chooser, "研发部", "赵六");
        explorer.findViewById(R.id.choosePerConfirm).performClick();
        // The picker's result is delivered back to the add-user page by hand, and that page then
        // needs its own confirm.
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, null);
        Views.settle(500);
        add.findViewById(R.id.choosePerConfirm).performClick();
        Host.idle(2000);
        // Membership is read back from the IM server, not from the local group cache.
        assertTrue(EMClient.getInstance().groupManager().getGroupFromServer(id[0]).getMembers().contains("im1004"));
    }

    /**
     * A resolver entry for a handler activity, used to let the mailto intent resolve.
     */
    static ResolveInfo resolveInfo() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.handler";
        ri.activityInfo.name = "Handler";
        return ri;
    }
}
