// Stand-in for jarlen photoedit's OperateUtils: scales a bitmap to fit inside a laid-out view.
package cn.jarlen.photoedit.operate;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class OperateUtils {
    public OperateUtils(Context context) {
    }

    public Bitmap compressionFiller(Bitmap bitmap, View contentView) {
        int w = contentView.getWidth(), h = contentView.getHeight();
        if (w <= 0 || h <= 0) return bitmap;
        float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
