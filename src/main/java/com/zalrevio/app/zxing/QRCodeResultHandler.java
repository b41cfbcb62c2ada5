/*
 * Sorts a scanned string into a type and hands it to one of three callback methods. handleResult
 * asks QRCodeUtil.checkResultType for a QRType, then passes the context and the raw string to the
 * matching callback. TEXT, and any type without its own case, goes to handleText. The context and
 * callback are fixed in the constructor and reused on every call.
 */
package com.zalrevio.app.zxing;

import android.content.Context;

/**
 * 二维码扫描后结果处理
 */
public class QRCodeResultHandler {
	private Context context;
	private QRHandlerCallback mCallback;

    public QRCodeResultHandler(Context context,QRHandlerCallback callback) {
        this.context = context;
        this.mCallback = callback;
    }

    /**
     * result must not be null, because the classification calls startsWith on it.
     */
    public void handleResult(String result) {
        QRType rType = checkResultType(result);
        switch (rType) {
            case URL:
                mCallback.handleUrl(context, result);
                break;
            case LOGIN:
                mCallback.handleLogin(context, result);
            	break;
            case TEXT:
            // TEXT shares the default branch, so plain text is the fallback for anything not
            // recognised as a link.
            default:
                mCallback.handleText(context, result);
                break;
        }
    }

    private QRType checkResultType(String result){
    	return QRCodeUtil.checkResultType(result);
    }
    
    public interface QRHandlerCallback{
    	void handleUrl(Context context, final String result);
    	void handleLogin(Context context, final String result);
    	void handleText(Context context, final String result);
    }

    public enum QRType {
        TEXT(0), URL(1), LOGIN(2);
        private int value;

        QRType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
