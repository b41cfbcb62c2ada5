/*
 * Holds the gray-release feature names enabled for the current tenant and notifies registered
 * listeners when a fetch ends. getGrayFunctions posts an encrypted request. On an OK response it
 * stores the functions array in preferences under the tenant's key and passes the array to each
 * listener; every failure path passes false and null instead. hasGray reads the stored array back
 * and looks for an exact string match, so it reflects the last successful fetch. Listeners live in
 * a list on the lazily created singleton.
 */
package com.zalrevio.gray;

import android.text.TextUtils;

import com.MyExtendsKt;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

public class GrayUtil {
    /**
     * Listeners are held strongly until removeGrayListener is called. Adding one that is already
     * present, by equals, is skipped, so each listener is notified once per event.
     */
    private ArrayList<GrayListener> grayListeners = new ArrayList<>();
    private static GrayUtil instance = null;

    public static final String MY_PROJECT = "MY_PROJECT";

    public static final String FIDO = "FIDO";

    public static final String TUCAO = "TUCAO";
    public static final String HIDE_TUCAO = "HIDE-TUCAO";
    public static final String HIDE_USER_AGREEMENT = "HIDE-USER-AGREEMENT";
    public static final String HIDE_SERVICE = "HIDE-SERVICE";
    public static final String HIDE_HELP_FEEDBACK = "HIDE-HELP-FEEDBACK";
    public static final String HIDE_RECOMMEND_APP = "HIDE-RECOMMEND-APP";
    public static final String HIDE_FUNCTION_INTRODUCTION = "HIDE-FUNCTION-INTRODUCTION";
    public static final String WP_UPLOAD_ASYNC = "WP-UPLOAD-ASYNC";
    public static final String WUYE_BARCODE = "WUYE_BARCODE";
    public static final String MULTI_LANG = "multi-language";

    public static final String DCYJY_READ_NUM = "DCYJY-READ-NUM";

    public static final String SHOW_CONTACTS_COUNT = "show-contacts-count";

    public static final String UNAUTO_DOWNLOAD_ATTACHMENT = "UNAUTO-DOWNLOAD-ATTACHMENT";

    private GrayUtil() {
    }

    /**
     * The null check and the creation both run under the class lock, so concurrent first calls
     * share one instance.
     */
    public static GrayUtil getInstance() {
        synchronized (GrayUtil.class) {//锁定当前类
            if (instance == null) {
                instance = new GrayUtil();
            }
            return instance;
        }
    }

    public static void addGrayListener(GrayListener listener) {
        if (!getInstance().grayListeners.contains(listener)) {
            getInstance().grayListeners.add(listener);
            return;
        }
    }


    public static void removeGrayListener(GrayListener listener) {
        if (getInstance().grayListeners.contains(listener)) {
            getInstance().grayListeners.remove(listener);
            return;
        }
    }


    private static void executeEvent(boolean isSuccess, JSONArray functions) {
        for (GrayListener listener : getInstance().grayListeners) {
            if (listener != null) {
                listener.executeGray(isSuccess, functions);
            }
        }
    }

    public static String getGray() {
        // The key comes from the stored tenant id, so tenant "t1" reads "t1_gray". The cast
        // expects a String, and "[]" is returned when nothing has been stored.
        return (String) SpfUtil.getValue(SpfUtil.getValue("tenant_id", "") + "_gray", "[]");
    }

    public static void setGray(String gray) {
        // Null or empty input is stored as "[]", so an empty value reads back as an empty array
        // instead of failing to parse in hasGray.
        if (TextUtils.isEmpty(gray)) {
            gray = "[]";
        }

        SpfUtil.setValue(SpfUtil.getValue("tenant_id", "") + "_gray", gray);
    }

    public static boolean hasGray(String feature) {

        String str = getGray();


        // An empty feature name never matches.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(feature))
            return false;

        // Compares each element of the stored JSON array with the feature name.
        try {
            // Parse errors are swallowed and give false. The match is case-sensitive, so
            // ["FIDO","TUCAO"] matches "TUCAO" but not "tucao".
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                if (feature.equals(array.optString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean getGrayFunctions() {
        RequestParams params = new RequestParams();
        // The access token goes as a request parameter, while the encrypted default payload
        // becomes the body.
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity entity = null;
        try {
            // If encryption or entity creation throws, entity stays null and the post is still
            // sent.
            String sendStr = MysoftAesCrypt.encrypt(NewHttpUtil.defaultPost().toString());
            entity = new StringEntity(sendStr, "utf-8");
        } catch (Exception e) {
        }

        // The boolean is whatever NewHttpUtil.post reports. The fetch outcome reaches listeners
        // only through the handler callbacks below.
        return NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL(true, "/api/wzs/gray-function"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // A non-200 status or an empty body counts as a failed fetch.
                if (i != 200 || StringUtils.isNull(s)) {
                    executeEvent(false, null);
                    return;
                }

                MyExtendsKt.loge(s, "灰度信息");

                NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(s);

                // Only an HTTP_ERROR_OK classification from preProcessResponse stores anything,
                // and every other type leaves the saved list unchanged.
                if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {


                    JSONArray functions = response.jsonObject.optJSONArray("functions");

                    // The list is stored before listeners run, so a listener calling hasGray sees
                    // the new list. A response without functions stores "[]", while the listeners
                    // receive true with a null array.
                    setGray(functions == null ? "[]" : functions.toString());
                    executeEvent(true, functions);
                } else {
                    executeEvent(false, null);
                    return;
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A transport failure keeps the previously stored list, so hasGray goes on
                // answering from the last successful fetch.
                executeEvent(false, null);
            }
        });
    }
}
