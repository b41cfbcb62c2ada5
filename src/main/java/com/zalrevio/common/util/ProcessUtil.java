/*
 * Finds the name of the process that a pid belongs to, and uses it to tell whether the caller runs
 * in the app's main process, whose name equals the package name. The ActivityManager list of
 * running app processes is tried first. If it has no entry for the pid or throws, the name is read
 * from /proc instead, and an empty string means both attempts failed.
 */
package com.zalrevio.common.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public class ProcessUtil {
    private static final String TAG = "ProcessUtil";

    /**
     * 获取当前进程名
     *
     * @param context
     * @param pid
     * @return
     */
    private static String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        try {
            // A null list makes the loop throw; the exception is caught and also leads to the
            // /proc fallback.
            List l = am.getRunningAppProcesses();
            for (Object aL : l) {
                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) aL;
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (Exception localException) {
            LogUtil.i(TAG, "getRunningAppProcesses failed: " + localException);
        }
        return readProcessName(pid);
    }

    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String name = reader.readLine();
            if (name != null) {
                // cmdline holds NUL-separated arguments, so the text before the first NUL is the
                // process name.
                int end = name.indexOf('\0');
                return (end >= 0 ? name.substring(0, end) : name).trim();
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "read cmdline failed: " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    /**
     * 判断是否是主进程（包名，进程名相同均为主进程）
     *
     * @param context
     * @return
     */
    public static boolean isMainProcess(Context context) {
        String processAppName = getProcessName(context, android.os.Process.myPid());
        String localPackageName = context.getPackageName();
        LogUtil.i(TAG, "processAppName = " + processAppName + " packageName=" + localPackageName);
        if (StringUtils.isNull(processAppName) || StringUtils.isNull(localPackageName)) {
            return false;
        }

        // Case-insensitive match; a secondary process such as package:push does not match.
        return processAppName.equalsIgnoreCase(localPackageName);
    }


}
