/*
 * Reads the device's contacts through the Android contacts provider and keeps per-user "collected"
 * (常用) and "recent" contact records in a local ORM database, keyed by contact ID and a user ID
 * read from shared preferences. The asynchronous entry points each start a new thread and report
 * back either through a callback interface, which runs on that worker thread, or through a Handler
 * message, which is delivered on the handler's looper. Search builds a pinyin-annotated contact
 * list once, caches it in MySoftDataManager, and later searches read that cache. Collected and
 * recent lists are rebuilt by joining database rows against the live contact list and are
 * published to MySoftDataManager, which isCollectedInMemory then reads.
 */
package com.zalrevio.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.LocalColllectDb;
import com.zalrevio.db.entity.LocalRecentDb;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContactDetail;
import com.zalrevio.mobileplatform.contact.sortlistview.PinyinComparator;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Description：本地联系人相关操作类(需要联系人权限)
 */
public class LocalContactUtil {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "PhoneContactUtil";

    /**
     * Shared-preference key for the current user ID. Every database operation reads it with the
     * same empty default, so reads, inserts and deletes all filter on the same value.
     */
    private static final String SP_WZS_USERID = "wzs_user_id";
    /**
     * Type codes accepted by the add, remove and list methods. Any other value falls to the
     * default branch, which does no database work; in the add and remove flows that leaves issuc
     * false, so a FAILED message is sent.
     */
    private static final int COMMON_TYPE_RECENT = 1;
    private static final int COMMON_TYPE_COLLECT = 2;
    /**
     * Caps only the recent list published to the cache; database rows beyond this count are kept.
     */
    private static final int MAX_RECENT_LOCAL_CONTACTS = 30;

    /**
     * Message.what values sent to the caller's Handler. The message's obj carries the boxed type
     * code, so a receiver can tell a recent operation from a collect operation.
     */
    public static final int ADD_COLLECT_OR_RECENT_SUCCESS = 0X1005;
    public static final int ADD_COLLECT_OR_RECENT_FAILED = 0X1006;

    /**
     * what values for the remove flow, paired the same way as the add codes.
     */
    public static final int REMOVE_COLLECT_OR_RECENT_SUCCESS = 0X0103;
    public static final int REMOVE_COLLECT_OR_RECENT_FAILED = 0X1004;

