/*
 * Keeps the state of the current program (project JSON, QR scan result, program id and program
 * path) in the SpfUtil store under a name tied to the signed-in tenant and user. It also builds
 * the settings object the web program receives. Each setter turns null into an empty string and
 * returns the store's success flag. The store name is rebuilt on every call, so a change of tenant
 * or user switches all reads and writes to another set of values.
 */
package com.zalrevio.mobileplatform.workbench.util;

import android.text.TextUtils;

import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.util.SpfUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MSuperAppUtil {
    private static final String SHARE_NAME = "MSuperApp";
    private static final String PROGRAM_PATH = "PROGRAM_PATH";
    private static final String PROGRAM_QR_RESULT = "PROGRAM_QR_RESULT";
    private static final String PROGRAM_ID = "PROGRAM_ID";
    private static final String PROJECT_INFO = "ProjectInfo";
    private static final String PROJECT_NAME = "projectName";

    /**
     * For tenant "t1" and user "u9" the name is "MSuperAppt1u9"; if both are missing it is just
     * "MSuperApp".
     */
    private static String getShareName() {
        return (SHARE_NAME + SpfUtil.getValue("tenant_id", "") + SpfUtil.getValue("wzs_user_id", ""));
    }

    /**
     * 获取当前项目
     * @return  当前项目信息，异常时返回空对象
     */
    public static JSONObject getProject() {
        // Empty or malformed stored text makes the JSONObject constructor throw, and the catch
        // turns that into an empty object.
        String projectInfo = (String) SpfUtil.getValue(getShareName(), PROJECT_INFO, "");
        try {
            return new JSONObject(projectInfo);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 设置当前项目信息
     * @param projectInfo   格式如 {'projectId':'', 'cityId':'', 'projectName':'', 'deptId':''}
     * @return              是否设置成功
     */
    public static boolean setProject(String projectInfo) {
        if (null == projectInfo) {
            projectInfo = "";
        }
        return SpfUtil.setValue(getShareName(), PROJECT_INFO, projectInfo);
    }

    /**
     * 获取当前项目名称
     * @return 当前项目名称
     */
    public static String getProjectName() {
        // optString yields an empty string when there is no project or the name key is missing.
        return getProject().optString(PROJECT_NAME);
    }

    /**
     * 获取程序配置
     * @param agentId   临时code，只能获取一次
     * @return          返回 { "corpid" :"tenantId", "code" :"percode", "tenant_code" :tenantCode }
     */
    public static JSONObject getProgramConfigs(String agentId) {
        // The code field holds an encrypted JSON of the user id and an expiry time. qr_result and
        // agent_id are added only when they are non-empty. Any JSONException discards the partly
        // built object and returns an empty one.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject codeJson = new JSONObject();
            codeJson.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""));
            // 过期时间为当前时间后一分钟
            codeJson.put("expired_time", (System.currentTimeMillis() / 1000) + 60);
            Object tenantId = SpfUtil.getValue("tenant_id", "");
            String code = MysoftAesCrypt.encrypt(codeJson.toString());
            jsonObject.put("corpid", tenantId);
            jsonObject.put("code", code);
            jsonObject.put("tenant_code", SpfUtil.getValue("tenant_code", ""));

            // This is the value saved by setProgramQRResult for the same tenant and user.
            String result = (String) SpfUtil.getValue(getShareName(), PROGRAM_QR_RESULT, "");
            if (!TextUtils.isEmpty(result)) {
                jsonObject.put("qr_result", result);
            }
            if (!TextUtils.isEmpty(agentId)) {
                jsonObject.put("agent_id", agentId);
            }
        } catch (JSONException e) {
            return new JSONObject();
        }
        return jsonObject;
    }

    /**
     * 设置小程序扫码结果信息
     * @param qrResult  扫码结果
     * @return          是否保存成功
     */
    public static boolean setProgramQRResult(String qrResult) {
        if (null == qrResult) {
            qrResult = "";
        }
        return SpfUtil.setValue(getShareName(), PROGRAM_QR_RESULT, qrResult);
    }

    /**
     * 获取程序Id
     * @return  当前的程序Id，获取失败时返回空字符串
     */
    public static String getProgramId() {
        return (String) SpfUtil.getValue(getShareName(), PROGRAM_ID, "");
    }

    /**
     * 设置程序Id
     * @param programId 程序Id
     * @return          是否设置成功
     */
    public static boolean setProgramId(String programId) {
        if (null == programId) {
            programId = "";
        }
        return SpfUtil.setValue(getShareName(), PROGRAM_ID, programId);
    }

    /**
     * 获取程序目录
     * @return  程序目录
     */
    public static String getProgramPath() {
        // Returns an empty string when no path has been set, and downloadWebContent rejects that
        // case as an invalid app id.
        return (String) SpfUtil.getValue(getShareName(), PROGRAM_PATH, "");
    }

    /**
     * 设置程序目录
     * @param programPath   程序跟目录
     * @return              是否设置成功
     */
    public static boolean setProgramPath(String programPath) {
        if (null == programPath) {
            programPath = "";
        }
        return SpfUtil.setValue(getShareName(), PROGRAM_PATH, programPath);
    }
}
