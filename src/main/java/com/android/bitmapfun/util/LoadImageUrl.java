/*
 * Describes one image request by URL for the LoadImage pipeline, with an optional server-side
 * style or a target size. Every constructor funnels into the seven-argument one, which stores the
 * URL, style and crop flag, then lets a known style override width and height. getCacheKey folds
 * the style, or a non-default size plus the crop flag, into the URL so variants cache apart, while
 * getSourceCacheKey keeps the bare URL. getDownloadUrl builds the fetch address: for protocol URLs
 * containing "qiniudn" it appends a style path or an imageView2 query, and for other strings it
 * asks the TokenCallback and URL-decodes the answer.
 */
package com.android.bitmapfun.util;

import com.pingan.frame.http.HttpHelper;
import com.pingan.frame.http.listener.TokenCallback;

import java.net.URLDecoder;

public class LoadImageUrl extends LoadImage {
	private static final long serialVersionUID = -419151094685156662L;
	public static final String STYLE_NAME_IMAGE_SMALL = "small";	//small 100	* 100
	public static final String STYLE_NAME_IMAGE_SMALL_160 = "small160";	//small160  160 * 160
	public static final String STYLE_NAME_IMAGE_SMALL_360 = "small360";	//small360  360*360
	public static final String STYLE_NAME_IMAGE_SMALL_480 = "small480";	//small480	480*480
	public static final String STYLE_NAME_IMAGE_SMALL_600 = "small600";	//small600	600*600
	public static final String STYLE_NAME_IMAGE_SMALL_810 = "small810";	//small810  810*810
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_80 = "smallj80";		//smallj80 	裁剪成80*80的正方形
	public static final String STYLE_NAME_VIDEO_IMAGE_SMALL = "vset_small";		//vset_small	100*100
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_120 = "smallj120";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_160 = "smallj160";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_200 = "smallj200";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_270 = "smallj270";
	private String mUrl = null;	//图片服务器的路径
	private String mStyle = null;	//图片的样式
	private boolean isNeedCut = false;

	/**
	 * 仅仅为服务器的图片样式使用，如果传入的不为null,width width height都不需要
	 * @param url	
	 * @param style
	 */
	public LoadImageUrl(String url, String style) {
		// 960 by 960 acts as the default size; getCacheKey treats 960 as "no size" and falls back
		// to the plain URL.
		this(url, style, true, true, 960, 960 ,false);
	}

	public LoadImageUrl(String url, int width, int height) {
		this(url, null, true, true, width, height ,false);
	}

	/**
	 * 仅加载网络图片或物理盘上的图片
	 * @param url
	 * @param isMemoryCacheAvailable
	 * @param isDiskCacheAvailable
	 */
	public LoadImageUrl(String url, boolean isMemoryCacheAvailable,
			boolean isDiskCacheAvailable) {
		this(url, null, isMemoryCacheAvailable, isDiskCacheAvailable,
				960, 960 ,false);
	}

	public LoadImageUrl(String url, int width, int height ,boolean isNeedCut) {
		this(url, null, true, true, width, height ,isNeedCut);
	}

	public LoadImageUrl(String url, String style, boolean isMemoryCacheAvailable, boolean isDiskCacheAvailable, int width, int height ,boolean isNeedCut) {
		super(width, height, isMemoryCacheAvailable, isDiskCacheAvailable);
		this.mUrl = url;
		this.mStyle = style;
		this.isNeedCut = isNeedCut;
		// Must run after super stores width and height, so a recognized style replaces the passed
		// size; a null or unknown style leaves it unchanged.
		initStyleSize();
	}

	public boolean isNeedCut() {
		return isNeedCut;
	}

	/**
	 * 初始化style的值，如果图片使用的是样式，则网络请求到的图片都是已经感受过压缩的，所以这里只要分配参照数值，这样方面从本地加载计算压缩率
	 */
	private void initStyleSize() {
		if (STYLE_NAME_IMAGE_SMALL.equals(mStyle)
				|| STYLE_NAME_VIDEO_IMAGE_SMALL.equals(mStyle)) {
			// "small" and "vset_small" share the same 100 by 100 reference size.
			width = 100;
			height = 100;
		} else if (STYLE_NAME_IMAGE_SMALL_160.equals(mStyle)) {
			width = 160;
			height = 160;
		} else if (STYLE_NAME_IMAGE_SMALL_360.equals(mStyle)) {
			width = 360;
			height = 360;
		} else if (STYLE_NAME_IMAGE_SMALL_480.equals(mStyle)) {
			width = 480;
			height = 480;
		} else if (STYLE_NAME_IMAGE_SMALL_600.equals(mStyle)) {
			width = 600;
			height = 600;
		} else if (STYLE_NAME_IMAGE_SMALL_810.equals(mStyle)) {
			width = 810;
			height = 810;
		} else if(STYLE_NAME_CLIP_IMAGE_SMALL_80.equals(mStyle)) {
			//裁剪成正方形的80*80
			width = 80;
			height = 80;
		}
		else if(STYLE_NAME_CLIP_IMAGE_SMALL_120.equals(mStyle)){
			width = 120;
			height = 120;
		}else if(STYLE_NAME_CLIP_IMAGE_SMALL_160.equals(mStyle)){
			width = 160;
			height = 160;
		}else if(STYLE_NAME_CLIP_IMAGE_SMALL_200.equals(mStyle)){
			width = 200;
			height = 200;
		}else if(STYLE_NAME_CLIP_IMAGE_SMALL_270.equals(mStyle)){
			width = 270;
			height = 270;
		}
	}

