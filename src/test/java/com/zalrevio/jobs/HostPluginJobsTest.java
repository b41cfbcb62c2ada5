/*
 * Tests host plugins by calling them through the plugin manager of a running page with
 * WebJobs.call, then checking each reply's status, message and keep-callback flag. The tests cover
 * the offline app's project store, hot update and exit, device info, shake watching, QR code
 * generation and file preview. Native graphics mode makes the generated QR code contain real
 * pixels, which are decoded again with ZXing after reading the PNG through Java ImageIO. tearDown
 * clears the stored login after each test.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SupperActivity;
import com.zalrevio.mobileplatform.file.activity.FileReaderPreActivity;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Device, shake and offline-app host plugins, called through the plugin manager of a running page. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostPluginJobsTest {

    @After
    public void tearDown() {
        // Clears the login after each test, so the next test starts logged out.
        WebJobs.forgetLogin();
    }

    @Test
    public void job77_offlineHostKeepsProjectAndHotUpdatesItsContent() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        SupperActivity.start(main, "30002", null);
        // The started intent is launched by hand, because Robolectric only records it.
        SupperActivity app = Host.launch(SupperActivity.class, Shadows.shadowOf(main).getNextStartedActivity());
        // Leaves four seconds for the offline app to load.
        Host.idle(4000);
        assertTrue(WebJobs.call(app, "MSuperApp", "setProject", "{\"projectName\":\"巡检一期\"}").ok());
        assertEquals("巡检一期", new JSONObject(WebJobs.call(app, "MSuperApp", "getProject").msg()).getString("projectName"));
        File index = new File(app.getFilesDir(), "apps_data/30002/www/index.html");
        // Deleting index.html first means that its reappearance proves the downloaded zip was
        // unpacked into the app's www folder.
        assertTrue(index.delete());
        WebJobs.Reply r = WebJobs.call(app, "MSuperApp", "downloadWebContent", BackendServer.start().baseUrl() + "/offline/30002-1.0.0.zip");
        // Polls for up to 10 seconds, idling 100 ms per step, because the download runs
        // asynchronously.
        for (long end = System.currentTimeMillis() + 10000; !index.exists() && System.currentTimeMillis() < end; ) {
            Host.idle(100);
        }
        // The reply's message serves as the failure text when the file does not appear.
        assertTrue(r.msg(), index.exists());
        WebJobs.call(app, "MSuperApp", "exit");
        assertTrue(app.isFinishing());
    }

    @Test
    public void job76_deviceInfoDescribesThePhone() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        JSONObject info = new JSONObject(WebJobs.call(web, "DeviceInfo", "getDeviceInfo").msg());
        assertEquals("android", info.getString("phoneType"));
        // The resolution must be digits, then "*", then digits, for example "1080*1920".
        assertTrue(info.getString("resolution"), info.getString("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void job74_shakeWatchIsKeptUntilCleared() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply watch = WebJobs.call(web, "MShake", "watchShake", new JSONObject().put("callbackDelay", 100));
        assertTrue(watch.ok());
        // The watch reply keeps its callback open for later shakes, while the clear reply closes
        // its callback.
        assertTrue(watch.await(1000).getKeepCallback());
        WebJobs.Reply clear = WebJobs.call(web, "MShake", "clearShake");
        assertTrue(clear.ok());
        assertFalse(clear.await(1000).getKeepCallback());
    }

    @Test
    public void job75_generatedQrCodeDecodesBackToItsText() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        File png = new File(web.getFilesDir(), "code.png");
        WebJobs.Reply r = WebJobs.call(web, "QRCodePlugin", "generateQRCode", "https://example.org/x?id=7", png.getPath(), new JSONObject());
        assertTrue(r.msg(), r.ok());
        BufferedImage img = ImageIO.read(png);
        // getRGB packs each pixel as an int row by row with scan width equal to the image width,
        // which is the layout RGBLuminanceSource expects.
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
        assertEquals("https://example.org/x?id=7", new QRCodeReader().decode(bmp).getText());
    }

    @Test
    public void job71_filePreviewOpensTheReaderAndRejectsABadUrl() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String url = BackendServer.start().baseUrl() + "/files/plan.pdf";
        assertTrue(WebJobs.call(web, "MFile", "filePreview", new JSONObject().put("fileUrl", url).put("fileName", "计划.pdf")).ok());
        assertEquals(FileReaderPreActivity.class.getName(), Shadows.shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // A bare file name without a server address must be rejected.
        assertFalse(WebJobs.call(web, "MFile", "filePreview", new JSONObject().put("fileUrl", "plan.pdf")).ok());
    }
}
