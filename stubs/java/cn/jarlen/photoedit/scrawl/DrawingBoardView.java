// Stand-in for jarlen photoedit's DrawingBoardView: a view holding a picture that finger strokes are drawn onto
// (once ready) with the current pen.
package cn.jarlen.photoedit.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingBoardView extends View {
    private Bitmap background;
    private Bitmap board;
    private Canvas boardCanvas;
    private Paint pen;
    private boolean ready;
    private float lastX, lastY;

    public DrawingBoardView(Context context) {
        super(context);
    }

    public DrawingBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    /** The picture with everything drawn on it. */
    public Bitmap getDrawBitmap() {
        return board;
    }

    void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
        clearDrawing();
    }

    void setPen(Paint paint) {
        pen = paint;
    }

    void clearDrawing() {
        if (background == null) return;
        board = background.copy(Bitmap.Config.ARGB_8888, true);
        boardCanvas = new Canvas(board);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready || boardCanvas == null || pen == null) return false;
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boardCanvas.drawPoint(x, y, pen);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            boardCanvas.drawLine(lastX, lastY, x, y, pen);
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (board != null) canvas.drawBitmap(board, 0, 0, null);
    }
}
