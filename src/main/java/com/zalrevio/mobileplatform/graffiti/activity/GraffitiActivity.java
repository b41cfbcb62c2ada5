/*
 * Lets the user draw marker strokes over an image and saves the result. A path starting with http
 * is downloaded through the app's image loader with a progress dialog; any other path is read from
 * disk once a Timer, posting to MyHandler, finds that drawLayout has a width. Either way the image
 * is scaled to fit drawLayout, the board is sized to match, and a ScrawlTools is made with a red
 * pen. The header's right button saves the drawing and returns its path with RESULT_OK; the left
 * button and back return RESULT_CANCELED. A failed or cancelled download reports error -3 through
 * MScreenShot's static callback.
 */
package com.zalrevio.mobileplatform.graffiti.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jarlen.photoedit.operate.OperateUtils;
import cn.jarlen.photoedit.scrawl.DrawAttribute;
import cn.jarlen.photoedit.scrawl.DrawingBoardView;
import cn.jarlen.photoedit.scrawl.ScrawlTools;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.graffiti.util.GraffitiUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.MScreenShot.MScreenShot;

public class GraffitiActivity extends SoftBaseActivity implements View.OnClickListener {
    /**
     * Stays "" only when there is no intent; getStringExtra returns null when the extra is
     * missing.
     */
    public String graffitiPath = "";
    /**
     * Public because MyHandler reads its width.
     */
    public LinearLayout drawLayout;

    private DrawingBoardView drawView;
    private TextView redBtn;
    private TextView blueBtn;
    private TextView greenBtn;
    private TextView clearBtn;
    private LinearLayout drawRoot;
    private ImageView errorBg;
    /**
     * Null until an image has loaded; each pen and clear action checks it and drawView.isReady(),
     * so taps before then do nothing.
     */
    private ScrawlTools casualWaterUtil = null;
    /**
     * Created in initData before initView starts the timer, because the TimerTask posts through
     * it.
     */
    private MyHandler myHandler;
    /**
     * Kept so onDestroy can recycle the saved bitmap.
     */
    private Bitmap screenShotBitmap = null;
    /**
     * Public so MyHandler can cancel it once the layout is ready.
     */
    public Timer timer = new Timer();
    private String rightBtnText = "";

