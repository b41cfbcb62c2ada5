/*
 * Loads a web page, given through the launching intent, into a Cordova web view and keeps a native
 * header bar in step with it. onCreateView rewrites the URL (protocol, tracking parameters,
 * encoded post data or request headers) before loading it, and later page events reach onMessage,
 * which sets the header colors, title, close button and right-hand button from the current URL. As
 * the AppControl plugin callback, the activity also handles sharing, opening new windows, upgrades
 * and content-resolver notifications. Its own ContentObserver turns a refresh notification into a
 * reload on the next onResume. For article pages behind a gray flag, it fetches read and praise
 * counts and shows a bottom toolbar that fades with scrolling. Other screens open it through
 * jumpToWebPage, which packs the extras that onCreateView reads.
 */
package com.zalrevio.mobileplatform.webapp

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.loge
import com.alibaba.fastjson.JSON
import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import com.zalrevio.app.zxing.QRCodeUtil
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.Constant.getProtocol
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils.dip2px
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils.getNoneNullString
import com.zalrevio.common.util.StringUtils.isNull
import com.zalrevio.db.entity.CollectEntity
import com.zalrevio.gray.GrayUtil
import com.zalrevio.mobileplatform.MyApplication
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.analysis.EventIdConstant
import com.zalrevio.mobileplatform.collect.entity.CollectType
import com.zalrevio.mobileplatform.mine.MultiLangUtil
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService
import com.zalrevio.mobileplatform.share.util.DirectShareWay
import com.zalrevio.mobileplatform.share.util.ExtContentType
import com.zalrevio.mobileplatform.share.util.QQShareHandler
import com.zalrevio.mobileplatform.share.util.ShareBean
import com.zalrevio.mobileplatform.share.util.ShareType
import com.zalrevio.mobileplatform.share.util.ShareUtil
import com.zalrevio.mobileplatform.share.util.TuCaoHandler
import com.zalrevio.mobileplatform.share.util.WXShareHandler
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.util.ColorUtil
import com.zalrevio.util.ContentUrl
import com.zalrevio.util.IntentUtil
import com.zalrevio.util.SoftHideKeyBoardUtil
import com.zalrevio.util.UriCodecUtil
import com.zalrevio.util.UrlUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.SoftHeadView
import com.nostra13.universalimageloader.core.DisplayImageOptions

import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Locale

import kotlin.text.Charsets
import kotlin.text.Regex

import org.apache.cordova.AppControl.AppControl
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.MAudio.MAudio
import org.apache.cordova.MIm.MIm
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.engine.SystemWebViewEngine
import org.apache.cordova.yzs.YzsCordovaActivity
import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.json.JSONObject

/**
 * Implements AppControlCallBack so that the AppControl plugin, once bound in initPluginCallback,
 * can call share, openWindow, doUpgrade and the status hooks. Implements SensorEventListener so
 * proximity readings registered in onResume can be passed on to the MAudio plugin.
 */
class WebAppActivity : YzsCordovaActivity(), AppControl.AppControlCallBack, SensorEventListener {
    /**
     * Launching intent, captured once in onCreateView; every extra is read from it there and
     * nowhere else.
     */
    private var mIntent: Intent? = null
    /**
     * The URL after all rewrites in onCreateView. It is also the last fallback for share titles
     * and URLs and for getHost when the web view has no URL yet.
     */
    var homePage = ""//获取需要加载的url地址
        private set
    /**
     * Raw ShareType value from the intent. showSharePanel applies it only while the web view has
     * no back history, and createCollectEntity copies it into the collect entry.
     */
    private var shareType = ShareType.LIMIT.value()
    /**
     * True from onPageStarted until onPageFinished; taps on a JS-defined right button are ignored
     * while it is true.
     */
    private var loading = true
    /**
     * Set by createCollectContent and called back from articleTitleCallBack with the collect JSON.
     */
    private var jsCallback: JsCallback? = null
    private var mySoftJSInterface: MySoftJSInterface? = null

    /**
     * Read and praise counts plus the praised flag come from the article stats response; a toolbar
     * tap then changes praiseNum and isPraise locally.
     */
    private var praiseNum = 0
    private var readNum = 0
    private var isPraise = false
    /**
     * Bottom toolbar view. It stays null until setUpToolBar first inflates it, and
     * showToolBar(false) does nothing while it is null.
     */
    private var dcyjyView: View? = null
    /**
     * Set before the stats request goes out, so onPageFinished sends it at most once per activity;
     * onScrollChanged also ignores scrolling until it is set.
     */
    private var isDcyjyRequest = false
    /**
     * Scroll offset at which the toolbar was last toggled; a new offset must differ from it by
     * more than 10 to toggle again.
     */
    private var contentY = 0
    /**
     * Decoded value of the "url" query parameter of an article view page; it stays empty if the
     * parameter is missing or cannot be decoded.
     */
    private var dcyjyArticleUrl = ""

