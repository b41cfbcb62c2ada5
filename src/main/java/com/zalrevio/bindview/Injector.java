package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * Generated binder of a host class, named "&lt;Host&gt;$$Injector".
 */
public interface Injector<T> {

    void inject(T host, Object source, Finder finder);
}
