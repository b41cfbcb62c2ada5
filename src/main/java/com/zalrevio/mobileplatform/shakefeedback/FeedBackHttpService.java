/*
 * Submits shake feedback to the server. The description and picture URLs go under a "feedback" key
 * in the default POST body, and the JSON string is passed through MysoftAesCrypt.encrypt and sent
 * as a UTF-8 entity. The access token travels separately as a request parameter. Success or
 * failure is reported only by toasts from the response handler, and sendFeedBack returns whatever
 * NewHttpUtil's post returns.
 */
package com.zalrevio.mobileplatform.shakefeedback;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackHttpService {

    public static boolean sendFeedBack(final Context context, String feedContent, ArrayList<String> paths) {

        String accessToken = MySoftCommonDataManager.getInstance().getAccessToken();
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);

        StringEntity entity = null;
        // Any exception while building the body leaves entity null, and the request below is still
        // posted.
        try {
            JSONObject jo = NewHttpUtil.defaultPost();
            JSONObject metaData = new JSONObject();

            metaData.put("description", StringUtils.getNoneNullString(feedContent));
            JSONArray picArray = new JSONArray();
            if (!ListUtil.isEmpty(paths)) {
                for (String picPath : paths) {
                    picArray.put(StringUtils.getNoneNullString(picPath));
                }
            }
            // When the path loop is skipped, "pics" is still sent as an empty array.
            metaData.put("pics", picArray);
            jo.put("feedback", metaData);
            String param = jo.toString();
            String encryptParam = MysoftAesCrypt.encrypt(param);


            entity = new StringEntity(encryptParam, "utf-8");
        } catch (Exception e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/feedback"),
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String responseString) {
                        // Success needs both HTTP 200 with a non-empty body and an OK type from
                        // preProcessResponse; every other case, like onFailure, shows commit_fail.
                        if (status == 200 && !StringUtils.isNull(responseString)) {
                            if (NewHttpUtil.preProcessResponse(responseString).type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                ToastUtil.showToastDefault(context, R.string.commit_success);
                            } else {
                                ToastUtil.showToastDefault(context, R.string.commit_fail);
                            }
                        } else {
                            ToastUtil.showToastDefault(context, R.string.commit_fail);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
                        ToastUtil.showToastDefault(context, R.string.commit_fail);
                    }
                }
        );
    }

}
