/*
 * Fetches the tenant configuration from the server, caches its config object in preferences under
 * a per-tenant key, and uses it to delete old attachment folders. getTenantConfig saves the config
 * only on a 200 response whose preprocessed type is OK. Failures are ignored and leave the
 * previous cache in place. clearAttachment reads that cache, so it sees what the last successful
 * fetch stored, or defaults if nothing was stored.
 */
package com.zalrevio.mobileplatform.file.util

import android.text.TextUtils

import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.util.FileUtil

import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.json.JSONObject

import java.io.File

object TenantConfigUtil {

    fun getTenantConfig() {
        val params = RequestParams()
        params.put("access_token", MySoftCommonDataManager.getInstance().accessToken)
        var entity: StringEntity? = null
        try {
            // If encryption throws, entity stays null and the post is still sent with the null
            // entity.
            entity = StringEntity(MysoftAesCrypt.encrypt(NewHttpUtil.defaultPost().toString()), "utf-8")
        } catch (e: Exception) { }
        NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().context, Constant.getV3AddressURL(
                true, "/api/wzs/get-tenant-config"),
                params, entity, object: TextHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    val response = NewHttpUtil.preProcessResponse(responseString)
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // Only the nested config object is kept; a response without one leaves the
                        // cache unchanged.
                        val configObj = response.jsonObject.optJSONObject("config")
                        configObj?.let {
                            saveConfig(it.toString())
                        }
                    }
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
            }

        })
    }

    private fun saveConfig(config: String) {
        val tenantId = SpfUtil.getValue("tenant_id", "") as String
        // The key includes the tenant id, so each tenant's config is stored separately.
        SpfUtil.setValue("${tenantId}_tenant_config", if (TextUtils.isEmpty(config)) "{}" else config)
    }

    private fun getConfig(): JSONObject {
        val tenantId = SpfUtil.getValue("tenant_id", "") as String
        // When nothing is cached, this parses an empty object, so every opt lookup returns its
        // default.
        return JSONObject(SpfUtil.getValue("${tenantId}_tenant_config", "{}") as String)
    }

    fun clearAttachment() {
        // 租户配置获取是否自动清理主动上传主动下载附件间隔期限（天），0：默认关闭自动清理优化功能
        val autoClearAttachmentInterval = getConfig().optLong("auto_delete_attachment_interval", 7) * 24 * 60 * 60 * 1000
        // The folder scan and the deletions run on a new thread, so this method returns at once.
        Thread(Runnable {
            if (autoClearAttachmentInterval > 0) {
                val fileDir = File(FileReaderHelper.fileReaderRoot())
                if (fileDir.exists() && fileDir.isDirectory) {
                    fileDir.listFiles()?.forEach {
                        // Only first-level folders, one per URL, are checked, each by its own
                        // last-modified time; loose files in the root are never removed.
                        if (it.isDirectory && (System.currentTimeMillis() - it.lastModified()) > autoClearAttachmentInterval) {
                            FileUtil.deleteFile(it)
                        }
                    }
                }
            }
        }).start()
    }

}
