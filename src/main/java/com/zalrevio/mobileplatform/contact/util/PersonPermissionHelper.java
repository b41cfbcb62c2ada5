/*
 * Decides whether a viewer may see a person in the contact directory, using department hierarchy
 * codes in which a child's code starts with its parent's code. checkPersonVisible rejects empty
 * arguments and lets a viewer always see themselves. It then checks the hidden-contact list from
 * AddressUtil, and finally the viewer's own department limits from getUserLimitDept.
 * checkMultiPersonVisible repeats this check over every pairing of the viewer's departments with
 * the person's departments.
 */
package com.zalrevio.mobileplatform.contact.util;

import android.text.TextUtils;

import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

public class PersonPermissionHelper extends AdPermission {

    /**
     * Tries each viewer department against each of the person's departments and returns the first
     * person department that gives OK. A hidden-person result returns null at once, since that
     * status depends only on the person. Any other status moves on to the next pair. Null is also
     * returned when no pair succeeds or when either list is empty.
     */
    public static BelongDept checkMultiPersonVisible(ArrayList<String> viewerDepts, String viewerId, ArrayList<BelongDept> checkedPersonDepts, String checkedPersonId) {
        for (String vertex : viewerDepts) {
            for (BelongDept mIndex : checkedPersonDepts) {
                PermissionStatus checkStatus = checkPersonVisible(vertex, viewerId, mIndex.hierarchyCode, checkedPersonId);
                //员工被隐藏直接返回,找到一个可见路径就返回
                if (checkStatus == PermissionStatus.CHECKED_PERSON_HIDED) {
                    return null;
                } else if (checkStatus == PermissionStatus.OK) {
                    return mIndex;
                }
            }
        }

        return null;
    }


    public static PermissionStatus checkPersonVisible(String viewerDeptHieCode, String viewerId, String checkedPersonDeptHieCode, String checkedPersonId) {

        if (TextUtils.isEmpty(viewerDeptHieCode)
                || TextUtils.isEmpty(viewerId)
                || TextUtils.isEmpty(checkedPersonDeptHieCode)
                || TextUtils.isEmpty(checkedPersonId)) {

            return PermissionStatus.PARAM_ERROR;
        }

        // This runs before the hide list is read, so a hidden person can still see their own
        // entry.
        if (viewerId.equalsIgnoreCase(checkedPersonId)) {
            return PermissionStatus.OK;
        }

        /**
         * 1.先看隐藏列表
         *   1.1 如果是员工隐藏,返回不可见
         *   1.2 如果是部门隐藏,查看者部门不在隐藏范围才继续判断
         * 2.再看查看者的可见范围
         **/
        PersonHide hideStatus = getPersonHideStatus(checkedPersonDeptHieCode, checkedPersonId);
        if (hideStatus.status == PermissionStatus.CHECKED_PERSON_HIDED) {
            //存在被隐藏员工
            return PermissionStatus.CHECKED_PERSON_HIDED;
        } else if (hideStatus.status == PermissionStatus.CHECKED_PERSON_DEPT_HIDED) {
            //判断查看者部门是否在隐藏部门中
            PermissionStatus permissionStatus = checkDeepDeptHide(hideStatus.hideList, viewerDeptHieCode);
            if (permissionStatus == PermissionStatus.OK) {
                //判断员工可见性
                return checkDeepDeptLimit(viewerDeptHieCode, viewerId, checkedPersonDeptHieCode);
            }
            return permissionStatus;
        } else {
            //判断员工可见性
            return checkDeepDeptLimit(viewerDeptHieCode, viewerId, checkedPersonDeptHieCode);
        }
    }

    /**
     * 深度查看部门可见性
     */
    private static PermissionStatus checkDeepDeptLimit(String viewerDeptHieCode, String viewerId, String checkedPersonDeptHieCode) {
        // Gives OK only if the person's code starts with every limit code, or if the viewer has no
        // limits. Example: limits {"01", "0102"} let person "010203" pass, but person "0103" fails
        // on "0102" and gets VIEWER_LIMIT.
        ArrayList<String> visibles = getUserLimitDept(viewerDeptHieCode, viewerId);
        if (!ListUtil.isEmpty(visibles)) {
            for (String limit : visibles) {
                if (checkedPersonDeptHieCode.startsWith(limit)) {
                    continue;
                } else {
                    return PermissionStatus.VIEWER_LIMIT;
                }
            }
        }
        return PermissionStatus.OK;
    }

    /**
     * 检测隐藏列表是否出现在通向员工的路径上
     */
    private static PermissionStatus checkDeepDeptHide(ArrayList<String> hideDeptList, String mulDeptVertex) {
        // Uses the same all-must-match rule: the viewer's code must start with each hidden code.
        // With hidden {"0102"}, viewer "010205" gets OK and viewer "0103" gets CHECKED_DEPT_HIDED.
        if (!ListUtil.isEmpty(hideDeptList)) {
            for (String hideDept : hideDeptList) {
                if (mulDeptVertex.startsWith(hideDept)) {
                    continue;
                } else {
                    return PermissionStatus.CHECKED_DEPT_HIDED;
                }
            }
        }
        return PermissionStatus.OK;
    }

    /**
     * 找到通向员工的隐藏列表
     *
     * @param deptHieCode
     * @param personId
     * @return
     */
    private static PersonHide getPersonHideStatus(String deptHieCode, String personId) {

        PersonHide hide = new PersonHide();

        for (SubContact subContact : AddressUtil.getHideContact()) {
            if (subContact == null) {
                continue;
            }
            // Each department entry whose code is a prefix of the person's department marks the
            // result as department-hidden. Each such code is collected only once.
            if (!subContact.isPerson()) {
                //如果为部门的分支,那么添加确认标识,并将待确认节点加到带查看列表
                if (deptHieCode.startsWith(subContact.getHierarchyCode())) {
                    hide.status = PermissionStatus.CHECKED_PERSON_DEPT_HIDED;
                    if (!hide.hideList.contains(subContact.getHierarchyCode())) {
                        hide.hideList.add(subContact.getHierarchyCode());
                    }
                }
            } else {
                // A matching person entry (case ignored) overrides any department marks and stops
                // the scan, so department entries after it are not collected.
                if (personId.equalsIgnoreCase(subContact.getId())) {
                    //如果是本人,直接返回被隐藏
                    hide.status = PermissionStatus.CHECKED_PERSON_HIDED;
                    break;
                }
            }
        }
        return hide;
    }

    /**
     * Holds the outcome: OK, CHECKED_PERSON_DEPT_HIDED or CHECKED_PERSON_HIDED, plus the hidden
     * ancestor codes that matched.
     */
    static class PersonHide {
        public PermissionStatus status = PermissionStatus.OK;
        public ArrayList<String> hideList = new ArrayList<>();

        public PersonHide() {
        }
    }

}
