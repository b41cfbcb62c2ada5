/*
 * Uploads locally stored analytics events to the server in batches of 50 on the IntentService
 * worker thread. onHandleIntent reads every stored EventEntityV2. If the table is empty or there
 * is no network, it only clears AnalysisUtil's shared uploading flag. Otherwise it waits five
 * seconds, sets the flag and runs uploadInBatches. A batch is deleted locally only after the
 * server accepts it, and the flag is cleared once the list runs out or a batch fails.
 */
package com.zalrevio.mobileplatform.analysis;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.db.entity.EventEntityV2;
import com.zalrevio.util.ListUtil;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计上传服务
 */

public class AnalysisService extends IntentService {

    /**
     * 每批上传的事件数量
     */
    private final int SINGLE_TASK_COUNT = 50;

    public AnalysisService() {
        super("AnalysisService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(getClass(), "onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.i(getClass(), "onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(getClass(), "onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.i(getClass(), "onHandleIntent");
        List<EventEntityV2> list = Select.from(EventEntityV2.class).list();
        if (ListUtil.isEmpty(list) || NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {//数据为空或者没网络
            AnalysisUtil.getInstance().setUploading(false);
        } else {
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }
            AnalysisUtil.getInstance().setUploading(true);
            // Uploading runs on its own thread (no Looper, so NewHttpUtil posts synchronously); the
            // worker waits for it, so queued intents run one after another and read only what is left.
            Thread upload = new Thread(() -> uploadInBatches(list));
            upload.start();
            try {
                upload.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Each call either sends a short list (under 50) in one go, or sends the first 50, deletes
     * them, removes them from the list, sleeps five seconds and recurses on the rest. Example: 120
     * events go out as 50, then 50, then a final 20. With exactly 50, the recursion gets an empty
     * list and only clears the flag. A failed batch ends the chain, and it and all later events
     * stay stored for the next run.
     */
    private void uploadInBatches(List<EventEntityV2> list) {
        if (ListUtil.isEmpty(list)) {
            AnalysisUtil.getInstance().setUploading(false);
            return;
        }
        // On this path the flag is cleared whether or not the upload succeeded.
        if (list.size() < SINGLE_TASK_COUNT) {
            if (WzsAnalysisHttpService.uploadEvents(list)) {
                for (EventEntityV2 e : list) {
                    if (e != null) {
                        e.delete();
                    }
                }
            }
            AnalysisUtil.getInstance().setUploading(false);
            return;
        }
        //一次性只上传指定的数量，剩下的在下个循环里继续上传
        List<EventEntityV2> subList = new ArrayList<>();
        for (int i = 0; i < SINGLE_TASK_COUNT; i++) {
            subList.add(list.get(i));
        }
        if (WzsAnalysisHttpService.uploadEvents(subList)) {
            for (EventEntityV2 e : subList) {
                if (e != null) {
                    e.delete();
                }
            }
            list.removeAll(subList);
            //暂停5秒
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }
            uploadInBatches(list);
        } else {
            AnalysisUtil.getInstance().setUploading(false);
        }
    }
}
