// Stand-in for J2V8 V8Value: a handle on a value of the Rhino-backed runtime.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class V8Value {
    protected V8 v8;
    protected Scriptable object;
    private boolean released;

    V8Value(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.object = object;
        if (v8 != null) v8.track(this);
    }

    public V8 getRuntime() {
        return v8;
    }

    /**
     * Only sets a flag that nothing checks, unlike J2V8, where a released handle can no longer be
     * used.
     */
    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public String toString() {
        v8.enter();
        try {
            return Context.toString(object);
        } finally {
            Context.exit();
        }
    }
}
