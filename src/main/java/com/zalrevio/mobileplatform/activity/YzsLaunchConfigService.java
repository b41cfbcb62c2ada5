/*
 * Fetches the launch configuration for the current tenant and prepares it for later use.
 * getLaunchConfig posts the AES-encrypted default request with the access token. On an OK response
 * it writes the whole JSON to launch-config.json under the tenant folder on a background thread.
 * At the same time it parses the JSON with parseLaunchConfig so the splash and logo images are
 * preloaded into the image loader's memory and disk caches. parseLaunchConfig turns the config and
 * tenant_config objects into YzsConfig and TenantConfig beans.
 */
package com.zalrevio.mobileplatform.activity;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.splash.LaunchConfig;
import com.zalrevio.mobileplatform.splash.TenantConfig;
import com.zalrevio.mobileplatform.splash.YzsConfig;
import com.zalrevio.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class YzsLaunchConfigService {

    public static final String TAG = "YzsLaunchConfigService";

    /**
     * Builds a relative storage path from the saved tenant_id; for example, tenant t1 gives
     * t1/launch-config.json.
     */
    public static String launchConfigPath() {
        return (String) SpfUtil.getValue("tenant_id", "") + "/" + "launch-config.json";
    }

    /**
     * Returns whatever NewHttpUtil's post returns; the server's answer arrives later in the
     * handler.
     */
    public static Boolean getLaunchConfig() {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity reqEntity = null;
        try {
            JSONObject json = NewHttpUtil.defaultPost();
            String content = json.toString();

            String jsonStr = MysoftAesCrypt.encrypt(content);
            reqEntity = new StringEntity(jsonStr, "utf-8");
        } catch (Exception e) {
            // If building or encrypting the body throws, the error is printed and a null reqEntity
            // is passed to post.
            e.printStackTrace();
        }

        final String configPath = launchConfigPath();
        return NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL("/api/wzs/get-yzs-launch-config"),
                params, reqEntity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Needs status 200, a non-empty body and an OK result type; any other
                        // response does nothing.
                        if (statusCode == 200) {
                            if (!StringUtils.isNull(responseString)) {
                                NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                                if (baseResponse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    // The file write runs on its own thread. The path is taken
                                    // when the request is sent, so it uses the tenant_id current
                                    // then. Write errors are only printed.
                                    new Thread(() -> {
                                        String configJson = baseResponse.jsonObject.toString();
                                        try {
                                            FileUtil.writeFileInStorage(MySoftDataManager.getInstance().getContext(), configPath, configJson.getBytes("utf-8"));
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }).start();

                                    // Parsing runs on the callback thread while the write thread
                                    // may still be converting the same JSONObject to text.
                                    LaunchConfig launchConfig = parseLaunchConfig(baseResponse.jsonObject);
                                    if (launchConfig != null) {
                                        // Each image is loaded with a null listener, so the only
                                        // effect is filling the memory and disk caches.
                                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                .cacheInMemory(true).cacheOnDisk(true).build();

                                        // The tenant picture and logo are preloaded first, then
                                        // the Yzs picture; blank URLs are skipped.
                                        if (launchConfig.getTenantConfig() != null) {
                                            if (!TextUtils.isEmpty(launchConfig.getTenantConfig().getPic_url())) {
                                                MyApplication.getInstance().imageLoader.loadImage(launchConfig.getTenantConfig().getPic_url(), options, null);
                                            }
                                            if (!TextUtils.isEmpty(launchConfig.getTenantConfig().getTenant_logo_url())) {
                                                MyApplication.getInstance().imageLoader.loadImage(launchConfig.getTenantConfig().getTenant_logo_url(), options, null);
                                            }
                                        }

                                        if (launchConfig.getYzsConfig() != null) {
                                            if (!TextUtils.isEmpty(launchConfig.getYzsConfig().getPic_url())) {
                                                MyApplication.getInstance().imageLoader.loadImage(launchConfig.getYzsConfig().getPic_url(), options, null);
                                            }
                                        }
                                    }

                                }
                            }
                        }

                    }


                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                    }
                });


    }

    /**
     * Returns null only for null data; otherwise it returns a LaunchConfig whose Yzs or tenant
     * part stays null when that object is missing.
     */
    public static LaunchConfig parseLaunchConfig(JSONObject data) {
        LaunchConfig launchConfigBean = null;
        if (data != null) {
            launchConfigBean = new LaunchConfig();
            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                YzsConfig yzsConfig = new YzsConfig();
                yzsConfig.setPic_url(StringUtils.optString(config, "pic_url"));
                yzsConfig.setOpen_url(StringUtils.optString(config, "open_url"));
                yzsConfig.setTitle(StringUtils.optString(config, "title"));
                yzsConfig.setDescription(StringUtils.optString(config, "description"));
                // An absent share_type defaults to the value of ShareType.LIMIT, and an absent
                // active_time or deadline defaults to 0.
                yzsConfig.setShare_type(config.optInt("share_type", ShareType.LIMIT.value()));
                yzsConfig.setActive_time(config.optLong("active_time",0));
                yzsConfig.setDeadline(config.optLong("deadline",0));
                launchConfigBean.setYzsConfig(yzsConfig);
            }

            JSONObject tenantConfig = data.optJSONObject("tenant_config");
            if (tenantConfig != null) {
                TenantConfig tenantConfigBean = new TenantConfig();
                tenantConfigBean.setPic_url(StringUtils.optString(tenantConfig, "pic_url"));
                tenantConfigBean.setOpen_url(StringUtils.optString(tenantConfig, "open_url"));
                tenantConfigBean.setTenant_logo_url(StringUtils.optString(tenantConfig, "tenant_logo_url"));
                launchConfigBean.setTenantConfig(tenantConfigBean);
            }
        }
        return launchConfigBean;
    }


}
