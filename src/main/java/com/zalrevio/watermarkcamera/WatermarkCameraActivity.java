/*
 * A full-screen camera screen that takes a photo, crops it to the on-screen camera area, mirrors
 * front-camera shots, draws the current watermark overlay onto it and saves it as a JPEG. Callers
 * set the static params and callback before open(), and later reach the live screen through close,
 * updateSyncState and updateWatermarkConfig, which work only through a weak reference set once the
 * first layout has finished. Startup runs onCreate, then initView, then a posted
 * initViewInLayoutFinish, then initCamera. The shutter disables the action views, the camera hands
 * the bytes to storePicture, and the save runs on an IO thread and reports back on the main
 * thread, which re-enables the views. onDestroy clears all static state.
 */
package com.zalrevio.watermarkcamera;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.util.GlideRoundTransform;
import com.zalrevio.watermarkcamera.view.CameraContainer;
import com.zalrevio.watermarkcamera.view.IconCheckBox;
import com.zalrevio.watermarkcamera.view.TakeButton;
import com.zalrevio.watermarkcamera.view.WatermarkView;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.Size;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.UUID;

import timber.log.Timber;

public class WatermarkCameraActivity extends AppCompatActivity {
    /**
     * Read when the first layout finishes and when the save directory is first resolved, so it
     * must be set before open() to affect sizing; cleared in onDestroy.
     */
    private static CameraParams sCameraParams;
    /**
     * Weak so the static holder does not keep a finished screen alive; null until
     * initViewInLayoutFinish runs and again after onDestroy.
     */
    private static WeakReference<WatermarkCameraActivity> sActivityWeakReference;
    /**
     * Shared by all click handlers and the save path, each of which null-checks it before use;
     * cleared in onDestroy.
     */
    private static WatermarkCameraCallback sWatermarkCameraCallback;

    public static void setCameraParams(CameraParams cameraParams) {
        sCameraParams = cameraParams;
    }

    public static void setWatermarkCameraCallback(WatermarkCameraCallback watermarkCameraCallback) {
        sWatermarkCameraCallback = watermarkCameraCallback;
    }

