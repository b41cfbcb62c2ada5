/*
 * A ContentObserver that forwards each change notice to an ImUserInfoChange callback. The Handler
 * passed in decides which thread onChange runs on.
 */
package com.zalrevio.mobileplatform.im.receiver;

import android.database.ContentObserver;
import android.os.Handler;

public class ImUserInfoChangeObserver extends ContentObserver {

    private ImUserInfoChange imUserInfoChange;

    public ImUserInfoChangeObserver(Handler handler, ImUserInfoChange imUserInfoChange) {
        super(handler);
        this.imUserInfoChange = imUserInfoChange;
    }

    @Override
    public void onChange(boolean selfChange) {
        // A null callback makes change notices no-ops instead of crashing.
        if (imUserInfoChange != null) {
            imUserInfoChange.onChange(selfChange);
        }
    }

    public interface ImUserInfoChange {
        void onChange(boolean selfChange);
    }
}
