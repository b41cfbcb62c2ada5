/*
 * Opens a screenshot share panel for the image file at localUrl, using fixed title and text and
 * the launcher icon.
 */
package com.zalrevio.mobileplatform.share.util;

import android.app.Activity;

import com.zhihu.matisse.R;

public class ShareActivityUtil {
    public static void openScreenShotShare(Activity activity, String localUrl){
        ShareUtil.ShareContent shareContent = new ShareUtil.ShareContent("截屏","截屏","",R.mipmap.ic_launcher,"");
        shareContent.contentType = ExtContentType.IMAGE.value();
        shareContent.imagePath = localUrl;
        // ALL sets every flag, but SCREEN_SHOT_SHARE drops collect, browser, copy, font, feedback
        // and refresh, which leaves YZS, WEIXIN, WEIXINPYQ and QQ.
        int shareWay = ShareUtil.ShareWay.ALL.value();
        ShareUtil shareUtil = new ShareUtil(shareContent,shareWay, ShareUtil.PanelType.SCREEN_SHOT_SHARE);
        shareUtil.openScreenShotShare(activity);
    }
}
