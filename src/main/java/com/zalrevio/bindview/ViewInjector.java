/*
 * Finds the generated binder by reflection from the host's class name and runs it, with the host
 * as both target and view source and one shared Finder.
 */
package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * Runs the "&lt;Host&gt;$$Injector" class of the host, if there is one.
 */
public class ViewInjector {

    private static final Finder FINDER = new Finder();

    @SuppressWarnings("unchecked")
    public static void inject(Object host) {
        Injector<Object> injector;
        try {
            injector = (Injector<Object>) Class.forName(host.getClass().getName() + "$$Injector").newInstance();
        } catch (ClassNotFoundException e) {
            // A missing generated class means there is nothing to bind, so this is not treated as
            // an error.
            return;
        } catch (Exception e) {
            throw new RuntimeException("Unable to create injector for " + host.getClass().getName(), e);
        }
        injector.inject(host, host, FINDER);
    }
}
