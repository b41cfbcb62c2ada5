package com.zalrevio.mobileplatform.share.util;

/**
 * Numeric codes stored in ConversationCreate.contentType; keep the values stable.
 */
public enum YzsContentType {
    WEB_AND_IMAGE(0),
    WEB(1),
    IMAGE(2);

    int value = 0;

    YzsContentType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
