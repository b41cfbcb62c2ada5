/*
 * Builds a multipart POST that uploads an image, a byte array or a local file to the upload host,
 * then turns the JSON reply into an HttpUploadResponse. For the image type, onPreExecute first
 * decodes, scales and rotates the source into a bitmap. It then compresses that bitmap into a temp
 * file, or into memory when no folder has room. Next it fetches a token to build the multipart
 * body, the request URL and the Content-Type header. writeParam streams that body, onDoingExecute
 * parses the reply, and onPostExecute releases the bytes and may delete the temp file.
 * mMultipartEntity, mTempFilePath and mHostUrl carry state between these steps, so onPreExecute
 * must run before writeParam and onDoingExecute.
 */
package com.pingan.frame.http.upload;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.bitmapfun.util.PAImageFetcher;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.listener.HttpWriteParamCallback;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.InputStreamAt;
import com.pingan.frame.util.MultipartEntity;
import com.pingan.frame.util.Tools;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 业务功能：上传文件<br>
 * 实现步骤：
 * 1.图片按照指定大小进行压缩 <br>
 * 2.上传 <br>
 */

public class HttpUploadRequest extends HttpRequest implements HttpWriteParamCallback {
	private final String TAG = "HttpUploadRequest";
	/**
	 * Any biz type other than BIZ_TYPE_PRIVATE makes initMultipartEntity store the token's Etc
	 * value as mHostUrl, so the response's download URL gets that host prefix.
	 */
	public final static String BIZ_TYPE_PRIVATE = "0";// 私有空间
	public final static String BIZ_TYPE_COMM = "1";// 公有空间
	/**
	 * Only FILE_TYPE_IMAGE changes the flow: it sends onPreExecute through scaling and
	 * compression, while every other value uploads mUploadFilePath unchanged.
	 */
	public final static String FILE_TYPE_IMAGE = "1";// 图片
	public final static String FILE_TYPE_SOUND = "2";// 声音
	public final static String FILE_TYPE_VIDEO = "3";// 视频
	public final static String FILE_TYPE_OTHER = "0";//其他文件
	/**
	 *上传的文件的路径 
	 */
	private String mUploadFilePath;
	/**
	 * 上传的Bitmap
	 */
	private Bitmap mUploadBitmap;
	/**
	 * Holds the bytes given to the byte-array constructor, or the in-memory compressed image when
	 * no temp file could be written; onPostExecute sets it to null.
	 */
	private byte[] mUploadBytes;
	/**
	 * 文件的类型：图片、声音、视频等
	 */
	private final String mFileType;
	/**
	 * 生成的小图的保存路径
	 */
	private String mSmallBitmapSaveFolderPath;
	/**
	 * 生成的小图的路径
	 */
	private String mTempFilePath;
	/**
	 * 图片最大的测量尺寸 默认为960，960
	 */
	private int mMaxMeasureHeight = 960;
	private int mMaxMeasureWidth = 960;
	/**
	 * 业务类型
	 */
	private final String mBizType;
	/**
	 * Built in initMultipartEntity during onPreExecute; writeParam and onDoingExecute both read
	 * its content length.
	 */
	private MultipartEntity mMultipartEntity = null;
	/**
	 * 服务器的域名地址
	 */
	private String mHostUrl;
	/**
	 * When null, getToken falls back to AuthPolicy.getDefaultToken.
	 */
	private TokenCallback mTokenCallback;
	/**
	 * Used only when saving a non-image upload against its download URL in onDoingExecute.
	 */
	private Context mContext;
	/**
	 * 上传的文件是图片
	 * @param context 上下文
	 * @param smallFolderPath 生成的小图的保存路径
	 * @param uploadBitmap 上传的Bitmap
	 * @param fileType 上传的文件的类型,见<b>FILE_TYPE_IMAGE</b>、<b>FILE_TYPE_SOUND</b>、<b>FILE_TYPE_VIDEO</b>
	 * @param bizType 上传空间类型,见<b>BIZ_TYPE_COMM</b>、<b>BIZ_TYPE_PRIVATE</b>
	 * @param callback 获取token等回调
	 */
	public HttpUploadRequest(Context context,String smallFolderPath, Bitmap uploadBitmap, String fileType, String bizType,
			TokenCallback callback) {
		// The URL starts as null; initMultipartEntity sets it once a token is available. Null file
		// and biz types become "", so later equals calls on them never meet null.
		super(null, "POST");
		this.mSmallBitmapSaveFolderPath = smallFolderPath;
		this.mUploadBitmap = uploadBitmap;
		this.mFileType = fileType == null ? "" : fileType;
		this.mBizType = bizType == null ? "" : bizType;
		mTokenCallback = callback;
		mContext = context;
	}
	/**
	 * 上传本地文件
	 * @param context 上下文
	 * @param uploadFilePath 上传的本地文件路径
	 * @param fileType 上传的文件的类型,见<b>FILE_TYPE_IMAGE</b>、<b>FILE_TYPE_SOUND</b>、<b>FILE_TYPE_VIDEO</b>
	 * @param bizType 上传空间类型,见<b>BIZ_TYPE_COMM</b>、<b>BIZ_TYPE_PRIVATE</b>
	 * @param callback 获取token等回调
	 */
	public HttpUploadRequest(Context context,String uploadFilePath, String fileType, String bizType,
			TokenCallback callback) {
		super(null, "POST");
		// A null path becomes "", which isComplete treats as having no file to upload.
		this.mUploadFilePath = uploadFilePath == null ? "" : uploadFilePath;
		this.mFileType = fileType == null ? "" : fileType;
		this.mBizType = bizType == null ? "" : bizType;
		mTokenCallback = callback;
		mContext = context;
	}
	/**
	 * 上传本地文件
	 * @param context 上下文
	 * @param smallFolderPath 生成的小图的保存路径
	 * @param uploadFilePath 上传的本地文件路径
	 * @param fileType 上传的文件的类型,见<b>FILE_TYPE_IMAGE</b>、<b>FILE_TYPE_SOUND</b>、<b>FILE_TYPE_VIDEO</b>
	 * @param bizType 上传空间类型,见<b>BIZ_TYPE_COMM</b>、<b>BIZ_TYPE_PRIVATE</b>
	 * @param callback 获取token等回调
	 */
	public HttpUploadRequest(Context context,String smallFolderPath, String uploadFilePath, String fileType, String bizType,
			TokenCallback callback) {
		super(null, "POST");
		this.mUploadFilePath = uploadFilePath == null ? "" : uploadFilePath;
		// With a non-null folder, the compressed copy is written there, kept after upload and
		// reported in the response; with null it is deleted in onPostExecute.
		this.mSmallBitmapSaveFolderPath = smallFolderPath;
		this.mFileType = fileType == null ? "" : fileType;
		this.mBizType = bizType == null ? "" : bizType;
		mTokenCallback = callback;
		mContext = context;
	}
	/**
	 * 上传的文件是图片
	 * @param context 上下文
	 * @param smallFolderPath 生成的小图的保存路径
	 * @param uploadBytes 上传的字节数组
	 * @param fileType 上传的文件的类型,见<b>FILE_TYPE_IMAGE</b>、<b>FILE_TYPE_SOUND</b>、<b>FILE_TYPE_VIDEO</b>
	 * @param bizType 上传空间类型,见<b>BIZ_TYPE_COMM</b>、<b>BIZ_TYPE_PRIVATE</b>
	 * @param callback 获取token等回调
	 */
	public HttpUploadRequest(Context context,String smallFolderPath, byte[] uploadBytes, String fileType, String bizType,
			TokenCallback callback) {
		super(null, "POST");
		this.mSmallBitmapSaveFolderPath = smallFolderPath;
		this.mUploadBytes = uploadBytes;
		this.mFileType = fileType == null ? "" : fileType;
		this.mBizType = bizType == null ? "" : bizType;
		mTokenCallback = callback;
		mContext = context;
	}
	@Override
	public int getRequestType() {
		return REQUEST_TYPE_UPLOAD;
	}

