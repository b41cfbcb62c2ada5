/*
 * Demo screen that exercises an HTTP request framework with action (GET and POST), upload and
 * download requests. onCreate runs the framework's global setup, creates a main-thread Handler and
 * binds the buttons. Each request builder attaches this activity as listener, the triggering
 * Button as request data and the Handler, then disables the button and hands the request to
 * HttpConnector. The callbacks onHttpBegin, onProgress and onHttpFinish identify the request or
 * response by its type. They take the Button back from getData, use it to show progress, re-enable
 * it and restore its label. getAppStorageDir picks a writable base directory for downloads.
 */
package com.pingan.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.bitmapfun.util.PAImageFetcher;
import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.action.HttpActionRequest;
import com.pingan.frame.http.action.HttpActionResponse;
import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.http.bitmap.HttpBitmapResponse;
import com.pingan.frame.http.download.HttpDownloadRequest;
import com.pingan.frame.http.download.HttpDownloadResponse;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.http.upload.HttpUploadContinueRequest;
import com.pingan.frame.http.upload.HttpUploadRequest;
import com.pingan.frame.http.upload.HttpUploadResponse;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.PAHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, HttpProgressListener {

    private String TAG = "MainActivity";
    private Button mBtnUpload;
    private Button mBtnDownload;
    private Button mBtnBitmap;
    private Button mBtnAction;
    private ImageView imageview;
    private Handler mHandler;

    private EditText mEditText;
    private EditText mEditText1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        HttpConnector.init(null);//全局设置
        PAImageFetcher.init(this, null);
        FileUtil.initTempRootPath(this);
        // Created on the main thread, so it is bound to the main looper; every request is given
        // this Handler through setHandler.
        mHandler = new Handler();
        initView();
    }

    private void initView() {
        mBtnUpload = (Button) findViewById(R.id.btn_http_upload);
        mBtnDownload = (Button) findViewById(R.id.btn_http_download);
        mBtnAction = (Button) findViewById(R.id.btn_http_action);
        mBtnBitmap = (Button) findViewById(R.id.btn_http_bitmap);
        imageview = (ImageView) findViewById(R.id.img_view);
        mEditText = (EditText) findViewById(R.id.edittext);
        mEditText1 = (EditText) findViewById(R.id.edittext1);
        mBtnUpload.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);
        mBtnAction.setOnClickListener(this);
        mBtnBitmap.setOnClickListener(this);
    }

    //get
    private void requestHttpActionByGet() {
        HttpActionRequest httpActionRequest = new HttpActionRequest("http://zhidao.baidu.com/search", "GET");
        // Query parameters go in a HashMap, so their order in the final URL is not guaranteed.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("lm", "0");
        param.put("rn", "10");
        param.put("pn", "0");
        param.put("fr", "search");
        param.put("ie", "gbk");
        param.put("word", "action demo");
        httpActionRequest.setParamData(param);
        httpActionRequest.setHttpListener(this);
        // The button rides along as the request's data. onProgress and onHttpFinish cast getData()
        // to Button, so any request sent with this activity as listener must carry a Button here.
        httpActionRequest.setData(mBtnAction);
        httpActionRequest.setHandler(mHandler);
        // Disabled until onHttpFinish re-enables it, which stops a second request being sent while
        // the first is in flight.
        mBtnAction.setEnabled(false);
        HttpConnector.sendHttpRequest(httpActionRequest);
    }

    //post
    private void requestHttpActionByPost() {
        try {
            // JSONObject.put is declared to throw JSONException. If it does, the request is never
            // sent and, because the exception comes before setEnabled(false), the button stays
            // enabled.
            HttpActionRequest httpActionRequest = new HttpActionRequest("http://203.0.113.10:8080/mtp-web/p1/op_query_public_key.htm", "POST");
            final JSONObject json = new JSONObject();
            json.put("operationType", "OP_QUERY_PUBLIC_KEY");
            json.put("sessionId", "");
            json.put("clientId", "deviceAndroid");
            httpActionRequest.setParamData(json);
            HashMap<String, Object> header = new HashMap<String, Object>();
            // The body is the JSON object from setParamData, and this header declares it as JSON
            // to the server.
            header.put("Content-Type", "application/json");
            httpActionRequest.setHeaderMap(header);
            httpActionRequest.setHttpListener(this);
            httpActionRequest.setData(mBtnAction);
            httpActionRequest.setHandler(mHandler);
            mBtnAction.setEnabled(false);
            HttpConnector.sendHttpRequest(httpActionRequest);
        } catch(JSONException e) {
            e.printStackTrace();
        }

    }

    private void requestHttpUpload() {
        String filePath = "/mnt/sdcard/bj_02.png";
        Log.i("demouser", "上传图片:" + filePath);
        // decodeFile returns null when the file is missing or cannot be decoded, and that null is
        // passed into the upload request unchanged.
        Bitmap uploadBitmap = BitmapFactory.decodeFile(filePath);
        HttpUploadRequest httpUploadRequest = new HttpUploadRequest(this, "/mnt/sdcard/demouser", uploadBitmap, "1", "1", null);
        httpUploadRequest.setHandler(mHandler);
        httpUploadRequest.setHttpListener(this);
        httpUploadRequest.setData(mBtnUpload);
        mBtnUpload.setEnabled(false);
        HttpConnector.sendHttpRequest(httpUploadRequest);
    }


    /**
     * 获取文件的byte数组
     */
    public static byte[] getBytes(String filePath) {
        // Stays null unless the whole file is read without error.
        byte[] buffer = null;
        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            // The file is copied in chunks of up to 1000 bytes; a 2500-byte file is read as 1000,
            // 1000 and 500 bytes before read returns -1.
            byte[] b = new byte[1000];
            int n;
            while((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the error paths too, where the close inside the try was
            // skipped.
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when the file is missing or reading fails, and an empty array for an empty
        // file.
        return buffer;
    }

    private void requestHttpDownload(Context ctx) {
        // The directory comes from this activity, not from ctx; ctx is only passed to the request.
        String storageDir = getAppStorageDir(this);
        HttpDownloadRequest httpDownloadRequest = new HttpDownloadRequest(ctx, "http://files.example/localredad2012070-3.jpg", storageDir, null);
        httpDownloadRequest.setHandler(mHandler);
        httpDownloadRequest.setHttpListener(this);
        httpDownloadRequest.setData(mBtnDownload);
        mBtnDownload.setEnabled(false);
        HttpConnector.sendHttpRequest(httpDownloadRequest);
    }

    private void requestHttpBitmap(Context ctx) {
    }

    private void responseUpload(HttpResponse response, Button btn) {
        // The cast to HttpUploadResponse is done only on success; on failure only a toast is
        // shown.
        if(response.getStateCode() == HttpResponse.STATE_SUCCESS) {
            HttpUploadResponse httpUploadResponse = (HttpUploadResponse) response;
            String downloadUrl = httpUploadResponse.getDownloadUrl();
            Toast.makeText(this, getString(R.string.http_upload_success) + "  生成下载地址为:" + downloadUrl, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.http_upload_faild, Toast.LENGTH_SHORT).show();
        }
        // Runs on both outcomes, replacing the progress text that onProgress wrote into the
        // button.
        btn.setText(R.string.http_upload);
    }

    private void responseAction(HttpResponse response, Button btn) {
        if(response.getStateCode() == HttpResponse.STATE_SUCCESS) {
            HttpActionResponse httpActionResponse = (HttpActionResponse) response;
            responseActionJson(httpActionResponse);
            Toast.makeText(this, R.string.http_action_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.http_action_faild, Toast.LENGTH_SHORT).show();
        }
        btn.setText(R.string.http_action);
    }

    private void responseActionJson(HttpActionResponse httpActionResponse) {
        // The cast assumes the action response was parsed into a JSONObject; responseActionXml
        // handles a PAHashMap result instead.
        JSONObject jsonObject = (JSONObject) httpActionResponse.getResponseData();
        Toast.makeText(MainActivity.this, "jsonObject:" + jsonObject.toString(), Toast.LENGTH_SHORT).show();
    }

    private void responseActionXml(HttpActionResponse httpActionResponse) {
        PAHashMap resultMap = (PAHashMap) httpActionResponse.getResponseData();
        Toast.makeText(MainActivity.this, "xmlMap:" + resultMap.toString(), Toast.LENGTH_SHORT).show();
    }

    private void responseBitmap(HttpResponse response, Button btn) {
        if(response.getStateCode() == HttpResponse.STATE_SUCCESS) {
            HttpBitmapResponse bitmapResponse = (HttpBitmapResponse) response;
            Bitmap bitmap = bitmapResponse.getBitmap();
            imageview.setImageBitmap(bitmap);
            String imagePath = bitmapResponse.getImageLocalPath();
            Toast.makeText(this, getString(R.string.http_bitmap_success) + "  图片保存在:" + imagePath, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.http_bitmap_faild, Toast.LENGTH_SHORT).show();
        }
        btn.setText(R.string.http_bitmap);
    }

    private void responseDownload(HttpResponse response, Button btn) {
        if(response.getStateCode() == HttpResponse.STATE_SUCCESS) {
            HttpDownloadResponse downloadResponse = (HttpDownloadResponse) response;
            String filePath = downloadResponse.getFilePath();
            Toast.makeText(this, getString(R.string.http_download_success) + "  文件保存在:" + filePath, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.http_download_faild, Toast.LENGTH_SHORT).show();
        }
        btn.setText(R.string.http_download);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onHttpBegin(HttpRequest request) {
        // Checks run in order and the first matching type wins; a request matching none of them
        // shows no toast.
        if(request instanceof HttpUploadContinueRequest) {
            Toast.makeText(this, "上传文件开始", Toast.LENGTH_SHORT).show();
        } else if(request instanceof HttpBitmapRequest) {
            Toast.makeText(this, "下载图片开始", Toast.LENGTH_SHORT).show();
        } else if(request instanceof HttpActionRequest) {
            Toast.makeText(this, "请求接口开始", Toast.LENGTH_SHORT).show();
        } else if(request instanceof HttpDownloadRequest) {
            Toast.makeText(this, "下载文件开始", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onHttpFinish(HttpResponse response) {
        HttpRequest request = response.getHttpRequest();
        // The button is re-enabled before dispatch, so it becomes usable again whether the request
        // succeeded or failed.
        Button btn = (Button) request.getData();
        btn.setEnabled(true);
        // Each handler shows a result toast and resets the button label; a response of any other
        // type only re-enables the button.
        if(response instanceof HttpUploadResponse) {
            responseUpload(response, btn);
        } else if(response instanceof HttpBitmapResponse) {
            responseBitmap(response, btn);
        } else if(response instanceof HttpActionResponse) {
            responseAction(response, btn);
        } else if(response instanceof HttpDownloadResponse) {
            responseDownload(response, btn);
        }
    }

    @Override
    public void onProgress(HttpRequest request, float progress, long finished, long total) {
        // The raw float is appended to the button text. Requests of types other than the three
        // checked, such as HttpActionRequest, leave the label unchanged.
        Button btn = (Button) request.getData();
        if(request instanceof HttpBitmapRequest) {
            btn.setText("图片下载进度:" + progress);
        } else if(request instanceof HttpDownloadRequest) {
            btn.setText("文件下载进度:" + progress);
        } else if(request instanceof HttpUploadContinueRequest) {
            btn.setText("文件上传进度:" + progress);
        }
    }

    /**
     * Tries three locations in order and always appends "/demo"; the directory is not created
     * here. For example, an app files directory of /storage/emulated/0/Android/data/pkg/files
     * yields /storage/emulated/0/Android/data/pkg/files/demo.
     */
    public String getAppStorageDir(Context context) {
        String storageDirectory = null;

        // getExternalFilesDir returns null when shared storage is unavailable, which triggers the
        // fallbacks.
        File externalDir = context.getExternalFilesDir(null);
        if(externalDir != null) {
            storageDirectory = externalDir.getAbsolutePath();
            AppLog.i(TAG, "项目存储路径采用系统给的路径地址  storageDirectory:" + storageDirectory);
            storageDirectory += "/demo";
            return storageDirectory;
        } else {
            String sdcardPath = Environment.getExternalStorageDirectory().toString();
            File file = new File(sdcardPath);
            // Falls back to a fixed folder plus the package name under the external storage root,
            // but only if that root is writable.
            if(file.canWrite()) {//判断目录是否可以写数据
                storageDirectory = sdcardPath + File.separator + "pingan" + File.separator + context.getApplicationInfo().packageName;
                AppLog.i(TAG, "项目存储路径采用sdcard的地址   storageDirectory:" + storageDirectory);
                storageDirectory += "/demo";
                return storageDirectory;
            } else {
                AppLog.e(TAG, "没有找到可用的存储路径  采用cachedir");
                // Last resort: the app's internal cache directory, which may be cleared by the
                // system.
                storageDirectory = context.getCacheDir().toString();
                storageDirectory += "/demo";
                return storageDirectory;
            }
        }
    }
}
