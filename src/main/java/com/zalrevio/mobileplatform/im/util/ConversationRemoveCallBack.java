/*
 * Callback handing back the list of IM user ids affected by a removal.
 */
package com.zalrevio.mobileplatform.im.util;

import java.util.ArrayList;

public interface ConversationRemoveCallBack {
    void onResult(ArrayList<String> imUserIds);
}
