/*
 * Shares web pages or images to WeChat through the WeChat Open SDK, either to a chat or to the
 * timeline depending on flag. registered() must run before doAction. It creates the IWXAPI, stores
 * it in MySoftDataManager, registers the app id and reports whether WeChat is installed. While
 * mIwxapi is null, doAction only records analytics. Otherwise weChatShare builds a WXMediaMessage
 * with a thumbnail, and sendReq sends it and shows a failure toast when the SDK rejects it.
 */
package com.zalrevio.mobileplatform.share.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXShareHandler extends ShareHandler {
    private Context context;
    private IWXAPI mIwxapi;
    private ShareUtil.PanelType panelType;
    /**
     * The constructor overwrites this default. In sendReq, WX_FRIEND selects the chat scene and
     * any other value selects the timeline.
     */
    private int flag = WX_FRIEND;
    private final String APP_ID_PRODUCT = "YOUR_WX_APP_ID_PRODUCT";
    private final String APP_ID_TEST = "YOUR_WX_APP_ID_TEST";
    private String APP_ID = "YOUR_WX_APP_ID";
    public static final int WX_FRIEND = 0;
    public static final int WX_PYQ = 1;
    /**
     * Size limit passed to compressBitmapByQuality for thumbnails built from image files.
     */
    private final int THUMB_MAX_SIZE = 15;

    public WXShareHandler(Context context, int flag, ShareUtil.PanelType panelType) {
        this.flag = flag;
        this.context = context;
        this.panelType = panelType;
    }

    @Override
    public void doAction(ShareUtil.ShareContent shareContent) {
        // share_type: 1 好友, 2 朋友圈
        int shareType = (flag == 1) ? 2 : 1;
        // Exceptions while building or reporting the analytics payload are swallowed, so the share
        // itself still goes ahead.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("share_type", shareType);
            // A RECOMMEND panel reports only share_type, while a SHARE panel also adds title and
            // url and reports only when content is present.
            if (ShareUtil.PanelType.RECOMMEND == panelType) {
                AnalysisUtil.eventTriggered(
                        "20000_04_01",
                        AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObj);
            } else if (ShareUtil.PanelType.SHARE == panelType) {
                if (shareContent != null) {
                    jsonObj.put("title", shareContent.shareTitle);
                    jsonObj.put("url", shareContent.shareUrl);
                    AnalysisUtil.eventTriggered(
                            "20000_99_05",
                            AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObj);
                }
            }
        } catch (Exception e) {
        }
        // mIwxapi is set only by registered(); without it nothing is sent and no toast appears.
        if (mIwxapi != null) {
            weChatShare(shareContent);
        }
    }

    @Override
    public boolean registered() {
        boolean installed = false;
        // The API is created from the application context held by MySoftDataManager, not from the
        // context passed to the constructor.
        mIwxapi = WXAPIFactory.createWXAPI(MySoftDataManager.getInstance()
                .getContext(), APP_ID, true);
        if (mIwxapi != null) {
            MySoftDataManager.getInstance().setIWXAPI(mIwxapi);
            // 将该app注册到微信
            mIwxapi.registerApp(APP_ID);
            // The return value reflects whether WeChat is installed; it is false when the API
            // could not be created.
            installed = mIwxapi.isWXAppInstalled();
        }
        return installed;
    }

    private void weChatShare(ShareUtil.ShareContent shareContent) {
        if (shareContent == null) {
            ToastUtil.showToastDefault(context, R.string.share_to_wx_fail);
            return;
        }
        // For web shares the thumbnail is chosen in order: the resource id if it is above 0, then
        // a local copy of shareLogoUrl scaled to 150x150 and compressed, then the default WeChat
        // icon. A content type that is neither WEB nor IMAGE sends nothing and shows no toast.
        if (shareContent.contentType == ExtContentType.WEB.value()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareContent.shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareContent.shareTitle;
            msg.description = shareContent.shareContent;
            if (shareContent.shareLogoId > 0) {
                Bitmap thumb = BitmapFactory.decodeResource(MySoftDataManager
                        .getInstance().getContext().getResources(), shareContent.shareLogoId);
                msg.setThumbImage(thumb);
                sendReq(msg);
            } else {
                // An empty or null path means no local copy of the logo exists, so the default
                // icon is used instead.
                String filePath = FileUtil.getPathByUrl(shareContent.shareLogoUrl);
                if (!StringUtils.isNull(filePath)) {
                    Bitmap bitmap = PictureUtil.getZoomImage(filePath, 150, 150);
                    bitmap = PictureUtil.compressBitmapByQuality(bitmap, THUMB_MAX_SIZE);
                    msg.setThumbImage(bitmap);
                    sendReq(msg);
                    // The scaled thumbnail is recycled only after sendReq has returned.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else {
                    Bitmap thumb = BitmapFactory.decodeResource(MySoftDataManager
                            .getInstance().getContext().getResources(), R.drawable.icon_wechat_share_default);
                    msg.setThumbImage(thumb);
                    sendReq(msg);
                }
            }
        } else if (shareContent.contentType == ExtContentType.IMAGE.value()) {
            // StringUtils.getNoneNullString ensures decodeFile always receives a non-null string;
            // the full decoded image becomes the message body.
            Bitmap bmp = BitmapFactory.decodeFile(StringUtils.getNoneNullString(shareContent.imagePath));
            WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is scaled to a third of the screen size, for example 360x640 on a
            // 1080x1920 screen, and then compressed.
            Bitmap zoomBmp = PictureUtil.getZoomImage(StringUtils
                    .getNoneNullString(shareContent.imagePath), DensityUtils
                    .screenWidth / 3, DensityUtils
                    .screenHeight / 3);
            Bitmap thumbBmp = PictureUtil.compressBitmapByQuality(zoomBmp, THUMB_MAX_SIZE);
            // When compression yields null, the message is sent without a thumbnail.
            if (thumbBmp != null) {
                msg.setThumbImage(thumbBmp);
            }
            sendReq(msg);
            // All three bitmaps are released after sending, and the isRecycled checks prevent
            // recycling a bitmap twice.
            if (thumbBmp != null && !thumbBmp.isRecycled()) {
                thumbBmp.recycle();
            }
            if (zoomBmp != null && !zoomBmp.isRecycled()) {
                zoomBmp.recycle();
            }
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    private void sendReq(WXMediaMessage msg) {
        if (msg != null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as a per-request transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = (flag == WX_FRIEND) ? SendMessageToWX.Req.WXSceneSession
                    : SendMessageToWX.Req.WXSceneTimeline;
            // A false return from the SDK shows the same failure toast as a null message.
            boolean success = mIwxapi.sendReq(req);
            if (!success) {
                ToastUtil.showToastDefault(context, R.string.share_to_wx_fail);
            }
        } else {
            ToastUtil.showToastDefault(context, R.string.share_to_wx_fail);
        }
    }
}
