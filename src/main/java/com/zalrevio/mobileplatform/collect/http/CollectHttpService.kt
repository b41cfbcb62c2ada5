/*
 * Talks to the server's collection endpoints and keeps a per-user local copy of collections in the
 * CollectEntity table. Each network call builds a JSON body on top of NewHttpUtil.defaultPost,
 * passes it through MysoftAesCrypt.encrypt and posts it with the access token as a request
 * parameter. Fetch results, whether from the server or the local table, reach the caller only as
 * Handler messages built by sendMessage, so callers must switch on the message code. Local rows
 * are filtered by the wzs_user_id preference, so reads and deletes touch only the current user's
 * rows. Database reads and writes run on newly started threads, not on the calling thread.
 */
package com.zalrevio.mobileplatform.collect.http

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.db.entity.CollectEntity
import com.zalrevio.mobileplatform.collect.entity.CollectType
import com.zalrevio.mobileplatform.collect.entity.RefreshWay
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R

import java.util.Locale

import com.orm.query.Select

import org.apache.cordova.yzs.PluginUtils
import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 *  Description: 收藏夹相关接口
 */
object CollectHttpService {
    /**
     * Message code used as msg.what for a delivered list, whether it came from the server or from
     * the local table; its partner below marks a failed fetch.
     */
    var GET_COLLECT_LIST_SUCCESS = 1
    var GET_COLLECT_LIST_FAIL = 2

