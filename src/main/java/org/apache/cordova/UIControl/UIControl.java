/*
 * Dispatches string actions sent from JavaScript to native UI work on the hosting activity: title
 * bar text and visibility, closing or going back, opening URLs, screen orientation, a right header
 * button, a modal, progress bar color, and alert, confirm, prompt, toast and action sheet dialogs.
 * onExecute matches the action name case-insensitively, reads parameters from the first argument,
 * and posts view changes to the UI thread through runOnUiThread. Simple actions report success as
 * soon as the work is posted. Dialog actions report only when a button or list item is tapped.
 * Invalid parameters are reported through the callback, often via sendCallBack, which wraps a code
 * and message into a PluginResult.
 */
package org.apache.cordova.UIControl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalrevio.common.R;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.ColorUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.widget.LangButton;
import com.zalrevio.widget.LangTextView;
import com.zalrevio.widget.Modal;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * cordova插件：UIControl
 *
 */
public class UIControl extends BaseCordovaPlugin {

    /**
     * Each branch returns true once the action name matches, even when parameters are rejected,
     * because the rejection has already gone to the callback; false is returned only when no
     * branch matches. Branches that parse before posting read args on the calling thread; alert,
     * confirm, prompt and toast parse inside their UI runnable.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, final CallbackWrapper callbackContext) {
        //设置webview标题
        if (action.equalsIgnoreCase("setTitle")) {
            //1 解析传过来的参数 title
            if (args != null) {
                // The title is read from index 0 and captured by the lambda. Success is sent right
                // after posting, so it does not wait for the text to be applied on the UI thread.
                String title = StringUtils.optString(args, 0);
                //2 切回主线程设置标题
                activity.runOnUiThread(() -> {
                    ((LangTextView) activity.findViewById(R.id.tv_title)).setTextWithString(title);
                });
                //3 执行回调
                callbackContext.success(0, "success");
                //记录日志
                LogUtil.i(getClass(), "title=" + title);
            }
            // When args is null the branch still returns true but sends no callback at all.
            return true;

            //显示隐藏标题栏
        } else if (action.equalsIgnoreCase("showTitleBar")) {
            //1 获取传入的参数
            if (args != null) {
                // optBoolean defaults to true, so a missing or non-boolean first argument shows
                // the title bar; for example args [] gives show = true.
                boolean show = args.optBoolean(0, true);
                // The layout lookup happens on the UI thread and a missing view is skipped
                // quietly, while success has already been sent from the calling thread.
                activity.runOnUiThread(() -> {
                    View view = activity.findViewById(com.zalrevio.weizhushou.R.id.rl_title);
                    if (view != null) {
                        view.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
                //3 执行回调
                callbackContext.success(0, "success");
                //记录日志
                LogUtil.i(getClass(), "show=" + show);
            }
            return true;
            //关闭Activity
        } else if (action.equalsIgnoreCase("closeWindow")) {
            // closeWindow sends no callback; the activity is finished on the UI thread.
            LogUtil.i(getClass(), "closeWindow");
            activity.runOnUiThread(() -> activity.finish());
            return true;
            //返回上页
        } else if (action.equalsIgnoreCase("goBack")) {
            // goBack only walks back when the web view reports history to return to; success is
            // sent whether or not a step back happened.
            LogUtil.i(getClass(), "goBack");
            activity.runOnUiThread(() -> {
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.backHistory();
                    }
                }
            });
            //3 执行回调
            callbackContext.success(0, "success");
            return true;
            //打开新的window
        } else if (action.equalsIgnoreCase("openWindow")) {
            // Unlike the earlier branches, args is not checked for null here, and data may be null
            // when the first argument is not an object.
            JSONObject data = args.optJSONObject(0);
            String fullUrl = "";
            int openWay = 0;
            if (data != null) {
                // The URL passes through UriCodecUtil.dealUrl before the scheme check, so the
                // check applies to the processed form.
                fullUrl = UriCodecUtil.dealUrl(StringUtils.optString(data, "url"));
                openWay = data.optInt("openWay", 0);
            }
            if (StringUtils.isNull(fullUrl) || !(fullUrl.startsWith("http://") || fullUrl.startsWith("https://")) || !(openWay == 0 || openWay == 1)) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.plugin_param_err)));
                }
                return true;
            }
            // Copies into effectively final locals, because fullUrl and openWay were reassigned
            // and a lambda may only capture effectively final variables.
            int finalOpenWay = openWay;
            String finalFullUrl = fullUrl;
            activity.runOnUiThread(() -> {
                // openWay 1 hands the URL to the external browser; openWay 0 opens it in a new
                // in-app web page through WebAppActivity.
                if (finalOpenWay == 1) {
                    IntentUtil.openBrowser(activity, finalFullUrl);
                } else {
                    WebAppActivity.jumpToWebPage(new JumpParam(activity, finalFullUrl));
                }
            });
            // Success is sent immediately after posting, before the page or browser is opened.
            if (callbackContext != null) {
                //调用的回调的success方法
                callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
            }
            return true;
            //设置是否允许横屏
        } else if (action.equalsIgnoreCase("enableLandscape")) {
            LogUtil.i(getClass(), "enableLandscape");
            //1 解析传的参数 enabled 是否允许横屏
            if (args != null) {
                // The default false means a missing argument forces portrait.
                boolean enable = args.optBoolean(0, false);
                // 2 在主线程中设置：enable为真时允许随用户方向旋转，否则竖屏
                activity.runOnUiThread(() -> {
                    if (enable) {
                        // The requested orientation is compared first, so a value that is already
                        // in place is not requested again; USER lets the screen follow the device.
                        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                    } else {
                        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });
                //3 执行回调
                if (callbackContext != null) {
                    callbackContext.success(0, "success");
                }

                //记录日志
                LogUtil.i(getClass(), "enable=" + enable);
            }
            return true;
            //设置右边按钮
        } else if (action.equalsIgnoreCase("setHeadViewRight")) {
                // No callback is sent when the header is configured; the callback is kept and
                // fires only when the button is tapped.
                if (args != null) {
                JSONObject data = args.optJSONObject(0);
                activity.runOnUiThread(() -> {
                    // With no data object, isShow stays false and the text is empty, so the text
                    // button is hidden and the image button shown.
                    boolean isShow = false;
                    String text = "";
                    if (data != null) {
                        // isShow defaults to true when the key is missing from a present data
                        // object.
                        isShow = data.optBoolean("isShow", true);
                        text = StringUtils.optString(data, "text");
                    }
                    //获取控件
                    LangButton langButton = (LangButton) activity.findViewById(com.zalrevio.weizhushou.R.id.im_right_two);
                    // The text button and the iv_right_two image are toggled in opposite
                    // directions, so exactly one of the two is visible after each call.
                    langButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
                    langButton.setTextWithString(text);
                    //获取控件
                    activity.findViewById(com.zalrevio.weizhushou.R.id.iv_right_two).setVisibility(isShow ? View.GONE : View.VISIBLE);
                    //添加右边按钮
                    if (isShow) {
                        View view = activity.findViewById(com.zalrevio.weizhushou.R.id.layout_right_two);
                        if (view != null) {
                            // keep(true) keeps the callback open, so every tap sends another
                            // success to JavaScript; each call with isShow set replaces the
                            // listener with one bound to the newest callback.
                            view.setOnClickListener(v -> callbackContext.keep(true).success());
                        }
                    }
                });

            }
            return true;

            //显示模态窗口
        } else if (action.equalsIgnoreCase("modal")) {
            // Both lists are filled while parsing and then captured by the UI runnable that builds
            // the Modal.
            final ArrayList<ModalEntity> entities = new ArrayList<>();
            final ArrayList<String> buttonLabels = new ArrayList<>();

            JSONObject data = args.optJSONObject(0);
            if (data != null) {
                JSONArray entity = data.optJSONArray("entity");
                // An entity array that PluginUtils reports as empty marks parsing as failed before
                // the loop.
                boolean isParseOK = !PluginUtils.isJsonArrayEmpty(entity);
                if (isParseOK) {
                    for (int i = 0; i < entity.length(); i++) {
                        JSONObject obj = entity.optJSONObject(i);
                        // Elements that are not JSON objects are skipped without marking an error.
                        if (obj != null) {
                            ModalEntity modalEntity = new ModalEntity();
                            modalEntity.image = UriCodecUtil.dealUrl(StringUtils.optString(obj, "image"));
                            modalEntity.title = StringUtils.optString(obj, "title");
                            modalEntity.content = StringUtils.optString(obj, "content");
                            // Each entity needs a title and content that StringUtils.isNull does
                            // not flag; image is optional. The first bad entity stops the loop, so
                            // [{"title":"a","content":"b"},{"title":"c"}] ends in an error.
                            if (StringUtils.isNull(modalEntity.title) || StringUtils.isNull(modalEntity.content)) {
                                isParseOK = false;
                                break;
                            }
                            entities.add(modalEntity);
                        }
                    }
                }

                // The error path, including its return, runs only when callbackContext is
                // non-null.
                if (!isParseOK && callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.plugin_param_err)));
                    return true;
                }

                JSONArray buttonLabelsArray = data.optJSONArray("buttonLabels");
                // Between one and two button labels are accepted; three labels, an empty array or
                // a missing key go to the error path.
                if ((PluginUtils.isJsonArrayEmpty(buttonLabelsArray) || buttonLabelsArray.length() > 2) && callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.plugin_param_err)));
                    return true;
                }
                for (int i = 0; i < buttonLabelsArray.length(); i++) {
                    buttonLabels.add(StringUtils.optString(buttonLabelsArray, i));
                }
            }

            // When data is null, parsing is skipped entirely and the Modal receives two empty
            // lists.
            activity.runOnUiThread(() -> {
                // The Modal's listener sends the content it passes back as success; the index
                // argument is not used.
                Modal modal = new Modal(activity, entities, buttonLabels, (index, content) -> callbackContext.success(content));
                // When showModal returns false, the error carries code -2 and the unknown error
                // string.
                boolean result = modal.showModal();
                if (!result) {
                    callbackContext.error(-2, activity.getString(com.zalrevio.weizhushou.R.string.unknown_err));
                }
            });
            return true;

            //设置进度条颜色
        } else if (action.equalsIgnoreCase("setProgressBarColor")) {
            //1.解析参数color 16进制色值
            JSONObject data = args.optJSONObject(0);
            // color stays empty when there is no data object, and is then normalised by
            // ColorUtil.replaceAllSymbol before validation.
            String color = "";
            if (data != null) {
                color = StringUtils.optString(data, "color");
            }
            color = ColorUtil.replaceAllSymbol(color);
            // Only colors that pass ColorUtil.isLegalColor reach Color.parseColor, which throws
            // IllegalArgumentException on strings it cannot parse.
            if (ColorUtil.isLegalColor(color)) {
                //2.设置进度条颜色
                final String finalColor = color;
                activity.runOnUiThread(() -> {
                    ProgressBar progressBar = (ProgressBar) activity.findViewById(com.zalrevio.weizhushou.R.id.progress);
                    if (progressBar != null) {
                        int colorInt = Color.parseColor(finalColor);
                        // A drawable is loaded from the resource on each call and assigned to the
                        // bar after tinting.
                        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(activity, com.zalrevio.weizhushou.R.drawable.shap_progressbar_bg);
                        if (layerDrawable != null) {
                            // Layer index 2 is cast to ClipDrawable, so the progress drawable
                            // resource must have at least three layers with a ClipDrawable as the
                            // third.
                            ClipDrawable clipDrawable = ((ClipDrawable) layerDrawable.getDrawable(2));
                            if (clipDrawable != null) {
                                // SRC_IN keeps the clip layer's shape and replaces its pixels with
                                // the chosen color, so only the progress fill changes.
                                clipDrawable.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                                progressBar.setProgressDrawable(layerDrawable);
                            }
                        }
                    }
                });
                // Success is sent from the calling thread before the UI runnable applies the
                // color.
                callbackContext.success(0, "success");
            } else {
                if (callbackContext != null) {
                    callbackContext.error(-1, this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.plugin_param_err));
                }
                return true;
            }
            return true;

            //alert方法
        } else if (action.equalsIgnoreCase("alert")) {
            // Parsing and dialog construction run together inside one try on the UI thread, so any
            // exception, including the one sendCallBack may throw, becomes an error callback.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //按钮名称，设置默认
                        String buttonName = UIControl.this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.ok);
                        String title = "";
                        String message = "";
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            // getNoneNullString turns a missing value into a non-null string so
                            // that the TextUtils checks below work on every path.
                            message = StringUtils.getNoneNullString(StringUtils.optString(data, "message"));
                            title = StringUtils.getNoneNullString(StringUtils.optString(data, "title"));
                            buttonName = StringUtils.getNoneNullString(StringUtils.optString(data, "buttonName"));
                        }
                        //判断文本是否为空，为空回调错误。否则设置 按钮名称
                        if (TextUtils.isEmpty(message)) {
                            // A missing or empty message sends an ERROR result {code:-1,
                            // message:""} with the callback released, through the underlying
                            // CallbackContext held by the wrapper.
                            sendCallBack(callbackContext.callbackContext, -1, "", PluginResult.Status.ERROR, false);
                            return;
                        } else {
                            if (TextUtils.isEmpty(buttonName)) {
                                buttonName = UIControl.this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.ok);
                            }
                        }
                        //创建一个dialog，并且设置其内部布局
                        final PluginDialog pluginDialog = new PluginDialog();
                        // Final copies are needed because the anonymous listener classes capture
                        // these locals.
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final String finalButtonName = buttonName;
                        //当view创建完毕后触发，添加其中内容
                        pluginDialog.setBindViewListener(new PluginDialog.BindViewListener() {
                            @Override
                            public void onBindView(AlertDialog dialog) {
                                if (dialog != null) {
                                    // Title text and the divider use the theme's primary color;
                                    // both are hidden together when no title is given.
                                    TextView title = (TextView) dialog.findViewById(org.apache.cordova.R.id.title);
                                    title.setTextColor(ThemeUtils.sPrimaryColor);
                                    View divider = dialog.findViewById(com.zalrevio.weizhushou.R.id.divider_blue);
                                    divider.setBackgroundColor(ThemeUtils.sPrimaryColor);
                                    TextView message = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.summary);
                                    TextView confirmButton = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_confirm);

                                    if (TextUtils.isEmpty(finalTitle)) {
                                        title.setVisibility(View.GONE);
                                        divider.setVisibility(View.GONE);
                                    } else {
                                        title.setVisibility(View.VISIBLE);
                                        divider.setVisibility(View.VISIBLE);
                                        title.setText(finalTitle);
                                    }
                                    message.setText(finalMessage);
                                    confirmButton.setText(finalButtonName);

                                    // The dialog is dismissed before the result is sent, and the
                                    // result is {code:0, message:""}.
                                    confirmButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //退出dialog并回调<执行js的回调函数>（成功）
                                            pluginDialog.dismiss();

                                            // JSONObject.put declares the checked JSONException,
                                            // which is why the result is built inside a try that
                                            // reports failures as errors.
                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        //显示dialog
                        pluginDialog.show(UIControl.this.cordova.getActivity(), com.zalrevio.weizhushou.R.layout.view_plugin_alert);

                    } catch (Exception e) {
                        //发生异常退出，并回调js（失败）
                        if (callbackContext != null) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
            });
            return true;
            //confirm方法
        } else if (action.equalsIgnoreCase("confirm")) {
            // Confirm follows the alert flow but requires exactly two non-empty button labels
            // instead of one button name.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = "";
                        String title = "";
                        JSONArray buttonLabels = null;
                        //解析传过来的参数，里面的内容包括我们需要的“内容，标题，按钮名称”
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            message = StringUtils.getNoneNullString(StringUtils.optString(data, "message"));
                            title = StringUtils.getNoneNullString(StringUtils.optString(data, "title"));
                            buttonLabels = data.optJSONArray("buttonLabels");
                        }
                        //判断文本是否为空，为空回调错误，buttonLabels不存在或者不为两个，回调错误
                        if (TextUtils.isEmpty(message) || buttonLabels == null || buttonLabels.length() != 2 ||
                                TextUtils.isEmpty(buttonLabels.optString(0)) || TextUtils.isEmpty(buttonLabels.optString(1))) {
                            // Rejected cases are an empty message, a missing label array, a count
                            // other than two, or either label empty; for example ["OK",""] fails
                            // with code -1.
                            sendCallBack(callbackContext.callbackContext, -1, "", PluginResult.Status.ERROR, false);
                            return;
                        }
                        //创建一个dialog，并且设置其内部布局
                        final PluginDialog pluginDialog = new PluginDialog();
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final JSONArray finalButtonLabels = buttonLabels;
                        //当view创建完毕后触发，添加其中内容
                        pluginDialog.setBindViewListener(new PluginDialog.BindViewListener() {
                            @Override
                            public void onBindView(AlertDialog dialog) {
                                if (dialog != null) {
                                    // The title and divider are styled and hidden the same way as
                                    // in alert.
                                    TextView title = (TextView) dialog.findViewById(org.apache.cordova.R.id.title);
                                    title.setTextColor(ThemeUtils.sPrimaryColor);
                                    View divider = dialog.findViewById(com.zalrevio.weizhushou.R.id.divider_blue);
                                    divider.setBackgroundColor(ThemeUtils.sPrimaryColor);
                                    TextView message = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.summary);
                                    TextView leftButton = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_left);
                                    TextView rightButton = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_right);

                                    if (TextUtils.isEmpty(finalTitle)) {
                                        title.setVisibility(View.GONE);
                                        divider.setVisibility(View.GONE);
                                    } else {
                                        title.setVisibility(View.VISIBLE);
                                        divider.setVisibility(View.VISIBLE);
                                        title.setText(finalTitle);
                                    }
                                    message.setText(finalMessage);
                                    // The first label goes on the left button, which reports
                                    // buttonIndex 0.
                                    leftButton.setText(finalButtonLabels.optString(0));

                                    leftButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //退出dialog，回调<执行js的回调函数>（成功），带参数[表明点击了哪个按钮]
                                            pluginDialog.dismiss();

                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                //js的回调API结果，点击了左边按钮，那么buttonIndex为0
                                                jsonObject.put("buttonIndex", 0);
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                    // The second label goes on the right button, which reports
                                    // buttonIndex 1.
                                    rightButton.setText(finalButtonLabels.optString(1));

                                    rightButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //退出dialog，回调<执行js的回调函数>（成功），带参数[表明点击了哪个按钮]
                                            pluginDialog.dismiss();

                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                //js的回调API结果，点击了右边按钮，那么buttonIndex为1
                                                jsonObject.put("buttonIndex", 1);
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        //显示dialog
                        pluginDialog.show(UIControl.this.cordova.getActivity(), com.zalrevio.weizhushou.R.layout.view_plugin_confirm);
                    } catch (Exception e) {
                        //发生错误，回调失败
                        if (callbackContext != null) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
            });
            return true;
            //prompt方法
        } else if (action.equalsIgnoreCase("prompt")) {
            // Prompt uses the confirm rules for message and labels and also returns the text typed
            // into the dialog's edit field.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = "";
                        String title = "";
                        JSONArray buttonLabels = null;
                        //解析传过来的参数，里面的内容包括我们需要的“内容，标题，按钮名称”
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            message = StringUtils.getNoneNullString(StringUtils.optString(data, "message"));
                            title = StringUtils.getNoneNullString(StringUtils.optString(data, "title"));
                            buttonLabels = data.optJSONArray("buttonLabels");
                        }
                        //判断文本是否为空，为空回调错误，buttonLabels不存在或者不为两个，回调错误
                        if (TextUtils.isEmpty(message) || buttonLabels == null || buttonLabels.length() != 2 ||
                                TextUtils.isEmpty(buttonLabels.optString(0)) || TextUtils.isEmpty(buttonLabels.optString(1))) {
                            sendCallBack(callbackContext.callbackContext, -1, "", PluginResult.Status.ERROR, false);
                            return;
                        }
                        //创建一个dialog，并且设置其内部布局
                        final PluginDialog pluginDialog = new PluginDialog();
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final JSONArray finalButtonLabels = buttonLabels;
                        //当view创建完毕后触发，添加其中内容
                        pluginDialog.setBindViewListener(new PluginDialog.BindViewListener() {
                            @Override
                            public void onBindView(final AlertDialog dialog) {
                                if (dialog != null) {
                                    // On any dismissal, whether from a button or otherwise, the
                                    // keyboard is hidden after a 50 ms delay. This requires the
                                    // hosting activity to be a SoftBaseActivity with a handler;
                                    // with no handler nothing is posted.
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            //当dialog消失后，隐藏软键盘
                                            SoftBaseActivity softBaseActivity = (SoftBaseActivity) UIControl.this.cordova.getActivity();
                                            if (softBaseActivity != null && softBaseActivity.getHandler() != null) {
                                                softBaseActivity.getHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SoftKeyboardUtil.hideSoftKeyboard(UIControl.this.cordova.getActivity());
                                                    }
                                                }, 50);

                                            }
                                        }
                                    });
                                    //设置分隔线颜色
                                    View divider_blue = dialog.findViewById(com.zalrevio.weizhushou.R.id.divider_blue);
                                    // Two separate dividers are tinted with the primary color;
                                    // divider_blue is looked up again below for the visibility
                                    // toggle.
                                    divider_blue.setBackgroundColor(ThemeUtils.sPrimaryColor);
                                    View divider = dialog.findViewById(com.huawei.updatesdk.R.id.divider);
                                    divider.setBackgroundColor(ThemeUtils.sPrimaryColor);

                                    //设置标题颜色
                                    final TextView title = ((TextView) dialog.findViewById(org.apache.cordova.R.id.title));
                                    title.setTextColor(ThemeUtils.sPrimaryColor);

                                    //获取显示内容控件
                                    final View divider_blue1 = dialog.findViewById(com.zalrevio.weizhushou.R.id.divider_blue);
                                    final TextView message = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.summary);
                                    //获取按钮控件
                                    final TextView leftButton = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_left);
                                    final TextView rightButton = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_right);
                                    //获取编辑框控件
                                    final EditText valueEditText = (EditText) dialog.findViewById(com.zalrevio.weizhushou.R.id.value);
                                    //设置标题内容
                                    if (TextUtils.isEmpty(finalTitle)) {
                                        title.setVisibility(View.GONE);
                                        divider_blue1.setVisibility(View.GONE);
                                    } else {
                                        title.setVisibility(View.VISIBLE);
                                        divider_blue1.setVisibility(View.VISIBLE);
                                        title.setText(finalTitle);
                                    }
                                    //设置显示内容文本
                                    message.setText(finalMessage);
                                    //设置左边按钮，事件：退出对话框，并回调编辑框的值
                                    leftButton.setText(finalButtonLabels.optString(0));
                                    leftButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //退出对话框
                                            pluginDialog.dismiss();

                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                //返回<执行js的回调函数>（成功），返回参数code,message,buttonIndex（0表示左边按钮），返回编辑框数值value
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                jsonObject.put("buttonIndex", 0);
                                                // The edit field is read at click time, so the value
                                                // is whatever the user typed when the button was
                                                // pressed.
                                                jsonObject.put("value", valueEditText.getText().toString());
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                    //设置右边按钮，事件：退出对话框，并回调编辑框的值
                                    rightButton.setText(finalButtonLabels.optString(1));
                                    rightButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            //退出对话框
                                            pluginDialog.dismiss();

                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                //返回<执行js的回调函数>（成功），返回参数code,message,buttonIndex（1表示右边按钮），返回编辑框数值value
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                jsonObject.put("buttonIndex", 1);
                                                // The right button returns the same field value,
                                                // with buttonIndex 1.
                                                jsonObject.put("value", valueEditText.getText().toString());
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        //显示dialog
                        pluginDialog.show(UIControl.this.cordova.getActivity(), com.zalrevio.weizhushou.R.layout.view_plugin_prompt);
                    } catch (Exception e) {
                        //发生错误，回调失败
                        if (callbackContext != null) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
            });
            return true;
            //toast方法
        } else if (action.equalsIgnoreCase("toast")) {
            // Toast sends no success callback; the only callbacks are for an empty text or an
            // exception.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //持续时间,文本
                        int duration = 0;
                        String text = "";
                        //解析传过来的参数，text:文本，duration:显示时间
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            text = StringUtils.getNoneNullString(StringUtils.optString(data, "text"));
                            // duration is in milliseconds and defaults to 0. Values up to 2000 use
                            // LENGTH_SHORT and larger ones LENGTH_LONG, so 2000 gives short and
                            // 3500 gives long.
                            duration = data.optInt("duration", 0);
                        }

                        if (TextUtils.isEmpty(text)) {
                            //如果文本为空，那么返回js，进行错误回调
                            sendCallBack(callbackContext.callbackContext, -1, "", PluginResult.Status.ERROR, false);
                        } else {
                            //根据duration长短，决定显示短时，还是长时间
                            if (duration <= 2000) {
                                ToastUtil.showToastDefault(UIControl.this.cordova.getActivity(), text, Toast.LENGTH_SHORT);
                            } else {
                                ToastUtil.showToastDefault(UIControl.this.cordova.getActivity(), text, Toast.LENGTH_LONG);
                            }
                        }
                    } catch (Exception e) {
                        //发生错误，回调失败
                        if (callbackContext != null) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                }
            });
            return true;
            //actionSheet
        } else if (action.equalsIgnoreCase("actionSheet")) {
            // Parameters are checked on the calling thread, and only the dialog is built on the UI
            // thread.
            try {
                //解析传过来的参数：名称数组，取消按钮文本，以及标题
                JSONObject params = args.optJSONObject(0);
                String tempTitle = "";
                String tempCancelBtn = "";
                JSONArray otherBtnLabels = null;
                if (params != null) {
                    // The title is required, while an empty cancel label falls back to the cancel
                    // string resource.
                    tempTitle = StringUtils.getNoneNullString(StringUtils.optString(params, "title"));
                    tempCancelBtn = StringUtils.getNoneNullString(StringUtils.optString(params, "cancelButton"));
                    otherBtnLabels = params.optJSONArray("otherButtons");
                }

                //当标题为空，标记为true
                boolean paramError = TextUtils.isEmpty(tempTitle);
                //取消的按钮名称不为空则赋值，否则采用默认
                final String finalCancelBtnStr = TextUtils.isEmpty(tempCancelBtn) ? this.cordova.getActivity().getString(com.zalrevio.weizhushou.R.string.cancel) : tempCancelBtn;
                //sheet中，元素名称数组为空，标记参数错误
                if (otherBtnLabels == null || otherBtnLabels.length() == 0) {
                    // A missing or empty otherButtons array is an error. Otherwise the first empty
                    // label found stops the loop and marks an error, so ["A",""] fails.
                    paramError = true;
                }else{//元素名称至少有一个
                    //遍历，一旦发现名称为空，标记参数错误
                    for (int i=0;i<otherBtnLabels.length();i++){
                        if(TextUtils.isEmpty(otherBtnLabels.optString(i))){
                            paramError = true;
                            break;
                        }
                    }
                }

                // All failures send code -1 with an empty message, and the branch returns without
                // showing anything.
                if (paramError) {
                    //参数异常，返回失败，结束任务
                    sendCallBack(callbackContext.callbackContext, -1, "", PluginResult.Status.ERROR, false);
                    return true;
                }

                final String finalTitleStr = tempTitle;
                final JSONArray finalOtherBtnLabels = otherBtnLabels;

                //在主线程中更新ui
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //创建dialog
                        final PluginDialog pluginDialog = new PluginDialog();
                        pluginDialog.setBindViewListener(new PluginDialog.BindViewListener() {
                            @Override
                            public void onBindView(AlertDialog dialog) {
                                if (dialog != null) {
                                    //标题
                                    final TextView title = (TextView) dialog.findViewById(org.apache.cordova.R.id.title);
                                    title.setText(finalTitleStr);
                                    title.setTextColor(ThemeUtils.sPrimaryColor);
                                    //分隔线
                                    View view = dialog.findViewById(com.zalrevio.weizhushou.R.id.divider_blue);
                                    view.setBackgroundColor(ThemeUtils.sPrimaryColor);
                                    //列表
                                    final ListView listView = (ListView) dialog.findViewById(com.zalrevio.weizhushou.R.id.itemList);
                                    //设置适配器，点击某一项时退出对话框，并回调点击的列表项序号
                                    listView.setAdapter(new ActionSheetAdapter(UIControl.this.cordova.getActivity(), finalOtherBtnLabels));
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            //退出dialog
                                            pluginDialog.dismiss();
                                            //声明数据，用于返回js
                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                //当执行成功后，执行function（）并返回数据
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                //获取序列位置，返回js
                                                jsonObject.put("buttonIndex", position);
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });

                                    TextView cancelBtn = (TextView) dialog.findViewById(com.zalrevio.weizhushou.R.id.btn_bottom);
                                    // The cancel button is separate from the list and reports
                                    // buttonIndex -1 as a success, not an error.
                                    cancelBtn.setText(finalCancelBtnStr);
                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //退出dialog，并回调（-1），告诉js端没有选择列表项目
                                            pluginDialog.dismiss();

                                            final JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("code", 0);
                                                jsonObject.put("message", "");
                                                // -1 can never collide with a list position, which
                                                // starts at 0.
                                                jsonObject.put("buttonIndex", -1);
                                                if (callbackContext != null) {
                                                    callbackContext.success(jsonObject);
                                                }
                                            } catch (Exception e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        //显示dialog
                        pluginDialog.show(UIControl.this.cordova.getActivity(), com.zalrevio.weizhushou.R.layout.view_plugin_action_sheet);
                    }
                });

            } catch (Exception e) {
                //异常回调错误
                if (callbackContext != null) {
                    callbackContext.error(e.getMessage());
                }
            }
            // true is returned even when an exception was caught and reported as an error.
            return true;
        }
        // Only reached when the action matches none of the names above.
        return false;
    }

    /**
     * Filled only by the modal branch: image is the URL after dealUrl, and title and content must
     * be non-empty for an entity to be kept.
     */
    public class ModalEntity {
        //模态窗口实体
        public String image;
        public String title;
        public String content;
    }

