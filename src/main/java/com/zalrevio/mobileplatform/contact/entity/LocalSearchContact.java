/*
 * Extends PhoneContact with two phone numbers and an in-memory index for matching typed text
 * against the contact's name. splitSingleWordPinyin breaks the name into units and records each
 * unit's text, full pinyin and initial. createFuzzyQueryData then turns those, together with the
 * full pinyin, into a list of name suffixes. isSerch tests typed text as a case-insensitive prefix
 * of any entry in that list. For names with Chinese characters the split must run before the index
 * is built.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalSearchContact extends PhoneContact implements Parcelable {

    private String phone;
    private String callPhone;
    // 单字的字符、全拼、简拼集合
    private ArrayList<String> singleWordZiFu = new ArrayList<>();
    private ArrayList<String> singleWordQuanPin = new ArrayList<>();
    private ArrayList<String> singleWordJianPin = new ArrayList<>();
    // 名称的简拼
    private String fullJianPin = "";
    /**
     * The entries isSerch matches against; the list stays empty until createFuzzyQueryData runs.
     */
    private ArrayList<String> fuzzyQueryList = new ArrayList<String>();

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    /**
     * Rebuilds the index from scratch, adding the whole name first so that any prefix of the name
     * matches.
     */
    public void createFuzzyQueryData() {
        fuzzyQueryList.clear();
        fuzzyQueryList.add(getName());
        if (PinYinUtil.isNotContainZhongWen(getName())) {
            // Splits the name on single spaces, and each pass drops one more leading word. For
            // "Red Blue Green", s is [Red, Blue, Green], the loop runs twice and adds "Blue Green"
            // then "Green", so typing "gr" matches.
            String[] s = StringUtils.getNoneNullString(getName()).split(" ");

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < s.length - 1; i++) {
                stringBuilder.append(s[i]).append(" ");
                // Pattern.quote makes characters such as dots match literally. replaceFirst strips
                // the prefix because the name starts with it.
                String temp = StringUtils.getNoneNullString(getName()).replaceFirst(Pattern.quote(stringBuilder.toString()), "");
                if (!fuzzyQueryList.contains(temp)) {
                    fuzzyQueryList.add(temp);
                }
            }
        } else {
            // This branch relies on splitSingleWordPinyin having filled fullJianPin and the three
            // unit lists. All four share one length, so every index the loop uses is in range.
            fuzzyQueryList.add(getFullPinYin());
            fuzzyQueryList.add(fullJianPin);
            StringBuilder quanPinBuilder = new StringBuilder();
            StringBuilder jianPinBuilder = new StringBuilder();
            StringBuilder ziFuBuilder = new StringBuilder();
            // The loop stops one unit short, so the last unit is never removed entirely. With unit
            // pinyin [ab, cd, ef], initials "ace" and full pinyin "abcdef", pass 0 adds "cdef",
            // "ce" and the name minus its first unit. Pass 1 adds "ef", "e" and the last unit.
            for (int i = 0; i < fullJianPin.length() - 1; i++) {

                quanPinBuilder.append(singleWordQuanPin.get(i));
                jianPinBuilder.append(singleWordJianPin.get(i));
                ziFuBuilder.append(singleWordZiFu.get(i));

                // 去掉前几个字后的全拼
                String temp = getFullPinYin().replaceFirst(Pattern.quote(quanPinBuilder.toString()), "");
                if (!fuzzyQueryList.contains(temp)) {
                    fuzzyQueryList.add(temp);
                }

                // 去掉前几个字后的简拼
                temp = fullJianPin.replaceFirst(Pattern.quote(jianPinBuilder.toString()), "");
                if (!fuzzyQueryList.contains(temp)) {
                    fuzzyQueryList.add(temp);
                }

                // 去掉前几个字后的名称
                temp = StringUtils.getNoneNullString(getName()).replaceFirst(Pattern.quote(ziFuBuilder.toString()), "");
                if (!fuzzyQueryList.contains(temp)) {
                    fuzzyQueryList.add(temp);
                }
            }
        }
    }

    /**
     * Case-insensitive prefix test in the default locale. Against entries like "abcdef", "cdef"
     * and "ace", both "CD" and "ac" match but "de" does not. Empty text or an empty index returns
     * false, so the method returns false until the index is built.
     */
    public boolean isSerch(String text) {
        if (TextUtils.isEmpty(text) || ListUtil.isEmpty(fuzzyQueryList)) {
            return false;
        }

        for (int i = 0; i < fuzzyQueryList.size(); i++) {
            if (!TextUtils.isEmpty(fuzzyQueryList.get(i)) && fuzzyQueryList.get(i).toLowerCase(Locale.getDefault()).startsWith(text.toLowerCase(Locale.getDefault()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes only the id, name, avatar, both phones, full pinyin and first letter. The contact
        // type, the unit lists, fullJianPin and the index are not written, so a rebuilt copy must
        // run splitSingleWordPinyin and createFuzzyQueryData again before isSerch can match.
        parcel.writeLong(this.getId());
        parcel.writeString(this.getName());
        parcel.writeString(this.getAvatar());
        parcel.writeString(this.phone);
        parcel.writeString(this.callPhone);
        parcel.writeString(this.getFullPinYin());
        parcel.writeString(this.getFirstLetter());
    }

    public static Creator<LocalSearchContact> CREATOR = new Creator<LocalSearchContact>() {
        @Override
        public LocalSearchContact[] newArray(int size) {
            return new LocalSearchContact[size];
        }

        @Override
        public LocalSearchContact createFromParcel(Parcel parcel) {
            LocalSearchContact localContact = new LocalSearchContact();
            localContact.setId(parcel.readLong());
            localContact.setName(parcel.readString());
            localContact.setAvatar(parcel.readString());
            localContact.setPhone(parcel.readString());
            localContact.setCallPhone(parcel.readString());
            localContact.setFullPinYin(parcel.readString());
            localContact.setFirstLetter(parcel.readString());
            return localContact;
        }
    };

    // 拆分名称中每个字的拼音，连续的非汉字字符作为一个整体
    public void splitSingleWordPinyin(String pinyin) {
        // Clears earlier results first. Empty input, or input the check finds free of Chinese,
        // therefore leaves every list and fullJianPin empty.
        fullJianPin = "";
        singleWordQuanPin.clear();
        singleWordZiFu.clear();
        singleWordJianPin.clear();
        if (!PinYinUtil.isNotContainZhongWen(pinyin) && !TextUtils.isEmpty(pinyin)) {
            // Matches one character in the CJK ideograph range U+4E00 to U+9FA5; each such
            // character becomes its own unit.
            Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
            // 累积的连续非汉字字符
            StringBuilder prePinYin = new StringBuilder();
            for (int i = 0; i < pinyin.length(); i++) {
                // 逐个取字符
                String single = pinyin.substring(i, i + 1);
                Matcher matcher = pattern.matcher(single);
                // 是否为汉字
                boolean flag = matcher.find();
                String singleJianpin = "";
                if (flag) {
                    // 先处理之前累积的非汉字字符
                    if (!TextUtils.isEmpty(prePinYin.toString())) {
                        // A run of other characters becomes one unit whose initial is its first
                        // character. For "Tom" followed by one Chinese character, the units are
                        // "Tom" with initial T, then that character with the first letter of its
                        // pinyin.
                        singleJianpin = prePinYin.toString().substring(0, 1);
                        fullJianPin = fullJianPin + singleJianpin;
                        singleWordJianPin.add(singleJianpin);
                        singleWordQuanPin.add(prePinYin.toString());
                        singleWordZiFu.add(prePinYin.toString());
                        prePinYin.delete(0, prePinYin.toString().length());
                    }
                    // 现在的单字全拼
                    String single2 = PinYinUtil.getInstance().convert(single);
                    // Every unit adds one entry to each list and one letter to fullJianPin, which
                    // keeps their lengths equal for createFuzzyQueryData.
                    singleJianpin = single2.substring(0, 1);
                    fullJianPin = fullJianPin + singleJianpin;
                    singleWordJianPin.add(singleJianpin);
                    singleWordQuanPin.add(single2);
                    singleWordZiFu.add(single);
                } else {
                    // 最后一个字符不是汉字时收尾处理
                    if (i == pinyin.length() - 1) {
                        prePinYin.append(single);
                        if (!TextUtils.isEmpty(prePinYin.toString())) {
                            singleJianpin = prePinYin.toString().substring(0, 1);
                            fullJianPin = fullJianPin + singleJianpin;
                            singleWordJianPin.add(singleJianpin);
                            singleWordQuanPin.add(prePinYin.toString());
                            singleWordZiFu.add(prePinYin.toString());
                            prePinYin.delete(0, prePinYin.toString().length());
                        }
                    } else {
                        prePinYin.append(single);

                    }
                }
            }
        }
        System.currentTimeMillis();

    }
}
