/*
 * Shows a recommendation screen with a QR code of a download page address and a button that opens
 * a share panel. onCreateView sets the layout, initHead fills the title bar, and initView builds
 * the QR image and wires the share button.
 */
package com.zalrevio.mobileplatform.mine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrevio.app.zxing.QRCodeUtil;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.weizhushou.R;

public class RecommendActivity extends SoftBaseActivity {
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_recommend);

        initHead();
        initView();
    }

    @Override
    public void onDestroy() {
        // Hides any progress dialog before the base class tears down the activity.
        hideProgressDialog();
        super.onDestroy();
    }

    public void initHead() {
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(getResources().getString(R.string.recommend_title));
    }

    private void initView() {
        ImageView qr = (ImageView)findViewById(androidx.media.R.id.icon);
        String info = Constant.getV3AddressURL("/wzsdownload/jump.html");
        // The QR code encodes the jump page URL, sized at 180 dp converted to pixels.
        Bitmap bitmap = QRCodeUtil.createQRImage(info, DensityUtils.dip2px(180));
        qr.setImageBitmap(bitmap);

        Button button = (Button)findViewById(R.id.btn_recommend);
        ThemeUtils.getInstance().setButton(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Title and text come from string resources, and the links are built through
                // Constant.getV3AddressURL.
                ShareUtil.ShareContent content = new ShareUtil.ShareContent(getString(R.string.share_panel_recommend_title),
                                                                            getString(R.string.share_panel_recommend_content),
                                                                            Constant.getV3AddressURL("/wzsdownload/index.html"),
                                                                            com.zhihu.matisse.R.mipmap.ic_launcher,
                                                                            Constant.getV3AddressURL("/images/yzs_qq_share.png"));

                // Starts from the ALL mask and clears three entries with and-not, so every other
                // share way stays enabled.
                int all = ShareUtil.ShareWay.ALL.value();
                all = all & ~ShareUtil.ShareWay.CHANGE_FONT.value();
                all = all & ~ShareUtil.ShareWay.REFRESH.value();
                all = all & ~ShareUtil.ShareWay.FEEDBACK.value();
                ShareUtil shareUtil = new ShareUtil(content, all, ShareUtil.PanelType.RECOMMEND);
                // The panel is opened with the base context rather than the activity itself.
                shareUtil.openShare(getBaseContext());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Messages are ignored on this screen.
     */
    @Override
    public void handleMessage(Message msg) {

    }
}
