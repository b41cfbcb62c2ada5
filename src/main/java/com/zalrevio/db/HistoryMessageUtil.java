/*
 * Saves pushed messages for one app into a local HistoryMessage table and searches them, always
 * scoped to the user id read from SpfUtil under "wzs_user_id". saveToDB, deleteByMsgId,
 * deleteByAppCode and searchMessage each start a new thread and return at once, so there is no
 * ordering between calls and callers cannot tell when the work has finished. Search results reach
 * the caller through DbSelectInterface on that background thread. A news message is stored as one
 * row for itself plus one row per sub-item. The public three-argument search loads all of the
 * user's rows and filters them in memory by keyword, date and app codes.
 */
package com.zalrevio.db;

import android.text.Html;
import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.HistoryMessage;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.voice.util.VoiceSearchUtil;
import com.zalrevio.mobileplatform.work.entity.BaseMsgEntity;
import com.zalrevio.mobileplatform.work.entity.LinkMsgEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.work.entity.OaMsgEntity;
import com.zalrevio.mobileplatform.work.entity.TextMsgEntity;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.entity.IsAppType;
import com.zalrevio.util.ListUtil;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryMessageUtil {


    /**
     * Does nothing for an empty list; otherwise all work runs on a new thread. orginalList is
     * matched to list by position, so the i-th string becomes the original of the i-th message,
     * and an index that isNotOutOfBounds rejects gets an empty string instead.
     */
    public static void saveToDB(final ArrayList<BaseMsgEntity> list, final String appCode, final ArrayList<String> orginalList) {
        if (ListUtil.isEmpty(list)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = (String) SpfUtil.getValue("wzs_user_id", "");
                String appName = "";
                String appLogoUrl = "";
                String openurl = "";
                String appSecret = "";
                // Defaults used when no MessageItem matches appCode: type is the ordinal of
                // IsAppType.MSG and appType is the value of GridType.H5_APP.
                int type = IsAppType.MSG.ordinal();
                int appType = GridType.H5_APP.value();
                String bundleId = "";
                String scheme = "";
                String versionName = "";
                String appStoreUrl = "";
                ArrayList<MessageItem> messageItemList = MySoftDataManager.getInstance().getMsgList();
                for (MessageItem item :
                        messageItemList) {
                    // App metadata is copied from the first MessageItem whose app code equals
                    // appCode ignoring case. The loop stops there, so later duplicates are
                    // ignored.
                    if (StringUtils.getNoneNullString(appCode).equalsIgnoreCase(item.getApp_code())) {
                        appName = item.getApp_name();
                        appLogoUrl = item.getApp_logo_url();
                        openurl = item.getOpenurl();
                        type = item.isApp();
                        appSecret = item.getAppSecret();
                        appType = item.getAppType();
                        bundleId = item.getBundleId();
                        scheme = item.getScheme();
                        versionName = item.getVersionName();
                        appStoreUrl = item.getAppStoreUrl();
                        break;
                    }
                }
                // Position in list, used to index orginalList. It is incremented before the type
                // branch, so a message of an unhandled type still uses up its entry.
                int i = 0;
                for (BaseMsgEntity bme : list
                        ) {
                    HistoryMessage message = new HistoryMessage();
                    message.appCode = appCode;
                    message.appName = appName;
                    message.appLogoUrl = appLogoUrl;
                    message.type = bme.getMsg_type();
                    message.msgTime = bme.getMsg_time();
                    message.msgId = bme.getMsg_id();
                    message.appLogoUrl = appLogoUrl;
                    message.isApp = type;
                    message.appOpenUrl = openurl;
                    message.appSecret = appSecret;
                    message.appType = appType;
                    message.bundleId = bundleId;
                    message.scheme = scheme;
                    message.versionName = versionName;
                    message.appStoreUrl = appStoreUrl;
                    if (ListUtil.isNotOutOfBounds(orginalList, i)) {
                        message.original = orginalList.get(i);
                    } else {
                        message.original = "";
                    }
                    message.userId = userId;
                    message.shareType = bme.getShare_type();
                    i++;
                    // Removes any earlier row with this message id for this user before the new
                    // row is saved, so saving the same message again replaces it instead of
                    // duplicating it. A message whose type is not text, news or oa is deleted here
                    // and not saved again.
                    HistoryMessage.deleteAll(HistoryMessage.class, "MSG_ID=? AND USER_ID=?", message.msgId, userId);
                    // Each cast assumes the entity subclass matches msg_type. A mismatch throws
                    // ClassCastException on the worker thread and ends the loop for the rest of
                    // the list.
                    if ("text".equalsIgnoreCase(bme.getMsg_type())) {
                        TextMsgEntity tme = (TextMsgEntity) bme;
                        // Content is stored as plain text. Newlines are handled by replaceNewLine,
                        // then Html.fromHtml drops the markup, so the search later matches the
                        // visible text.
                        message.content = Html.fromHtml(StringUtils.replaceNewLine(tme.getContent())).toString();
                        message.save();
                    } else if ("news".equalsIgnoreCase(bme.getMsg_type())) {
                        LinkMsgEntity lme = (LinkMsgEntity) bme;
                        message.title = lme.getTitle();
                        message.content = Html.fromHtml(StringUtils.replaceNewLine(lme.getDescription())).toString();
                        message.openUrl = lme.getUrl();
                        message.shareLogoUrl = lme.getPicUrl();
                        message.save();
                        // Each sub-item is saved as a separate row built from message.clone(). Its
                        // title, content, openUrl and shareLogoUrl are replaced, and the remaining
                        // fields come from the parent row.
                        List<LinkMsgEntity.SubMsgItem> subList = lme.getSubMsgItemList();
                        if (!ListUtil.isEmpty(subList)) {
                            for (LinkMsgEntity.SubMsgItem item :
                                    subList) {
                                HistoryMessage item_message = message.clone();
                                item_message.title = item.getTitle();
                                item_message.content = Html.fromHtml(StringUtils.replaceNewLine(item.getDescription())).toString();
                                item_message.openUrl = item.getUrl();
                                item_message.shareLogoUrl = item.getPicUrl();
                                item_message.save();
                            }
                        }
                    } else if ("oa".equalsIgnoreCase(bme.getMsg_type())) {
                        OaMsgEntity ome = (OaMsgEntity) bme;
                        message.title = ome.getTitle();
                        message.content = Html.fromHtml(StringUtils.replaceNewLine(ome.getContent())).toString();
                        message.openUrl = ome.getMsg_url();
                        message.schemeUrl = ome.getScheme_url();
                        message.save();
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes, on a background thread, the rows for this message id that belong to the current
     * user.
     */
    public static void deleteByMsgId(final String msg_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = (String) SpfUtil.getValue("wzs_user_id", "");
                HistoryMessage.deleteAll(HistoryMessage.class, "MSG_ID=?  AND USER_ID=?", msg_id, userId);
            }
        }).start();
    }

    /**
     * Deletes, on a background thread, all of the current user's rows for this app code.
     */
    public static void deleteByAppCode(final String appCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = (String) SpfUtil.getValue("wzs_user_id", "");
                HistoryMessage.deleteAll(HistoryMessage.class, "APP_CODE=?  AND USER_ID=?", appCode, userId);
            }
        }).start();
    }


    /**
     * Returns without ever calling dbinterface when StringUtils.isNull is true for keyword.
     * Otherwise the query still runs with a null dbinterface, and the result is delivered on the
     * worker thread rather than the UI thread.
     */
    public static void searchMessage(final String keyword, final DbSelectInterface dbinterface) {
        if (StringUtils.isNull(keyword)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<HistoryMessage> result = searchMessageSync(keyword);
                if (dbinterface != null) {
                    dbinterface.onResult(result);
                }
            }
        }).start();
    }

    /**
     * 搜索功能按照标题和内容进行搜索，匹配上两者中任意一个均在新的列表中返回
     */
    private static List<HistoryMessage> searchMessageSync(String keyword) {
        String userId = (String) SpfUtil.getValue("wzs_user_id", "");
        // The keyword is escaped with sqliteEscape for the LIKE clause, which declares '/' as its
        // escape character. It is then lowercased to match LOWER(TITLE) and LOWER(CONTENT), and
        // wrapped in % so it matches a substring anywhere. The parentheses around the OR make the
        // USER_ID filter apply to both branches. Results are ordered newest first by MSG_TIME.
        String escapedKeyword = StringUtils.sqliteEscape(keyword).toLowerCase(Locale.getDefault());
        List<HistoryMessage> resultList =
                Select.from(HistoryMessage.class)
                        .where("(LOWER(" + "TITLE" + ") LIKE ? escape '/'" +
                                " OR LOWER(" + "CONTENT" + ") LIKE ? escape '/'" + ")" + " AND " + "USER_ID" + "=?", new String[]{
                                "%" + escapedKeyword + "%",
                                "%" + escapedKeyword + "%",
                                userId
                        }).orderBy("MSG_TIME DESC").list();
        return resultList;
    }

    /**
     * First, a row is kept if keyword appears, case-insensitively, in its title or content.
     * Otherwise the date and app_code filters decide. When keyword, date and app_code are all
     * empty, the method returns an empty list. The newest-first order of the query is kept.
     */
    public static List<HistoryMessage> searchMessageSync(String date, ArrayList<String> app_code, String keyword) {
        String userId = (String) SpfUtil.getValue("wzs_user_id", "");
        List<HistoryMessage> searchList = new ArrayList<>();
        List<HistoryMessage> dbList = Select.from(HistoryMessage.class)
                .where("USER_ID=?",
                        new String[]{userId}).orderBy("MSG_TIME DESC").list();
        if (!ListUtil.isEmpty(dbList)) {
            for (HistoryMessage db_blame :
                    dbList) {
                if (db_blame != null) {
                    // Ensures a row already added by the keyword match is not added a second time
                    // by the date or app-code checks below.
                    boolean hasAdd = false;
                    String title = StringUtils.getNoneNullString(db_blame.title);
                    String content = StringUtils.getNoneNullString(db_blame.content);
                    if (!TextUtils.isEmpty(keyword)) {
                        if (title.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))
                                || content.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
                            searchList.add(db_blame);
                            hasAdd = true;
                        }
                    }
                    if (hasAdd == false) {
                        if (!TextUtils.isEmpty(date) || !ListUtil.isEmpty(app_code)) {
                            // Date only: the row must pass compareTime, and keyword must also
                            // contain the date followed by "消息" or "的消息". For example, date "D"
                            // with keyword "D的消息" adds every row that compareTime accepts, while
                            // keyword "D" alone adds none of them.
                            if (!TextUtils.isEmpty(date) && ListUtil.isEmpty(app_code)) {
                                if (VoiceSearchUtil.compareTime(date, db_blame.msgTime)) {
                                    String compare = date + "消息";
                                    String compare2 = date + "的消息";
                                    if (StringUtils.getNoneNullString(keyword).contains(compare) ||
                                            StringUtils.getNoneNullString(keyword).contains(compare2)) {
                                        searchList.add(db_blame);
                                    }
                                }
                            } else if (TextUtils.isEmpty(date) && !ListUtil.isEmpty(app_code)) {
                                for (int i = 0; i < app_code.size(); i++) {
                                    if (StringUtils.getNoneNullString(app_code.get(i)).equalsIgnoreCase(db_blame.appCode)) {
                                        searchList.add(db_blame);
                                        break;
                                    }
                                }
                            } else {
                                // Both filters are set: the row needs an entry that matches its
                                // appCode and must also pass compareTime for date. The break again
                                // adds each row at most once.
                                for (int i = 0; i < app_code.size(); i++) {
                                    if (StringUtils.getNoneNullString(app_code.get(i)).equalsIgnoreCase(db_blame.appCode)
                                            && VoiceSearchUtil.compareTime(date, db_blame.msgTime)) {
                                        searchList.add(db_blame);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return searchList;
    }

    /**
     * Callback for searchMessage. It is invoked once with the list returned by the query, on the
     * thread that ran the search.
     */
    public interface DbSelectInterface {
        public void onResult(List<HistoryMessage> data);
    }
}
