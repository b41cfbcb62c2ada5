/*
 * Keeps a local table of MultiUser rows that records accounts by group, filling each row from the
 * current login's values in SpfUtil preferences. writeMultiUser is the main entry: it looks up the
 * row for the stored "wzs_user_id" and then refreshes it, creates one, or moves it into the
 * requested group. It then records the resulting group key under MULTI_USER_LAST_GROUP_KEY. The
 * query and delete helpers work on the WZS_USER_ID and GROUP_KEY columns. isCurrentUser compares
 * an id with the stored one and with AppProcessControlUtil.
 */
package com.zalrevio.mobileplatform.mine.util;

import android.text.TextUtils;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.entity.MultiUser;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.mine.entity.SwitchItemType;
import com.zalrevio.mobileplatform.mine.entity.UserStatus;
import com.orm.query.Select;

import java.util.List;

public class SwitchAccountUtil {

    private static final String TAG = "SwitchAccountUtil";

    public static final int GET_GROUP_FINISH = 1;
    /**
     * Preference key under which writeMultiUser stores the group key it settled on.
     */
    public static final String MULTI_USER_LAST_GROUP_KEY = "MULTI_USER_LAST_GROUP_KEY";
    public static final String SHOW_SWITCH_ACTIVITY_KEY = "SHOW_SWITCH_ACTIVITY_KEY";

    /**
     * Builds a placeholder row with only the ADD item type set; it is not saved, and no user or
     * group fields are filled.
     */
    public static MultiUser createAddIcon() {
        MultiUser addJoinTeam = new MultiUser();
        addJoinTeam.setItemType(SwitchItemType.ADD.ordinal());
        return addJoinTeam;
    }

    /**
     * Runs writeMultiUser on a new thread and drops its returned key; the preference write still
     * happens on that thread.
     */
    public static void writeMultiUserAsync(String groupKey) {
        new Thread(() -> {
            SwitchAccountUtil.writeMultiUser(groupKey);
        }).start();
    }

    /**
     * Returns the group the current user ends up in. An empty key with an existing row keeps that
     * row's group; an empty key with no row starts a new group. A matching key (case-insensitive)
     * refreshes the row; a different key moves the user by deleting and reinserting; no row
     * inserts into the given group.
     */
    public static String writeMultiUser(String groupKey) {
        try {
            // An empty stored id makes the lookup return null, so the user counts as absent.
            String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
            MultiUser multiUserByWzsUserId = getMultiUserByWzsUserId(wzsUserId);
            boolean isCurrentUserExist = (multiUserByWzsUserId != null);
            //组别为空，有2种情况：数据库没有当前用户的数据  数据库里已有当前的用户数据
            if (TextUtils.isEmpty(groupKey)) {
                if (isCurrentUserExist) {
                    updateCurrentUserToMultiUser(multiUserByWzsUserId);
                    groupKey = multiUserByWzsUserId.getGroupKey();
                } else {
                    // The current time in milliseconds, as a decimal string, becomes a new
                    // unique-looking group key.
                    String currentTime = "" + System.currentTimeMillis();
                    saveCurrentUserToMultiUser(currentTime);
                    groupKey = currentTime;
                }
            } else {//其他用户登录使用组内成员，有2种情况：数据库没有当前用户的数据  数据库里已有当前的用户数据
                if (isCurrentUserExist) {
                    if (groupKey.equalsIgnoreCase(multiUserByWzsUserId.getGroupKey())) {//当前用户更新
                        updateCurrentUserToMultiUser(multiUserByWzsUserId);
                        // The stored key replaces the caller's, so the stored letter case is what
                        // gets returned and saved.
                        groupKey = multiUserByWzsUserId.getGroupKey();
                    } else {//非本组成员更新
                        // Removes every row for this user, in any group, so the following insert
                        // leaves one row in the new group.
                        deleteMultiUserByWzsUserId(wzsUserId);//删除非本组数据
                        saveCurrentUserToMultiUser(groupKey);//本组新增
                    }
                } else {
                    saveCurrentUserToMultiUser(groupKey);
                }
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e.getMessage());
        }
        SpfUtil.setValue(MULTI_USER_LAST_GROUP_KEY, groupKey);
        return groupKey;
    }

