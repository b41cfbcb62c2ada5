/*
 * Shows one image from a media browser source in a zoomable view, and saves it to a cache
 * directory and the album on request. setImageSource loads the image through Glide with a
 * watermark transformation, and hides the progress bar on either outcome. onSave downloads or
 * copies the image on an io thread, then reports success or failure as a media event and tells the
 * listener when saving begins and ends. The config, source, listener and index come from the base
 * fragment.
 */
package com.zalrevio.media_browser;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.FileHelper;
import com.zalrevio.media_browser.util.MediaHelper;
import com.zalrevio.media_browser.util.WaterMarkTransformation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

import okhttp3.Response;

/**
 * 加载远程图片
 */
public class ImageFragment extends BaseFragment {
    private ProgressBar progressBar;
    private ImageViewTouch imageView;
    private Disposable disposable;
    /**
     * Mixed into the Glide cache key; changing it makes the same image load as a different entry.
     */
    public Long tag;

    public static ImageFragment newInstance(MediaBrowserSource mediaBrowserSource, MediaBrowserConfig mediaBrowserConfig, int position) {
        ImageFragment fragment = new ImageFragment();
        // Source, config and position travel in the arguments, so they survive fragment
        // recreation.
        Bundle bundle = toBundle(mediaBrowserSource, mediaBrowserConfig, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_image;
    }

    @Override
    protected void bindView(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        imageView = view.findViewById(R.id.image_view);
        // Single taps are passed on to the listener, if one is set.
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (mListener != null) {
                    mListener.onImageSingleTapConfirmed();
                }
            }
        });
        // Long press opens the save dialog only when the config allows saving that way.
        if (browserConfig.isCanLongPressWithSave()) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBottomDialog();
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops an unfinished save so its result is not delivered after the view is gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void init() {
        setImageSource(browserSource.getImageSource());
    }

    public void setImageSource(String img) {
        // Shown before the request; both listener callbacks hide it again.
        progressBar.setVisibility(View.VISIBLE);
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .transform(new MultiTransformation(new WaterMarkTransformation(getContext(), browserConfig.getShadow())));
        if (getActivity() == null) {
            return;
        }
        Glide.with(getActivity())
                .load(img)
                .signature(new ObjectKey(img + hashCode() + tag))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on to show the error drawable or the
                        // image.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(R.drawable.icon_browser_image_error)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void onSave() {
        if (mListener != null) {
            final String saveDir = FileHelper.imageCacheDir(getContext(), browserConfig.getImageCacheDir());
            // Observable.just runs map once on the io scheduler, which keeps the network and file
            // work off the main thread.
            disposable = Observable.just(browserSource).map(new Function<MediaBrowserSource, File>() {
                @Override
                public File apply(MediaBrowserSource mediaBrowserSource) {
                    final String img = browserSource.getImageSource();
                    File file = null;
                    if (img.startsWith("http")) {
                        try {
                            String imgName = img.substring(img.lastIndexOf("/") + 1);
                            if (!imgName.contains(".")) {
                                //给文件名添加后缀
                                imgName += ".jpg";
                            }
                            file = new File(saveDir, imgName);
                            // The GET runs synchronously on this io thread.
                            Response response = OkGo.get(img).execute();
                            String contentLength = response.header("Content-Length");
                            // Example: a header of 2048 and a saved file of 2048 bytes match as
                            // strings, so the existing file is returned and the response closed
                            // unread; a missing header never matches.
                            if (file.exists() && file.isFile() && TextUtils.equals(contentLength, file.length() + "")) {
                                //本地文件与响应包体文件大小一致，不需要重新下载
                                response.close();
                                return file;
                            }
                            // Otherwise the body is written to saveDir under the same name.
                            file = new FileConvert(saveDir, imgName).convertResponse(response);
                        } catch (Throwable e) {
                            // The failure is passed on to the subscriber, which posts the error
                            // event, so no file is synced to the album.
                            Log.e(ImageFragment.class.getSimpleName(), String.valueOf(e.getMessage()));
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Non-http sources are local paths; an existing file is copied into
                        // saveDir, while a missing one is passed on unchanged and fails the
                        // success check below.
                        file = new File(img);
                        if (file.exists()) {
                            File targetFile = new File(saveDir, file.getName());
                            FileHelper.copy(file, targetFile);
                            file = targetFile;
                        }
                    }
                    // Both branches reach this point with the file to publish to the album.
                    MediaHelper.syncToAlbum(getActivity(), file);
                    return file;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // Success requires a real file; otherwise the same failure event as in
                            // the error handler is posted.
                            if (file != null && file.exists() && file.isFile()) {
                                Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                                MediaEvent.post(5, file.getAbsolutePath());
                            } else {
                                MediaEvent.post(2, 999);
                            }
                            // onSaveEnd is sent on either outcome, so each onSaveBegin is paired
                            // with an end.
                            mListener.onSaveEnd(index);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Log.e(ImageFragment.class.getSimpleName(), String.valueOf(throwable.getMessage()));
                            MediaEvent.post(2, 999);
                            mListener.onSaveEnd(index);
                        }
                    });
            // subscribe returns at once because the work runs on the io scheduler, so begin is
            // reported while the save is still under way.
            mListener.onSaveBegin(index);
        }
    }
}