	@Override
	public String getSourceCacheKey() {
		return mUrl;
	}

	@Override
	public boolean isComplete() {
		// A null, empty or whitespace-only URL counts as incomplete.
		return mUrl != null && !mUrl.trim().equals("");
	}

	@Override
	public String getCacheKey() {
		String cacheKey = null;
		if (mStyle != null) {
			// A style wins over any size, e.g. "a.jpg" with "small160" gives "a.jpgsmall160".
			cacheKey = mUrl + mStyle;
		} else {
			// Both sides must be positive and neither may be 960, so 960x480 also maps to the bare
			// URL; 200x300 without cutting gives url + "200300false".
			if (width > 0 && height > 0 && width != 960
					&& height != 960) {
				cacheKey = mUrl + width + height + isNeedCut;
			} else {
				cacheKey = mUrl;
			}
		}

		return cacheKey;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getStyle() {
		return mStyle;
	}
	
	/**
	 * 如果是小图，返回true
	 * @return
	 */
	public boolean isSmallUrl() {
		boolean isSmallUrl = false;
		String uri = getUrl();
		String style = getStyle();
		// Returns true in the same cases where getDownloadUrl appends a style or size, and also
		// for a non-protocol URL with a non-blank style.
		if (HttpHelper.hasProtocol(uri)) {
			int uriWidth = getWidth();
			int uriHeight = getHeight();
			
			if (isQiNiuImageUrl(uri) && style != null && style.length() > 0) {
				isSmallUrl = true;
			} else {
				if (uriWidth > 0 && uriHeight > 0 && isQiNiuImageUrl(uri)) {
					isSmallUrl = true;
				}
			}
		} else {
			if (style != null && !style.trim().equals("")) {
				isSmallUrl = true;
			}
		}
		return isSmallUrl;
	}
	
	/**
	 * 获取小图download的url
	 */
	public String getDownloadUrl(TokenCallback callback) {
		String uri = getUrl();
		String style = getStyle();
		if (HttpHelper.hasProtocol(uri)) {
			int uriWidth = getWidth();
			int uriHeight = getHeight();
			
			if (isQiNiuImageUrl(uri) && style != null && style.length() > 0) {
				// A style becomes an extra path segment, e.g. ".../x.jpg" with "small160" becomes
				// ".../x.jpg/small160".
				uri = uri +"/"+ style;
			} else {
				if (uriWidth > 0 && uriHeight > 0 && isQiNiuImageUrl(uri)) {
					if (isNeedCut()) {
						// 缩放并且裁剪图片
						uri = uri + "?" + "imageView2/1/w/" + uriWidth +"/h/" + uriHeight;
					} else {
						// 缩放图片
						uri = uri + "?" + "imageView2/2/w/" + uriWidth +"/h/" + uriHeight;
					}
				}
			}
		}
		else {
			// The callback must be non-null on this path; a null answer makes the whole download
			// URL null.
			String realUrl = callback.getDownloadUrl(uri, style);
			if (realUrl != null) {
				// The one-argument decode uses the platform default charset.
				uri = URLDecoder.decode(realUrl);
			} else {
				uri = null;
			}
		}
		return uri;
	}
	
	/**
	 * 判断是否为七牛图片任意图片
	 * @param uri
	 * @return
	 */
	public static boolean isQiNiuImageUrl(String uri) {
		// Plain substring test anywhere in the string, so a host or path containing "qiniudn"
		// matches; null gives false.
		if (uri != null && uri.contains("qiniudn")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "LoadImageUrl [mUrl=" + mUrl + ", mStyle=" + mStyle + ", width="
				+ width + ", height=" + height + ", cacheMemoryAvailable="
				+ cacheMemoryAvailable + ", cacheStoregeAvailable="
				+ cacheStoregeAvailable + "]";
	}
}
