/*
 * Hosts the watermark view, keeps it upright relative to how the device is held, and lets the user
 * drag it inside the container. OrientationHelper snaps the sensor angle to 0, 90, 180 or 270 and
 * rotates the watermark by the negative of that angle. It then places the watermark from a
 * per-orientation position cache, which dragging and adjustPosition also update. The watermark
 * starts transparent after inflation and fades in on the first orientation update, which is forced
 * to 0 if no usable angle has arrived by about 800 ms after construction. Touches that begin on
 * the watermark are intercepted and become clamped translation changes.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;

import com.zalrevio.watermarkcamera.R;

public class CameraContainer extends FrameLayout {

    private final OrientationHelper orientationHelper;
    private WatermarkView watermarkView;
    /**
     * Holds the watermark translation keyed by snapped orientation, so each orientation remembers
     * its own position.
     */
    private final SparseArray<PointF> cachePositions = new SparseArray<>(4);
    private final Rect watermarkViewHitRect = new Rect();
    private boolean isTouchedWatermarkView;
    private float lastX, lastY;

    public CameraContainer(Context context) {
        this(context, null);
    }

    public CameraContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 方向检测器
        orientationHelper = new OrientationHelper(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (watermarkView != null) {
            // Reapplies the remembered position for the current orientation after every layout;
            // when nothing is cached, the translation is left as is.
            PointF pointF = cachePositions.get(getOrientation());
            if (pointF != null) {
                watermarkView.setTranslationX(pointF.x);
                watermarkView.setTranslationY(pointF.y);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationHelper.disable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A child with id watermark_view is required; it stays at alpha 0 until
        // updateWatermarkView fades it in.
        watermarkView = findViewById(R.id.watermark_view);
        if (!isInEditMode()) {
            // layout 编辑模式下不处理
            watermarkView.setAlpha(0f);
        }
    }

    // 判断触摸位置是否在水印视图中
    private boolean isTouchedWatermarkView(float x, float y) {
        // getHitRect gives the bounds in this container's coordinates after translation and
        // rotation, so the test follows the watermark's on-screen box.
        watermarkView.getHitRect(watermarkViewHitRect);
        return watermarkViewHitRect.contains((int) x, (int) y);
    }

    /**
     * 调整水印位置，使其四个边界不超出视图，并缓存当前方向下的位置
     */
    public void adjustPosition() {
        // Posted so the check runs after any pending layout, using the watermark's current size
        // and transform. The position is cached here only when it had to be pulled back inside.
        post(() -> {
            watermarkView.getHitRect(watermarkViewHitRect);
            // 超出，调整
            if (watermarkViewHitRect.left < 0 || watermarkViewHitRect.top < 0 || watermarkViewHitRect.right > getWidth() || watermarkViewHitRect.bottom > getHeight()) {
                float x = watermarkView.getTranslationX();
                float y = watermarkView.getTranslationY();
                // 横屏时水印旋转了 90° 或 270°，宽高互换，偏移量为宽高之差的一半
                float diff = isLandscape() ? (watermarkView.getWidth() - watermarkView.getHeight()) / 2f : 0;
                // 限制水印四角都在视图范围内
                watermarkView.setTranslationX(Math.max(0 - diff, Math.min(x, getWidth() - watermarkView.getWidth() + diff)));
                watermarkView.setTranslationY(Math.min(0 - diff, Math.max(y, watermarkView.getHeight() - getHeight() + diff)));
                PointF pointF = cachePositions.get(getOrientation());
                if (pointF == null) {
                    pointF = new PointF();
                }
                pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
                cachePositions.put(getOrientation(), pointF);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 禁用的情况下不处理
        if (!isEnabled()) return super.onInterceptTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit test runs only on ACTION_DOWN and its result holds for the whole gesture, so
            // once a press lands on the watermark, every following event is intercepted and sent
            // to onTouchEvent.
            isTouchedWatermarkView = isTouchedWatermarkView((int) ev.getX(), (int) ev.getY());
        }
        // 仅当按下点在水印上时拦截事件
        return isTouchedWatermarkView || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 禁用的情况下不处理
        if (!isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointer id 0 can start a drag; extra fingers are ignored.
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    float x = event.getX();
                    float y = event.getY();
                    isTouchedWatermarkView = isTouchedWatermarkView(x, y);
                    if (isTouchedWatermarkView) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 拖动时处理
                if (isTouchedWatermarkView) {
                    float x = event.getX();
                    float y = event.getY();
                    // The new translation is the current one plus the finger's movement since the
                    // last event. For example, translation 100 with a move from x 300 to 320 gives
                    // 120 before clamping; getX reads the first pointer index.
                    float tx = watermarkView.getTranslationX() + x - lastX;
                    float ty = watermarkView.getTranslationY() + y - lastY;
                    // 横屏时水印旋转了 90° 或 270°，宽高互换，偏移量为宽高之差的一半
                    float diff = isLandscape() ? (watermarkView.getWidth() - watermarkView.getHeight()) / 2f : 0;
                    // 限制水印四角都在视图范围内
                    watermarkView.setTranslationX(Math.max(0 - diff, Math.min(tx, getWidth() - watermarkView.getWidth() + diff)));
                    watermarkView.setTranslationY(Math.min(0 - diff, Math.max(ty, watermarkView.getHeight() - getHeight() + diff)));
                    // Caches the clamped position under the current orientation, so later layouts
                    // and returns to this orientation restore it.
                    PointF pointF = cachePositions.get(getOrientation());
                    if (pointF == null) {
                        pointF = new PointF();
                    }
                    pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
                    cachePositions.put(getOrientation(), pointF);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The drag ends only when pointer id 0 lifts.
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    isTouchedWatermarkView = false;
                }
                break;
        }
        // Consumes every event that reaches this container while it is enabled.
        return true;
    }

    // 获取当前方向
    public int getOrientation() {
        return orientationHelper.orientation;
    }

    // 是否为横屏方向
    public boolean isLandscape() {
        // In landscape the watermark is turned a quarter turn, so its on-screen width and height
        // are swapped.
        return getOrientation() == 90 || getOrientation() == 270;
    }

    // 重新启用时按当前方向刷新水印
    @Override
    public void setEnabled(boolean enabled) {
        boolean oldEnable = isEnabled();
        super.setEnabled(enabled);
        // Only a change from disabled to enabled triggers this. The stored orientation is fed back
        // through onOrientationChanged, where an unset -1 resolves to 0.
        if (!oldEnable && enabled) orientationHelper.onOrientationChanged(getOrientation());
    }

    // 方向监听器
    private class OrientationHelper extends OrientationEventListener {

        // 当前方向
        private int orientation = -1;

        /**
         * enable is delayed 500 ms through the container's postDelayed. A further 300 ms later, a
         * 0° update is forced if no usable angle has been stored, so a first placement is
         * attempted even without sensor data.
         */
        public OrientationHelper(Context context) {
            super(context);
            // 延迟 500ms 开启监听器
            postDelayed(() -> {
                enable();
                // 如果 300ms 后还没有回调，则手动触发下
                postDelayed(() -> {
                    if (orientation == -1) {
                        onOrientationChanged(0);
                    }
                }, 300);
            }, 500);
        }

        // 获取实际方向
        private int orientation(int orientation, int offset) {
            // Snaps a raw angle to a quarter turn when it lies within offset degrees of one.
            // ORIENTATION_UNKNOWN keeps the cached value, or 0 when none is set.
            if (orientation == OrientationHelper.ORIENTATION_UNKNOWN) {
                // 未知时使用当前缓存
                return this.orientation == -1 ? 0 : this.orientation;
            } else if (orientation <= offset || orientation >= 360 - offset) {
                // 0°( 360° )
                return 0;
            }
            if (Math.abs(orientation - 90) <= offset) {
                // 90°
                return 90;
            }
            if (Math.abs(orientation - 180) <= offset) {
                // 180°
                return 180;
            }
            if (Math.abs(orientation - 270) <= offset) {
                // 270°
                return 270;
            }
            // Angles between the windows, such as 50 with offset 30, return -1 once an orientation
            // is set. Before that, the retry with 45 covers every angle, so 50 becomes 90.
            if (this.orientation == -1) {
                // 没有初始化方向则用大偏移（比方向偏移大）再尝试
                return orientation(orientation, 45);
            }
            return -1;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // depreciate oblique
            orientation = orientation(orientation, 30);
            // unknown
            if (orientation == -1) return;
            // No change in direction
            if (this.orientation == orientation) return;
            // While disabled, changes are dropped without being recorded, so the stored value
            // stays the last one seen while enabled.
            if (isEnabled()) {
                this.orientation = orientation;
                updateWatermarkView();
            }
        }

        // 更新水印视图，使其方向与屏幕朝向平行
        private void updateWatermarkView() {
            // A position already cached for this orientation, from a drag or an earlier clamp,
            // takes precedence over the defaults computed below.
            PointF pointF = cachePositions.get(this.orientation);
            if (pointF == null) {
                pointF = new PointF();
                int width = watermarkView.getWidth();
                int height = watermarkView.getHeight();
                int diff = (width - height) / 2;
                // The defaults put the rotated watermark in a corner of the clamp range. With a
                // 1080x1920 container and a 600x300 watermark (diff 150), 90 gives (630, -150),
                // 180 gives (480, -1620) and 270 gives (-150, -1470).
                switch (this.orientation) {
                    case 0:
                    default:
                        pointF.set(0, 0);
                        break;
                    case 90:
                        pointF.set(getWidth() - width + diff, -diff);
                        break;
                    case 180:
                        pointF.set(getWidth() - width, height - getHeight());
                        break;
                    case 270:
                        pointF.set(-diff, height - getHeight() + diff);
                        break;
                }
                cachePositions.put(this.orientation, pointF);
            }
            // Counter-rotates against the device angle, so the watermark stays parallel to the
            // screen's orientation.
            watermarkView.setRotation(-orientation);
            watermarkView.setTranslationX(pointF.x);
            watermarkView.setTranslationY(pointF.y);
            // On first placement, the watermark fades in from the alpha 0 set after inflation.
            if (watermarkView.getAlpha() != 1f) {
                watermarkView.animate().alpha(1f).setDuration(400).start();
            }
            // Clamps afterwards, because defaults or cached values can fall out of range when
            // sizes have changed.
            adjustPosition();
        }
    }
}
