/*
 * Orders contacts for the pinyin list. Contacts whose first letter is "#" come first, and the
 * others are compared by first letter. Letters that match ignoring case fall back to the full
 * pinyin string. If either contact is null, the pair compares as equal.
 */
package com.zalrevio.mobileplatform.contact.sortlistview;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<PhoneContact> {

    @Override
    public int compare(PhoneContact o1, PhoneContact o2) {
        if (null == o1 || null == o2) {
            return 0;
        }
        // 首字母为"#"的联系人排在最前
        if (isEqualSymbol(o2) && !isEqualSymbol(o1)) {
            return 1;
        } else if (isEqualSymbol(o1) && !isEqualSymbol(o2)) {
            return -1;
        } else if (StringUtils.getNoneNullString(o1.getFirstLetter()).equalsIgnoreCase(
                StringUtils.getNoneNullString(o2.getFirstLetter()))) {
            // Within one letter, the full pinyin decides the order, for example "li" before "liu".
            return StringUtils.getNoneNullString(o1.getFullPinYin()).compareTo(
                    StringUtils.getNoneNullString(o2.getFullPinYin()));
        } else {
            return StringUtils.getNoneNullString(o1.getFirstLetter()).compareTo(
                    StringUtils.getNoneNullString(o2.getFirstLetter()));
        }
    }

    private boolean isEqualSymbol(PhoneContact model) {
        return StringUtils.getNoneNullString(model.getFirstLetter()).equals("#");
    }
}
