/*
 * Shows a non-cancelable AlertDialog with a swipeable pager of entries, each an image, title and
 * content. A row of dots tracks the current page. Under the pager sit one or two buttons, chosen
 * by the number of labels. showModal inflates the layout, then initContent builds the pager and
 * dots and initBtn wires the buttons. Any button click first dismisses the dialog. It then passes
 * ClickCallback the label count and a JSONObject with code 0, an empty message and the clicked
 * buttonIndex.
 */
package com.zalrevio.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.com.fidolibrary.R;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

import org.apache.cordova.UIControl.UIControl;
import org.json.JSONException;
import org.json.JSONObject;

public class Modal {
    /**
     * Page data for the pager. A null or empty list gives zero pages, and dots appear only when it
     * holds two or more entries.
     */
    private ArrayList<UIControl.ModalEntity> modals;
    /**
     * Must be non-null with at least one label. Exactly one label gives the single button; any
     * other size reads indexes 0 and 1, so it needs at least two.
     */
    private ArrayList<String> btnLabels;
    private ClickCallback clickCallback;

    private AlertDialog dialog;
    private Activity context;

    /**
     * Holds one dot per page, or stays null when there is at most one page; onPageSelected relies
     * on that null check.
     */
    private ImageView[] imageViews; // 存放指示点的数组
    private LayoutInflater inflater;

