// Stands in for the IM chat SDK (Hyphenate): one page of a paged server query.
package com.hyphenate.chat;

import java.util.List;

public class EMCursorResult<T> {
    private final List<T> data;
    private final String cursor;

    EMCursorResult(List<T> data, String cursor) {
        this.data = data;
        this.cursor = cursor;
    }

    public List<T> getData() {
        return data;
    }

    /** Cursor of the next page, "" after the last one. */
    public String getCursor() {
        return cursor;
    }
}
