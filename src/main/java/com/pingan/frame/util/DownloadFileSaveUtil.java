/*
 * Keeps one download-cache record per URL key in a private SharedPreferences file and rebuilds
 * those records as DownloadFileSave objects. saveFile writes the string built by getGather.
 * getFile reads and parses that string, and deletes the entry when it cannot be parsed or the file
 * checks as bad. getUsableCachePath accepts only records whose status is finished. The same
 * preferences file also holds an int version code under a fixed key.
 */
package com.pingan.frame.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadFileSaveUtil {

	public final static String VERSION_CODE_XML = "versionCode";
	public static final int VERSION_CODE_XINXIN = -1;
	public static final int VERSION_CODE_P3A = 2;

	public static final String NAME_DOWNLOAD = "name_download";
	private static final String TAG = "DownloadFileSaveUtil";

	public static int getVersionCode(Context context) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
		// Returns -1 until refreshVersionCode has stored 2, or after deleteCacheXml has cleared
		// the file.
		return p.getInt(VERSION_CODE_XML, VERSION_CODE_XINXIN);

	}

	public static boolean refreshVersionCode(Context context) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		boolean isSucess = false;
		if (p != null) {
			editor.putInt(VERSION_CODE_XML, VERSION_CODE_P3A);
			// commit writes synchronously and returns whether the write succeeded, and that result
			// is returned to the caller.
			isSucess = editor.commit();
		}
		return isSucess;
	}

	public static boolean saveFile(Context context, String urlKey, DownloadFileSave downloadFileSave) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		boolean isSucess = false;
		if (p != null) {
			// Saving again under the same urlKey overwrites the earlier record.
			editor.putString(urlKey, downloadFileSave.getGather());
			isSucess = editor.commit();
		}
		return isSucess;
	}

	/**
	 * 获取缓存文件的数据对象，包含了文件完整路径，文件网络长度，文件本地长度，文件访问时间等信息
	 * 
	 * @param context
	 * @param urlKey
	 * @return 可以返回null；文件不可用时会删除这条记录
	 * @see DownloadFileSave#getDownloaStatus()
	 * @see #getUsableCachePath(Context, String)
	 */
	public static DownloadFileSave getFile(Context context, String urlKey) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);

		String gather = p.getString(urlKey, null);
		if (gather != null) {
			DownloadFileSave downloadFileSave = DownloadFileSave.parser(gather, urlKey);
			// A record that fails to parse or reports BAD is removed here, so the next lookup
			// finds no entry and returns null without parsing again.
			if (downloadFileSave != null && (downloadFileSave.getDownloaStatus() != DownloadFileSave.DOWNLOAD_STATUS_BAD)) {
				return downloadFileSave;
			} else {
				deleteFile(context, urlKey);
			}
		}
		return null;
	}

	public static boolean deleteCacheXml(Context context) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		boolean isSucess = false;
		if (p != null) {
			// Clearing also removes the version code entry, because it lives in the same
			// preferences file.
			editor.clear();
			isSucess = editor.commit();
		}
		return isSucess;
	}

	/**
	 * 获取缓存文件的路径，如果可用返回路径全路径，不可用则返回空值
	 * 
	 * @return 可用的路径地址
	 */
	public static String getUsableCachePath(Context context, String urlKey) {
		DownloadFileSave downloadFileSave = getFile(context, urlKey);

		// A record in the DOWNLOADING state stays stored but yields null here, so callers only get
		// paths to complete files.
		if (downloadFileSave != null && downloadFileSave.getDownloaStatus() == DownloadFileSave.DOWNLOAD_STATUS_FINISH) {
			return downloadFileSave.getFilePath();
		}

		return null;
	}

	public static boolean deleteFile(Context context, String urlKey) {
		SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.remove(urlKey);
		return editor.commit();
	}

	/**
	 * 获取所有存储的文件
	 * 
	 * @see DownloadFileSave
	 * @param context
	 */
	private static List<DownloadFileSave> getAllDownloadFile(Context context) {
		List<DownloadFileSave> list = new ArrayList<DownloadFileSave>();
		try {
			SharedPreferences p = context.getSharedPreferences(NAME_DOWNLOAD, Context.MODE_PRIVATE);
			// getAll returns every entry, including the version code int stored under
			// VERSION_CODE_XML.
			Map<String, ?> keys = (Map<String, ?>) p.getAll();
			for (String urlKey : keys.keySet()) {
				// A value that is not a String makes this cast throw, and the catch then returns
				// only the records collected before it.
				String gather = (String) keys.get(urlKey);
				DownloadFileSave downloadFileSave = DownloadFileSave.parser(gather, urlKey);
				if (downloadFileSave != null) {
					list.add(downloadFileSave);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public static class DownloadFileSave {

		/**
		 * Persisted as the fourth field of the gathered string.
		 */
		public boolean isUpload = false;// 标志位

		/**
		 * 经过判断文件已经下载完成
		 */
		public static final int DOWNLOAD_STATUS_FINISH = 100;
		/**
		 * 经过判断文件暂时下载完成,可能未下载完成
		 */
		public static final int DOWNLOAD_STATUS_DOWNLOADING = 300;
		/**
		 * 经过判断文件可能已经被删除，因此需要重新下载
		 */
		public static final int DOWNLOAD_STATUS_BAD = 200;

		public static final long FIXED_LENGTH = 10086;

		public static final String COMPART = ",luochun";

		public String mFilePath;

		public final long mNetworkFileLength;

		/**
		 * Measured from disk once, at construction, and not refreshed afterwards.
		 */
		public final long mFileLength;

		public final long mLastReadTime;

		public String mUrl;

		/**
		 * Uses the measured file size as both lengths, so an existing regular file reports FINISH.
		 */
		public DownloadFileSave(String filePath){
			this.mFilePath = filePath;
			this.mNetworkFileLength = FileUtil.getFileLength(filePath);
			this.mFileLength = mNetworkFileLength;
			this.mLastReadTime = System.currentTimeMillis();
		}

		/**
		 * For example, a network length of 1000 and a local file of 400 bytes gives DOWNLOADING.
		 */
		public DownloadFileSave(String filePath, long networkFileLength){
			this.mFilePath = filePath;
			this.mNetworkFileLength = networkFileLength;
			this.mFileLength = FileUtil.getFileLength(filePath);
			this.mLastReadTime = System.currentTimeMillis();
		}

		/**
		 * This is the only constructor that sets mUrl; parser passes the preference key here.
		 */
		public DownloadFileSave(String filePath, long networkFileLength, long lastReadtime, String Url, boolean isUpload){
			this.mFilePath = filePath;
			this.mNetworkFileLength = networkFileLength;
			this.mFileLength = FileUtil.getFileLength(filePath);
			this.mLastReadTime = lastReadtime;
			this.mUrl = Url;
			this.isUpload = isUpload;
		}

		public DownloadFileSave(String filePath, boolean isUpload){
			this.mFilePath = filePath;
			this.mNetworkFileLength = FileUtil.getFileLength(filePath);
			this.mFileLength = mNetworkFileLength;
			this.mLastReadTime = System.currentTimeMillis();
			this.isUpload = isUpload;
		}

		public String getFilePath() {
			return mFilePath;
		}

		/**
		 * 路径为null时，判断为错误
		 */
		private static DownloadFileSave parser(String gather, String urlKey) {
			String[] parser;
			try {
				if (!gather.contains(COMPART)) {
					return new DownloadFileSave(gather);
				}
				/**
				 * [0]:表示filePath; [1]:表示网络获取的文件长度; [2]:表示文件最后一次读取时间; [3]:表示isUpload;
				 */
				parser = gather.split(COMPART);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.e(TAG, "httpframe 无法解析xml对应的资源文件  urlKey：" + urlKey + "  gather:" + gather);
				return null;
			}
			try {
				if(parser.length == 2){
					String filePath = parser[0];
					long networkFileLength = Long.parseLong(parser[1]);
					return new DownloadFileSave(filePath, networkFileLength);
				} else if(parser.length == 4){
					String filePath = parser[0];
					long networkFileLength = Long.parseLong(parser[1]);
					long lastReadtime = Long.parseLong(parser[2]);
					boolean isUpload = Boolean.parseBoolean(parser[3]);
					return new DownloadFileSave(filePath, networkFileLength, lastReadtime, urlKey, isUpload);
				}
			} catch (Exception e) {
			}

			return null;
		}

		private String getGather() {
			// Always writes four fields, so parser reads a saved record back through its
			// four-field branch, with a boolean string as the last field.
			return this.mFilePath + COMPART + this.mNetworkFileLength + COMPART + this.mLastReadTime+ COMPART + this.isUpload;
		}

		/**
		 * 获取文件的下载状态，可以用来判断文件是否可用
		 * 
		 * @return 100 表示已经完成；300 表示可能已经完成，200表示文件不可用
		 */
		public int getDownloaStatus() {
			// The file must exist as a regular file, and the local length must not exceed the
			// network length. For example, 1200 local bytes against 1000 expected bytes returns
			// BAD, while 1000 against 1000 returns FINISH.
			if (mFilePath != null
					&& new File(mFilePath).isFile()
					&& mFileLength <= mNetworkFileLength) {

				if (mNetworkFileLength == mFileLength) {
					return DownloadFileSave.DOWNLOAD_STATUS_FINISH;

				} else {
					return DownloadFileSave.DOWNLOAD_STATUS_DOWNLOADING;
				}
			}
			return DownloadFileSave.DOWNLOAD_STATUS_BAD;
		}

	}

}
