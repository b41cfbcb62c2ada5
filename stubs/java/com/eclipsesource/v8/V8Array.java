// Stand-in for J2V8 V8Array: a JS array of the Rhino-backed runtime, read by index.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    public int length() {
        return (int) Context.toNumber(ScriptableObject.getProperty(object, "length"));
    }

    private Object get(int index) {
        Object v = ScriptableObject.getProperty(object, index);
        // Missing items give null, 0 or false and other types are coerced, where J2V8 throws
        // instead.
        return v == Scriptable.NOT_FOUND || v instanceof org.mozilla.javascript.Undefined ? null : v;
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : Context.toString(v);
    }

    public int getInteger(int index) {
        Object v = get(index);
        return v == null ? 0 : (int) Context.toNumber(v);
    }

    public boolean getBoolean(int index) {
        return Context.toBoolean(get(index));
    }
}
