/*
 * Reads and updates the current user's cached config row, found by the tenant id and user id that
 * SpfUtil holds. updateField loads that row through selfCache, changes the fields it recognizes,
 * then saves it.
 */
package com.zalrevio.db

import com.zalrevio.common.util.SpfUtil
import com.zalrevio.db.entity.CacheConfigV2
import com.orm.query.Select

object CacheUtil {
    const val DEFAULT_START_TIME = "09:00"
    const val DEFAULT_END_TIME = "18:00"

    /**
     * Matches only four exact, case-sensitive keys and ignores any other key; a value of the wrong
     * type throws ClassCastException.
     */
    inline fun updateField(updateMap: Map<String, Any?>) {
        if (updateMap.isNotEmpty()) {
            val config = selfCache()
            updateMap.entries.map {
                when {
                    it.key.equals("allDay", false) -> config.allDay = it.value as Int
                    it.key.equals("allDayStartTime", false) -> config.allDayStartTime =
                        it.value as String
                    it.key.equals("allDayEndTime", false) -> config.allDayEndTime =
                        it.value as String
                    it.key.equals("noticeType", false) -> config.noticeType = it.value as Int
                }
            }
            // Saves once, after every entry has been applied.
            config.save()
        }
    }

    inline fun selfCache(): CacheConfigV2 {
        val tenantId = SpfUtil.getValue("tenant_id","") as String
        val wzsUserId = SpfUtil.getValue("wzs_user_id","") as String
        // When no row matches, returns a fresh default CacheConfigV2 instead of null.
        return Select.from(CacheConfigV2::class.java).where("TENANT_ID=? AND WZS_USER_ID=?",arrayOf(tenantId,wzsUserId))
            .first() ?: CacheConfigV2()
    }
}
