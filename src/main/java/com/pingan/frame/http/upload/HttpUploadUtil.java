/*
 * Helpers for the upload service: its host URLs, URL-safe base64 with padding, and arithmetic for
 * splitting a file into 4 MB blocks read in 20 KB chunks. The block methods take bytes read from
 * the file's start, the file length, the block index and the block count. Only the last block
 * (index + 1 == count) may be shorter than BLOCK_SIZE, and its bounds come from the file length.
 */
package com.pingan.frame.http.upload;

import android.util.Base64;

import com.pingan.frame.util.AppLog;

import java.io.RandomAccessFile;

public class HttpUploadUtil {

    private static final String TAG = "HttpUploadUtil";
	public static String UP_HOST = "https://up.qbox.me";
	/**
	 * HttpUploadRequest posts its multipart body to this endpoint.
	 */
	public static String UP_HOST_URL = UP_HOST+"/upload";
	public static int BLOCK_SIZE = 4*1024*1024; // Block 块的大小, bytes (4 MB)。
	public static int PUT_CHUNK_SIZE = 20*1024; // 每次 http 上传的 chunk 大小, bytes（ 20 KB)。
	public static final String REQEUST_HEADER_AUTHORIZTION = "Authorization"; // 请求的头
	
	/**
	 * Example: file of 10,000,000 bytes has 3 blocks; in block 0, 4,194,304 bytes read is an end,
	 * while the last block ends only when all 10,000,000 are read.
	 */
	public static boolean isBlockEnd(long hasReadBytes,long fileLength,int blockIndex,int blockCount) {
		if(blockIndex + 1 == blockCount) {
			return fileLength == hasReadBytes;
		}else {
			return hasReadBytes % BLOCK_SIZE == 0;
		}
	}
	
	/**
	 * 获取写入的字节数组
	 * @param file
	 * @param hasReadBytes 已经读取的字节数
	 * @param fileLength 文件总长度
	 * @param blockIndex 文件块的索引号
	 * @param blockCount 文件块的个数
	 * @return
	 * @throws Exception 
	 */
	public static byte[] nextChunk(RandomAccessFile file,long hasReadBytes,long fileLength,int blockIndex,int blockCount) throws Exception {
		// Returns null when the current block has no bytes left, and otherwise reads from the
		// absolute offset hasReadBytes.
		long uploadBlockLength = getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		int uploadChunkLength;
		if(uploadBlockLength <= 0) {
			return null;
		}else {
			file.seek(hasReadBytes);
			// The chunk is the smaller of 20 KB and the block remainder; e.g. 50,000 remaining
			// reads as 20,480, 20,480, then 9,040.
			uploadChunkLength = (int) (uploadBlockLength > PUT_CHUNK_SIZE ? PUT_CHUNK_SIZE : uploadBlockLength);
			byte[] uploadBytes = new byte[uploadChunkLength];
			int readBytes = file.read(uploadBytes, 0, uploadChunkLength);
			// A short read from the file is treated as a failure and thrown.
			if(readBytes != uploadChunkLength) {
				AppLog.e(TAG, "httpFrame  threadName:"+Thread.currentThread().getName()+" nextChunk  读取字节数失败  hasReadBytes:"+hasReadBytes+"  fileLength:"+fileLength+"  blockIndex:"+blockIndex+"  blockCount:"+blockCount);
				throw new Exception("nextChunk  读取字节数失败  hasReadBytes:"+hasReadBytes+"  fileLength:"+fileLength+"  blockIndex:"+blockIndex+"  blockCount:"+blockCount);
			}
			return uploadBytes;
		}
	}
	/**
	 * 获取Block剩余长度
	 * @param hasReadBytes 已经读取的字节长度
	 * @param fileLength 文件总长度
	 * @param blockIndex 文件块的索引号
	 * @param blockCount 文件块的个数
	 * @return
	 */
	private static long getBlockRemain(long hasReadBytes,long fileLength,int blockIndex,int blockCount) {
		if(blockIndex + 1 == blockCount) {
			return fileLength - hasReadBytes;
		}else {
			// The block's end is BLOCK_SIZE * (index + 1), computed in long so files over 2 GB do
			// not overflow; e.g. index 1 with 5,000,000 read leaves 8,388,608 - 5,000,000 =
			// 3,388,608.
			return (long) BLOCK_SIZE * (blockIndex + 1) - hasReadBytes;
		}
	}

