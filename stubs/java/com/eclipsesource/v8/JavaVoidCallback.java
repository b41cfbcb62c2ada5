// Stand-in for J2V8 JavaVoidCallback: a Java method callable from JS, returning nothing.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
