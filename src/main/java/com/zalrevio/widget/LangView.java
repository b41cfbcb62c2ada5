/*
 * Contract for text views that remember string resource ids and reapply them.
 */
package com.zalrevio.widget;

public interface LangView {
	   final String ANDROID_XML = "http://schemas.android.com/apk/res/android";
	   public void setTextById(final int id);
	   public void setTextWithString(final String text);
	   public void reLoadLanguage();
}
