package com.zalrevio.mobileplatform.activity;

/**
 * Implemented by fragments that talk to their activity through an externally set ActivityCallback.
 */
public interface FragmentActivityCallback {

    /**
     * 获取 fragment 关联的 ActivityCallback 对象。
     */
    public ActivityCallback getActivityCallback();

    /**
     * 设置用于 fragment 与 activity 交互的参数。
     * @param activityCallback 用于 fragment 与 activity 交互的对象
     */
    public void setActivityCallback(ActivityCallback activityCallback);
}
