/*
 * Keeps the state of one contact-picking session in a lazily created singleton and exposes it only
 * through static methods. A caller builds a CHParam with createCHParam, optionally calls
 * releaseSource, then calls init to record the activity, param and listener. jumpToChoose then
 * starts ChooseUserActivity with that param. Taps in the chooser come back through selectContact,
 * which either toggles the item in the selection list or, in single-select mode, stores it and
 * unwinds activities with goBack. The selection list keeps non-person entries ahead of people,
 * using currentAddDeptPosition as the insertion boundary. Every clear, and every add or remove
 * made with notify true, posts a change on CHOOSE_PER_CHANGE so observers can refresh.
 */
package org.apache.cordova.MContact;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.contact.entity.ADD_STATUS;
import com.zalrevio.mobileplatform.contact.entity.AD_RANGE;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.search.entity.SearchResultContact;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Description:
 * 联系人选择辅助类，内部维护一个数组，当该数组发生改变时发出通知
 * <p>
 * 用法：
 * 初始化,传参
 * CHParam param = CHHelper.createCHParam(CH_TYPE.XXX)
 * <p>
 * 设置监听
 * CHHelper.setCHListener(CHListener listener)
 * <p>
 * 传入Activity，param，listener进行初始化
 * CHHelper.init(Activity activity, CHParam chParam, CHListener chListener)
 * <p>
 * 清除之前选中的人员
 * CHHelper.clearContacts()
 * <p>
 * 开始跳转到选人界面
 * CHHelper.jumpToChoose()
 * <p>
 * 手动添加选中的联系人,组织排在人员之前
 * CHHelper.addChoose(SubContact subContact)
 * <p>
 * 获取已经选中的人
 * CHHelper.getContact()
 * <p>
 * 判断选中的人中是否包含某个人
 * CHHelper.containInCreateDiscuss(DetailUserInfo info)
 */

public class CHHelper {
    /**
     * The single shared instance; because every static method goes through getInstance, state
     * survives from one session to the next until releaseSource resets it.
     */
    private static CHHelper chHelper;
    /**
     * Members already joined, checked by containInJoin; callers fill it through the live list from
     * getJoinMember, and releaseSource empties it.
     */
    private ArrayList<DetailUserInfo> joinMember = new ArrayList<>();

    /**
     * Single-select result, set by selectContact just before goBack unwinds the chooser screens.
     */
    private TypeContact typeContact;
    /**
     * Activity that launched the chooser; it receives the activity result, and goBack stops
     * unwinding when it reaches it.
     */
    private Activity backActivity;
    private CHListener chListener;
    private CHParam     chParam;

    /**
     * Current selection: non-person entries occupy indexes 0 to currentAddDeptPosition - 1, and
     * persons follow.
     */
    private ArrayList<SubContact> contact = new ArrayList<>();

    /**
     * Count of non-person entries, which is also the index where the next one is inserted; e.g.
     * with [D1, P1] the value is 1, so adding D2 gives [D1, D2, P1] and the value becomes 2.
     */
    private int currentAddDeptPosition = 0;

    private CHHelper() {

    }

    /**
     * Locking on the class keeps two threads from each creating an instance on first use.
     */
    public static CHHelper getInstance() {
        synchronized (CHHelper.class) {
            if (chHelper == null) {
                chHelper = new CHHelper();
            }
            return chHelper;
        }
    }


    /**
     * 不限制选人数量
     */
    public static final int INVALID_LIMIT = 0;


    /**
     * With no param this returns 0, which addChoose treats as no limit.
     */
    private static int getMaxLimit() {
        if (getInstance().chParam != null) {
            return getInstance().chParam.getMax();
        }
        return INVALID_LIMIT;
    }

    /**
     * 超出人数限制时的提示
     */
    public static String getLimitTip() {
        // Falls back to the string resource when there is no param or its tip is empty.
        if (getInstance().chParam == null || TextUtils.isEmpty(getInstance().chParam.getLimitTip())) {
            return MySoftDataManager.getInstance()
                                    .getContext()
                                    .getString(R.string.plugin_user_count_limit);
        }
        return getInstance().chParam.getLimitTip();
    }

