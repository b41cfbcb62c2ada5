/*
 * Holds one banner item filled from server JSON; strings default to empty, share type to LIMIT.
 */
package com.zalrevio.mobileplatform.workbench.entity;

import com.zalrevio.mobileplatform.share.util.ShareType;

public class BannerBean {
    public String id = "";
    public String picUrl = "";
    public String openUrl = "";
    public String picTitle = "";
    public int shareType = ShareType.LIMIT.value();
}
