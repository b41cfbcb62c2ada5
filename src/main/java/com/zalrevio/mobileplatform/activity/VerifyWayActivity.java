package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zalrevio.weizhushou.R;

/**
 * Lets a phone-login user choose how to prove who they are before setting a new password: with
 * the current password or with an SMS code.
 */
public class VerifyWayActivity extends SoftBaseActivity {

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_verify_way);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.pw_modify);
        setDividerVisibility(View.VISIBLE);
        findViewById(R.id.verifyByOldPw).setOnClickListener(v -> openModifyPw(ModifyPwWay.PHONE_OLD_PW));
        findViewById(R.id.verifyByCaptcha).setOnClickListener(v -> openModifyPw(ModifyPwWay.CAPTCHA));
    }

    private void openModifyPw(ModifyPwWay way) {
        Intent intent = new Intent(this, ModifyPwActivity.class);
        intent.putExtra("modifyPwWay", way.ordinal());
        startActivity(intent);
        finish();
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