    /**
     * No parameters travel in the intent; the screen reads only what the static setters stored
     * beforehand.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, WatermarkCameraActivity.class);
        context.startActivity(intent);
    }

    /**
     * Does nothing when no instance has finished its first layout.
     */
    public static void close() {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            sActivityWeakReference.get().finish();
        }
    }

    /**
     * Forwards to the instance, which changes views, so this must be called on the main thread;
     * calls before the first layout finishes are dropped.
     */
    public static void updateSyncState(SyncStateParams sstParams) {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            sActivityWeakReference.get().realUpdateSyncState(sstParams);
        }
    }

    /**
     * After the overlay gets its new content, the container repositions it so placement follows
     * the new size.
     */
    public static void updateWatermarkConfig(WatermarkConfig watermarkConfig) {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            WatermarkCameraActivity context = sActivityWeakReference.get();
            context.watermarkView.setWatermarkConfig(watermarkConfig);
            context.cameraContainer.adjustPosition();
        }
    }

    private CameraContainer cameraContainer;
    private CameraView cameraView;
    private WatermarkView watermarkView;

    private LinearLayout cameraToolbar;
    private ImageView btnClose;
    private IconCheckBox cbFlash;
    private ImageView btnToggleCamera;
    private LinearLayout syncStateLayout;
    private TextView tvSyncState;
    private TextView tvSyncFail;
    private ImageView ivThumbnail;
    private TakeButton btnTake;
    private ImageView btnWatermarkSetting;
    private ImageView btnSync;

    /**
     * Controls switched off together while a capture and save are running; the close button is not
     * in this group, so it stays usable.
     */
    private View[] actionViews;

    /**
     * Resolved lazily by the first storePicture call, not at startup.
     */
    private File storeDirectory;

    /**
     * Non-null while a save is in flight; storePicture uses it as a guard against starting a
     * second save, and onDestroy uses it to cancel.
     */
    private Disposable storeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.translucent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_watermark_camera);
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        setCameraParams(null);
        setWatermarkCameraCallback(null);
        sActivityWeakReference = null;
        // Cancelling the pending save stops its observer from touching views of a destroyed
        // screen.
        if (storeDisposable != null) {
            storeDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The close button also routes here, so both ways out notify the callback before
        // finishing.
        if (sWatermarkCameraCallback != null) {
            sWatermarkCameraCallback.onClose();
        }
        super.onBackPressed();
    }

    private void initView() {
        cameraContainer = findViewById(R.id.camera_container);
        cameraView = findViewById(R.id.camera_view);
        watermarkView = findViewById(R.id.watermark_view);

        cameraToolbar = findViewById(R.id.camera_toolbar);
        btnClose = findViewById(R.id.btn_close);
        cbFlash = findViewById(R.id.cb_flash);
        btnToggleCamera = findViewById(R.id.btn_toggle_camera);

        syncStateLayout = findViewById(R.id.sync_state_layout);
        tvSyncState = findViewById(R.id.tv_sync_state);
        tvSyncFail = findViewById(R.id.tv_sync_fail);
        ivThumbnail = findViewById(R.id.iv_thumbnail);
        btnTake = findViewById(R.id.btn_take);
        btnWatermarkSetting = findViewById(R.id.btn_watermark_setting);
        btnSync = findViewById(R.id.btn_sync);

        actionViews = new View[]{
                cameraContainer,
                cbFlash,
                btnToggleCamera,
                ivThumbnail,
                btnTake,
                btnWatermarkSetting,
                btnSync
        };


        // Posting to the decor view runs after the first layout pass, when view sizes and root
        // window insets hold real values.
        getWindow().getDecorView().post(this::initViewInLayoutFinish);
    }

    private void initViewInLayoutFinish() {
        // Display cutouts exist from API 28. Only the first cutout touching the top edge is used:
        // on a 1080 px wide screen a cutout ending at x=200 gives leftMargin 200, one starting at
        // x=900 gives rightMargin 180, and one straddling the middle changes neither margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    int screenWidth = QMUIDisplayHelper.getScreenWidth(this);
                    for (Rect rect : displayCutout.getBoundingRects()) {
                        if (rect.top == 0) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraToolbar.getLayoutParams();
                            if (rect.right < screenWidth / 2) {
                                layoutParams.leftMargin = rect.right;
                            } else if (rect.left > screenWidth / 2) {
                                layoutParams.rightMargin = screenWidth - rect.left;
                            }
                            cameraToolbar.setLayoutParams(layoutParams);
                            break;
                        }
                    }
                }
            }
        }
        // The ratio is height over width. On a 1080x2000 container, ratio 1.333 gives
        // widthFromHeight 1500 > 1080, so the box becomes 1080x1440; ratio 2.5 gives
        // heightFromWidth 2700 > 2000, so it becomes 800x2000. A ratio of zero or below keeps the
        // full container.
        if (sCameraParams != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
            int containerWidth = cameraContainer.getWidth();
            int containerHeight = cameraContainer.getHeight();
            if (sCameraParams.getRatio() > 0) {
                int widthFromHeight = (int) (cameraContainer.getHeight() / sCameraParams.getRatio());
                int heightFromWidth = (int) (cameraContainer.getWidth() * sCameraParams.getRatio());
                if (widthFromHeight > containerWidth) {
                    layoutParams.width = containerWidth;
                    layoutParams.height = heightFromWidth;
                } else if (heightFromWidth > containerHeight) {
                    layoutParams.width = widthFromHeight;
                    layoutParams.height = containerHeight;
                } else {
                    layoutParams.width = containerWidth;
                    layoutParams.height = containerHeight;
                }
            } else {
                layoutParams.width = containerWidth;
                layoutParams.height = containerHeight;
            }
            cameraContainer.setLayoutParams(layoutParams);
            // Watermark and thumbnail are applied only when supplied; the sync icon falls back to
            // the bundled drawable when its path is empty.
            if (sCameraParams.getWatermarkConfig() != null) {
                watermarkView.setWatermarkConfig(sCameraParams.getWatermarkConfig());
            }
            if (!TextUtils.isEmpty(sCameraParams.getThumbnail())) {
                Glide.with(this)
                        .load(sCameraParams.getThumbnail())
                        .transform(
                                new CenterCrop(),
                                new GlideRoundTransform(this)
                        )
                        .into(ivThumbnail);
            }
            setSyncButtonIconPath(sCameraParams.getSyncButtonIconPath());
        }
        // Published only now, so static updates sent earlier never reach this instance.
        sActivityWeakReference = new WeakReference<>(this);
        // Runs after the container resize, because the picture-size selector reads the camera
        // view's dimensions.
        initCamera();
    }

    private void initCamera() {
        // Picks the size equal to the view's pixel size, otherwise the one with the smallest sum
        // of width and height differences. For a 1080x1440 view, 1200x1600 and 960x1280 both
        // differ by 280, and the strict comparison keeps the first.
        cameraView.setPictureSize(sizes -> {
            int width = cameraView.getWidth();
            int height = cameraView.getHeight();
            Size finalSzie = null;
            int minDiff = Integer.MAX_VALUE;
            int sizeIndex = -1;
            for (int i = 0; i < sizes.size(); ++i) {
                Size size = sizes.get(i);
                if (size.getWidth() == width && size.getHeight() == height) {
                    finalSzie = size;
                    break;
                } else {
                    int diff = Math.abs(size.getWidth() - width) + Math.abs(size.getHeight() - height);
                    if (minDiff > diff) {
                        minDiff = diff;
                        sizeIndex = i;
                    }
                }
            }
            if (finalSzie == null) {
                finalSzie = sizes.get(sizeIndex);
            }
            Timber.d(finalSzie.toString());

            return Collections.singletonList(finalSzie);
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException exception) {
                Timber.e(exception);
                // A failed capture never reaches storePicture, so the controls must be re-enabled
                // here.
                setActionViewsEnable(true);
            }

            @Override
            public void onCameraOpened(CameraOptions options) {
                Timber.d("onCameraOpened");
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);
                Timber.d("onPictureTaken");
                // The JPEG bytes go to storePicture, which decodes, crops and stamps them.
                storePicture(result.getData());
            }
        });
        // Ties camera open and close to this screen's lifecycle.
        cameraView.setLifecycleOwner(this);
    }

    private void initListener() {
        btnClose.setOnClickListener(v -> onBackPressed());
        cbFlash.setOnClickListener(v -> {
            // The handler flips the box itself, then maps its checked state onto the flash mode.
            cbFlash.toggle();
            cameraView.setFlash(cbFlash.isChecked() ? Flash.ON : Flash.OFF);
        });
        btnToggleCamera.setOnClickListener(v -> {
            cameraView.toggleFacing();
            // The front camera gets no flash control and flash is forced off; switching back
            // restores the mode stored in the still-checked box.
            if (cameraView.getFacing() == Facing.FRONT) {
                cbFlash.setVisibility(View.GONE);
                cameraView.setFlash(Flash.OFF);
            } else {
                cbFlash.setVisibility(View.VISIBLE);
                cameraView.setFlash(cbFlash.isChecked() ? Flash.ON : Flash.OFF);
            }
        });
        ivThumbnail.setOnClickListener((v) -> {
            // Clicks are ignored until a thumbnail image has been loaded.
            if (ivThumbnail.getDrawable() == null) return;
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onThumbnailClick();
            }
        });
        btnTake.setOnTakeButtonClickListener(mode -> {
            // Only picture mode captures; controls stay disabled until the save ends or the camera
            // reports an error.
            if (mode == TakeButton.Mode.PICTURE) {
                setActionViewsEnable(false);
                cameraView.takePicture();
            }
        });
        btnWatermarkSetting.setOnClickListener((v) -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onWatermarkSettingClick();
            }
        });
        btnSync.setOnClickListener((v) -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onSyncClick();
            }
        });
        tvSyncFail.setOnClickListener((v) -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onSyncFailClick();
            }
        });
    }

    private void initStoreDirectory() {
        if (sCameraParams != null && !TextUtils.isEmpty(sCameraParams.getStoreDirectory())) {
            storeDirectory = new File(sCameraParams.getStoreDirectory().replace("file://", ""));
            if (storeDirectory.exists() && storeDirectory.isFile()) {
                storeDirectory.delete();
            }
            if (!storeDirectory.exists()) {
                storeDirectory.mkdirs();
            }
        }
        if (storeDirectory == null || !storeDirectory.exists()) {
            storeDirectory = getExternalFilesDir(null);
        }
        if (storeDirectory == null || !storeDirectory.exists()) {
            storeDirectory = getFilesDir();
        }
    }

    /**
     * Each label is shown only when its text is non-empty, and the row holding them is hidden when
     * both are empty.
     */
    private void realUpdateSyncState(SyncStateParams params) {
        setSyncButtonIconPath(params.getSyncButtonIconPath());
        if (!TextUtils.isEmpty(params.getSyncStateText())) {
            tvSyncState.setVisibility(View.VISIBLE);
            tvSyncState.setText(params.getSyncStateText());
        } else {
            tvSyncState.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(params.getSyncFailText())) {
            tvSyncFail.setVisibility(View.VISIBLE);
            tvSyncFail.setText(params.getSyncFailText());
        } else {
            tvSyncFail.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(params.getSyncStateText()) && TextUtils.isEmpty(params.getSyncFailText())) {
            syncStateLayout.setVisibility(View.GONE);
        } else {
            syncStateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setSyncButtonIconPath(String path) {
        if (TextUtils.isEmpty(path)) {
            btnSync.setImageResource(R.drawable.icon_watermark_sync);
        } else {
            // Remote or file paths load asynchronously; the bundled icon replaces them if loading
            // fails.
            Glide.with(this).load(path).error(R.drawable.icon_watermark_sync).into(btnSync);
        }
    }

    private void storePicture(byte[] data) {
        if (storeDirectory == null) {
            initStoreDirectory();
        }
        // A save already in progress makes this capture's bytes get dropped.
        if (storeDisposable != null) {
            return;
        }
        // Width and height are swapped in landscape, giving the crop box in the axes of the
        // decoded picture; the watermark maths below uses the same values.
        int targetWidth = cameraContainer.isLandscape() ? cameraContainer.getHeight() : cameraContainer.getWidth();
        int targetHeight = cameraContainer.isLandscape() ? cameraContainer.getWidth() : cameraContainer.getHeight();

        Observable.just(data)
                .map((bytes) -> {
                    Timber.d("pictureSize: %s", cameraView.getPictureSize());
                    long time = System.currentTimeMillis();
                    Bitmap headBitmap = Glide.with(this)
                            .asBitmap()
                            .load(bytes)
                            .submit(SIZE_ORIGINAL, SIZE_ORIGINAL)
                            .get();
                    // The smaller ratio makes the scaled target box fit inside the photo. A
                    // 3024x4032 photo with a 1080x1920 target gives ratios 2.8 and 2.1, so scale
                    // 2.1 and a 2268x4032 output.
                    float scale = Math.min(headBitmap.getWidth() * 1.0f / targetWidth, headBitmap.getHeight() * 1.0f / targetHeight);
                    int finalWidth = (int) (targetWidth * scale);
                    int finalHeight = (int) (targetHeight * scale);
                    Bitmap finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalBitmap);

                    Timber.d("picture bitmap width: %s, height: %s", headBitmap.getWidth(), headBitmap.getHeight());
                    Timber.d("dst bitmap width: %s, height: %s", finalBitmap.getWidth(), finalBitmap.getHeight());

                    // Centres the crop: in that example left is (3024-2268)/2 = 378 and top is 0,
                    // so the source rect has the output's size and is drawn 1:1.
                    int left = Math.max(headBitmap.getWidth() - finalBitmap.getWidth(), 0) / 2;
                    int top = Math.max(headBitmap.getHeight() - finalBitmap.getHeight(), 0) / 2;
                    Rect src = new Rect(left, top, headBitmap.getWidth() - left, headBitmap.getHeight() - top);
                    Rect dst = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                    // Front-camera shots are flipped horizontally about the canvas centre.
                    if (cameraView.getFacing() == Facing.FRONT) {
                        canvas.save();
                        Matrix mirrorMatrix = new Matrix();
                        mirrorMatrix.postScale(-1, 1, canvas.getWidth() / 2F, canvas.getHeight() / 2F);
                        canvas.setMatrix(mirrorMatrix);
                        canvas.drawBitmap(headBitmap, src, dst, null);
                        canvas.restore();
                    } else {
                        canvas.drawBitmap(headBitmap, src, dst, null);
                    }
                    // The source bitmap is freed as soon as it is drawn, to limit peak memory for
                    // full-size photos.
                    headBitmap.recycle();

                    // The overlay is drawn only when it has content, into a bitmap scaled by the
                    // same factor so it matches the photo's resolution.
                    if (watermarkView.getChildCount() > 0) {
                        Bitmap watermarkBitmap = Bitmap.createBitmap((int) (watermarkView.getWidth() * scale), (int) (watermarkView.getHeight() * scale), Bitmap.Config.ARGB_8888);
                        Canvas watermarkCanvas = new Canvas(watermarkBitmap);
                        watermarkCanvas.scale(scale, scale);
                        watermarkView.draw(watermarkCanvas);

                        Matrix matrix = new Matrix();
                        float watermarkTranslateX = watermarkView.getTranslationX();
                        float watermarkTranslateY = watermarkView.getTranslationY();
                        // Half the difference between the overlay's width and height; the 90 and
                        // 270 cases use it because there the overlay's axes are swapped relative
                        // to the photo.
                        float wh = (watermarkView.getWidth() - watermarkView.getHeight()) / 2F;
                        float widthDiff = targetWidth - watermarkView.getWidth();
                        float heightDiff = targetHeight - watermarkView.getHeight();

                        // Place the watermark according to the container orientation
                        switch (cameraContainer.getOrientation()) {
                            // At 0 the y position is measured from the bottom: target height 1440,
                            // overlay height 200 and translationY -40 give y = 1160 * scale. Any
                            // other orientation value leaves the matrix as identity, putting the
                            // watermark at the top-left.
                            case 0:
                                matrix.postTranslate(watermarkTranslateX * scale, (watermarkTranslateY + heightDiff) * scale);
                                break;
                            case 90:
                                matrix.postTranslate((-watermarkTranslateY - wh) * scale, (watermarkTranslateX + wh) * scale);
                                break;
                            case 180:
                                matrix.postTranslate((widthDiff - watermarkTranslateX) * scale, -watermarkTranslateY * scale);
                                break;
                            case 270:
                                matrix.postTranslate((widthDiff + watermarkTranslateY + wh) * scale, (heightDiff - watermarkTranslateX - wh) * scale);
                                break;
                        }
                        canvas.drawBitmap(watermarkBitmap, matrix, null);
                        watermarkBitmap.recycle();
                    }

                    // 保存图片
                    File resultFile = new File(storeDirectory, UUID.randomUUID().toString() + ".jpg");
                    // The random UUID name prevents collisions between shots. The stream is closed
                    // even if compress throws, and the exception then reaches onError.
                    try (FileOutputStream outputStream = new FileOutputStream(resultFile)) {
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                    finalBitmap.recycle();
                    Timber.d("storePicture time: %s", System.currentTimeMillis() - time);

                    return resultFile;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the disposable at subscription, so the guard in storePicture is
                        // set before any work starts.
                        storeDisposable = d;
                    }

                    @Override
                    public void onNext(File file) {
                        // The thumbnail and callback are updated only when the file really exists.
                        if (file.exists()) {
                            Glide.with(WatermarkCameraActivity.this)
                                    .load(file)
                                    .transform(
                                            new CenterCrop(),
                                            new GlideRoundTransform(WatermarkCameraActivity.this)
                                    )
                                    .into(ivThumbnail);
                            if (sWatermarkCameraCallback != null) {
                                sWatermarkCameraCallback.onTakePicture(file.getAbsolutePath());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        storeDisposable = null;
                        setActionViewsEnable(true);
                    }

                    @Override
                    public void onComplete() {
                        storeDisposable = null;
                        setActionViewsEnable(true);
                    }
                });
    }

    /**
     * Applies the same enabled state to all controls in the capture group.
     */
    private void setActionViewsEnable(boolean enable) {
        for (View actionView : actionViews) {
            actionView.setEnabled(enable);
        }
    }
}
