// Stand-in for J2V8 V8 (com.eclipsesource.v8): a JS runtime that hands scripts to Mozilla Rhino (pure Java, ES6 mode).
package com.eclipsesource.v8;

import com.eclipsesource.v8.utils.MemoryManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.List;

public class V8 extends V8Object {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };
    private static final Undefined UNDEFINED = new Undefined();
    private final List<MemoryManager> memoryManagers = new ArrayList<>();

    private V8() {
        super(null, null);
        v8 = this;
        Context cx = enter();
        try {
            object = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    public static Undefined getUndefined() {
        return UNDEFINED;
    }

    Context enter() {
        return FACTORY.enterContext();
    }

    void track(V8Value value) {
        for (MemoryManager m : memoryManagers) m.track(value);
    }

    public void addMemoryManager(MemoryManager manager) {
        memoryManagers.add(manager);
    }

    public void removeMemoryManager(MemoryManager manager) {
        memoryManagers.remove(manager);
    }

    /**
     * reportMemoryLeaks is ignored and only the released flag is set, whereas J2V8 frees the
     * native runtime and, when asked, throws if handles are still unreleased.
     */
    public void release(boolean reportMemoryLeaks) {
        release();
    }

    public Object executeScript(String script) {
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(object, script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    public String executeStringScript(String script) {
        Object result = executeScript(script);
        // This throws a plain IllegalStateException, where J2V8 throws its own V8ResultUndefined
        // for a non-string result.
        if (!(result instanceof String)) throw new IllegalStateException("script result is not a string: " + result);
        return (String) result;
    }

    Object toJava(Object value) {
        if (value == null) return null;
        if (value instanceof org.mozilla.javascript.Undefined) return UNDEFINED;
        if (value instanceof CharSequence) return value.toString();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (int) d ? (Object) (int) d : (Object) d;
        }
        if (value instanceof Boolean) return value;
        if (value instanceof NativeArray) return new V8Array(this, (Scriptable) value);
        if (value instanceof Scriptable) return new V8Object(this, (Scriptable) value);
        return value;
    }

    Object toJs(Object value) {
        if (value instanceof Undefined) return org.mozilla.javascript.Undefined.instance;
        if (value instanceof V8Value) return ((V8Value) value).object;
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        return Context.javaToJS(value, object);
    }
}
