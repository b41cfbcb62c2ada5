/*
 * Lets the user type and confirm a new password and submits it through PwVerifyUtil.modifyPw.
 * Intent extras decide the header buttons, the label of the next button and what happens after
 * success. Coming from "SecuritySettingActivity", success shows a dialog whose button logs out;
 * otherwise it goes to the main screen with loginParam. A shared TextWatcher keeps each field in
 * shape (leading-space trim, 20-character cap, clear-icon visibility) and re-evaluates the next
 * button. The canBack extra gates the header's left control, the swipe-back gesture and the back
 * key.
 */
package com.zalrevio.mobileplatform.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.PwVerifyUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

public class SetPwActivity extends SoftBaseActivity {
	private EditText et_pw;
	private EditText et_pw_confirm;
	private ImageView btn_pw_clear;
	private ImageView confirm_pw_clear;
	
	private Button button_next;
	private ImageView showPw;
	/**
	 * Defaults of "" let the equalsIgnoreCase checks on fromWhere run even when no intent was
	 * read.
	 */
	private String phone = "";
	private String account = "";
	private String fromWhere = "";
	private TextView tip;

	private TextView tv_phone;
	private boolean isPwShow = false;
	private boolean isAccountLogin = false;
	private LoginParam loginParam;
	/**
	 * True unless the "can_back" extra says otherwise; read by initView and onBackPressedSupport.
	 */
	private boolean canBack = true;

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_pw);
		if (getIntent() != null) {
			phone = StringUtils.getNoneNullString(getIntent().getStringExtra(
					"phone"));
			fromWhere = StringUtils.getNoneNullString(getIntent().getStringExtra(
					"from"));
			loginParam = getIntent().getParcelableExtra("loginParam");
			canBack = getIntent().getBooleanExtra("can_back", true);
		}
		// Fallback so the goToMain calls always receive a LoginParam object, even when the extra
		// was absent.
		if(loginParam==null){
			loginParam = new LoginParam();
		}
		account = (String) SpfUtil.getValue("erp_user_code","");
		isAccountLogin= LoginUtil.isAccountLogin();
		initView();
	}

	private void initView() {
		initHead();
		
		tip=(TextView)this.findViewById(R.id.account_details);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		// Account login hides the tip and labels the screen with the stored account code; phone
		// login shows the tip and the phone number.
		if (isAccountLogin) {
			tip.setVisibility(View.GONE);
			tv_phone.setText(getString(R.string.captcha_label_set_pw_account,
					account));
		} else {
			tip.setVisibility(View.VISIBLE);
			tv_phone.setText(getString(R.string.captcha_label_set_pw_phone, phone));
		}
		btn_pw_clear = (ImageView) findViewById(R.id.phone_number_clear);
		btn_pw_clear.setOnClickListener(myClickListener);
		ViewUtil.enlargeClickRect(btn_pw_clear,15,15,15,15);
		confirm_pw_clear = (ImageView) findViewById(R.id.confirm_pw_clear);
		confirm_pw_clear.setOnClickListener(myClickListener);
		ViewUtil.enlargeClickRect(confirm_pw_clear,15,15,15,15);
		
		et_pw = (EditText) findViewById(R.id.et_pw);
		et_pw_confirm = (EditText) findViewById(R.id.et_pw_confirm);
		
		// The clear icon shows only while this field has focus and is non-empty; the TextWatcher
		// updates it while typing.
		et_pw_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					if (et_pw_confirm.getText().length() > 0) {
						confirm_pw_clear.setVisibility(View.VISIBLE);
					} else {
						confirm_pw_clear.setVisibility(View.INVISIBLE);
					}
				} else {
					confirm_pw_clear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		et_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean focus) {
				if(focus){
					if (et_pw.getText().length() > 0) {
						btn_pw_clear.setVisibility(View.VISIBLE);
					} else {
						btn_pw_clear.setVisibility(View.INVISIBLE);
					}
				}else{
					btn_pw_clear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		button_next = (Button) findViewById(R.id.button_next);
		ThemeUtils.getInstance().setButton(button_next);
		// From SecuritySettingActivity the button reads "ok", the back arrow is usable and the
		// right header action is hidden; every other entry shows "next" and the right action.
		if (fromWhere.equalsIgnoreCase("SecuritySettingActivity")) {
			button_next.setText(R.string.ok);
			this.setLeftEnableClick(true);
			this.setLeftImgVisibility(View.VISIBLE);
			this.setRightTwoVisibility(View.GONE);
		}else{
			button_next.setText(getResources().getString(R.string.login_btn_next));
			this.setLeftEnableClick(false);
			this.setLeftImgVisibility(View.GONE);
			this.setRightTwoVisibility(View.VISIBLE);
		}
		button_next.setOnClickListener(myClickListener);
		et_pw.addTextChangedListener(new MyEditTextChangeListener(et_pw));
		et_pw_confirm
				.addTextChangedListener(new MyEditTextChangeListener(
						et_pw_confirm));
		// Sets the button's starting state; empty fields leave it disabled.
		enableClick();
		showPw = (ImageView) findViewById(R.id.show_pw);
		showPw.setBackgroundResource(R.drawable.ic_svg_switch_off);
		showPw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields always switch together, so they never differ in visibility.
				if (!isPwShow) {
					showPw.setBackground(ThemeUtils.getInstance()
							.getSvgDrawable(R.drawable.ic_svg_switch_on));
					isPwShow = true;
					setPwVisiable(et_pw, isPwShow);
					setPwVisiable(et_pw_confirm, isPwShow);
				} else {
					showPw.setBackgroundResource(R.drawable.ic_svg_switch_off);
					isPwShow = false;
					setPwVisiable(et_pw, isPwShow);
					setPwVisiable(et_pw_confirm, isPwShow);
				}
			}
		});
		// Runs last, so canBack decides left-click and left-layout visibility over the settings
		// from initHead and the fromWhere branch.
		setLeftEnableClick(canBack);
		this.setLeftLayoutVisibility(canBack ? View.VISIBLE : View.GONE);
		getSwipeBackLayout().setEnableGesture(canBack);
	}

	/**
	 * HideReturnsTransformationMethod shows the plain text and PasswordTransformationMethod masks
	 * it.
	 */
	private void setPwVisiable(EditText editText, boolean isChecked) {
		if (isChecked)
			editText.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		else
			editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		// Puts the cursor back at the end of the text after the transformation swap.
		Selection.setSelection(editText.getText(), editText.getText().length());
	}

	/**
	 * 设置下一步按钮是否可点击
	 */
	private void enableClick() {
		// Both fields need at least 6 characters after trim; for example "abc12 " trims to 5 and
		// keeps the button disabled.
		if (et_pw.getText().toString().trim().length() >= 6
				&& et_pw_confirm.getText().toString().trim().length() >= 6) {
			button_next.setEnabled(true);
		} else {
			button_next.setEnabled(false);
		}
	}

	private void initHead() {
		visibleHeadView();
		setLeftEnableClick(false);
		setLeftImgVisibility(View.GONE);
		setLeftLabelVisibility(View.VISIBLE);
		this.setLeftLableText(R.string.captcha_reset_pw_title);
		
		setRightTwoVisibility(View.VISIBLE);
		// The right header action skips setting a password and goes straight to the main screen.
		setRightTwoContent(R.string.set_pw_next);

		getHeadView().getRightTwo().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						LoginUtil.goToMain(SetPwActivity.this,loginParam);
					}
				});
	}

	@Override
	public void handleMessage(Message msg) {

	}
	
	private View.OnClickListener myClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirm_pw_clear:
				et_pw_confirm.setText("");
				break;
			case R.id.phone_number_clear:
				et_pw.setText("");
				break;
			case R.id.button_next:
				// Passes the untrimmed text of the first field; setPasswordRequest compares it
				// with the confirmation.
				setPasswordRequest(et_pw.getText().toString());
				break;
			default:
				break;
				
			}
		}
	};

	private void setPasswordRequest(String password) {
		// Exact, case-sensitive comparison; "abc123" against "Abc123" shows the mismatch toast and
		// sends no request.
		if (!password.equals(et_pw_confirm.getText().toString())) {
			ToastUtil.showToastDefault(getBaseContext(), R.string.set_pw_input_check);
			return;
		} else {
			PwVerifyUtil.modifyPw(SetPwActivity.this, password, new PwVerifyUtil.PwModify() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					// Only status 200 with a non-empty body is acted on; other successes give no
					// feedback.
					if (statusCode == 200) {
						if (!StringUtils.isNull(responseString)) {
							LogUtil.i(getClass(),"responseString="+responseString);
							NewHttpUtil.BASE_RESPONSE res = NewHttpUtil.preProcessResponse(responseString);
							if (res.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
								if (fromWhere.equalsIgnoreCase("SecuritySettingActivity")) {
									// Not cancelable, so the user can leave it only through the
									// button, which closes it and logs out.
									final OneBtnPromptDialog dialog = new OneBtnPromptDialog(SetPwActivity.this);
									dialog.setCancelable(false);
									dialog.setPromptBtnText(R.string.ok);
									dialog.setPromptBtnClick(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.closePromptDialog();
											LoginUtil.logout(SetPwActivity.this);
										}
									});
									dialog.showPromptDialog(R.string.modify_pw_exit_login);
								} else {
									LoginUtil.goToMain(SetPwActivity.this,loginParam);
								}
							} else {
								// Shows the server's own message when it has one, else a generic
								// service-unavailable toast.
								if (StringUtils.isNull(res.message)) {
									ToastUtil.showToastDefault(getBaseContext(), R.string.login_info_error_service_unavailable);
								} else {
									ToastUtil.showToastDefault(getBaseContext(), res.message);
								}
							}
						}
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					LogUtil.i(getClass(),"statusCode="+statusCode);
					// Timeouts are recognised only from the throwable's cause, not the throwable
					// itself.
					if (throwable.getCause() instanceof ConnectTimeoutException
							||throwable.getCause() instanceof SocketTimeoutException) {
						LoginUtil.showPromptDialog(SetPwActivity.this, R.string.login_info_error_timeout);
					} else {
						// Product mode shows a generic message; other modes include the HTTP
						// status code for debugging.
						if (Constants.PRODUCT_MODE.PRODUCT == Constants.productMode) {				
							LoginUtil.showPromptDialog(SetPwActivity.this, R.string.login_info_error_service_unavailable);
						} else {
							LoginUtil.showPromptDialog(SetPwActivity.this, getString(R.string.login_info_error_service_unavailable_debug,statusCode));
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * One watcher class serves both fields; afterTextChanged branches on the id of the EditText it
	 * was built with.
	 */
	class MyEditTextChangeListener implements TextWatcher {
		private EditText mEditText;

		public MyEditTextChangeListener(EditText editText) {
			mEditText = editText;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			switch (mEditText.getId()) {
			case R.id.et_pw:
				// A leading space resets the field to its trimmed text, so " abc " becomes "abc";
				// setText fires this watcher again on the new text.
				if (editable.toString().startsWith(" ")) {
					et_pw.setText(editable.toString().trim());
				}
				enableClick();
				// More than 20 characters are cut to the first 20, the cursor goes to the end and
				// a toast warns; with 21 characters, the re-fired watcher then sees 20 and stops.
				if (editable.length() > 20) {
					et_pw.setText(editable.toString().substring(0, 20));
					Selection.setSelection(et_pw.getText(), et_pw
							.getText().length());
					ToastUtil.showToastDefault(getBaseContext(), R.string.login_pw_very_long);
				}
				// Changes the clear icon only when visibility must flip: shown on first non-empty
				// text, hidden when emptied.
				if (btn_pw_clear != null
						&& btn_pw_clear.getVisibility() == View.INVISIBLE
						&& editable.length() > 0) {
					btn_pw_clear.setVisibility(View.VISIBLE);
				} else if (btn_pw_clear != null
						&& btn_pw_clear.getVisibility() == View.VISIBLE
						&& editable.length() == 0) {
					btn_pw_clear.setVisibility(View.INVISIBLE);
				}
 				break;
			case R.id.et_pw_confirm:
				// Same leading-space trim as the first field, applied to the confirmation field.
				if (editable.toString().startsWith(" ")) {
					et_pw_confirm.setText(editable.toString().trim());
				}
				enableClick();
				// Same 20-character cap and toast as the first field.
				if (editable.length() > 20) {
					et_pw_confirm
							.setText(editable.toString().substring(0, 20));
					Selection.setSelection(et_pw_confirm.getText(),
							et_pw_confirm.getText().length());
					ToastUtil.showToastDefault(getBaseContext(), R.string.login_pw_very_long);
				}
				if (confirm_pw_clear != null
						&& confirm_pw_clear.getVisibility() == View.INVISIBLE
						&& editable.length() > 0) {
					confirm_pw_clear.setVisibility(View.VISIBLE);
				} else if (confirm_pw_clear != null
						&& confirm_pw_clear.getVisibility() == View.VISIBLE
						&& editable.length() == 0) {
					confirm_pw_clear.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
	
	@Override
	public void onBackPressedSupport() {
		// When the screen was opened with can_back false, the back key is ignored.
		if (!canBack) {
			return;
		}
		super.onBackPressedSupport();
	}
}