    public Modal(Activity activity, ArrayList<UIControl.ModalEntity> modals, ArrayList<String> btnLabels, ClickCallback clickCallback) {
        this.context = activity;
        this.modals = modals;
        this.btnLabels = btnLabels;
        this.clickCallback = clickCallback;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * 展示弹窗
     */
    public boolean showModal() {
        // Returns false and shows nothing when there is no activity or it is finishing. A dialog
        // cannot be attached to a window that is going away.
        if (context == null || context.isFinishing()) {
            return false;
        }
        // Calling showModal again dismisses the dialog still showing and replaces it, so only the
        // newest dialog is kept in the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(context, R.style.MyDialogStyle).create();
        // show() runs before the window content is set, so AlertDialog installs its own content
        // first; setContentView then replaces it with view_modal.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setContentView(com.zalrevio.weizhushou.R.layout.view_modal);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets this dialog window interact with the soft input
        // method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Both init calls look up their views in the window content set just above, so they must
        // come after setContentView.
        initContent(dialog);
        initBtn(dialog);
        return true;
    }

    private void initContent(AlertDialog dialog) {
        WrapContentHeightViewPager pager = dialog.findViewById(com.zalrevio.common.R.id.pager);
        MyPagerAdapter adapter = new MyPagerAdapter();
        pager.setAdapter(adapter);
        // Dots are built after the adapter is set but before the listener is attached, so
        // onPageSelected always sees the array initDot created.
        initDot(dialog);

        // 监听页面切换事件
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Checking for null covers zero or one page, where no dots exist. The selected
                // index gets the focus drawable and every other dot gets blur.
                if (imageViews != null) {
                    for (int i = 0; i < imageViews.length; i++) {
                        if (i == position) {
                            imageViews[i].setImageResource(com.zalrevio.weizhushou.R.drawable.bg_modal_dian_focus);
                        } else {
                            imageViews[i].setImageResource(com.zalrevio.weizhushou.R.drawable.bg_modal_dian_blur);
                        }
                    }
                }
            }
        });
    }

    private void initDot(AlertDialog dialog) {
        LinearLayout dot_group = dialog.findViewById(com.zalrevio.weizhushou.R.id.dotRoot);
        // The dot row and the array are cleared first, so a rebuilt dialog never keeps dots from
        // an earlier modal list.
        dot_group.removeAllViews();
        imageViews = null;
        if (modals == null || modals.size() <= 1 || context == null || context.isFinishing()) {
            return;
        }
        imageViews = new ImageView[modals.size()];
        // Each dot is an 8dp square with 5dp margins on both sides, so neighbouring dots sit 10dp
        // apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dip2px(8), DensityUtils.dip2px(8));
        params.rightMargin = DensityUtils.dip2px(5);
        params.leftMargin = DensityUtils.dip2px(5);
        for (int i = 0; i < modals.size(); i++) {
            ImageView dot = new ImageView(context);
            dot.setLayoutParams(params);
            imageViews[i] = dot;
            // Page 0 is shown first, so only the first dot starts in the focus state.
            if (i == 0) {
                imageViews[i].setImageResource(com.zalrevio.weizhushou.R.drawable.bg_modal_dian_focus);
            } else {
                imageViews[i].setImageResource(com.zalrevio.weizhushou.R.drawable.bg_modal_dian_blur);
            }
            dot_group.addView(imageViews[i]);
        }
    }

    private void initBtn(AlertDialog dialog) {
        View oneBtnGroup = dialog.findViewById(com.zalrevio.weizhushou.R.id.one_btn_group);
        TextView singleBtn = dialog.findViewById(com.zalrevio.weizhushou.R.id.single_btn);
        View twoBtnGroup = dialog.findViewById(com.zalrevio.weizhushou.R.id.two_btn_group);
        TextView leftBtn = dialog.findViewById(com.zalrevio.weizhushou.R.id.left_btn);
        TextView rightBtn = dialog.findViewById(com.zalrevio.weizhushou.R.id.right_btn);
        // With labels ["OK"], only the single button shows. With ["Cancel","OK"], the right button
        // reports click(2, {"code":0,"message":"","buttonIndex":1}).
        if (btnLabels.size() == 1) {
            String singleText = btnLabels.get(0);
            oneBtnGroup.setVisibility(View.VISIBLE);
            twoBtnGroup.setVisibility(View.GONE);
            singleBtn.setText(singleText);
            singleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the callback runs, so the callback may safely
                    // open a new modal.
                    dismiss();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", 0);
                        obj.put("message", "");
                        obj.put("buttonIndex", 0);
                        if (clickCallback != null) {
                            // The first argument is the total label count, not the clicked index;
                            // the index travels in the JSON as buttonIndex.
                            clickCallback.click(btnLabels.size(), obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            oneBtnGroup.setVisibility(View.GONE);
            twoBtnGroup.setVisibility(View.VISIBLE);
            leftBtn.setText(btnLabels.get(0));
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", 0);
                        obj.put("message", "");
                        obj.put("buttonIndex", 0);
                        if (clickCallback != null) {
                            clickCallback.click(btnLabels.size(), obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            rightBtn.setText(btnLabels.get(1));
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", 0);
                        obj.put("message", "");
                        obj.put("buttonIndex", 1);
                        if (clickCallback != null) {
                            clickCallback.click(btnLabels.size(), obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void dismiss() {
        // Guards against a dialog that was never created or is already gone, so repeated clicks do
        // not dismiss twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A null or empty list is reported as zero pages.
            if (ListUtil.isEmpty(modals)) {
                return 0;
            }
            return modals.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the inflated page view itself as the key object, so identity
            // comparison matches a page to its view.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 初始化布局
            View imageView = inflater.inflate(com.zalrevio.weizhushou.R.layout.bg_modal_image, container, false);
            // The fields default to empty strings, so a missing entry or null field still yields a
            // page with blank text and the placeholder image.
            String image = "";
            String title = "";
            String desc = "";
            if (ListUtil.isNotOutOfBounds(modals, position)) {
                UIControl.ModalEntity modalEntity = modals.get(position);
                if (modalEntity != null) {
                    image = StringUtils.getNoneNullString(modalEntity.image);
                    title = StringUtils.getNoneNullString(modalEntity.title);
                    desc = StringUtils.getNoneNullString(modalEntity.content);
                }
            }
            PorterShapeImageView popup_icon = imageView.findViewById(com.lxj.xpopup.R.id.image);
            if (popup_icon != null) {
                // An OutOfMemoryError while loading the image is caught, so the title and content
                // are still set and the page is still added.
                try {
                    displayImageView(com.zalrevio.weizhushou.R.drawable.img_placeholder_top_radius, com.zalrevio.weizhushou.R.drawable.img_placeholder_top_radius, popup_icon, image, false);
                } catch (OutOfMemoryError e) {
                }
            }

            TextView modal_title = imageView.findViewById(androidx.media.R.id.title);
            modal_title.setText(title);
            TextView modal_desc = imageView.findViewById(com.lxj.xpopup.R.id.content);
            modal_desc.setText(desc);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int arg1, Object arg2) {
            // Removes the page view that instantiateItem added and returned as the key object.
            container.removeView((View) arg2);
        }
    }

    private void displayImageView(int loadingImgRes, int loadErrorImgRes, ImageView imageView, String imageUrl, boolean isOutside) {
        // Forwards every argument to MyAppUtil.displayImageView, adding a fixed 0.0F.
        MyAppUtil.displayImageView(loadingImgRes, loadErrorImgRes, imageView, imageUrl, 0.0F, isOutside);
    }

    /**
     * 弹窗回调
     */
    public interface ClickCallback {
        /**
         * 回调
         *
         * @param buttonNums 按钮数
         * @param message    返回值
         */
        void click(int buttonNums, JSONObject message);
    }
}
