/*
 * Checks the media features end to end: QR scanning from the plus menu and from page plugins, the
 * avatar viewer, screenshot graffiti, the media previewer, the sign pad, the watermark camera and
 * file preview. Camera input is made by encoding text with ZXing into an NV21 frame. The frame
 * reaches the scanner through the shadow camera's preview callback, or reaches CameraView's
 * processors and listeners through reflection. Plugin calls go through WebJobs.call on a page from
 * WebJobs.webPage. When a plugin starts an activity for a result, the test launches that activity
 * from the recorded intent and hands its result back with receiveResult. Graphics run natively, so
 * bitmaps hold real pixels.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.jarlen.photoedit.scrawl.DrawingBoardView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameManager;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.zalrevio.app.zxing.QRScanResultActivity;
import com.zalrevio.app.zxing.ScanActivity;
import com.zalrevio.libqrcode.QRCodeActivity;
import com.zalrevio.mobileplatform.activity.ImageActivity;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.file.activity.FileReaderPreActivity;
import com.zalrevio.mobileplatform.file.util.FileReaderHelper;
import com.zalrevio.mobileplatform.graffiti.activity.GraffitiActivity;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.fragment.WorkListV3Fragment;
import com.zalrevio.plugin.signpad.SignPadActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.watermarkcamera.WatermarkCameraActivity;
import com.zalrevio.watermarkcamera.WatermarkCameraCallback;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.YzsCamera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
/** Media, camera, QR and file jobs, and the media plugins of a running page. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {

    /**
     * Runs after every test, passed or failed.
     */
    @After
    public void tearDown() {
        WebJobs.forgetLogin();
    }

    private static void grant(String... permissions) {
        // Grants the permissions to the application shadow, so the app's runtime permission checks
        // see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Shows the code of TEXT to the scanner's camera: the surface appears, the camera sends one preview frame (NV21). */
    static void showCode(ScanActivity scan, String text) throws Exception {
        // Every callback registered on the preview holder is told the surface was created, as a
        // device would when the preview appears.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.zxing_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // The private camera field is read through reflection so the frame can be sized to the
        // preview size the scanner chose.
        Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
        // Polls every 50 ms for up to 5000 ms until the scanner finishes. It returns either way,
        // so callers check the result themselves.
        for (long end = System.currentTimeMillis() + 5000; !scan.isFinishing() && System.currentTimeMillis() < end; ) Host.idle(50);
    }

    /** A camera frame (NV21, white) with the QR code of TEXT in its middle. */
    static byte[] nv21(String text, int w, int h) throws Exception {
        // For example, with w=640 and h=480: side=240 and the buffer holds 460800 bytes, 307200
        // for the Y plane and 153600 for chroma. Filling with 0xff makes the image white. Each
        // dark module sets one Y byte to 0 at (y+120)*640 + x+200, so the code is centred and the
        // chroma bytes stay untouched.
        int side = Math.min(w, h) / 2;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // The UTF-8 hint keeps non-ASCII text such as the Chinese samples intact.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (m.get(x, y)) frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
        return frame;
    }

    /**
     * Clicks the right header button of the work list fragment, then menu_scan in the newest popup
     * window. It expects ScanActivity to open within 3000 ms.
     */
    static ScanActivity openScannerFromPlusMenu(MainActivity main) {
        for (Fragment fr : main.getSupportFragmentManager().getFragments())
            if (fr instanceof WorkListV3Fragment) fr.getView().findViewById(R.id.layout_right_two).performClick();
        Host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_scan).performClick();
        Activity scan = Host.follow(main, 3000);
        assertTrue(String.valueOf(scan), scan instanceof ScanActivity);
        return (ScanActivity) scan;
    }

    @Test
    public void job54_scanFromThePlusMenuShowsTextAndOpensUrls() throws Exception {
        grant(Manifest.permission.CAMERA);
        MainActivity main = LoggedIn.as("zhangsan");
        ScanActivity scan = openScannerFromPlusMenu(main);
        // Plain text must open the result page showing that text.
        showCode(scan, "会议室 A-301");
        Activity result = Host.follow(scan, 3000);
        assertTrue(String.valueOf(result), result instanceof QRScanResultActivity);
        assertEquals("会议室 A-301", ((TextView) result.findViewById(R.id.string_content)).getText().toString());

        String url = BackendServer.start().baseUrl() + "/h5/notice/index.html";
        scan = openScannerFromPlusMenu(main);
        showCode(scan, url);
        // A URL code must start WebAppActivity from the scanner, with a url extra beginning with
        // the scanned URL; anything may follow it.
        Intent web = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(url));
    }

    @Test
    public void job54_scannerWithoutCameraPermissionDoesNotOpen() throws Exception {
        // Camera permission is denied before login. After the scan item is clicked, every intent
        // main started is drained, and none may name ScanActivity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = LoggedIn.as("zhangsan");
        for (Fragment fr : main.getSupportFragmentManager().getFragments())
            if (fr instanceof WorkListV3Fragment) fr.getView().findViewById(R.id.layout_right_two).performClick();
        Host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_scan).performClick();
        Host.idle(500);
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(next), String.valueOf(next.getComponent()).contains("ScanActivity"));
    }

    @Test
    public void job55_colleagueAvatarOpensFullScreenAndATapCloses() throws Exception {
        Activity detail = ContactJobsTest.openColleague(LoggedIn.as("zhangsan"), "研发部", "移动开发组", "李四");
        detail.findViewById(R.id.avatarBg).performClick();
        Activity image = Host.follow(detail, 3000);
        assertTrue(String.valueOf(image), image instanceof ImageActivity);
        // The viewer must get the colleague's avatar URL. The loop waits up to 8000 ms for the
        // image to load before a tap in the middle must close the viewer.
        assertTrue(image.getIntent().getStringExtra("remoteUrl").endsWith("/images/avatar/1002.png"));
        ImageView photo = image.findViewById(R.id.image);
        for (long end = System.currentTimeMillis() + 8000; photo.getDrawable() == null && System.currentTimeMillis() < end; ) Views.settle(200);
        assertNotNull(photo.getDrawable());
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        Views.settle(600);
        assertTrue(image.isFinishing());
    }

    static void tap(View v, float x, float y) {
        // Both events share down time t, and the up comes 50 ms later at the same point, so the
        // view sees a single tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Draws a diagonal from (0.2w, 0.3h) in ten moves of +0.06w and +0.04h, 20 ms apart. The tenth
     * move reaches (0.8w, 0.7h), the same point as the up at 240 ms. A view that was never laid
     * out gets every point at (0, 0).
     */
    static void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.3f, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.2f + 0.06f * i), h * (0.3f + 0.04f * i), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * 0.8f, h * 0.7f, 0));
    }

    @Test
    public void job56_screenshotIsAnnotatedAndSaved() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // The screenshot's localResourceId is passed to graffiti along with the label for the
        // right button. The reply r is read only after the graffiti result has been handed back.
        String shot = new JSONObject(WebJobs.call(web, "MScreenShot", "screenShot").msg()).getString("localResourceId");
        WebJobs.Reply r = WebJobs.call(web, "MScreenShot", "graffiti", new JSONObject().put("url", shot).put("rightBtn", "发送"));
        ShadowActivity.IntentForResult req = shadowOf(web).getNextStartedActivityForResult();
        GraffitiActivity graffiti = Host.launch(GraffitiActivity.class, req.intent);
        assertEquals("发送", LoggedIn.texts(graffiti.findViewById(R.id.layout_right_two)).replace("|", ""));
        DrawingBoardView board = graffiti.findViewById(R.id.drawView);
        // Waits up to 8000 ms for the board to be ready, since a stroke drawn earlier would not be
        // recorded.
        for (long end = System.currentTimeMillis() + 8000; !board.isReady() && System.currentTimeMillis() < end; ) Views.settle(200);
        stroke(board);
        graffiti.findViewById(R.id.layout_right_two).performClick();
        assertTrue(graffiti.isFinishing());
        shadowOf(web).receiveResult(req.intent, shadowOf(graffiti).getResultCode(), shadowOf(graffiti).getResultIntent());
        String saved = new JSONObject(r.msg()).getString("localResourceId");
        // The annotated image must be saved under a new id and not overwrite the screenshot, and
        // its file must be non-empty.
        assertFalse(saved.equals(shot));
        assertTrue(new File(CameraLauncher.localIdToPath(saved)).length() > 0);
    }

    @Test
    public void job73_screenShotSavesThePageAndGraffitiChecksItsImage() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // The screenshot is taken with a watermark. Graffiti must answer code -1 when no url is
        // given, and -2 when the url names a file that does not exist, here the screenshot path
        // with ".gone" appended.
        WebJobs.Reply shot = WebJobs.call(web, "MScreenShot", "screenShot", new JSONObject().put("watermark", true));
        assertTrue(shot.msg(), shot.ok());
        File png = new File(CameraLauncher.localIdToPath(new JSONObject(shot.msg()).getString("localResourceId")));
        assertTrue(png.getPath(), png.length() > 0);
        WebJobs.Reply none = WebJobs.call(web, "MScreenShot", "graffiti", new JSONObject());
        assertEquals(-1, new JSONObject(none.msg()).getInt("code"));
        WebJobs.Reply gone = WebJobs.call(web, "MScreenShot", "graffiti", new JSONObject().put("url", CameraLauncher.pathToLocalId(png.getPath() + ".gone")));
        assertEquals(-2, new JSONObject(gone.msg()).getInt("code"));
    }

    @Test
    public void job75_scanFromJsReturnsTheCodeText() throws Exception {
        grant(Manifest.permission.CAMERA);
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // scanMode 5 is refused with code -1 before any activity opens. scanMode 0 starts
        // ScanActivity for a result, and the code text comes back in "data".
        assertEquals(-1, new JSONObject(WebJobs.call(web, "MQRcode", "scan", new JSONObject().put("scanMode", 5)).msg()).getInt("code"));
        WebJobs.Reply r = WebJobs.call(web, "MQRcode", "scan", new JSONObject().put("scanMode", 0));
        Host.idle(300);
        ShadowActivity.IntentForResult req = shadowOf(web).getNextStartedActivityForResult();
        ScanActivity scan = Host.launch(ScanActivity.class, req.intent);
        showCode(scan, "设备编号 EQ-0017");
        shadowOf(web).receiveResult(req.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("设备编号 EQ-0017", new JSONObject(r.msg()).getString("data"));
    }

    @Test
    public void job75_qrCodePluginDecodesACameraFrame() throws Exception {
        grant(Manifest.permission.CAMERA);
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply r = WebJobs.call(web, "QRCodePlugin", "scanQRCode", new JSONObject());
        Host.idle(300);
        ShadowActivity.IntentForResult req = shadowOf(web).getNextStartedActivityForResult();
        QRCodeActivity qr = Host.launch(QRCodeActivity.class, req.intent);
        // the camera engine hands each preview frame to the view's frame processors
        Field f = CameraView.class.getDeclaredField("mFrameProcessors");
        f.setAccessible(true);
        Constructor<Frame> c = Frame.class.getDeclaredConstructor(FrameManager.class);
        c.setAccessible(true);
        Frame frame = c.newInstance(new ByteBufferFrameManager(1, null));
        Method set = Frame.class.getDeclaredMethod("setContent", Object.class, long.class, int.class, int.class, Size.class, int.class);
        set.setAccessible(true);
        set.invoke(frame, nv21("巡检点 B-12", 640, 480), 0L, 0, 0, new Size(640, 480), ImageFormat.NV21);
        // The processor list is iterated over a copy, so it may change while processing runs. The
        // plugin's reply is a JSON array of the callback name and the code text.
        for (Object p : new ArrayList<>((List<?>) f.get(qr.findViewById(R.id.camera_view)))) ((FrameProcessor) p).process(frame);
        Host.idle();
        shadowOf(web).receiveResult(req.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals("[\"onSuccess\",\"巡检点 B-12\"]", r.msg());
    }

    @Test
    public void job80_mediaPreviewerOpensReplacesShowsMenuAndCloses() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String base = BackendServer.start().baseUrl();
        // showDialog before any preview is open must fail, carrying code -1 in the reply's second
        // element.
        assertEquals(-1, new JSONArray(WebJobs.call(web, "MMediaPreviewer", "showDialog", new JSONArray().put("保存")).msg()).getJSONObject(1).getInt("code"));
        // Opens three URLs starting at index 1. The empty middle entry is passed as given. The
        // open reply is kept and later changes to the close event.
        WebJobs.Reply open = WebJobs.call(web, "MMediaPreviewer", "open",
                new JSONArray().put(base + "/images/banner1.png").put("").put(base + "/images/banner2.png").toString(), 1);
        Views.settle(1500);
        assertEquals("[0,\"open success\"]", open.msg());
        WebJobs.Reply replace = WebJobs.call(web, "MMediaPreviewer", "replace", base + "/images/card1.png", 0);
        Views.settle(500);
        assertEquals("\"替换成功\"", replace.msg());
        WebJobs.Reply menu = WebJobs.call(web, "MMediaPreviewer", "showDialog", new JSONArray().put("保存").put("转发"));
        assertEquals("[0,\"\"]", menu.msg());
        View item = WebJobs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发");
        while (!(item instanceof QMUIDialogMenuItemView)) item = (View) item.getParent();
        item.performClick();
        assertEquals("[1,1]", menu.msg());
        assertTrue(WebJobs.call(web, "MMediaPreviewer", "close").ok());
        Views.settle(300);
        // Closing must turn the open call's reply into [2,"close"], so a single reply carries
        // every event of that preview.
        assertEquals("[2,\"close\"]", open.msg());
    }

    @Test
    public void signPadSavesTheSignatureAndRefusesAnEmptyOne() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // The signature goes to sign/zhangsan.png under the app's files directory. Submitting
        // before anything is drawn must toast and save nothing.
        File png = new File(main.getFilesDir(), "sign/zhangsan.png");
        SignPadActivity.start(main, png.getPath());
        SignPadActivity pad = Host.launch(SignPadActivity.class, shadowOf(main).getNextStartedActivity());
        pad.findViewById(R.id.submit).performClick();
        Host.idle();
        assertEquals("请签名", ShadowToast.getTextOfLatestToast());
        View board = pad.findViewById(R.id.sign_pad);
        // Waits up to 5000 ms for the pad to have a height, because stroke scales its points by
        // the view's size.
        for (long end = System.currentTimeMillis() + 5000; board.getHeight() == 0 && System.currentTimeMillis() < end; ) Views.settle(200);
        stroke(board);
        // a tap taken back by undo leaves the stroke to be saved
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        pad.findViewById(R.id.undo).performClick();
        pad.findViewById(R.id.submit).performClick();
        // Submitting must close the pad within 5000 ms and leave a non-empty PNG.
        for (long end = System.currentTimeMillis() + 5000; !pad.isFinishing() && System.currentTimeMillis() < end; ) Host.idle(50);
        assertTrue(pad.isFinishing());
        assertTrue(png.length() > 0);
    }

    @Test
    public void watermarkCameraStoresTheTakenPicture() throws Exception {
        grant(Manifest.permission.CAMERA);
        MainActivity main = LoggedIn.as("zhangsan");
        // A one-element array lets the anonymous callback hand back the path it receives.
        String[] taken = {null};
        WatermarkCameraActivity.setWatermarkCameraCallback(new WatermarkCameraCallback() {
            public void onClose() { }
            public void onThumbnailClick() { }
            public void onWatermarkSettingClick() { }
            public void onSyncClick() { }
            public void onSyncFailClick() { }
            public void onTakePicture(String path) { taken[0] = path; }
        });
        WatermarkCameraActivity.open(main);
        WatermarkCameraActivity cam = Host.launch(WatermarkCameraActivity.class, shadowOf(main).getNextStartedActivity());
        Views.settle(500);
        // the camera engine answers a picture request with the JPEG it captured
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Constructor<PictureResult.Stub> sc = PictureResult.Stub.class.getDeclaredConstructor();
        sc.setAccessible(true);
        PictureResult.Stub stub = sc.newInstance();
        stub.data = jpg.toByteArray();
        stub.size = new Size(480, 640);
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        Constructor<PictureResult> rc = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        rc.setAccessible(true);
        Field f = CameraView.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        // Every registered CameraListener gets the picture, over a copy of the list. The test then
        // waits up to 10 s for onTakePicture and checks that the file it names is non-empty.
        for (Object l : new ArrayList<>((List<?>) f.get(cam.findViewById(R.id.camera_view)))) ((CameraListener) l).onPictureTaken(rc.newInstance(stub));
        for (long end = System.currentTimeMillis() + 10000; taken[0] == null && System.currentTimeMillis() < end; ) Host.idle(100);
        assertNotNull(taken[0]);
        assertTrue(new File(taken[0]).length() > 0);
    }

    @Test
    public void job57_previewDownloadsTheFileAndOpensItInTheReader() throws Exception {
        // a device creates the manifest's providers at start; the host creates one when first asked for
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.zalrevio.weizhushou.com.liulishuo.okdownload");
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 4096, 2048, 2048); // the phone's free space
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String url = BackendServer.start().baseUrl() + "/files/plan.pdf";
        // The preview call must succeed and start FileReaderPreActivity, which is launched from
        // the intent it recorded.
        assertTrue(WebJobs.call(web, "MFile", "filePreview", new JSONObject().put("fileUrl", url).put("fileName", "计划.pdf")).ok());
        FileReaderPreActivity pre = Host.launch(FileReaderPreActivity.class, shadowOf(web).getNextStartedActivity());
        View reader = pre.findViewById(R.id.fileReader);
        // The download runs while the reader is hidden, so the test polls up to 30 s for it to
        // become visible.
        for (long end = System.currentTimeMillis() + 30000; reader.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Host.idle(100);
        }
        // The file is expected in the directory FileReaderHelper derives from the URL, saved under
        // the given name. A failure message shows the latest toast.
        File saved = new File(FileReaderHelper.INSTANCE.getUrlToDirectory().invoke(url), "计划.pdf");
        assertTrue(Views.toast(), saved.length() > 0);
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertTrue(LoggedIn.texts(reader), LoggedIn.texts(reader).contains("计划.pdf"));
    }
}
