/*
 * Builds the recent and favourite contact lists by merging locally stored and server-side entries.
 * A getColloctOrRecentlyList call first refreshes the sources chosen by boundTo through
 * AddressHttpService and LocalContactUtil. mergeContactByType then wraps the cached entries from
 * MySoftDataManager as typed MultiTypeContact items, fills in their pinyin, sorts them newest
 * first, caps recents and replaces the caller's list in place. Each merge ends by notifying a
 * content URI so observers can reload. Type 2 selects favourites throughout, and any other type
 * means recents.
 */
package com.zalrevio.mobileplatform.contact.util;

import android.content.Context;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.MultiTypeContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MultiContactUtil {
    /**
     * Chooses which sources are fetched (boundTo) or merged (mergeType).
     */
    public enum COLLCET_RECENTLY_RANGE {
        LOCAL(0), SERVER(1), BOTH(2);
        private int value = 0;

        private COLLCET_RECENTLY_RANGE(int value) {
            this.value = value;
        }

        /**
         * Maps 0 to LOCAL, 1 to SERVER, and every other value, including negatives, to BOTH.
         */
        public static COLLCET_RECENTLY_RANGE valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return LOCAL;
                case 1:
                    return SERVER;
                default:
                    return BOTH;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Sorts newest first, so update times 100 and 200 come out as 200, 100. Comparing rather than
     * subtracting avoids overflow when a long difference would be cast to int.
     */
    private static class UpdateTimeComparator implements Comparator<MultiTypeContact> {
        @Override
        public int compare(MultiTypeContact model, MultiTypeContact model2) {
            //按更新时间降序排列
            if (model2.getUpdateTime() > model.getUpdateTime()) {
                return 1;
            }
            return (model2.getUpdateTime() < model.getUpdateTime()) ? -1 : 0;
        }
    }

    /**
     * Does nothing for a null target or an empty source. Each entry is tagged as a local contact,
     * and its pinyin and first letter are written onto the source object itself, so "zhangsan"
     * yields first letter "z". When no pinyin comes back, the first letter is not touched.
     */
    private static void buildLocalContactList(ArrayList<MultiTypeContact> multiContacts, ArrayList<LocalContact> originalContacts) {
        if (multiContacts == null || ListUtil.isEmpty(originalContacts)) {
            return;
        }
        MultiTypeContact multiTypeContact = null;
        for (LocalContact values : originalContacts) {
            multiTypeContact = new MultiTypeContact();
            multiTypeContact.setType(ItemType.LOCAL_CONTACT.value());
            multiTypeContact.setBusObj(values);
            //生成pingYin
            values.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(values.getName()));
            if (!StringUtils.isNull(values.getFullPinYin())) {
                values.setFirstLetter(values.getFullPinYin().substring(0, 1));
            }
            multiContacts.add(multiTypeContact);
        }
    }

    /**
     * Same wrapping as the local list, but each entry is tagged as a server contact.
     */
    private static void buildServerContactList(ArrayList<MultiTypeContact> multiContacts, ArrayList<SubContact> originalContacts) {
        if (multiContacts == null || ListUtil.isEmpty(originalContacts)) {
            return;
        }
        MultiTypeContact multiTypeContact = null;
        for (SubContact values : originalContacts) {
            multiTypeContact = new MultiTypeContact();
            multiTypeContact.setType(ItemType.SERVER_CONTACT.value());
            multiTypeContact.setBusObj(values);
            //生成pingYin
            values.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(values.getName()));
            if (!StringUtils.isNull(values.getFullPinYin())) {
                values.setFirstLetter(values.getFullPinYin().substring(0, 1));
            }
            multiContacts.add(multiTypeContact);
        }
    }

    /**
     * The range picks which source lists join the result; with SERVER, only server entries are
     * kept even when local ones were loaded. Sorting runs after both lists are appended, so the
     * two sources interleave by update time.
     */
    private static ArrayList<MultiTypeContact> mergeContact(ArrayList<LocalContact> localContact, ArrayList<SubContact> serverContact, COLLCET_RECENTLY_RANGE range) {
        ArrayList<MultiTypeContact> returnContact = new ArrayList<MultiTypeContact>();
        if (range == COLLCET_RECENTLY_RANGE.BOTH || range == COLLCET_RECENTLY_RANGE.LOCAL)
            buildLocalContactList(returnContact, localContact);
        if (range == COLLCET_RECENTLY_RANGE.BOTH || range == COLLCET_RECENTLY_RANGE.SERVER)
            buildServerContactList(returnContact, serverContact);
        Collections.sort(returnContact, new UpdateTimeComparator());
        return returnContact;
    }

    private static void mergeContactByType(Context context, int contactType, COLLCET_RECENTLY_RANGE range, ArrayList<MultiTypeContact> contacts) {
        if (context == null) {
            return;
        }
        // 2 表示收藏联系人，其余为最近联系人
        if (contactType != 2) {
            // Recents are merged and sorted first, then only the newest MAX_RECENT_NUMBER are
            // kept. The caller's list is cleared only once the trimmed list is ready.
            ArrayList<MultiTypeContact> mergedContact = MultiContactUtil.mergeContact(MySoftDataManager.getInstance().getRencentLocalContacts(), MySoftDataManager.getInstance().getRencentServerContacts(), range);

            //最近联系人
            ArrayList<MultiTypeContact> finalContacts = new ArrayList<>();
            int index = 0;
            for (MultiTypeContact contact : mergedContact) {
                if (index >= MAX_RECENT_NUMBER)
                    break;
                finalContacts.add(contact);
                index++;
            }

            contacts.clear();
            contacts.addAll(finalContacts);
            context.getContentResolver().notifyChange(ContentUrl.ADDRESSBOOK_RECENTLY_LIST_CHANGED_URI, null);
        } else {
            // Favourites are not capped and go in whole.
            contacts.clear();
            ArrayList<MultiTypeContact> mergedContact = MultiContactUtil.mergeContact(MySoftDataManager.getInstance().getCollectLocalContacts(), MySoftDataManager.getInstance().getCollectServerContacts(), range);
            contacts.addAll(mergedContact);
            context.getContentResolver().notifyChange(ContentUrl.ADDRESSBOOK_COLLECT__LIST_CHANGED, null);
        }
    }

    public final static int MAX_RECENT_NUMBER = 30;

    /**
     * IM screens merge server entries only, into the IM-specific lists, while boundTo still
     * decides what is fetched.
     */
    public static void getImColloctOrRecentlyList(final Context context, final int type, final int rowCount, COLLCET_RECENTLY_RANGE boundTo) {
        if (type == 2)
            getColloctOrRecentlyList(context, type, rowCount, boundTo, COLLCET_RECENTLY_RANGE.SERVER, MySoftDataManager.getInstance().getImCollectContacts());
        else
            getColloctOrRecentlyList(context, type, rowCount, boundTo, COLLCET_RECENTLY_RANGE.SERVER, MySoftDataManager.getInstance().getImRencentContacts());
    }

    /**
     * Address-book screens merge both sources into the general lists.
     */
    public static void getColloctOrRecentlyList(final Context context, final int type, final int rowCount, COLLCET_RECENTLY_RANGE boundTo) {
        if (type == 2)
            getColloctOrRecentlyList(context, type, rowCount, boundTo, COLLCET_RECENTLY_RANGE.BOTH, MySoftDataManager.getInstance().getCollectContacts());
        else
            getColloctOrRecentlyList(context, type, rowCount, boundTo, COLLCET_RECENTLY_RANGE.BOTH, MySoftDataManager.getInstance().getRencentContacts());
    }

    public static void getColloctOrRecentlyList(final Context context, final int type, final int rowCount, COLLCET_RECENTLY_RANGE boundTo, final COLLCET_RECENTLY_RANGE mergeType, final ArrayList<MultiTypeContact> contacts) {
        // Without a context, nothing is fetched or merged.
        if (context == null) {
            return;
        }
        // BOTH asks the server first, passing rowCount only to that request, and then reloads
        // local entries whether the request succeeds or fails. If getFavoritePeople returns false,
        // the local reload runs straight away instead.
        if (boundTo == COLLCET_RECENTLY_RANGE.BOTH) {
            if (!AddressHttpService.getFavoritePeople(context, type, rowCount,new AddressHttpService.HttpCallBack() {
                @Override
                public void onSuccess() {
                    LocalContactUtil.getCollectOrRecentlyList(context, new LocalContactUtil.MultiContactSelectInterface() {
                        @Override
                        public void onResult(boolean bSuccess) {
                            // bSuccess is not checked, so a merge runs after any local query
                            // result.
                            mergeContactByType(context, type, mergeType, contacts);//合并数据
                        }
                    }, type);
                }

                @Override
                public void onFailed() {
                    LocalContactUtil.getCollectOrRecentlyList(context, new LocalContactUtil.MultiContactSelectInterface() {
                        @Override
                        public void onResult(boolean bSuccess) {
                            mergeContactByType(context, type, mergeType, contacts);//合并数据
                        }
                    }, type);
                }
            })) {//优先拿服务器联系人
                LocalContactUtil.getCollectOrRecentlyList(context, new LocalContactUtil.MultiContactSelectInterface() {
                    @Override
                    public void onResult(boolean bSuccess) {
                        mergeContactByType(context, type, mergeType, contacts);//合并数据
                    }
                }, type);
            }
        } else if (boundTo == COLLCET_RECENTLY_RANGE.LOCAL) {
            LocalContactUtil.getCollectOrRecentlyList(context, new LocalContactUtil.MultiContactSelectInterface() {
                @Override
                public void onResult(boolean bSuccess) {
                    mergeContactByType(context, type, mergeType, contacts);//合并数据
                }
            }, type);
        } else {
            // SERVER merges only after a successful request; on failure, the caller's list is left
            // as it was.
            AddressHttpService.getFavoritePeople(context, type, rowCount, new AddressHttpService.HttpCallBack() {
                @Override
                public void onSuccess() {
                    mergeContactByType(context, type, mergeType, contacts);//合并数据
                }

                @Override
                public void onFailed() {

                }
            });
        }
    }
}
