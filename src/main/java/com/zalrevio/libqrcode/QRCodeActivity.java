/*
 * A full-screen camera scanner that decodes barcodes from preview frames and returns the text to
 * the caller as the activity result. onCreate reads a QRCodeConfig, or a default one when the
 * extra is absent, then binds the views, registers the camera callbacks, wires the buttons, and
 * finally builds the ZXing reader from the config's decode type. Each frame goes to
 * Utils.processFrame with the scan view and the reader, and a non-null string finishes with
 * RESULT_OK and EXTRA_RESULT. A camera error or the unable-to-scan button finishes with
 * RESULT_FAIL, and back finishes with RESULT_CANCELED.
 */
package com.zalrevio.libqrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.zalrevio.libqrcode.bean.QRCodeConfig;
import com.zalrevio.libqrcode.utils.Utils;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRCodeActivity extends AppCompatActivity {

    private static final String TAG = "QRCodeActivity";


    //输入参数
    public static final String EXTRA_CONFIG = "extra_config";
    //调用返回
    public static final String EXTRA_RESULT = "extra_result";


    /**
     * The request code handed to the starter, so callers can match the returned result against it.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Kept apart from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a failed scan
     * from a success or a cancel.
     */
    public static final int RESULT_FAIL = -2;

    private CameraView cameraView;
    private ScanView scanView;
    private ImageView btnBack;
    private TextView tvTitle;
    private TextView tvHint;
    private FrameLayout swLight;
    private TextView btnUnable;
    private CheckBox cbLight;
    /**
     * Assigned by setupReader, the last step of onCreate, after the frame processor that reads
     * this field has been registered.
     */
    private MultiFormatReader multiFormatReader;

    private QRCodeConfig qrCodeConfig;


    /**
     * Starting is delegated to the QRCodeStater, which receives the intent and REQUEST_CODE. The
     * config is read back with getParcelableExtra.
     */
    public static void start(Context context, QRCodeConfig config, QRCodeStater stater) {
        Intent intent = new Intent(context, QRCodeActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        stater.execute(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_qrcode);

        // setNavigationBarColor exists only from API 21, so older devices keep their default bar
        // color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        qrCodeConfig = getIntent().getParcelableExtra(EXTRA_CONFIG);

        // With a missing or unreadable extra, a default config takes its place, so later code
        // reads qrCodeConfig without null checks.
        if (qrCodeConfig == null) {
            qrCodeConfig = new QRCodeConfig();
        }

        initView();
        initCamera();
        initListener();
        setupReader();
    }


    private void initView() {
        cameraView = findViewById(R.id.camera_view);
        scanView = findViewById(R.id.scan_view);
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tv_hint);

        swLight = findViewById(R.id.sw_light);
        btnUnable = findViewById(R.id.btn_unable);
        cbLight = findViewById(R.id.cb_light);

        // Queued on the scan view, so the config values are applied after onCreate returns, on the
        // main thread.
        scanView.post(new Runnable() {
            @Override
            public void run() {
                tvTitle.setText(qrCodeConfig.getNavTitle());
                tvHint.setText(qrCodeConfig.getTip());
                btnUnable.setVisibility(qrCodeConfig.isUnableScanShow() ? View.VISIBLE : View.GONE);
                swLight.setVisibility(qrCodeConfig.isFlashSwitchShow() ? View.VISIBLE : View.GONE);
                scanView.setGridColor(qrCodeConfig.getGridColor());
                scanView.setCornerColor(qrCodeConfig.getCornerColor());
            }
        });
    }

    private void initCamera() {
        // Verbose camera logging is switched on for every scan.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Binding to this activity's lifecycle lets CameraView open and close the camera along
        // with the activity.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException exception) {
                Log.e(TAG, "onCameraError: ", exception);
                Intent data = new Intent();
                // The exception's text becomes the result payload under RESULT_FAIL.
                data.putExtra(EXTRA_RESULT, exception.toString());
                setResult(RESULT_FAIL, data);
                finish();
            }
        });
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                // A null result means nothing was decoded in this frame and scanning continues.
                // The first non-null string ends the activity.
                String res = Utils.processFrame(frame, scanView, multiFormatReader);
                if (res != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_RESULT, res);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    private void initListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        swLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox holds the torch state: once checked, the flash is set to TORCH, and
                // once unchecked, to OFF.
                cbLight.toggle();
                cameraView.setFlash(cbLight.isChecked() ? Flash.TORCH : Flash.OFF);
            }
        });

        btnUnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the camera-error path, no EXTRA_RESULT is attached here.
                setResult(RESULT_FAIL);
                finish();
            }
        });

        // Queued after the layout pass has given the scan view its frame. The hint's bottom sits
        // 18dp above the frame top, the unable button 18dp below its bottom, and the light switch
        // 80dp below it. For example, at density 3 with frame top 600px and hint height 40px, the
        // hint moves to 600 - 54 - 40 = 506px.
        scanView.post(new Runnable() {
            @Override
            public void run() {
                Rect frameRect = scanView.getScanFrame();
                tvHint.setTranslationY(frameRect.top - Utils.dp2px(QRCodeActivity.this, 18) - tvHint.getMeasuredHeight());
                btnUnable.setTranslationY(frameRect.bottom + Utils.dp2px(QRCodeActivity.this, 18));
                swLight.setTranslationY(frameRect.bottom + Utils.dp2px(QRCodeActivity.this, 80));
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any non-zero entry, meaning not granted, makes grant false, so [0, -1] denies. An empty
        // grantResults array leaves grant true.
        boolean grant = true;
        for (int res : grantResults) {
            if (!grant || res != 0) {
                grant = false;
            }
        }
        if (grant) {
            // The camera is opened only when permission was granted and it is not already open. A
            // denial shows a toast instead.
            if (!cameraView.isOpened()) {
                cameraView.open();
            }
        } else {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * 初始化识别库
     */
    private void setupReader() {
        List<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
        // "qr" selects the 2D formats, "bar" the 1D formats, and any other value every format
        // ZXing defines.
        switch (qrCodeConfig.getDecodeType()) {
            case "qr":

                decodeFormats.add(BarcodeFormat.DATA_MATRIX);
                decodeFormats.add(BarcodeFormat.MAXICODE);
                decodeFormats.add(BarcodeFormat.PDF_417);
                decodeFormats.add(BarcodeFormat.QR_CODE);

                break;
            case "bar":

                decodeFormats.add(BarcodeFormat.CODABAR);
                decodeFormats.add(BarcodeFormat.CODE_39);
                decodeFormats.add(BarcodeFormat.CODE_128);
                decodeFormats.add(BarcodeFormat.CODE_93);
                decodeFormats.add(BarcodeFormat.EAN_8);
                decodeFormats.add(BarcodeFormat.EAN_13);
                decodeFormats.add(BarcodeFormat.ITF);
                decodeFormats.add(BarcodeFormat.UPC_A);
                decodeFormats.add(BarcodeFormat.UPC_E);

                break;
            default:
                decodeFormats.addAll(Arrays.asList(BarcodeFormat.values()));
                break;
        }


        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // TRY_HARDER asks ZXing to spend more time on each frame for better accuracy, and the
        // character set hint decodes text as UTF-8.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }
}
