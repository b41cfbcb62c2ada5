/*
 * Opens the camera only when the preview surface exists and the activity is resumed, then asks for
 * one preview frame at a time. Each frame is decoded on the "zxing-decode" HandlerThread, and the
 * outcome is posted back to the main thread. A miss requests the next frame; a hit goes to
 * handleDecode, which sets done so that neither the camera nor the frame loop starts again. The
 * reader is configured once in onCreate from the scan mode and is reset after every attempt.
 */
package com.zalrevio.app.zxing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zalrevio.app.zxing.decoding.DecodeFormatManager;
import com.zalrevio.libqrcode.ScanView;
import com.zalrevio.weizhushou.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Camera scan screen. Preview frames are decoded one at a time on a worker thread inside the
 * overlay's frame. Started with "scanMode" (0 QR / 2D codes, 1 barcodes) or for a result, it
 * returns the text as extra "result"; otherwise the app opens it (web page, login, or text).
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_SCAN_MODE = "scanMode";
    public static final String EXTRA_RESULT = "result";

    /**
     * Used only through decode, which onPreviewFrame runs on the decode thread, so attempts never
     * overlap.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private ScanView scanView;
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Set by the first result; it keeps openCamera and the frame loop from restarting, for example
     * in a later onResume.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_scan_frame);
        scanView = findViewById(R.id.zxing_scan_view);
        SurfaceView preview = findViewById(R.id.zxing_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.zxing_back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        // A missing extra gives -1, which passes both checks and enables every group. Mode 0 gives
        // QR and Data Matrix only, mode 1 gives 1D barcodes only, and any other value gives all of
        // them.
        int scanMode = getIntent().getIntExtra(EXTRA_SCAN_MODE, -1);
        if (scanMode != 1) {
            formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
            formats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
        }
        if (scanMode != 0) {
            formats.addAll(DecodeFormatManager.ONE_D_FORMATS);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);

        decodeThread = new HandlerThread("zxing-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // holder is set only while the surface exists. On first launch onResume comes before
        // surfaceCreated, so surfaceCreated opens the camera instead.
        if (holder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decode looper; decode tasks that have not run yet are dropped.
        decodeThread.quit();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing holder keeps onResume from opening the camera with no surface to draw on.
        this.holder = null;
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null || done) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new IllegalStateException("no camera");
            }
            // In portrait the preview is turned 90 degrees for display; the frames themselves are
            // rotated separately in decode.
            camera.setDisplayOrientation(isPortrait() ? 90 : 0);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // A one-shot callback delivers a single frame, and the next one is requested only
            // after a failed decode, so at most one frame is in flight.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Timber.e(e);
            // Also frees a camera that opened but then failed while being set up.
            releaseCamera();
            Toast.makeText(this, R.string.medio_camera_unavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The size is read before posting, because the decode task needs the frame's width and
        // height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(() -> {
            final String text = decode(data, width, height);
            mainHandler.post(() -> {
                if (text != null) {
                    handleDecode(text);
                } else if (this.camera != null && !done) {
                    this.camera.setOneShotPreviewCallback(this);
                }
            });
        });
    }

    /**
     * Decodes the part of a camera frame (NV21, landscape) that lies inside the scan frame.
     */
    public String decode(byte[] yuv, int width, int height) {
        byte[] data = yuv;
        if (isPortrait()) {
            // Rotates the luminance plane a quarter turn: source pixel (x, y) lands in row x,
            // column height-1-y of a height-wide image. For a 4×2 frame, (0,0) goes to index 1 and
            // (3,1) to index 6. Only the first width*height bytes are copied.
            data = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data[x * height + height - y - 1] = yuv[x + y * width];
                }
            }
            // Swaps the dimensions so that the crop and the luminance source see the rotated
            // image.
            int t = width;
            width = height;
            height = t;
        }
        // The crop rectangle is taken in the coordinates of the frame after any rotation.
        Rect area = scanView.getScanAreaRect(width, height);
        return decode(new PlanarYUVLuminanceSource(data, width, height,
                area.left, area.top, area.width(), area.height(), false));
    }

    public String decode(LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, which makes onPreviewFrame request the
            // next frame.
            return null;
        } finally {
            // Reset in finally, so that no reader state carries over to the next frame after
            // either a hit or a miss.
            reader.reset();
        }
    }

    /**
     * Hands a decoded text back to the caller, or lets the app open it.
     */
    public void handleDecode(String text) {
        if (done) {
            return;
        }
        // Set before any other work, so a second result arriving later is ignored.
        done = true;
        releaseCamera();
        // Callers that passed a scan mode, or that started the activity for a result, get the text
        // back. A plain launch routes the text through QRCodeResultHandler to QRCodeUtil, using
        // this activity as the context.
        if (getIntent().hasExtra(EXTRA_SCAN_MODE) || getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        } else {
            new QRCodeResultHandler(this, new QRCodeResultHandler.QRHandlerCallback() {
                @Override
                public void handleUrl(Context context, String result) {
                    QRCodeUtil.handleUrl(ScanActivity.this, result);
                }

                @Override
                public void handleLogin(Context context, String result) {
                    QRCodeUtil.handleLogin(ScanActivity.this, result);
                }

                @Override
                public void handleText(Context context, String result) {
                    QRCodeUtil.handleText(ScanActivity.this, result);
                }
            }).handleResult(text);
        }
        // The activity finishes in both branches.
        finish();
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
