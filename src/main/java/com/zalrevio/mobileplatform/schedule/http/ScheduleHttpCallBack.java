/*
 * Declares the callback that reports the outcome of a schedule request, with the server response
 * and schedule.
 */
package com.zalrevio.mobileplatform.schedule.http;

import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.db.entity.ScheduleV2;

public interface ScheduleHttpCallBack {
    void onResult(boolean isSuccess, NewHttpUtil.BASE_RESPONSE response, ScheduleV2 scheduleV2);
}
