/*
 * Forwards info-level log entries to the LogManager bound to the shared common context, tagging
 * each with a class name or string and with the caller's class, method and line. Each i overload
 * rejects a null tag, class, message, format or exception, formats the text or expands the stack
 * trace, then calls getTraceInfo directly; getTraceInfo relies on that fixed call depth to find
 * the caller. UpdateLogLevel sets the library-wide DEBUG flag and CURRENT_LOG_LEVEl that every
 * later call passes on, based on two stored settings and the user mode.
 */
package com.zalrevio.common.util;

import android.util.Log;

import com.forlong401.log.transaction.log.manager.LogManager;
import com.forlong401.log.transaction.utils.LogUtils;
import com.zalrevio.common.MySoftCommonDataManager;

public class LogUtil {

    /**
     * 打印Info格式输出
     *
     * @param clazz
     * @param message
     */
    public final static void i(Class<?> clazz, String message) {
        if (clazz == null || message == null) {
            return;
        }
        String stackTrack = getTraceInfo();
        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(TAG(clazz), message, stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /***
     * 格式化输出
     * @param clazz
     * @param format
     * @param args
     */
    public final static void i(Class<?> clazz, String format, Object... args) {
        if (clazz == null || format == null) {
            return;
        }

        String stackTrack = getTraceInfo();
        // String.format runs before logging, so a format that does not match its arguments throws
        // here instead of being logged.
        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(TAG(clazz), String.format(format, args), stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /**
     * 打印Info格式输出
     *
     * @param tag
     * @param message
     */
    public final static void i(String tag, String message) {
        if (tag == null || message == null) {
            return;
        }

        String stackTrack = getTraceInfo();
        // A call with only a tag and a string binds to this overload rather than the varargs one,
        // so a message containing % is logged unformatted.
        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(tag, message, stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /***
     * Info格式格式输出
     *
     * @param tag
     * @param format
     * @param args
     */
    public final static void i(String tag, String format, Object... args) {
        if (tag == null || format == null) {
            return;
        }

        String stackTrack = getTraceInfo();
        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(tag, String.format(format, args), stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /**
     * 打印异常
     *
     * @param tag
     * @param exception
     * @return void
     */
    public final static void i(String tag, Exception exception) {
        if (tag == null || exception == null) {
            return;
        }
        // The whole exception stack trace becomes the message, while getTraceInfo still records
        // where this method was called.
        String message = Log.getStackTraceString(exception);
        String stackTrack = getTraceInfo();

        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(tag, message, stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /**
     * 打印异常
     *
     * @param clazz
     * @param exception
     * @return void
     */
    public final static void i(Class<?> clazz, Exception exception) {
        if (clazz == null || exception == null) {
            return;
        }

        String message = Log.getStackTraceString(exception);
        String stackTrack = getTraceInfo();
        LogManager.getManager(MySoftCommonDataManager.getInstance().getContext())
                .log(TAG(clazz), message, stackTrack, LogUtils.CURRENT_LOG_LEVEl);
    }


    /***
     * 对当前class 进行格式化
     * @param clazz
     * @return
     */
    private static String TAG(Class<?> clazz) {
        // The fully qualified name, such as com.zalrevio.common.util.LogUtil.
        return clazz.getName();
    }


    /**
     * 更新日志级别
     */
    public static void UpdateLogLevel() {
        // Both values are read with Boolean defaults, so they come back as Boolean and the casts
        // hold.
        boolean isDebug = (Boolean) SpfUtil.getValue("is_develop_option_visible", false);//是否开发者开发选项，这里进行通用处理
        boolean isLogToFile = (Boolean) SpfUtil.getValue("is_enable_log_to_file", false); //是否本地存储，特殊处理，打通内部逻辑

        // DEBUG starts true and is turned off only in the last branch, where the level keeps
        // whatever value it already had.
        LogUtils.DEBUG = true;
        // Both flags must be set for level 3; otherwise the IDE or TESTIN user modes get level 1.
        if (isDebug && isLogToFile) {
            LogUtils.CURRENT_LOG_LEVEl = 3;
        } else if (Constants.USER_MODE.IDE == Constants.userMode || Constants.USER_MODE.TESTIN == Constants.userMode) {
            LogUtils.CURRENT_LOG_LEVEl = 1;
        } else {
            LogUtils.DEBUG = false;
        }

    }

    /***
     * 获取运行时的栈信息
     *
     * @return
     */
    private static String getTraceInfo() {
        StringBuffer stackBuf = new StringBuffer();
        // A fresh Throwable's stack has getTraceInfo at index 0, the i overload at 1 and the code
        // that called i at 2; calling this from any other depth would report the wrong frame.
        Throwable fThrowable = new Throwable();
        StackTraceElement[] sts = fThrowable.getStackTrace();

        String className = sts[2].getClassName();
        int lastPos = className.lastIndexOf('.');
        if (lastPos >= 0) {
            // Keeps only the simple class name, so com.zalrevio.common.util.LogUtil becomes
            // LogUtil.
            className = className.substring(lastPos + 1);
        }
        String methodName = sts[2].getMethodName();
        int lineNumber = sts[2].getLineNumber();
        // Produces text in the form ClassName->methodName()->lineNumber.
        stackBuf.append(className).append("->")
                .append(methodName).append("()->")
                .append(lineNumber);

        return stackBuf.toString();
    }
}
