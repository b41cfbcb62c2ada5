/*
 * One carousel card: the banner fields plus app code, module id and item type. Item type starts at
 * -1, but the parser sets 0 when the key is missing.
 */
package com.zalrevio.mobileplatform.workbench.entity;

import com.zalrevio.mobileplatform.share.util.ShareType;

public class CardBean {
    public String id = "";
    public String picUrl = "";
    public String openUrl = "";
    public String picTitle = "";
    public int shareType = ShareType.LIMIT.value();

    public String appCode = "";
    public String moduleId = "";
    public int itemType = -1;
}