    //保存到收藏夹
    fun saveCollection(activity: AppCompatActivity, collectEntity: CollectEntity): Boolean {
        val params = RequestParams()
        val mySoftCommonDataManager = com.zalrevio.common.MySoftCommonDataManager.getInstance()
        // The !! throws a NullPointerException if getInstance returns null, before any request is
        // built.
        params.put("access_token", mySoftCommonDataManager!!.accessToken)
        var stringEntity: StringEntity? = null
        try {
            val collectJson = JSONObject()
            collectJson.put("type", collectEntity.type)
            collectJson.put("share_type", collectEntity.shareType)
            collectJson.put("source", collectEntity.source)
            if (!collectEntity.content.isNullOrBlank()) {
                // Link items hold JSON text, so content is nested as a parsed object; if that text
                // is not valid JSON the constructor throws, the catch below shows the fail toast
                // and no request is sent. Blank content leaves the "content" key out entirely.
                if (collectEntity.type == CollectType.LINK.ordinal) {
                    collectJson.put("content", JSONObject(collectEntity.content))
                } else {
                    collectJson.put("content", collectEntity.content)
                }
            }

            val postJson = NewHttpUtil.defaultPost()
            postJson.put("collect", collectJson)
            // The whole body, the defaultPost fields plus "collect", is encrypted as one string;
            // the server sees only this ciphertext as the UTF-8 entity.
            val encrypt = MysoftAesCrypt.encrypt(postJson.toString())
            stringEntity = StringEntity(encrypt, "utf-8")
        } catch (e: Exception) {
            Log.e("CollectHttpService", "saveCollection: failed to build request body", e)
            // Each toast is guarded by isFinishing so that no toast is shown for an activity that
            // is closing.
            if (!activity.isFinishing) {
                ToastUtil.showToastDefault(activity, R.string.collect_fail_tip)
            }
            return true
        }

        // The return value is whatever NewHttpUtil.post reports; the outcome of the request itself
        // is shown to the user only through toasts.
        return NewHttpUtil.getInstance()
            .post(activity,
                Constant.getV3AddressURL("/api/wzs/save-collection"),
                params,
                stringEntity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?
                    ) {
                        // A 200 reply with a blank body shows no toast at all; only a preprocessed
                        // body decides between success and fail.
                        if (statusCode == 200) {
                            if (!responseString.isNullOrBlank()) {
                                val response = NewHttpUtil.preProcessResponse(responseString)
                                if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    if (!activity.isFinishing) {
                                        ToastUtil.showToastDefault(
                                            activity,
                                            R.string.collect_success_tip
                                        )
                                    }

                                } else {
                                    if (!activity.isFinishing) {
                                        ToastUtil.showToastDefault(activity, R.string.collect_fail_tip)
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?,
                        throwable: Throwable?
                    ) {
                        if (!activity.isFinishing) {
                            ToastUtil.showToastDefault(activity, R.string.collect_fail_tip)
                        }
                    }

                })
    }

    //从服务端获取收藏夹
    fun getCollectsFromServer(
        context: Context,
        handler: Handler,
        collectId: Int,
        keyWord: String = "",
        pageSize: Int = 100,
        refreshWay: Int = RefreshWay.PULL_DOWN.ordinal,
        searchSerialNumber: Long = System.currentTimeMillis(),
        updateCache: Boolean = true
    ): Boolean {
        val params = RequestParams()
        val mySoftCommonDataManager = com.zalrevio.common.MySoftCommonDataManager.getInstance()
        params.put("access_token", mySoftCommonDataManager!!.accessToken)
        var entity: StringEntity? = null
        try {
            val json = NewHttpUtil.defaultPost()
            json.put("page_size", pageSize)
            json.put("collect_id", collectId)
            json.put("keyword", keyWord)
            val encypt = MysoftAesCrypt.encrypt(json.toString())
            entity = StringEntity(encypt, "utf-8")
        } catch (e: Exception) {
        }
        // The handler gets a message only through the branches below: a 200 reply with a non-blank
        // body that fails preprocessing, or an onFailure, yields GET_COLLECT_LIST_FAIL; a 200
        // reply with a blank body sends nothing.
        return NewHttpUtil.getInstance()
            .post(context, Constant.getV3AddressURL("/api/wzs/get-collections"), params,
                entity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?
                    ) {
                        if (statusCode == 200) {
                            if (responseString.isNullOrBlank().not()) {
                                val baseResponse = NewHttpUtil.preProcessResponse(responseString!!)
                                if (baseResponse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    // Parsing and any cache rewrite run on a new thread so that
                                    // database deletes and saves stay off the thread running this
                                    // callback; the result still arrives through the handler.
                                    Thread {
                                        parseCollects(
                                            handler,
                                            baseResponse.jsonObject,
                                            refreshWay,
                                            searchSerialNumber,
                                            updateCache
                                        )
                                    }.start()
                                } else {
                                    // A failure still carries an empty list plus the original
                                    // refreshWay and serial number, so the receiver can match it
                                    // to its request.
                                    sendMessage(
                                        handler,
                                        GET_COLLECT_LIST_FAIL,
                                        arrayListOf(),
                                        refreshWay,
                                        searchSerialNumber
                                    )
                                }
                            }
                        }
                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?,
                        throwable: Throwable?
                    ) {
                        sendMessage(
                            handler,
                            GET_COLLECT_LIST_FAIL,
                            arrayListOf(),
                            refreshWay,
                            searchSerialNumber
                        )
                    }

                })
    }

    //解析并存储查询到的收藏夹
    fun parseCollects(
        handler: Handler,
        jsonObject: JSONObject,
        refreshWay: Int,
        searchSerialNumber: Long,
        updateCache: Boolean
    ) {
        //是否需要清理本地缓存--以及savaData
        if (updateCache) {
            // The cast to String throws if the stored preference is of another type. Deleting
            // happens before parsing, so a reply with an empty list leaves this user's cache
            // empty.
            val wzsUserId = SpfUtil.getValue("wzs_user_id", "") as String
            CollectEntity.deleteAll(CollectEntity::class.java, "WZS_USER_ID=?", wzsUserId)
        }

        val newList = arrayListOf<CollectEntity>()
        val jsonArray = jsonObject.optJSONArray("list")

        // Items are read only when PluginUtils.isJsonArrayEmpty reports the array non-empty;
        // otherwise an empty list is still sent as a success.
        if (!PluginUtils.isJsonArrayEmpty(jsonArray)) {
            val length = jsonArray.length()
            for (index in 0 until length) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                val obj = jsonArray.optJSONObject(index)
                if (obj != null) {
                    val collectEntity = CollectEntity()
                    collectEntity.apply {
                        // Missing or non-numeric keys become 0 through optInt, and missing strings
                        // become "" through the explicit defaults.
                        this.collectId = obj.optInt("collect_id")
                        this.type = obj.optInt("type")
                        this.shareType = obj.optInt("share_type")
                        this.source = obj.optString("source", "")
                        this.content = obj.optString("content", "")
                        this.keyWord = obj.optString("keyword", "")
                        this.createTime = obj.optString("create_time", "")
                    }
                    newList.add(collectEntity)
                    if (updateCache) {
                        // Rows are saved one by one as they are parsed, so with updateCache false
                        // the list is delivered without touching the database.
                        collectEntity.save()
                    }

                }
            }
        }
        sendMessage(handler, GET_COLLECT_LIST_SUCCESS, newList, refreshWay, searchSerialNumber)
    }

    //从本地缓存中获取收藏夹
    fun getCollectFromLocal(
        handler: Handler,
        keyWord: String = "",
        refreshWay: Int = RefreshWay.PULL_DOWN.ordinal,
        searchSerialNumber: Long = System.currentTimeMillis()
    ) {
        // Runs the query on a new thread; the result is always reported as a success, even when no
        // rows match.
        Thread {
            val wzsUserId = com.zalrevio.common.util.SpfUtil.getValue("wzs_user_id", "") as String
            var whereClause = "WZS_USER_ID=?"
            var whereArgs = arrayOf(wzsUserId)
            if (keyWord.isNotBlank()) {
                // A case-insensitive substring match: keyword "Abc" becomes "%abc%", giving
                // whereArgs [userId, "%abc%"] against the lowercased KEY_WORD column.
                whereClause += " AND LOWER(KEY_WORD) LIKE ?"
                val queryKey = keyWord.lowercase(Locale.getDefault())
                val containValue = "%${queryKey}%"
                whereArgs = arrayOf(wzsUserId, containValue)
            }
            val entitys = Select.from(CollectEntity::class.java)
                .where(whereClause, whereArgs)
                .orderBy("CREATE_TIME DESC").list()
            val newList = arrayListOf<CollectEntity>()
            // A null or empty query result turns into an empty list, so the receiver never gets a
            // null obj.
            if (entitys.isNullOrEmpty().not()) {
                newList.addAll(entitys)
            }
            sendMessage(
                handler,
                GET_COLLECT_LIST_SUCCESS,
                newList,
                refreshWay,
                searchSerialNumber
            )
        }.start()
    }

    //发送消息
    fun sendMessage(
        handler: Handler,
        what: Int,
        newList: List<CollectEntity>,
        refreshWay: Int,
        searchSerialNumber: Long
    ) {
        // Packs a result as what = the code, obj = the list, arg1 = refreshWay and a bundle key
        // "searchSerialNumber" holding the serial. With the default arguments the serial is the
        // request's start time in milliseconds, so the receiver can tell which call a message
        // answers.
        val msg = handler.obtainMessage(what);
        msg.obj = newList
        msg.arg1 = refreshWay
        val bundle = Bundle()
        bundle.putLong("searchSerialNumber", searchSerialNumber)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * Issues one deleteAll per id on a background thread, for example ids [3, 7] give two deletes
     * for the current user. No message is sent when it finishes, so callers cannot wait on it.
     */
    fun deleteCollectsFromLocal(list: MutableList<Int>) {
        Thread {
            val wzsUserId = com.zalrevio.common.util.SpfUtil.getValue("wzs_user_id", "") as String
            val whereClause = "WZS_USER_ID=? AND COLLECT_ID=?"
            list.forEach {
                CollectEntity.deleteAll(
                    CollectEntity::class.java,
                    whereClause,
                    wzsUserId,
                    it.toString()
                )
            }
        }.start()
    }

    /**
     * Only sends the delete request; the local table is left alone, which is why
     * deleteCollectsFromLocal exists as a separate call.
     */
    fun deleteCollects(context: Context, list: MutableList<Int>): Boolean {
        val params = RequestParams()
        val mySoftCommonDataManager = com.zalrevio.common.MySoftCommonDataManager.getInstance()
        params.put("access_token", mySoftCommonDataManager!!.accessToken)
        var entity: StringEntity? = null
        try {
            val postJson = NewHttpUtil.defaultPost()
            val idArray = JSONArray()
            list.forEach {
                idArray.put(it)
            }
            // The ids go as a JSON array, for example [3, 7] gives "collect_ids":[3,7] next to the
            // defaultPost fields.
            postJson.put("collect_ids", idArray)
            val encrypt = MysoftAesCrypt.encrypt(postJson.toString())
            entity = StringEntity(encrypt, "utf-8")
        } catch (e: Exception) {
        }
        return NewHttpUtil.getInstance()
            .post(context, Constant.getV3AddressURL("/api/wzs/delete-collections"), params,
                entity,
                object :TextHttpResponseHandler(){
                    override fun onSuccess(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?
                    ) {
                        if (statusCode == 200) {
                            if (responseString.isNullOrBlank().not()) {
                                // The reply is preprocessed but its result is not used, and
                                // failures are not reported to the caller.
                                NewHttpUtil.preProcessResponse(responseString!!)
                            }
                        }
                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<out Header>?,
                        responseString: String?,
                        throwable: Throwable?
                    ) {

                    }

                })
    }
}
