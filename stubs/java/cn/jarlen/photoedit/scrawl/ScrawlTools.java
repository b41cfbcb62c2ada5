// Stand-in for jarlen photoedit's ScrawlTools: puts a picture on a DrawingBoardView and sets its pen.
package cn.jarlen.photoedit.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

public class ScrawlTools {
    private final Context context;
    private final DrawingBoardView drawView;

    public ScrawlTools(Context context, DrawingBoardView drawView, Bitmap bitmap, boolean isEraser, String text) {
        this.context = context;
        this.drawView = drawView;
        drawView.setBackgroundBitmap(bitmap);
    }

    /** A water-colour pen as wide as the brush bitmap (8dp without one) in the given colour. */
    public void creatDrawPainter(DrawAttribute.DrawStatus drawStatus, Bitmap brush, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        float width = brush != null ? Math.max(2, brush.getWidth() / 2f) : 8 * context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(width);
        drawView.setPen(paint);
    }

    public void clear() {
        drawView.clearDrawing();
    }
}