	@Override
	public long getConnectTimeout() {
		// Both timeouts are in milliseconds: 1000 * 60 = 60000, i.e. one minute.
		return 1000 * 60;
	}

	@Override
	public long getReadTimeout() {
		return 1000 * 60;
	}

	@Override
	public int getFirstLevel() {
		return mFirstLevel;
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		if (FILE_TYPE_IMAGE.equals(mFileType)) {
			onPreExecuteBitmap();
		} else {
			// Non-image uploads send the file at mUploadFilePath as is, named with its own
			// extension.
			String extensionName = FileUtil.getExtensionName(mUploadFilePath);
			initMultipartEntity(mUploadFilePath,extensionName);
		}
		return null;
	}

	/**
	 * Nothing to do here: the header and body were already prepared by the no-argument
	 * onPreExecute.
	 */
	@Override
	public void onPreExecute(HttpURLConnection httpConn) throws Exception {

	}

	@Override
	public HttpResponse onDoingExecute(HttpURLConnection httpConn) throws Exception {
		// JSONObject.getString throws when the hash key is absent, so a missing hash ends in an
		// exception; only an empty hash reaches the failed response below.
		String result = Tools.inputStream2String(httpConn.getInputStream());
		JSONObject returnJSON = new JSONObject(result);
		String hash = returnJSON.getString(HttpUploadResponse.KEY_HASH);
		if(hash != null && hash.length() > 0) {
			HttpUploadResponse response;
			if(FILE_TYPE_IMAGE.equals(mFileType)) {
				// The local path is passed only when a small-image folder was given, because
				// otherwise onPostExecute deletes the temp file.
				response = new HttpUploadResponse(HttpResponse.STATE_SUCCESS, this,mSmallBitmapSaveFolderPath != null ? mTempFilePath : null,returnJSON,mHostUrl);
				// The compressed file is added to the image cache under the download URL; when
				// compression went to memory, mTempFilePath is null and this is skipped.
				if(FileUtil.isFile(mTempFilePath)) {
					PAImageFetcher.getInstance().addCacheToStorage(response.getDownloadUrl(), new File(mTempFilePath));
				}
			}else {
				response = new HttpUploadResponse(HttpResponse.STATE_SUCCESS, this,returnJSON,mHostUrl);
				DownloadFileSaveUtil.saveFile(mContext, response.getDownloadUrl(), new DownloadFileSaveUtil.DownloadFileSave(mUploadFilePath));
			}
			// Traffic log: upload size is the multipart body length, download size is the reply's
			// Content-Length, which HttpURLConnection reports as -1 when unknown.
			String uploadSize = mMultipartEntity.getContentLength() +"";
			String downloadSize = httpConn.getContentLength() +"";
			AppFluxLog.i("AppFluxLog", "上行:"+uploadSize+"   下行:"+downloadSize+"   时间:"+AppFluxLog.LOG_TIME_FORMAT.format(new Date(System.currentTimeMillis()))+"   url:"+mUrl);
			return response;
		}else {
			return new HttpUploadResponse(HttpResponse.STATE_FAILED, this);
		}
	}

