/*
 * Static helpers for a QR code library. generateQRCode encodes text with ZXing into a
 * black-and-white bitmap, can overlay a logo read from disk or downloaded over HTTP through
 * addLogoToQRCode, and writes the result as a JPEG; getAbsolutePath normalises both paths first.
 * processFrame turns a camera frame's luminance plane when the display is portrait, crops it to
 * the scan view's area and tries two binarizers in turn. The remaining helpers adjust the status
 * bar and convert dp to pixels.
 */
package com.zalrevio.libqrcode.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.libqrcode.ScanView;
import com.zalrevio.libqrcode.bean.QRCodeGenerateConfig;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

import okhttp3.Response;

public class Utils {
    /**
     * 将状态栏设置为透明
     *
     * @param activity
     */
    public static void makeStatusBarTransparent(Activity activity) {
        // Runs only from API 21, where setStatusBarColor exists. Clearing the translucent flag and
        // adding the system-bar-background flag let the colour apply. Layout stable and fullscreen
        // are OR-ed onto the current visibility, so content extends under the bar and the other
        // bits are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.clearFlags(flagTranslucentStatus);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            int flagLayoutStable = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            int flagLayoutFullscreen = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUiVisibility |= flagLayoutStable | flagLayoutFullscreen;
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The result is truncated, not rounded: at density 1.5, 10dp gives 15 and 0.9dp gives 1, since
     * 1.35 is cut down.
     */
    public static int dp2px(Context context, float val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Compares the default display's current size, so a square display counts as landscape; with
     * no WindowManager the frame is treated as portrait.
     */
    private static boolean isPortrait(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point outSize = new Point();
            wm.getDefaultDisplay().getSize(outSize);
            int width = outSize.x;
            int height = outSize.y;
            return height > width;
        }
        return true;
    }

    private static String getAbsolutePath(String filePath) {
        String r = filePath;
        if (!TextUtils.isEmpty(filePath)) {
            if (r.startsWith("file://")) {
                r = Uri.parse(r).getPath();
            }
        }
        return r;
    }

    private static Bitmap addLogoToQRCode(Bitmap src, Bitmap logo) {
        if (src == null || logo == null) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        // The logo is scaled so its width is one fifth of the code's width: a 500px code with a
        // 200px logo gives 500 / 5 / 200 = 0.5, and height uses the same factor.
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre keeps the centred logo centred: in that example it is drawn
            // horizontally at 150..350 and ends at 200..300.
            canvas.scale(scaleFactor, scaleFactor, srcWidth >> 1, srcHeight >> 1);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) >> 1, (srcHeight - logoHeight) >> 1, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Content, size and output path come from config; the method returns true once the JPEG is
     * written and lets encode and file errors propagate. An http logo is downloaded synchronously,
     * so the call must run off the main thread.
     */
    public static boolean generateQRCode(final QRCodeGenerateConfig config) throws Exception {
        String generatePath = getAbsolutePath(config.getGeneratePath());
        QRCodeGenerateConfig.Options options = config.getOptions();
        int width = options.getWidth();
        int height = options.getHeight();

        String logoPath = options.getLogoPath();
        String absoluteLogoPath = getAbsolutePath(logoPath);

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // H is the highest ZXing correction level, which leaves the most redundancy for the
        // modules the logo hides.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 0);  // 默认外边留空， 需要设为0
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = writer.encode(config.getContent(), BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        // Each set module becomes opaque black and every other pixel opaque white, stored
        // row-major at y * width + x to match setPixels with stride width.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // logo
        Bitmap logo = null;
        // A logo path starting with http is fetched with a blocking OkGo request and saved to a
        // file; any other path is read from disk. Failures are only printed, and the code is then
        // written without a logo.
        if (!TextUtils.isEmpty(absoluteLogoPath)) {
            try {
                File file;
                if (absoluteLogoPath.startsWith("http")) {
                    Response response = OkGo.<File>get(absoluteLogoPath).execute();
                    FileConvert convert = new FileConvert();
                    file = convert.convertResponse(response);
                } else {
                    file = new File(absoluteLogoPath);
                }
                if (file != null) {
                    logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (logo != null) {
            Bitmap newBitmap = addLogoToQRCode(bitmap, logo);
            bitmap.recycle();
            logo.recycle();
            bitmap = newBitmap;
        }

        File file = new File(generatePath);
        // Any existing file at the path is removed first, and the stream is closed even if
        // compressing fails.
        file.delete();
        FileOutputStream out = new FileOutputStream(generatePath);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
        } finally {
            out.close();
        }
        bitmap.recycle();

        return true;
    }

    /**
     * Returns the decoded text, or null when the frame has no data or size, nothing is found, or
     * decoding throws. The reader is reset in every case, so state from decodeWithState does not
     * reach the next frame.
     */
    public static String processFrame(Frame frame, ScanView scanView, MultiFormatReader multiFormatReader) {
        byte[] data = frame.getData();
        Size size = frame.getSize();
        if (data == null || size == null) {
            return null;
        }

        int width = size.getWidth();
        int height = size.getHeight();
        byte[] rawData;
        // In portrait the luminance plane is turned 90 degrees clockwise. With width 4 and height
        // 3, pixel (0,0) goes to 0 * 3 + 3 - 0 - 1 = 2, the top-right of the new 3-wide image.
        // Only the first width * height bytes are filled, and the rest of rawData stays zero.
        if (isPortrait(scanView.getContext())) {
            rawData = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rawData[x * height + height - y - 1] = data[x + y * width];
                }
            }
            // Width and height are swapped to describe the turned image, and the scan rectangle is
            // then requested in these dimensions.
            width = size.getHeight();
            height = size.getWidth();
        } else {
            rawData = data;
        }

        Result rawResult = null;
        try {
            Rect rect = scanView.getScanAreaRect(width, height);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rawData,
                    width, height, rect.left, rect.top, rect.width(), rect.height(), false);
            // GlobalHistogramBinarizer is tried first; its failure is swallowed so the
            // HybridBinarizer pass can run on the same cropped source.
            BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (Exception e) {
                // 未识别到时继续尝试 HybridBinarizer
            }

            if (rawResult == null) {
                // GlobalHistogramBinarizer 未识别到时改用 HybridBinarizer 互补
                bitmap = new BinaryBitmap(new HybridBinarizer(source));
                // If this second pass throws, the outer handler catches and prints the exception,
                // and rawResult stays null.
                rawResult = multiFormatReader.decodeWithState(bitmap);
                if (rawResult != null) {
                    Log.d("processFrame", "GlobalHistogramBinarizer 没识别到，HybridBinarizer 能识别到");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            multiFormatReader.reset();
        }

        if (rawResult == null || rawResult.getText() == null) {
            return null;
        }

        Log.d("processFrame", "rawResult.getText() = " + rawResult.getText());
        return rawResult.getText();
    }
}
