/*
 * Forwards each content change notification to the given ActionListener, ignoring selfChange; with
 * a Handler, delivery runs on its thread, and a null listener turns changes into no-ops.
 */
package com.zalrevio.mobileplatform.activity;

import android.database.ContentObserver;
import android.os.Handler;

public class RedDotObserver extends ContentObserver {
    ActionListener mActionListener;
    public RedDotObserver(Handler handler,ActionListener actionListener) {
        super(handler);
        mActionListener=actionListener;
    }
    @Override
    public void onChange(boolean selfChange) {
        if(mActionListener!=null)
            mActionListener.doAction();
    }
    public interface ActionListener{
        void doAction();
    }
}
