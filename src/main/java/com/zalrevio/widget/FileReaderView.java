/*
 * Embeds a TbsReaderView that fills the frame and wraps its file-opening steps. preOpen classifies
 * a path and returns the ordinal of an OpenWay value: the image plugin when the path is in
 * FileReaderHelper's image collection, X5 when the reader accepts the path, and OTHER otherwise.
 * openFile hands the file and temp paths to the reader in a Bundle. onStop is forwarded to the
 * reader, and reader callbacks are only logged.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.file.util.FileReaderHelper;
import com.tencent.smtt.sdk.TbsReaderView;

public class FileReaderView extends FrameLayout implements TbsReaderView.ReaderCallback {

    private static final String TAG = "FileReaderView";

    /**
     * preOpen returns the ordinal, so callers receive 0 for OTHER, 1 for IMG_PLUGIN and 2 for X5;
     * reordering these values changes those numbers.
     */
    public enum OpenWay {
        OTHER,
        IMG_PLUGIN,
        X5
    }

    private TbsReaderView tbsReaderView;

    private void init(Context context) {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        // This view is passed as the reader's callback, so reader actions arrive in
        // onCallBackAction.
        tbsReaderView = new TbsReaderView(context, this);

        addView(tbsReaderView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public FileReaderView(Context context) {
        super(context);
        init(context);
    }

    public FileReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FileReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FileReaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * An empty or null path returns 0 without asking the reader; the whole path string is looked
     * up in the image collection before the reader's own check runs.
     */
    public int preOpen(String filePath) {
        OpenWay way;
        if (TextUtils.isEmpty(filePath)) {
            way = OpenWay.OTHER;
        } else if (FileReaderHelper.INSTANCE.getSupportImg().contains(filePath)) {
            way = OpenWay.IMG_PLUGIN;
        } else {
            way = tbsReaderView.preOpen(filePath, false) ? OpenWay.X5 : OpenWay.OTHER;
        }
        return way.ordinal();
    }

    /**
     * The reader looks the paths up by these two key names.
     */
    public void openFile(String filePath, String tempPath) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("tempPath", tempPath);
        tbsReaderView.openFile(bundle);
    }

    /**
     * The view has no lifecycle hook of its own, so the owner must forward its stop here.
     */
    public void onStop() {
        tbsReaderView.onStop();
    }

    /**
     * Only logs the action code and any non-null arguments; no action changes this view's state.
     */
    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {
        LogUtil.i(TAG, "isTbsCoreInited..." + integer);
        if (o != null) {
            LogUtil.i(TAG, o.toString());
        }
        if (o1 != null) {
            LogUtil.i(TAG, o1.toString());
        }
    }
}
