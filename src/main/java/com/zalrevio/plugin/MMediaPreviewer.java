/*
 * Shows a full-screen media browser fragment over the Cordova activity and relays its events back
 * to JavaScript. The open action parses a URL list, a start index and optional styling, asks for
 * camera and storage permission, then on the UI thread adds a FrameLayout hosting
 * MediaBrowserFragment. A non-null frameLayout is the shared "browser is open" flag that open,
 * replace, showDialog and back handling test. Fragment results arrive as MediaEvent posts through
 * EventBus and go to the callback saved by open or by replace. Host back presses, the close action
 * and a close event all tear the overlay down through onBackPressed.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.media_browser.MediaBrowserFragment;
import com.zalrevio.media_browser.bean.BottomBarConfig;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MMediaPreviewer extends BaseCordovaPlugin {

    /**
     * Statuses passed as the first argument of success for dialog and close results. onMediaEvent
     * sends its own numeric statuses 0, 1, 3, 4 and 5 on the open callback, so the values overlap.
     */
    private static final int OPEN_DIALOG_SUCCESS = 0;
    private static final int CLICK_DIALOG = 1;
    private static final int CANCEL_DIALOG = 2;
    private static final int ERROR_DIALOG = 3;
    /**
     * Cleared by onPause and set by onResume. While it is false, close does nothing and answers no
     * callback.
     */
    private boolean isFront = true;
    private QMUIDialog qmuiDialog;
    private FrameLayout frameLayout;
    private FragmentManager fragmentManager;
    private MediaBrowserFragment mediaBrowserFragment;
    /**
     * baseCallback is the callback of the last open call and receives every browser event and the
     * final close result. replaceCallback is the callback of the last replace call and receives
     * only replace outcomes.
     */
    private com.zalrevio.core.base.CallbackWrapper baseCallback, replaceCallback;


    @Override
    public void initialize(final CordovaInterface cordova,
                           final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Without this registration onMediaEvent receives no MediaEvent posts, so it must happen
        // before any browser is opened.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops EventBus from delivering events to this plugin after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Returns the Boolean from onBackPressed, which is true when an open browser was closed.
        // Any other message id returns null.
        if ("onBackPressed".equals(id)) {
            return onBackPressed();
        }
        return null;
    }

    /**
     * 退出最顶层
     */
    private boolean onBackPressed() {
        // Only an open browser is closed. The open callback gets CANCEL_DIALOG with "close", sent
        // with keep(false) unlike the browser events, and any menu from showDialog is dismissed
        // along with it.
        if (frameLayout != null) {
            runOnUiThread(() -> removeView());
            baseCallback.keep(false).success(CANCEL_DIALOG, "close");
            if (qmuiDialog != null && qmuiDialog.isShowing()) {
                qmuiDialog.dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * 移除view
     */
    private void removeView() {
        // The fragment is removed first and the container is then detached. frameLayout is nulled
        // even when it had no parent, so a later open is accepted again.
        if (fragmentManager != null && mediaBrowserFragment != null) {
            fragmentManager.beginTransaction().remove(mediaBrowserFragment).commit();
            mediaBrowserFragment = null;
        }
        if (frameLayout != null && frameLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
        }
        frameLayout = null;
    }

    @Override
    public boolean onExecute(String action, final JSONArray args, final com.zalrevio.core.base.CallbackWrapper callback) throws JSONException {
        // Returns false only for unrecognized actions; each known action answers through its own
        // callback.
        if (action.equals("open")) {
            open(args, callback);
        } else if (action.equals("replace")) {
            replace(args, callback);
        } else if (action.equals("showDialog")) {
            showDialog(args, callback);
        } else if (action.equals("close")) {
            close(callback);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        isFront = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        isFront = false;
    }

    private void close(com.zalrevio.core.base.CallbackWrapper callback) {
        // While the activity is paused the request is dropped without a reply. Otherwise the open
        // callback gets the close result first, and this callback then gets a plain success even
        // when no browser was open.
        if (!isFront) {
            return;
        }
        onBackPressed();
        callback.success();
    }

    private void showDialog(JSONArray mProps, com.zalrevio.core.base.CallbackWrapper mCallback) {
        // A menu is allowed only on top of an open browser and only one at a time. Both refusals
        // send ERROR_DIALOG with code -1.
        if (frameLayout == null) {
            mCallback.success(ERROR_DIALOG, CallbackWrapper.errorJSON(-1, "请先打开图片浏览界面"));
            return;
        }
        if (qmuiDialog != null && qmuiDialog.isShowing()) {
            mCallback.success(ERROR_DIALOG, CallbackWrapper.errorJSON(-1, "已经打开弹框"));
            return;
        }
        String[] chooseArray = null;
        try {
            // args[0] must be an array, and its items are read with optString so that non-string
            // values become text instead of failing. A missing or non-array args[0] leaves
            // chooseArray null.
            JSONArray arrayJson = mProps.getJSONArray(0);
            chooseArray = new String[arrayJson.length()];
            for (int i = 0; i < arrayJson.length(); i++) {
                chooseArray[i] = arrayJson.optString(i, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chooseArray != null && chooseArray.length > 0) {
            // Example: args [["Save","Share"]] shows two items, and tapping Share sends
            // CLICK_DIALOG with which = 1. dismiss does not fire the cancel listener, which runs
            // only when the dialog is cancelled, for example by back or an outside tap.
            qmuiDialog = new QMUIDialog.MenuDialogBuilder(activity)
                    .addItems(chooseArray, (dialog, which) -> {
                        mCallback.success(CLICK_DIALOG, which);
                        dialog.dismiss();
                    }).show();
            qmuiDialog.setOnCancelListener(dialog -> mCallback.success(CANCEL_DIALOG, ""));
            // OPEN_DIALOG_SUCCESS is sent with keep(true) after the listeners are attached. The
            // later click or cancel result goes to the same callback.
            mCallback.keep(true).success(OPEN_DIALOG_SUCCESS, "");
        } else {
            // An empty array or an unparsable argument ends here with code 1001.
            mCallback.success(ERROR_DIALOG,CallbackWrapper.errorJSON(1001,"请传入数组参数"));
        }
    }

    private void replace(JSONArray mProps, com.zalrevio.core.base.CallbackWrapper mCallback) {
        // Without an open browser the call is ignored and its callback is never answered.
        // Otherwise the raw args are posted unchanged as MediaEvent code 9, and codes 10 and 11 in
        // onMediaEvent report to replaceCallback.
        if (frameLayout == null) {
            return;
        }
        replaceCallback = mCallback;
        MediaEvent.post(9, mProps);
    }

    private void open(JSONArray mProps, com.zalrevio.core.base.CallbackWrapper mCallback) {
        // A second open while a browser is shown is refused with status 1 and code -1.
        if (frameLayout != null) {
            mCallback.keep(true).success(1,-1,"不能重复打开");
            return;
        }
        // Saved before parsing, so this callback becomes the target of later browser events even
        // if parsing then fails.
        baseCallback = mCallback;
        String imageJSON;
        final int finalIndex;
        final LinkedList<String> mediaUrls;
        try {
            // args[0] is a JSON string holding the URL array, and args[1] is the start index. Null
            // or empty entries are removed through the iterator, which avoids a
            // ConcurrentModificationException. For example, "[\"a.jpg\",\"\",\"b.mp4\"]" leaves
            // two URLs. Any exception here returns status 1, code 1001 and the exception text.
            imageJSON = mProps.getString(0);
            finalIndex = mProps.getInt(1);
            mediaUrls = GsonInit.fromJson(imageJSON, LinkedList.class);
            Iterator<String> iterator = mediaUrls.iterator();
            while (iterator.hasNext()) {
                String string = iterator.next();
                if (TextUtils.isEmpty(string)) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            mCallback.success(1,1001,""+e);
            return;
        }
        if (mediaUrls.isEmpty()) {
            mCallback.success(1,1001,"mediaUrls is empty");
            return;
        }
        // Each URL becomes one source in the same order, so the index counts positions in the
        // filtered list. In the example above, index 1 points at b.mp4.
        final ArrayList<MediaBrowserSource> sources = new ArrayList<>();
        for (String url : mediaUrls) {
            sources.add(getMediaBrowserSource(url));
        }
        final MediaBrowserConfig config = new MediaBrowserConfig();
        config.setCanLongPressWithSave(true);
        config.setText("");
        config.setHorizontalOrientation(2);
        config.setVerticalOrientation(2);
        final BottomBarConfig bottomBarConfig = new BottomBarConfig();
        bottomBarConfig.setShow(true);
        bottomBarConfig.setShowChange(true);
        config.setBottomBar(bottomBarConfig);
        // args[2] is optional, and the defaults set above stay when it is missing or not an
        // object. shadow, leftBtn and rightBtn are applied independently, so a missing key skips
        // only that setting.
        JSONObject configJSON = null;
        try {
            configJSON = mProps.getJSONObject(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (configJSON != null) {
            try {
                config.setShadow(GsonInit.fromJson(configJSON.getJSONObject("shadow"), TextPropertyConfig.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                config.setLeftBtn(GsonInit.fromJson(configJSON.getJSONObject("leftBtn"), TextPropertyConfig.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                config.setRightBtn(GsonInit.fromJson(configJSON.getJSONObject("rightBtn"), TextPropertyConfig.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The layout is built only after both permissions are granted. It runs on the UI thread
        // because it adds views and commits a fragment transaction, and the captured finals carry
        // sources, index and config into that deferred run.
        requestPermission(baseCallback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                runOnUiThread(() -> generateLayout(sources, finalIndex, config));
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MediaBrowserSource getMediaBrowserSource(String url) {
        MediaBrowserSource mediaBrowserSource = new MediaBrowserSource();
        // The suffix test is case-sensitive and checks the very end of the string. "clip.mp4" is a
        // video, while "clip.MP4" or "clip.mp4?t=1" is treated as an image.
        if (url.endsWith(".mp4") ||
                url.endsWith(".avi") ||
                url.endsWith(".asf") ||
                url.endsWith(".mkv") ||
                url.endsWith(".wmv") ||
                url.endsWith(".mpeg4") ||
                url.endsWith(".rm") ||
                url.endsWith(".mov") ||
                url.endsWith(".rmvb") ||
                url.endsWith(".flv")) {
            mediaBrowserSource.setVideoSource(url);
        } else {
            mediaBrowserSource.setImageSource(url);
        }
        return mediaBrowserSource;
    }

    private void generateLayout(ArrayList<MediaBrowserSource> mBrowserSources, int index, MediaBrowserConfig config) {
        // The source list reaches the fragment through this static field. newInstance receives
        // only the index and the config.
        MediaBrowserFragment.mBrowserSources = mBrowserSources;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Assigning frameLayout here marks the browser as open for open, replace and showDialog.
        // The container uses the fragment's fixed id, so the transaction below places the fragment
        // in it, and that id as a string serves as the fragment tag.
        frameLayout = new FrameLayout(activity);
        frameLayout.setId(MediaBrowserFragment.mFragmentId);
        frameLayout.setFitsSystemWindows(true);
        if (activity != null && activity.getWindow() != null) {
            // addContentView stacks the full-screen container above the existing web view content.
            activity.getWindow().addContentView(frameLayout, params);
            // The host activity must be a FragmentActivity; a plain Activity would throw
            // ClassCastException here.
            fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            mediaBrowserFragment = MediaBrowserFragment.newInstance(index, config);
            fragmentManager.beginTransaction()
                    .replace(frameLayout.getId(), mediaBrowserFragment, MediaBrowserFragment.mFragmentId + "")
                    .commit();
        }
    }

    /**
     * MAIN thread mode delivers events on the main thread. Codes map to statuses on the open
     * callback: 1 sends 0, 2 sends 1 with the error object, 5 sends 3 with the object as text, 8
     * sends 4, and 12 or 13 send 5 with left or right. Codes 3 and 7 are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        switch (event.code) {
            case 1:
                Timber.d("onMediaEvent: OPEN");
                baseCallback.keep(true).success(0, "open success");
                break;
            case 2:
                Timber.d("onMediaEvent: ERROR");
                baseCallback.keep(true).success(1, event.obj);
                break;
            case 4:
                Timber.d("onMediaEvent: CLOSE");
                // A close event from the fragment runs the same teardown as a back press.
                onBackPressed();
                break;
            case 3:
                Timber.d("onMediaEvent: DOWNLOAD_IMAGE: %s", event.obj.toString());
                break;
            case 7:
                Timber.d("onMediaEvent: TOGGLE_IMAGE%s", event.obj.toString());
                break;
            case 5:
                Timber.d("onMediaEvent: SAVE,%s", event.obj);
                baseCallback.keep(true).success(3, "" + event.obj);
                break;
            case 8:
                Timber.d("onMediaEvent: SAVE,%s", event.obj);
                baseCallback.keep(true).success(4, event.obj);
                break;
            // replace result
            case 10:
                // Codes 10 and 11 are the success and failure outcomes of replace. The failure
                // event's obj is cast to JSONObject.
                if (replaceCallback != null)
                    replaceCallback.success("替换成功");
                break;
            case 11:
                if (replaceCallback != null)
                    replaceCallback.error((JSONObject) event.obj);
                break;
            // left / right button clicks
            case 12:
                if (baseCallback != null)
                    baseCallback.keep(true).success(5, "left");
                break;
            case 13:
                if (baseCallback != null)
                    baseCallback.keep(true).success(5, "right");
                break;
        }
    }

}