    /**
     * Description：获取本地联系人
     */
    public static <T extends PhoneContact> ArrayList<T> getAllPhoneContacts(Context context, Class<T> clazz) {
        // The returned list is never null. It is empty when context is null or when the query
        // fails before any row is read.
        ArrayList<T> phoneContactData = new ArrayList<>();
        if (context == null) {
            return phoneContactData;
        }
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // The loop below looks columns up through projection[0..2], so reordering this array
        // changes which value lands in id, name and avatar.
        String[] projection = {ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };
        try {
            // No selection and no sort order, so every aggregated contact comes back in provider
            // order; callers needing a sort must do it themselves.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //顺序依赖projection
                    long id = -1;
                    // getColumnIndex returns -1 for an absent column; the defaults set just above
                    // are then kept, and a missing ID makes the row fail the check below.
                    int contactIdIndex = cursor.getColumnIndex(projection[0]);
                    if (contactIdIndex != -1) {
                        id = cursor.getLong(contactIdIndex);
                    }
                    String name = "";
                    int contactNameIndex = cursor.getColumnIndex(projection[1]);
                    if (contactNameIndex != -1) {
                        name = cursor.getString(contactNameIndex);
                    }
                    String avatar = "";
                    int idIndex = cursor.getColumnIndex(projection[2]);
                    if (idIndex != -1) {
                        avatar = cursor.getString(idIndex);
                    }
                    // Rows without a name or with a negative ID are skipped, so every returned
                    // entry has both. The avatar can still be null when the contact has no photo.
                    if(StringUtils.isNull(name) || id < 0) continue;

                    try {
                        // Reflection needs an accessible no-argument constructor on clazz; if
                        // instantiation fails, that row is dropped without a log entry.
                        T phoneContact = clazz.newInstance();
                        phoneContact.setName(name);
                        phoneContact.setId(id);
                        phoneContact.setAvatar(avatar);
                        phoneContactData.add(phoneContact);
                    } catch (InstantiationException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
                // If reading a row throws, control jumps to the catch below and the contacts added
                // so far are still returned.
                cursor.close();
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return phoneContactData;
    }

    /**
     * Receives searchContact's result on the worker thread, so UI work in onResult must be posted
     * to the main thread.
     */
    public interface PhoneContactSelectInterface {
        void onResult(List<LocalSearchContact> list);
    }

    /**
     * Description：排序查询联系人（模糊匹配）
     */
    public static void searchContact(final Context context, final String keyword, final PhoneContactSelectInterface dbinterface) {
        // Each call starts its own thread, so several searches can run at once; if the cache is
        // empty, each may load it from the provider.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LocalSearchContact> list = searchContactsSync(context, keyword);
                // A null callback is allowed; the search still runs, but its result is discarded.
                if (dbinterface != null) dbinterface.onResult(list);

            }
        }).start();
    }

    /**
     * Description：获取本地联系人(用于搜索的联系人)
     */
    private static void getAllSystemContactsForSearch(Context context) {
        // Queries phone rows, not contacts, so a contact with two numbers produces two entries
        // that share the same ID; searchContactsSync removes these duplicates by ID.
        ArrayList<LocalSearchContact> phoneContactData = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Read by index in the loop below, so the order here fixes which column feeds name,
        // number, ID and photo.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //顺序依赖projection
                    String name = "";
                    int nameIndex = cursor.getColumnIndex(projection[0]);
                    if (nameIndex != -1) name = cursor.getString(nameIndex);

                    String number = "";
                    int phoneIndex = cursor.getColumnIndex(projection[1]);
                    if (phoneIndex != -1) number = cursor.getString(phoneIndex);

                    long id = -1;
                    int idIndex = cursor.getColumnIndex(projection[2]);
                    if (idIndex != -1) id = cursor.getLong(idIndex);

                    String avatar = "";
                    int photoIndex = cursor.getColumnIndex(projection[3]);
                    if (photoIndex != -1) avatar = cursor.getString(photoIndex);

                    // Entries without a name or ID are left out of the search cache entirely.
                    if (StringUtils.isNull(name) || id == -1) continue;

                    LocalSearchContact contact = new LocalSearchContact();
                    contact.setId(id);
                    contact.setName(name);
                    // The same number goes into both fields. The search result later clears phone
                    // on a copy to hide the number, while callPhone keeps it for dialing.
                    contact.setPhone(number);//用于模糊搜索
                    contact.setCallPhone(number);//用于拨打
                    contact.setAvatar(avatar);
                    // Pinyin and fuzzy-match data are computed once here at load time.
                    // searchContactsSync attempts a name match only when the full pinyin is
                    // non-empty.
                    contact.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(name));
                    contact.splitSingleWordPinyin(name);
                    contact.createFuzzyQueryData();
                    // For a full pinyin such as "zhangsan", first becomes "z", its uppercase "Z"
                    // matches [A-Z] and becomes the section letter. An empty pinyin or a leading
                    // non-letter gives "#".
                    String first = "";
                    if (!StringUtils.isNull(contact.getFullPinYin())) {
                        first = contact.getFullPinYin().substring(0, 1);
                    }
                    if (first.toUpperCase(Locale.getDefault()).matches("[A-Z]")) {//首字母是否为A-Z
                        contact.setFirstLetter(first.toUpperCase(Locale.getDefault()));
                    } else {
                        contact.setFirstLetter("#");
                    }
                    phoneContactData.add(contact);
                    LogUtil.i(TAG, "name=" + contact.getName() + " fullPinYin=" + contact.getFullPinYin() + " firstLetter="
                            + contact.getFirstLetter());
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        // The cache is replaced even when the list is empty, for example when the query threw; an
        // empty cache then makes the next search query the provider again.
        MySoftDataManager.getInstance().setSystemContactsForSearch(phoneContactData);
    }

    /**
     * Runs synchronously and, when the cache is empty, queries the contacts provider on the
     * calling thread; searchContact is the variant that calls it from a background thread.
     */
    public static ArrayList<LocalSearchContact> searchContactsSync(Context context, String keyword) {
        //缓存中的搜索联系人
        ArrayList<LocalSearchContact> searchContacts = MySoftDataManager.getInstance().getSystemContactsForSearch();
        // The loop iterates this separate list rather than the cache list itself.
        ArrayList<LocalSearchContact> allData = new ArrayList<LocalSearchContact>();
        if (!ListUtil.isEmpty(searchContacts)) {//搜索缓存数据
            allData.addAll(searchContacts);
        }
        // Loading happens lazily on the first search. On a device with no usable contacts the
        // cache stays empty, so every search repeats the provider query.
        if (ListUtil.isEmpty(allData)) {//缓存无联系人数据
            getAllSystemContactsForSearch(context);
            ArrayList<LocalSearchContact> searchContacts2 = MySoftDataManager.getInstance()
                    .getSystemContactsForSearch();
            if (!ListUtil.isEmpty(searchContacts2)) {
                allData.addAll(searchContacts2);//添加刚查询到的匹配数据
            }

        }
        // existsId keeps one result per contact ID, because the cache holds one entry per phone
        // number. The first matching entry for a contact wins.
        ArrayList<LocalSearchContact> result = new ArrayList<LocalSearchContact>();
        List<Long> existsId = new ArrayList<Long>();//已经添加搜索到的ID缓存
        if (!ListUtil.isEmpty(allData)) {
            for (LocalSearchContact cnt : allData) {//逐个遍历
                // A name match is tried only when pinyin exists; otherwise, or when the name fails
                // to match, the entry is checked by phone substring. For example, keyword "138"
                // with no name match still returns an entry whose phone is "13800001111".
                if (!StringUtils.isNull(cnt.getFullPinYin()) && cnt.isSerch(keyword)) {
                    if (!existsId.contains(cnt.getId())) {//如果缓存中没有则添加至缓存
                        // A contact matched by name is shown without a number. The phone is
                        // cleared on a copy, so the cached contact can still match by phone.
                        LocalSearchContact shown = new LocalSearchContact();
                        shown.setId(cnt.getId());
                        shown.setName(cnt.getName());
                        shown.setAvatar(cnt.getAvatar());
                        shown.setCallPhone(cnt.getCallPhone());
                        shown.setFullPinYin(cnt.getFullPinYin());
                        shown.setFirstLetter(cnt.getFirstLetter());
                        shown.setPhone("");//通过姓名匹配，不显示电话号码
                        result.add(shown);
                        existsId.add(cnt.getId());
                    }
                } else {
                    // Entries without a phone number cannot match by phone and are skipped.
                    String phone = cnt.getPhone();
                    if (StringUtils.isNull(phone)) {
                        continue;
                    }
                    String lowPhone = phone.toLowerCase(Locale.getDefault());
                    // The keyword must be non-null by the time this branch runs, because
                    // toLowerCase is called on it directly.
                    String lowKeyWord = keyword.toLowerCase(Locale.getDefault());
                    if (lowPhone.contains(lowKeyWord)) {//电话匹配成功，由于名字是按照拼音搜索的，故可能重复
                        if (!existsId.contains(cnt.getId())) {//如果缓存中没有则添加至缓存
                            // A phone match adds the cached object itself, with its number intact
                            // so it is displayed; changes a caller makes to it also change the
                            // cached entry.
                            result.add(cnt);
                            existsId.add(cnt.getId());
                        }
                    }
                }
            }
        }
        // Name matches and phone matches are merged and then ordered together by PinyinComparator,
        // not by the way they matched.
        Collections.sort(result, new PinyinComparator());
        return result;
    }


    /**
     * Description：保存常用联系人
     */
    public static boolean saveLocalCollectToDB(LocalContact contact) {
        // A null contact reports false, which the add flow turns into
        // ADD_COLLECT_OR_RECENT_FAILED.
        if (contact == null) {
            return false;
        }
        String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
        // Prevents duplicate favorites. An already-collected contact returns false, so the Handler
        // receives FAILED for it even though it is in the list.
        if (!isCollectedInDb(contact.getId() + "")) {
            // The row stores the contact ID, the formatted time from getCurrentTime and the
            // current user ID.
            LocalColllectDb dbCollect = new LocalColllectDb(contact.getId(), getCurrentTime(), userId);
            dbCollect.save();
            return true;
        }
        return false;
    }

    /**
     * Description：保存最近联系人
     */
    public static boolean saveLocalRecentToDB(LocalContact contact) {
        // For a null contact this returns true, so the add flow reports success without writing a
        // row.
        if (contact == null) {
            return true;
        }
        String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
        // Earlier rows for this contact are deleted before inserting. The contact then keeps a
        // single row, and its new, higher ID moves it to the top of the "ID DESC" order. This
        // delete is limited to the current user's rows for this contact.
        LocalRecentDb.deleteAll(LocalRecentDb.class, "CONTACT_ID=? AND USER_ID=?", contact.getId() + "", userId);
        LocalRecentDb dbCollect = new LocalRecentDb(contact.getId(), getCurrentTime(), userId);
        dbCollect.save();
        // Returns true for every non-null contact.
        return true;
    }

    /**
     * Description：移除常用联系人
     */
    public static boolean removeLocalCollectFromDB(LocalContact contact) {
        // Null reports false; a non-null contact always reports true, even when no row matched the
        // delete.
        if (contact == null) {
            return false;
        } else {
            String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
            // The delete is scoped to this contact and the current user, so other users' favorites
            // for the same contact stay.
            LocalColllectDb.deleteAll(LocalColllectDb.class, "CONTACT_ID=? AND USER_ID=?", contact.getId() + "", userId);
        }
        return true;
    }

    /**
     * Description：移除最近联系人
     */
    public static boolean removeLocalRecentFromDB(LocalContact contact) {
        if (contact == null) {
            return false;
        } else {
            String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
            // Removes every recent row of this contact for the current user; saveLocalRecentToDB
            // keeps at most one such row.
            LocalRecentDb.deleteAll(LocalRecentDb.class, "CONTACT_ID=? AND USER_ID=?",
                    contact.getId() + "", userId);
        }
        return true;
    }


    public interface DbOperateInterface {
        void onResult(boolean issuc);
    }

    /**
     * Description：查询数据库联系人是否已经收藏
     */
    private static boolean isCollectedInDb(String contactId) {
        // An empty ID counts as not collected, and no query is run.
        if (TextUtils.isEmpty(contactId)) return false;
        String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
        // Any row for this contact under the current user counts as collected; the number of rows
        // does not matter.
        List<LocalColllectDb> collects = Select.from(LocalColllectDb.class).where(
                Condition.prop("CONTACT_ID").eq(contactId)).and(Condition.prop("USER_ID").eq(userId))
                .list();
        if (collects != null && collects.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Description：缓存中联系人是否已经收藏
     */
    public static boolean isCollectedInMemory(LocalContact localContact) {
        // Reads the collect cache filled by getCollectOrRecentlyList, so it returns false until
        // that has run for the collect type. localContact must be non-null whenever the cache is
        // non-empty.
        if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getCollectLocalContacts())) {
            Iterator<LocalContact> iterator = MySoftDataManager.getInstance().getCollectLocalContacts().iterator();
            while (iterator.hasNext()) {
                LocalContact data = iterator.next();
                if (data.getId() == localContact.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives the contact detail on the worker thread that built it.
     */
    public interface ConatctDetailSelectInterface {
        void onResult(PhoneContactDetail detail);
    }

    /**
     * Description：查询联系人详情
     */
    public static void getPhoneContactDetail(final Context context, final long contactId, final ConatctDetailSelectInterface dbinterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The detail object is always delivered, even after a failure, possibly with only
                // the collection flag set.
                PhoneContactDetail detail = new PhoneContactDetail();
                // The favorite flag comes from the database, not the in-memory cache, so it is
                // correct even before any list has been loaded.
                boolean iscollect = isCollectedInDb(contactId + "");
                detail.setCollection(iscollect);
                Uri uri;
                Cursor cursor = null;
                Cursor cursor2 = null;
                try {
                    //Phone
                    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    // A null projection returns all columns; the selection concatenates the
                    // numeric ID, so it only ever contains the digits of a long.
                    cursor = context.getContentResolver().query(uri, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        // If either column is missing, the contact gets no phone attributes, and
                        // the email query still runs.
                        if (phoneIndex == -1 || typeIndex == -1) {
                            //不操作
                        } else {
                            while (cursor.moveToNext()) {
                                String phoneNumber = cursor.getString(phoneIndex);
                                int type = cursor.getInt(typeIndex);
                                LogUtil.i(TAG, phoneNumber + ":" + type);
                                PhoneContactDetail.CONTACT_ATTRIBUTE attr = new PhoneContactDetail.CONTACT_ATTRIBUTE();
                                // Only TYPE_MOBILE gets the mobile label; home, work and every
                                // other phone type share PHONE_OTHER and the generic phone label.
                                if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == type) {
                                    attr.type = PhoneContactDetail.ATTRIBUTE_TYPE.PHONE;
                                    attr.lable = context.getString(R.string.contact_mobile_phone);
                                } else {
                                    attr.type = PhoneContactDetail.ATTRIBUTE_TYPE.PHONE_OTHER;
                                    attr.lable = context.getString(R.string.contact_phone);
                                }
                                attr.value = phoneNumber;
                                detail.getAttributes().add(attr);
                            }
                        }
                    }
                    //Email
                    uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                    // Runs only if the phone section did not throw; an exception there skips
                    // straight to the catch, so emails are not added.
                    cursor2 = context.getContentResolver().query(uri, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
                    if (cursor2 != null && cursor2.getCount() > 0) {
                        int emailIndex = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                        int typeIndex = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                        if (emailIndex == -1 || typeIndex == -1) {
                            //不操作
                        } else {
                            while (cursor2.moveToNext()) {
                                String email = cursor2.getString(emailIndex);
                                int type = cursor2.getInt(typeIndex);
                                LogUtil.i(TAG, email + ":" + type);
                                PhoneContactDetail.CONTACT_ATTRIBUTE attr = new PhoneContactDetail.CONTACT_ATTRIBUTE();
                                attr.type = PhoneContactDetail.ATTRIBUTE_TYPE.EMAIL;
                                attr.lable = context.getString(R.string.contact_mail);
                                attr.value = email;
                                detail.getAttributes().add(attr);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, e);
                }
                // Closing happens after the try/catch, so both cursors are closed whether the
                // queries succeeded or threw.
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
                // Attributes appear in query order: all phones first, then all emails.
                if (dbinterface != null) dbinterface.onResult(detail);
            }
        }).start();
    }

    /**
     * Description：收藏或者添加到最近
     */
    public static void addContactToCollectOrRecently(final LocalContact contact, final int type, final Handler mHandler) {
        // The database write runs off the caller's thread; the result reaches the caller only
        // through the Handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean issuc = false;
                switch (type) {
                    case COMMON_TYPE_RECENT:
                        issuc = saveLocalRecentToDB(contact);
                        break;
                    case COMMON_TYPE_COLLECT:
                        issuc = saveLocalCollectToDB(contact);
                        break;
                    default:
                        break;
                }
                // obtainMessage(what, obj) puts the type code in obj. A null Handler makes the
                // operation run silently.
                if (mHandler != null)
                    mHandler.sendMessage(mHandler.obtainMessage(issuc ? ADD_COLLECT_OR_RECENT_SUCCESS : ADD_COLLECT_OR_RECENT_FAILED, type));
            }
        }).start();
    }

    /**
     * Description：从常用或最近移除
     */
    public static void removeContactFromCollectOrRecently(final LocalContact contact, final int type, final Handler mHandler) {
        // Same thread-and-message pattern as addContactToCollectOrRecently, using the REMOVE
        // codes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean issuc = false;
                switch (type) {
                    case COMMON_TYPE_RECENT:
                        issuc = LocalContactUtil.removeLocalRecentFromDB(contact);
                        break;
                    case COMMON_TYPE_COLLECT:
                        issuc = LocalContactUtil.removeLocalCollectFromDB(contact);
                        break;
                    default:
                        break;
                }
                // Because the remove helpers return true for any non-null contact, FAILED is sent
                // only for a null contact or an unknown type.
                if (mHandler != null)
                    mHandler.sendMessage(mHandler.obtainMessage(issuc ? REMOVE_COLLECT_OR_RECENT_SUCCESS : REMOVE_COLLECT_OR_RECENT_FAILED, type));
            }
        }).start();
    }

    /**
     * onResult is always called with true; the loaded data is read from MySoftDataManager rather
     * than passed as a parameter.
     */
    public interface MultiContactSelectInterface {
        void onResult(boolean issuc);
    }

    /**
     * Description：查询常用/最近联系人
     */
    public static void getCollectOrRecentlyList(final Context context, final MultiContactSelectInterface selectInterface, final int type) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = (String) SpfUtil.getValue(SP_WZS_USERID, "");
                List<LocalRecentDb> allRencent;
                List<LocalColllectDb> allFav;
                ArrayList<LocalContact> locallist = new ArrayList<>();//结果
                switch (type) {
                    case COMMON_TYPE_RECENT:
                        // Newest first by row ID. Because saveLocalRecentToDB deletes and
                        // reinserts, the most recently touched contact has the highest ID.
                        allRencent = Select.from(LocalRecentDb.class).where(Condition.prop("USER_ID").eq(userId))
                                .orderBy("ID DESC").list();
                        if (!ListUtil.isEmpty(allRencent)) {
                            // The whole contact list is read once per call and scanned for each
                            // database row, so the work grows with rows times contacts.
                            List<PhoneContact> allConatcts = getAllPhoneContacts(context, PhoneContact.class);
                            // When the device list is empty, for example because the query failed,
                            // no rows are pruned and an empty list is published.
                            if (!ListUtil.isEmpty(allConatcts)) {
                                //数据补全
                                for (LocalRecentDb cnt : allRencent) {
                                    boolean isexsit = false;
                                    for (PhoneContact local : allConatcts) {
                                        // Joins on contact ID. Name and avatar come from the live
                                        // contact, and the time comes from the database row.
                                        if (cnt.getContactId() != local.getId()) {
                                            continue;
                                        }
                                        LocalContact locc = new LocalContact();
                                        locc.setId(local.getId());
                                        locc.setName(local.getName());
                                        locc.setAvatar(local.getAvatar());
                                        locc.setUpdateTime(cnt.updateTime);
                                        locallist.add(locc);
                                        isexsit = true;
                                        break;
                                    }
                                    // A stored ID with no live contact is treated as deleted. The
                                    // delete filters on contact ID alone, so that ID's recent rows
                                    // under every user ID are removed.
                                    if (!isexsit) {//已经被删除了
                                        LogUtil.i(TAG, "卧槽，联系人 【" + cnt.getContactId() + "】没有找到");
                                        LocalRecentDb.deleteAll(LocalRecentDb.class, "CONTACT_ID=?", cnt.getContactId() + "");
                                    }
                                }

                            }
                        }
                        //最多显示30个
                        if (locallist.size() <= MAX_RECENT_LOCAL_CONTACTS) {
                            MySoftDataManager.getInstance().setRencentLocalContacts(locallist);
                        } else {
                            ArrayList<LocalContact> resultList = new ArrayList<LocalContact>();
                            for (int i = 0; i < MAX_RECENT_LOCAL_CONTACTS; i++) {
                                resultList.add(locallist.get(i));
                            }
                            MySoftDataManager.getInstance().setRencentLocalContacts(resultList);
                        }
                        break;
                    case COMMON_TYPE_COLLECT:
                        // No orderBy is given, so the list follows the database's default row
                        // order.
                        allFav = Select.from(LocalColllectDb.class).where(Condition.prop("USER_ID").eq(userId))
                                .list();//不用排序
                        if (!ListUtil.isEmpty(allFav)) {
                            List<PhoneContact> allConatcts = getAllPhoneContacts(context, PhoneContact.class);
                            if (!ListUtil.isEmpty(allConatcts)) {
                                //数据补全
                                for (LocalColllectDb cnt : allFav) {
                                    boolean isexsit = false;
                                    for (PhoneContact local : allConatcts) {
                                        if (cnt.getContactId() != local.getId()) {
                                            continue;
                                        }
                                        LocalContact locc = new LocalContact();
                                        locc.setId(local.getId());
                                        locc.setName(local.getName());
                                        locc.setAvatar(local.getAvatar());
                                        locc.setUpdateTime(cnt.updateTime);
                                        locallist.add(locc);
                                        isexsit = true;
                                        break;
                                    }
                                    // Pruning here also filters on contact ID only, so favorites
                                    // of a deleted contact are removed for every user.
                                    if (!isexsit) {//已经被删除了
                                        LogUtil.i(TAG, "卧槽，联系人 【" + cnt.getContactId() + "】没有找到");
                                        LocalColllectDb.deleteAll(LocalColllectDb.class, "CONTACT_ID=?", cnt.getContactId() + "");
                                    }
                                }

                            }
                        }
                        // Published even when empty, which clears any earlier favorites cache that
                        // isCollectedInMemory relies on.
                        MySoftDataManager.getInstance().setCollectLocalContacts(locallist);
                        break;
                    default:
                        break;
                }
                // Called after the cache has been updated, so onResult can read the new list from
                // MySoftDataManager.
                if (selectInterface != null) selectInterface.onResult(true);
            }
        }).start();
    }

    /**
     * Description：测试用例 添加联系人
     */
    public static void testAddContacts(final Context context) {
        // A null context returns before any thread starts.
        if (context == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each of the 1000 iterations inserts one raw contact, then a name data row and a
                // phone data row linked to it by its ID, through string content URIs, which needs
                // contacts write permission.
                for (int x = 0; x < 1000; x++) {
                    Uri rawContactUri = Uri.parse("content://com.android.contacts/raw_contacts");
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    Uri result = resolver.insert(rawContactUri, values);
                    long rawContactId = ContentUris.parseId(result);
                    //往data表入姓名数据
                    Uri uri = Uri.parse("content://com.android.contacts/data");
                    // values is still empty after the raw-contact insert, so the name row carries
                    // only the fields added here.
                    values.put("raw_contact_id", rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");//内容类型
                    values.put("data2", "Test【" + x + "】");//联系人名字
                    resolver.insert(uri, values);
                    //往data表入电话数据
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");//内容类型
                    values.put("data2", "2");//手机
                    values.put("data1", "13000000000");//手机号
                    resolver.insert(uri, values);
                }
            }
        }).start();

    }

    /**
     * Description：获取当前时间
     */
    public static String getCurrentTime() {
        // A new SimpleDateFormat is made per call because instances are not thread-safe and this
        // method runs on several worker threads. The pattern gives device-local time on a 24-hour
        // clock.
        String noneNullString = StringUtils.getNoneNullString(new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        return noneNullString;
    }
}