	@Override
	public void onPostExecute(boolean hasStop) {
		// Runs whether or not the request was stopped, releasing the byte array.
		mUploadBytes = null;
		if(mSmallBitmapSaveFolderPath == null) {
			FileUtil.deleteFile(mTempFilePath, true);
		}
	}

	@Override
	public HttpResponse createErrorResponse(int stateCode, HttpRequest request) {
		// Error responses carry only the state code, so their name, hash and URL stay empty
		// strings.
		return new HttpUploadResponse(stateCode, request);
	}

	@Override
	public Object getParamData() throws Exception {
		// The request itself is the parameter data, since it implements HttpWriteParamCallback and
		// writeParam writes the body.
		return this;
	}

	@Override
	public boolean isComplete() {
		// Sources are checked in the order path, bytes, bitmap, and the first one present decides;
		// for example, a non-empty path to a missing file returns false even if bytes were also
		// set.
		if(!Tools.isEmpty(mUploadFilePath)) {
			File file = new File(mUploadFilePath);
			if(file.isFile()) {
				return true;
			}else {
				AppLog.e(TAG, "httpFrame isComplete 上传的文件不存在");
				return false;
			}
		}else if(mUploadBytes != null) {
			if(mUploadBytes.length > 0) {
				return true;
			}else {
				AppLog.e(TAG, "httpFrame isComplete 上传的字节数组不能为空");
				return false;
			}
		}else if(mUploadBitmap != null) {
			if(!mUploadBitmap.isRecycled()) {
				return true;
			}else {
				AppLog.e(TAG, "httpFrame isComplete 上传的图片已经被释放 无法上传");
				return false;
			}
		}else {
			AppLog.e(TAG, "httpFrame isComplete 没有可上传的东西");
			return false;
		}
	}
	/**
	 * 获取token
	 * @return
	 * @throws Exception 
	 */
	private HashMap<String, String> getToken() throws Exception {
		// A callback that returns null throws here, so the upload stops instead of being sent
		// without auth fields.
		if(mTokenCallback == null) {
			return AuthPolicy.getDefaultToken();
		}else {
			HashMap<String, String> result = mTokenCallback.getToken(this);
			if(result == null) {
				AppLog.e(TAG, "httpFrame  threadName:"+Thread.currentThread().getName()+" getToken  token 获取失败");
				throw new Exception("httpFrame getToken  token 获取失败");
			}
			return result;
		}
	}
	/**
	 * The else branch can be reached only if AuthPolicy.getDefaultToken returns null, since
	 * getToken throws on a null callback result.
	 */
	private String getTokenStr() throws Exception {
		HashMap<String, String> result = getToken();
		if(result != null) {
			return result.get("Token");
		}else {
			AppLog.e(TAG, "httpFrame  threadName:"+Thread.currentThread().getName()+" getTokenStr  token 获取失败");
			return null;
		}
	}
	/**
	 * Sources are checked in the order bytes, bitmap, path, and each later non-null one replaces
	 * the earlier bitmap; each is scaled to fit mMaxMeasureWidth by mMaxMeasureHeight, 960 by 960
	 * by default.
	 */
	private void onPreExecuteBitmap() throws Exception {
		Bitmap bitmap = null;
		if (mUploadBytes != null) {
			bitmap = BitmapUtils.getBitmap(mUploadBytes, mMaxMeasureWidth,
					mMaxMeasureHeight);
		}
		if (mUploadBitmap != null) {
			bitmap = BitmapUtils.changeBitmapSize(mMaxMeasureWidth,
					mMaxMeasureHeight, mUploadBitmap);
		}
		if (mUploadFilePath != null) {
			bitmap = BitmapUtils.getBitmap(mUploadFilePath, mMaxMeasureWidth,
					mMaxMeasureHeight, null);
			// Only file sources are rotated: a positive degree from readPictureDegree turns the
			// bitmap before compression.
			int rotate  = BitmapUtils.readPictureDegree(mUploadFilePath);
			if(rotate > 0) {
				bitmap = BitmapUtils.rotaingImageView(rotate, bitmap);
			}
		}
		// The extension is chosen once, so the compressed file and the uploaded name share it.
		String extensionName = getExtensionName(bitmap);
		mTempFilePath = getCompressImagePath(bitmap, extensionName);
		//无法保存压缩后的文件时 改为在内存中压缩成字节数组上传
		if(mTempFilePath == null) {
			mUploadBytes = FileUtil.compressImageByte(bitmap, extensionName);
			initMultipartEntity(mUploadBytes,extensionName);
		}else {
			initMultipartEntity(mTempFilePath, extensionName);
		}
	}
	private String getExtensionName(Bitmap bitmap) {
		if(mUploadFilePath != null) {
			return FileUtil.getExtensionName(mUploadFilePath);
		}else {
			// Bitmaps in RGB_565 config are sent as jpg; any other config is sent as png.
			if(bitmap.getConfig() == Bitmap.Config.RGB_565) {
				return "jpg";
			}else {
				return "png";
			}
		}
	}
	/**
	 * 压缩图片并获取压缩后图片的保存路径
	 * @param bitmap
	 * @param extensionName
	 * @return
	 */
	private String getCompressImagePath(Bitmap bitmap,String extensionName) {
		try {
			// The bitmap length is the free-space threshold: the small-image folder is tried
			// first, then ROOT_PATH. If neither has more free space than that, null is returned
			// and the caller compresses in memory.
			long bitmapLength = FileUtil.getBitmapLength(bitmap);
			String filePath = null;
			if (mSmallBitmapSaveFolderPath != null
					&& FileUtil.getSDFreeSize(mSmallBitmapSaveFolderPath) > bitmapLength) {
				filePath = mSmallBitmapSaveFolderPath;
			} else if (FileUtil.getSDFreeSize(FileUtil.ROOT_PATH) > bitmapLength) {
				filePath = FileUtil.ROOT_PATH;
			}
			if (filePath != null) {
				return FileUtil.compressImagePath(bitmap, filePath,
						extensionName);
			}
		} catch (IOException e) {
			// An IOException is only printed, and the null result sends the caller to in-memory
			// compression.
			e.printStackTrace();
		}
		return null;
	}
	private void initMultipartEntity(String filePath, String extensionName) 
			throws Exception {
		// Both overloads share the string overload, which fetches the token and adds the auth and
		// action fields before this file part.
		String fileName = initMultipartEntity(extensionName);
		mMultipartEntity.addFile("file",
				"application/octet-stream", fileName,
				InputStreamAt.fromFile(new File(filePath),false));
	}
	private void initMultipartEntity(byte[] bytes, String extensionName) throws Exception {
		String fileName = initMultipartEntity(extensionName);
		mMultipartEntity.addFile("file",
				"application/octet-stream", fileName,
				InputStreamAt.fromString(bytes));
	}
	private String initMultipartEntity(String extensionName) throws Exception{
		HashMap<String, String> token = getToken();
		// Example: token jid "u1" and extension "jpg" give "txt_u1", then the time-based name from
		// getTimeMillisFileName, then ".jpg".
		String fileName = "txt_"+token.get("jid") + FileUtil.getTimeMillisFileName() + "." + extensionName;
		String bucketName = AuthPolicy.getBucketName(token.get("Etc"));
		// Private spaces leave mHostUrl null, so the response's download URL is just the server
		// key.
		if(!mBizType.equals(BIZ_TYPE_PRIVATE)) {
			mHostUrl = token.get("Etc");
		}
		setUrl(HttpUploadUtil.UP_HOST_URL);
		// The entity must exist before initHeader, which reads its content type.
		mMultipartEntity = new MultipartEntity(this);
		initHeader(mMultipartEntity.getContentType());
		mMultipartEntity.addField("auth", token.get("Token"));
		// The action path holds the URL-safe base64 of "bucket:fileName" and of the mime type
		// "application/octet-stream".
		mMultipartEntity.addField("action",
				"/rs-put/"
						+ HttpUploadUtil.urlsafeEncodeString((bucketName + ":" + fileName).getBytes())
						+ "/mimeType/"
						+ HttpUploadUtil.urlsafeEncodeString("application/octet-stream".getBytes()));
		return fileName;
	}

