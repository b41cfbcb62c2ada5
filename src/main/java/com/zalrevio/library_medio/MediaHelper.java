/*
 * Starts capture and gallery picking for a host reached through ICordovaDelegate, then handles
 * what comes back. take and album start activities with request codes 1, 2 and 3, and
 * onActivityResult branches on the same codes, so the two must stay in step. take stores the
 * output URI in takeUri for code 2 to read later. The first picked gallery item is copied on an IO
 * thread and reported through LoadObserver, which registers each subscription in the shared
 * CompositeDisposable that destroy disposes.
 */
package com.zalrevio.library_medio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_medio.activity.CameraActivity;
import com.zalrevio.library_medio.bean.TakeConfig;
import com.zalrevio.library_medio.callback.ICordovaDelegate;
import com.zalrevio.library_medio.util.CommonUtils;
import com.zalrevio.library_medio.util.FileHelper;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class MediaHelper {

    /**
     * Holds every LoadObserver subscription, so destroy cancels a copy that is still running.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    private ICordovaDelegate delegate;
    private Activity activity;
    private Uri takeUri;

    public MediaHelper(Activity activity, ICordovaDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public void destroy() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Code 1 opens the custom CameraActivity, which returns a JSON string. Code 2 uses the system
     * camera, which writes to the config's URI, and video is limited to 10 seconds.
     */
    public void take(final TakeConfig config) {
        takeUri = config.getUri();
        if (config.isCustomCamera()) {
            Intent intent = new Intent(activity, CameraActivity.class);
            delegate.startActivityForResultImpl(intent, 1);
        } else {
            Intent intent;
            if (config.isTakePhoto()) {
                intent = CommonUtils.generateSystemIntent(activity, MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = CommonUtils.generateSystemIntent(activity, MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, config.getUri());
            delegate.startActivityForResultImpl(intent, 2);
        }
    }

    /**
     * Up to nine items of any type can be selected. The picker is started from the activity rather
     * than through the delegate, so its result reaches onActivityResult only if the host forwards
     * request code 3.
     */
    public void album() {
        Matisse.from(activity)
                .choose(MimeType.ofAll())
                .countable(true)
                .spanCount(3)
                .maxSelectable(9)
                .thumbnailScale(0.85f)
                .imageEngine(GlideEngine.getInstance())
                .forResult(3);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Each do-while(false) block gives an early exit: the inner break leaves only the
                // block, and then the case break ends the switch.
                do {
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        break;
                    }
                    String json = data.getStringExtra("take_result");
                    Toast.makeText(activity, json, Toast.LENGTH_SHORT).show();
                } while(false);
                break;
            case 2:
                do {
                    if (resultCode != Activity.RESULT_OK) {
                        break;
                    }
                    // Relies on take having set takeUri; this is the path of the output URI handed
                    // to the camera.
                    String path = takeUri.getPath();
                    Toast.makeText(activity, path, Toast.LENGTH_SHORT).show();
                } while(false);
                break;
            case 3:
                do {
                    ArrayList<Uri> picked = data == null ? null : data.<Uri>getParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION);
                    if (resultCode != Activity.RESULT_OK || picked == null || picked.isEmpty()) {
                        break;
                    }
                    // Only the first selection is used. On Schedulers.io it is copied into a fixed
                    // cache file, which is deleted first so each pick overwrites the last, and the
                    // toast then runs on the main thread.
                    Observable
                            .just(picked.get(0))
                            .map(new Function<Uri, File>() {
                                @Override
                                public File apply(Uri uri) throws Exception {
                                    File f = new File(activity.getCacheDir(), "test.jpg");
                                    IOUtils.createFolder(f.getParentFile());
                                    IOUtils.delFileOrFolder(f);
                                    FileHelper.copy(FileHelper.getFilePathFromUri(activity, uri), f.getPath());
                                    return f;
                                }
                            })
                            .subscribeOn(Schedulers.io()//子线程执行耗时的拷贝操作
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new LoadObserver<File>() {
                                @Override
                                public void onNext(File file) {
                                    if (file.exists()) {
                                        Toast.makeText(activity, file.getPath(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } while (false);
                break;
            default:
                Timber.d("参数错误,resultCode:%s", resultCode);
                break;
        }
    }

    /**
     * An inner class, so it can reach disposable, delegate and activity, and subclasses supply
     * only onNext. The loading indicator shown on subscribe is hidden on both completion and
     * error, and an error is logged and reported with a generic failure toast.
     */
    private abstract class LoadObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(Disposable d) {
            disposable.add(d);
            delegate.showLoading();
        }

        @Override
        public void onError(Throwable e) {
            delegate.hideLoading();
            Timber.e(e);
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete() {
            delegate.hideLoading();
        }
    }
}
