/*
 * Runs a minimal photo screen. The preview surface's lifecycle and the activity's resume and pause
 * decide together when the camera is opened and released. The camera opens only once a surface
 * exists, either from surfaceCreated or from onResume when the surface survived a pause. It is
 * released on pause or when the surface goes away. The shutter takes one JPEG, saves it in the
 * cache folder and finishes with its path, while the close button returns RESULT_CANCELED with no
 * data.
 */
package com.zalrevio.library_medio.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevio.weizhushou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The app's own photo screen: back-camera preview and a shutter. The photo is written as JPEG
 * into the cache folder and returned as "take_result" JSON {"type": "image", "path": ...}.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Null whenever no camera is open; openCamera and releaseCamera both check it, so repeated
     * calls do nothing extra.
     */
    private Camera camera;
    /**
     * Non-null only while the preview surface exists; onResume uses it to reopen the camera.
     */
    private SurfaceHolder holder;
    /**
     * Ignores further shutter presses while a capture is in progress.
     */
    private boolean taking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medio_take_photo);
        SurfaceView preview = findViewById(R.id.medio_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.medio_close).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.medio_shutter).setOnClickListener(v -> takePicture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start the surface is not ready yet, so surfaceCreated opens the camera instead.
        if (holder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause lets other apps use the camera while this screen is
        // hidden.
        releaseCamera();
        super.onPause();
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
        this.holder = null;
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            // Turns the back camera's landscape image upright for a portrait screen; this rotates
            // only the preview, and the saved JPEG keeps the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Timber.e(e);
            Toast.makeText(this, R.string.medio_camera_unavailable, Toast.LENGTH_SHORT).show();
            // A failure part-way through releases the camera, so a later resume can try again.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void takePicture() {
        if (camera == null || taking) {
            return;
        }
        taking = true;
        camera.takePicture(null, null, (data, cam) -> {
            // Cleared first so the shutter works again if saving fails and the preview restarts.
            taking = false;
            try {
                // The timestamp in the name keeps earlier photos from being overwritten.
                File file = new File(getCacheDir(), "take_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                JSONObject result = new JSONObject().put("type", "image").put("path", file.getPath());
                setResult(RESULT_OK, new Intent().putExtra("take_result", result.toString()));
                finish();
            } catch (IOException | JSONException e) {
                Timber.e(e);
                Toast.makeText(this, R.string.medio_save_failed, Toast.LENGTH_SHORT).show();
                // The preview stops after takePicture, so it is restarted to let the user try
                // again.
                cam.startPreview();
            }
        });
    }
}
