/*
 * Holds the string ids for analytics events, grouped by feature area, plus one int request code
 * and a helper that joins id parts. Most ids are complete as they stand. Those ending in an
 * underscore are incomplete, and appendEventId can add a suffix to them.
 */
package com.zalrevio.mobileplatform.analysis;

/**
 * 统计id静态类
 */

public class EventIdConstant {
    //登录
    public static final String LOGIN_ACCOUNT_CLICK = "20000_00_01";//帐号密码登录
    public static final String LOGIN_PHONE_CLICK = "20000_00_02";//手机号登录
    public static final String LOGIN_CAPTCHA_CLICK = "20000_00_03";//验证码登录
    public static final String SEARCH_ADDRESS_CLICK = "20000_00_04";//搜地址
    public static final String SEARCH_MESSAGE_CLICK = "20000_00_05";//搜应用
    public static final String OFTEN_USE_CLICK = "20000_00_06";//常用事项
    public static final String VOICE_SEARCH_CLICK = "20000_00_07";//语音搜索

    //我的消息
    public static final String MSG_LIST_CLICK = "20000_01_01_";//消息列表点击
    public static final String MSG_DETAIL_MSG_CLICK = "20000_01_02_";//消息详情消息点击
    public static final String MSG_DETAIL_ENTER_APP_CLICK = "20000_01_03_";//消息详情进入应用点击

    //微办事
    public static final String MIC_APP_CLICK = "20000_02_02_";//应用
    public static final String MIC_APP_USE_TIME = "20000_02_03_";//应用使用时长
    /**
     * An int rather than an id string, matching the request-code type of eventTriggeredStart and
     * eventTriggeredEnd. That map keeps one pending event per code, so a code in use by two timed
     * events at once would overwrite the first.
     */
    public static final int MIC_APP_USE_TIME_REQUEST_CODE = 291;//应用使用时长
    public static final String MIC_APP_CUSTOMER = "20000_02_04";//联系客服
    public static final String MIC_BANNER = "20000_02_05";//广告横幅点击

    //我的通讯录
    public static final String ORGANIZATION_CLICK = "20000_03_01";//组织架构入口
    public static final String MY_DEPARTMENT_CLICK = "20000_03_02";//我的部门入口
    public static final String PHONE_ADDRESS_CLICK = "20000_03_03";//手机通讯录入口
    public static final String MY_COLLECT_CLICK = "20000_03_04";//收藏
    public static final String MY_OFTEN_CONTACT_CLICK = "20000_03_05";//常用联系人
    public static final String SERVER_CONTACT_SEND_MSG_CLICK = "20000_03_06";//发消息

//我
    public static final String MINE_RECOMMEND_SHARE_CLICK = "20000_04_01";//推荐分享
    public static final String MINE_QR_CLICK = "20000_04_02";//二维码
    public static final String MINE_CLEAR_CACHE_CLICK = "20000_04_03";//清空缓存
    public static final String MINE_LOGOUT_CLICK = "20000_04_04";//退出登录
    public static final String MINE_COLLECT_CLICK = "20000_04_05";//我的收藏

//未分类
    public static final String ACTIVITY_CLICK = "20000_99_01";//界面点击
    public static final String COMMON_SHARE_CLICK = "20000_99_05";//发现,无进件,地址通推荐分享
    public static final String NOTIFICATION_CLICK = "20000_99_04";//通知推送点击

    //统计消息
    public static final String MSG_SEND_COUNT = "20000_98_01";//消息发送量

    //查看他人日程
    public static final String LOOK_OTHER_SCHEDULE = "20000_07_01";

    //基础服务
    public static final String BASIC_SERVICES_SINGLE_CHART="20000_05_01";//文字聊天
    public static final String BASIC_SERVICES_GROUP_CHART="20000_05_02";//群聊列表
    public static final String BASIC_SERVICES_GRAFFITI="20000_05_03";//涂鸦
    public static final String BASIC_SERVICES_SCREEN_SHOT="20000_05_04";//截屏截长图

    //快捷截屏
    public static final String SCREEN_SHOT="20000_06_01";//快捷截屏

    //报表
    public static final String WRITE_REPORT_PV="20000_09_03";//写报表
    public static final String REPORT_DETAIL_PV="20000_09_04";//报表详情PV
    public static final String REPORT_SHARE="20000_09_05";//报表分享
    public static final String REPORT_FILTER="20000_09_06";//报表筛选
    public static final String REPORT_EDIT="20000_09_07";//报表编辑
    public static final String REPORT_DELETE="20000_09_08";//报表删除

    //权限
    public static final String SETTING_ACCOUNT_SWITCH="20000_10_01";//账号管理
    public static final String SWITCH_ACCOUNT_ADD="20000_10_02";//切换公司 添加
    public static final String SWITCH_ACCOUNT_EDIT="20000_10_03";//切换公司 编辑
    public static final String SWITCH_ACCOUNT_USER="20000_10_04";//切换公司 头像点击

    /**
     * Concatenates the parts in order with no separator, so any separator must already be inside a
     * part. A null part is appended as the text "null".
     */
    public static String appendEventId(String... args) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            builder.append(args[i]);
        }
        return builder.toString();
    }
}
