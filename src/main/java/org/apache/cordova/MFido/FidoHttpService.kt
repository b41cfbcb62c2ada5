/*
 * Sends one FIDO API call to the server and returns the server's result as a JSONObject. The
 * action and optional request are wrapped in a default post body and AES-encrypted. They are
 * posted as plain text, with the access token in the query string. The response handler writes
 * into a local result object, which is returned once post completes, so the calling thread is
 * blocked until then. Errors never throw; they come back as a result holding a negative statusCode
 * and a description.
 */
package org.apache.cordova.MFido

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.loopj.android.http.SyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.MySoftDataManager

import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.json.JSONObject

public object FidoHttpService {
    public fun fidoApiSync(action:String, postData:JSONObject?): JSONObject
    {
        val requestParams = RequestParams()
        requestParams.put("access_token", MySoftCommonDataManager.getInstance().accessToken)
        // If building or encrypting the body throws, the entity is null and the post is made with
        // that null entity.
        val httpEntity = try {
            var request = NewHttpUtil.defaultPost()
            request.put("api", action)
            if(postData != null) {
                request.put("request", postData)
            }
            var requestText = request.toString()
            var encrypeText = MysoftAesCrypt.encrypt(requestText)
            StringEntity(encrypeText, "utf-8")
        } catch (e:Exception) {
            null
        }

        var syncHttpClient = SyncHttpClient()
        // Starts empty and is either replaced or filled by the handler. A successful response
        // without an inner response object leaves it empty.
        var result:JSONObject = JSONObject()
        syncHttpClient.post(
            MySoftDataManager.getInstance().context,
            AsyncHttpClient.getUrlWithQueryString(true, Constant.getV3AddressURL("/api/wzs/fido"), requestParams),
            httpEntity, "text/plain;charset=utf-8", object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode:Int, headers:Array<Header>?, responseString:String?) {
                // The error codes are -100000 when the result is not JSON, -100001 when
                // preprocessing reports an error, -100002 for a non-200 status or an empty body,
                // and -100003 for a transport failure.
                if(statusCode == 200 && !StringUtils.isNull(responseString)) {
                    val response = NewHttpUtil.preProcessResponse(responseString)
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        val wzsResponse = response.jsonObject.optJSONObject("response")
                        if(wzsResponse != null) {
                            val resultString = wzsResponse.optString("result", "")
                            try {
                                // The result field is itself a JSON string, and it is parsed into
                                // the object this method returns.
                                val tmpResult = JSONObject(resultString)
                                result = tmpResult
                            } catch (e:Exception){
                                result.put("statusCode", -100000)
                                result.put("description", resultString)
                            }
                        }
                    } else {
                        result.put("statusCode", -100001)
                        result.put("description", response.message)
                    }
                } else {
                    result.put("statusCode", -100002)
                    result.put("description", responseString)
                }
            }

            override fun onFailure(statusCode:Int, headers:Array<Header>?, responseString:String?, throwable:Throwable?){
                result.put("statusCode", -100003)
                var errordes = throwable?.message
                if(throwable?.message == null) {
                    errordes = ""
                }
                var convert = errordes
                // Known error messages are translated through MFido.errorMap. Unknown or blank
                // messages are returned unchanged, and a null message becomes an empty string.
                if(!errordes.isNullOrBlank() && MFido.errorMap.containsKey(errordes)) {
                    convert = MFido.errorMap[errordes] ?: ""
                }
                result.put("description", convert)
            }
        })
        return result
    }
}
