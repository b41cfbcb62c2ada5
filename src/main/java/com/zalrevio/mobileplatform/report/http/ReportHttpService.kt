/*
 * Sends work-report requests (list, save, delete and detail) to the server and reports each
 * outcome to the caller's Handler as a Message whose `what` is one of the codes declared here.
 * Every public method follows the same path: it puts the access token in the request params,
 * builds a JSON payload on top of `NewHttpUtil.defaultPost()`, encrypts the serialized payload
 * with `MysoftAesCrypt`, and posts it through `NewHttpUtil`. The response callback continues only
 * when the status is 200, the body is non-null and `preProcessResponse` returns an OK type; every
 * other case sends the matching FAIL code. The list and detail calls share `parseReportBean`, and
 * they write their results into the caller's `FilterBean` before handing it back, so the caller
 * should read that bean only after its message arrives.
 */
package com.zalrevio.mobileplatform.report.http

import android.content.Context
import android.os.Handler

import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.mobileplatform.report.entity.SendPersonBean

import java.util.ArrayList

import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.json.JSONArray
import org.json.JSONObject

object ReportHttpService {
    const val WORK_REPORT_APP_CODE = "20007"
    const val WORK_REPORT_APP_NAME = "work_report_app_name"

    /**成功*/
    const val GET_WORK_REPORT_LIST_SUCCESS = 1
    /**失败*/
    const val GET_WORK_REPORT_LIST_FAIL = 2

    //保存汇报成功
    const val SAVE_REPORT_SUCCESS = 3
    //保存汇报失败
    const val SAVE_REPORT_FAIL = 4

    //删除汇报成功
    const val DELETE_REPORT_SUCCESS = 5
    //删除汇报失败
    const val DELETE_REPORT_FAIL = 6

    //获取汇报详情成功
    const val GET_REPORT_DETAIL_SUCCESS = 7
    //获取汇报详情失败
    const val GET_REPORT_DETAIL_FAIL = 8
    //获取汇报详情没有数据
    const val GET_REPORT_DETAIL_NO_DATA = 9

    const val UPLOAD_LOAD_IMG_FINISH = 16

    /**
     * Returns whatever `NewHttpUtil.post` returns; the report list itself arrives later through
     * the handler. Both the success and the failure messages carry this same `filterBean` as
     * `obj`, so a handler can tell which query finished.
     */
    fun getWorkReportList(context: Context?, handler: Handler, filterBean: FilterBean):Boolean {
        val params = RequestParams()
        val manager = MySoftCommonDataManager.getInstance()
        val accessToken = manager.accessToken
        // The token travels as a request parameter, outside the encrypted body.
        params.put("access_token", accessToken)

        var entity:StringEntity ?= null

        try {

            // The query fields go into a nested object stored under the "report" key of this base
            // payload.
            val req_payload = NewHttpUtil.defaultPost()
            val report = JSONObject()
            report.put("type", filterBean.type)
            report.put("page_size", filterBean.pageSize)
            //查询的时候增加筛选条件，其余条件查询方式不加筛选条件
            if(filterBean.type == ListType.SEARCH.value()){
                val filter = JSONObject()
                val userList = filterBean.users
                val userArr = JSONArray()
                // Users are copied in list order; an empty user list still produces an empty
                // "users" array rather than leaving the key out.
                for(user in userList){
                    userArr.put(user)
                }
                filter.put("users", userArr)
                filter.put("start_time", filterBean.startTime)
                filter.put("end_time", filterBean.endTime)
                report.put("filter", filter)
            }
            // `query_key` and `query_direct` are sent for every list type, not only for SEARCH.
            report.put("query_key", filterBean.queryKey)
            report.put("query_direct", filterBean.queryDirect)
            req_payload.put("report",report)

            val payloadString = req_payload.toString()
            // The server receives the whole JSON payload as one encrypted string, sent as a UTF-8
            // text entity.
            val encryptString = MysoftAesCrypt.encrypt(payloadString)
            entity = StringEntity(encryptString, "utf-8")

        } catch (e: Exception) {
        }

        val httpUtil = NewHttpUtil.getInstance()
        return httpUtil.post(context, Constant.getV3AddressURL("/api/wzs/get-work-report-list"), params, entity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                        // A 200 with a null or empty body counts as a failure, the same as a
                        // non-200 status.
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                            val entity = NewHttpUtil.preProcessResponse(responseString)
                            // Only an OK type from `preProcessResponse` leads to parsing; a
                            // server-side error becomes GET_WORK_REPORT_LIST_FAIL.
                            if (entity!!.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                val report = entity!!.jsonObject
                                parseWorkReportList(handler, report, filterBean)
                            } else {
                                handler.sendMessage(handler.obtainMessage(GET_WORK_REPORT_LIST_FAIL, filterBean))
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(GET_WORK_REPORT_LIST_FAIL, filterBean))
                        }
                    }

