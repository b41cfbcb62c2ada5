/*
 * Shows a feedback dialog that starts with a screenshot of the current activity, lets the user
 * attach more pictures in a three-column grid, and submits text plus picture URLs. The dialog and
 * its views are built only inside the screenshot callback, so they stay null until the capture
 * returns. imageBean backs the grid, holding picture tiles followed by at most one ADD tile at the
 * end, and haveAdd tracks whether that tile is present. Extra pictures come from
 * PhotoSelectorActivity, whose result the host activity must forward to onActivityResult. On
 * submit, upload tasks are saved, UploadService is started, and FeedBackHttpService sends the
 * feedback with remote URLs computed up front.
 */
package com.zalrevio.mobileplatform.shakefeedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.BaseFileUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.UploadPhotoTask;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.graffiti.util.GraffitiUtil;
import com.zalrevio.mobileplatform.service.UploadService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.BasePhotoPreviewActivity;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.apache.cordova.YzsCamera.PhotoConfig;

public class ShakeFeedBackPanel {
    /**
     * Serves both as the grid's column count and as the picture limit that decides whether the add
     * tile is shown.
     */
    private static final int COLUMN_ROW = 3;
    /**
     * Request code checked in onActivityResult to recognise the photo selector's result.
     */
    private static final int FEED_BACK_CHOOSE_IMG = 0x181;
    /**
     * Used as the upload task's appCode and as the prefix passed to appendObjectKey.
     */
    private static final int YZS_CODE = 20000;

    /**
     * Tile kinds, stored as ints in FeedBackImage.type: IMAGE is a picture with a delete button,
     * ADD opens the photo selector.
     */
    enum Type {
        IMAGE(0),
        ADD(1);

        private int value = 0;

