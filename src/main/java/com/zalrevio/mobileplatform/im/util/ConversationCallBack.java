/*
 * Callback reporting a success flag for an operation identified by a long id.
 */
package com.zalrevio.mobileplatform.im.util;

public interface ConversationCallBack {
    void onResult(long id, boolean result);
}
