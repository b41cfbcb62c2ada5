/*
 * Static helpers for reading and writing byte arrays under the app's files, cache and
 * external-files directories, plus directory walking, zip extraction, asset copying, MD5 hashing,
 * size formatting, and media-store and sharing tasks. The methods that choose a storage location
 * probe the external storage state through the context held by MySoftDataManager, not the one
 * passed in, so that manager must already hold a context. They then call the writeFile/readFile
 * helpers or their external variants. Most writers create missing parent directories before
 * opening the stream and replace any existing content. Apart from the log tag, the class keeps no
 * state.
 */
package com.zalrevio.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.weizhushou.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * 
 * 说明 文件操作帮助类
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * 保存内部存储中
	 * 
	 * @param ctx
	 * @param filePath
	 * @param data
	 * @throws IOException
	 */
	public static void writeFileInInternalStorage(Context ctx, String filePath, byte[] data) throws IOException {
		// The internal and cache variants both resolve filePath against a fixed app directory
		// through writeFile, so filePath may contain subdirectories, which writeFile creates.
		writeFile(ctx, ctx.getFilesDir(), filePath, data);
	}

	/**
	 * 保存程序运行的缓存中
	 * 
	 * @param ctx
	 * @param filePath
	 * @param data
	 * @throws IOException
	 */
	public static void writeFileInCacheStorage(Context ctx, String filePath, byte[] data) throws IOException {
		writeFile(ctx, ctx.getCacheDir(), filePath, data);
	}

	/**
	 * Creates the parent directories of dir/filePath when they are absent, then writes data
	 * through a new FileOutputStream, which truncates any existing file; ctx is not used.
	 */
	private static void writeFile(Context ctx, File dir, String filePath, byte[] data) throws IOException {
		File f = new File(dir, filePath);
		File file = f.getParentFile();
		if (!file.exists()) {
			file.mkdirs();
		}
		// Create file to the local storage
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.close();
	}

	/**
	 * 保存文件到指定的绝对路径(即带盘符的路径)
	 * 
	 * @param ctx
	 * @param filePath
	 * @param data
	 * @throws IOException
	 */
	private static void writeFileFullPath(Context ctx, String filePath, byte[] data) throws IOException {
		// Same steps as writeFile, but filePath is taken as an absolute path; it serves as the
		// non-external branch of writeFileInStorageFullPath.
		File f = new File(filePath);
		File file = f.getParentFile();
		if (!file.exists()) {
			file.mkdirs();
		}
		// Create file to the local storage
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.close();
	}

	/**
	 * 从程序运行的内存中读取文件
	 * 
	 * @param ctx
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFileFromInternalStorage(Context ctx, String filePath) throws IOException {
		return readFile(ctx, ctx.getFilesDir(), filePath);
	}

	/**
	 * 从程序运行的缓存中读取文件
	 * 
	 * @param ctx
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFileFromCacheStorage(Context ctx, String filePath) throws IOException {
		return readFile(ctx, ctx.getCacheDir(), filePath);
	}

	/**
	 * The buffer is sized from File.length(); a missing file gives length 0, and the stream
	 * constructor then throws FileNotFoundException, which readFileFromStorage relies on to try
	 * its fallback.
	 */
	private static byte[] readFile(Context ctx, File dir, String filePath) throws IOException {

		File f = new File(dir, filePath);

		byte[] content = new byte[(int) f.length()];

		FileInputStream fis = new FileInputStream(f);
		BufferedInputStream bis = new BufferedInputStream(fis);
		bis.read(content, 0, content.length);
		bis.close();

		return content;
	}

	// writing

	public static void writeFileInExternalStorage(Context ctx, String filePath, byte[] data) throws IOException {
		// A null context makes the call a no-op rather than throwing.
		if (ctx != null) {
			File fileRoot = ctx.getExternalFilesDir(null);
			// The root from getExternalFilesDir(null) is joined with "/" by string concatenation,
			// so filePath is relative to the app's external files directory;
			// readFileFromExternalStorage builds the same path.
			File f = new File(fileRoot + "/" + filePath);

			File file = f.getParentFile();

			if (!file.exists()) {
				file.mkdirs();
			}

			LogUtil.i(TAG, "path : " + f.getAbsolutePath());
			// The result of createNewFile is only logged; the FileOutputStream below also creates
			// the file and overwrites any existing content.
			if (!f.exists()) {
				LogUtil.i("", "createNewFile return : " + f.createNewFile());
			}

			// Create file to the local storage
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
		}
	}

	/**
	 * 保存文件到指定的绝对路径(即带盘符的路径)
	 * 
	 * @param ctx
	 * @param filePath
	 * @param data
	 * @throws IOException
	 */
	public static void writeFileInExternalStorageFullPath(Context ctx, String filePath, byte[] data) throws IOException {
		if (ctx != null) {

			// filePath is used exactly as given; ctx serves only for the null check.
			File f = new File(filePath);
			File file = f.getParentFile();
			if (!file.exists()) {
				file.mkdirs();
			}
			LogUtil.i(TAG, "path : " + f.getAbsolutePath());
			if (!f.exists()) {
				LogUtil.i("", "createNewFile return : " + f.createNewFile());
			}
			// Create file to the local storage
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
		}

	}

	// reading

	public static byte[] readFileFromExternalStorage(Context ctx, String filePath) throws IOException {

		// Builds the path the same way writeFileInExternalStorage does, so a file written there is
		// read back from the same location.
		String storageRoot = ctx.getExternalFilesDir(null) + "/" + filePath;

		return FileUtil.readFileWithFullPath(storageRoot);

	}

	/**
	 * Reads the whole file at an absolute path, sizing the buffer from its length as readFile
	 * does.
	 */
	public static byte[] readFileWithFullPath(String fullPath) throws IOException {
		File f = new File(fullPath);
		byte[] content = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		BufferedInputStream bis = new BufferedInputStream(fis);
		bis.read(content, 0, content.length);
		bis.close();
		return content;
	}

	// 读取优先级：先读取外存文件，失败后再读取内存文件

	public static byte[] readFileFromStorage(Context ctx, String filePath) {
		// Null is returned only when both the first attempt and the internal retry fail.
		byte[] bytes = null;
		try {
			// When external storage is readable but the file is not there, the exception sends
			// control to the internal retry. A file saved by the internal fallback of
			// writeFileInStorage is therefore still found.
			if (isExternalStorageReadable()) {
				bytes = readFileFromExternalStorage(ctx, filePath);
			} else {
				bytes = readFileFromInternalStorage(ctx, filePath);
			}
		} catch (Exception e) {
			try {
				bytes = readFileFromInternalStorage(ctx, filePath);
			} catch (Exception e1) {
			}

		}
		return bytes;
	}

	// 写入优先级：先保存在外存，失败后保存在内存

	public static void writeFileInStorage(Context ctx, String filePath, byte[] data) {
		try {
			// Any exception from the external write triggers a retry in internal storage. A
			// failure there is swallowed, so callers get no signal that nothing was written.
			if (isExternalStorageWritable()) {
				writeFileInExternalStorage(ctx, filePath, data);
			} else {
				writeFileInInternalStorage(ctx, filePath, data);
			}
		} catch (Exception e) {
			try {
				writeFileInInternalStorage(ctx, filePath, data);
			} catch (Exception e1) {
			}

		}
	}

	/**
	 * 优先保存在外存，失败后保存在内存(根据指定的绝对路径保存，即带盘符)
	 * 
	 * @param ctx
	 * @param filePath
	 * @param data
	 */
	public static void writeFileInStorageFullPath(Context ctx, String filePath, byte[] data) {
		// Unlike writeFileInStorage, there is no retry after an exception: both branches target
		// the same absolute path, and errors are dropped silently.
		try {
			if (isExternalStorageWritable()) {
				writeFileInExternalStorageFullPath(ctx, filePath, data);
			} else {
				writeFileFullPath(ctx, filePath, data);
			}
		} catch (Exception e) {

		}
	}

	private static boolean isExternalStorageWritable() {
		// The probe uses the context stored in MySoftDataManager. If that context is null, the
		// method reports false and callers take the internal-storage branch.
		Context context = MySoftDataManager.getInstance().getContext();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) && context != null && context.getExternalFilesDir(null) != null) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	private static boolean isExternalStorageReadable() {
		Context context = MySoftDataManager.getInstance().getContext();
		String state = Environment.getExternalStorageState();
		// Read-only mounts also count as readable, so reads can go to external storage while
		// writes in the same state go to internal storage.
		if ((Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) && context != null
				&& context.getExternalFilesDir(null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 获取外部存储卡路径，不存在返回空字符串
	 * 
	 * @param context
	 * @return
	 */
	public static String getExternalStoragePath(Context context) {
		// Returns the app-specific external files directory, not the card root. Both failure
		// branches return StringUtils.BLANK_STRING.
		if (isExternalStorageReadable()) {
			File file = context.getExternalFilesDir(null);
			if (file != null) {
				return file.toString();
			} else {
				return StringUtils.BLANK_STRING;
			}

		} else {
			return StringUtils.BLANK_STRING;
		}
	}

	/**
	 * 获取文件存储路径，外部存储卡
	 * 
	 * @param context
	 * @return
	 */
	public static String getStoragePath(Context context) {
		String path = getExternalStoragePath(context);
		// Internal storage is used only when the external path is empty and the probe also fails.
		// If the probe passes but the given context still yields no directory, path stays empty.
		if (TextUtils.isEmpty(path) && !isExternalStorageReadable()) {
			path = getInternalStoragePath(context);
		}
		LogUtil.i(TAG, "StoragePath=" + path);
		return StringUtils.getNoneNullString(path);
	}

	/**
	 * 获取内部存储路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getInternalStoragePath(Context context) {
		// /data/data/packagename/files/
		return context.getFilesDir().toString();
	}

	/**
	 * 检测文件是否存在
	 * 
	 * @param strFile
	 * @return
	 */
	public static boolean isFileExists(String strFile) {
		File f = new File(strFile);
		// Directories return false even though they exist.
		if (f.exists() && !f.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * 只需判断是否存在文件，存在则返回第一个文件的路径，否则返回空字符串
	 * 
	 * @param sfolderName
	 * @return
	 */
	public static String haveFileInDirectory(String sfolderName) {
		// Only the top level is scanned: subdirectories are skipped, not searched. "First" means
		// first in listFiles order.
		File f = new File(sfolderName);
		if (f.exists() && f.isDirectory()) {
			File[] listFiles = f.listFiles();
			if (null != listFiles && listFiles.length > 0) {
				for (int i = 0; i < listFiles.length; i++) {
					File file = listFiles[i];
					if (null != file && file.isFile()) {
						return file.getAbsolutePath();
					}
				}
			}
		}
		return "";
	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file) {
		// Returns true whenever no exception is raised, even if a delete call returns false; null
		// or missing input also counts as success. Children are removed first because File.delete
		// fails on a non-empty directory.
		try {
			if (null != file) {
				if (file.exists()) {
					if (file.isDirectory()) {
						LogUtil.i(TAG, "deleteFile  " + "正在删除文件夹：" + file.getPath());
						// 如果下面还有文件或文件夹
						File files[] = file.listFiles();
						// If listFiles returns null for an unlistable directory, reading
						// files.length throws inside the try and the method returns false.
						if (files.length >= 1) {
							LogUtil.i(TAG, "deleteFile  " + "文件夹" + " 包含" + files.length + "个File");
							for (int i = 0; i < files.length; i++) {
								deleteFile(files[i]);
							}
						}
						boolean success = file.delete();
						LogUtil.i(TAG, "deleteFile  " + "删除文件夹(" + file.getPath() + ")：" + success);
					} else {
						LogUtil.i(TAG, "deleteFile  " + "正在删除文件：" + file.getPath());
						boolean success = file.delete();
						LogUtil.i(TAG, "deleteFile  " + "删除文件(" + file.getPath() + ")：" + success);
					}
					return true;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unzip Files
	 * 
	 * @param zipFilePath
	 * @param destDirectory
	 * @throws IOException
	 */
	public static void unZipFiles(String zipFilePath, String destDirectory) throws IOException {
		unZipFiles(new File(zipFilePath), destDirectory);
	}

	/**
	 * Unzip Files
	 * 
	 * @param sourceZip
	 * @param destDirectory
	 * @throws IOException
	 */
	public static void unZipFiles(File sourceZip, String destDirectory) throws IOException {
		// Each entry name is appended directly to destDirectory, so destDirectory must end with a
		// separator. For example, "/x/out/" plus "a/b.txt" gives "/x/out/a/b.txt", while "/x/out"
		// would give "/x/outa/b.txt", which fails the containment check and stops extraction.
		File destDir = new File(destDirectory);
		if (!destDir.exists())
			destDir.mkdirs();
		// The canonical form resolves ".." and symbolic links, giving the base for the containment
		// test applied to each entry.
		String destCanonicalPath = destDir.getCanonicalPath();
		ZipFile zip = new ZipFile(sourceZip);
		try {
		Enumeration<?> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String zipEntryName = entry.getName();
			InputStream in = zip.getInputStream(entry);
			LogUtil.i(TAG, "zipEntryName=" + zipEntryName);
			// 如果解压包含../这样的数据类型,直接跳出
			if (zipEntryName.contains("../")) {
				return;
			}
			// In the joined path, asterisks become "/" and backslashes are removed before the path
			// is checked and used.
			String outPath = (destDirectory + zipEntryName).replaceAll("\\*", "/").replaceAll("\\\\", "");
			LogUtil.i(TAG, "outPath=" + outPath);
			// 解压路径必须位于目标目录内
			String outCanonicalPath = new File(outPath).getCanonicalPath();
			// The output must equal the destination or lie below it. Comparing against
			// destCanonicalPath plus the separator keeps a sibling such as "/x/outside" from
			// passing as a child of "/x/out". On failure, extraction ends as above.
			if (!outCanonicalPath.equals(destCanonicalPath) && !outCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
				in.close();
				return;
			}
			// The parent directory is the text before the last '/'. For a directory entry such as
			// "a/", this is the directory itself, so it is created here and then skipped by the
			// isDirectory test.
			File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
			LogUtil.i(TAG, "file=" + file.getPath());
			if (!file.exists()) {
				file.mkdirs();
			}
			// 判断文件全路径是否为文件夹
			if (new File(outPath).isDirectory()) {
				continue;
			}
			OutputStream out = new FileOutputStream(outPath);
			byte[] buf1 = new byte[1024];
			int len;
			try {
				// Read errors during the copy are ignored, so a partially written file is kept and
				// the loop moves on to the next entry.
				while ((len = (in.read(buf1))) > 0) {
					out.write(buf1, 0, len);
				}
			} catch (IOException e) {
			}
			in.close();
			out.close();
		}
		} finally {
			zip.close();
		}
	}

	/**
	 * 检测是否为文件类型，不是文件夹类型
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean isFile(String filePath) {
		// Null gives false; otherwise the result is true only for an existing regular file.
		if (null != filePath) {
			File f = new File(filePath);
			return f.isFile();
		}
		return false;
	}

	/**
	 * 检测文件夹是否存在，不存在则新建文件夹
	 * 
	 * @param directory
	 * @return
	 */
	public static void checkDirectory(File directory) {
		// A non-directory already at the path is deleted and replaced by a directory. A
		// RuntimeException signals that mkdirs failed.
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				directory.delete();
				if (!directory.mkdirs()) {
					throw new RuntimeException("create file(" + directory + ") fail.");
				}
			}
		} else {
			if (!directory.mkdirs()) {
				throw new RuntimeException("create file(" + directory + ") fail.");
			}
		}
	}

	/**
	 * 获取文件md5值
	 * 
	 * @param file
	 * @return 如果文件存在则返回文件的md5值，否则返回null
	 */
	public static String getFileMD5(File file) {
		// Directories and missing files return null without hashing, and any read error also
		// returns null.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		// BigInteger drops leading zero bytes, so "%032x" pads the result back to the full 32 hex
		// digits of a 16-byte MD5 digest.
		return String.format("%032x", bigInt);
	}

	/**
	 * 取得文件大小
	 * 
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static long getFileSizes(File f) throws Exception {
		// The size is taken from available() on a freshly opened stream. A missing file is created
		// empty as a side effect, and 0 is returned.
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			try {
				size = fis.available();
			} finally {
				fis.close();
			}
		} else {
			f.createNewFile();
		}
		return size;
	}

	/**
	 * 取得文件夹大小
	 * 
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static long getFileSize(File f) throws Exception {
		// Recursively sums the lengths of all regular files under f; directory entries add nothing
		// themselves. f must be a listable directory, because a null listFiles result makes
		// flist.length throw.
		long size = 0;
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return
	 */
	public static String FormatFileSize(long fileS, String pattern) {
		DecimalFormat df = new DecimalFormat(pattern);
		String fileSizeString = "";
		// Values below 1 MiB are always shown in KB. For example, 1536 bytes with "#" gives 1.5,
		// which DecimalFormat's default half-even rounding turns into "2KB". From 1 MiB up to 1
		// GiB the unit is "M", and above that "G".
		if (fileS < 1024 * 1024) {
			fileSizeString = df.format(fileS / (double) 1024) + "KB";
		} else if (fileS < 1024 * 1024 * 1024) {
			fileSizeString = df.format(fileS / (double) (1024 * 1024)) + "M";
		} else {
			fileSizeString = df.format(fileS / (double) (1024 * 1024 * 1024)) + "G";
		}
		// Patterns such as "#.00" render 0.5 as ".50", so a leading zero is added to produce
		// "0.50".
		if (fileSizeString.startsWith(".")) {
			fileSizeString = "0" + fileSizeString;
		}
		return fileSizeString;
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return
	 */
	public static String FormatFileSize(long fileS) {
		return FormatFileSize(fileS, "#");
	}

	/**
	 * 把fileS按照pattern格式转化成以M为单位
	 * 
	 * @param fileS
	 * @param pattern
	 * @return
	 */
	public static String FormatByteToM(long fileS, String pattern) {
		// A null or empty pattern falls back to two decimals. For example, 524288 bytes is 0.5
		// MiB, formatted as ".50" and then prefixed to give "0.50M".
		if (TextUtils.isEmpty(pattern)) {
			pattern = "#.00";
		}
		DecimalFormat df = new DecimalFormat(pattern);
		String fileSizeString = df.format(fileS / (double) (1024 * 1024)) + "M";
		if (fileSizeString.startsWith(".")) {
			fileSizeString = "0" + fileSizeString;
		}
		return fileSizeString;
	}

	/**
	 * 递归求取目录文件个数
	 * 
	 * @param f
	 * @return
	 */
	public static long getlist(File f) {
		// Counts files, not directories. Each directory is counted once in flist.length, its own
		// count is added, and 1 is taken back. For example, a.txt plus sub/ holding two files
		// gives 2 + 2 - 1 = 3.
		long size = 0;
		File flist[] = f.listFiles();
		size = flist.length;
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getlist(flist[i]);
				size--;
			}
		}
		return size;
	}

	/**
	 * 拷贝单个文件到指定目录文件，没有目标文件会新建文件
	 * 
	 * @param sourceFile
	 * @param targetFile
	 * @return
	 */
	public static boolean copyFile(File sourceFile, File targetFile) {
		// Returns false for a null, missing, non-file or unreadable source, a null target, or any
		// I/O failure. The finally block closes whichever streams were opened when the copy throws
		// part way.
		if (null != sourceFile && sourceFile.exists()) {
			if (!sourceFile.isFile()) {
				return false;
			}
			if (!sourceFile.canRead()) {
				return false;
			}
			if (null == targetFile) {
				return false;
			}
			// 目标文件所在的目录必须存在
			if (!targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}
			// 目标文件存在
			if (targetFile.exists()) {
				// An existing target is deleted before copying, and the parent directory is
				// created first so the FileOutputStream can open.
				targetFile.delete();
			}

			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(sourceFile);
				// 如果文件不存在会新建
				fos = new FileOutputStream(targetFile);
				byte[] readByte = new byte[1024];
				int readLen = 0;
				// 文件存在时
				while ((readLen = fis.read(readByte)) > 0) {
					fos.write(readByte, 0, readLen);
				}
				fis.close();
				fos.close();
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
			return true;
		} else { // 源文件
			return false;
		}
	}

	/**
	 * 释放资源
	 * 
	 * @param assetPath
	 *            递归扫描的文件或文件夹
	 */
	public static void releaseAssets(String assetPath) {
		// 存储到的文件夹
		String storagePath = getStoragePath(MySoftDataManager.getInstance().getContext());
		// An empty or "/" assetPath means the asset root, represented by "". A trailing slash is
		// stripped so the joined paths below don't contain "//".
		if (!TextUtils.isEmpty(assetPath) && !assetPath.equals("/")) {
			if (assetPath.endsWith("/")) {
				assetPath = assetPath.substring(0, assetPath.length() - 1);
			}
		} else {
			assetPath = "";
		}
		AssetManager assets = MySoftDataManager.getInstance().getContext().getAssets();
		try {
			String[] names = assets.list(assetPath);
			// AssetManager.list returns an empty array for a file path, and that is how a file is
			// told apart from a folder. The file is copied to the same relative path under
			// getStoragePath; for example, "testin/a.png" goes to storagePath + "/testin/a.png".
			if (names.length <= 0) {// assetPath是文件
				String fullPath = storagePath + "/" + assetPath;
				File tmp = new File(fullPath).getParentFile();
				if (!tmp.exists()) {
					tmp.mkdirs();
				}
				InputStream is = assets.open(assetPath);
				FileOutputStream fos = new FileOutputStream(fullPath);
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
																// buffer字节
					fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
				}
				fos.close();// 关闭输出流
				is.close();// 关闭输入流
			} else {// assetPath是文件夹 获取该文件夹下的所有子文件
				for (String name : names) {
					// Each child is listed again. A non-empty listing means a folder, and the
					// method recurses; anything else is opened and copied as a file.
					String subAssetPath = TextUtils.isEmpty(assetPath) ? name : (assetPath + "/" + name);
					String[] subNames = assets.list(subAssetPath);
					if (!TextUtils.isEmpty(subAssetPath) && subNames.length > 0) {// 判断是文件夹
						releaseAssets(subAssetPath);
					} else {// 文件
						String fullPath = storagePath + "/" + subAssetPath;
						File tmp = new File(fullPath).getParentFile();
						if (!tmp.exists()) {
							tmp.mkdirs();
						}
						InputStream is = assets.open(subAssetPath);
						FileOutputStream fos = new FileOutputStream(fullPath);
						byte[] buffer = new byte[1024];
						int byteCount = 0;
						while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
																		// buffer字节
							fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
						}
						fos.close();// 关闭输出流
						is.close();// 关闭输入流
					}
				}
			}
		} catch (Exception e) {
			// The first failure ends the whole copy with only a stack trace, and files copied
			// before it remain.
			e.printStackTrace();
		}

	}

	/**
	 * testin 获取资源 拷贝assets/testin目录下的资源到文件目录下
	 */
	public static void releaseAssetsForTestin() {

		// Runs only when Constants.userMode is the TESTIN mode.
		if (Constants.userMode != Constants.USER_MODE.TESTIN) {
			return;
		}
		// A single-thread pool runs the copy off the caller's thread. Calling shutdown right after
		// execute lets that task finish, after which the worker thread ends.
		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(1);
		fixedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				releaseAssets("testin");

			}
		});
		fixedThreadPool.shutdown();
	}

	/**
	 * 直接把截图保存到相册，并返回所在文件路径
	 * 
	 * @param context
	 * @param bitmap
	 *            传null不做任何操作
	 * @param title
	 * @param needRecycle
	 *            是否回收标识
	 * @return 文件路径
	 */
	public static String writeBitmapToAlbum(Context context, Bitmap bitmap, String title, boolean needRecycle) {
		String strUrl = "";
		if (null != bitmap) {
			// insertImage returns the stored image's content URI as a string. If it fails,
			// getFilePathFromContentUri catches the resulting error and strUrl stays empty.
			String strImageName = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, "");
			strUrl = getFilePathFromContentUri(strImageName, context.getContentResolver());
			// The bitmap is recycled only after insertImage has used it; when needRecycle is true,
			// the caller must not draw it afterwards.
			if (needRecycle && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		// Only a resolved file path is passed to MediaScanner.scanFile. With a null bitmap or an
		// unresolved URI, "" is returned.
		if (!TextUtils.isEmpty(strUrl)) {
			MediaScanner scanner = new MediaScanner(context);
			File[] files = new File[] { new File(strUrl) };
			scanner.scanFile(files, null);
		}
		return strUrl;
	}

	/**
	 * 同步文件到相册
	 * 
	 * @param context
	 */
	public static String syncToAlbum(Context context, String strFilePath) {
		// An empty path skips the scan, and the input is returned unchanged either way.
		if (!TextUtils.isEmpty(strFilePath)) {
			MediaScanner scanner = new MediaScanner(context);
			File[] files = new File[] { new File(strFilePath) };
			scanner.scanFile(files, null);
		}
		return strFilePath;
	}

	/**
	 * Reads the MediaStore DATA column from the first row for the given content URI string. Any
	 * failure, including a null string or a null cursor, yields "".
	 */
	private static String getFilePathFromContentUri(String selectedVideoUri, ContentResolver contentResolver) {
		String filePath = "";
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Uri vUri = Uri.parse(selectedVideoUri);
			Cursor cursor = contentResolver.query(vUri, filePathColumn, null, null, null);
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			} finally {
				cursor.close();
			}
		} catch (Throwable e) {
		}
		return filePath;
	}

	/**
	 * 导出databases数据
	 * 
	 * @param activity
	 */
	public static void exportDatabases(final Activity activity) {
		String externalStoragePath = getExternalStoragePath(activity);
		// /data/data/packagename/files/
		String internalStoragePath = getInternalStoragePath(activity);
		LogUtil.i(TAG, "externalStoragePath:" + externalStoragePath);
		LogUtil.i(TAG, "internalStoragePath:" + internalStoragePath);
		// The databases directory sits beside the files directory, so the parent of getFilesDir
		// plus "databases" is the folder that gets zipped.
		final String databasePath = new File(internalStoragePath).getParentFile().getAbsolutePath() + File.separator + "databases";
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		// The archive name carries a per-second timestamp, and an existing file with the same name
		// is deleted before zipping.
		final String zipPath = externalStoragePath + File.separator + "database-" + format.format(date) + ".zip";
		LogUtil.i(TAG, "databasePath:" + databasePath);
		// databasePath is never empty here, so the export depends on getExternalStoragePath having
		// found an external files directory.
		if (!TextUtils.isEmpty(databasePath) && !TextUtils.isEmpty(externalStoragePath)) {
			// Zipping runs on a new thread. The share intent is built and started back on the UI
			// thread through runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					File file = new File(zipPath);
					if (file.isFile() && file.exists()) {
						file.delete();
					}
					ZipUtil.zipDir(databasePath, zipPath);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_SEND);
							Uri uri = FileUriUtil.getUriForFile(activity, new File(zipPath));
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.setType("*/*");
							// Permission on the shared uri is granted through FileUriUtil only
							// when a uri was produced.
							if (uri != null) {
								FileUriUtil.grantUriPermission(activity, uri, intent);
							}
							boolean installedQQ = false;
							PackageManager pm = activity.getPackageManager();
							List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
							// The first resolving activity whose lower-cased package name contains
							// "qq" becomes the explicit target and gets the subject and text
							// extras. If none matches, the user only sees a toast.
							if (!resInfo.isEmpty()) {
								for (ResolveInfo info : resInfo) {
									if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains("qq")) {
										installedQQ = true;
										intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.plugin_export_offline_data));
										intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.plugin_export_offline_data_to_look));
										intent.setPackage(info.activityInfo.packageName);
										break;
									}
								}
							}

							if (installedQQ) {
								Intent chooserIntent = Intent.createChooser(intent, activity.getString(R.string.plugin_export_offline_data));
								// The chooser is started with request code 100.
								activity.startActivityForResult(chooserIntent, 100);
							} else {
								Toast.makeText(activity, activity.getString(R.string.plugin_please_install_qq), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * 判断文件是不是gif图片
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isGifFile(File file) {
		// Returns true only when the first four bytes and the last byte match the fixed values
		// below. Any exception, including a missing file, gives false.
		boolean isGifFile = false;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			int[] haeds;
			int endR;
			try {
				haeds = new int[] { fileInputStream.read(), fileInputStream.read(), fileInputStream.read(), fileInputStream.read() };
				// After four reads, available() minus one bytes are skipped, so the next read
				// returns the file's final byte.
				fileInputStream.skip(fileInputStream.available() - 1);
				endR = fileInputStream.read(); // gif文件终止标示
			} finally {
				fileInputStream.close();
			}
			if (haeds[0] == 0x47 && haeds[1] == 0x49 && haeds[2] == 0x46 && haeds[3] == 0x38 && endR == 0x3b) {
				isGifFile = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isGifFile;
	}

	/**
	 * 检测图片地址是否在磁盘存在，相应文件不存在返回false
	 * 
	 * @param strUrl
	 * @return
	 */
	public static boolean isFileCachedInDisk(String strUrl) {
		// A URL that StringUtils.isNull rejects gives false. Otherwise the image loader's disk
		// cache maps the URL to a file, which counts only if it exists and is non-empty.
		if (StringUtils.isNull(strUrl)) {
			return false;
		}
		File file = MyApplication.getInstance().imageLoader.getDiskCache().get(strUrl);
		if (null != file && file.exists() && file.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据strUrl获取文件地址，不存在返回空
	 * 
	 * @param strUrl
	 * @return
	 */
	public static String getPathByUrl(String strUrl) {
		// Performs the same disk-cache lookup as isFileCachedInDisk but returns the cached file's
		// path, or "" when none qualifies.
		if (StringUtils.isNull(strUrl)) {
			return "";
		}
		String strPath = "";
		File file = MyApplication.getInstance().imageLoader.getDiskCache().get(strUrl);
		if (null != file && file.exists() && file.length() > 0) {
			strPath = file.getPath();
		}
		return strPath;
	}
}
