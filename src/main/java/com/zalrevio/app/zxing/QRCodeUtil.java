/*
 * Encodes text into QR bitmaps, decodes bitmaps back into barcode results, and routes scanned
 * strings either to a web page or to a plain-text result screen. createQRImage and
 * decode2DCodeImage are independent of each other, and is2DCodeImage only reports whether decoding
 * succeeded. checkResultType drives QRCodeResultHandler's choice among handleUrl, handleLogin and
 * handleText. Every method is static and the class holds no state between calls.
 */
package com.zalrevio.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zalrevio.app.zxing.decoding.DecodeFormatManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 二维码生成工具类
 */
public class QRCodeUtil {

    /**
     * Only dark modules are set to this opaque black. Unset pixels stay 0, which is fully
     * transparent in ARGB_8888, so the result is black modules on a transparent background.
     */
    private static final int BLACK = 0xFF000000;

    /** * 生成二维码 * * @param text * 二维码内容 * @param widthAndHeight * 宽高（宽高相同），单位是像素 * @return返回二维码 */
    public static Bitmap createQRImage(String text, int widthAndHeight) {
    	Bitmap bmp=null;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Level H is the strongest error correction, so the code survives more damage but holds
        // less text at a given size.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);// 把边框设置为最小, 边框宽度 1
        try {
            // Encoding failures, such as empty text or content too long for the size at level H,
            // fall into the catch below and make the method return null.
            BitMatrix matrix = new MultiFormatWriter().encode(text, 
                    BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
            // Width and height are read back from the matrix, so the pixel array always matches
            // the matrix the writer actually produced.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Row-major index: with width 200, a module at x=5, y=2 lands at 2*200+5 =
                        // 405.
                        pixels[y * width + x] = BLACK;
                    }
                }
                
            }
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
          
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
        return bmp;
    }
    /**
     * 解析图片中的2D码
     * @param srcBitmap
     * @return
     */
    public static Result decode2DCodeImage(Bitmap srcBitmap) {
		Result resultCode = null;
		// A new reader is created on each call, so concurrent decodes share no reader state.
		final MultiFormatReader multiFormatReader = new MultiFormatReader();
		try {
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
	        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
	        // Restricts decoding to 1D barcodes, QR and Data Matrix, so other 2D formats are not
	        // tried.
	        decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
	        decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
	        decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
	        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			multiFormatReader.setHints(hints);

			int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			int[] pixels = new int[width * height];
			
			// Copies the whole bitmap row by row into ARGB ints, using a stride of width to match
			// the array layout.
			srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			 RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
			 BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source)); // 二值化
			 resultCode = multiFormatReader.decodeWithState(bitmap1);
		} catch (final Throwable e) {
			// Any Throwable yields null, including a not-found error when the image has no code
			// and an out-of-memory error on huge bitmaps. The reader is reset on both the failure
			// and the success path.
			multiFormatReader.reset();
			return null;
		}
		multiFormatReader.reset();
		return resultCode;
	}
    
    /**
     * 验证图片是否为二维码图片
     * @param srcBitmap
     * @return
     */
    public static boolean is2DCodeImage(Bitmap srcBitmap){
    	// This runs a full decode, so the check costs as much as decoding itself.
    	Result resultCode = decode2DCodeImage(srcBitmap);
    	return resultCode != null;
    }
    
    /**
     * Opens the link in the web page with sharing set to ShareType.ALL. The source is the stored
     * "name" value, or an empty string when none is stored.
     */
    public static void handleUrl(Activity ctx, final String result){
    	JumpParam param = new JumpParam(ctx, result);
		param.setShareType(ShareType.ALL.value());
		param.setSource((String)(SpfUtil.getValue("name", "")));
    	WebAppActivity.jumpToWebPage(param);
    }
    
    /**
     * Same as handleUrl, but no share type is set for login links.
     */
    public static void handleLogin(Activity ctx, final String result){
    	JumpParam param = new JumpParam(ctx, result);
		param.setSource((String)(SpfUtil.getValue("name", "")));
    	WebAppActivity.jumpToWebPage(param);
    }
    
    public static void handleText(Activity ctx, final String result){
    	Intent intent = new Intent();
		intent.setClass(ctx, QRScanResultActivity.class);
		intent.putExtra("result", result);
		// QRScanResultActivity reads only the "result" extra, so this flag is not consulted there.
		intent.putExtra("isURL", false);
		ctx.startActivity(intent);
    }

    public static QRCodeResultHandler.QRType checkResultType(String result){
    	if(result.startsWith("http://")
        		|| result.startsWith("https://")){
        	// The marker may appear anywhere in the string, including the query part, and a match
        	// takes precedence over URL.
        	if(result.contains("login.example/api/connect/confirm")){
        		return QRCodeResultHandler.QRType.LOGIN;
        	}else{
        		return QRCodeResultHandler.QRType.URL;
        	}
        }else{
        	return QRCodeResultHandler.QRType.TEXT;
        }
    }
}