    /**
     * Runs the setup in order: keyboard helper, header, intent extras, URL rewriting and loading,
     * then title, plugin callback, refresh observer, image long-click, proximity sensor, JS bridge
     * and back behaviour. If the intent has no usable url extra, nothing is loaded but the rest
     * still runs.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        softHideKeyBoardUtil = SoftHideKeyBoardUtil()
        softHideKeyBoardUtil!!.assistActivity(this)
        mIntent = intent
        initHeadView()
        rightBtnStatus = RightBtnStatus.RIGHT_BTN_STATUS_NORMAL
        if (mIntent != null) {
            // -1 when the extra is absent; it is passed unchanged into CollectEntity.collectId.
            collectId = mIntent!!.getIntExtra("collectId", -1)
            msg_id = getNoneNullString(mIntent!!.getStringExtra("msg_id"))
            source = getNoneNullString(mIntent!!.getStringExtra("source"))


            shareType = mIntent!!.getIntExtra("shareType", ShareType.LIMIT.value())
            canBackToPre = mIntent!!.getBooleanExtra("canBackToPre", true)
            showRightTwo = mIntent!!.getBooleanExtra("showRightTwo", true)
            // Stores the caller's appCode in shared preferences under agent_id, where other code
            // can read it.
            SpfUtil.setValue("agent_id", mIntent!!.getStringExtra("appCode"))
            homePage = UriCodecUtil.dealUrl(mIntent!!.getStringExtra("url"))
            // When the configured protocol is plain http, the page URL goes through forceHttp as
            // well.
            if (getProtocol().equals("http://", ignoreCase = true)) {
                homePage = NewHttpUtil.forceHttp(homePage)
            }

            // Defaults to true. Callers can pass false to keep the URL free of the __from,
            // __language__ and __t__ parameters.
            val appendQueryParam: Boolean = mIntent!!.getBooleanExtra("appendQueryParam", true)
            if (!isNull(homePage)) {
                // Only for article view pages: the article URL is carried in their "url" query
                // parameter and is needed later for the stats and praise requests.
                if (homePage.contains("/dcyjy/article/view")) {
                    val params: Map<String, String> = UrlUtil.URLRequest(homePage)
                    val url: String? = params.get("url")
                    if (!isNull(url)) {
                        try {
                            dcyjyArticleUrl = URLDecoder.decode(url, "utf-8")
                        } catch (e: UnsupportedEncodingException) {
                        }
                    }
                }
                // Only the two feedback page families keep "setting" and are locked to portrait;
                // every other page is tagged "wzs" and keeps its orientation.
                var from = "setting"
                if (homePage.contains("/feedback/feedback/index")) {//意见反馈中的使用手册webView不支持横屏
                    enableLandscape(false)
                } else if (homePage.contains("/feedback/feedback/feedback") || homePage.contains("/feedback/feedback/more")) { //意见反馈webView不支持横屏
                    enableLandscape(false)
                } else {
                    from = "wzs"
                }
                // Example: "host/p?x=1" becomes
                // "host/p?x=1&__from=wzs&__language__=<lang>&__t__=<millis>". The timestamp makes
                // each opening's URL differ from the last.
                if (appendQueryParam) {
                    homePage = addParamToUrl(homePage, "__from", from)
                    val language: String = MultiLangUtil.getCurrentLanguage()
                    homePage = addParamToUrl(homePage, "__language__", language)
                    homePage = addParamToUrl(homePage, "__t__", System.currentTimeMillis().toString() + "")
                }

                if (!homePage.startsWith("http://") && !homePage.startsWith("https://")) {
                    homePage = "http://$homePage"
                }
                // For the tu-cao support host, the TuCaoHandler data is turned into UTF-8 bytes,
                // Base64-encoded without padding or line breaks, then Uri-encoded so that "+" and
                // "/" survive inside the query, and appended as __post_data__.
                if (homePage.contains("https://support.qq.com")) {
                    val s: String = TuCaoHandler.tuCaoPostData()
                    val bByte: ByteArray = s.toByteArray(Charsets.UTF_8)
                    val s1: String = Uri.encode(Base64.encodeToString(bByte, Base64.NO_PADDING or Base64.NO_WRAP))
                    homePage = addParamToUrl(homePage, "__post_data__", s1)
                    loadUrl(homePage)
                } else {
                    // For every other page, the headers built for msg_id are serialized to JSON
                    // and appended as the __msg_id__ value exactly as produced, because
                    // addParamToUrl does no encoding.
                    val headers = MysoftAesCrypt.generateHeaders(msg_id)
                    val s: String = JSON.toJSONString(headers)
                    homePage = addParamToUrl(homePage, "__msg_id__", s)
                    loadUrl(homePage)
                }

            }
        }
        // The intent's source serves as the title until onPageFinished supplies the page's own
        // title.
        mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)

        initPluginCallback()
        // Watches REFRESH_WEBVIEW and its descendant URIs. The observer only sets a flag; the
        // reload itself waits for onResume.
        this.contentResolver.registerContentObserver(
            ContentUrl.REFRESH_WEBVIEW,
            true, refreshWebViewObserver!!
        )
        // These hooks need the SystemWebView engine. Under any other engine, getSystemWebView
        // returns null and no long-click handler or JS interface is attached.
        registerSystemWebViewLongClick()
        initManager()
        mySoftJSInterface = MySoftJSInterface(this)
        // Scripts injected by findArticleTitle call
        // window.<MySoftJSInterface.name>.articleTitleCallBack, so this name has to match the one
        // used there.
        if (getSystemWebView() != null) getSystemWebView()?.addJavascriptInterface(mySoftJSInterface, MySoftJSInterface.name)
        initBack()
        loge("跳转地址=$homePage")
        loge("参数=collectId=$collectId msgId=$msg_id")
    }

    /**
     * When canBackToPre is false, the left button is hidden and swipe-back is disabled, so only
     * in-page history navigation remains through onBackPressedSupport.
     */
    private fun initBack() {
        if (canBackToPre) {
            setLeftLayoutVisibility(View.VISIBLE)
        } else {
            setLeftLayoutVisibility(View.GONE)
        }
        setSwipeBackEnable(canBackToPre)
    }