	/**
	 * 设置请求头
	 * @param contentType
	 */
	private void initHeader(String contentType) {
		// The whole header map is replaced, so it holds Content-Type only.
		HashMap<String, Object> header = new HashMap<String, Object>();
		if(contentType != null) {
			header.put("Content-Type", contentType);
		}
		setHeaderMap(header);
	}


	/**
	 * Takes effect only if called before onPreExecute, where the sizes are read.
	 */
	public void setImgMeasureSize(int width, int height) {
		mMaxMeasureWidth = width;
		mMaxMeasureHeight = height;
	}

	@Override
	public void writeParam(HttpURLConnection urlConn) throws Exception {
		// Fixed-length streaming needs the exact body length, and the int cast means that length
		// must fit in an int.
		urlConn.setFixedLengthStreamingMode((int)mMultipartEntity.getContentLength());
		urlConn.setUseCaches(false);
		urlConn.setAllowUserInteraction(false);
		urlConn.setRequestProperty("Connection", "close");
		// This system property is process-wide, so it affects other HttpURLConnection use too, not
		// only this request.
		System.setProperty("http.keepAlive", "false");
		mMultipartEntity.writeTo(urlConn.getOutputStream());
	}
	public String getFileType() {
		return mFileType;
	}
	public String getBizType() {
		return mBizType;
	}
	/**
	 * 获取上传的文件的本地路径
	 * @return
	 */
	public String getFilePath() {
		return mUploadFilePath;
	}
	@Override
	public boolean equals(Object o) {
		// Two requests are equal when they share the same upload source (path, bytes or bitmap,
		// tried in that order) and the same file and biz types.
		if(o instanceof HttpUploadRequest) {
			HttpUploadRequest other = (HttpUploadRequest) o;
			if(mUploadFilePath != null && Tools.equals(mUploadFilePath, other.getFilePath())
					|| mUploadBytes != null && Tools.equals(mUploadBytes, other.mUploadBytes)
					|| mUploadBitmap != null && Tools.equals(mUploadBitmap, other.mUploadBitmap)) {
				return Tools.equals(mFileType, other.getFileType())
						&& Tools.equals(mBizType, other.getBizType());
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
}
