/*
 * Static helpers for loading script text, querying the app process and label, and reading program
 * values by reflection. readText resolves a source string through local files, then the bundled
 * asset folder under TURBO_RES_PATH, then the program directory, in that order. It returns the
 * contents with a newline after each line. The program path and id come from a class looked up by
 * name at run time, and fall back to an empty string when it cannot be called.
 */
package com.zalrevio.libturbojs.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class Utils {
    /**
     * Asset subfolder prefix, with a trailing separator, under which relative sources are opened.
     */
    public static String TURBO_RES_PATH = "turbo"+File.separator;

    public static String readText(InputStream stream) throws IOException {
        // The reader closes the stream on return or on failure, so callers hand over ownership.
        // Each line gets a newline, the last included, so text without a final newline gains one.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            return stringBuilder.toString();
        }
    }

    public static String readText(Context context, String source) throws IOException {
        InputStream stream = null;
        if (source.startsWith("file://")) {
            File f = new File(source.replace("file://", ""));
            if (f.exists() && f.isFile()) {
                stream = new FileInputStream(f);
            }
        } else {
            // An existing absolute file is read as it is; otherwise "/a.js" and "./a.js" both become
            // "a.js", which is tried as a relative file, then as an asset, then under the program directory.
            if (source.startsWith("/") && !new File(source).isFile()) {
                source = source.substring(1);
            } else if (source.startsWith("./")) {
                source = source.substring(2);
            }
            File f = new File(source);
            if (f.exists() && f.isFile()) {
                stream = new FileInputStream(f);
            } else {
                try {
                    stream = context.getAssets().open(TURBO_RES_PATH+source);
                } catch (IOException e) {
                    // fall back to the program directory
                    File file = new File(getProgramPath(), source);
                    if (file.exists() && file.isFile()) {
                        stream = new FileInputStream(file);
                    } else {
                        // Last try: the program-directory path is opened as an asset name with its
                        // leading slash dropped; a miss throws IOException to the caller.
                        stream = context.getAssets().open(file.getAbsolutePath().substring(1));
                    }
                }
            }
        }
        if (stream != null) {
            return readText(stream);
        }
        return null;
    }

    public static boolean isMainProcess(Application application) {
        // Matches the current pid against a process named after the package, which is the default
        // process; any other process name or a missing service gives false.
        ActivityManager am = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            String mainProcessName = application.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static CharSequence getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Calls the static getProgramPath of the class named below by reflection; any failure,
     * including the class being absent, is printed and the empty default is returned.
     */
    public static String getProgramPath() {
        String programPath = "";
        try {
            Class<?> clazz = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method method = clazz.getMethod("getProgramPath");
            Object result = method.invoke(null);
            if (result != null) {
                programPath = result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return programPath;
    }

    /**
     * Same reflective lookup as getProgramPath, but for getProgramId.
     */
    public static String getProgramId() {
        String appId = "";
        try {
            Class<?> clazz = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method method = clazz.getMethod("getProgramId");
            Object result = method.invoke(null);
            if (result != null) {
                appId = result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }
}