	/**
	 * 获取当前块内已读取的字节偏移位置
	 */
	public static long getBlockOffset(long hasReadBytes,long fileLength,int blockIndex,int blockCount) {
		if(blockIndex + 1 == blockCount) {
			// The last block's size is fileLength - BLOCK_SIZE * index; e.g. 10,000,000 bytes,
			// index 2, 9,000,000 read: 1,611,392 - 1,000,000 = offset 611,392.
			return fileLength - (long) BLOCK_SIZE * blockIndex - getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		}else {
			return BLOCK_SIZE - getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		}
	}
	/**
	 * 获取块的个数
	 * @param fileLength
	 * @return
	 */
	public static int getBlockCount(long fileLength) {
		// Ceiling division: 10,000,000 bytes gives 2 full blocks plus 1 = 3, and 0 bytes gives 0.
		int blockCount = (int) (fileLength / BLOCK_SIZE);
		return (fileLength % BLOCK_SIZE) > 0 ? (blockCount + 1) : blockCount;
	}
	/**
	 * 获取块的大小(单位bytes)
	 * @param hasReadBytes
	 * @param fileLength
	 * @param blockIndex
	 * @param blockCount
	 * @return
	 */
	public static long makeBlockLength(long hasReadBytes,long fileLength,int blockIndex,int blockCount) {
		if(blockIndex + 1 == blockCount) {
			// This is the last block's full size only when hasReadBytes is at that block's start.
			return fileLength - hasReadBytes;
		}else {
			return BLOCK_SIZE;
		}
	}

	/**
	 * 合并验证数据
	 * @param checkSums
	 * @return
	 */
	public static byte[] getCheckSums(String[] checkSums){
		// Each decoded checksum fills a 20-byte slot at i * 20, so each must be at most 20 bytes;
		// a shorter one leaves zero bytes at the end of its slot.
		byte[] checkSumBytes = new byte[checkSums.length * 20];
		for(int i = 0;i<checkSums.length;i++){
			byte[] checkSum = HttpUploadUtil.urlsafeDecode(checkSums[i]);
			System.arraycopy(checkSum, 0, checkSumBytes, i * 20, checkSum.length);
		}
		return checkSumBytes;
	}
	public static String urlsafeEncodeString(byte[] bytes){
		return new String(urlsafeEncodeBytes(bytes));
	}
	public static String urlsafeEncode(String source){
		return new String(urlsafeEncodeBytes(source.getBytes()));
	}
	public static byte[] urlsafeEncodeBytes(byte[] source){

		// Input whose length is a multiple of 3 encodes with no padding; otherwise the output is
		// padded with '=' up to a multiple of 4, e.g. 6 characters become 8.
		if(source.length % 3 == 0){
			return Base64.encode(source, Base64.URL_SAFE | Base64.NO_WRAP);
		}else{
			source = Base64.encode(source, Base64.URL_SAFE | Base64.NO_WRAP);
			if(source.length%4 == 0){
				return source;
			}else{
				int left = 4 - source.length % 4;
				byte[] dest = new byte[source.length+left];
				System.arraycopy(source, 0, dest, 0, source.length);
				dest[source.length] = '=';
				if(left > 1){
					dest[source.length+1] = '=';
				}
				return dest;
			}
		}
	}
	public static byte[] urlsafeDecode(String source){
		return Base64.decode(source, Base64.URL_SAFE | Base64.NO_WRAP);
	}


}
