/*
 * Selectable language option holding a label string resource, the language value and a selection
 * flag; defaults are the follow-system label and selected.
 */
package com.zalrevio.mobileplatform.mine.entity;

import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.weizhushou.R;

public class LangItem {

    public int label = R.string.follow_system;
    public boolean select = true;
    public MultiLangUtil.ENUM_LANGUAGE language;


    /**
     * Not callable from outside; callers must supply all three values.
     */
    private LangItem() {

    }

    public LangItem(int label, MultiLangUtil.ENUM_LANGUAGE language, boolean select) {
        this.label = label;
        this.language = language;
        this.select = select;
    }

}
