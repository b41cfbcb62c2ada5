// Stand-in for J2V8 V8Object: a JS object of the Rhino-backed runtime; Java methods registered on it are JS functions.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {

    public V8Object(V8 v8) {
        super(v8, null);
        Context cx = v8.enter();
        try {
            object = cx.newObject(v8.object);
        } finally {
            Context.exit();
        }
    }

    V8Object(V8 v8, Scriptable object) {
        super(v8, object);
    }

    /**
     * Unlike J2V8, where add and registerJavaMethod first check that the object is not released
     * and that the call is on the runtime's locker thread (and throw otherwise), this stub makes
     * neither check.
     */
    public V8Object add(String key, V8Value value) {
        ScriptableObject.putProperty(object, key, value == null ? null : value.object);
        return this;
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsFunctionName) {
        return putFunction(jsFunctionName, callback, null);
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String jsFunctionName) {
        return putFunction(jsFunctionName, null, callback);
    }

    private V8Object putFunction(String name, JavaCallback callback, JavaVoidCallback voidCallback) {
        final V8 runtime = v8;
        BaseFunction fn = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                V8Array parameters = new V8Array(runtime, cx.newArray(runtime.object, args));
                V8Object receiver = thisObj == null ? null : new V8Object(runtime, thisObj);
                if (callback != null) return runtime.toJs(callback.invoke(receiver, parameters));
                voidCallback.invoke(receiver, parameters);
                return org.mozilla.javascript.Undefined.instance;
            }

            @Override
            public String getFunctionName() {
                return name;
            }
        };
        fn.setParentScope(v8.object);
        fn.setPrototype(ScriptableObject.getFunctionPrototype(v8.object));
        ScriptableObject.putProperty(object, name, fn);
        return this;
    }

    /** The JS undefined value, as J2V8 returns it. */
    public static class Undefined extends V8Object {
        Undefined() {
            super(null, null);
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
