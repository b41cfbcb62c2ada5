/*
 * Callback delivering an EMGroup once a group lookup or operation finishes.
 */
package com.zalrevio.mobileplatform.im.util;

import com.hyphenate.chat.EMGroup;

public interface GroupCallBack {
    void onResult(EMGroup group);
}
