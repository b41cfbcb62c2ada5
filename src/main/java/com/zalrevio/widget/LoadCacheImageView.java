/*
 * Image view that hands a LoadImage request to PAImageFetcher only once it has a size, because
 * each request is stamped with the view's current width and height. Requests set before the first
 * size change are parked, and that first change sends the parked one. Later size changes do not
 * reload. An optional bitmap drawable serves as the placeholder, and resize mode makes the view
 * take the loaded image's output size.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.android.bitmapfun.ui.RecyclingImageView;
import com.android.bitmapfun.util.ImageWorker;
import com.android.bitmapfun.util.LoadImage;
import com.android.bitmapfun.util.PAImageFetcher;

public class LoadCacheImageView extends RecyclingImageView {
	/**
	 * Set once and never reset, so only the first onSizeChanged sends the parked request.
	 */
	private boolean firstSizeChangedDone;
	/**
	 * Holds just the latest request made before layout; an earlier parked request is overwritten.
	 */
	private LoadImage initialLoadData;
	private LoadImage currentData;
	private static final int NO_LOADING_RES_ID = -1;
	private int loadingResId = NO_LOADING_RES_ID;
	private boolean isResizeFromBitmap = false;

	public LoadCacheImageView(Context context) {
		super(context);
	}

	public LoadCacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!firstSizeChangedDone) {
			firstSizeChangedDone = true;
			onFirstSizeChanged();
		}
	}

	private void onFirstSizeChanged() {
		if (this.initialLoadData != null) {
			load(this.initialLoadData);
			this.initialLoadData = null;
		}
	}

	private void load(final LoadImage data) {
		/** 避免多次重复利用 */
		if (this.currentData != null && this.currentData.equals(data)) {
			return;
		}
		data.setWidth(getWidth());
		data.setHeight(getHeight());
		this.currentData = data;
		Bitmap bitmap = null;
		if (loadingResId != NO_LOADING_RES_ID) {
			Drawable drawable = ContextCompat.getDrawable(getContext(), loadingResId);
			// Only a BitmapDrawable yields a placeholder; any other drawable type leaves it null.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
		}
		if(isResizeFromBitmap) {
			ImageWorker.Callback callback = new ImageWorker.Callback() {
				@Override
				public void onProgress(LoadImage loadImage, long totalSize) {
				}

				@Override
				public void onProgressEnd(LoadImage loadImage) {
					// Sizes the view to the loaded image's output dimensions once loading ends.
					ViewGroup.LayoutParams layoutParams = getLayoutParams();
					layoutParams.width = loadImage.getOutWidth();
					layoutParams.height = loadImage.getOutHeight();
					setLayoutParams(layoutParams);
				}
			};
			final Bitmap placeholder = bitmap;
			/** 延迟50ms后再加载 */
			postDelayed(new Runnable() {
				@Override
				public void run() {
					PAImageFetcher.getInstance().loadImage(data, LoadCacheImageView.this, placeholder,callback);
				}
			}, 50);
		} else {
			PAImageFetcher.getInstance().loadImage(data, this, bitmap);
		}
	}

	public void setLoadImageData(LoadImage data) {
		setLoadImageData(data, NO_LOADING_RES_ID);
	}

	public void setLoadImageData(LoadImage data, int loadingResId) {
		// Stored immediately even when the request itself is parked, so a later call before layout
		// replaces both.
		this.loadingResId = loadingResId;
		if (!firstSizeChangedDone) {
			this.initialLoadData = data;
		} else {
			load(data);
		}
	}

	/**
	 * Takes effect on the next load; a load already sent keeps its own mode.
	 */
	public void setResizeImageViewFromBitmap(boolean isResizeFromBitmap) {
		this.isResizeFromBitmap = isResizeFromBitmap;
	}
}
