// Stand-in for OkGo 3.x Progress: bytes done and total of a transfer.
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    public long totalSize;

    public Progress copy() {
        Progress p = new Progress();
        p.currentSize = currentSize;
        p.totalSize = totalSize;
        return p;
    }
}
