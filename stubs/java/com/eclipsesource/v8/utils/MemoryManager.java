// Stand-in for J2V8 MemoryManager: releases every handle made on the runtime after it was created.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.List;

public class MemoryManager {
    private final V8 v8;
    private final List<V8Value> values = new ArrayList<>();

    public MemoryManager(V8 v8) {
        this.v8 = v8;
        v8.addMemoryManager(this);
    }

    public void track(V8Value value) {
        values.add(value);
    }

    public void release() {
        v8.removeMemoryManager(this);
        for (V8Value value : values) value.release();
        values.clear();
    }
}
