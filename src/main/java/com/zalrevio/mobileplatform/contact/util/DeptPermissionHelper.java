/*
 * Decides whether the viewer may see a department by comparing hierarchy codes as prefixes, where
 * a code that starts with another lies inside it. checkMultiDeptVisible tries each of the viewer's
 * departments in turn. checkDeptVisible applies the same-branch rule, then the viewer limits, then
 * the hidden departments, and the hidden-department lookup reads AddressUtil's hidden list.
 */
package com.zalrevio.mobileplatform.contact.util;

import android.text.TextUtils;

import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

public class DeptPermissionHelper extends AdPermission {

    public static PermissionStatus checkMultiDeptVisible(ArrayList<String> selfDeptCodes, String userId, String target) {
        // Stops at the first department that grants access; otherwise the status of the last one
        // tried is returned. An empty list never enters the loop, so OK is returned.
        PermissionStatus permissionStatus = PermissionStatus.OK;
        for (String deptCode : selfDeptCodes) {
            permissionStatus = checkDeptVisible(deptCode, userId, target);
            if (permissionStatus == PermissionStatus.OK) {
                break;
            }
        }
        return permissionStatus;
    }

    /**
     * 判断部门是否可视
     *
     * @param deptCode 当前用户的部门编码
     * @param userId   当前用户的id
     * @param target   目标部门（联系人所在部门或者部门编码）
     * @return
     */
    public static PermissionStatus checkDeptVisible(String deptCode, String userId, String target) {
        if (TextUtils.isEmpty(deptCode) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(target)) {
            return PermissionStatus.PARAM_ERROR;
        }
        // The viewer sits in the target or below it, so viewer "001002" with target "001" passes
        // at once.
        if (deptCode.startsWith(target)) {
            //在一个部门或者下级部门中，可以查看
            return PermissionStatus.OK;
        } else {
            //不在同一部门 需要判断 是否设置查看段权限
            ArrayList<String> limitDeptCodes = getUserLimitDept(deptCode, userId);
            if (ListUtil.isEmpty(limitDeptCodes)) {
                //没有设置查看端权限
                return checkDeepDeptHide(deptCode, target);
            } else {
                //判断联系人所在部门是否在设置的查看段内
                for (String limit : limitDeptCodes) {
                    // Every limit must be a prefix of the target; a single limit the target falls
                    // outside of refuses with VIEWER_LIMIT.
                    if (!target.startsWith(limit)) {
                        return PermissionStatus.VIEWER_LIMIT;
                    }
                }
                return checkDeepDeptHide(deptCode, target);
            }
        }
    }


    /**
     * 判断用户是否设置隐藏部门
     *
     * @param deptCode
     * @return
     */
    private static PermissionStatus checkDeepDeptHide(String deptCode, String target) {
        ArrayList<String> hidedDeptCodes = getDeptHidedDept(target);
        if (ListUtil.isEmpty(hidedDeptCodes)) {
            return PermissionStatus.OK;
        }
        // Each hidden ancestor of the target must also be an ancestor of the viewer. Target
        // "003001" hidden under "003" is refused to viewer "001" but allowed to viewer "003005".
        for (String hided : hidedDeptCodes) {
            if (!deptCode.startsWith(hided)) {
                return PermissionStatus.CHECKED_DEPT_HIDED;
            }
        }
        return PermissionStatus.OK;
    }

    /**
     * 获取用户设置隐藏的部门
     *
     * @param deptCode 目标部门code
     * @return
     */
    private static ArrayList<String> getDeptHidedDept(String deptCode) {
        ArrayList<String> limitDeptCodes = new ArrayList<>();
        ArrayList<SubContact> limitExtContact = AddressUtil.getHideContact();
        // Person entries are skipped, and department entries whose code prefixes the target are
        // collected once each.
        for (SubContact subContact : limitExtContact) {
            if (subContact != null) {
                if (subContact.isPerson()) {
                    //是人员权限
                    continue;
                }
                //当前部门在隐藏的部门中，则禁止查看
                if (deptCode.startsWith(subContact.getHierarchyCode()) && !limitDeptCodes.contains(subContact.getHierarchyCode())) {
                    limitDeptCodes.add(subContact.getHierarchyCode());
                }
            }
        }
        return limitDeptCodes;
    }

}
