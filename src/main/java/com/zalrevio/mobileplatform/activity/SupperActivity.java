/*
 * Hosts an offline web app inside a Cordova web view. On creation it reads the app id and page
 * path from the intent, builds the web view, then asks the server for the app's latest offline
 * version. That answer goes to OfflineUtil, or the locally saved version does when the request
 * fails or the answer does not match. OfflineUtil resolves a local directory, which load opens as
 * a file URL. Loading and error overlays are added lazily over the content and toggled around each
 * request, and page-start messages from the web view restyle the header from URL parameters.
 */
package com.zalrevio.mobileplatform.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil;
import com.zalrevio.mobileplatform.workbench.util.OfflineUtil;
import com.zalrevio.util.ColorUtil;
import com.zalrevio.util.UrlUtil;
import com.zalrevio.weizhushou.R;
import com.qmuiteam.qmui.widget.QMUILoadingView;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.LOG;
import org.apache.cordova.yzs.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupperActivity extends CordovaActivity {


    /**
     * Intent extra key for the app code, which is also published as the program id and saved as
     * the agent_id preference.
     */
    public static final String EXTRA_ID = "PROGRAM_ID";
    /**
     * Holds a page path relative to the app's www folder; onCreateView defaults it to index.html.
     */
    private static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    private static final String EXTRA_QR_RESULT = "EXTRA_QR_RESULT";

    private String filePath;

    private String appId;
    //加载动画
    private QMUILoadingView mLoadingView;
    private RelativeLayout mLoadingLayout;
    private View mErrorView;
    /**
     * Read from the showRightTwo extra, default true; when false, both header styles in
     * customHeadView hide the right menu button.
     */
    private boolean showRightTwo;

    /**
     * Opens the app's default page and passes qrResult on to load, which publishes it through
     * MSuperAppUtil.
     */
    public static void start(Context context,String appId,String qrResult) {
        Intent intent = new Intent(context, SupperActivity.class);
        intent.putExtra(EXTRA_ID,appId);
        intent.putExtra(EXTRA_QR_RESULT,qrResult);
        context.startActivity(intent);
    }
    /**
     * Unlike start, this puts its third argument under EXTRA_FILE_PATH, so it becomes the page
     * path inside www and no QR result is set.
     */
    public static void startLocal(Context context,String appId,String qrResult) {
        Intent intent = new Intent(context, SupperActivity.class);
        intent.putExtra(EXTRA_ID,appId);
        intent.putExtra(EXTRA_FILE_PATH,qrResult);
        context.startActivity(intent);
    }

    /**
     * Disposed in onDestroy before the base class tears down.
     */
    private CompositeDisposable subscribe = new CompositeDisposable();

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        appId = getIntent().getStringExtra(EXTRA_ID);
        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        showRightTwo = getIntent().getBooleanExtra("showRightTwo",true);
        // Published globally and also saved as agent_id; onDestroy clears the program id again.
        MSuperAppUtil.setProgramId(appId);
        SpfUtil.setValue("agent_id",appId);
        if(TextUtils.isEmpty(filePath)){
            filePath = "index.html";
        }
        // initView must run before requestVersion, because the download callback calls load, which
        // needs appView.
        initView();
        initHeadView();
        requestVersion();
        if (Build.VERSION.SDK_INT >= 23) {
            //获取写SD卡权限用于下载离线文件。
            String[] permissionArr = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Request code 102 is matched in onRequestPermissionsResult; loading goes on without
            // waiting for the user's answer.
            this.requestPermissions(permissionArr, 102);
        }
    }

    /**
     * Hides the rl_title bar when the current layout contains one.
     */
    private void initHeadView() {
        View titleView = findViewById(R.id.rl_title);
        if (titleView != null){
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the error overlay on first use and adds it over the content; later calls only make
     * it visible again.
     */
    private void showError() {
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(this).inflate(R.layout.layout_super_load_error, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            addContentView(mErrorView, layoutParams);
            TextView reload = findViewById(com.zalrevio.fastlib.R.id.btn_reload);
            reload.setOnClickListener(v -> {
                // Reload does nothing while the network is unavailable; otherwise it restarts the
                // version request and hides the overlay.
                if (SystemHelper.isNetworkValid(this)) {
                    requestVersion();
                    mErrorView.setVisibility(View.GONE);
                }
            });
            reload.setTextColor(ThemeUtils.sPrimaryColor);
            reload.setBackground(ThemeUtils.getInstance().getShape(2, 1,ThemeUtils.sPrimaryColor));
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // Builds a full-screen layout with a centred spinner of size 100 once; later calls reuse
        // the same layout and only show it.
        if (mLoadingLayout == null) {
            mLoadingLayout = new RelativeLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            addContentView(mLoadingLayout, layoutParams);
            mLoadingView = new QMUILoadingView(this);
            mLoadingLayout.addView(mLoadingView);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoadingView.setLayoutParams(lp);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.setColor(ContextCompat.getColor(this, com.zalrevio.core.R.color.qmui_config_color_black));
            mLoadingView.setBackgroundColor(getResources().getColor(com.zalrevio.core.R.color.qmui_s_transparent));
            mLoadingView.setActivated(true);
            mLoadingView.setSize(100);
            mLoadingView.start();
        }
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Does nothing if showLoading has never run.
        if (mLoadingLayout != null) {
            mLoadingView.stop();
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    private void requestVersion() {
        showLoading();
        try {
            // The body is the default request JSON plus an app_code_list holding only appId,
            // AES-encrypted and sent as text/plain with the access token in the query string.
            JSONObject json = NewHttpUtil.defaultPost();
            JSONArray appCodeList = new JSONArray();
            appCodeList.put(appId);
            json.put("app_code_list", appCodeList);

            String content = json.toString();
            String jsonStr = MysoftAesCrypt.encrypt(content);
            OkGo.post(Constant.getV3AddressURL("/api/wzs/get-offline-app-last-open-version") + "?" +
                    "access_token" + "=" +
                    MySoftCommonDataManager.getInstance().getAccessToken())
                    .upRequestBody(RequestBody.create(jsonStr, MediaType.parse("text/plain;charset=utf-8")))
                    .execute(new AbsCallback<Object>() {

                        @Override
                        public Object convertResponse(Response response) throws Throwable {
                            // A missing response or body becomes an empty string, which onSuccess
                            // then preprocesses like any other body.
                            if (response != null && response.body() != null) {
                                return response.body().string();
                            } else {
                                return "";
                            }
                        }

                        @Override
                        public void onSuccess(com.lzy.okgo.model.Response<Object> response) {
                            NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(response.body() + "");
                            // Only the first entry of data is used, and only when its app_code
                            // equals appId; an empty, missing or mismatched result falls back to
                            // onRequestVersionFailed.
                            JSONArray data = baseResponse.jsonObject.optJSONArray("data");
                            if (data != null && data.length() != 0) {
                                JSONObject resultObj = data.optJSONObject(0);
                                if(resultObj == null){
                                    onRequestVersionFailed();
                                }else {
                                    String respAgentId = resultObj.optString("app_code", "");
                                    if (!TextUtils.equals(appId, respAgentId)) {
                                        onRequestVersionFailed();
                                    } else {
                                        String version = resultObj.optString("app_version");
                                        // force_update defaults to 0 when the server omits it.
                                        downRes(resultObj.optString("download_url"), version, resultObj.optInt("force_update", 0));
                                    }
                                }
                            }else{
                                onRequestVersionFailed();
                            }
                        }

                        @Override
                        public void onError(com.lzy.okgo.model.Response<Object> response) {
                            // Network and HTTP errors use the saved local version, the same as a
                            // bad answer.
                            onRequestVersionFailed();
                        }
                    });
        } catch (Exception e) {
            // Only exceptions while building the request land here; they skip the local fallback
            // and show the error view directly.
            hideLoading();
            showError();
        }


    }

    private void onRequestVersionFailed() {
        // Looks up the version saved under SupperLocalVersion followed by appId, so app abc uses
        // key SupperLocalVersionabc; an unsaved value turns into the empty string.
        Object version = SpfUtil.getValue("SupperLocalVersion" + appId,"");
        // A null URL and force flag 0 ask OfflineUtil for the copy already on the device.
        downRes(null, version + "", 0);
        LogUtil.i(TAG,"onRequestVersionFailed");
    }

    /**
     * 加载离线应用资源
     *
     * @param url
     * @param version
     * @param isDownForce
     */
    private void downRes(String url, String version, int isDownForce) {
        // Both callbacks move to the UI thread before touching views. On success, the directory is
        // loaded and appId becomes OfflineUtil's current app id, which onDestroy resets.
        OfflineUtil.getInstance().getResPath(appId,url, version, isDownForce, new OfflineUtil.Callback() {

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    hideLoading();
                    showError();
                });
            }

            @Override
            public void onFinish(String dirPath) {
                runOnUiThread(() -> {
                    hideLoading();
                    load(dirPath);
                    OfflineUtil.mCurrentAppId = appId;
                });
            }
        });
    }


    @Override
    protected void loadConfig() {
        // Looks for res/xml/supper_app first under this class's package name and then under the
        // application package. If both lookups fail, preferences, launchUrl and pluginEntries are
        // left unset.
        int id = getResources().getIdentifier("supper_app", "xml", getClass().getPackage().getName());
        if (id == 0) {
            id = getResources().getIdentifier("supper_app", "xml", getPackageName());
            if (id == 0) {
                LOG.e(TAG, "res/xml/config.xml is missing!");
                return;
            }
        }
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getResources().getXml(id));
        preferences = parser.getPreferences();
        // Intent extras are layered into the parsed preferences.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed before the base class runs; afterwards the program path, the
        // program id and the current app id set during loading are reset.
        if (subscribe != null) {
            subscribe.dispose();
        }
        super.onDestroy();
        MSuperAppUtil.setProgramPath("");
        MSuperAppUtil.setProgramId("");
        OfflineUtil.mCurrentAppId = null;
    }

    private void initView() {
        appView = this.makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The saved web text zoom is applied only when positive; a failure while applying it is
        // printed and ignored.
        int percent = PrefsHelper.getPrefs(AppPrefs.class).getWebTextZoom();
        if(percent > 0){
            try{
                SystemHelper.setWebTextZoom(appView.getView(),percent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // If a layout_debug_tools layout is bundled, the web view goes into its content
        // FrameLayout; otherwise the web view itself becomes the content view.
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        View contentView;
        if (layoutId == 0){
            contentView = (View) appView.getView();
        }else {
            //增加旧版本调试工具支持
            contentView = LayoutInflater.from(this).inflate(layoutId, null);
            FrameLayout contentParent = (FrameLayout) ResFinder.findViewById(this,contentView,"content");
            contentParent.addView(appView.getView());
        }
        setContentView(contentView);

        if (!appView.isInitialized()) {
            // Initialised only once, using the pluginEntries and preferences fields that
            // loadConfig fills.
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
        if ("media".equals(volumePref)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        appView.getView().requestFocusFromTouch();

    }

    private void load(String dirPath) {
        String qr = getIntent().getStringExtra(EXTRA_QR_RESULT);
        // The QR result and the resolved directory are published before the page loads.
        MSuperAppUtil.setProgramQRResult(qr);

        MSuperAppUtil.setProgramPath(dirPath);
        String filePath = "www" + File.separator + this.filePath;
        // Existence is always checked on www/index.html, whichever page filePath names.
        File file = new File(dirPath, "www" + File.separator + "index.html");
        String url = "file" + File.pathSeparator + File.separator + File.separator + File.separator + File.separator + dirPath + filePath;
        if (file.exists()) {
            loadUrl(url);
        } else {
            showError();
        }
    }

    @Override
    public void handleMessage(Message message) {

    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        switch (i) {
            //获取写SD卡权限用于下载离线文件。
            case 102:
                // Only the first result is checked; a denial shows the storage permission tip,
                // while a grant or an empty result does nothing.
                if (ints.length > 0 && ints[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.showPermissionTip(this, R.string.p_write_ext_tip, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // For onPageStarted the data is the URL being loaded and is used to restyle the header;
        // every message is still passed on to the base class.
        switch (id){
            //监听网页开始加载
            case "onPageStarted":
                customHeadView(""+data);
                break;
        }
        return super.onMessage(id, data);
    }

    /**
     * 根据参数动态改变headView
     */
    private void customHeadView(String url) {
        // The query parameters of the page URL drive the header style.
        Map<String, String> params = UrlUtil.URLRequest(url);
        //增加动态改变顶部bar的颜色  yzs_nav_bgcolor
        if(params.containsKey("yzs_nav_bgcolor")){
            String colorString = params.get("yzs_nav_bgcolor") ;
            colorString = ColorUtil.replaceAllSymbol(colorString);
            // A legal yzs_nav_bgcolor gives the coloured bar with a white back label and white
            // back, close and menu icons, with no button backgrounds, and then returns.
            if (ColorUtil.isLegalColor(colorString)){
                setHeadViewColor(Color.parseColor(colorString));
                setLeftLableColor(Color.WHITE);
                setLeftImage(ContextCompat.getDrawable(this, R.drawable.icon_actionbar_back_custom));
                setLeftLayoutBackground(null);

                //链接打开、 关闭icon、更多icon 也需要白色
                mHeadView.getLeftThree().setImageResource( R.drawable.icon_webview_closed_custom);
                setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu,Color.WHITE));
                setRightTwoLayoutBackground(null);
                //支持动态关闭
                setRightTwoVisibility(!showRightTwo ? View.GONE : View.VISIBLE);
                return;
            }
        }
        // Without a usable colour the header goes back to theme colours, so a later page without
        // the parameter undoes an earlier one.
        setLeftLableColor(ContextCompat.getColor(this, R.color.default_navigator_text_color));
        setLeftImage(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_back_x, ThemeUtils.sTabLogoColor));
        setLeftLayoutBackground(ContextCompat.getDrawable(this, R.drawable.headview_left_click_bg));

        //链接打开、 关闭icon、更多icon 恢复宿主应用颜色
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_webview_closed);
        drawable.setTint(ThemeUtils.sTabLogoColor);
        mHeadView.getLeftThree().setImageDrawable(drawable);
        setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu,ThemeUtils.sTabLogoColor));
        setRightTwoLayoutBackground(ContextCompat.getDrawable(this, R.drawable.headview_left_click_bg));
        //支持动态关闭
        setRightTwoVisibility(!showRightTwo ? View.GONE : View.VISIBLE);
    }
}
