/*
 * Hosts the signature pad screen and saves the result as a PNG file. start passes the target file
 * path as an intent extra. onCreate goes full screen and lets the injector build the views and
 * click handlers, which call onClick with a tag. Submitting renders the pad to a bitmap on the
 * main thread, writes it on an io thread, and reports the outcome through SignEvent codes back on
 * the main thread. Each exit through onBackPressed posts code 4 first.
 */
package com.zalrevio.plugin.signpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.UIToast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

public class SignPadActivity extends Activity {

    /**
     * Intent extra key under which start stores the save path that submit reads back.
     */
    private static final String SAVE_PATH = "save_path";

    /**
     * Package-private so SignPadActivity$$Injector can assign the views after setContentView.
     */
    SignPadView signPad;

    TextView submit;

    ProgressBar progressBar;

    public static void start(Context context, String savePath) {
        Intent intent = new Intent(context, SignPadActivity.class);
        intent.putExtra(SAVE_PATH, savePath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copy the display's density values into the resources
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        getResources().getDisplayMetrics().density = dm.density;
        getResources().getDisplayMetrics().scaledDensity = dm.scaledDensity;
        getResources().getDisplayMetrics().densityDpi = dm.densityDpi;
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Posts event code 1 before the layout and views are bound by the injector.
        SignEvent.post(1);
        ViewInjector.inject(this);
    }

    /**
     * Maps the tag to an action. An unknown tag does nothing, and "clear" calls signPad.clear().
     */
    public void onClick(String tag) {
        // Tags are first mapped to a code, then the code to an action, so a new button needs a
        // case in both switches.
        int type = -1;
        switch (tag) {
            case "back":
                type = 0;
                break;
            case "submit":
                type = 1;
                break;
            case "undo":
                type = 2;
                break;
            case "clear":
                type = 3;
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
                onBackPressed();
                break;
            case 1:
                submit();
                break;
            case 2:
                signPad.undo();
                break;
            case 3:
                signPad.clear();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Reached from the hardware back key, the back button and a successful save, so each of
        // these posts code 4 before the activity closes.
        SignEvent.post(4);
        super.onBackPressed();
    }

    private void submit() {
        // isEmpty counts only strokes recorded in PathData, so a signature made only of taps is
        // refused with the toast.
        if (signPad.isEmpty()) {
            UIToast.show(this, "请签名");
            return;
        }
        // Snapshot the signature on the main thread so later drawing does not affect the save.
        final Bitmap bitmap = signPad.getBitmap();
        // The map step runs on the io scheduler and the observer on the main thread, so the file
        // write stays off the UI thread while the view updates happen on it.
        Observable.just(getIntent().getStringExtra(SAVE_PATH))
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String path) throws Exception {
                        File file = new File(path);
                        // Parent folders are created first so the stream can open a path in a
                        // directory that does not exist yet.
                        IOUtils.createFolder(file.getParentFile());
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        } finally {
                            // Closes the stream even when compress throws.
                            outputStream.close();
                        }
                        return file;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    // Runs on the subscribing main thread before the write starts; hiding submit
                    // stops a second save from being started mid-write.
                    @Override
                    public void onSubscribe(Disposable d) {
                        progressBar.setVisibility(View.VISIBLE);
                        submit.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(File file) {
                        if (file != null) {
                            SignEvent.post(2, file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed write restores the submit button for a retry, posts code 3 with
                        // the error message and leaves the activity open.
                        progressBar.setVisibility(View.GONE);
                        submit.setVisibility(View.VISIBLE);
                        SignEvent.post(3, e.getMessage());
                    }

                    // Runs after onNext, so a successful save posts code 2 with the file path and
                    // then code 4 from onBackPressed as the screen closes.
                    @Override
                    public void onComplete() {
                        onBackPressed();
                    }
                });
    }
}
