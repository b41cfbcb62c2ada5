/*
 * Declares the callback that reports whether a schedule delete request succeeded, echoing the
 * schedule and delete type.
 */
package com.zalrevio.mobileplatform.schedule.http;

import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.db.entity.ScheduleV2;

public interface ScheduleDeleteCallBack {
    void onResult(boolean isSuccess, NewHttpUtil.BASE_RESPONSE response, ScheduleV2 scheduleV2, int deleteType);
}
