/*
 * Drives the MAudio and YzsCamera plugins through a page's plugin calls and checks their replies,
 * the files they write and the bytes served back after upload. Each test opens a page with
 * WebJobs.webPage, stubs the device side (microphone samples, recognizer text, camera output,
 * media store) and then calls actions in the order a page would. For example, it records before it
 * plays, uploads or transcribes, and it launches the picker before it answers the camera. The
 * done, get, jpeg, pick and shoot helpers share this work, and tearDown resets the static stubs so
 * that tests do not leak state into one another.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.iflytek.cloud.SpeechRecognizer;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;

import org.apache.cordova.PluginResult;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 69-70: the MAudio and YzsCamera plugins called through a running WebAppActivity's plugin manager. */
@RunWith(AppTestRunner.class)
public class MediaPluginJobsTest {

    @After
    public void tearDown() {
        // The audio source, the recognizer text and the login are held statically, so they must be
        // cleared here or the next test would inherit them.
        ShadowAudioRecord.clearSource();
        SpeechRecognizer.setStubText(null);
        WebJobs.forgetLogin();
    }

    /** The final (not kept) result of a plugin call, as JSON. */
    static JSONObject done(WebJobs.Reply r) throws Exception {
        // The loop skips interim results that keep the callback open and returns the first one
        // that closes it. Both the overall deadline and each wait are 20 s, so a reply that never
        // closes fails after about that long.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            PluginResult last = r.await(20000);
            if (!last.getKeepCallback()) {
                // The message is passed as the assertion text, so a failing status shows the
                // plugin's own reply.
                assertEquals(last.getMessage(), PluginResult.Status.OK.ordinal(), last.getStatus());
                return new JSONObject(last.getMessage());
            }
            Host.idle(100);
        }
        throw new AssertionError("no final result");
    }

    /** The bytes the OSS stand-in serves at url. */
    static byte[] get(String url) throws Exception {
        // Reads the whole response into memory. The tests only need the size or the first bytes.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Writes a w×h bitmap filled with one colour as a JPEG at quality 90. It creates missing
     * parent folders first, because the picker's DCIM folder and the app's photos folder may not
     * exist yet.
     */
    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3296FA);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void job69_recordPlayUploadAndTranscribeVoice() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stands in for the microphone by feeding a 440 Hz tone at amplitude 8000, computed as if
        // sampled 16000 times a second. The field t keeps the phase running across reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) b[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000));
                try {
                    // Sleeps about one millisecond per 16 samples, so data arrives at roughly
                    // real-time speed. For example, a read of 1600 samples sleeps 100 ms, and a
                    // read of 10 samples still sleeps 1 ms. An interrupt ends the read with 0
                    // samples.
                    Thread.sleep(Math.max(1, n / 16));
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
        assertTrue(WebJobs.call(web, "MAudio", "startRecord").ok());
        // About a second of recording, followed by half a second for the file to be flushed,
        // before its size is checked.
        Host.idle(1000);
        String localId = new JSONObject(WebJobs.call(web, "MAudio", "stopRecord").msg()).getString("localId");
        Host.idle(500);
        File pcm = new File(CameraLauncher.localIdToPath(localId));
        // More than 8000 bytes proves that samples from the stub source actually reached the file.
        assertTrue(pcm + " " + pcm.length(), pcm.length() > 8000);

        // The end listener is registered before playVoice so that the end-of-playback reply for
        // this localId is caught.
        WebJobs.Reply end = WebJobs.call(web, "MAudio", "onVoicePlayEnd");
        WebJobs.call(web, "MAudio", "playVoice", PluginJobsTest.obj("localId", localId));
        assertEquals(localId, new JSONObject(end.msg()).getString("localId"));

        // a playback paused while its data is being written stays paused, and the page gets its reply
        CountDownLatch writing = new CountDownLatch(1), resume = new CountDownLatch(1);
        AudioTrack[] playing = new AudioTrack[1];
        // The listener blocks the writing thread until resume is released (at most 10 s). This
        // holds playback in the middle of a write while pauseVoice runs.
        ShadowAudioTrack.OnAudioDataWrittenListener slow = (track, data, format) -> {
            playing[0] = track;
            writing.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        };
        ShadowAudioTrack.addAudioDataListener(slow);
        WebJobs.call(web, "MAudio", "playVoice", PluginJobsTest.obj("localId", localId));
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        String paused = WebJobs.call(web, "MAudio", "pauseVoice", PluginJobsTest.obj("localId", localId)).msg();
        // The play state is read before the writer is released, so the check sees the state
        // pauseVoice left, not what happens after writing resumes.
        int state = playing[0].getPlayState();
        resume.countDown();
        // Removing the listener matters because it is registered statically and would otherwise
        // stall later playback.
        ShadowAudioTrack.removeAudioDataListener(slow);
        assertEquals(0, new JSONObject(paused).getInt("code"));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, state);

        JSONObject up = done(WebJobs.call(web, "MAudio", "uploadVoice", PluginJobsTest.obj("localId", localId, "appCode", "30001")));
        // Upload replies use code 1 for success, unlike the pause reply, which uses 0.
        assertEquals(1, up.getInt("code"));
        byte[] voice = get(up.getString("serverUrl"));
        // The served bytes begin with a RIFF header rather than raw samples.
        assertEquals("RIFF", new String(voice, 0, 4, "US-ASCII"));

        // The recognizer stub returns this fixed text, so the check is only that translateVoice
        // passes it through unchanged under "text".
        SpeechRecognizer.setStubText("明天上午十点开会");
        WebJobs.Reply text = WebJobs.call(web, "MAudio", "translateVoice", PluginJobsTest.obj("localId", localId));
        assertEquals("明天上午十点开会", new JSONObject(text.msg()).getString("text"));
    }

    @Test
    public void job69_voiceActionsOnAMissingRecordingFail() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String missing = CameraLauncher.pathToLocalId(web.getFilesDir() + "/msc/none.pcm");
        // Each voice action on a localId whose file does not exist must fail with code -1.
        for (String action : new String[]{"playVoice", "uploadVoice", "translateVoice"}) {
            WebJobs.Reply r = WebJobs.call(web, "MAudio", action, PluginJobsTest.obj("localId", missing));
            assertFalse(action, r.ok());
            assertEquals(action, -1, new JSONObject(r.msg()).getInt("code"));
        }
        // stopRecord with no recording in progress still answers with code 0.
        assertEquals(0, new JSONObject(WebJobs.call(web, "MAudio", "stopRecord").msg()).getInt("code"));
    }

    /** FileProvider keeps the file roots of the first test's app folders; each test has new ones. */
    static void freshFileProvider() throws Exception {
        // sCache is a static map inside FileProvider. Clearing it makes the provider rebuild its
        // roots from this test's app folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Answers the picker's capture intent as the camera does: a photo written where the intent asks. */
    static void shoot(Activity selector) throws Exception {
        // The picker is expected to have launched a capture intent carrying an EXTRA_OUTPUT uri.
        Intent capture = shadowOf(selector).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last path segment of the output uri is used. The photo is placed under the
        // picker's DCIM folder under that name, which is where the test expects the picker to
        // look.
        jpeg(new File(selector.getExternalFilesDir(Environment.DIRECTORY_DCIM), out.getLastPathSegment()), 640, 480);
        // Delivers RESULT_OK with no data, as cameras that write to EXTRA_OUTPUT do.
        shadowOf(selector).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Answers the plugin's picker as the camera does: the photo is written where the capture intent asks. */
    static JSONArray pick(WebAppActivity web, String action, Object... args) throws Exception {
        // Grants the camera permission and resets the provider cache before each call, since pick
        // runs several times in one test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        freshFileProvider();
        WebJobs.Reply r = WebJobs.call(web, "YzsCamera", action, args);
        Intent toSelector = shadowOf(web).getNextStartedActivity();
        assertEquals(PhotoSelectorActivity.class.getName(), toSelector.getComponent().getClassName());
        // The picker is built from the exact intent the plugin started, so its extras (count,
        // source) reach it.
        Activity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, toSelector).setup().get();
        shoot(selector);
        assertTrue(selector.isFinishing());
        // The picker's own result code and intent are forwarded to the page, which closes the
        // plugin call.
        shadowOf(web).receiveResult(toSelector, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        String msg = r.msg();
        // Some actions reply with a bare array and others with an object holding "images". Both
        // forms are returned as the same array.
        return msg.startsWith("[") ? new JSONArray(msg) : new JSONObject(msg).getJSONArray("images");
    }

    @Test
    public void job70_takeChooseAndPreviewPhotos() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // The arguments follow the takePicture argument list, with the source list ["camera"] at
        // the end.
        JSONObject taken = pick(web, "takePicture", 1, 120, 90, false, new JSONArray().put("camera")).getJSONObject(0);
        String localId = taken.getString("localResourceId");
        assertTrue(new File(CameraLauncher.localIdToPath(localId)).isFile());
        // The 640 reported under exif matches the width jpeg wrote in shoot.
        assertEquals(640, taken.getJSONObject("exif").getInt("width"));
        assertTrue(taken.getString("data").startsWith("data:image/jpg;base64,"));

        JSONObject chosen = pick(web, "chooseImageVideo",
                PluginJobsTest.obj("count", 1, "mode", 0, "sourceType", new JSONArray().put("camera"))).getJSONObject(0);
        assertTrue(chosen.getString("image").startsWith("data:image/jpg;base64,"));

        // The current id is chosen's id, which is at index 1 of [localId, chosen id]. This is why
        // the preview intent must carry position 1.
        assertTrue(WebJobs.call(web, "YzsCamera", "previewPicture", chosen.getString("localId"),
                new JSONArray().put(localId).put(chosen.getString("localId"))).ok());
        Intent preview = shadowOf(web).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getExtras().getInt("position"));
    }

    /** Job 70: the picker is recreated while the camera is in front; the photo taken still comes back. */
    @Test
    public void cameraPhotoSurvivesThePickerBeingRecreated() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        freshFileProvider();
        WebJobs.call(web, "YzsCamera", "takePicture", 1, 120, 90, false, new JSONArray().put("camera"));
        org.robolectric.android.controller.ActivityController<PhotoSelectorActivity> picker =
                Robolectric.buildActivity(PhotoSelectorActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        Intent capture = shadowOf(picker.get()).getNextStartedActivity();
        // Recreating the picker while the camera is in front must not start a second capture. The
        // assertNull below checks that no new activity was started.
        picker.recreate();
        assertNull(shadowOf(picker.get()).getNextStartedActivity());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(picker.get().getExternalFilesDir(Environment.DIRECTORY_DCIM), out.getLastPathSegment()), 640, 480);
        // Delivers the camera's OK result straight to the recreated picker instance.
        shadowOf(picker.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
    }

    /** The device's media store as MediaStore.Images.Media.insertImage uses it: each row a file. */
    public static class Album extends ContentProvider {
        /**
         * Rows are numbered by insertion order starting at 1, so each row's id is this list's size
         * just after the file is added.
         */
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // The file is named from the DISPLAY_NAME value plus ".jpg" and lives in the Pictures
            // folder of the provider's context.
            File f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg");
            files.add(f);
            // For example, the first insert returns uri/1 and the second returns uri/2.
            Uri row = ContentUris.withAppendedId(uri, files.size());
            // Registers a supplier so that opening an output stream on the returned row writes to
            // f. The folder is created lazily at that point.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    f.getParentFile().mkdirs();
                    return new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        File file(Uri uri) {
            // Converts the 1-based row id back to a list index, so id 1 maps to files[0]. Ids that
            // were never inserted throw.
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The cursor has a single DATA column holding the file path, whatever columns or
            // filter were asked for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{file(uri).getPath()});
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues v, String where, String[] args) {
            // Updates are accepted but have no effect, and always report one row changed.
            return 1;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // The type is fixed as JPEG for every row, even when the picture saved was a PNG.
            return "image/jpeg";
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job70_uploadPicturesAndSaveToAlbum() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // The photo is created directly in app storage and given a localId, so no picker is
        // involved.
        File photo = jpeg(new File(web.getFilesDir(), "photos/site.jpg"), 320, 240);
        String localId = CameraLauncher.pathToLocalId(photo.getPath());
        JSONObject up = done(WebJobs.call(web, "YzsCamera", "uploadPictureV2",
                PluginJobsTest.obj("localId", localId, "appCode", "30001", "sync", true)));
        // A "sync" upload is expected to finish with progress 100 in its final reply.
        assertEquals(100, up.getInt("progress"));
        assertTrue(get(up.getString("serverUrl")).length > 0);

        JSONArray queued = new JSONArray(WebJobs.call(web, "YzsCamera", "uploadPicture", "30001", 300, true, null,
                new JSONArray().put(localId)).msg());
        // Uploading the same file through the older uploadPicture list form yields the same
        // serverUrl as uploadPictureV2.
        assertEquals(up.getString("serverUrl"), queued.getJSONObject(0).getString("serverUrl"));

        WebJobs.Reply bad = WebJobs.call(web, "YzsCamera", "uploadPictureV2",
                PluginJobsTest.obj("localId", CameraLauncher.pathToLocalId(web.getFilesDir() + "/none.jpg")));
        assertFalse(bad.ok());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers Album under the media store authority so that saving to the album writes into
        // a file this test can check.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture is sent as a data URL holding a 40×30 PNG encoded in base64 without line
        // breaks.
        WebJobs.Reply saved = WebJobs.call(web, "YzsCamera", "saveToAlbum",
                PluginJobsTest.obj("base64", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        assertTrue(saved.msg(), saved.ok());
        // The returned localId must resolve to a non-empty file, which proves bytes went through
        // Album's output stream.
        String albumPath = CameraLauncher.localIdToPath(new JSONObject(saved.msg()).getString("localId"));
        assertTrue(albumPath, new File(albumPath).length() > 0);
        // a cut-off picture is refused with a reply
        assertFalse(WebJobs.call(web, "YzsCamera", "saveToAlbum", PluginJobsTest.obj("base64", "data:image/png;base64,iVBOR")).ok());
    }
}