                    // Transport failures are reported with the same code and `obj` as server
                    // rejections, so the handler cannot tell them apart by message.
                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                        handler.sendMessage(handler.obtainMessage(GET_WORK_REPORT_LIST_FAIL, filterBean))
                    }
                })
    }

    /**
     * Fills `filterBean` from the response and always sends GET_WORK_REPORT_LIST_SUCCESS, even
     * when "report" is missing; in that case the list is empty and `totalCount` is left unchanged.
     * For example, a "list" of three entries whose second entry is not a JSON object yields two
     * beans.
     */
    fun parseWorkReportList(handler: Handler, obj: JSONObject, filterBean: FilterBean){
        var list = ArrayList<ReportBean>()
        val report = obj.optJSONObject("report")

        if(report != null){
            // A missing "total_count" sets the count to 0.
            filterBean.totalCount = report.optInt("total_count", 0)

            val listObj = report.optJSONArray("list")

            if(listObj != null){
                val length = listObj.length()
                // When the length is 0 the range 0..-1 is empty and the loop does not run.
                for(i in 0..length-1){
                    val appObj = listObj.optJSONObject(i)
                    // Entries that are not JSON objects are skipped without any error.
                    if(appObj != null){
                        val bean = parseReportBean(appObj)
                        list.add(bean)
                    }
                }
            }
        }
        // The list is replaced, not appended to, so a caller that pages through results has to
        // merge the pages itself.
        filterBean.list = list
        handler.sendMessage(handler.obtainMessage(GET_WORK_REPORT_LIST_SUCCESS, filterBean))
    }

    /**
     * Maps one report JSON object to a `ReportBean`, substituting defaults for absent keys: 0 for
     * `report_id`, empty strings for text fields, and 1 for both flags. `images` is kept as the
     * raw string and not split.
     */
    private fun parseReportBean(reportObj: JSONObject):ReportBean{
        val bean = ReportBean()
        bean.reportId = reportObj.optInt("report_id", 0)
        bean.userId = reportObj.optString("user_id", "")
        bean.wzsUserId = reportObj.optString("wzs_user_id", "")
        bean.avatar = reportObj.optString("avatar", "")
        bean.name = reportObj.optString("name", "")
        bean.reportTime = reportObj.optString("report_time", "")
        bean.sendTime = reportObj.optString("send_time", "")
        bean.content = reportObj.optString("content", "")
        // A missing flag defaults to 1, not 0; for example, `{"report_id":5}` gives `isWrite = 1`
        // and `isSend = 1`.
        bean.isWrite = reportObj.optInt("is_write", 1)
        bean.isSend = reportObj.optInt("is_send", 1)
        bean.queryKey = reportObj.optString("query_key", "")
        bean.images = reportObj.optString("images", "")

        // Recipients are appended to the bean's own `send_person` list in array order, skipping
        // entries that are not objects.
        val sendPersonArr = reportObj.optJSONArray("send_person")
        if(sendPersonArr != null){
            val length = sendPersonArr.length()
            for(i in 0..length-1){
                val sendObj = sendPersonArr.optJSONObject(i)
                if(sendObj != null){
                    val sendBean = SendPersonBean()
                    sendBean.avatar = sendObj.optString("avatar", "")
                    sendBean.dept_id = sendObj.optString("dept_id", "")
                    // A missing "is_person" is read as false.
                    sendBean.is_person = sendObj.optBoolean("is_person", false)
                    sendBean.name = sendObj.optString("name", "")
                    sendBean.user_id = sendObj.optString("user_id", "")
                    bean.send_person.add(sendBean)
                }
            }
        }
        return bean
    }

    /**
     * Saves one report with its recipients and reports SAVE_REPORT_SUCCESS or SAVE_REPORT_FAIL;
     * the Boolean result comes from `NewHttpUtil.post`.
     */
    fun saveReport(context: Context?, handler: Handler, saveBean: ReportBean, sendPersonArr: ArrayList<SendPersonBean>):Boolean {
        val params = RequestParams()
        val manager = MySoftCommonDataManager.getInstance()
        val accessToken = manager.accessToken
        params.put("access_token", accessToken)

        var entity:StringEntity ?= null

        try {

            val req_payload = NewHttpUtil.defaultPost()
            val report = JSONObject()
            // With `reportId` 0 or negative, no "report_id" key is sent; for example, 12 sends
            // `"report_id":12`, while 0 sends no such key.
            if(saveBean.reportId > 0){
                report.put("report_id", saveBean.reportId)
            }
            val sendPersonArray = JSONArray()
            // Each recipient is written with the same five keys that `parseReportBean` reads back
            // from "send_person".
            for(sp in sendPersonArr){
                val spObj = JSONObject()
                spObj.put("is_person", sp.is_person)
                spObj.put("avatar", sp.avatar)
                spObj.put("dept_id", sp.dept_id)
                spObj.put("name", sp.name)
                spObj.put("user_id", sp.user_id)
                sendPersonArray.put(spObj)
            }
            report.put("report_time", saveBean.reportTime)
            report.put("content", saveBean.content)
            report.put("images", saveBean.images)
            report.put("send_person", sendPersonArray)
            req_payload.put("report", report)

            val payloadString = req_payload.toString()
            val encryptString = MysoftAesCrypt.encrypt(payloadString)
            entity = StringEntity(encryptString, "utf-8")

        } catch (e: Exception) {
        }

        val httpUtil = NewHttpUtil.getInstance()
        return httpUtil.post(context, Constant.getV3AddressURL("/api/wzs/save-report"), params, entity,
                object : TextHttpResponseHandler() {
                    // On a response that reaches `preProcessResponse`, both success and failure
                    // carry its result as `obj`. A non-200 status, an empty body or a transport
                    // failure sends null instead, so handlers must null-check `obj` before using
                    // it.
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                            val entity = NewHttpUtil.preProcessResponse(responseString)
                            if (entity!!.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                handler.sendMessage(handler.obtainMessage(SAVE_REPORT_SUCCESS, entity))
                            } else {
                                handler.sendMessage(handler.obtainMessage(SAVE_REPORT_FAIL, entity))
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(SAVE_REPORT_FAIL, null))
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                        handler.sendMessage(handler.obtainMessage(SAVE_REPORT_FAIL, null))
                    }
                })
    }

    /**
     * Deletes several reports in one request; the handler receives DELETE_REPORT_SUCCESS or
     * DELETE_REPORT_FAIL.
     */
    fun deleteReport(context: Context?, handler: Handler, deleteBeans: ArrayList<ReportBean>):Boolean {
        val params = RequestParams()
        val manager = MySoftCommonDataManager.getInstance()
        val accessToken = manager.accessToken
        params.put("access_token", accessToken)

        var entity:StringEntity ?= null

        try {

            val req_payload = NewHttpUtil.defaultPost()
            val reportIds = JSONArray()
            for(bean in deleteBeans){
                reportIds.put(bean.reportId)
            }
            // Unlike the list and save calls, the ids sit at the payload's top level rather than
            // under "report"; an empty `deleteBeans` list sends an empty array.
            req_payload.put("report_ids", reportIds)

            val payloadString = req_payload.toString()
            val encryptString = MysoftAesCrypt.encrypt(payloadString)
            entity = StringEntity(encryptString, "utf-8")

        } catch (e: Exception) {
        }

        val httpUtil = NewHttpUtil.getInstance()
        return httpUtil.post(context, Constant.getV3AddressURL("/api/wzs/delete-report"), params, entity,
                object : TextHttpResponseHandler() {
                    // The `obj` rules match `saveReport`: the preprocessed response after a 200
                    // with a body, and null otherwise.
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                            val entity = NewHttpUtil.preProcessResponse(responseString)
                            if (entity!!.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                handler.sendMessage(handler.obtainMessage(DELETE_REPORT_SUCCESS, entity))
                            } else {
                                handler.sendMessage(handler.obtainMessage(DELETE_REPORT_FAIL, entity))
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(DELETE_REPORT_FAIL, null))
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                        handler.sendMessage(handler.obtainMessage(DELETE_REPORT_FAIL, null))
                    }
                })
    }

    /**
     * Fetches one report, taking its id from `filterBean.queryKey`; on success the detail becomes
     * the only element of `filterBean.list`.
     */
    fun getReportDetail(context: Context?, handler: Handler, filterBean: FilterBean):Boolean {
        val params = RequestParams()
        val manager = MySoftCommonDataManager.getInstance()
        val accessToken = manager.accessToken
        params.put("access_token", accessToken)

        var entity: StringEntity?=null

        try {

            val req_payload = NewHttpUtil.defaultPost()
            // `queryKey` is sent as "report_id" unchanged, whatever type the bean holds.
            req_payload.put("report_id", filterBean.queryKey)

            val payloadString = req_payload.toString()
            val encryptString = MysoftAesCrypt.encrypt(payloadString)
            entity = StringEntity(encryptString, "utf-8")

        } catch (e: Exception) {
        }

        val httpUtil = NewHttpUtil.getInstance()
        return httpUtil.post(context, Constant.getV3AddressURL("/api/wzs/get-report-detail"), params, entity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                            val entity = NewHttpUtil.preProcessResponse(responseString)
                            if (entity!!.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                val obj = entity!!.jsonObject
                                // An OK response without a "detail" object sends
                                // GET_REPORT_DETAIL_NO_DATA instead of a failure code.
                                val detail = obj.optJSONObject("detail")
                                if(detail != null){
                                    val beanDetail = parseReportBean(detail)
                                    var list = ArrayList<ReportBean>()
                                    list.add(beanDetail)
                                    // Replaces any earlier list, so afterwards `filterBean.list`
                                    // holds exactly one bean.
                                    filterBean.list = list
                                    handler.sendMessage(handler.obtainMessage(GET_REPORT_DETAIL_SUCCESS, filterBean))
                                }else{
                                    // Here `obj` is the preprocessed response, not `filterBean`,
                                    // unlike the success path.
                                    handler.sendMessage(handler.obtainMessage(GET_REPORT_DETAIL_NO_DATA, entity))
                                }
                            } else {
                                // A server-side error passes the preprocessed response as `obj`,
                                // while the status, empty-body and transport failures below pass
                                // null.
                                handler.sendMessage(handler.obtainMessage(GET_REPORT_DETAIL_FAIL, entity))
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(GET_REPORT_DETAIL_FAIL, null))
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                        handler.sendMessage(handler.obtainMessage(GET_REPORT_DETAIL_FAIL, null))
                    }
                })
    }
}
