package com.zalrevio.db.entity;

import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.orm.SugarRecord;

/**
 * Description：数据库埋点表  用作事件的业务实体类
 */
public class EventEntityV2 extends SugarRecord<EventEntityV2> {
    public String wzsUserId = "";  // 用户唯一标识
    public String userId = "";  // 用户唯一标识
    public String tenantId = ""; // 租户唯一标识
    public String deviceId = "";  // 设备唯一标识
    public String eventId = ""; // 事件ID(公用type)
    public int eventType = AnalysisUtil.EventType.EVENT_TYPE_COUNT.getValue();// 类型 计数、停留、计算
    public String eventValue = "";// 值
    /**
     * -1 is the unset default for both start and end time.
     */
    public long startTime = -1;// 开始时间
    public long endTime = -1;// 结束时间
}
