/*
 * Displays a scanned plain-text result and lets the user copy it. onCreateView loads the layout,
 * reads the "result" extra and only then builds the views, because initView shows that value
 * immediately. The left header area closes the screen. The copy button puts the displayed text on
 * the clipboard and confirms with a toast.
 */
package com.zalrevio.app.zxing;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

public class QRScanResultActivity extends SoftBaseActivity{
	private final String TAG = "QRScanResultActivity";
	private TextView mContentStr;
	private Button copyBtn;
	
	private String resultStr = null;

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_qrscan_result);
		// getStringExtra returns null when the extra is absent.
		resultStr = this.getIntent().getStringExtra("result");
		// Must run after resultStr is read, since initView writes it into the text view.
		initView();
		initHeadView();
	}

	private void initHeadView() {
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.scan_result_title);
	}
	
	private void initView(){
		mContentStr = (TextView)findViewById(R.id.string_content);
		findViewById(R.id.ly_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				QRScanResultActivity.this.finish();
			}
		});
		mContentStr.setText(resultStr);
		copyBtn = (Button)findViewById(R.id.button_copy);
		ThemeUtils.getInstance().setButton(copyBtn);
		copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the text as displayed, trimmed, so leading and trailing whitespace from
				// the scan is not copied.
				ViewUtil.setClipText(mContentStr.getText().toString().trim());
				ToastUtil.showToastDefault(getBaseContext(), R.string.copy_success);
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
	}
	
}
