/*
 * Holds the session's address-book state in one lazily created singleton and decides whether a
 * contact may be seen. The viewer's department codes are parsed on demand from stored preferences.
 * The hidden-contact and viewer-limit lists are handed out by reference, so other code fills them
 * and the permission helpers read them. checkContactVisible lets contacts through when no rules
 * are loaded or the contact has no main permission, and otherwise hands persons to
 * PersonPermissionHelper and departments to DeptPermissionHelper; clear resets all of this state.
 */
package com.zalrevio.mobileplatform.contact.util;

import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddressUtil {

    public static boolean enableAddress() {
        // Defaults to true when the preference was never written.
        return (boolean) SpfUtil.getValue("address_enable", true);
    }

    public static void setEnableAddress(boolean isEnable) {
        SpfUtil.setValue("address_enable", isEnable);
    }

    private ArrayList<String> selfDept = new ArrayList<>();

    public static final AddressUtil getInstance() {
        return SingleHolder.INSTANCE;
    }

    private AddressUtil() {

    }

    /**
     * The holder class defers creating the singleton until getInstance first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingleHolder {
        private static final AddressUtil INSTANCE = new AddressUtil();
    }

    /**
     * 解析当前登录用户 部门
     */
    private static void parseSelfDept() {
        // Rebuilds selfDept from the stored JSON array, keeping each object's non-empty hierarchy
        // code. Any parse error is swallowed, leaving whatever entries had been added so far.
        try {
            AddressUtil.getInstance().selfDept.clear();
            String belongDept = (String) SpfUtil.getValue("belong_dept", "[]");
            JSONArray array = new JSONArray(belongDept);
            if (PluginUtils.isJsonArrayEmpty(array)) {
                return;
            }
            int size = array.length();
            JSONObject item;
            String code;
            for (int i = 0; i < size; i++) {
                item = array.optJSONObject(i);
                if (item != null) {
                    code = item.optString("yzs_order_hierarchy_code", "");
                    if (!TextUtils.isEmpty(code)) {
                        AddressUtil.getInstance().selfDept.add(code);
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * 当前用户所在部门
     *
     * @return
     */
    public static ArrayList<String> getSelfDept() {
        // An empty list triggers a new parse, so a user with no departments is parsed again on
        // every call. The shared instance list itself is returned.
        if (ListUtil.isEmpty(AddressUtil.getInstance().selfDept)) {
            parseSelfDept();
        }
        return AddressUtil.getInstance().selfDept;
    }

    private String mainPartyId = "";

    public static String getMainPartyId() {
        return getInstance().mainPartyId;
    }

    public static void setMainPartyId(String mainPartyId) {
        getInstance().mainPartyId = mainPartyId;
    }


    /**
     * 隐藏的联系人 (权限集合)
     */
    private ArrayList<SubContact> hideContact = new ArrayList<>();

    /**
     * Returns the live list, so adding to it or clearing it changes what every later permission
     * check sees.
     */
    public static ArrayList<SubContact> getHideContact() {
        return getInstance().hideContact;
    }

    /**
     * 调用接口中，设置了查看限制的 联系人 (权限集合)
     */
    private ArrayList<SubContact> limitExtContact = new ArrayList<>();

    public static ArrayList<SubContact> getLimitExtContact() {
        return getInstance().limitExtContact;
    }

    /**
     * 获取当前登录用户Id
     */
    public static String getSelfUserId() {
        return (String) SpfUtil.getValue("user_id", "");
    }

    public static void clear() {
        getInstance().selfDept.clear();
        setMainPartyId("");
        getHideContact().clear();
        getLimitExtContact().clear();
    }

    public static boolean checkContactVisible(String deptCode, SubContact contact) {
        if (contact == null) {
            return false;
        }
        // With neither hidden entries nor viewer limits loaded, every non-null contact is visible.
        if (ListUtil.isEmpty(AddressUtil.getHideContact()) && ListUtil.isEmpty(AddressUtil.getLimitExtContact())) {
            //没有设置权限
            return true;
        }
        //判断主权限有没有
        boolean isMain = AdPermission.isMainAd(contact.isPerson(), contact.getHierarchyCode(), contact.getBelongDept());
        if (!isMain) {
            return true;
        }
        AdPermission.PermissionStatus status;

        //判断当前用户对该联系人是否有查看权限
        if (contact.isPerson()) {
            BelongDept belongDept;
            // Without a deptCode, the person is checked against all their belonging departments.
            // With one, only that department is wrapped as a single BelongDept, which narrows the
            // check to the department being browsed.
            if (TextUtils.isEmpty(deptCode)) {
                belongDept = PersonPermissionHelper.checkMultiPersonVisible(getSelfDept(), getSelfUserId(), contact.getBelongDept(), contact.getUserId());
            } else {
                //按指定部门判断
                ArrayList<BelongDept> deptCodes = new ArrayList<>();
                BelongDept selfDept = new BelongDept();
                selfDept.hierarchyCode = deptCode;
                deptCodes.add(selfDept);
                belongDept = PersonPermissionHelper.checkMultiPersonVisible(getSelfDept(), getSelfUserId(), deptCodes, contact.getUserId());
            }
            // Only a null result from the person check counts as a refusal; any returned
            // department means OK.
            if (belongDept == null) {
                status = AdPermission.PermissionStatus.ERROR;
            } else {
                status = AdPermission.PermissionStatus.OK;
            }
        } else {
            status = DeptPermissionHelper.checkMultiDeptVisible(AddressUtil.getSelfDept(), AddressUtil.getSelfUserId(), contact.getHierarchyCode());
        }
        if (status == AdPermission.PermissionStatus.OK) {
            return true;
        }
        return false;
    }
}
