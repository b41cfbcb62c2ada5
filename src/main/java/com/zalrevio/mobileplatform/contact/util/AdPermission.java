/*
 * Shared vocabulary for the contact visibility checks: the PermissionStatus codes the helpers
 * return, a test for whether a contact carries a main permission at all, and the lookup of the
 * viewer limits that apply to a viewer. The limits are read from the list AddressUtil holds, so
 * they reflect whatever was loaded into it last.
 */
package com.zalrevio.mobileplatform.contact.util;

import android.text.TextUtils;

import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

public class AdPermission {

    /**
     * Each status carries a fixed int code: OK is 0 and every refusal or error is negative.
     */
    public enum PermissionStatus {
        OK(0), ERROR(-1), PARAM_ERROR(-2), CHECKED_DEPT_HIDED(-3), VIEWER_LIMIT(-4), CHECKED_PERSON_HIDED(-5), CHECKED_PERSON_DEPT_HIDED(-6);
        private int value;

        PermissionStatus(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * 判断是否是主权限 （有Person-BelongDept 就是主权限，有部门权限就是主权限）
     *
     * @param isPerson
     * @param deptCode
     * @param belongDept
     * @return
     */
    public static boolean isMainAd(boolean isPerson, String deptCode, ArrayList<BelongDept> belongDept) {
        // A person needs a non-empty list of belonging departments, and a department needs a
        // non-empty hierarchy code. Anything else has no main permission, and AddressUtil then
        // shows it without further checks.
        return (isPerson && !ListUtil.isEmpty(belongDept)) || (!isPerson && !TextUtils.isEmpty(deptCode));
    }

    /**
     * 获取调用此权限的人设置的查看限制
     *
     * @param deptCode
     * @param userId
     * @return
     */
    protected static ArrayList<String> getUserLimitDept(String deptCode, String userId) {
        // Collects, without duplicates, the scope codes that limit this viewer. A person entry
        // whose id equals userId, ignoring case, adds the viewer's own deptCode. A department
        // entry whose hierarchy code prefixes deptCode adds that code, so for deptCode "001002" an
        // entry "001" adds "001". Both arguments must be non-null because methods are called on
        // them.
        ArrayList<String> limitDeptCodes = new ArrayList<>();
        ArrayList<SubContact> limitExtContact = AddressUtil.getLimitExtContact();
        for (SubContact subContact : limitExtContact) {
            if (subContact == null) {
                continue;
            }
            if (subContact.isPerson()) {
                //Person 权限
                if (userId.equalsIgnoreCase(subContact.getId())) {
                    if (!limitDeptCodes.contains(deptCode)) {
                        limitDeptCodes.add(deptCode);
                    }
                }
            } else {
                //部门权限，判断是否在 部门组中
                if (!deptCode.startsWith(subContact.getHierarchyCode())) {
                    continue;
                } else {
                    //设置的查看限制的部门
                    if (!limitDeptCodes.contains(subContact.getHierarchyCode())) {
                        limitDeptCodes.add(subContact.getHierarchyCode());
                    }
                }
            }
        }
        return limitDeptCodes;
    }
}