    public static void setCHListener(CHListener listener) {
        getInstance().chListener = listener;
    }

    /**
     * Does not clear the selection or the joined list; MContact calls releaseSource first for
     * that.
     */
    public static void init(Activity activity, CHParam chParam, CHListener chListener) {
        setBackActivity(activity);
        getInstance().chListener = chListener;
        getInstance().chParam = chParam;
    }

    /**
     * clearContacts here also posts a change notification, so observers see the emptied selection.
     */
    public static void releaseSource() {
        getInstance().joinMember.clear();
        clearContacts();

        getInstance().typeContact = null;
        setBackActivity(null);

        getInstance().currentAddDeptPosition = 0;

        setCHListener(null);
        getInstance().chParam = null;
    }

    /**
     * 跳转至选人界面
     */
    public static void jumpToChoose() {
        Activity activity = getInstance().backActivity;
        // Returns silently when there is no live activity or no param, so nothing opens and no
        // listener callback fires.
        if (activity == null || activity.isFinishing() || getInstance().chParam == null) {
            return;
        }
        Intent intent = new Intent(getInstance().backActivity, ChooseUserActivity.class);
        intent.putExtra("choose_param", getInstance().chParam);
        // The result returns to backActivity's onActivityResult under REQUEST_CODE_CHOOSE_CONTACT.
        getInstance().backActivity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
    }

    /**
     * 获取已经选中的人
     * 顺序:  组织在前，人员在后
     */
    public static ArrayList<SubContact> getContact() {
        // Returns the live list rather than a copy, so callers that edit it directly bypass the
        // department counter and the change notification.
        return getInstance().contact;
    }

    /**
     * Walks the activity stack from the top down and finishes each activity above backActivity.
     * The one directly above it gets RESULT_OK first, so backActivity sees success. E.g. with
     * stack [A(back), B, C], C is finished, B gets RESULT_OK and is finished, and the loop stops
     * at A. If backActivity is not in the stack, every activity is finished.
     */
    public static void goBack() {
        if (getInstance().backActivity != null) {
            Stack<Activity> activityStack = MyActivityManager.getActivityManager()
                                                             .getActivities();
            if (activityStack != null) {
                int positionCurrentActivity = activityStack.size() - 1;
                while (positionCurrentActivity >= 0) {
                    Activity activity = activityStack.get(positionCurrentActivity);
                    Activity backActivity = null;
                    int posBackActivity = positionCurrentActivity - 1;
                    if (posBackActivity >= 0) {
                        backActivity = activityStack.get(posBackActivity);
                    }
                    if (activity != null && activity == getInstance().backActivity) {
                        break;
                    }
                    if (backActivity != null && backActivity == getInstance().backActivity) {
                        activity.setResult(Activity.RESULT_OK);
                    }

                    activity.finish();
                    positionCurrentActivity--;
                }
            }
        }
    }

    /**
     * 设置能够回退的Activity
     */
    public static void setBackActivity(Activity activity) {
        getInstance().backActivity = activity;
    }

    /**
     * 获取能够回退的Activity
     */
    public static Activity getBackActivity() {
        return getInstance().backActivity;
    }

    public static int getDeptCount() {
        return getInstance().currentAddDeptPosition;
    }


    /**
     * 移除选中的人
     *
     * @param contact 需要移除的人
     */
    public static void removeChoose(SubContact contact, boolean notify) {
        // The counter drops only when the entry is present and is not a person, so removing an
        // absent department leaves the boundary alone. Any exception is swallowed; if one is
        // thrown before remove, the list is unchanged.
        try {
            if (CHHelper.getContact()
                        .contains(contact) && !contact.isPerson()) {
                getInstance().currentAddDeptPosition--;
            }
            getContact().remove(contact);
            if (notify) {
                MySoftDataManager.getInstance()
                                 .getContext()
                                 .getContentResolver()
                                 .notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
            }
        } catch (Exception e) {
            //nothing
        }
    }

