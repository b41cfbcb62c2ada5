/*
 * Shows a confirmation dialog for sharing content into an IM conversation and sends it when the
 * user confirms. The constructor copies the content type out of the ConversationCreate. onCreate
 * uses that type to pick a layout and size the window. updateContent then fills the views from the
 * same object and wires the buttons. On confirm, sendMessage posts a share card, a local image and
 * the typed text, each later message started from the previous one's callback. The content-type
 * value decides every branch in the class.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.im.entity.MysoftShareMessage;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.MessageStatusCallback;
import com.zalrevio.mobileplatform.share.util.YzsContentType;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.io.File;

import org.apache.cordova.MContact.CHHelper;
import org.apache.cordova.YzsCamera.CameraLauncher;

/**
 * Im 分享弹框
 * 
 */
public class ImShareDialog extends AlertDialog {
	private Context context;
	private Window window;
	/**
	 * Taken once from conversationCreate.contentType; only WEB_AND_IMAGE, WEB and IMAGE are
	 * matched anywhere in the class, and any other value runs none of the layout, lookup or send
	 * branches.
	 */
	private int yzsContentType;
	private ConversationCreate conversationCreate;

	public ImShareDialog(Context context, ConversationCreate conversationCreate) {
		super(context);
		this.context = context;
		this.conversationCreate = conversationCreate;
		this.yzsContentType = conversationCreate.contentType;
	}

