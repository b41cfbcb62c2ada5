/*
 * Uploads queued photo tasks in the background. Each time the IntentService runs, onHandleIntent
 * loads every stored UploadPhotoTask, uploads the tasks one by one, and deletes each task whose
 * upload returns true. Failed tasks stay stored for a later run.
 */
package com.zalrevio.mobileplatform.service;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.db.entity.UploadPhotoTask;
import com.zalrevio.util.ListUtil;
import com.orm.query.Select;

import java.util.List;

import org.apache.cordova.YzsCamera.FileUploadUtil;

public class UploadService extends IntentService {
    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(this.getClass(),"onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.i(this.getClass(),"onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(this.getClass(),"onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        LogUtil.i(this.getClass(),"onHandleIntent");

        try {
            // 逐个上传待处理的照片任务，上传成功后删除任务
            List<UploadPhotoTask> taskList = Select.from(UploadPhotoTask.class).list();
            if (!ListUtil.isEmpty(taskList)) {
                for (UploadPhotoTask task : taskList) {
                    // Waits 5 seconds before every task, so three tasks take at least 15 seconds
                    // beyond the uploads themselves.
                    Thread.sleep(5000);
                    // A per-task catch, so one failing upload is logged and the loop moves on to
                    // the next task.
                    try {
                        FileUploadUtil uploadUtil = new FileUploadUtil();
                        if (task != null) {
                            if (uploadUtil.uploadDataToAliYun(task.uploadType, task.appCode, task.filePath, task.objectKey,
                                    task.isOriginal, task.maxK)) {
                                task.delete();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.i(this.getClass(), "upload task failed: " + e);
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures of the query itself and an interrupted sleep; either one ends the
            // whole pass.
            LogUtil.i(this.getClass(), "onHandleIntent failed: " + e);
        }
    }
}
