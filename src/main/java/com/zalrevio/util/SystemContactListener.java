/*
 * Requests READ_CONTACTS through RxPermissions from an activity or fragment. Once the permission
 * is granted, it registers one ContentObserver on the contacts URI, including descendants, using
 * the context held by MySoftDataManager. Each contacts change is re-broadcast as notifyChange on
 * ContentUrl.SYSTEM_CONTACT__LIST_CHANGED. A lazily created singleton holds the observer and the
 * isRegister flag, so repeated grants register only once. destroy unregisters the observer and
 * clears the flag, so a later grant can register again. Both request methods must run on the main
 * thread; otherwise, or when the host is finishing or removing, the callback gets false at once.
 */
package com.zalrevio.util;

import android.Manifest;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.weizhushou.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

/**
 * 通讯录变动监听类
 * 注册后，如果通讯录发生改变，会通知 ContentUrl.SYSTEM_CONTACT__LIST_CHANGED
 */
public class SystemContactListener {
    private static final String TAG = "SystemContactListener";
    /**
     * Bound to the looper of the thread that first creates the singleton, and onChange is
     * delivered on that thread.
     */
    private Handler handler = new Handler();
    private ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // With no context there is nowhere to re-broadcast, so the change is dropped.
            if (MySoftDataManager.getInstance().getContext() != null) {
                MySoftDataManager.getInstance().getContext().getContentResolver().notifyChange(ContentUrl.SYSTEM_CONTACT__LIST_CHANGED, null);
            }
        }
    };

    /**
     * Keeps the same observer from being registered twice and lets destroy know whether there is
     * anything to unregister.
     */
    private boolean isRegister = false;

    private static SystemContactListener instance;

    private SystemContactListener() {
    }

    private static SystemContactListener getInstance() {
        // Locking on the class makes concurrent first calls share a single instance.
        synchronized (SystemContactListener.class) {
            if (instance == null) {
                instance = new SystemContactListener();
            }
            return instance;
        }
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public interface PermissionCallBack {
        void onResult(boolean result);
    }

    public static Disposable requestContactPermission(FragmentActivity activity, PermissionCallBack callback) {
        // The permission request needs the main thread and a live host. Callers still get a
        // result, false, instead of no callback at all.
        if (!isMainThread() || activity == null || activity.isFinishing()) {
            if (callback != null)
                callback.onResult(false);
            return null;
        }
        RxPermissions rxPermissions = new RxPermissions(activity);
        // The Disposable is returned so the caller can cancel the pending request; the fragment
        // overload below drops it.
        return rxPermissions.request(Manifest.permission.READ_CONTACTS).subscribe(granted -> {
            if (granted) {
                if (MySoftDataManager.getInstance().getContext() != null && !getInstance().isRegister) {
                    getInstance().isRegister = true;
                    MySoftDataManager.getInstance().getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, getInstance().contentObserver);
                }
            } else {
                // A denial shows the permission tip, and the callback below still runs with false.
                PermissionUtil.showPermissionTip(activity, R.string.p_system_contact, true);
            }
            if (callback != null)
                callback.onResult(granted);
        });
    }

    public static void requestContactPermission(Fragment fragment, PermissionCallBack callBack) {
        if (!isMainThread() || fragment == null || fragment.isRemoving()) {
            if (callBack != null)
                callBack.onResult(false);
            return;
        }
        RxPermissions rxPermissions = new RxPermissions(fragment);
        rxPermissions.request(Manifest.permission.READ_CONTACTS).subscribe(granted -> {
            if (granted) {
                if (MySoftDataManager.getInstance().getContext() != null && !getInstance().isRegister) {
                    getInstance().isRegister = true;
                    MySoftDataManager.getInstance().getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, getInstance().contentObserver);
                }
            } else {
                PermissionUtil.showPermissionTip(fragment.getContext(), R.string.p_system_contact, true);
            }
            if (callBack != null)
                callBack.onResult(granted);
        });
    }


    public static void destroy() {
        // Unregisters only when a registration is recorded, so calling destroy twice or before any
        // grant does nothing.
        if (MySoftDataManager.getInstance().getContext() != null && getInstance().contentObserver != null && getInstance().isRegister) {
            getInstance().isRegister = false;
            MySoftDataManager.getInstance().getContext().getContentResolver().unregisterContentObserver(getInstance().contentObserver);
        }
    }

}
