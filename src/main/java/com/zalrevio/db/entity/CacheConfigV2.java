/*
 * Holds one user's schedule preferences: all-day off, a 09:00–18:00 all-day window, and notice
 * type START by default.
 */
package com.zalrevio.db.entity;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS;
import com.zalrevio.mobileplatform.schedule.entity.NoticeType;
import com.orm.SugarRecord;

/**
 * 描述：缓存配置
 */
public class CacheConfigV2 extends SugarRecord<CacheConfigV2> {

    /**
     * 读取本地存储的参数
     */
    public String tenantId = (String) SpfUtil.getValue("tenant_id", "");
    /**
     * Both ids come from `SpfUtil` when the object is constructed, so an instance built before an
     * account switch keeps the old ids.
     */
    public String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");

    //===========日程
    /**
     * 日程设置（全天开关）
     */
    public int allDay = ALL_DAY_STATUS.CLOSE.ordinal();
    /**
     * 日程设置（全天开启开始时间）
     */
    public String allDayStartTime = "09:00";
    /**
     * 日程设置（全天开启结束时间）
     */
    public String allDayEndTime = "18:00";


    /**
     * 日程设置（通知方式）
     */
    public int noticeType = NoticeType.START.value();

}
