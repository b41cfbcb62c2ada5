/*
 * Keeps the current tenant's IM user profiles in a shared in-memory list held by
 * MySoftDataManager, backed by local database rows keyed by tenant id and IM user id. The fill
 * path starts with excludeNoPersonInfoData, which finds ids absent from the list, then
 * getNoPersonInfoDataFromServer and findImUserInfoFromServerAsynV2 fetch them.
 * syncDbAndMemoryImUserInfoListData then saves them through saveListToDB and, only on success,
 * reloads the list with findImUserCollectionFromDb, which can notify the UI. Every read or write
 * of the shared list synchronizes on the list itself, and readers search a copied snapshot. Most
 * work runs on new threads, so most callbacks arrive on worker threads.
 */
package com.zalrevio.mobileplatform.im.util;

import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.util.ListUtil;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class ImUserProviderUtil {


    /**
     * 通过服务器获取用户信息(V2版本)
     *
     * @param viewIds
     * @param imUserInfoListResultCallBack
     */
    public static void findImUserInfoFromServerAsynV2(final ArrayList<String> viewIds, final ImUserInfoListResultCallBack imUserInfoListResultCallBack) {
        // A null or empty id list reports null right away on the caller's thread; otherwise the
        // callback runs on the new thread with whatever the server call returns.
        if (!ListUtil.isEmpty(viewIds)) {
            //需要进行用户信息的请求
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ImUserInfo> result = ImHttpService.getImUserInfoSyncV2(viewIds);
                    if (null != imUserInfoListResultCallBack) {
                        imUserInfoListResultCallBack.onResult(result);
                    }
                }
            }).start();
        } else {
            if (null != imUserInfoListResultCallBack) {
                imUserInfoListResultCallBack.onResult(null);
            }
        }
    }

    /**
     * 从本地数据库中找出当前租户的用户集合数据并更新到内存中，
     * 需要时通知界面用户信息发生了变化
     *
     * @param context
     * @param isNotifyUI
     */
    public static void findImUserCollectionFromDb(final Context context, final boolean isNotifyUI) {
        // The tenant id is read once on the calling thread; without one nothing is loaded and the
        // UI is not notified.
        final String tenantId = (String) SpfUtil.getValue("tenant_id", "");
        if (!TextUtils.isEmpty(tenantId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<ImUserInfo> list = null;
                    // Query failures are ignored and leave list null, which keeps the current
                    // in-memory list.
                    try {
                        list = Select.from(ImUserInfo.class)
                                .where("TENANT_ID=?", new String[]{tenantId})
                                .list();
                    } catch (Exception e) {

                    }
                    // The list is replaced only when the query returned rows, so an empty result
                    // never clears users already in memory. clear and addAll run under the same
                    // lock, so readers never see a half-filled list.
                    if (!ListUtil.isEmpty(list)) {
                        synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
                            MySoftDataManager.getInstance().getTenantImUser().clear();
                            MySoftDataManager.getInstance().getTenantImUser().addAll(list);
                        }
                    }

                    // The UI is notified even when no rows were loaded.
                    if (isNotifyUI) {
                        //需要通知界面时，广播通知界面进行用户信息的更新
                        ImHelper.notifyImUserInfoChange(context);
                    }
                }
            }).start();
        }
    }

    /**
     * 存储指定集合数据到数据库中，便于后续的多个请求进行读写操作
     * 回调函数：完成回调函数
     *
     * @param imUserInfos
     * @param saveToDbCallBack
     */
    public static void saveListToDB(final ArrayList<ImUserInfo> imUserInfos, final SaveToDbCallBack saveToDbCallBack) {
        // The tenant id is captured before the thread starts and stamped on every saved row, so
        // rows belong to the tenant active at call time.
        final String tenantId = (String) SpfUtil.getValue("tenant_id", "");
        if (!ListUtil.isEmpty(imUserInfos)) {
            //有需要存储的数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ImUserInfo imUserInfo : imUserInfos) {
                        // Entries that are null or lack an IM user id are skipped. Deleting the
                        // matching row first keeps one row per tenant and user, so saving the same
                        // user twice replaces the row rather than duplicating it.
                        if (null != imUserInfo && !TextUtils.isEmpty(imUserInfo.imUserId)) {
                            //首先删除相同用户ID的记录，以免造成重复
                            ImUserInfo.deleteAll(ImUserInfo.class, "TENANT_ID=? AND IM_USER_ID=?", tenantId, imUserInfo.imUserId);

                            imUserInfo.tenantId = tenantId;
                            imUserInfo.save();
                        }
                    }

                    // Reports true once the loop ends, even if every entry was skipped; only an
                    // empty or null input reports false, and it does so on the caller's thread.
                    if (null != saveToDbCallBack) {
                        saveToDbCallBack.onResult(true);
                    }
                }
            }).start();
        } else {
            if (null != saveToDbCallBack) {
                saveToDbCallBack.onResult(false);
            }
        }
    }

    /**
     * 同步本地数据库信息与当前缓存信息
     *
     * @param imUserInfos
     * @param isNotifyUI
     */
    public static void syncDbAndMemoryImUserInfoListData(ArrayList<ImUserInfo> imUserInfos, final boolean isNotifyUI) {
        // The reload happens only after saving finishes, so the read sees the new rows; an empty
        // input saves nothing and triggers no reload.
        saveListToDB(imUserInfos, new SaveToDbCallBack() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    //存储到数据库之后，再次从数据库进行读取
                    ImUserProviderUtil.findImUserCollectionFromDb(MySoftDataManager.getInstance().getContext(), isNotifyUI);
                }
            }
        });
    }

    /**
     * 整理屏幕中可见的用户，根据ID将缺失信息的用户信息进行补充
     *
     * @param viewIds
     */
    public static void excludeNoPersonInfoData(final ArrayList<String> viewIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //将在当前记录中没有的用户信息筛选出来，准备进行服务器信息获取
                ArrayList<String> needQueryUserList = new ArrayList<>();

                // Example: ids ["a", "B"] with a cached user "b" yield needQueryUserList ["a"],
                // since the comparison ignores case.
                if (!ListUtil.isEmpty(viewIds)) {
                    for (int i = 0; i < viewIds.size(); i++) {
                        //检查用户信息是否在集合中存在
                        boolean isExist = false;

                        // The shared list is checked and copied again for each id, so users loaded
                        // while the loop runs count for later ids.
                        if (hasTenantImUser()) {
                            List<ImUserInfo> cacheList = new ArrayList<>();
                            synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
                                cacheList.addAll(MySoftDataManager.getInstance().getTenantImUser());
                            }

                            for (int j = 0; j < cacheList.size(); j++) {
                                if (StringUtils.getNoneNullString(viewIds.get(i)).equalsIgnoreCase(cacheList.get(j).imUserId)) {
                                    isExist = true;
                                   //存在用户信息，跳过
                                    break;
                                }
                            }
                        }

                        if (!isExist) {
                            //在用户集合中没有查询到用户信息，需要进行用户信息集合的查询
                            needQueryUserList.add(viewIds.get(i));
                        }
                    }
                }
                //检查用户信息完毕之后，需要进行服务器的用户信息查询，查询完成之后，继续进行查询完毕后的操作，直接刷新UI
                getNoPersonInfoDataFromServer(needQueryUserList);
            }
        }).start();
    }


    /**
     * 当屏幕上出现列表中没有的用户信息时，执行此处进行用户信息的定向查询
     * 查询结果将会存储到数据库以及内存中
     * 内存中存储的列表将会触发UI的重新变化
     * @param needQueryUserList
     */
    public static void getNoPersonInfoDataFromServer(final ArrayList<String> needQueryUserList) {
        //调用服务器接口，获取相关用户的补充信息
        if (!ListUtil.isEmpty(needQueryUserList)) {
            // An empty or null server result is dropped; a non-empty one is saved, reloaded into
            // memory and announced to the UI.
            findImUserInfoFromServerAsynV2(needQueryUserList, new ImUserProviderUtil.ImUserInfoListResultCallBack() {
                @Override
                public void onResult(ArrayList<ImUserInfo> imUserInfos) {
                    //保存查询到的新用户数据列表，同时用户进行界面的刷新
                    if (!ListUtil.isEmpty(imUserInfos)) {
                        syncDbAndMemoryImUserInfoListData(imUserInfos, true);
                    }
                }
            });
        }
    }

    /**
     * 从内存中查找单个用户信息，并通过回调返回结果
     * 若为当前登录用户，直接返回当前用户信息
     *
     * @param viewId
     * @param infoResultCallBack
     */
    public static void findSingleImUserInfoFromMemory(final String viewId, final ImUserInfoResultCallBack infoResultCallBack) {
        //在子线程内进行用户列表的查询，同时回调用户信息的结果
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Lookup order is the current user first, then the cached tenant list. No server
                // fetch happens on a miss, so an unknown id reports null with isMine false.
                ImUserInfo resultImUserInfo = null;
                boolean isMine = false;

                if (!TextUtils.isEmpty(viewId)) {
                    // A case-insensitive match against the logged-in user's IM id sets isMine and
                    // returns that user's object rather than a cache entry.
                    if (viewId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                        //当前用户为自己时，直接返回当前用户信息
                        isMine = true;

                        resultImUserInfo = ImHelper.getCurrentUser();
                    } else if (hasTenantImUser()) {
                        List<ImUserInfo> cacheList = new ArrayList<>();
                        synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
                            cacheList.addAll(MySoftDataManager.getInstance().getTenantImUser());
                        }

                        for (ImUserInfo imUserInfo : cacheList) {
                            if (null != imUserInfo && StringUtils.getNoneNullString(imUserInfo.imUserId).equalsIgnoreCase(viewId)) {
                                //直接从缓存集合中取得用户信息
                                resultImUserInfo = imUserInfo;
                                isMine = false;
                                break;
                            }
                        }
                    }
                }

                // Runs on the worker thread, so a callback that touches views must switch threads
                // itself.
                if (null != infoResultCallBack) {
                    //对用户信息进行回调
                    infoResultCallBack.onResult(resultImUserInfo, isMine);
                }
            }
        }).start();
    }

    /**
     * Checks emptiness under the list's lock; the list may change right after this returns, so
     * callers still copy it before use.
     */
    private static boolean hasTenantImUser() {
        synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
            return !ListUtil.isEmpty(MySoftDataManager.getInstance().getTenantImUser());
        }
    }

    /**
     * 单个用户信息查询结果回调
     */
    public interface ImUserInfoResultCallBack {
        void onResult(ImUserInfo imUserInfo, boolean isMine);
    }

    /**
     * 数据存储到数据库中的回调函数
     */
    public interface SaveToDbCallBack {
        void onResult(boolean isSuccess);
    }

    /**
     * 获取用户信息回调结果函数(单个列表)
     */
    public interface ImUserInfoListResultCallBack {
        void onResult(ArrayList<ImUserInfo> imUserInfos);
    }
}
