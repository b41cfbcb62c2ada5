/*
 * Tiles the user name stored in SpfUtil under the key "name" across a canvas as rotated,
 * translucent text. The name is read once, in the constructor. drawWaterMark uses the view group's
 * current size to lay out a grid sized to the view's diagonal, so the tilted rows still reach the
 * corners.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;

/**
 *水印绘制
 */
public class WaterMarkLayoutUtil {
	private Context context;
	private ViewGroup viewGroup;
	private String waterMark = "";

	private Paint paint = new Paint();
	private int TEXT_SIZE = DensityUtils.sp2px(13);
	public WaterMarkLayoutUtil(Context context, ViewGroup viewGroup) {
		this.context = context;
		this.viewGroup = viewGroup;
		initWaterMark();
	}

	private void initWaterMark(){
		waterMark = StringUtils.getNoneNullString((String) SpfUtil.getValue("name",""));
	}

	public void drawWaterMark(Canvas canvas) {
		if(canvas == null || TextUtils.isEmpty(waterMark))return;
		try {
			paint.reset();
			paint.setColor(Color.parseColor("#cceeeeee"));
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setTextSize(TEXT_SIZE);
			int maxWidth = (int) Math.sqrt(viewGroup.getWidth() * viewGroup.getWidth() + viewGroup.getHeight() * viewGroup.getHeight());
			// This width estimate assumes each character is about one text size wide.
			int textW = waterMark.length() * TEXT_SIZE;
			int appendW = DensityUtils.dip2px(53);
			int appendH = DensityUtils.dip2px(58);
			int x = viewGroup.getWidth()/2-maxWidth/2;
			int y = viewGroup.getHeight()/2-maxWidth/2;
			int rh = textW+appendW;
			int rv = TEXT_SIZE+appendH;
			// For example, a 1080x1920 view has a diagonal of 2202, so x = -561 and y = -141. With
			// a 3-letter name at 39px, rh = 276 and rv = 213, giving 10 rows and 7 columns.
			int countV = (viewGroup.getHeight()-2*y)/rv;
			int countH = (viewGroup.getWidth()-2*x)/rh;
			for (int i = 0; i < countV; i++) {
				int sY = y+rv * i;
				for (int j = 0; j < countH; j++) {
					float sX;
					// Even rows are shifted right by the text width, so rows are staggered.
					if (i%2 == 0) {
						sX = x+textW+j * rh;
					}else {
						sX = x+j * rh;
					}
					// Rotating by 345 degrees tilts the text 15 degrees counterclockwise around
					// its origin, and the rotation is undone after each word so it doesn't
					// accumulate.
					canvas.rotate(345, sX, sY);
					canvas.drawText(waterMark, sX, sY, paint);
					canvas.rotate(-345, sX, sY);
				}
			}
		}catch (Throwable e){

		}
	}
}
