/*
 * A dialog that lists actions for one image, built from integer codes that match MenuText values,
 * with each code becoming one row in an inner RecyclerView. A row can save the image to the album,
 * open it full size, or decode a QR code from it. Every click dismisses the dialog first. Saving
 * and QR decoding run on background threads and post results back through context cast to
 * Activity. A code matching no MenuText value shows a row with no text and no click action.
 */
package com.zalrevio.mobileplatform.webapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.zxing.Result;
import com.zalrevio.app.zxing.QRCodeResultHandler;
import com.zalrevio.app.zxing.QRCodeUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.activity.ImageActivity;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;

public class OptionMenu extends AlertDialog {

	private RecyclerView recyclerView;
	
	/**
	 * MenuText codes in display order. A null list is replaced by an empty one.
	 */
	private ArrayList<Integer> menu;
	private String imageUrl;
	/**
	 * Disk-cached load options for the bitmap used in QR decoding.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).considerExifParams(true).build();
	
	Context context;

	/**
	 * value() is the int stored in the menu list and compared in onBindViewHolder.
	 */
	public enum MenuText {
		SAVE_IMAGE(0),
		LOOK_BIG_IMAGE(1),
		SCAN_2D_CODE(2);

		private int value;

		private MenuText(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * context is used to build views and start activities, and it is cast to Activity in the save
	 * and scan callbacks.
	 */
	public OptionMenu(Context context, ArrayList<Integer> menu, String imageUrl) {
		super(context);
		this.context = context;
		this.menu = menu == null ? new ArrayList<Integer>() : menu;
		this.imageUrl = StringUtils.getNoneNullString(imageUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_long_click_menu);
		updateView();
	}

	private void updateView() {
		// Runs from onCreate after setContentView, since the view lookup needs the inflated
		// layout.
		recyclerView = (RecyclerView) findViewById(com.zalrevio.common.R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(new MyAdapter());
	}
	
	class MyAdapter extends RecyclerView.Adapter<Holder> {

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			Holder holder = new Holder(getLayoutInflater().inflate(R.layout.webview_long_click_menu_item, parent, false));
			return holder;
		}

		@Override
		public void onBindViewHolder(Holder holder, int position) {
			if (ListUtil.isNotOutOfBounds(menu, position)) {
				if (holder != null) {
					// First row gets the top shape, last row the bottom shape, others the middle
					// shape. A one-row menu gets the top shape because position 0 is checked
					// first.
					if (position == 0) {
						holder.itemView.setBackgroundResource(R.drawable.bg_multi_news_item_top);
					} else if (position == menu.size() - 1) {
						holder.itemView.setBackgroundResource(R.drawable.bg_multi_news_sub_item_bottom);
					} else {
						holder.itemView.setBackgroundResource(R.drawable.bg_multi_news_sub_item);
					}
					if (position == menu.size() - 1) {//最后一条没有分割线
						holder.bottomDivider.setVisibility(View.GONE);
					} else {
						holder.bottomDivider.setVisibility(View.VISIBLE);
					}
					
					// menu.get returns an Integer, which is unboxed for this int comparison.
					if (MenuText.SAVE_IMAGE.value() == menu.get(position)) {
						holder.button.setText(R.string.save_image);
						holder.itemView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OptionMenu.this.dismiss();
								// The top activity is cast to FragmentActivity for RxPermissions.
								// The request is skipped if that activity is null or finishing.
								FragmentActivity activity = (FragmentActivity) MyActivityManager.getActivityManager().getTopActivity();
								if (activity != null && !activity.isFinishing()) {
									RxPermissions rxPermissions = new RxPermissions(activity);
									rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
									.subscribe(granted -> {
										if (granted) {
											// The save work runs on a worker thread because
											// Glide's target.get() blocks until the download
											// finishes.
											new Thread(() -> {
												File file = null;
												// http(s) URLs are downloaded through Glide;
												// anything else is treated as a local file path. A
												// failed download leaves file null, which leads to
												// the failure toast.
												if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
													FutureTarget<File> target = Glide.with(context).asFile().load(imageUrl).submit();
													if (target != null) {
														try {
															file = target.get();
														} catch (Exception e) {
														}
													}
												} else {
													file = new File(imageUrl);
												}
												String path = "";
												if (file != null) {
													try {
														// The copy is named after the current milliseconds
														// with a .gif or .png extension, in the wzs folder
														// under DCIM. path stays empty unless the copy
														// succeeds.
														String ext = ".png";
														if (FileUtil.isGifFile(file)) {
															ext = ".gif";
														}
														String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/wzs/"
																+ System.currentTimeMillis() + ext;
														if (FileUtil.copyFile(file, new File(destPath))) {
															FileUtil.syncToAlbum(context, destPath);
															path = destPath;
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												final String savePath = path;

												((Activity)context).runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (TextUtils.isEmpty(savePath)) {
															ToastUtil.showToastDefault(context, R.string.image_save_fail);
														} else {
															ToastUtil.showToastDefault(context, context.getString(R.string.image_save_to_album));
														}
													}
												});
											}).start();
										} else {
											// If permission is denied, no file work runs and only
											// the tip is shown.
											PermissionUtil.showPermissionTip(activity, R.string.p_write_ext_tip, true);
										}
									});
								}
							}
						});
					} else if (MenuText.LOOK_BIG_IMAGE.value() == menu.get(position)) {
						holder.button.setText(R.string.look_big_image);
						holder.itemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OptionMenu.this.dismiss();
								Intent intent = new Intent(context, ImageActivity.class);
								// imageUrl is passed as "remoteUrl" even when it is a local path.
								intent.putExtra("remoteUrl", imageUrl);
								context.startActivity(intent);
							}
						});
					} else if (MenuText.SCAN_2D_CODE.value() == menu.get(position)) {
						holder.button.setText(R.string.scan_2d_code);
						holder.itemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OptionMenu.this.dismiss();
								new Thread(() -> {
								// loadImageSync blocks, so it runs on the worker thread; decoding
								// then happens on the UI thread. A null bitmap does nothing.
								Bitmap bitmap = MyApplication.getInstance().imageLoader.loadImageSync(imageUrl,
										options);
								((Activity) context).runOnUiThread(() -> {
								if (null != bitmap) {
									Result result = QRCodeUtil.decode2DCodeImage(bitmap);
									// The bitmap is recycled right after decoding, because only
									// the decoded text is needed from here on.
									if (!bitmap.isRecycled()) {// 关闭Bitmap
										bitmap.recycle();
									}
									String resultText = result.getText().toString();
									QRCodeResultHandler.QRType type = QRCodeUtil.checkResultType(resultText);
									// URLs and login codes get their own handlers; any other type
									// is handled as plain text.
									switch (type) {

									case URL:// 网址
										QRCodeUtil.handleUrl((Activity) context, resultText);
										break;
									case LOGIN:
										QRCodeUtil.handleLogin((Activity) context, resultText);
										break;
									default:
										QRCodeUtil.handleText((Activity) context, resultText);
										break;
									}
								}
								});
								}).start();
							}
						});
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			// An empty menu gives zero rows.
			return ListUtil.isEmpty(menu) ? 0 : menu.size();
		}

	}

	/**
	 * Holds the row's label and the divider that onBindViewHolder hides on the last row.
	 */
	class Holder extends RecyclerView.ViewHolder {

		public TextView button;
		public View bottomDivider;

		public Holder(@NonNull View itemView) {
			super(itemView);
			initView(itemView);
		}

		private void initView(@NonNull View itemView) {
			button = (TextView) itemView.findViewById(R.id.button);
			bottomDivider = itemView.findViewById(R.id.bottomDivider);
		}

	}

}
