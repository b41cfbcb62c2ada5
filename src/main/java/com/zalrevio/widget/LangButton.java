/*
 * Button that keeps the string resource ids behind its text and hint so it can reapply them on
 * reLoadLanguage. Ids come from the raw XML attributes at inflation or from setTextById.
 * setTextWithString clears the text id so that literal text survives a reload.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zalrevio.common.util.StringUtils;

public class LangButton extends AppCompatButton implements LangView{
	private int textId;
	private int hintId;
	
	public LangButton(Context context) {
		super(context);
		init(null);
	}

	public LangButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public LangButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		if (null != attrs) {
			String temptext = attrs.getAttributeValue(LangView.ANDROID_XML, "text");
			if(null != temptext && temptext.length() >= 2 ){
				textId = StringUtils.string2int(temptext.substring(1, temptext.length()));
			}
			
			String temppzText = attrs.getAttributeValue(LangView.ANDROID_XML, "hint");
			if(null != temppzText && temppzText.length() >= 2 ){
				hintId = StringUtils.string2int(temppzText.substring(1, temppzText.length()));
			}
		}
	}
	
	@Override
	public void setTextById(final int id) {
		textId = id;
		setText(id);
	}
	
	@Override
	public void setTextWithString(final String text) {
		// Zeroing the id stops reLoadLanguage from replacing this literal text; hintId is left
		// alone.
		textId = 0;
		setText(text);
	}

	@Override
	public void reLoadLanguage() {
		try{
			// Ids of zero or below mean no resource is known, so nothing is reapplied.
			if(textId > 0){
				setText(textId);
			}
			if(hintId > 0){
				setHint(hintId);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