    /**
     * Held as a row view's tag, so a recycled row can reach its text view without another lookup.
     */
    public class Holder {
        //xml存放的一个textview
        public TextView textView;
    }

    //操作表列表适配器
    class ActionSheetAdapter extends BaseAdapter {

        /**
         * Labels shown by the action sheet list; getView reads text directly from this array.
         */
        private JSONArray array;
        private Context context;

        //构造函数，获得上下文以及列表数据
        public ActionSheetAdapter(Context context, JSONArray array) {
            this.array = array;
            this.context = context;
        }

        /**
         * getCount returns 0 for an array that PluginUtils reports as empty, and otherwise returns
         * its length.
         */
        @Override
        public int getCount() {
            //获取列表数目
            if (PluginUtils.isJsonArrayEmpty(array)) {
                return 0;
            } else {
                return array.length();
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from the array by position, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, which matches the buttonIndex sent on a click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View view;
            if (convertView == null) {
                //如果没有可复用的view，那么从xml创建
                holder = new Holder();
                // attachToRoot is false because the ListView adds the row itself; parent is passed
                // only for layout parameters.
                view = LayoutInflater.from(context).inflate(com.zalrevio.weizhushou.R.layout.view_plugin_action_sheet_list_item, parent, false);
                //获取列表项文本控件
                holder.textView = (TextView) view.findViewById(com.zalrevio.weizhushou.R.id.itemLabel);

                if (view != null) {
                    view.setTag(holder);
                }

            } else {
                // A recycled row already carries the Holder set as its tag when it was first
                // inflated.
                holder = (Holder) convertView.getTag();
                view = convertView;
            }
            //位置有效时设置文本
            if (array != null && position < array.length()) {
                // The bounds check skips positions past the array's end. optString with a default
                // of "" yields an empty label for a missing entry, and non-string entries are
                // rendered as text.
                holder.textView.setText(StringUtils.getNoneNullString(array.optString(position, "")));
            }
            return view;
        }
    }

    //执行回调函数，参数：上下文，代码，信息，结果，和是否保留
    public static void sendCallBack(CallbackContext callbackContext, int code, String message, PluginResult.Status status, boolean isKeep) throws Exception {
        // Sends {code, message} with the given status and keep flag, and does nothing when
        // callbackContext is null. For example code -1, message "", ERROR and isKeep false sends
        // {"code":-1,"message":""} as an error and releases the callback. put may throw
        // JSONException, declared here as Exception.
        if (callbackContext != null) {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("message", message);
            PluginResult result = new PluginResult(status, obj);
            result.setKeepCallback(isKeep);
            callbackContext.sendPluginResult(result);
        }
    }
}
