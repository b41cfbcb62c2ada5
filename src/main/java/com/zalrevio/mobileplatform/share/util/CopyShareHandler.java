/*
 * Logs an analytics event for copying a link, then copies the share URL to the clipboard and
 * confirms with a toast. The shape of the event depends on the panel type given at construction.
 */
package com.zalrevio.mobileplatform.share.util;

import android.content.Context;

import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import org.json.JSONObject;

public class CopyShareHandler extends ShareHandler {
    private ShareUtil.PanelType panelType;
    private Context context;

    public CopyShareHandler(Context context,ShareUtil.PanelType panelType) {
        this.panelType=panelType;
        this.context=context;
    }

    public void doAction(ShareUtil.ShareContent shareContent) {
        //分析
        try {
            JSONObject options = new JSONObject();
            options.put("share_type", 4);
            // RECOMMEND logs only share_type, SHARE adds title and url when content exists, and
            // any other panel type logs nothing.
            if (ShareUtil.PanelType.RECOMMEND==panelType) {
                AnalysisUtil.eventTriggered("20000_04_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT, options);
            }else if (ShareUtil.PanelType.SHARE==panelType && shareContent!=null ) {
                options.put("title",shareContent.shareTitle);
                options.put("url",shareContent.shareUrl);
                AnalysisUtil.eventTriggered("20000_99_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, options);
            }
        } catch (Exception e) {
        }

        // Null content skips the copy and the toast, although a RECOMMEND event has already been
        // sent above.
        if (null != shareContent) {
            ViewUtil.setClipText(shareContent.shareUrl);
            ToastUtil.showToastDefault(context, R.string.copy_already);
        }
    }

    public boolean registered() {
        return true;
    }
}
