/*
 * Builds WeChat share messages for text, images, web pages, music and mini programs, and sends
 * them through an open SDK API created for the plugin's app id. Each share method wraps its
 * content object in a WXMediaMessage and turns any image path or URL into JPEG bytes with
 * bitmap2Bytes. It then hands the message to shareToWeixin, which wraps it in a request and sends
 * it. The activity given to the constructor is kept for image loading and resource lookup.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class ShareHandler {
    private Activity activity;
    private IWXAPI wxapi;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * Loads the image at the requested size through Glide, blocking on get(). If loading throws,
     * it decodes the app's "icon" mipmap instead. It returns null only when neither path yields a
     * bitmap.
     */
    private byte[] bitmap2Bytes(String pathOrUrl, int width, int height, long maxLen) {
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(activity)
                    .asBitmap()
                    .load(pathOrUrl)
                    .into(width, height)
                    .get();
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
        if (bitmap == null) return null;
        int options = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Lower the JPEG quality until the data is below maxLen kilobytes
        do {
            // Each pass starts from an empty buffer, so only the latest compression is measured.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // Quality drops by 5 per pass, so passes run at 100, 95, 90 and so on. With maxLen 32,
            // the loop stops after the first pass whose output is under 32768 bytes.
            options -= 5;
        } while (baos.size() >= (maxLen * 1024));
        return baos.toByteArray();
    }

    public boolean shareToWeixin(boolean timeline, WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Each request is tagged with a fresh random transaction id.
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        // A true timeline flag picks the timeline scene; otherwise the message goes to the session
        // scene.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The request is sent only if its own argument check passes; otherwise the method returns
        // false and nothing is sent.
        if (req.checkArgs()) {
            wxapi.sendReq(req);
            return true;
        }
        return false;
    }

    public boolean shareText(boolean timeline, String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        // The same text also serves as the message description.
        msg.description = text;
        return shareToWeixin(timeline, msg);
    }

    public boolean shareImage(boolean timeline, String imgPathOrUrl) {
        WXImageObject imageObject = new WXImageObject();
        // The full image is loaded at 540x960 and kept under 512 KB. The web page and music
        // thumbnails below use 150x150 with a 32 KB limit.
        imageObject.imageData = bitmap2Bytes(imgPathOrUrl, 540, 960, 512);
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        return shareToWeixin(timeline, msg);
    }

    public boolean shareWebPage(boolean timeline, String title, String desc, String thumbPathOrUrl, String url) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = bitmap2Bytes(thumbPathOrUrl, 150,150, 32);
        return shareToWeixin(timeline, msg);
    }

    public boolean shareMusic(boolean timeline, String title, String desc, String thumbPathOrUrl, String url, String lowbandUrl) {
        WXMusicObject musicObject = new WXMusicObject();
        musicObject.musicUrl = url;
        musicObject.musicDataUrl = lowbandUrl;
        WXMediaMessage msg = new WXMediaMessage(musicObject);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = bitmap2Bytes(thumbPathOrUrl, 150,150, 32);
        return shareToWeixin(timeline, msg);
    }

    /**
     * The message always goes to the session scene, never the timeline. Its thumbnail may reach
     * 128 KB.
     */
    public boolean shareMiniProgram(String title, String desc, String thumb, String userName, String url, String payload, int viewType) {
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        miniProgramObject.userName = userName;
        // The payload argument becomes the mini program path.
        miniProgramObject.path = payload;
        miniProgramObject.webpageUrl = url;
        miniProgramObject.miniprogramType = viewType;

        WXMediaMessage msg = new WXMediaMessage(miniProgramObject);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = bitmap2Bytes(thumb, 150,150, 128);
        return shareToWeixin(false, msg);
    }
}
