/*
 * Loads bitmaps through one shared fetcher that checks a disk LRU cache first, then falls back by
 * source type to a local file, a media-store thumbnail or a network download. init must run before
 * getInstance returns anything but null. The constructor registers the "thumbs" image cache used
 * for the memory and disk lookups. processBitmap waits on mHttpDiskCacheLock until the disk cache
 * has finished starting, then dispatches. Files and downloads are copied into the disk cache and
 * decoded from there, with direct decoding as the fallback when that returns nothing.
 */
package com.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PAImageFetcher extends ImageFetcher {
	private static final String TAG = "PAImageFetcher";
	/**
	 * Passed to setMemCacheSizePercent for the memory cache of the "thumbs" cache.
	 */
	private static final float MEM_CACHE_SIZE_PERCENT = 0.25f;
	private static final String IMAGE_HEAD_ICON_CACHE_DIR = "thumbs";
	private ImageCache.ImageCacheParams headIconCacheParams;
	private TokenCallback mTokenCallback;
	/**
	 * Set by the first init call and never replaced, so getInstance returns null until init has
	 * run.
	 */
	private static PAImageFetcher mPAImageFetcher;

	/**
	 * Later calls do nothing, even if they pass a different context or token callback.
	 */
	public static void init(Context context, TokenCallback tokenCallback) {
		if (mPAImageFetcher == null) {
			mPAImageFetcher = new PAImageFetcher(context, tokenCallback);
		}
	}

	public static PAImageFetcher getInstance() {
		return mPAImageFetcher;
	}

	private PAImageFetcher(Context context, TokenCallback tokenCallback) {
		super(context);
		mTokenCallback = tokenCallback;
		headIconCacheParams = new ImageCache.ImageCacheParams(context, IMAGE_HEAD_ICON_CACHE_DIR);
		headIconCacheParams.setMemCacheSizePercent(MEM_CACHE_SIZE_PERCENT);
		addImageCache(headIconCacheParams);
	}

	/**
	 * Builds the path from the hash of the URL itself, not from a source cache key, and returns
	 * null for an empty URL or when no file exists.
	 */
	public String getLocalPathByUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		final String key = ImageCache.hashKeyForDisk(url);
		// DiskLruCache keeps value index 0 of an entry in a file named "<key>.0", the same index
		// that the getInputStream(0) and newOutputStream(0) calls here use.
		File file = new File(mHttpDiskCache.getDirectory(), key + "." + 0);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Looks in the memory cache, then the disk cache, by getCacheKey, and never downloads. A disk
	 * hit is wrapped and added to memory so the next call hits memory. Returns null when both
	 * miss.
	 */
	public Bitmap getThumbsBitmap(LoadImage source) {
		BitmapDrawable value = mImageCache.getBitmapFromMemCache(source.getCacheKey());
		if (value != null) {
			return value.getBitmap();
		}

		Bitmap bitmap = mImageCache.getBitmapFromDiskCache(source.getCacheKey());
		if (bitmap != null) {
			RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(mResources, bitmap);
			mImageCache.addBitmapToMemCache(source.getCacheKey(), drawable);
		}
		return bitmap;
	}

	/**
	 * 從磁盤緩存 文件，或網絡下載獲取 圖片位圖
	 */
	@Override
	protected Bitmap processBitmap(LoadImage source, Callback callback) {
		Bitmap bitmap = null;
		try {
			// Wait for disk cache to initialize
			synchronized (mHttpDiskCacheLock) {
				// The loop re-checks the flag after each wake-up, and interrupts are swallowed, so
				// the thread keeps waiting until startup ends. Everything below, network downloads
				// included, runs while holding the lock, so loads that share it run one at a time.
				while (mHttpDiskCacheStarting) {
					try {
						mHttpDiskCacheLock.wait();
					} catch (InterruptedException e) {
					}
				}

				AppLog.d(TAG, "imagecache manager 正在从大图缓存中获取图片");
				bitmap = processLocalCache(source);
				// A recycled bitmap counts as a miss, just like null.
				if (bitmap == null || bitmap.isRecycled()) {
					AppLog.d(TAG, "imagecache manager 大图缓存中获取图片失败");

					if (source instanceof LoadImageFile) {
						bitmap = processFileBitmap((LoadImageFile) source);
					} else if (source instanceof LoadImageThumb) {
						bitmap = processThumbBitmap((LoadImageThumb) source);
					} else if (source.isDownloadAvailable()) {
						bitmap = processUrlBitmap((LoadImageUrl) source, callback);
					} else {
						AppLog.d(TAG, "imagecache manager 获取网络图片失败，未开启网络下载");
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 查找大图磁盘缓存中是否存在该图片
	 */
	@Override
	protected boolean hasLocalCache(LoadImageUrl source) {
		try {
			// Returns false while the cache is still starting rather than waiting, so a false here
			// does not prove the entry is absent.
			if (mHttpDiskCache != null && !mHttpDiskCacheStarting) {
				String key = ImageCache.hashKeyForDisk(source.getSourceCacheKey());
				DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
				if (snapshot != null) {
					AppLog.d(TAG, "imagecache manager 查找：在从大图缓存中存在缓存");
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		AppLog.d(TAG, "imagecache manager 查找：在从大图缓存中没有缓存");
		return false;
	}

	/**
	 * 获取手机中的缩略图
	 *
	 * @param source
	 */
	private Bitmap processThumbBitmap(LoadImageThumb source) {
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(source.getApplication().getContentResolver(),
				source.getSourceId(), source.getTyle(), null);
		// The thumbnail is rescaled to the requested width and height.
		return BitmapUtils.changeBitmapSize(source.getWidth(), source.getHeight(), bitmap);
	}

	/**
	 * 从本地磁盘缓存中获取 图片位图
	 *
	 * @param source
	 */
	private Bitmap processLocalCache(LoadImage source) {
		FileInputStream fis = null;

		if (mHttpDiskCache != null) {
			try {
				// The key is the hashed getSourceCacheKey, the same key the save methods write
				// under, so saved entries are found here.
				String key = ImageCache.hashKeyForDisk(source.getSourceCacheKey());
				DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
				if (snapshot == null) {
					return null;
				}
				// The cast relies on entry streams being file streams, because decoding goes
				// through the file descriptor.
				fis = (FileInputStream) snapshot.getInputStream(0);
				final FileDescriptor fd = fis.getFD();
				final Bitmap bitmap = decodeSampledBitmapFromDescriptor(fd, source.getWidth(), source.getHeight(),
						getImageCache());
				return bitmap;
			} catch (final Exception e) {
				AppLog.e(TAG, "httpFrame processLocalCache  获取缓存出错");
				Log.e(TAG, "Failed to processLocalCache", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * 获取本地文件图片
	 *
	 * @param source
	 */
	private Bitmap processFileBitmap(LoadImageFile source) {
		Bitmap bitmap = null;
		String sourcePath = source.getLocalPath();
		AppLog.d(TAG, "imagecache manager 正在从本地获取图片  localPath：" + sourcePath);
		File file = new File(sourcePath);
		// Missing paths and directories give null.
		if (file.isFile()) {
			// Copies the file into the disk cache and decodes the copy. If caching is off or
			// fails, the file is decoded directly.
			bitmap = saveFileBimtapToCache(source, file);
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = getFileBitmap(source, file);
			}
			// The rotation read from the file is applied whichever path produced the bitmap.
			int degree = BitmapUtils.readPictureDegree(sourcePath);
			if (degree > 0) {
				bitmap = BitmapUtils.rotaingImageView(degree, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 保存本地文件图片到缓存
	 *
	 * @param source
	 * @param file
	 */
	private Bitmap saveFileBimtapToCache(LoadImageFile source, File file) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			// 缓存成功是返回Bitmap,否则为null
			String key = ImageCache.hashKeyForDisk(source.getSourceCacheKey());
			// With cache storage off this returns null, which sends processFileBitmap to
			// getFileBitmap.
			if (!source.isCacheStoregeAvailable()) {
				return null;
			}
			// edit can return null when another edit of the key is open. The code then still reads
			// whatever snapshot exists. If none exists, the null snapshot throws, the catch logs
			// it, and the method returns null.
			DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
			if (editor != null) {
				if (fileToStream(file, editor.newOutputStream(0))) {
					editor.commit();
				} else {
					editor.abort();
				}
			}
			DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
			fis = (FileInputStream) snapshot.getInputStream(0);
			final FileDescriptor fd = fis.getFD();
			bitmap = decodeSampledBitmapFromDescriptor(fd, source.getWidth(), source.getHeight(), getImageCache());
			return bitmap;
		} catch (final Exception e) {
			AppLog.e(TAG, "httpFrame saveFileBimtapToCache  获取本地图片出错");
			Log.e(TAG, "Failed to saveFileBimtapToCache", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 直接从文件获取位图
	 *
	 * @param source
	 * @param file
	 */
	private Bitmap getFileBitmap(LoadImageFile source, File file) {
		FileInputStream fis = null;
		try {
			// Decodes straight from the source file, sampled to the requested size, without
			// touching the cache.
			fis = new FileInputStream(file);
			final FileDescriptor fd = fis.getFD();
			final Bitmap bitmap = decodeSampledBitmapFromDescriptor(fd, source.getWidth(), source.getHeight(),
					getImageCache());
			return bitmap;
		} catch (final Exception e) {
			AppLog.e(TAG, "httpFrame processLocalCache  获取本地图片出错");
			Log.e(TAG, "Failed to getFileBitmap", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 获取网络图片位图
	 *
	 * @param source
	 * @param callback
	 */
	private Bitmap processUrlBitmap(LoadImageUrl source, Callback callback) {
		Bitmap bitmap = null;
		// The download URL is built with the token callback, and a null URL means no fetch is
		// attempted.
		String sourcePath = source.getDownloadUrl(mTokenCallback);

		AppLog.d(TAG, "imagecache manager 正在获取网络图片  url:" + sourcePath);
		if (sourcePath != null) {
			try {
				bitmap = saveUrlBitmapToCache(source, sourcePath, callback);
				if (bitmap == null || bitmap.isRecycled()) {
					// Direct download without caching, also reached for small URLs because
					// saveUrlBitmapToCache returns null for them.
					bitmap = getUrlBitmap(source, sourcePath);
				}

			} catch (final Throwable e) {
				Log.e(TAG, "Failed to processUrlBitmap " + source, e);
			}
		}
		return bitmap;
	}

	/**
	 * 保存网络图片 到缓存
	 *
	 * @param source
	 * @param sourcePath
	 * @param callback
	 */
	private Bitmap saveUrlBitmapToCache(LoadImageUrl source, String sourcePath, Callback callback)
			throws SocketTimeoutException {
		// 小图地址不写入磁盘缓存，直接返回空
		if (source.isSmallUrl()) {
			return null;
		}
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			// 缓存成功是返回Bitmap,否则为null
			String key = ImageCache.hashKeyForDisk(source.getSourceCacheKey());
			DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
			if (editor != null) {
				OutputStream stream = editor.newOutputStream(0);

				// The entry is committed only if the whole download succeeds; otherwise it is
				// aborted so no partial file stays under the key.
				if (downloadUrlToStream(sourcePath, stream, source, callback)) {
					editor.commit();
				} else {
					editor.abort();
				}
			}
			DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
			fis = (FileInputStream) snapshot.getInputStream(0);
			final FileDescriptor fd = fis.getFD();
			bitmap = decodeSampledBitmapFromDescriptor(fd, source.getWidth(), source.getHeight(), getImageCache());
			return bitmap;
		} catch (final SocketTimeoutException e) {
			// Rethrown on purpose so the caller does not retry with a second direct download.
			throw e;
		} catch (final Exception e) {
			AppLog.e(TAG, "httpFrame saveFileBimtapToCache  获取本地图片出错");
			Log.e(TAG, "Failed to saveUrlBitmapToCache " + source, e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Copies a file into the disk cache under the hash of sourcePath, waiting first for cache
	 * startup. It does nothing if the cache is null, the path is not a regular file, or an entry
	 * already exists.
	 */
	public void addCacheToStorage(String sourcePath, File file) {
		// Wait for disk cache to initialize
		synchronized (mHttpDiskCacheLock) {
			while (mHttpDiskCacheStarting) {
				try {
					mHttpDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (mHttpDiskCache != null) {
				if (!file.isFile()) {
					return;
				}
				String key = ImageCache.hashKeyForDisk(sourcePath);
				DiskLruCache.Editor editor = null;
				try {
					DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
					if (snapshot == null) {
						editor = mHttpDiskCache.edit(key);
						if (editor != null) {
							if (fileToStream(file, editor.newOutputStream(0))) {
								editor.commit();
							} else {
								editor.abort();
							}
						}
					} else {
						// An existing entry is left as it is, and only its opened stream is
						// closed.
						snapshot.getInputStream(0).close();
					}
				} catch (IOException e) {
					AppLog.e(TAG, "httpFrame addBitmapToCache - " + e);
				} catch (Exception e) {
					AppLog.e(TAG, "httpFrame addBitmapToCache - " + e);
				}
			}
		}
	}

	/**
	 * 直接从网络获取 网络图片
	 *
	 * @param source
	 * @param sourcePath
	 */
	private Bitmap getUrlBitmap(LoadImageUrl source, String sourcePath) {
		Bitmap bitmap = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			disableConnectionReuseIfNecessary();
			final URL url = new URL(sourcePath);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = urlConnection.getInputStream();
			// Decodes the full image and then resizes it, unlike the cache paths, which sample
			// while decoding.
			bitmap = BitmapFactory.decodeStream(in);
			return BitmapUtils.changeBitmapSize(source.getWidth(), source.getHeight(), bitmap);
		} catch (final IOException e) {
			AppLog.e(TAG, "httpframe  getUrlBitmap 写入缓存到硬盘失败");
			Log.e(TAG, "Failed to getUrlBitmap " + source, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// Reached only after an IOException.
		return null;
	}

}
