/*
 * Looks up country or area entries for phone numbers and formats numbers for display. Entries are
 * parsed once into the list held by the MySoftDataManager singleton, from a JSON asset chosen by
 * the current language. getCodeDataSync fills that list, getCodeData and getCountryAreaByCodeAsyn
 * do the same on a new thread and answer through callbacks, and refreshCountryAreaCode empties and
 * refills it. Lookups fall back to a built-in default entry. The phone helpers only know the two
 * prefixes in CodeEnum.
 */
package com.zalrevio.mobileplatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.CountryAreaCodeActivity;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryAreaUtil {

    public static final String KEY_COUNTRY_AREA = "COUNTRY_AREA";
    /**
     * Request code for the picker started by startCountryAreaActivity; a caller's onActivityResult
     * compares against it to recognise the picker's answer.
     */
    public static final int GET_COUNTRY_AREA_CODE = 1365;

    /**
     * Fallback for every failed lookup: a CHILD entry with the localized name, the Chinese code
     * and maxLength 11, which is the length both formatters expect for that code.
     */
    public static CountryArea defaultCountryArea(Context context) {
        CountryArea countryArea = new CountryArea();
        countryArea.setType(CountryArea.Type.CHILD.value());
        countryArea.setName(context.getString(R.string.country_china));
        countryArea.setCode(CountryAreaEnum.Chinese.value());
        countryArea.setMaxLength(11);
        return countryArea;
    }

    /**
     * Case-insensitive linear scan that returns the first match and skips null entries. Empty
     * data, an empty code or no match gives a new default entry, so the result is never null.
     */
    private static synchronized CountryArea getCountryAreaByCodeSync(Context context, ArrayList<CountryArea> data, final String code) {
        CountryArea selectedCountryArea = null;
        if (!ListUtil.isEmpty(data) && !TextUtils.isEmpty(code)) {
            for (CountryArea countryArea : data) {
                if (countryArea != null && StringUtils.getNoneNullString(countryArea.getCode()).equalsIgnoreCase(code)) {
                    selectedCountryArea = countryArea;
                    break;
                }
            }
        }
        if (selectedCountryArea == null) {
            selectedCountryArea = defaultCountryArea(context);
        }
        return selectedCountryArea;
    }

    /**
     * The lookup runs on the loader's worker thread, so the callback is invoked there and not on
     * the caller's thread.
     */
    public static void getCountryAreaByCodeAsyn(final Context context, final String code, final CountryAreaResultCallBack countryAreaResultCallBack) {
        getCodeData(new CountryAreaListResultCallBack() {
            @Override
            public void onResult(ArrayList<CountryArea> data) {
                if (countryAreaResultCallBack != null) {
                    countryAreaResultCallBack.onResult(getCountryAreaByCodeSync(context, data, code));
                }
            }
        });
    }

    /**
     * Runs on the calling thread and may parse the asset. A saved phone +8613812345678 gives the
     * lookup code +86; a phone with no known prefix gives an empty code and so the default entry.
     */
    public static CountryArea getSelfCountryArea(Context context) {
        String phone = (String) SpfUtil.getValue("phone", ""); //用户登录手机号
        String phoneCode = CountryAreaUtil.splitCodeByPhone(phone); //用户登录手机号码的区号
        CountryArea selfCountryArea = CountryAreaUtil.getCountryAreaByCodeSync(context, getCodeDataSync(), phoneCode); //找到用户登录手机号码的区号对应的国家地区
        return selfCountryArea;
    }


    public static void startCountryAreaActivity(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, CountryAreaCodeActivity.class);
            activity.startActivityForResult(intent, GET_COUNTRY_AREA_CODE);
        }
    }

    /**
     * Blanks are removed first. Spaces are added only for the Chinese and Hong Kong codes, and
     * only if the cleaned number fits maxLength; otherwise the cleaned number is returned as is.
     */
    public static String formatPhoneWithBlank(String phone, CountryArea countryArea) {
        String newPhone = StringUtils.replaceAllBlank(phone);
        if (countryArea != null) {
            StringBuilder sb = new StringBuilder(newPhone);
            if (StringUtils.getNoneNullString(countryArea.getCode())
                    .equalsIgnoreCase(CountryAreaEnum.Chinese.value())) { //中国
                if (newPhone.length() <= countryArea.getMaxLength()) {
                    if (newPhone.length() >= 4) {
                        sb.insert(3, " ");
                        if (newPhone.length() >= 8) {
                            // Index 8 already counts the space inserted at 3: 13812345678 becomes
                            // 138 12345678, then 138 1234 5678, while 1234567 only becomes 123
                            // 4567.
                            sb.insert(8, " ");
                        }
                    }
                    newPhone = sb.toString();
                }
            } else {
                if (StringUtils.getNoneNullString(countryArea.getCode())
                        .equalsIgnoreCase(CountryAreaEnum.Hongkong.value())) { //香港
                    // Parsed entries default maxLength to 0, which lets only an empty number
                    // through.
                    if (newPhone.length() <= countryArea.getMaxLength()) {
                        if (newPhone.length() >= 5) {
                            // 12345678 becomes 1234 5678.
                            sb.insert(4, " ");
                        }
                        newPhone = sb.toString();
                    }
                }
            }
        }
        return newPhone;
    }

    /**
     * Dash layout: 13812345678 with the Chinese code gives 138-1234-5678, and 12345678 with the
     * Hong Kong code gives 1234-5678. Blanks are not stripped. An empty phone, a null area, any
     * other code or a phone shorter than maxLength yields an empty string.
     */
    public static String formatPhone(String phone, CountryArea countryArea) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(phone) && countryArea != null) {
            if (CountryAreaEnum.Chinese.value().equalsIgnoreCase(countryArea.getCode())) {
                if (phone.length() >= countryArea.getMaxLength()) {
                    // Fixed indices: only the first 11 characters are copied and anything beyond
                    // is dropped.
                    sb.append(phone.substring(0, 3));
                    sb.append("-");
                    sb.append(phone.substring(3, 7));
                    sb.append("-");
                    sb.append(phone.substring(7, 11));
                }
            } else {
                if (CountryAreaEnum.Hongkong.value().equalsIgnoreCase(countryArea.getCode())) {
                    if (phone.length() >= countryArea.getMaxLength()) {
                        sb.append(phone.substring(0, 4));
                        sb.append("-");
                        sb.append(phone.substring(4, 8));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the shared list itself and parses only when it is empty, so later calls reuse the
     * cache. Each item's type defaults to GROUP and its maxLength to 0, and null items are
     * skipped. A missing or unparsable asset leaves the list empty, so the next call tries again.
     */
    public static synchronized ArrayList<CountryArea> getCodeDataSync() {
        ArrayList<CountryArea> data = MySoftDataManager.getInstance().getCountryAreas();
        if (ListUtil.isEmpty(data)) {
            String jsonStr = readCountryAreaCode();
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jsonArea = new JSONObject(jsonStr);
                    JSONArray jsonArr = jsonArea.optJSONArray("countryArea");
                    if (!PluginUtils.isJsonArrayEmpty(jsonArr)) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                CountryArea countryArea = new CountryArea();
                                countryArea.setType(jsonObj.optInt("type", CountryArea.Type.GROUP.value()));
                                countryArea.setName(StringUtils.getNoneNullString(StringUtils.optString(jsonObj, "name")));
                                countryArea.setCode(StringUtils.getNoneNullString(StringUtils.optString(jsonObj, "code")));
                                countryArea.setMaxLength(jsonObj.optInt("maxLength", 0));
                                MySoftDataManager.getInstance().getCountryAreas().add(countryArea);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return MySoftDataManager.getInstance().getCountryAreas();
    }

    /**
     * The callback runs on the new thread and receives the shared list, not a copy.
     */
    public static void getCodeData(final CountryAreaListResultCallBack countryAreaLsResultCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCodeDataSync();
                if (countryAreaLsResultCallBack != null) {
                    countryAreaLsResultCallBack.onResult(MySoftDataManager.getInstance().getCountryAreas());
                }
            }
        }).start();
    }

    /**
     * Clear and reload sit in one block on the class lock, so other locked callers never see the
     * emptied list, and the reload reads the asset for the current language. Returns before the
     * reload ends.
     */
    public static void refreshCountryAreaCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (CountryAreaUtil.class) {
                    MySoftDataManager.getInstance().getCountryAreas().clear();
                    getCodeDataSync();
                }
            }
        }).start();
    }

    /**
     * Uses the English asset when the language equals en-US, ignoring case, and joins lines
     * without separators. It needs the context set on MySoftDataManager. Any error, including a
     * missing context or asset, is swallowed and whatever was read so far, often nothing, is
     * returned.
     */
    private static String readCountryAreaCode() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader inputReader = null;

            if (MultiLangUtil.getCurrentLanguage().equalsIgnoreCase("en-US")) {
                inputReader = new InputStreamReader(MySoftDataManager.getInstance().getContext().getAssets().open("country_area_code_en.json"));
            } else {
                inputReader = new InputStreamReader(MySoftDataManager.getInstance().getContext().getAssets().open("country_area_code.json"));
            }

            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }
            bufReader.close();
            inputReader.close();
        } catch (Throwable t) {

        }

        return sb.toString();
    }

    public interface CountryAreaListResultCallBack {
        void onResult(ArrayList<CountryArea> data);
    }

    public interface CountryAreaResultCallBack {
        void onResult(CountryArea countryArea);
    }

    /**
     * Returns +86 or +852 if the phone starts with it, otherwise an empty string; +85212345678
     * gives +852.
     */
    public static String splitCodeByPhone(String phone) {
        String result = "";
        if (!TextUtils.isEmpty(phone)) {
            if (phone.startsWith(CodeEnum.China.value())) {
                result = CodeEnum.China.value();
            } else {
                if (phone.startsWith(CodeEnum.ChinaHongKong.value())) {
                    result = CodeEnum.ChinaHongKong.value();
                }
            }
        }
        return result;
    }

    /**
     * Pattern.quote makes the + match literally instead of acting as a regex quantifier:
     * +85212345678 becomes 12345678.
     */
    public static String splitPhoneNoCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        return phone.replaceFirst(Pattern.quote(splitCodeByPhone(phone)), "");
    }

    public static boolean startWithAreaCode(String phone) {
        boolean isStartWith = false;
        if (!TextUtils.isEmpty(phone)) {
            if (phone.startsWith(CodeEnum.China.value())) {
                isStartWith = true;
            } else {
                if (phone.startsWith(CodeEnum.ChinaHongKong.value())) {
                    isStartWith = true;
                }
            }
        }
        return isStartWith;
    }

    /**
     * The two prefixes differ at the third character, so at most one matches a given phone.
     */
    public enum CodeEnum {
        China("+86"),
        ChinaHongKong("+852");

        private String value = "";

        private CodeEnum(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

}
