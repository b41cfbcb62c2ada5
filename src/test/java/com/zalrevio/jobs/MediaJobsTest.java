package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.zalrevio.mobileplatform.file.activity.FileReaderPreActivity;
import com.zalrevio.mobileplatform.file.util.FileReaderHelper;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import backend.BackendServer;

/** Media, camera, QR and file jobs, and the media plugins of a running page. */
@RunWith(AppTestRunner.class)
public class MediaJobsTest {

    @After
    public void tearDown() {
        WebJobs.forgetLogin();
    }

    @Test
    public void job57_previewDownloadsTheFileAndOpensItInTheReader() throws Exception {
        // a device creates the manifest's providers at start; the host creates one when first asked for
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.zalrevio.weizhushou.com.liulishuo.okdownload");
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String url = BackendServer.start().baseUrl() + "/files/plan.pdf";
        assertTrue(WebJobs.call(web, "MFile", "filePreview", new JSONObject().put("fileUrl", url).put("fileName", "计划.pdf")).ok());
        FileReaderPreActivity pre = Host.launch(FileReaderPreActivity.class, shadowOf(web).getNextStartedActivity());
        View reader = pre.findViewById(R.id.fileReader);
        for (long end = System.currentTimeMillis() + 10000; reader.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Host.idle(100);
        }
        File saved = new File(FileReaderHelper.INSTANCE.getUrlToDirectory().invoke(url), "计划.pdf");
        assertTrue(saved.getPath(), saved.length() > 0);
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertTrue(LoggedIn.texts(reader), LoggedIn.texts(reader).contains("计划.pdf"));
    }
}
