/*
 * Bootstraps the application from its Application callbacks and keeps the Application in static
 * state for later lookup. attachBaseContext must run first: on Android P and later it gives each
 * non-default process its own WebView data directory, installs MultiDex, then builds the hook list
 * from an XML resource and forwards the call to each hook. onCreate then sets up logging, OkGo and
 * the user agent and forwards onCreate to the same hooks in the same order.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MysoftMgr {
    /**
     * Filled only by parserInitList, in document order, and never cleared, so each extra
     * attachBaseContext call appends another set of instances.
     */
    private static final List<AppInit> initList = new ArrayList<>();

    /**
     * Null until attachBaseContext runs; both entry points overwrite it.
     */
    private static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }

    public static void attachBaseContext(Application app) {
        sApplication = app;

        // setDataDirectorySuffix exists only from API 28, and it must be called before the process
        // first uses a WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = SystemHelper.getProcessName(app);
            if (!app.getPackageName().equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Installed before parserInitList so the reflective Class.forName below can reach classes
        // outside the primary dex.
        MultiDex.install(app);

        parserInitList(app);

        //分发 attachBaseContext，需要在相关回调初始化
        for (AppInit appInit : initList)
            appInit.attachBaseContext(app);
    }

    private static void parserInitList(Application app) {
        XmlResourceParser parser = null;
        try {
            // Each non-empty text node is taken as a class name that must implement AppInit and
            // have a public no-argument constructor.
            parser = app.getResources().getXml(ResFinder.resId(app, "xml", "app_init_items"));
            int eventType = XmlPullParser.START_DOCUMENT;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        String itemClassName = parser.getText();
                        if (!TextUtils.isEmpty(itemClassName))
                            initList.add((AppInit) Class.forName(itemClassName).newInstance());
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null)
                parser.close();
        }
    }

    public static void onCreate(Application app) {
        sApplication = app;

        if (SystemHelper.isDebug(sApplication))
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    // Example: tag "Foo" with message "bar" is logged under tag "APPCloud" as
                    // "TAG: Foo, Message: bar".
                    String fixedTag = "APPCloud";
                    message = "TAG: " + tag + ", Message: " + message;
                    super.log(priority, fixedTag, message, t);
                }
            });

        OkGo.getInstance().init(app);
        // getDefaultUserAgent needs API 17, and it makes OkGo requests carry the WebView's user
        // agent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            HttpHeaders.setUserAgent(WebSettings.getDefaultUserAgent(app));

        //分发 onCreate，需要在相关回调初始化
        for (AppInit appInit : initList)
            appInit.onCreate(app);
    }
}