    public static void removeChoose(SubContact contact) {
        removeChoose(contact, true);
    }

    /**
     * Request code that jumpToChoose passes to startActivityForResult.
     */
    public static final int REQUEST_CODE_CHOOSE_CONTACT = 0x0000005e;

    public static void addChoose(SubContact contact) {
        addChoose(contact, true);
    }

    /**
     * The duplicate check runs before the limit check, so a repeat reports EXIST even when the
     * list is full. With max 3 and three selected, a fourth entry gets a toast and OVER_LIMIT;
     * with max 0 the limit never applies. Persons are appended, and other entries are inserted at
     * the department boundary.
     */
    public static ADD_STATUS addChoose(SubContact contact, boolean notify) {
        ADD_STATUS status;
        if (getContact().contains(contact)) {
            status = ADD_STATUS.EXIST;
        } else if (getMaxLimit() > INVALID_LIMIT && getContact().size() == getMaxLimit()) {
            ToastUtil.showToastDefault(MySoftDataManager.getInstance()
                                                        .getContext(), getLimitTip());
            status = ADD_STATUS.OVER_LIMIT;
        } else {
            if (contact.isPerson()) {
                getContact().add(contact);
            } else {
                getContact().add(getInstance().currentAddDeptPosition, contact);
                getInstance().currentAddDeptPosition++;
            }
            if (notify) {
                MySoftDataManager.getInstance()
                                 .getContext()
                                 .getContentResolver()
                                 .notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
            }
            status = ADD_STATUS.SUCCESS;
        }
        return status;
    }