    /**
     * 保存当前用户信息
     *
     * @param groupKey
     */
    private static void saveCurrentUserToMultiUser(String groupKey) {
        // With an empty key no row is written, because such a row could never be found by group.
        if (TextUtils.isEmpty(groupKey)) {
            return;
        }
        MultiUser multiUser = new MultiUser();
        multiUser.setTenantId((String) SpfUtil.getValue("tenant_id", ""));
        multiUser.setTenantCode((String) SpfUtil.getValue("tenant_code", ""));
        multiUser.setTenantName((String) SpfUtil.getValue("tenant_name", ""));
        multiUser.setWzsUserId((String) SpfUtil.getValue("wzs_user_id", ""));
        multiUser.setUserCode((String) SpfUtil.getValue("erp_user_code", ""));
        multiUser.setPhone((String) SpfUtil.getValue("phone", ""));
        multiUser.setUserPw((String) SpfUtil.getValue("user_pw", ""));
        // The cast needs the stored "login_type" to be an Integer.
        multiUser.setLoginType((Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_ACCOUNT));
        multiUser.setGroupKey(groupKey);
        multiUser.setAvatar((String) SpfUtil.getValue("avatar", ""));
        multiUser.setName((String) SpfUtil.getValue("name", ""));
        // New rows start as CURRENT USER items; updates later leave status, item type and group
        // untouched.
        multiUser.setUserStatus(UserStatus.CURRENT.ordinal());

        multiUser.setItemType(SwitchItemType.USER.ordinal());

        multiUser.save();
    }

    /**
     * 更新用户信息
     *
     * @param multiUser
     */
    private static void updateCurrentUserToMultiUser(MultiUser multiUser) {
        String tenantId = (String) SpfUtil.getValue("tenant_id", "");
        String tenantCode = (String) SpfUtil.getValue("tenant_code", "");
        String tenantName = (String) SpfUtil.getValue("tenant_name", "");
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        String userCode = (String) SpfUtil.getValue("erp_user_code", "");
        String phone = (String) SpfUtil.getValue("phone", "");
        String userPw = (String) SpfUtil.getValue("user_pw", "");
        int loginType = (Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_ACCOUNT);
        String avatar = (String) SpfUtil.getValue("avatar", "");
        String name = (String) SpfUtil.getValue("name", "");
        if (multiUser != null) {
            multiUser.setTenantId(tenantId);
            multiUser.setTenantCode(tenantCode);
            multiUser.setTenantName(tenantName);
            multiUser.setWzsUserId(wzsUserId);
            multiUser.setUserCode(userCode);
            multiUser.setPhone(phone);
            multiUser.setUserPw(userPw);
            multiUser.setLoginType(loginType);
            multiUser.setAvatar(avatar);
            multiUser.setName(name);

            multiUser.save();
        }
    }

    /**
     * 删除非同组用户
     *
     * @param wzsUserId
     */
    private static void deleteMultiUserByWzsUserId(String wzsUserId) {
        // Deletes across all groups, unlike the two-column variant below.
        MultiUser.deleteAll(MultiUser.class, "WZS_USER_ID=?", wzsUserId);
    }

    public static void deleteMultiUserByWzsUserIdAndGroupKey(String wzsUserId, String groupKey) {
        MultiUser.deleteAll(MultiUser.class, "WZS_USER_ID=? AND GROUP_KEY=?", wzsUserId, groupKey);
    }

    /**
     * 查找同组用户
     *
     * @param wzsUserId
     */
    private static MultiUser getMultiUserByWzsUserId(String wzsUserId) {
        // first() yields a single row even if several match; writeMultiUser deletes before moving
        // a user so only one row normally exists.
        if (TextUtils.isEmpty(wzsUserId)) {
            return null;
        }
        return Select.from(MultiUser.class).where("WZS_USER_ID=?", new String[]{wzsUserId}).first();
    }

    /**
     * 获取单个组内的所有人
     *
     * @param groupKey
     */
    public static List<MultiUser> getGroupUserListByGroupKey(String groupKey) {
        // Returns null rather than an empty list for an empty key, so callers must check for null.
        if (TextUtils.isEmpty(groupKey)) {
            return null;
        }
        return Select.from(MultiUser.class).where("GROUP_KEY=?", new String[]{groupKey}).list();
    }

    /**
     * 判断是否是当前登录用户，根据员工的 wzsUserId 进行判断
     *
     * @param userId 员工Id
     */
    public static boolean isCurrentUser(String userId) {
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        // True only when both ids are non-empty, equal ignoring case, and AppProcessControlUtil
        // reports the last login as successful.
        return !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(wzsUserId)
                && userId.equalsIgnoreCase(wzsUserId)
                && AppProcessControlUtil.isLoginSuccessLast();
    }
}
