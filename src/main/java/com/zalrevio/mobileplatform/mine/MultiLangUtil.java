package com.zalrevio.mobileplatform.mine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.weizhushou.R;

import java.util.Locale;

public class MultiLangUtil
{
    public enum ENUM_LANGUAGE
    {
        CHINESE("zh"), ENGLISH("en");
        /**
         * These values are what gets stored under LANG.
         */
        private String value = "";

        private ENUM_LANGUAGE(String value)
        {
            this.value = value;
        }

        public String value()
        {
            return value;
        }
    }

    public static final String LANG = "__language__";

    /**
     * Both fields start from the system locale at class load and are overwritten by every
     * switchLang call.
     */
    private static Locale currentAppLocale = getSystemLocale();

    private static Locale lastSystemLocale = getSystemLocale();

    public static Locale getSystemLocale()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Resources.getSystem() gives the device locale, independent of the app's configured
            // locale.
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        else
        {
            return Locale.getDefault();
        }
    }

    public static void setSelectLang(ENUM_LANGUAGE lang)
    {
        SpfUtil.setValue(LANG, lang.value());
    }

    /**
	 * Returns the string resource of the selected language's label.
	 */
	public static int getCurrentLabel()
	{
        String language = (String)(SpfUtil.getValue(LANG, ""));
        // Any stored value other than "en", including an empty one, gets the Chinese label.
        return ENUM_LANGUAGE.ENGLISH.value().equals(language) ? R.string.english : R.string.simplified_chinese;
    }

    /**
	 * Applies the stored language (or the supported language matching the system language if none is stored) and returns a context using it.
	 */
	public static Context switchLang(Context context)
	{
		Locale locale = Locale.SIMPLIFIED_CHINESE;
		String language = (String)(SpfUtil.getValue(LANG, ""));
		if(TextUtils.isEmpty(language))
		{
			locale = ENUM_LANGUAGE.ENGLISH.value().equals(getSystemLocale().getLanguage()) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
		}
		else if(ENUM_LANGUAGE.ENGLISH.value().equals(language))
		{
			locale = Locale.ENGLISH;
        }
        // An empty setting is replaced by the supported language matching the system language
        // (English, otherwise Simplified Chinese) the first time this runs, so later system
        // changes are not followed.
        SpfUtil.setValue(LANG, locale.getLanguage());
        LogUtil.i("switchLang", locale.getLanguage());

		Configuration config = context.getResources().getConfiguration();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
            config.setLocale(locale);
			LocaleList localeList = new LocaleList(locale);
			// This also changes the process-wide default locale list, not just this configuration.
			LocaleList.setDefault(localeList);
			config.setLocales(localeList);
		}
		else
		{
			config.setLocale(locale);
		}

		currentAppLocale = locale;
		// Recorded so callers can compare it with getSystemLocale() to detect a system language
		// change.
		lastSystemLocale = getSystemLocale();

        CountryAreaUtil.refreshCountryAreaCode();

		// Callers need the returned context to resolve resources in the chosen locale.
		return context.createConfigurationContext(config);
	}

	/**
	 * Finishes all activities and starts the given activity.
	 */
	public static void appRestart(Context context, Class<?> mainActClass)
	{
		// All tracked activities are finished before the new one starts.
		MyActivityManager.getActivityManager().finishAllActivitys();
        Intent intent = new Intent(context, mainActClass);
        context.startActivity(intent);
	}

	/**
	 * Returns the language tag of the selected language.
	 */
	public static String getCurrentLanguage()
    {
		String language = (String)(SpfUtil.getValue(LANG, ""));
		if(ENUM_LANGUAGE.ENGLISH.value().equals(language))
		{
			return "en-US";
		}
        // Any stored value other than "en" maps to "zh-CN".
        return "zh-CN";
    }

	/**
	 * Returns the locale last applied to the app.
	 */
    public static Locale getCurrentAppLocale()
    {
        return currentAppLocale;
	}

	/**
	 * Returns the system locale at the time of the last language switch.
	 */
    public static Locale getLastSystemLocale()
    {
        return lastSystemLocale;
    }
}
