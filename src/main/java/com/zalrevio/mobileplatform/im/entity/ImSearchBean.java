/*
 * A search result row whose itemType says what data holds: a String for SELECTION or an EMMessage
 * for CONTENT. equals and hashCode compare rows by that key, ignoring case, so that duplicate rows
 * collapse in hash-based collections.
 */
package com.zalrevio.mobileplatform.im.entity;

import com.hyphenate.chat.EMMessage;

import com.zalrevio.common.util.StringUtils;

public class ImSearchBean {

    public ImSearchType itemType = ImSearchType.SELECTION;
    public String hm = "";
    public Object data;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ImSearchBean)) {
            return false;
        }
        ImSearchBean bean = (ImSearchBean) o;
        // Two beans are equal only when they share a type and their keys match ignoring case. For
        // example, two SELECTION beans holding "Li" and "LI" are equal, CONTENT beans compare
        // message ids, and mixed types are never equal.
        return bean.itemType == ImSearchType.SELECTION && this.itemType == ImSearchType.SELECTION && ((String) bean.data).equalsIgnoreCase((String) this.data) ||
                bean.itemType == ImSearchType.CONTENT && this.itemType == ImSearchType.CONTENT && ((EMMessage) bean.data).getMsgId().equalsIgnoreCase(((EMMessage) this.data).getMsgId());
    }

    @Override
    public int hashCode() {
        String key = null;
        // The instanceof checks leave key null when data does not fit its type, so hashing never
        // makes a failing cast.
        if (itemType == ImSearchType.SELECTION && data instanceof String) {
            key = (String) data;
        } else if (itemType == ImSearchType.CONTENT && data instanceof EMMessage) {
            key = ((EMMessage) data).getMsgId();
        }
        return 31 * (itemType == null ? 0 : itemType.hashCode()) + StringUtils.ignoreCaseHash(key);
    }

    public ImSearchBean(ImSearchType itemType, Object data) {
        this.itemType = itemType;
        this.data = data;
    }
}