    /**
     * 判断是否包含
     */
    public static boolean containInSearch(SearchResultContact searchResultContact) {
        // Matches on wzsUserId, ignoring case; returns false for a null result, an empty id, or an
        // empty selection.
        if (searchResultContact == null || TextUtils.isEmpty(searchResultContact.getWzsUserId()) || ListUtil.isEmpty(getContact())) {
            return false;
        }
        for (int i = 0; i < getContact().size(); i++) {
            SubContact subContact = getContact().get(i);
            if (subContact == null) {
                continue;
            }
            if (searchResultContact.getWzsUserId()
                                   .equalsIgnoreCase(subContact.getWzsUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否包含
     */
    public static boolean containInCreateDiscuss(DetailUserInfo info) {
        return containSubContact(info) != null;
    }

    /**
     * Returns the first selected entry whose wzsUserId equals the given one, ignoring case, or
     * null when none does.
     */
    public static SubContact containSubContact(DetailUserInfo info) {
        if (info == null || TextUtils.isEmpty(info.wzsUserId) || ListUtil.isEmpty(getContact())) {
            return null;
        }
        for (int i = 0; i < getContact().size(); i++) {
            SubContact p = getContact().get(i);
            if (p == null) {
                continue;
            }
            if (info.wzsUserId.equalsIgnoreCase(p.getWzsUserId())) {
                return p;
            }
        }
        return null;
    }

    public static ArrayList<DetailUserInfo> getJoinMember() {
        return getInstance().joinMember;
    }

    /**
     * getNoneNullString keeps a stored null id from throwing; a null argument never matches.
     */
    public static boolean containInJoin(String wzsUserId) {
        for (DetailUserInfo info : getJoinMember()) {
            if (info == null) {
                continue;
            }
            if (StringUtils.getNoneNullString(info.wzsUserId)
                           .equalsIgnoreCase(wzsUserId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除所有选中的人
     */
    public static void clearContacts() {
        // The boundary is reset together with the list so the next department goes to index 0;
        // this always notifies, unlike the add and remove overloads.
        getContact().clear();
        getInstance().currentAddDeptPosition = 0;
        MySoftDataManager.getInstance()
                         .getContext()
                         .getContentResolver()
                         .notifyChange(ContentUrl.CHOOSE_PER_CHANGE, null);
    }


    /**
     * The listener decides first, and returning true consumes the tap. In multi-select mode, only
     * SubContact items are handled: joined members are skipped when the param disables them, the
     * user's own id is skipped unless self-selection is enabled, and the item's isSelect flag
     * rather than list membership decides between remove and add. In single-select mode the item
     * is stored and goBack closes the chooser.
     */
    public static void selectContact(TypeContact typeContact) {
        CHListener chListener = getCHListener();
        if (chListener == null || getInstance().chParam == null) {
            return;
        }
        if (chListener.onSelect(typeContact)) {
            return;
        }
        if (getInstance().chParam.isEnableMultiSelect()) {
            if (typeContact instanceof SubContact) {
                String selfId = (String) SpfUtil.getValue("wzs_user_id", "");
                SubContact sub = (SubContact) typeContact;

                if (getInstance().chParam.isDisableJoined() && CHHelper.containInJoin(sub.getWzsUserId())) {
                    return;
                }

                if (!getInstance().chParam.isEnableSelectSelf() && selfId.equalsIgnoreCase(sub.getWzsUserId())) {
                    return;
                }
                if (sub.isSelect()) {
                    removeChoose(sub);
                } else {
                    addChoose(sub);
                }
            }
        } else {
            getInstance().typeContact = typeContact;
            CHHelper.goBack();
        }
    }

    public static TypeContact getTypeContact() {
        return getInstance().typeContact;
    }

    public static CHListener getCHListener() {
        return getInstance().chListener;
    }


    /**
     * Presets per type; NORMAL and any unlisted type get the no-argument CHParam.
     * FILTER_WORK_REPORT alone uses the MAIN_AD range, and the plugin, discuss and work-report
     * presets also enable select-all.
     */
    public static CHParam createCHParam(CH_TYPE ch_type) {
        CHParam param;
        if (ch_type == CH_TYPE.ADD_COLLECT) {
            param = new CHParam(true, false, false, true, AD_RANGE.NORMAL.value(), false, false, true, true, false);
        } else if (ch_type == CH_TYPE.PLUGIN_CREATE_DISCUSS || ch_type == CH_TYPE.PLUGIN_CHOOSE) {
            param = new CHParam(true, true, false, true, AD_RANGE.NORMAL.value(), false, true, true, false, false);
            param.setEnableAllSelect(true);
        } else if (ch_type == CH_TYPE.ADD_USER_TO_DISCUSS) {
            param = new CHParam(true, true, false, true, AD_RANGE.NORMAL.value(), false, true, true, false, true);
            param.setEnableAllSelect(true);
        } else if (ch_type == CH_TYPE.APP_CREATE_DISCUSS) {
            param = new CHParam(true, true, false, true, AD_RANGE.NORMAL.value(), true, true, true, false, false);
            param.setEnableAllSelect(true);
        } else if (ch_type == CH_TYPE.SHARE_OR_TALK) {
            param = new CHParam(true, false, false, false, AD_RANGE.NORMAL.value(), true, true, true, false, false);
        } else if (ch_type == CH_TYPE.FILTER_WORK_REPORT) {
            param = new CHParam(true, true, false, true, AD_RANGE.MAIN_AD.value(), false, true, true, false, false);
            param.setEnableAllSelect(true);
        } else {
            param = new CHParam();
        }
        return param;
    }

    /**
     * Reads the same "choose_param" key that jumpToChoose writes, and falls back to the NORMAL
     * preset when the intent or the extra is missing.
     */
    public static CHParam defaultCHParam(Intent intent) {
        CHParam chParam = null;
        if (intent != null) {
            chParam = intent.getParcelableExtra("choose_param");
        }
        if (chParam == null) {
            chParam = CHHelper.createCHParam(CH_TYPE.NORMAL);
        }
        return chParam;
    }

}