        private Type(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    private AlertDialog dialog;
    private RecyclerView imageList;
    private TextView submit;
    private EditText feedbackTxt;
    private ImageView close;
    private MyAdapter adapter;
    /**
     * True while the last element of imageBean is the add tile; insertAdd and removeAdd keep it in
     * step.
     */
    private boolean haveAdd = false;

    /**
     * Grid data in display order; adapter positions index straight into it.
     */
    private ArrayList<FeedBackImage> imageBean = new ArrayList<>();
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .considerExifParams(true)
            .showImageOnFail(R.drawable.ic_picture_preview_loadfailed)
            .build();
    /**
     * Last "isOriginal" flag returned by the selector, applied to every upload task on submit.
     */
    private boolean isOriginal = false;

    /**
     * Weak so the panel does not keep the activity alive; every callback re-reads it through
     * getActivity and stops on null.
     */
    private WeakReference<Activity> weakReference;

    private Activity getActivity() {
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    private void initViewAndShow(Activity act) {
        if (act == null) {
            return;
        }

        weakReference = new WeakReference<>(act);
        if (getActivity() == null) {
            return;
        }

        // Everything below runs in the capture callback, so the dialog is created only after the
        // capture result arrives.
        GraffitiUtil.screenShot(getActivity(), GraffitiUtil.relativePath(), false, new GraffitiUtil.ResultCallBack() {
            @Override
            public void onResult(boolean result, String path) {
                if (getActivity() == null) {
                    return;
                }

                // Tiles from any earlier showing are dropped; a failed capture leaves only the add
                // tile.
                imageBean.clear();
                if (result) {
                    imageBean.add(generateDefaultScreen(path));
                }
                insertAdd();

                dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setCanceledOnTouchOutside(false);
                // show() comes before the window setup so that setContentView installs the custom
                // layout and the findViewById calls below can reach its views.
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                attributes.gravity = Gravity.CENTER;
                window.setAttributes(attributes);
                window.setContentView(R.layout.view_shake_feed_back);
                // Clearing these flags lets the EditText in the custom layout bring up the soft
                // keyboard.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                //用来设置输入法的模式
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                close = (ImageView) dialog.findViewById(com.hyphenate.easeui.R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShakeFeedBackPanel.this.dismiss();
                    }
                });
                feedbackTxt = (EditText) dialog.findViewById(R.id.feedbackTxt);
                imageList = (RecyclerView) dialog.findViewById(R.id.imageList);
                imageList.setLayoutManager(new GridLayoutManager(ShakeFeedBackPanel.this.getActivity(), COLUMN_ROW));
                adapter = new MyAdapter();
                imageList.setAdapter(adapter);
                submit = (TextView) dialog.findViewById(R.id.submit);
                ThemeUtils.getInstance().setButton(submit);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Input is trimmed, so whitespace-only text counts as empty.
                        String feedContent = feedbackTxt.getText().toString().trim();
                        if (TextUtils.isEmpty(feedContent)) {
                            ToastUtil.showToastDefault(ShakeFeedBackPanel.this.getActivity(), R.string.please_input_feed_content);
                            return;
                        }

                        if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {
                            ToastUtil.showToastDefault(ShakeFeedBackPanel.this.getActivity(), R.string.no_net);
                            return;
                        }

                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // Uploads are only queued here and the returned URLs are derived from
                        // object keys, so the feedback request does not wait for the files to
                        // upload.
                        ArrayList<String> paths = startAsynUploadImage();
                        FeedBackHttpService.sendFeedBack(activity, feedContent, paths);
                        ShakeFeedBackPanel.this.dismiss();
                    }
                });
            }
        });
    }

    /**
     * @return 上传的远程地址
     */
    private ArrayList<String> startAsynUploadImage() {
        ArrayList<String> feedBackUrls = new ArrayList<>();
        FeedBackImage image;
        // Only picture tiles are uploaded; null entries and the add tile are skipped.
        for (int i = 0; i < imageBean.size(); i++) {
            image = imageBean.get(i);
            if (image == null || image.type != Type.IMAGE.value()) {
                continue;
            }

            // The object name is the file's MD5 joined to its suffix with a dot, so identical
            // content with the same suffix maps to the same key and URL.
            String fileMd5 = FileUtil.getFileMD5(new File(image.imagePath));
            String mediaId = fileMd5 + "." + BaseFileUtils.parseFileSuffix(image.imagePath);
            FileUploadUtil fileUploadUtil = new FileUploadUtil();
            String filePath = fileUploadUtil.appendObjectKey(String.valueOf(YZS_CODE), mediaId);

            // The URL depends on the object key alone and is known before any upload happens.
            String url = FileUploadUtil.getRemoteUrl(filePath);
            UploadPhotoTask task = new UploadPhotoTask();
            task.appCode = String.valueOf(YZS_CODE);
            task.maxK = 300;
            task.objectKey = filePath;
            task.filePath = image.imagePath;
            task.isOriginal = isOriginal ? 1 : 0;
            // Each task is persisted here; the service is started once after the loop, not once
            // per picture.
            task.save();
            feedBackUrls.add(url);
        }

        try {
            // An exception while starting the service is swallowed, and the URLs are returned
            // regardless.
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), UploadService.class);
                getActivity().startService(intent);
            }
        } catch (Exception e) {
        }
        return feedBackUrls;
    }

    /**
     * 大图预览
     */
    private void preview(int position) {
        if (getActivity() != null) {
            // Only picture tiles with a path enter the list; because the add tile sits last, the
            // adapter position matches this list while every picture tile has a non-empty path.
            ArrayList<PhotoModel> list = new ArrayList<>();
            for (FeedBackImage bean : imageBean) {
                if (bean != null && bean.type == Type.IMAGE.value() && !TextUtils.isEmpty(bean.imagePath)) {
                    PhotoModel photoModel = new PhotoModel();
                    photoModel.setImagePath(bean.imagePath);
                    list.add(photoModel);
                }
            }
            // Positions outside the list open nothing.
            if (position >= 0 && position < list.size()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", list);
                bundle.putInt("position", position);
                bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                CommonUtils.launchActivity(getActivity(), PhotoPreviewActivity.class, bundle);
            }
        }
    }

    /**
     * roundImage shows a picture tile, normalImage shows the add tile, and delete removes a
     * picture.
     */
    class Holder extends RecyclerView.ViewHolder {
        private RoundedImageView roundImage;
        private ImageView normalImage;
        private ImageView delete;

        public Holder(View itemView) {
            super(itemView);
            roundImage = (RoundedImageView) itemView.findViewById(R.id.roundImage);
            normalImage = (ImageView) itemView.findViewById(R.id.normalImage);
            delete = (ImageView) itemView.findViewById(R.id.delete);
        }
    }

    class MyAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the context from MySoftDataManager rather than the dialog's own.
            View view = LayoutInflater.from(MySoftDataManager.getInstance().getContext())
                    .inflate(R.layout.view_shake_feed_back_image_item, parent, false);
            Holder holder = new Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The position is captured at bind time; every change to imageBean is followed by
            // notifyDataSetChanged, which rebinds all tiles so click handlers get fresh indices.
            final int index = holder.getAdapterPosition();
            // Holders are recycled, so every view and listener is reset before this tile's state
            // is applied.
            holder.roundImage.setImageBitmap(null);
            holder.roundImage.setOnClickListener(null);
            holder.roundImage.setVisibility(View.GONE);

            holder.normalImage.setOnClickListener(null);
            holder.normalImage.setVisibility(View.GONE);

            holder.delete.setVisibility(View.GONE);
            holder.delete.setOnClickListener(null);
            // A stale or out-of-range position leaves the tile blank.
            if (!ListUtil.isNotOutOfBounds(imageBean, index)) {
                return;
            }

            FeedBackImage bean = imageBean.get(index);
            if (bean == null) {
                return;
            }

            if (bean.type == Type.IMAGE.value()) {
                String url = StringUtils.getNoneNullString(bean.imagePath);
                if (!url.startsWith("file://")) {
                    url = "file://" + bean.imagePath;
                }

                holder.roundImage.setVisibility(View.VISIBLE);
                holder.roundImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preview(index);
                    }
                });

                holder.delete.setVisibility(View.VISIBLE);
                ViewUtil.enlargeClickRect(holder.delete);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting frees a slot, so the add tile is appended again if it was gone
                        // and stays behind the remaining pictures.
                        imageBean.remove(index);
                        if (!haveAdd) {
                            insertAdd();
                        }
                        notifyDataSetChanged();
                    }
                });

                MyApplication.getInstance().imageLoader.displayImage(url, holder.roundImage, options);
            } else {
                holder.normalImage.setVisibility(View.VISIBLE);
                holder.normalImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null) {
                            return;
                        }

                        PhotoConfig photoConfig = new PhotoConfig();
                        photoConfig.setAllowEdit(false);
                        // Asks only for enough pictures to reach COLUMN_ROW; size includes the add
                        // tile, hence the +1. E.g. screenshot plus add tile is size 2, so 3 - 2 +
                        // 1 = 2 more pictures.
                        photoConfig.setMaxCount(COLUMN_ROW - imageBean.size() + 1);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), PhotoSelectorActivity.class);
                        intent.putExtra("config", photoConfig);
                        // The result goes to the host activity, which must pass it on to
                        // onActivityResult for this request code.
                        getActivity().startActivityForResult(intent, FEED_BACK_CHOOSE_IMG);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (ListUtil.isEmpty(imageBean)) {
                return 0;
            }
            return imageBean.size();
        }
    }

    public ShakeFeedBackPanel() {
    }

    /**
     * Acts only on an OK result for FEED_BACK_CHOOSE_IMG that carries a "result" bundle; anything
     * else is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == FEED_BACK_CHOOSE_IMG && data != null) {
            Bundle bundle = data.getBundleExtra("result");
            if (bundle != null) {
                ArrayList<String> resultPaths = bundle.getStringArrayList("paths");
                isOriginal = bundle.getBoolean("isOriginal", false);
                if (!ListUtil.isEmpty(resultPaths)) {
                    // The add tile is taken off the end first so the new pictures land before it.
                    if (haveAdd) {
                        removeAdd();
                    }
                    FeedBackImage image;
                    for (String path : resultPaths) {
                        // Empty paths are dropped.
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        image = new FeedBackImage();
                        image.type = Type.IMAGE.value();
                        image.imagePath = path;
                        imageBean.add(image);
                    }

                    // The add tile comes back only while there are fewer than COLUMN_ROW pictures;
                    // e.g. screenshot plus two picks makes three, leaving no add tile.
                    if (imageBean.size() < COLUMN_ROW) {
                        insertAdd();
                    }

                    // The adapter is null if the dialog was never built.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void showPanel(Activity act) {
        try {
            // Any exception from building or showing the dialog is swallowed here.
            initViewAndShow(act);
        } catch (Exception e) {
        }
    }

    public boolean isShow() {
        // False before the first show and after dismiss, which nulls the dialog.
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    private void dismiss() {
        // Hides the keyboard even when no dialog is showing.
        SoftKeyboardUtil.hideSoftKeyboard(getActivity());
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Nulling lets isShow report false until a later showPanel builds a new dialog.
            dialog = null;
        }
    }

    /**
     * Appends the add tile at the end; callers keep it single by checking haveAdd or clearing the
     * list first.
     */
    private void insertAdd() {
        FeedBackImage image = new FeedBackImage();
        image.type = Type.ADD.value();
        imageBean.add(imageBean.size(), image);
        haveAdd = true;
    }

    /**
     * Drops the last element on the assumption that it is the add tile; it is called only when
     * haveAdd is true.
     */
    private void removeAdd() {
        if (!ListUtil.isEmpty(imageBean)) {
            imageBean.remove(imageBean.size() - 1);
            haveAdd = false;
        }
    }

    /**
     * Wraps the capture path as a picture tile, which becomes the first element after the list is
     * cleared.
     */
    private FeedBackImage generateDefaultScreen(String path) {
        FeedBackImage image = new FeedBackImage();
        image.type = Type.IMAGE.value();
        image.imagePath = StringUtils.getNoneNullString(path);
        return image;
    }
}
