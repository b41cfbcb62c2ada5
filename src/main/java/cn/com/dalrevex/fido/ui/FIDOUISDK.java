/*
 * Static holder shared between the SDK and its authentication screens: the result handler, error
 * callback and pattern parameters are set before a screen starts, and screens read them back, as
 * SigFingerNActivity.onCreate does with getHandler. Each value is one static slot, so a later set
 * replaces the earlier one for every screen.
 */
package cn.com.dalrevex.fido.ui;

import android.os.Handler;

import cn.com.dalrevex.fido.ui.pattern.PatternParameters;

/**
 * 认证界面（指纹、手势）与 SDK 之间的通道：结果 handler、错误回调、手势参数
 */
public final class FIDOUISDK {
    private static Handler handler;
    private static Handler errorCallback;
    private static PatternParameters parameters;

    /** 界面结果：what=16 时 arg1=1 注册响应、2 认证响应，其他 what 为界面错误码 */
    public static Handler getHandler() {
        return handler;
    }

    public static void setHandler(Handler resultHandler) {
        handler = resultHandler;
    }

    /** 错误回调：Bundle 中 "ERROR" 为 short 错误码 */
    public static Handler getErrorCallback() {
        return errorCallback;
    }

    public static void setErrorCallback(Handler callback) {
        errorCallback = callback;
    }

    public static PatternParameters getParameters() {
        return parameters;
    }

    public static void setParameters(PatternParameters patternParameters) {
        parameters = patternParameters;
    }
}
