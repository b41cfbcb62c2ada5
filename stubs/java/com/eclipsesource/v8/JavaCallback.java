// Stand-in for J2V8 JavaCallback: a Java method callable from JS, returning a value.
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
