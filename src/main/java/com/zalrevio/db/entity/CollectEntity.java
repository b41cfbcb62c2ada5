/*
 * A saved favourite belonging to the user id read from `SpfUtil` at construction, with
 * empty-string defaults for its text fields.
 */
package com.zalrevio.db.entity;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.collect.entity.CollectType;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.orm.SugarRecord;

/**
 * Description：收藏
 */
public class CollectEntity extends SugarRecord<CollectEntity> {

    public String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");// 用户ID
    public int collectId = 0;       // 收藏ID 默认给0
    /**
     * `type` stores an enum ordinal, so reordering `CollectType` changes the meaning of saved
     * rows; `shareType` stores `value()` instead.
     */
    public int type = CollectType.LINK.ordinal();         // 收藏类型
    public int shareType = ShareType.ALL.value();         // 分享类型
    public String source = "";    // 来源 如：工作群  单聊
    public String content = "";     // 内容
    public String keyWord = "";     // 关键字
    public String createTime = "";  // 创建时间
}
