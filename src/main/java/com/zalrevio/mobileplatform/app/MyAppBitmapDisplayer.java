/*
 * Universal Image Loader displayer that sets each loaded bitmap on its target, first passing it
 * through ImageUtils.grayBitmap when built with isGray true.
 */
package com.zalrevio.mobileplatform.app;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class MyAppBitmapDisplayer implements BitmapDisplayer {
	private boolean mIsGray = false;
	private float pRoundpx = 0.0f;
	public MyAppBitmapDisplayer(float roundPx,boolean isGray){
		mIsGray = isGray;
		pRoundpx = roundPx;
	}
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			// The gray flag is fixed at construction, so one instance shows every image the same
			// way.
			if(mIsGray){
				imageAware.setImageBitmap(ImageUtils.grayBitmap(bitmap));
			}else{
				imageAware.setImageBitmap(bitmap);
			}
	}
}
