package com.zalrevio.mobileplatform.im.util;

/**
 * 退群回调
 *
 */

public interface LeaveGroupCallBack {
    //退群的结果回调
    void onResult(boolean isSuccess);
}