	/**
	 * Only the three known content types get a content view here, and updateContent relies on the
	 * layout chosen at this point.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		window = getWindow();
		if (yzsContentType == YzsContentType.WEB_AND_IMAGE.value()) {
			setContentView(R.layout.view_im_share_web_and_image);
		} else if (yzsContentType == YzsContentType.WEB.value()) {
			setContentView(R.layout.view_im_share_web);
		} else if (yzsContentType == YzsContentType.IMAGE.value()) {
			setContentView(R.layout.view_im_share_image);
		}
		// Clearing these flags lets the message field take focus and raise the keyboard; the
		// state-hidden mode keeps it closed until the user taps the field, and adjust-pan shifts
		// the window instead of resizing it.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Leaves a margin of dip2px(42) on each side; if dip2px(42) returns 126 on a
		// 1080-pixel-wide screen, the width becomes 1080 - 252 = 828.
		int dialogWidth = DensityUtils.screenWidth - DensityUtils.dip2px(42) * 2;
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = dialogWidth;
	}

	/**
	 * Must be called after onCreate has run (that is, after the dialog is shown), because every
	 * lookup below searches the layout chosen there.
	 */
	public void updateContent() {
		// Views that the current layout lacks stay null in the holder, so each later use repeats
		// the same content-type check.
		final Holder holder = new Holder();
		holder.title = (TextView) findViewById(R.id.title);
		if (yzsContentType == YzsContentType.WEB_AND_IMAGE.value()) {
			holder.icon = (ImageView) findViewById(R.id.icon);
			holder.description = (TextView) findViewById(R.id.description);
			holder.sendImage = (RoundedImageView) findViewById(R.id.sendImage);
		} else if (yzsContentType == YzsContentType.WEB.value()) {
			holder.icon = (ImageView) findViewById(R.id.icon);
			holder.description = (TextView) findViewById(R.id.description);
		} else if (yzsContentType == YzsContentType.IMAGE.value()) {
			holder.sendImage = (RoundedImageView) findViewById(R.id.sendImage);
		}
		holder.sendTxt = (EditText) findViewById(R.id.sendTxt);
		holder.cancelBtn = (TextView) findViewById(R.id.cancelBtn);
		holder.okBtn = (TextView) findViewById(R.id.okBtn);
		// 设置确认文字按钮的颜色
		holder.okBtn.setTextColor(ThemeUtils.sPrimaryColor);
		holder.title.setText(conversationCreate.name);
		if (yzsContentType == YzsContentType.WEB_AND_IMAGE.value() || yzsContentType == YzsContentType.WEB.value()) {
			// The same default icon resource is passed in both drawable slots, with the remote
			// icon URL as the image source.
			MyAppUtil.displayImageView(R.drawable.im_share_icon_default, R.drawable.im_share_icon_default, holder.icon, conversationCreate.iconUrl, 0, false);
			holder.description.setText(conversationCreate.title);
		}

		if (yzsContentType == YzsContentType.WEB_AND_IMAGE.value() || yzsContentType == YzsContentType.IMAGE.value()) {
			// The local resource id is resolved to a file path and turned into a file URI for the
			// preview; the same bg_dadada drawable fills both drawable slots.
			String screenShotFilePath = CameraLauncher.localIdToPath(conversationCreate.localResourceId);
			MyAppUtil.displayImageView(ContextCompat.getDrawable(context, R.drawable.bg_dadada), ContextCompat.getDrawable(context, R.drawable.bg_dadada), holder.sendImage, Uri.fromFile(new File(StringUtils.getNoneNullString(screenShotFilePath))).toString(), 0, false);
		}
		holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				ImShareDialog.this.dismiss();
			}
		});
		holder.okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				// The dialog is dismissed before sending, which still works because the holder
				// keeps its own references to the views, including the typed text.
				ImShareDialog.this.dismiss();
				sendMessage(holder);
				// Only flows that had the user pick a recipient call CHHelper.goBack after
				// sending.
				if (conversationCreate.needChooseUser) {
					CHHelper.goBack();
				}
			}

		});
	}

	/**
	 * Sends in a fixed order: card, then image, then text, depending on type. Each next send
	 * starts inside the previous callback, and a blank text box sends no text at all.
	 */
	private void sendMessage(Holder holder) {
		final String sendStr = holder.sendTxt.getText().toString();
		if (yzsContentType == YzsContentType.WEB_AND_IMAGE.value()) {
			MysoftShareMessage ha5ShareBean = new MysoftShareMessage();
			ha5ShareBean.title = conversationCreate.title;
			ha5ShareBean.icon = conversationCreate.iconUrl;
			ha5ShareBean.description = conversationCreate.description;
			ha5ShareBean.openUrl = conversationCreate.openUrl;
			final String screenShotFilePath = CameraLauncher.localIdToPath(conversationCreate.localResourceId);
			ImHelper.sendMysoftShareMessage(conversationCreate.imUserId, conversationCreate.chatType, ha5ShareBean, new MessageStatusCallback() {

				@Override
				public void onResult(MessageStatus status) {
					// onError also moves the chain on, so a failed card still lets the image and
					// text go out; any other reported status stops the chain here.
					if (status == MessageStatus.onSuccess || status == MessageStatus.onError) {
						ImHelper.sendImageMessage(conversationCreate.imUserId, conversationCreate.chatType, screenShotFilePath, new MessageStatusCallback() {

							@Override
							public void onResult(MessageStatus status) {
								if (status == MessageStatus.onSuccess || status == MessageStatus.onError) {
									if (!TextUtils.isEmpty(sendStr)) {
										// The text is the last message, so no callback is needed.
										ImHelper.sendTxtMessage(conversationCreate.imUserId, conversationCreate.chatType, sendStr, null);
									}
								}
							}
						});
					}
				}
			});
		} else if (yzsContentType == YzsContentType.WEB.value()) {
			MysoftShareMessage ha5ShareBean = new MysoftShareMessage();
			ha5ShareBean.title = conversationCreate.title;
			ha5ShareBean.icon = conversationCreate.iconUrl;
			ha5ShareBean.description = conversationCreate.description;
			ha5ShareBean.openUrl = conversationCreate.openUrl;
			ImHelper.sendMysoftShareMessage(conversationCreate.imUserId, conversationCreate.chatType, ha5ShareBean, new MessageStatusCallback() {
				
				@Override
				public void onResult(MessageStatus status) {
					if (status == MessageStatus.onSuccess || status == MessageStatus.onError) {
						if (!TextUtils.isEmpty(sendStr)) {
							ImHelper.sendTxtMessage(conversationCreate.imUserId, conversationCreate.chatType, sendStr, null);
						}
					}
				}
			});
		} else if (yzsContentType == YzsContentType.IMAGE.value()) {
			final String screenShotFilePath = CameraLauncher.localIdToPath(conversationCreate.localResourceId);
			ImHelper.sendImageMessage(conversationCreate.imUserId, conversationCreate.chatType, screenShotFilePath, new MessageStatusCallback() {
				
				@Override
				public void onResult(MessageStatus status) {
					if (status == MessageStatus.onSuccess || status == MessageStatus.onError) {
						if (!TextUtils.isEmpty(sendStr)) {
							ImHelper.sendTxtMessage(conversationCreate.imUserId, conversationCreate.chatType, sendStr, null);
						}
					}
				}
			});
		} 
		// Shown as soon as the first send has been started, without waiting for any callback.
		ToastUtil.showToastDefault(context, R.string.send_already);
	}

	/**
	 * With no focused view, getCurrentFocus returns null and the resulting exception is caught and
	 * logged, leaving the dialog to close as usual.
	 */
	private void hideSoftInput() {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.i(getClass(), e);
		}
	}

	class Holder {
		public TextView title;
		public ImageView icon;
		public TextView description;
		public RoundedImageView sendImage;
		public EditText sendTxt;
		public TextView cancelBtn;
		public TextView okBtn;
	}

}
