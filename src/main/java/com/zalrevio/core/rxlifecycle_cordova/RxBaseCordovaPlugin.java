package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * BaseCordovaPlugin whose Rx streams can be bound to its lifecycle: bindToLifecycle() completes a
 * stream when the plugin is destroyed, so no result reaches a destroyed page.
 */
public abstract class RxBaseCordovaPlugin extends BaseCordovaPlugin {

    private final BehaviorSubject<Boolean> destroyed = BehaviorSubject.createDefault(false);

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroyed.filter(value -> value));
    }

    @Override
    public void onDestroy() {
        destroyed.onNext(true);
        super.onDestroy();
    }
}
