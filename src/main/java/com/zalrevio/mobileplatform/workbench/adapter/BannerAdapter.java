/*
 * Supplies the pages of a banner ViewPager from a list of BannerBean, with one inflated image view
 * per entry. Each page loads the bean's picture URL with a placeholder. On tap it logs an
 * analytics event carrying the open URL, then opens that URL in WebAppActivity with the bean's
 * share type. instantiateItem adds a page to the container and destroyItem removes it; the page
 * view itself is the key object that isViewFromObject compares.
 */
package com.zalrevio.mobileplatform.workbench.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.entity.BannerBean;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdapter extends PagerAdapter {

    private Context context;
    ArrayList<BannerBean> data;

    public BannerAdapter(Context context, ArrayList<BannerBean> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero pages.
        if(ListUtil.isEmpty(data)) return 0;
        return data.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.view_workbench_banner_item, container, false);
        ImageView appIcon = v.findViewById(R.id.imageView);
        if(ListUtil.isNotOutOfBounds(data, position)){
            BannerBean bannerBean = data.get(position);
            if(bannerBean != null && appIcon != null){
                MyAppUtil.displayImageView(R.drawable.img_placeholder_8, R.drawable.img_placeholder_8, appIcon,
                        bannerBean.picUrl, 0, false);
                // The tap logs the event first; a JSON error is only printed, so opening the page
                // still goes ahead.
                appIcon.setOnClickListener(v1 -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("open_url", StringUtils.getNoneNullString(bannerBean.openUrl));
                        AnalysisUtil.eventTriggered("20000_02_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // With an empty or null URL only the event is logged. The context must be an
                    // Activity, because it is cast for JumpParam.
                    if(!TextUtils.isEmpty(bannerBean.openUrl)) {
                        JumpParam jumpParam = new JumpParam(((Activity) context), bannerBean.openUrl);
                        jumpParam.setShareType(bannerBean.shareType);
                        WebAppActivity.jumpToWebPage(jumpParam);
                    }
                });
                container.addView(v);
            }
        }
        return v;
    }

}
