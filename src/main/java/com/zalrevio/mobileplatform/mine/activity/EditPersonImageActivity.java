/*
 * Shows the user's avatar full-screen in a zoomable view and lets the user replace it. loadImage
 * picks the source in a fixed order: a just-cropped local file first, then the remote avatar URL
 * through the Universal Image Loader with a simulated progress ring, and otherwise a generated
 * placeholder. The menu button opens the photo selector. onActivityResult encodes the returned
 * crop and sends it with the current name and sex through SettingV3HttpService.editInfo. The
 * upload result comes back as a message to handleMessage, which refreshes the stored profile
 * fields and calls loadImage again. cropFilePath is the state shared between onActivityResult and
 * loadImage, so the uploaded picture is shown once without a network fetch.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.RoundProgressBarWidthNumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;

import org.apache.cordova.YzsCamera.PhotoConfig;

public class EditPersonImageActivity extends SoftBaseActivity {

    /**
     * Request code that lets onActivityResult recognise the result coming back from the photo
     * selector.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0x100;

    private TextView ly_left;
    private PhotoView image;
    private ImageView menu;

    private RoundProgressBarWidthNumber progressBar;

    private String avatar = "";
    private String name = "";
    /**
     * Stays -1 when the intent or the preferences carry no sex value.
     */
    private int sex;
    /**
     * Set by onActivityResult and consumed by loadImage, which clears it after displaying the
     * file, so the local crop is shown only on the next load.
     */
    private String cropFilePath = "";

    /**
     * 更新个人信息成功
     */
    public static final int EDIT_INFO_SUCCESS = 530;
    /**
     * 更新个人信息失败
     */
    public static final int EDIT_INFO_FAIL = 528;
    /**
     * 相应无数据
     */
    public static final int EDIT_INFO_NO_DATA = 529;

    /**
     * Handles two kinds of message: the ticks of the fake download progress, and the result of the
     * avatar upload.
     */
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_PROGRESS_UPDATE:
                // Each tick adds 2 and reschedules itself 200 ms later. The first tick is sent
                // with no delay and raises 0 to 2, so the 48th tick reaches 96, about 9.4 s after
                // the load started.
                int progress = 2 + progressBar.getProgress();
                progressBar.setProgress(progress);
                // The fake progress stops at DUMMY_LOAD instead of 100, so only onLoadingComplete
                // can fill the ring.
                if (progress >= DUMMY_LOAD){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                }else {
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 200);
                }
                break;
            case EDIT_INFO_SUCCESS:
                hideProgressDialog();
                // The profile fields are re-read from preferences instead of keeping the intent
                // values, and cropFilePath is still set at this point, so loadImage shows the
                // uploaded crop.
                avatar = (String) SpfUtil.getValue("avatar", "");
                name = (String) SpfUtil.getValue("name", "");
                sex = (int) SpfUtil.getValue("sex", -1);
                // A local broadcast inside the app announces that the profile has changed.
                LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).sendBroadcast(new Intent("MIME_INFO_CHANGED_ACTION"));
                loadImage();
                break;

            case EDIT_INFO_FAIL:
            case EDIT_INFO_NO_DATA:
                hideProgressDialog();
                // msg.obj may be null or carry an empty message. In either case the generic
                // failure string is shown.
                NewHttpUtil.BASE_RESPONSE baseResponse = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (baseResponse == null || StringUtils.isNull(baseResponse.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.edit_self_image_fail);
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), baseResponse.message);
                }
                break;

        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_person_image);
        // Order matters here: initView must create the views before loadImage touches them, and
        // initData supplies the avatar and name that loadImage reads.
        initData();
        initView();
        loadImage();
    }

    /**
     * Builds a square placeholder as wide as the screen. It fills the square with a colour derived
     * from the full pinyin of the name and then draws the default avatar, scaled to the same size,
     * over it. If an exception occurs, the method returns the bitmap drawn so far, or null if
     * creating the bitmap itself failed.
     */
    private Bitmap createBitmapByName(String name) {
        Bitmap targetBitmap = null;
        try {
            int w = DensityUtils.screenWidth;
            targetBitmap = Bitmap.createBitmap(w, w,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            Paint paint = new Paint();

            String headName = PinYinUtil.getInstance().getFullPinYin(name);
            paint.setColor(DrawableUtil.getColorByPinyin(headName));
            canvas.drawRect(0, 0, w, w, paint);

            // 创建目标图
            Bitmap zoomBitmap = PictureUtil.getZoomImageByMatrix(BitmapFactory.decodeResource(getResources(),
                    R.drawable.avatar_default), w, w, true);
            // 设置目标图位置
            canvas.drawBitmap(zoomBitmap, 0,
                    0, null);
            canvas.save();

            //尽快回收
            if (!zoomBitmap.isRecycled()) {
                zoomBitmap.recycle();
            }
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Source priority: an existing crop file, then a placeholder when the avatar URL is empty,
     * then the remote avatar.
     */
    private void loadImage() {
        if (FileUtil.isFileExists(cropFilePath)) {
            progressBar.setVisibility(View.GONE);
            image.setImageBitmap(PictureUtil.getImage(cropFilePath));
            // Clearing the path means later calls fall through to the avatar URL.
            cropFilePath = "";
            return;
        }
        if (TextUtils.isEmpty(avatar)) {
            progressBar.setVisibility(View.GONE);
            image.setImageBitmap(createBitmapByName(name));
        } else {
            // Checked before loading starts, so the progress ring is shown only when the image
            // must actually be downloaded.
            final Boolean haveCache = FileUtil.isFileCachedInDisk(avatar);
            // Downloads are cached on disk, and a load failure shows a dedicated error drawable
            // instead of leaving the view blank.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(
                    true).showImageOnFail(R.drawable.ic_picture_preview_loadfailed).build();
            MyApplication.getInstance().imageLoader.displayImage(avatar, image, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (!haveCache) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
                    }else {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The visibility check ensures that the ticks are stopped and the ring hidden
                    // only if onLoadingStarted actually showed it.
                    if (!haveCache && progressBar.getVisibility() == View.VISIBLE) {
                        mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        progressBar.setVisibility(View.GONE);
                    }
                    String failReasonMess;
                    // The failure reason type is appended in parentheses after the localized error
                    // text.
                    failReasonMess = getString(R.string.image_load_fail) + "(" + failReason.getType() + ")";
                    ToastUtil.showToastDefault(getBaseContext(), failReasonMess);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (!haveCache && progressBar.getVisibility() == View.VISIBLE) {
                        // The ring jumps to 100 because the simulated ticks stop at 95.
                        progressBar.setProgress(100);
                        mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (!haveCache && progressBar.getVisibility() == View.VISIBLE) {
                        mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private static final int MSG_PROGRESS_UPDATE = 0x110;

    /**
     * Ceiling for the simulated progress, in the ring's 0–100 scale.
     */
    private static final int DUMMY_LOAD = 95;

    /**
     * Missing string extras become empty strings, and a missing sex becomes -1. With a null intent
     * the field defaults are kept.
     */
    private void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            avatar = StringUtils.getNoneNullString(intent.getStringExtra("avatar"));
            name = StringUtils.getNoneNullString(intent.getStringExtra("name"));
            sex = intent.getIntExtra("sex", -1);
        }
    }

    private void initView() {
        initHead();
        image = (PhotoView) findViewById(R.id.image);
        progressBar = (RoundProgressBarWidthNumber) findViewById(R.id.progressBar);
    }

    /**
     * Hides the base activity's header and wires this layout's own top bar instead: the back label
     * and the menu button.
     */
    private void initHead() {
        setHeadViewVisibility(View.GONE);
        RelativeLayout rl_topbar = (RelativeLayout) findViewById(R.id.myHead);
        ly_left = (TextView) rl_topbar.findViewById(R.id.ly_left);
        ly_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLeftButtonClick();
            }
        });

        menu = (ImageView) findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the selector for an editable picture whose target width and height both
                // equal the screen width, matching the square placeholder.
                PhotoConfig config = new PhotoConfig();
                config.setAllowEdit(true);
                config.setTargetHeight(DensityUtils.screenWidth);
                config.setTargetWidth(DensityUtils.screenWidth);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("config", config);
                CommonUtils.launchActivityForResult(EditPersonImageActivity.this, PhotoSelectorActivity.class, mBundle, REQUEST_CODE_TAKE_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only acts on the selector's request code with RESULT_OK and non-null data. Other results
        // just pass on to super.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String cropPath = StringUtils.getNoneNullString(data.getStringExtra("cropPath"));
                    cropFilePath = cropPath;
                    // The crop is converted into an encoded string for the request. The number 300
                    // is passed through to PictureUtil unchanged.
                    String base64File = PictureUtil.bitmapToString(cropPath, 300);
                    // editInfo returns false when it cannot send the request, which is reported as
                    // no network. Otherwise a progress dialog stays up until handleMessage hides
                    // it.
                    if (!SettingV3HttpService.editInfo(this, mHandler, name, base64File, sex)) {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                    }else {
                        showProgressDialog(getString(R.string.edit_self_image_uploading));
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