    /**
     * Waits 500 ms before reading canGoBack so the history reflects the new page. The close button
     * (leftThree) is shown only when there is history to go back to, and the current title is set
     * again after each visibility change.
     */
    override fun initSystemWebViewClientCallBack(view: WebView?, url: String?) {
        if (getSystemWebView() != null) mHandler.postDelayed({
            val visibility = if (view != null && view.canGoBack()) View.VISIBLE else View.GONE
            val leftThree = mHeadView.leftThree
            if (visibility != leftThree.visibility)
            {
                setLeftThreeVisibility(visibility)
                mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, mHeadView.title)
            }
        }, 500L)
    }


    /**
     * getDefaultSensor can return null on devices without a proximity sensor; onResume registers
     * the listener only when both sensor and manager are present.
     */
    private fun initManager() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager != null) {
            sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        }
    }

    /**
     * Returns the platform WebView only when the Cordova engine is a SystemWebViewEngine whose
     * view is a SystemWebView; in every other case it returns null, which all callers check for.
     */
    private fun getSystemWebView(): SystemWebView? {
        if (appView != null) {
            val cordovaWebViewEngine: CordovaWebViewEngine? = appView.engine
            if (cordovaWebViewEngine != null && cordovaWebViewEngine is SystemWebViewEngine) {
                val view: View? = cordovaWebViewEngine.view
                if (view != null && view is SystemWebView) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * textZoom is a percentage: 100 is the default size and 150 draws text half again as large.
     * The call does nothing when there is no SystemWebView.
     */
    fun setTextZoom(percent: Int) {
        val systemWebView: SystemWebView? = getSystemWebView()
        if (systemWebView != null) {
            val webSetting = systemWebView.settings
            webSetting.textZoom = percent
        }
    }

    /**
     * Image hits consume the long press (return true) even when they carry no URL; every other hit
     * type returns false so the default WebView handling applies.
     */
    private fun registerSystemWebViewLongClick() {
        val systemWebView: SystemWebView? = getSystemWebView()
        if (systemWebView != null) {
            systemWebView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    val hitTestResult: WebView.HitTestResult? = (v as SystemWebView).getHitTestResult()

                    // 如果是图片类型
                    if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        // 获取图片的路径
                        val saveImgUrl = hitTestResult.getExtra()
                        if (!TextUtils.isEmpty(saveImgUrl)) {
                            onImageLongClick(saveImgUrl!!)
                        }
                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * loadImageSync blocks, so it runs on a new thread, with disk caching and EXIF orientation.
     * The QR check runs on the bitmap, the bitmap is recycled, and only the URL and the QR result
     * (arg1 1 or 0) go to the handler. If the image fails to load, no menu appears.
     */
    private fun onImageLongClick(imageUrl: String) {
        val getImage: Thread = object : Thread() {
            override fun run() {
                val options: DisplayImageOptions = DisplayImageOptions.Builder().cacheOnDisk(true)
                    .considerExifParams(true)
                    .build()
                val loadedImage: Bitmap? =
                    MyApplication.instance.imageLoader.loadImageSync(imageUrl, options)
                if (loadedImage != null) {
                    val msg: Message = mHandler.obtainMessage(IMAGE_LONG_CLICK)
                    msg.obj = imageUrl
                    msg.arg1 = if (QRCodeUtil.is2DCodeImage(loadedImage)) 1 else 0
                    if (!loadedImage.isRecycled()) {
                        loadedImage.recycle()
                    }
                    mHandler.sendMessage(msg)
                }
            }
        }
        getImage.start()
    }

    /**
     * Only IMAGE_LONG_CLICK is handled here, on the handler's thread; every message also goes to
     * the superclass first.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val obj: Any? = msg.obj
        when (msg.what) {
            IMAGE_LONG_CLICK -> {
                if (obj is String) {
                    showOptionMenu(msg.arg1 == 1, obj)
                }
                return
            }

            else -> {
                return
            }
        }
    }

    /**
     * Any menu that is still showing is dismissed before a new one is built. Example: a QR-code
     * image gives three entries (save, view large, scan); any other image gives the first two.
     */
    private fun showOptionMenu(is2DCodeImage: Boolean, imageUrl: String?) {
        if (!TextUtils.isEmpty(imageUrl)) {
            if (optionMenu != null) {
                if (optionMenu!!.isShowing) {
                    optionMenu!!.dismiss()
                    optionMenu = null
                }
            }
            val menuList: ArrayList<Int> = ArrayList()
            menuList.add(OptionMenu.MenuText.SAVE_IMAGE.value())
            menuList.add(OptionMenu.MenuText.LOOK_BIG_IMAGE.value())
            if (is2DCodeImage) {
                menuList.add(OptionMenu.MenuText.SCAN_2D_CODE.value())
            }
            optionMenu = OptionMenu(this, menuList, imageUrl)
            optionMenu!!.show()
        }
    }

    /**
     * Takes the host from the web view's current URL when appView exists, otherwise from homePage.
     */
    fun getHost(): String {
        var url: String? = homePage
        if (appView != null) url = appView.url
        val uri: Uri? = Uri.parse(getNoneNullString(url))
        return uri!!.getHost()!!
    }


    /**
     * Reads yzs_nav_bgcolor from the URL query. A legal color that differs from the default
     * navigator color switches the header to white text and the custom back, close and menu icons,
     * then returns. A missing or illegal value, or one equal to the default, falls through to the
     * default theme styling below; in the equal case the background color has already been
     * applied.
     */
    private fun customHeadViewColor(url: String) {
        val params: Map<String, String> = UrlUtil.URLRequest(url)
        if (params.containsKey("yzs_nav_bgcolor")) //设置导航栏背景色
        {
            val color: String? = params.get("yzs_nav_bgcolor")
            val colorStr: String = ColorUtil.replaceAllSymbol(color)
            if (ColorUtil.isLegalColor(colorStr)) {
                val iColor: Int = Color.parseColor(colorStr)
                setHeadViewColor(iColor)
                if (iColor != ContextCompat.getColor(baseContext, R.color.default_navigator_bg)) //如果导航栏不是取的默认颜色，则其它的元素取白色
                {
                    val iTextColor: Int = Color.WHITE
                    setHeadViewTextColor(iTextColor)
                    setLeftImage(
                        ContextCompat.getDrawable(baseContext, R.drawable.icon_actionbar_back_custom)
                    )
                    setLeftLayoutBackground(null)

                    mHeadView.getLeftThree().setImageResource(R.drawable.icon_webview_closed_custom)
                    setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu, Color.WHITE))
                    setRightTwoLayoutBackground(null)
                    setRightTwoVisibility(if (showRightTwo) View.VISIBLE else View.GONE)
                    return  // 如果成功着色直接返回掉
                }
            }
        }
        // 处理默认着色
        setHeadViewTextColor(
            ContextCompat.getColor(baseContext, R.color.default_navigator_text_color)
        )
        // Default styling tints the back, close and menu icons with ThemeUtils.sTabLogoColor and
        // restores the click backgrounds that the custom-color branch removes.
        setLeftImage(ThemeUtils.getInstance()
                .getSvgDrawable(R.drawable.ic_svg_back_x, ThemeUtils.sTabLogoColor)
        )
        setLeftLayoutBackground(
            ContextCompat.getDrawable(baseContext, R.drawable.headview_left_click_bg)
        )
        val leftThree = ContextCompat.getDrawable(
                baseContext,
                R.drawable.icon_webview_closed
            )
        leftThree?.setTint(ThemeUtils.sTabLogoColor)
        mHeadView.getLeftThree().setImageDrawable(leftThree)

        val leftLayout = mHeadView.getLeftLayout()
        val layoutParams: RelativeLayout.LayoutParams =
            leftLayout.getLayoutParams() as RelativeLayout.LayoutParams
//        setMargins 参数分别是Left,Top,Right, Bottom
        layoutParams.setMargins(0, 0, 0, 0)
        setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu, ThemeUtils.sTabLogoColor))
        setRightTwoLayoutBackground(
            ContextCompat.getDrawable(baseContext, R.drawable.headview_left_click_bg)
        )
        setRightTwoVisibility(if (showRightTwo) View.VISIBLE else View.GONE)
    }

    /**
     * Only the left label's color is set; the title and icons are styled separately in
     * customHeadViewColor.
     */
    private fun setHeadViewTextColor(color: Int) {
        setLeftLableColor(color)
    }

    /**
     * The close button (leftThree) finishes the activity outright, skipping any web history that
     * the back button would walk through.
     */
    private fun initHeadView() {
        setLeftEnableClick(true)
        setLeftLabelVisibility(View.GONE)
        mHeadView.setTitleSize(18)
        mHeadView.setLeftThreeClick(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Title fallback runs shareBean title, then header title, then homePage; URL fallback runs
     * shareBean URL, then homePage. Share ways start as CHANGE_FONT|REFRESH|FEEDBACK and widen
     * according to shareType only while there is no back history.
     */
    private fun showSharePanel() {
        val shareBean: ShareBean = MySoftDataManager.getInstance().shareBean
        val logo_url: String = getNoneNullString(shareBean.getLogoUrl())
        var title: String? = getNoneNullString(shareBean.getTitle())
        if (TextUtils.isEmpty(title)) {
            title = mHeadView.getTitle()
            if (TextUtils.isEmpty(title)) {
                title = homePage
            }
        }
        val content: String = getNoneNullString(shareBean.getContent())
        val url: String = getNoneNullString(shareBean.getUrl())
        val urlStr: String = if (url.equals("", ignoreCase = true)) homePage else url

        val shareContent: ShareUtil.ShareContent =
            ShareUtil.ShareContent(title, content, urlStr, -1, logo_url)
        // Attaches the collect entry so the share panel can offer adding this link to favourites.
        shareContent.collect = createCollectEntity()
        var shareWay: Int = (ShareUtil.ShareWay.CHANGE_FONT.value()
                or ShareUtil.ShareWay.REFRESH.value()
                or ShareUtil.ShareWay.FEEDBACK.value())
        if (appView != null) {
            if (!appView.canGoBack()) {
                if (shareType == ShareType.ALL.value()) {
                    shareWay = ShareUtil.ShareWay.ALL.value()
                } else if (shareType == ShareType.ONLY_YZS.value()) {
                    shareWay = (ShareUtil.ShareWay.YZS.value()
                            or ShareUtil.ShareWay.REFRESH.value()
                            or ShareUtil.ShareWay.CHANGE_FONT.value()
                            or ShareUtil.ShareWay.FEEDBACK.value())
                }
            }
        }
        // FEEDBACK is cleared with and-not on feedback and tu-cao pages. Example: ONLY_YZS on a
        // tu-cao page leaves YZS|REFRESH|CHANGE_FONT.
        if (appView != null) if (getPageType(appView.getUrl()) == CurrentPageType.CURRENT_PAGE_TYPE_FEEDBACK) {
            shareWay = shareWay and ShareUtil.ShareWay.FEEDBACK.value().inv()
        } else if (getPageType(appView.getUrl()) == CurrentPageType.CURRENT_PAGE_TYPE_TU_CAO) {
            shareWay = shareWay and ShareUtil.ShareWay.FEEDBACK.value().inv()
        }
        val shareUtil =
            ShareUtil(shareContent, shareWay, ShareUtil.PanelType.SHARE)
        shareUtil.openShare(baseContext, pageState)
    }

    /**
     * Receives Cordova page messages. For onPageStarted, data is the new URL string; for
     * onScrollChanged, it is an Int scroll offset. Every message, whatever its id, is still passed
     * to super.
     */
    override fun onMessage(id: String, data: Any?): Any? {
        if ("onPageStarted" == id) {
            loading = true
            // Header colors and the right button are recomputed from each new URL, so in-page
            // navigation can change both.
            customHeadViewColor(data as String)
            refreshRightBtn(data)
        } else if ("onPageFinished" == id) {
            var visibility: Int

            loading = false
            // Gray flags come back as one string; a feature is on when that string contains its
            // flag name.
            val gray: String = GrayUtil.getGray()

            // The stats request requires the gray flag, an article view homePage, a decoded
            // article URL, and no earlier request.
            if (gray.contains("DCYJY-READ-NUM")) {
                if (homePage.contains("/dcyjy/article/view")) {
                    if (!isNull(dcyjyArticleUrl) && !isDcyjyRequest) {
                        isDcyjyRequest = true
                        requestGetDcyjyTj(dcyjyArticleUrl)
                    }
                }
            }


            if (appView != null) {
                if (!isNull(
                        mSystemWebView?.title ?: ""
                    )
                ) {
                    if (!(mSystemWebView?.title ?: "").startsWith("http://")
                        && !(mSystemWebView?.title ?: "").startsWith("https://")
                    ) {
                        mHeadView.setTitle(
                            SoftHeadView.TitlePosition.CENTER, mSystemWebView?.title ?: ""
                        )
                    } else {
                        mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)
                    }
                } else {
                    mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)
                }
            } else {
                mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)
            }

            // The close button is updated only when its visibility actually changes.
            visibility = if (appView.canGoBack()) View.VISIBLE else View.GONE
            if (mHeadView.getLeftThree().getVisibility() != visibility) setLeftThreeVisibility(visibility)
        } else if ("onScrollChanged" == id) {
            val gray: String = GrayUtil.getGray()

            if (gray.contains("DCYJY-READ-NUM")) {
                if (isDcyjyRequest) {
                    // A hysteresis of 10 prevents flicker. Example: with contentY 100, offset 115
                    // hides the bar and stores 115; offset 108 (-7) changes nothing; offset 100
                    // (-15) shows it again and stores 100.
                    val value: Int = data as Int
                    if (value - contentY > 10) {
                        contentY = value
                        showToolBar(false)
                    } else if (value - contentY < -10) {
                        contentY = value
                        showToolBar(true)
                    }
                }
            }
        } else if ("onReceivedTitle" == id) {
            // A received title only updates the close button; the title itself is set in
            // onPageFinished.
            val visibility: Int = if (appView.canGoBack()) View.VISIBLE else View.GONE
            if (mHeadView.getLeftThree().getVisibility() != visibility) setLeftThreeVisibility(visibility)
        }

        return super.onMessage(id, data)
    }

    /**
     * Never null: yields an empty string when the web view has no URL.
     */
    val currentUrl: String
        get() {
            return getNoneNullString(appView.url)
        }

    /**
     * Binds this activity as the AppControl callback; onDestroy binds null again.
     */
    private fun initPluginCallback() {
        val appControl: AppControl? = getPlugin("AppControl") as AppControl?
        if (appControl != null) {
            appControl.setAppControlCallBack(this)
        }
    }

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null

    /**
     * Returns null when appView or its PluginManager is missing.
     */
    private fun getPlugin(pluginName: String): CordovaPlugin? {
        var plugin: CordovaPlugin? = null
        if (appView != null) {
            val pluginManager: PluginManager? = appView.getPluginManager()
            if (pluginManager != null) {
                plugin = pluginManager.getPlugin(getNoneNullString(pluginName))
            }
        }
        return plugin
    }

    /**
     * Set by refreshWebViewObserver and consumed in onResume, so several notifications while
     * paused cause only one reload.
     */
    private var refreshWebView = false
    /**
     * The reload runs once per pending flag, and the flag is cleared even when appView is null.
     * The sensor is registered on every resume and unregistered in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (refreshWebView) {
            if (appView != null) reload()
            refreshWebView = false
        }
        if (sensor != null && sensorManager != null) {
            //注册距离传感器，精度为普通
            sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * Unregisters this listener from all sensors, so no proximity events arrive while the activity
     * is paused.
     */
    override fun onPause() {
        super.onPause()
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }
    }

    /**
     * Undoes setup before super.onDestroy: detaches the keyboard helper, clears the plugin and JS
     * button callbacks, ends the usage timing event and unregisters the observer. It also clears
     * the shared share bean's text, logo and URL so the next page does not share stale values.
     */
    public override fun onDestroy() {
        if (softHideKeyBoardUtil != null) softHideKeyBoardUtil!!.unAssist()
        val appControl: AppControl? = getPlugin("AppControl") as AppControl?
        if (appControl != null) appControl.setAppControlCallBack(null)
        jsSetHeadViewRightCallback = null
        AnalysisUtil.eventTriggeredEnd(EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE)
        if (refreshWebViewObserver != null) {
            contentResolver.unregisterContentObserver(refreshWebViewObserver!!)
            refreshWebViewObserver = null
        }
        val manager: MySoftDataManager = MySoftDataManager.getInstance()
        manager.setIWXAPI(null)
        manager.setBaseUiListener(null)
        if (manager.shareBean != null) {
            val shareBean: ShareBean = manager.shareBean
            shareBean.setTitle("")
            shareBean.setContent("")
            shareBean.setUrl("")
            shareBean.setLogoId(0)
            shareBean.setLogoUrl("")
        }

        super.onDestroy()
    }

    interface ConfigurationChangeListener {
        fun onConfigurationChanged(newConfig: Configuration?)
    }

    /**
     * Notifies the registered listener first. The page title is used only if it is not empty and
     * not part of the current URL; otherwise the source is shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (configurationChangeListener != null) {
            configurationChangeListener!!.onConfigurationChanged(newConfig)
        }
        if (appView != null) {
            if (!isNull(mSystemWebView?.title ?: "") && !appView.getUrl().contains(mSystemWebView?.title ?: "")) {
                mHeadView.setTitle(
                    SoftHeadView.TitlePosition.CENTER,
                    mSystemWebView?.title ?: ""
                )
            } else {
                mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)
            }
        } else {
            mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, source)
        }
    }

    private var softHideKeyBoardUtil: SoftHideKeyBoardUtil? = null


    /**
     * JvmField exposes msg_id to Java as a plain public field with no getter or setter.
     */
    @JvmField
    var msg_id = ""
    /**
     * Header title fallback and collect source; an empty value makes createCollectEntity use the
     * stored "name" preference.
     */
    var source = ""
    private var collectId = -1

    private var canBackToPre = true
    private var showRightTwo = true

    /**
     * 创建当前页收藏信息 若有Web交互需给收藏标题赋值 调用JsCallback.onCollectContent
     *
     * @param jsCallback
     */
    fun createCollectContent(jsCallback: JsCallback?) {
        // The result arrives asynchronously: findArticleTitle either injects a script or calls
        // articleTitleCallBack("") directly, and that callback then reaches the stored jsCallback.
        this.jsCallback = jsCallback
        findArticleTitle()
    }

    interface JsCallback {
        fun onCollectContent(title: String?)
    }

    /**
     * Every entry is stored as a LINK using the enum's ordinal, with the activity's collectId and
     * shareType.
     */
    private fun createCollectEntity(): CollectEntity {
        val collectEntity: CollectEntity = CollectEntity()
        collectEntity.collectId = collectId
        collectEntity.type = CollectType.LINK.ordinal
        collectEntity.shareType = shareType
        collectEntity.source =
            if (TextUtils.isEmpty(source)) {
                SpfUtil.getValue("name", "") as String
            } else {
                source
            }
        return collectEntity
    }

    /**
     * Called from the JS bridge, which Android runs off the UI thread, so the JSON is built and
     * delivered through runOnUiThread. Example: " Title\nA " becomes "TitleA". An empty result
     * falls back to the web view title; icon comes from the shared share bean and open_url from
     * currentUrl.
     */
    fun articleTitleCallBack(articleTitle: String) {
        var articleTitle: String = articleTitle
        if (!isNull(articleTitle)) {
            // 去掉首尾空白字符及换行符
            articleTitle = articleTitle.trim { it <= ' ' }.replace("\n", "")
        }

        val finalArticleTitle: String = articleTitle

        runOnUiThread(Runnable {
            val json:JSONObject = JSONObject()
            try {
                json.put(
                    "title",
                    if (!TextUtils.isEmpty(finalArticleTitle)) finalArticleTitle else mSystemWebView?.title ?: ""
                )
                json.put("icon", MySoftDataManager.getInstance().shareBean.logoUrl)
                json.put("open_url", currentUrl)
                if (jsCallback != null) {
                    jsCallback!!.onCollectContent(json.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Picks a DOM lookup by URL: the first element with a known class (textContent) or the element
     * with id js-title (innerHTML), and posts the result to the bridge. Unmatched URLs call back
     * with an empty title right away. A URL that java.net.URL cannot parse throws, so the error is
     * only printed and no callback follows.
     */
    private fun findArticleTitle() {
        try {
            val url: String = currentUrl
            val u: URL = URL(url)
            val host: String = u.getHost()
            if ("mp.weixin.qq.com".contains(host)) {
                loadUrl(
                    "javascript:(function(){" + "var objs = document.getElementsByClassName(\"rich_media_title\");" + " " +
                            " var title=''; if(objs!=null&&objs.length>0) " + " {title=objs[0].textContent; }" + "window." + "" + MySoftJSInterface.name + ".articleTitleCallBack" + "(title);" + "})()"
                )
            } else if (url.contains("workspace.example/pubnotice/pub-view/view")) {
                loadUrl(
                    "javascript:(function(){" + "var objs = document.getElementsByClassName(\"notice-title\");" + " " +
                            " var title=''; if(objs!=null&&objs.length>0) " + " {title=objs[0].textContent; }" + "window." + "" + MySoftJSInterface.name + ".articleTitleCallBack" + "(title);" + "})()"
                )
            } else if (url.contains("/notice/pub-view/view")) {
                loadUrl(
                    "javascript:(function(){" + "var objs = document.getElementsByClassName(\"notice-title\");" + " " +
                            " var title=''; if(objs!=null&&objs.length>0) " + " {title=objs[0].textContent; }" + "window." + "" + MySoftJSInterface.name + ".articleTitleCallBack" + "(title);" + "})()"
                )
            } else if (url.contains("workspace.example/workflow-micro") && url.contains("/detail/process-detail/")) {
                loadUrl(
                    "javascript:(function(){" + "var obj = document.getElementById(\"js-title\");" + " " +
                            " var title=''; if(obj!=null) " + " {title=obj.innerHTML; }" + "window." + "" + MySoftJSInterface.name + ".articleTitleCallBack" + "(title);" + "})()"
                )
            } else if (url.contains("articles.example/inst/article-detail")) {
                loadUrl(
                    "javascript:(function(){" + "var objs = document.getElementsByClassName(\"article-titles\");" + " " +
                            " var title=''; if(objs!=null&&objs.length>0) " + " {title=objs[0].textContent; }" + "window." + "" + MySoftJSInterface.name + ".articleTitleCallBack" + "(title);" + "})()"
                )
            } else {
                articleTitleCallBack("")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the left button through the normal back path, so it follows onBackPressedSupport's
     * rules.
     */
    override fun onLeftButtonClick() {
        onBackPressed()
    }

    /**
     * Web history is walked first. At the first page the activity closes only when canBackToPre is
     * true; otherwise the back press is ignored.
     */
    override fun onBackPressedSupport() {
        if (appView != null) {
            if (appView.canGoBack()) {
                appView.backHistory()
            } else if (canBackToPre) {
                super.onBackPressedSupport()
            }
        } else if (canBackToPre) {
            super.onBackPressedSupport()
        }
    }

    /**
     * SCREEN_ORIENTATION_USER follows the user's rotation setting, and disabling locks to
     * portrait. The value is written only when it differs, and always on the UI thread, so plugins
     * can call this from any thread.
     */
    fun enableLandscape(enable: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (enable) {
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_USER
                } else {
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        })
    }

    /**
     * notifyChange names refreshWebViewObserver as the origin, so by default that observer is
     * skipped and only other observers of REFRESH_WEBVIEW, such as other open instances of this
     * activity, are flagged to reload.
     */
    override fun onBusinessStatusChanged() {
        LogUtil.i(javaClass, "onBusinessStatusChanged...")
        runOnUiThread {
            contentResolver.notifyChange(ContentUrl.BUSSINESS_STATUS_CHANGED, null)
            contentResolver.notifyChange(ContentUrl.REFRESH_WEBVIEW, refreshWebViewObserver)
        }
    }

    override fun onBusinessProcessRemoved() {
        LogUtil.i(javaClass, "onBusinessProcessRemoved...")
        runOnUiThread {
            contentResolver.notifyChange(ContentUrl.BUSSINESS_PROCESS_REMOVED, null)
            contentResolver.notifyChange(ContentUrl.REFRESH_WEBVIEW, refreshWebViewObserver)
        }
    }

    /**
     * Badge changes only notify BADGE_CHANGED and do not ask any web view to refresh.
     */
    override fun onBadgeChanged() {
        LogUtil.i(javaClass, "onBadgeChanged...")
        runOnUiThread(Runnable { contentResolver.notifyChange(ContentUrl.BADGE_CHANGED, null) })
    }

    /**
     * Showing installs a text button bound to the JS callback; hiding drops the callback and
     * rebuilds the button from the current URL, as after navigation.
     */
    fun setHeadViewRight(show: Boolean, text: String, callbackContext: CallbackContext?) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (show) {
                    setRightBtnCustom(callbackContext, text)
                } else {
                    jsSetHeadViewRightCallback = null
                    refreshRightBtn(currentUrl)
                }
            }
        })
    }

    /**
     * Title falls back to the left label text and then homePage; URL falls back to the web view's
     * URL. Unlike showSharePanel, the type argument decides the share ways whatever the back
     * history, and any other type gives REFRESH|CHANGE_FONT|FEEDBACK.
     */
    override fun share(type: Int, url: String, title: String, content: String, imageUrl: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                var title: String? = title
                if (TextUtils.isEmpty(title)) {
                    title = leftLableText
                }

                title = if (TextUtils.isEmpty(title)) homePage else title

                var shareUrl: String? = url

                if (TextUtils.isEmpty(shareUrl) && appView != null) {
                    shareUrl = appView.url
                }
                val shareContent: ShareUtil.ShareContent =
                    ShareUtil.ShareContent(title, content, shareUrl, -1, imageUrl)
                shareContent.collect = createCollectEntity()
                var shareWay: Int = 0
                if (type == ShareType.ALL.value()) {
                    shareWay = ShareUtil.ShareWay.ALL.value()
                } else if (type == ShareType.ONLY_YZS.value()) {
                    shareWay = (ShareUtil.ShareWay.YZS.value()
                            or ShareUtil.ShareWay.REFRESH.value()
                            or ShareUtil.ShareWay.CHANGE_FONT.value()
                            or ShareUtil.ShareWay.FEEDBACK.value())
                } else {
                    shareWay = (ShareUtil.ShareWay.REFRESH.value()
                            or ShareUtil.ShareWay.CHANGE_FONT.value()
                            or ShareUtil.ShareWay.FEEDBACK.value())
                }
                if (appView != null) if (getPageType(appView.getUrl()) == CurrentPageType.CURRENT_PAGE_TYPE_FEEDBACK) {
                    shareWay = shareWay and ShareUtil.ShareWay.FEEDBACK.value().inv()
                } else if (getPageType(appView.getUrl()) == CurrentPageType.CURRENT_PAGE_TYPE_TU_CAO) {
                    shareWay = shareWay and ShareUtil.ShareWay.FEEDBACK.value().inv()
                }
                val shareUtil =
                    ShareUtil(shareContent, shareWay, ShareUtil.PanelType.SHARE)
                shareUtil.openShare(baseContext, pageState)
            }
        })
    }

    /**
     * Shares an image file directly. QQ and WEIXIN choose their handlers, and any other way value
     * goes to WXShareHandler with WX_PYQ. Each handler is registered before doAction runs.
     */
    override fun share2(way: Int, filePath: String) {
        val shareContent: ShareUtil.ShareContent = ShareUtil.ShareContent("", "", "", -1, "")
        shareContent.contentType = ExtContentType.IMAGE.value()
        shareContent.imagePath = filePath
        if (way == DirectShareWay.QQ.value()) {
            val shareHandler: QQShareHandler =
                QQShareHandler(baseContext, ShareUtil.PanelType.SHARE)
            shareHandler.registered()
            shareHandler.doAction(shareContent)
        } else if (way == DirectShareWay.WEIXIN.value()) {
            val shareHandler: WXShareHandler =
                WXShareHandler(baseContext, WXShareHandler.WX_FRIEND, ShareUtil.PanelType.SHARE)
            shareHandler.registered()
            shareHandler.doAction(shareContent)
        } else {
            val shareHandler: WXShareHandler =
                WXShareHandler(baseContext, WXShareHandler.WX_PYQ, ShareUtil.PanelType.SHARE)
            shareHandler.registered()
            shareHandler.doAction(shareContent)
        }
    }

    /**
     * openWay 1 opens the system browser; any other value opens a new instance of this activity
     * with JumpParam's defaults.
     */
    override fun openWindow(url: String, openWay: Int) {
        LogUtil.i(javaClass, "openWindow...")
        runOnUiThread(object : Runnable {
            override fun run() {
                if (openWay == 1) {
                    IntentUtil.openBrowser(this@WebAppActivity, url)
                } else {
                    jumpToWebPage(
                        JumpParam(this@WebAppActivity, url)
                    )
                }
            }
        })
    }

    /**
     * The progress dialog is hidden here only when upgrade returns false; otherwise it stays up
     * after this method returns.
     */
    override fun doUpgrade() {
        runOnUiThread(object : Runnable {
            override fun run() {
                showProgressDialog()
                if (!SettingV3HttpService.upgrade(
                        this@WebAppActivity,
                        mHandler,
                        1
                    )
                ) {
                    hideProgressDialog()
                }
            }
        })
    }

    /**
     * A null topic sends nothing; otherwise the topic goes out as a local broadcast with action
     * ASSOCIATE_WORK_TOPIC_ACTION.
     */
    fun topic(topic: MIm.Topic?) {
        if (topic != null) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().context)
                .sendBroadcast(
                    Intent("ASSOCIATE_WORK_TOPIC_ACTION")
                        .putExtra("associateWorkTopic", topic)
                )
        }
    }

    /**
     * Image option menu; at most one is kept, and showOptionMenu dismisses a showing one before
     * replacing it.
     */
    private var optionMenu: OptionMenu? = null
    /**
     * JS callback behind a custom right button. It is kept until setHeadViewRight hides the button
     * or the activity is destroyed.
     */
    private var jsSetHeadViewRightCallback: CallbackContext? = null
    /**
     * Records which of the three right-button modes was configured last.
     */
    private var rightBtnStatus: RightBtnStatus? = null

    /**
     * Help pages get the feedback button; every other page type gets the normal menu button.
     */
    private fun refreshRightBtn(url: String) {
        if (getPageType(url) == CurrentPageType.CURRENT_PAGE_TYPE_HELP) {
            setRightBtnFeedback()
        } else {
            setRightBtnNormal()
        }
    }

    /**
     * keepCallback makes the plugin callback stay open, so each later tap sends a new OK result to
     * the same JS function.
     */
    private fun setRightBtnCustom(callbackContext: CallbackContext?, text: String) {
        rightBtnStatus = RightBtnStatus.RIGHT_BTN_STATUS_CUSTOM
        setRightTwoContent(getNoneNullString(text))
        jsSetHeadViewRightCallback = callbackContext
        setRightTwoLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (jsSetHeadViewRightCallback != null && !loading) {
                    val result: PluginResult = PluginResult(PluginResult.Status.OK)
                    result.setKeepCallback(true)
                    jsSetHeadViewRightCallback!!.sendPluginResult(result)
                }
            }
        })
    }

    /**
     * Menu icon, 20 dp high with no right margin; a tap opens the share panel. showRightTwo
     * decides whether the button is visible.
     */
    private fun setRightBtnNormal() {
        rightBtnStatus = RightBtnStatus.RIGHT_BTN_STATUS_NORMAL
        setRightTwoVisibility(if (showRightTwo) View.VISIBLE else View.GONE)
        setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu, ThemeUtils.sTabLogoColor))

        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dip2px(20f))
        params.rightMargin = dip2px(0f)
        setRightTwoLayoutParams(params)

        setRightTwoLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSharePanel()
            }
        })
    }

    /**
     * Always visible, even when showRightTwo is false. The HIDE-TUCAO gray flag chooses both the
     * label and where a tap leads: the tu-cao page or the v3 feedback page.
     */
    private fun setRightBtnFeedback() {
        rightBtnStatus = RightBtnStatus.RIGHT_BTN_STATUS_FEEDBACK
        setRightTwoVisibility(View.VISIBLE)
        if (!GrayUtil.hasGray("HIDE-TUCAO")) {
            setRightTwoContent(R.string.mine_tu_cao)
        } else {
            setRightTwoContent(R.string.share_feed)
        }

        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dip2px(20f))
        params.rightMargin = dip2px(12f)
        setRightTwoLayoutParams(params)

        setRightTwoLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!GrayUtil.hasGray("HIDE-TUCAO")) {
                    TuCaoHandler.jumpTuCao()
                } else {
                    jumpToWebPage(
                        JumpParam(this@WebAppActivity, Constant.getV3AddressURL("/feedback/feedback/feedback"))
                    )
                }
            }
        })
    }

    /**
     * Checked in this order, so help is matched before feedback. Example:
     * ".../feedback/feedback/index?a=1" gives HELP, and a null or empty URL gives NORMAL.
     * ".../feedback/feedback/more" also counts as NORMAL here.
     */
    private fun getPageType(url: String): CurrentPageType {
        if (isNull(url)) {
            return CurrentPageType.CURRENT_PAGE_TYPE_NORMAL
        }
        if (url.contains("/feedback/feedback/index")) {// 意见反馈中的使用手册
            return CurrentPageType.CURRENT_PAGE_TYPE_HELP
        } else if (url.contains("/feedback/feedback/feedback")) {
            return CurrentPageType.CURRENT_PAGE_TYPE_FEEDBACK
        } else if (url.contains("https://support.qq.com")) {
            return CurrentPageType.CURRENT_PAGE_TYPE_TU_CAO
        } else {
            return CurrentPageType.CURRENT_PAGE_TYPE_NORMAL
        }
    }

    enum class CurrentPageType(val value: Int) {
        CURRENT_PAGE_TYPE_NORMAL(0),  //普通界面
        CURRENT_PAGE_TYPE_HELP(1),  // 帮助界面
        CURRENT_PAGE_TYPE_FEEDBACK(2),  // 意见反馈界面
        CURRENT_PAGE_TYPE_TU_CAO(3)  // 腾讯吐槽界面
    }

    enum class RightBtnStatus(val value: Int) {
        RIGHT_BTN_STATUS_NORMAL(0),  // 普通模式
        RIGHT_BTN_STATUS_CUSTOM(1),  // 自定义模式
        RIGHT_BTN_STATUS_FEEDBACK(2)  // 意见反馈模式
    }

    /**
     * access_token travels as a request parameter; the JSON body with url and wzs_user_id is
     * AES-encrypted and posted as UTF-8 text. Only a 200 response whose preprocessing reports OK
     * and has an "info" object updates the counts, with missing keys read as 0 and is_praise 1
     * meaning praised. Exceptions while building the request are swallowed, leaving the toolbar
     * hidden.
     */
    private fun requestGetDcyjyTj(url: String) {
        val params: RequestParams = RequestParams()
        params.put("access_token", MySoftCommonDataManager.getInstance().accessToken)
        try {
            val json: JSONObject = NewHttpUtil.defaultPost()
            json.put("url", url)
            json.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""))
            val encrypt: String = MysoftAesCrypt.encrypt(json.toString())

            val entity: StringEntity = StringEntity(encrypt, "utf-8")
            NewHttpUtil.getInstance().post(
                this@WebAppActivity, Constant.getV3AddressURL(
                    "/api/wzs/get-dcyjy-article-tj"
                ), params, entity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(
                        statusCode: Int, headers: Array<Header?>?,
                        responseString: String
                    ) {
                        if (statusCode == 200) {
                            if (!isNull(responseString)) {
                                LogUtil.i(javaClass, "responseString=$responseString")
                                val response: NewHttpUtil.BASE_RESPONSE = NewHttpUtil.preProcessResponse(responseString)
                                if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    val jsonObject: JSONObject? =
                                        response.jsonObject.optJSONObject("info")
                                    if (jsonObject != null) {
                                        readNum = jsonObject.optInt("read_num", 0)
                                        praiseNum = jsonObject.optInt("praise_num", 0)
                                        isPraise = jsonObject.optInt("is_praise", 0) == 1
                                        showToolBar(true)
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(
                        statusCode: Int, headers: Array<Header?>?,
                        responseString: String, throwable: Throwable
                    ) {
                        LogUtil.i(javaClass, "statusCode=$statusCode")
                    }
                })
        } catch (e: Exception) {
        }
    }

    /**
     * operate is 1 to praise and 0 to withdraw. Local counts were already changed before the call,
     * and a failure is only logged, so nothing is rolled back.
     */
    private fun requestPraise(url: String, operate: Int) {
        val params: RequestParams = RequestParams()
        params.put("access_token", MySoftCommonDataManager.getInstance().accessToken)
        try {
            val json: JSONObject = NewHttpUtil.defaultPost()
            json.put("url", url)
            json.put("operate", operate)
            json.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""))
            val encrypt: String = MysoftAesCrypt.encrypt(json.toString())

            val entity: StringEntity = StringEntity(encrypt, "utf-8")
            NewHttpUtil.getInstance().post(
                this@WebAppActivity, Constant.getV3AddressURL(
                    "/api/wzs/dcyjy-praise"
                ), params, entity,
                object : TextHttpResponseHandler() {
                    override fun onSuccess(
                        statusCode: Int, headers: Array<Header?>?,
                        responseString: String
                    ) {
                    }

                    override fun onFailure(
                        statusCode: Int, headers: Array<Header?>?,
                        responseString: String, throwable: Throwable
                    ) {
                        LogUtil.i(javaClass, "statusCode=$statusCode")
                    }
                }
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Showing re-renders from the current fields; hiding only fades a toolbar that already exists.
     */
    private fun showToolBar(show: Boolean) {
        if (show) {
            setUpToolBar(readNum, praiseNum, isPraise)
        } else {
            if (dcyjyView != null) {
                toolBarAnimation(false)
            }
        }
    }

    /**
     * Inflated once, 45 dp tall, pinned to the bottom of mFyContent with alpha 0 so its first
     * appearance fades in. A tap on the right view toggles the praise: with 7 praises and not
     * praised it becomes 8 and praised, re-renders, and sends operate 1. While readNum is 0 the
     * bar fades out or stays hidden.
     */
    private fun setUpToolBar(_readNum: Int, _praiseNum: Int, _isPraise: Boolean) {
        if (dcyjyView == null) {
            val layoutInflater: LayoutInflater = LayoutInflater.from(this)
            dcyjyView = layoutInflater.inflate(R.layout.dcyjy_tool_bar, null)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dip2px(45f)
            )
            layoutParams.gravity = Gravity.BOTTOM
            dcyjyView?.setLayoutParams(layoutParams)
            dcyjyView?.alpha = 0f
            mFyContent.addView(dcyjyView)
            val rightView: View? = dcyjyView?.findViewById(R.id.right_view)
            rightView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isPraise) {
                        isPraise = false
                        praiseNum--
                    } else {
                        isPraise = true
                        praiseNum++
                    }
                    showToolBar(true)

                    requestPraise(dcyjyArticleUrl, if (isPraise) 1 else 0)
                }
            })
        }

        val tvReadNum: TextView = dcyjyView!!.findViewById(R.id.read_num)
        val ivLike: ImageView = dcyjyView!!.findViewById(R.id.like)
        val tvPraiseNum: TextView = dcyjyView!!.findViewById(R.id.praise_num)
        if (readNum > 0) {
            tvReadNum.setText(
                String.format(
                    Locale.getDefault(),
                    "%s %d", getString(R.string.dcyjy_read_number),
                    _readNum
                )
            )
            tvPraiseNum.setText(String.format(Locale.getDefault(), "%d", _praiseNum))
            if (_isPraise) {
                ivLike.setImageDrawable(
                    ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_favorites_checked)
                )
            } else {
                ivLike.setImageDrawable(
                    ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_favorites_uncheck)
                )
            }
            toolBarAnimation(true)
        } else {
            toolBarAnimation(false)
        }
    }

    /**
     * Animates only when the current alpha is more than 0.1 from the target. The view's alpha is
     * set at the end of the animation so the next call starts from the real value. Example: alpha
     * 0 toward 1 runs for 500 ms; alpha 0.95 toward 1 does nothing.
     */
    private fun toolBarAnimation(show: Boolean) {
        val toAlpha = if (show) 1f else 0f
        val alpha: Float = dcyjyView!!.alpha
        if (Math.abs(alpha - toAlpha) > 0.1f) {
            val alphaAnimation = AlphaAnimation(alpha, toAlpha)
            alphaAnimation.setDuration(500)
            alphaAnimation.setFillAfter(true)
            alphaAnimation.setRepeatCount(0)
            alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    dcyjyView!!.alpha = toAlpha
                }
            })
            dcyjyView!!.startAnimation(alphaAnimation)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    /**
     * Passes the stored proximity sensor, not event.sensor, along with the event; nothing happens
     * when the MAudio plugin is absent.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val mAudio: MAudio? = getPlugin("MAudio") as MAudio?
        mAudio?.onSensorChanged(sensor, event)
    }

    private var configurationChangeListener: ConfigurationChangeListener? = null

    /**
     * Only one listener is held; each call replaces the previous one, and null removes it.
     */
    fun setConfigurationChangeListener(configurationChangeListener: ConfigurationChangeListener?) {
        this.configurationChangeListener = configurationChangeListener
    }


    /**
     * Created with mHandler, so onChange runs on that handler's thread; it only marks the page for
     * reload on the next onResume.
     */
    private var refreshWebViewObserver: ContentObserver? = object : ContentObserver(mHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            refreshWebView = true
        }
    }

    companion object {
        private val DEBUG: Boolean = false
        /**
         * Message what code shared by onImageLongClick, which sends it, and handleMessage, which
         * routes it.
         */
        private val IMAGE_LONG_CLICK: Int = 0x123321

        /**
         * An empty url returns "". Values are inserted as given, without encoding. Example:
         * "a?k=1&b=2" with k=5 gives "a?k=5&b=2"; "a?x=1#f" gives "a?x=1&k=v#f"; "a#f" gives
         * "a?k=v#f"; "a" gives "a?k=v".
         */
        @JvmStatic
        fun addParamToUrl(url: String, key: String, value: String): String {
            if (TextUtils.isEmpty(url)) {
                return ""
            }
            if (url.contains("$key=")) {
                // Replaces each key= followed by characters other than &, ^ and #, so only that
                // parameter's value changes while the rest of the query and any fragment are kept.
                return url.replace(Regex("($key=[^&^#]*)"), "$key=$value")
            } else if (url.contains("?")) {
                // A "#" that comes before the "?" leaves the URL to be appended at its end.
                // Example: "a#f?x" gives "a#f?x&k=v".
                if (url.contains(Regex("#")) && url.indexOf("#") > url.indexOf("?")) {
                    return Regex("#").replaceFirst(url, "&$key=$value#")
                }
                return "$url&$key=$value"
            } else {
                return if (url.contains("#")) {
                    Regex("#").replaceFirst(url, "?$key=$value#")
                } else {
                    "$url?$key=$value"
                }
            }
        }

        /**
         * Copies every JumpParam field into the extras that onCreateView reads. A null param
         * starts nothing. A requestCode above -1 starts the activity for a result; otherwise a
         * plain start is used.
         */
        @JvmStatic
        fun jumpToWebPage(jumpParam: JumpParam?) {
            if (jumpParam != null) {
                val intent: Intent = Intent(jumpParam.context, WebAppActivity::class.java)
                intent.putExtra("url", jumpParam.url)
                intent.putExtra("appendQueryParam", jumpParam.appendQueryParam)
                intent.putExtra("shareType", jumpParam.shareType)
                intent.putExtra("msg_id", jumpParam.msgId)

                intent.putExtra("source", jumpParam.source)
                intent.putExtra("collectId", jumpParam.collectId)

                intent.putExtra("showBottomOk", jumpParam.showBottomOk)
                intent.putExtra("canBackToPre", jumpParam.canBackToPre)
                intent.putExtra("showRightTwo", jumpParam.showRightTwo)
                intent.putExtra("appCode", jumpParam.appCode)
                if (jumpParam.requestCode > -1) {
                    jumpParam.context.startActivityForResult(intent, jumpParam.requestCode)
                } else {
                    jumpParam.context.startActivity(intent)
                }
            }
        }

        /**
         * Same extras as jumpToWebPage. launchMode goes to setFlags, so it has to be Intent flag
         * bits, and it replaces any flags already on the intent.
         */
        @JvmStatic
        fun jumpToWebPageSetLaunchMode(jumpParam: JumpParam?, launchMode: Int) {
            if (jumpParam != null) {
                val intent: Intent = Intent(jumpParam.context, WebAppActivity::class.java)
                intent.putExtra("url", jumpParam.url)
                intent.putExtra("appendQueryParam", jumpParam.appendQueryParam)
                intent.putExtra("shareType", jumpParam.shareType)
                intent.putExtra("msg_id", jumpParam.msgId)

                intent.putExtra("source", jumpParam.source)
                intent.putExtra("collectId", jumpParam.collectId)

                intent.putExtra("showBottomOk", jumpParam.showBottomOk)
                intent.putExtra("canBackToPre", jumpParam.canBackToPre)
                intent.putExtra("showRightTwo", jumpParam.showRightTwo)
                intent.putExtra("appCode", jumpParam.appCode)
                intent.setFlags(launchMode)
                if (jumpParam.requestCode > -1) {
                    jumpParam.context.startActivityForResult(intent, jumpParam.requestCode)
                } else {
                    jumpParam.context.startActivity(intent)
                }
            }
        }
    }
}
