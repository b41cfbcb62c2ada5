// Stands in for the customised EaseUI kit: the row of an image message; the app may bind the image itself.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

public class EaseChatRowImage extends EaseChatRow {
    /** Largest size, in pixels, an image is shown at in a row. */
    public static final int IMAGE_MAX_WIDTH = 400;
    public static final int IMAGE_MAX_HEIGHT = 400;

    public interface EaseChatRowImageUI {
        void bindView(ImageView imageView, EMMessage message);
    }

    private static EaseChatRowImageUI imageUI;
    private ImageView imageView;

    public EaseChatRowImage(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    public static void setEaseChatRowImageUI(EaseChatRowImageUI ui) {
        imageUI = ui;
    }

    @Override
    protected void onInflateView() {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(dp(120), dp(120)));
        inflateStandardRow(imageView);
    }

    @Override
    protected void onFindViewById() {
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSetUpView() {
        if (imageUI != null) {
            imageUI.bindView(imageView, message);
            return;
        }
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(body.getWidth() / IMAGE_MAX_WIDTH, body.getHeight() / IMAGE_MAX_HEIGHT));
        imageView.setImageBitmap(BitmapFactory.decodeFile(body.getLocalUrl(), options));
    }

    /**
     * A tap on the image does nothing in this stub, unlike EaseUI, where tapping an image row
     * opens the full-size picture.
     */
    @Override
    protected void onBubbleClick() {
    }
}
