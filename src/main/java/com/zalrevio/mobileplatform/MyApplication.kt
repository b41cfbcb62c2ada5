/*
 * Sets up process-wide services when the application process starts, exposes itself through a
 * static instance, tells the top activity when the app moves to the background, and moves the
 * cache directory onto app storage. Order matters in onCreate: instance is assigned before
 * initImageLoader reads instance.imageLoader, and imageCache is set before the loader
 * configuration uses it. The getCacheDir override is what the cacheDir lookup in onCreate goes
 * through, so the image cache sits under the storage path's cache folder.
 */
package com.zalrevio.mobileplatform

import android.content.Context

import androidx.multidex.MultiDex

import com.hjq.toast.ToastUtils
import com.hjq.toast.style.ToastAliPayStyle
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.MyActivityManager
import com.zalrevio.common.util.ProcessUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.core.MysoftMgr
import com.zalrevio.libturbojs.TurboAppWorker
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.util.CookieUtil
import com.zalrevio.util.FileUtil
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.orm.SugarApp

import java.io.File

class MyApplication : SugarApp() {


    companion object {
        @JvmStatic
        lateinit var instance: MyApplication
            private set

        /**
         * Loads the IM user collection from the database only in the main process, and only when
         * the last login succeeded; every other process skips it.
         */
        fun initTenantImUserInfo(context: Context?) {
            if (ProcessUtil.isMainProcess(context)) {
                if (AppProcessControlUtil.isLoginSuccessLast()) {
                    ImUserProviderUtil.findImUserCollectionFromDb(context, false)
                }
            }
        }

        /**
         * 初始化 ImageLoader 全局配置
         * @param context
         * @param imageLoader
         */
        fun initImageLoader(context: Context?, imageLoader: ImageLoader?) {
            // LIFO processing means the most recently requested images load first. Files go into
            // an unlimited disk cache in imageCache, named by MD5, so imageCache has to be set
            // before this runs.
            val config = ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY)
                    .discCacheFileNameGenerator(Md5FileNameGenerator())
                    .discCache(UnlimitedDiskCache(imageCache))
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs()
                    .build()
            // Initialize ImageLoader with configuration.
            imageLoader!!.init(config)
        }

        /**
         * Assigned in onCreate before initImageLoader is called; nothing else writes it.
         */
        private var imageCache: File? = null
    }

    /**
     * Exposed as a plain Java field that holds the shared ImageLoader singleton, which onCreate
     * passes to initImageLoader.
     */
    @JvmField
    var imageLoader: ImageLoader = ImageLoader.getInstance()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Runs right after the base context is attached and before MultiDex.install and onCreate.
        MysoftMgr.attachBaseContext(this)

        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        MysoftMgr.onCreate(this)

        TurboAppWorker.getInstance().bindApplication(this)
        MSuperAppUtil.setProgramPath("") // 启动时清除小应用栈信息
        MSuperAppUtil.setProgramId("")

        ThemeUtils.init()
        // Because instance is lateinit, any code that reads it before this line throws
        // UninitializedPropertyAccessException.
        instance = this

        CookieUtil.removeAllCookie(this)
        // cacheDir goes through the getCacheDir override below, so this resolves to the storage
        // path plus "/cache/uil-images", unless creating that folder failed.
        imageCache = File(this.cacheDir.toString() + "/uil-images")
        ThirdPartyServicesUtil.initStrictMode()
        // If the manifest flag is true, all three preferences are turned on. If it is false, they
        // are turned off only when develop_debug was left true, for example by an earlier debug
        // install, so otherwise they are not written at all.
        if (MyAppUtil.getMetaDataBoolean(MySoftDataManager.getInstance().context, "DEVELOP_DEBUG", false)) {
            SpfUtil.setValue("develop_debug", true)
            SpfUtil.setValue("is_develop_option_visible", true)// debug模式:测试入口可见
            SpfUtil.setValue("is_enable_log_to_file", true)// debug模式 开启写入日志
        } else {
            if (SpfUtil.getValue("develop_debug", false) as Boolean) {
                SpfUtil.setValue("develop_debug", false)
                SpfUtil.setValue("is_develop_option_visible", false)// debug模式:测试入口可见
                SpfUtil.setValue("is_enable_log_to_file", false)// debug模式 开启写入日志
            }
        }
        // Runs after the debug and log-to-file preferences above have been settled.
        LogUtil.UpdateLogLevel()
        ToastUtils.init(this, ToastAliPayStyle(this))
        DensityUtils.init(this)
        // These two flags are reset on every process start, so values left from an earlier run do
        // not carry over.
        SpfUtil.setValue("isDowning", false)
        AppProcessControlUtil.setAppStartAlreadyCallUpgrade(false)
        AnalysisUtil.init()
        initTenantImUserInfo(applicationContext)
        ThirdPartyServicesUtil.initLeakCanary(this)

        //获取首页国家区号数据
        CountryAreaUtil.getCodeData(null)
        //初始化并释放assets目录下的一些文件
        FileUtil.releaseAssetsForTestin()

        //初始化image全局配置
        initImageLoader(MySoftCommonDataManager.getInstance().context, instance.imageLoader)

        //启动密码锁定服务
        FidoSettingUtil.startGestureLockCountDowService(this, System.currentTimeMillis())

    }

    /**
     * TRIM_MEMORY_UI_HIDDEN calls onFrontToBack on the top SoftBaseActivity without any condition.
     * TRIM_MEMORY_COMPLETE calls it only when that activity is paused. Any other level does
     * nothing here.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        val activity = MyActivityManager.getActivityManager().getTopActivity()

        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (activity != null && activity is SoftBaseActivity) {
                (activity as SoftBaseActivity).onFrontToBack()
                LogUtil.i(javaClass, "退到后台了.....")
            }
        } else if (level == TRIM_MEMORY_COMPLETE) {
            if (activity != null && activity is SoftBaseActivity) {
                if ((activity as SoftBaseActivity).isOnPause) {
                    (activity as SoftBaseActivity).onFrontToBack()
                    LogUtil.i(javaClass, "退到后台了.....")
                }
            }
        }
    }

    override fun getCacheDir(): File {
        // The folder is created only if it is missing. If mkdirs returns false, the system's
        // default cache directory is returned instead. A folder that already exists is returned as
        // it is, and the check repeats on every call.
        var cacheDir: File? = File(FileUtil.getStoragePath(applicationContext) + "/cache")
        if (!cacheDir!!.exists()) {
            val result = cacheDir.mkdirs()
            if (!result) {
                cacheDir = super.getCacheDir()
            }
        }
        return cacheDir!!
    }


}
