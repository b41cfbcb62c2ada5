// Stand-in for RxPermissions 0.10 (rxpermissions2): asks the framework through a headless fragment; request() emits
// true once every permission is granted, false otherwise.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        this.activity = fragment.requireActivity();
        this.fragmentManager = fragment.getChildFragmentManager();
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called with no permissions, this emits true, whereas RxPermissions throws
     * IllegalArgumentException as soon as request gets an empty list.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String p : permissions) if (!isGranted(p)) missing.add(p);
            if (missing.isEmpty()) return Observable.just(true);
            AsyncSubject<Boolean> subject = AsyncSubject.create();
            fragment().request(missing.toArray(new String[0]), subject);
            return subject;
        });
    }

    private RxPermissionsFragment fragment() {
        RxPermissionsFragment f = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (f == null) {
            f = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(f, TAG).commitNow();
        }
        return f;
    }
}
