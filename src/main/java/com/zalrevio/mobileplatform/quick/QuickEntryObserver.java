/*
 * Forwards every content change callback to an ActionListener; selfChange is ignored, and delivery
 * uses the Handler passed to the constructor.
 */
package com.zalrevio.mobileplatform.quick;

import android.database.ContentObserver;
import android.os.Handler;

public class QuickEntryObserver extends ContentObserver {

    public interface ActionListener {
        void doAction();
    }

    ActionListener mActionListener;

    public QuickEntryObserver(Handler handler, ActionListener actionListener) {
        super(handler);
        this.mActionListener = actionListener;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Without a listener, notifications do nothing.
        if (mActionListener != null) {
            mActionListener.doAction();
        }
    }
}