    /**
     * Runs on the Timer's background thread and only posts what=1, so the layout check happens on
     * the main thread.
     */
    private TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            myHandler.sendMessage(message);
        }
    };

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_graffiti);
        // initData must come first: initView reads rightBtnText and graffitiPath and may start the
        // timer that uses myHandler.
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            graffitiPath = intent.getStringExtra("graffitiPath");
            rightBtnText = intent.getStringExtra("rightBtnText");
        }
        myHandler = new MyHandler(this);
    }

    private void initView() {
        initHeadView();

        drawLayout = findViewById(R.id.drawLayout);
        drawView = findViewById(R.id.drawView);
        errorBg = findViewById(R.id.errorBg);
        drawRoot = findViewById(R.id.drawRoot);
        redBtn = findViewById(R.id.redBtn);
        redBtn.setOnClickListener(this);
        blueBtn = findViewById(R.id.blueBtn);
        blueBtn.setOnClickListener(this);
        greenBtn = findViewById(R.id.greenBtn);
        greenBtn.setOnClickListener(this);
        clearBtn = findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(this);

        // The width left after four 30dp slots is split into eight margins, one on each side of
        // each button. At 1080 px with 30dp = 90 px: (1080 − 360) / 8 = 90 px.
        int width = (DensityUtils.screenWidth - DensityUtils.dip2px(30) * 4);
        int margin = width / 8;

        LinearLayout.LayoutParams protocolBottomParams = (LinearLayout.LayoutParams) redBtn.getLayoutParams();
        protocolBottomParams.leftMargin = margin;
        protocolBottomParams.rightMargin = margin;
        redBtn.setLayoutParams(protocolBottomParams);

        protocolBottomParams = (LinearLayout.LayoutParams) blueBtn.getLayoutParams();
        protocolBottomParams.leftMargin = margin;
        protocolBottomParams.rightMargin = margin;
        blueBtn.setLayoutParams(protocolBottomParams);

        protocolBottomParams = (LinearLayout.LayoutParams) greenBtn.getLayoutParams();
        protocolBottomParams.leftMargin = margin;
        protocolBottomParams.rightMargin = margin;
        greenBtn.setLayoutParams(protocolBottomParams);

        protocolBottomParams = (LinearLayout.LayoutParams) clearBtn.getLayoutParams();
        protocolBottomParams.leftMargin = margin;
        protocolBottomParams.rightMargin = margin;
        clearBtn.setLayoutParams(protocolBottomParams);
        
        if (StringUtils.getNoneNullString(graffitiPath).startsWith("http") || StringUtils.getNoneNullString(graffitiPath).startsWith("https")) {
        	// While downloading, the error image shows and the draw area and save button are
        	// hidden, so nothing can be saved before the image arrives.
        	toggleView(false);
        	MyApplication.getInstance().imageLoader.loadImage(graffitiPath, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Each callback wraps its work in runOnUiThread, so the dialog and view
					// changes run on the main thread whichever thread the loader calls back on.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgressDialog();
						}
					});
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							senDownloadFailCallBack();
						}
					});
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							toggleView(true);
							// Posted, so it runs after this callback returns and after the
							// visibility change has been processed; compressionFiller sizes the
							// image from drawLayout.
							drawLayout.post(new Runnable() {
								@Override
								public void run() {
									compressedByBitmap(loadedImage);
								}
							});
						}
					});
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							senDownloadFailCallBack();
						}
					});
				}
			});
		}else {
			// For a local file the first check comes after 10 ms, then one every 1000 ms until
			// MyHandler sees a non-zero width.
			toggleView(true);
			// 等待画布完成布局后再加载本地图片
			timer.schedule(task, 10, 1000);
		}
    }
    
    /**
     * Sends error code -3 with a message, ignores any exception from sending, and always clears
     * the static callback, so a second failure sends nothing.
     */
    private void senDownloadFailCallBack() {
    	try {
    		if (MScreenShot.screenShotCallBack != null) {
    			MScreenShot.sendErrCallBack(MScreenShot.screenShotCallBack , -3, getString(R.string.graffiti_image_download_fail));
			}
		} catch (Exception e) {
		}
    	MScreenShot.screenShotCallBack = null;
	}
    
    private void toggleView(boolean success) {
    	if (success) {
    		drawRoot.setVisibility(View.VISIBLE);
    		errorBg.setVisibility(View.GONE);
    		setRightTwoVisibility(View.VISIBLE);
		}else {
			drawRoot.setVisibility(View.GONE);
    		errorBg.setVisibility(View.VISIBLE);
    		setRightTwoVisibility(View.GONE);
		}
    }

    /**
     * The right button shows the intent's text, or the default string when that text is empty, and
     * saves the drawing when tapped.
     */
    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLableText(R.string.graffiti_image);
        setLeftLabelVisibility(View.VISIBLE);

        setRightTwoVisibility(View.VISIBLE);
        setRightTwoTextColor(Color.parseColor("#229aff"));
        setRightTwoContent(TextUtils.isEmpty(rightBtnText) ? getString(R.string.graffiti_complete) : rightBtnText);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                DensityUtils.dip2px(20));
        layoutParams.rightMargin = DensityUtils.dip2px(12);
        setRightTwoLayoutParams(layoutParams);
        setRightTwoLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeScreenShotToDisk();
            }
        });
    }

    /**
     * The tapped color button gets its selected drawable and the other two get unselected ones;
     * the clear button is not in the switch, so its background never changes.
     */
    private void refreshBtnBg(TextView view) {
        switch (view.getId()) {
            case R.id.redBtn:
                view.setBackgroundResource(R.drawable.pencil_red_select);
                blueBtn.setBackgroundResource(R.drawable.pencil_blue_unselect);
                greenBtn.setBackgroundResource(R.drawable.pencil_green_unselect);
                break;
            case R.id.blueBtn:
                redBtn.setBackgroundResource(R.drawable.pencil_red_unselect);
                view.setBackgroundResource(R.drawable.pencil_blue_select);
                greenBtn.setBackgroundResource(R.drawable.pencil_green_unselect);
                break;
            case R.id.greenBtn:
                redBtn.setBackgroundResource(R.drawable.pencil_red_unselect);
                blueBtn.setBackgroundResource(R.drawable.pencil_blue_unselect);
                view.setBackgroundResource(R.drawable.pencil_green_select);
                break;
        }
    }

    public void compressedByPath(String path) {
        // A missing file does nothing: the board stays blank and no error is reported.
        if (FileUtil.isFileExists(path)) {
            Bitmap bitmap = PictureUtil.getImage(path);
            compressedByBitmap(bitmap);
        }
    }
    
    private void compressedByBitmap(Bitmap bitmap) {
    	if (bitmap != null && !bitmap.isRecycled()) {
            // The loaded image is scaled to fit drawLayout, and drawView is then given that exact
            // bitmap size, so the board matches the image.
            Bitmap backBitmap = (new OperateUtils(GraffitiActivity.this).compressionFiller(bitmap, drawLayout));
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(backBitmap.getWidth(), backBitmap.getHeight());
            drawView.setLayoutParams(layoutParams);
            casualWaterUtil = new ScrawlTools(GraffitiActivity.this, drawView, backBitmap, false, "");
            // setReady must come before setPaintColor, which does nothing while the board is not
            // ready.
            drawView.setReady(true);
            setPaintColor(Color.RED);
        }
    }

    //设置画笔大小
    private void setPaintSize(int strokeWidth) {
        // inSampleSize shrinks the decoded marker brush, giving a thinner stroke; BitmapFactory
        // rounds it down to a power of two, so 3 acts as 2 and halves each side. The color is
        // fixed at #adb8bd.
        if (casualWaterUtil != null && drawView.isReady()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = strokeWidth;
            Bitmap brushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker, options);
            casualWaterUtil.creatDrawPainter(DrawAttribute.DrawStatus.PEN_WATER, brushBitmap, Color.parseColor("#adb8bd"));
        }
    }

    //设置画笔颜色
    private void setPaintColor(int color) {
        if (casualWaterUtil != null && drawView.isReady()) {
            // The marker brush is decoded at full size on every color change.
            Bitmap brushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
            casualWaterUtil.creatDrawPainter(DrawAttribute.DrawStatus.PEN_WATER, brushBitmap, color);
        }
    }

    //设置画笔状态
    private void setPaintState(DrawAttribute.DrawStatus drawStatus, int id) {
        if (casualWaterUtil != null && drawView.isReady()) {
            // The given drawable resource becomes the brush for drawStatus, with the fixed color
            // #adb8bd.
            Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), id);
            casualWaterUtil.creatDrawPainter(drawStatus, backBitmap, Color.parseColor("#adb8bd"));
        }
    }

    private void writeScreenShotToDisk() {
        try {
            // Reset first, so a save made while the board is not ready leaves null and onDestroy
            // does not recycle an older bitmap.
            screenShotBitmap = null;
            // Nothing happens until the board is ready. Any exception while compressing or writing
            // is swallowed and the activity stays open.
            if (drawView != null && drawView.isReady()) {
                screenShotBitmap = drawView.getDrawBitmap();
            }
            if (screenShotBitmap != null) {
                //压缩图片到500k
                ByteArrayOutputStream output = PictureUtil.compressStream(screenShotBitmap, 500);
                //保存路径
                String path = FileUtil.getStoragePath(GraffitiActivity.this) + "/" + GraffitiUtil.relativePath();
                //写到存储
                FileUtil.writeFileInStorageFullPath(MySoftDataManager.getInstance().getContext(), path, output.toByteArray());
                output.close();
                // The caller reads the saved file's full path from the "path" extra.
                setResult(RESULT_OK, new Intent().putExtra("path", path));
                finish();
            }
        } catch(Exception e) {
            
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.redBtn:
                refreshBtnBg((TextView) view);
                setPaintColor(Color.parseColor("#e83828"));
                break;
            case R.id.blueBtn:
                refreshBtnBg((TextView) view);
                setPaintColor(Color.parseColor("#0490f2"));
                break;
            case R.id.greenBtn:
                refreshBtnBg((TextView) view);
                setPaintColor(Color.parseColor("#52af18"));
                break;
            case R.id.clearBtn:
                // Clear works only once the image has loaded and the board is ready.
                if (casualWaterUtil != null && drawView.isReady()) {
                    casualWaterUtil.clear();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the task from posting further messages; Timer.cancel has no effect if MyHandler
        // already called it.
        timer.cancel();
        if (screenShotBitmap != null && !screenShotBitmap.isRecycled()) {
            screenShotBitmap.recycle();
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    protected void onLeftButtonClick() {
        // Back is routed here too, so both give RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressedSupport() {
        onLeftButtonClick();
    }

    /**
     * Holds the activity only weakly, so messages still queued after it finishes do not keep it
     * alive; built on the main thread, so handleMessage runs there.
     */
    static class MyHandler extends Handler {
        private WeakReference<GraffitiActivity> mOuter;
        public MyHandler(GraffitiActivity outer) {
            mOuter = new WeakReference<>(outer);
        }
        @Override
        public void handleMessage(Message msg) {
            GraffitiActivity outer;
            if ((outer = mOuter.get()) != null) {
                if (msg.what == 1) {
                    // A width of 0 means drawLayout has not been laid out yet; the method returns
                    // and waits for the next tick.
                    if (outer.drawLayout.getWidth() == 0) {
                        return;
                    }
                    // The timer is cancelled before loading, so later ticks stop.
                    outer.timer.cancel();
                    outer.compressedByPath(outer.graffitiPath);
                }
            }
        }
    }
}
