/*
 * Calls the V3 message endpoints of the server and turns their JSON into app state. Each request
 * method builds a body from NewHttpUtil.defaultPost, adds its own fields, AES-encrypts it with
 * MysoftAesCrypt and posts it with the access token as a request parameter. Each response callback
 * runs NewHttpUtil.preProcessResponse, then either hands the JSON to a parser or reports failure.
 * Results reach the UI as Handler messages whose codes are constants of WorkListV3Fragment,
 * MsgDetailListActivity and SetMsgAvoidDisturbActivity; the message list can go out as a broadcast
 * instead. Parsers fill the shared MySoftDataManager singleton or local databases, and some raw
 * responses are also written to per-user files.
 */
package com.zalrevio.mobileplatform.work.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.http.NewHttpUtil.BASE_RESPONSE;
import com.zalrevio.common.http.NewHttpUtil.HTTP_ERROR_TYPE;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.HistoryMessageUtil;
import com.zalrevio.db.MessageListDbUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;
import com.zalrevio.mobileplatform.service.PollingUtils;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity;
import com.zalrevio.mobileplatform.work.activity.SetMsgAvoidDisturbActivity;
import com.zalrevio.mobileplatform.work.entity.AppCustomMenu;
import com.zalrevio.mobileplatform.work.entity.BaseMsgEntity;
import com.zalrevio.mobileplatform.work.entity.LinkMsgEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.work.entity.OaMsgEntity;
import com.zalrevio.mobileplatform.work.entity.TextMsgEntity;
import com.zalrevio.mobileplatform.work.entity.TodoCenter;
import com.zalrevio.mobileplatform.work.fragment.WorkListV3Fragment;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.entity.IsAppType;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static. Shared results live in MySoftDataManager,
 * SpfUtil preferences, HistoryMessageUtil, MessageListDbUtil and files, so the order of calls
 * across screens matters more than any object here.
 */
public class MsgV3HttpService {

    /**
     * Log tag used by parseMessageDetail and by the failure log of getSingleMessageDetail.
     */
    private static final String TAG = "MsgV3HttpService";

    /**
     * Fetches the per-app message list. With a handler, results arrive as UPDATE_WORK_LIST_SUCCESS
     * or UPDATE_WORK_LIST_FAIL messages. With a null handler they go out through
     * MessageMergeUtil.sendMsgBroadcast as "257" (parsed) or "258" (failed), tagged with the APP
     * data source. The returned Boolean is whatever NewHttpUtil.post returns for starting the
     * request, not the outcome.
     */
    public static Boolean getMessageList(final Context context, final Handler handler) {
        // Taken once, before the request is sent. The same value is compared with getGlobalT1 in
        // the callback and passed on with every success or failure notice for this call.
        final long time = MessageMergeUtil.updateTime(MessageMergeUtil.DataSource.APP.value());
        RequestParams params = new RequestParams();
        // The token travels as a request parameter. The encrypted JSON body is a separate entity,
        // so the server receives both.
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        // The body is the bare defaultPost object with no extra fields. If encryption throws, the
        // empty catch leaves entity null and the post below still runs with it.
        try {
            String encryptStr = MysoftAesCrypt.encrypt(NewHttpUtil
                    .defaultPost().toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
        }
        // The full URL comes from Constant.getV3AddressURL plus this path, so every endpoint in
        // this class shares one base address.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-message-list"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        // A call counts as answered only with HTTP 200 and a body that
                        // StringUtils.isNull does not reject. Any other status or an empty body
                        // takes the failure branch.
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            //预处理，返回最终json对象
                            if (MessageMergeUtil.getGlobalT1() <= time) {
                                // Declared final because the file-writing thread below captures
                                // it.
                                final BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                                if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    // Parsing runs first, on the callback thread, so the list and
                                    // its notice are published before the cache file exists.
                                    // isFromCache is false here.
                                    parseMessageList(handler, response.jsonObject, false, time);
                                    // Writes the same JSON that was just parsed to
                                    // <wzs_user_id>/worklist/message.json on a plain background
                                    // thread. Nothing is notified when the write finishes, and an
                                    // encoding error is only printed.
                                    new Thread(() -> {
                                        String wzsID = (String) SpfUtil.getValue("wzs_user_id", "");
                                        try {
                                            FileUtil.writeFileInStorage(context, wzsID + "/worklist/message.json", response.jsonObject.toString().getBytes("utf-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }).start();
                                } else {
                                    // The server answered but preProcessResponse reported an
                                    // error. A handler gets the BASE_RESPONSE attached through
                                    // onFailed so it can read the error. Without a handler only
                                    // the "258" broadcast is sent.
                                    if (handler == null) {
                                        MessageMergeUtil.sendMsgBroadcast("258", MessageMergeUtil.DataSource.APP.value(), time);
                                    } else {
                                        onFailed(handler, WorkListV3Fragment.UPDATE_WORK_LIST_FAIL, response);
                                    }
                                }
                            }
                        } else {
                            // Non-200 status or empty body: same routing as a server error, but
                            // the handler gets an empty message with no response object.
                            if (handler == null) {
                                MessageMergeUtil.sendMsgBroadcast("258", MessageMergeUtil.DataSource.APP.value(), time);
                            } else {
                                handler.sendEmptyMessage(WorkListV3Fragment.UPDATE_WORK_LIST_FAIL);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        // Transport failure from the HTTP library: reported exactly like the
                        // non-200 case.
                        if (handler == null) {
                            MessageMergeUtil.sendMsgBroadcast("258", MessageMergeUtil.DataSource.APP.value(), time);
                        } else {
                            handler.sendEmptyMessage(WorkListV3Fragment.UPDATE_WORK_LIST_FAIL);
                        }
                    }

                });
    }

    public static void parseMessageList(Handler handler, JSONObject jo, Boolean isFromCache, long updateTime) {
        ArrayList<MessageItem> dataList = new ArrayList<MessageItem>();
        dataList.clear();
        //请求消息列表前先清除提示信息
        MySoftDataManager.getInstance().clearMessageTip();
        if (jo != null) {
            try {
                JSONObject tip = jo.optJSONObject("tip");
                if (tip != null) {
                    String tip_id = StringUtils.optString(tip, "tip_id");
                    MySoftDataManager.getInstance().getMessageTip().setTipContent(StringUtils.optString(tip, "tip_content"));
                    MySoftDataManager.getInstance().getMessageTip().setTipId(tip_id);
                }
            } catch (Exception e) {
            }
            try {
                JSONObject extra = jo.optJSONObject("extra");
                if (extra != null) {
                    JSONObject jsonObj_todo_center = null;
                    jsonObj_todo_center = extra.optJSONObject("todo_center");
                    if (jsonObj_todo_center == null) {
                        jsonObj_todo_center = new JSONObject();
                    }
                    TodoCenter todoCenter = new TodoCenter();
                    todoCenter.setEnable(jsonObj_todo_center.optBoolean("enable", false));
                    todoCenter.setNew_msg_count(jsonObj_todo_center.optInt("new_msg_count"));
                    todoCenter.setOpen_url(jsonObj_todo_center.optString("open_url"));
                    MySoftDataManager.getInstance().setTodoCenter(todoCenter);
                }
            } catch (Exception e) {
            }
            try {
                // Entries that are not JSON objects are skipped. An exception part-way through the
                // loop abandons the remaining entries, but items already in dataList are still
                // published below, because the list is declared outside the try.
                JSONArray jsonArr = jo.optJSONArray("message_list");
                if (jsonArr != null) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject itemObject = jsonArr.optJSONObject(i);
                        if (itemObject != null) {
                            MessageItem item = new MessageItem();
                            item.setApp_code(StringUtils.optString(itemObject, "app_code"));
                            item.setAppSecret(StringUtils.optString(itemObject, "app_secret"));
                            // Only the logo URL and openurl pass through UriCodecUtil.dealUrl.
                            // Other strings are stored as received.
                            item.setApp_logo_url(UriCodecUtil.dealUrl(StringUtils.optString(itemObject, "app_logo_url")));
                            item.setApp_name(StringUtils.optString(itemObject, "app_name"));
                            // Side effect while parsing: for app code "20007" (any letter case),
                            // the app name is saved in preferences under work_report_app_name.
                            if ("20007".equalsIgnoreCase(item.getApp_code())) {
                                SpfUtil.setValue("work_report_app_name", item.getApp_name());
                            }
                            item.setLast_msg_content(StringUtils.optString(itemObject, "last_msg_content"));
                            item.setLast_msg_time(StringUtils.optString(itemObject, "last_msg_time"));
                            item.setLast_msg_type(StringUtils.optString(itemObject, "last_msg_type"));
                            item.setOpenurl(UriCodecUtil.dealUrl(StringUtils.optString(itemObject, "openurl")));
                            item.setTenant_id(StringUtils.optString(itemObject, "tenant_id"));
                            // Missing numbers default to 0 through optInt. A missing is_app
                            // defaults to the ordinal of IsAppType.MSG.
                            item.setCount(itemObject.optInt("new_msg_count"));
                            item.setMsgMode(itemObject.optInt("msg_mode"));
                            item.setApp(itemObject.optInt("is_app", IsAppType.MSG.ordinal()));
                            item.setIsGetFromCache(isFromCache);
                            JSONArray markArray = itemObject.optJSONArray("mark");

                            if (!PluginUtils.isJsonArrayEmpty(markArray)) {
                                JSONObject txtObj = markArray.optJSONObject(0);
                                if (txtObj != null) {
                                    String markText = StringUtils.getNoneNullString(StringUtils.optString(txtObj, "text").replaceAll(" ", ""));
                                    if (markText.length() > 2) {
                                        markText = StringUtils.getNoneNullString(markText.substring(0, 2));
                                    }
                                    item.setMarkText(markText);
                                    item.setMarkColor(StringUtils.optString(txtObj, "bgcolor"));
                                } else {
                                    item.setMarkText("");
                                    item.setMarkColor("");
                                }
                            } else {
                                item.setMarkText("");
                                item.setMarkColor("");
                            }

                            // Defaults when the keys are absent: AvoidDisturbMode.EXCEPTION for
                            // the do-not-disturb setting and GridType.H5_APP for the app type.
                            item.setAvoidDisturb(itemObject.optInt("is_avoid_disturbing", AvoidDisturbMode.EXCEPTION.value()));
                            item.setAppType(itemObject.optInt("app_type", GridType.H5_APP.value()));
                            // The native-app fields are set only when a "native" object is
                            // present. Otherwise they keep whatever MessageItem starts with.
                            JSONObject nativeObject = itemObject.optJSONObject("native");
                            if (nativeObject != null) {
                                item.setBundleId(StringUtils.optString(nativeObject, "bundle_id"));
                                item.setScheme(StringUtils.optString(nativeObject, "scheme"));
                                item.setVersionName(StringUtils.optString(nativeObject, "version_name"));
                                item.setAppStoreUrl(StringUtils.optString(nativeObject, "app_store_url"));
                            }
                            dataList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // The previous list is cleared before the newly built one is set in its place.
        MySoftDataManager.getInstance().getMsgList().clear();
        MySoftDataManager.getInstance().setMsgList(dataList);
        // Sent after the list is published, so a receiver reading MySoftDataManager sees the new
        // items. updateTime is forwarded unchanged, both in the broadcast and in the handler
        // message.
        if (handler == null) {
            MessageMergeUtil.sendMsgBroadcast("257", MessageMergeUtil.DataSource.APP.value(), updateTime);
        } else {
            MessageMergeUtil.sendMsgHandlerMessage(handler, WorkListV3Fragment.UPDATE_WORK_LIST_SUCCESS, MessageMergeUtil.DataSource.APP.value(), updateTime);
        }
    }

    /**
     * 通讯成功而失败的回调信息，交给回调里面去区分
     * @param handler
     * @param what
     * @param response
     */
    private static void onFailed(Handler handler, int what, BASE_RESPONSE response) {
        // A null handler makes this a no-op. Otherwise the BASE_RESPONSE becomes Message.obj under
        // the given code, so the receiver can tell a server-side error from a transport failure,
        // which arrives as an empty message.
        if (handler != null) {
            Message msg = handler.obtainMessage(what, response);
            handler.sendMessage(msg);
        }

    }

    /**
     * Deletes one message on the server by msg_id and app_code. On success the local history row
     * is removed, then DELETE_MESSAGE_DETAIL_SUCCESS is sent with msg_id as Message.obj. Every
     * branch except onFailed calls the handler directly, so a non-null handler is required.
     */
    public static boolean deleteMessageDetail(Context context, final Handler handler, final String msg_id, final String app_code) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity entity = null;
        try {
            // Body is defaultPost plus msg_id and app_code. A failure while building it is printed
            // and leaves entity null.
            JSONObject jo = NewHttpUtil.defaultPost();
            jo.put("msg_id", msg_id);
            jo.put("app_code", app_code);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/delete-message-detail"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                // The local copy is deleted only after the server confirms, so any
                                // failed request leaves local history unchanged.
                                HistoryMessageUtil.deleteByMsgId(msg_id);
                                handler.sendMessage(handler.obtainMessage(MsgDetailListActivity.DELETE_MESSAGE_DETAIL_SUCCESS, msg_id));
                            } else {
                                MsgV3HttpService.onFailed(handler, MsgDetailListActivity.DELETE_MESSAGE_DETAIL_FAIL, response);
                            }
                        } else {
                            handler.sendEmptyMessage(MsgDetailListActivity.DELETE_MESSAGE_DETAIL_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        handler.sendEmptyMessage(MsgDetailListActivity.DELETE_MESSAGE_DETAIL_FAIL);
                    }
                });
    }

    /**
     * Removes a whole app's conversation on the server. On success it clears that app's history
     * and its message-list row for the APP source, then notifies. Unlike deleteMessageDetail,
     * every branch checks for a null handler, so this can run without a UI listener.
     */
    public static Boolean removeMessage(Context context, final Handler handler, final String tenant_id, final String app_code) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            // Uses the two-flag defaultPost overload, as setAppConfig and getAppConfig also do,
            // rather than the no-argument form.
            JSONObject jo = NewHttpUtil.defaultPost(false, true);
            jo.put("tenant_id", tenant_id);
            jo.put("app_code", app_code);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/remove-message"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                // Local clean-up order: history messages first, then the list
                                // entry, both before the handler is told. The null third argument
                                // is passed as-is to MessageListDbUtil.
                                HistoryMessageUtil.deleteByAppCode(app_code);
                                MessageListDbUtil.deleteMessageListDb(app_code, MessageMergeUtil.DataSource.APP.value(), null);
                                if (handler != null) {
                                    handler.sendEmptyMessage(WorkListV3Fragment.REMOVE_MESSGAE_SUCCESS);
                                }
                            } else {
                                MsgV3HttpService.onFailed(handler, WorkListV3Fragment.REMOVE_MESSGAE_FAIL, response);
                            }
                        } else {
                            if (handler != null) {
                                handler.sendEmptyMessage(WorkListV3Fragment.REMOVE_MESSGAE_FAIL);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        if (handler != null) {
                            handler.sendEmptyMessage(WorkListV3Fragment.REMOVE_MESSGAE_FAIL);
                        }
                    }
                });
    }

    //--------获取应用下的消息列表--------
    public static Boolean getMessageDetail(final Context context, final Handler handler, final String tenant_id, final String app_code, final String query_id, final int query_count, final int query_direct, final ArrayList<BaseMsgEntity> msgDatas, final Boolean refreshByHands) {
        // Fetches one page of messages for an app. query_id is the anchor message, query_count the
        // page size and query_direct the direction; the body also carries wzs_user_id from
        // preferences and support_html set to true. On success parseMessageDetail updates msgDatas
        // in place and messages the handler. The polling service is then started when this is a
        // first load (empty query_id) or a QUERY_DIRECT_FRONT request, and msgDatas is not empty.
        // The handler must not be null.
        String wzsUserID = (String) SpfUtil.getValue("wzs_user_id", "");
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject jo = NewHttpUtil.defaultPost(false, false);
            jo.put("tenant_id", tenant_id);
            jo.put("app_code", app_code);
            jo.put("query_id", query_id);
            jo.put("query_count", query_count);
            jo.put("wzs_user_id", wzsUserID);
            jo.put("query_direct", query_direct);
            jo.put("support_html", true);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-message-detail"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            //预处理，返回最终json对象
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                // Must run before the polling check, which reads msgDatas after
                                // parsing. Example: first load with 10 messages returned starts
                                // polling. A response with no messages leaves msgDatas as it was,
                                // so a list that already had items still starts polling.
                                parseMessageDetail(handler, app_code, response.jsonObject, msgDatas, refreshByHands);
                                if ((StringUtils.isNull(query_id) || MsgDetailListActivity.QUERY_DIRECT_FRONT == query_direct) && !ListUtil.isEmpty(msgDatas)) {
                                    // getClass() here is the anonymous response handler, so the
                                    // log line is tagged with that class rather than TAG.
                                    LogUtil.i(getClass(), "start Polling Service");
                                    PollingUtils.startPollingService(context);
                                }
                            } else {
                                MsgV3HttpService.onFailed(handler, MsgDetailListActivity.GET_MESSAGE_DETAIL_FAIL, response);
                            }
                        } else {
                            handler.sendEmptyMessage(MsgDetailListActivity.GET_MESSAGE_DETAIL_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        handler.sendEmptyMessage(MsgDetailListActivity.GET_MESSAGE_DETAIL_FAIL);
                    }

                });
    }

    /**
     * Maps one message JSON to an entity by msg_type, ignoring case: "text" gives TextMsgEntity,
     * "news" gives LinkMsgEntity and "oa" gives OaMsgEntity. Any other type, a null input or any
     * exception returns null. parseMessageDetail drops null results, while getSingleMessageDetail
     * passes them on. Every type defaults share_type to ShareType.LIMIT.
     */
    public static BaseMsgEntity parseMsgEntity(JSONObject obj) {
        if (obj == null) return null;
        try {
            String msgType = StringUtils.optString(obj, "msg_type");
            BaseMsgEntity baseObject = null;
            if (msgType.equalsIgnoreCase("text")) {
                TextMsgEntity entity = new TextMsgEntity();
                baseObject = entity;
                JSONObject object = obj.optJSONObject("msg_content");
                entity.setMsg_time(StringUtils.optString(obj, "msg_time"));
                entity.setMsg_id(StringUtils.optString(obj, "msg_id"));
                entity.setMsg_type(msgType);
                entity.setShare_type(obj.optInt("share_type", ShareType.LIMIT.value()));
                if (object != null) {
                    // Carriage returns become newlines, e.g. "a\r\nb" turns into "a\n\nb". The
                    // same replacement is applied to news descriptions and OA body content.
                    entity.setContent(StringUtils.optString(object, "content").replaceAll("\r", "\n"));
                }

            } else if (msgType.equalsIgnoreCase("news")) {
                LinkMsgEntity entity = new LinkMsgEntity();
                baseObject = entity;
                entity.setMsg_time(StringUtils.optString(obj, "msg_time"));
                entity.setMsg_id(StringUtils.optString(obj, "msg_id"));
                JSONObject object = obj.optJSONObject("msg_content");
                if (object != null) {
                    JSONArray articles = object.optJSONArray("articles");
                    // The first article fills the entity's own title, description, picture and
                    // link. Articles from index 1 become SubMsgItem entries, and non-object
                    // entries are skipped. Example: three articles give one main item and two sub
                    // items. If the first entry is not an object, the main fields stay unset but
                    // the later ones are still added.
                    if (!PluginUtils.isJsonArrayEmpty(articles)) {
                        JSONObject itemObj = articles.optJSONObject(0);
                        if (itemObj != null) {
                            entity.setDescription(StringUtils.optString(itemObj, "description").replaceAll("\r", "\n"));
                            entity.setTitle(StringUtils.optString(itemObj, "title"));
                            entity.setPicUrl(UriCodecUtil.dealUrl(StringUtils.optString(itemObj, "picurl")));
                            entity.setUrl(UriCodecUtil.dealUrl(StringUtils.optString(itemObj, "url")));
                        }
                        for (int i = 1; i < articles.length(); i++) {
                            itemObj = articles.optJSONObject(i);
                            if (itemObj != null) {
                                LinkMsgEntity.SubMsgItem eachSub = new LinkMsgEntity.SubMsgItem();
                                eachSub.setDescription(StringUtils.optString(itemObj, "description").replaceAll("\r", "\n"));
                                eachSub.setPicUrl(UriCodecUtil.dealUrl(StringUtils.optString(itemObj, "picurl")));
                                eachSub.setTitle(StringUtils.optString(itemObj, "title"));
                                eachSub.setUrl(UriCodecUtil.dealUrl(StringUtils.optString(itemObj, "url")));
                                entity.getSubMsgItemList().add(eachSub);
                            }
                        }
                    }
                }
                // For news, type and share type are set after the content. Time and id were set
                // before it.
                entity.setMsg_type(msgType);
                entity.setShare_type(obj.optInt("share_type", ShareType.LIMIT.value()));

            } else if (msgType.equalsIgnoreCase("oa")) {
                OaMsgEntity entity = new OaMsgEntity();
                baseObject = entity;
                entity.setMsg_time(StringUtils.optString(obj, "msg_time"));
                // Head section: an empty or missing bgcolor falls back to "#BBBBBB". The head text
                // is copied as given.
                if (obj.optJSONObject("msg_content") != null) {
                    if (obj.optJSONObject("msg_content").optJSONObject("head") != null) {
                        String bgColor = StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("head"), "bgcolor");
                        if (TextUtils.isEmpty(bgColor)) {
                            entity.setBgcolor("#BBBBBB");
                        } else {
                            entity.setBgcolor(bgColor);
                        }
                        entity.setText(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("head"), "text"));
                    }
                }
                if (obj.optJSONObject("msg_content") != null) {
                    // Body section. rich yields at most one map entry, num to unit, and it is set
                    // even when empty, so an OA entity with a body always has a non-null rich map.
                    if (obj.optJSONObject("msg_content").optJSONObject("body") != null) {
                        entity.setFile_count(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body"), "file_count"));
                        entity.setRelation(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body"), "relation"));
                        HashMap<String, String> contentMap = new HashMap<String, String>();
                        JSONObject richObj = obj.optJSONObject("msg_content").optJSONObject("body").optJSONObject("rich");

                        if (richObj != null) {
                            String keyStr = StringUtils.optString(richObj, "num");
                            if (!StringUtils.isNull(keyStr)) {
                                contentMap.put(keyStr, StringUtils.optString(richObj, "unit"));
                            }

                        }
                        entity.setRich(contentMap);
                        entity.setContent(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body"), "content").replaceAll("\r", "\n"));
                        // A missing content_max_line becomes 0. The meaning of 0 is left to
                        // whoever reads the entity.
                        entity.setContent_max_line(obj.optJSONObject("msg_content").optJSONObject("body").optInt("content_max_line", 0));
                        entity.setTitle(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body"), "title"));
                        entity.setAuthor(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body"), "author"));
                        if (obj.optJSONObject("msg_content").optJSONObject("body").optJSONObject("ywstatus") != null) {
                            entity.setYwstatus_text(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body").optJSONObject("ywstatus"), "text"));
                            entity.setYwstatus_color(StringUtils.optString(obj.optJSONObject("msg_content").optJSONObject("body").optJSONObject("ywstatus"), "color"));
                        }

                        // Each form entry becomes its own single-key map, and entries with an
                        // empty key are skipped. Example:
                        // [{key:"Amount",value:"100"},{key:"",value:"x"}] keeps one map. The form
                        // is set only when at least one map survives, otherwise the entity keeps
                        // its own default.
                        JSONArray formArray = obj.optJSONObject("msg_content").optJSONObject("body").optJSONArray("form");
                        ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
                        if (formArray != null) {
                            for (int i = 0; i < formArray.length(); i++) {
                                JSONObject formObj = formArray.optJSONObject(i);
                                if (formObj != null) {
                                    HashMap<String, String> formMap = new HashMap<String, String>();
                                    String keyStr = StringUtils.optString(formObj, "key");
                                    if (!StringUtils.isNull(keyStr)) {
                                        formMap.put(keyStr, StringUtils.optString(formObj, "value"));
                                        formList.add(formMap);
                                    }

                                }

                            }
                        }
                        if (formList.size() > 0) {
                            entity.setForm(formList);
                        }
                    }
                }
                // Id, type and the two URLs are read after head and body, so an exception inside
                // those sections returns null before they are set.
                entity.setMsg_id(StringUtils.optString(obj, "msg_id"));
                entity.setMsg_type(msgType);
                if (obj.optJSONObject("msg_content") != null) {
                    entity.setMsg_url(StringUtils.optString(obj.optJSONObject("msg_content"), "message_url"));
                    entity.setScheme_url(StringUtils.optString(obj.optJSONObject("msg_content"), "scheme_url"));
                }
                entity.setShare_type(obj.optInt("share_type", ShareType.LIMIT.value()));
            }
            return baseObject;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Turns a message-detail response into entities, saves them and updates the caller's list. A
     * null jo makes optJSONArray throw; that is logged, and jsonArr stays null. A null jo, or a
     * missing or empty array, sends GET_MESSAGE_DETAIL_NO_DATA without touching msgDatas or the
     * database. Otherwise GET_MESSAGE_DETAIL_SUCCESS is sent even if no entry parsed.
     */
    private static void parseMessageDetail(Handler handler, String app_code, JSONObject jo, ArrayList<BaseMsgEntity> msgDatas, Boolean refreshByHands) {
        JSONArray jsonArr = null;
        try {
            jsonArr = jo.optJSONArray("message_list");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        if (PluginUtils.isJsonArrayEmpty(jsonArr)) {
            handler.sendEmptyMessage(MsgDetailListActivity.GET_MESSAGE_DETAIL_NO_DATA);
            return;
        }
        ArrayList<BaseMsgEntity> msgs = new ArrayList<BaseMsgEntity>();
        // Parallel to msgs: index i holds the raw JSON of msgs[i]. Both lists are appended only
        // when parsing succeeds, which keeps them aligned for saveToDB.
        ArrayList<String> msgEntityStrList = new ArrayList<String>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject obj = jsonArr.optJSONObject(i);
            BaseMsgEntity msgEntity = parseMsgEntity(obj);
            if (msgEntity != null) {
                msgs.add(msgEntity);
                msgEntityStrList.add(obj.toString());
            }
        }
        // Saved before msgDatas changes, so the database holds the new page even if msgDatas is
        // null.
        HistoryMessageUtil.saveToDB(msgs, app_code, msgEntityStrList);
        if (msgDatas != null) {
            // Without refreshByHands the page replaces the list. With it, the page is inserted at
            // the front, e.g. existing [m5, m6] plus new [m3, m4] gives [m3, m4, m5, m6].
            if (!refreshByHands) {
                msgDatas.clear();
                msgDatas.addAll(msgs);
            } else {
                msgDatas.addAll(0, msgs);
            }
        }
        handler.sendEmptyMessage(MsgDetailListActivity.GET_MESSAGE_DETAIL_SUCCESS);
    }

    /**
     * Fetches a single message by msg_id and parses its "detail" object with parseMsgEntity. The
     * success message's obj can be null when "detail" is missing or its type is not text, news or
     * oa. A server-side error sends GET_SINGLE_MESSAGE_DETAIL_FAIL without the response attached.
     */
    public static boolean getSingleMessageDetail(Context context, final Handler handler, final String msg_id) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject jo = NewHttpUtil.defaultPost();
            jo.put("msg_id", msg_id);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-single-message-detail"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                JSONObject messageObj = response.jsonObject.optJSONObject("detail");
                                handler.sendMessage(handler.obtainMessage(MsgDetailListActivity.GET_SINGLE_MESSAGE_DETAIL_SUCCESS, parseMsgEntity(messageObj)));
                            } else {
                                handler.sendEmptyMessage(MsgDetailListActivity.GET_SINGLE_MESSAGE_DETAIL_FAIL);
                            }
                        } else {
                            handler.sendEmptyMessage(MsgDetailListActivity.GET_SINGLE_MESSAGE_DETAIL_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        // Only this failure path logs the status, body and stack trace before
                        // notifying.
                        LogUtil.i(TAG, "statusCode:%d,responseString:%s,throwable:%s", arg0, arg2, Log.getStackTraceString(arg3));
                        handler.sendEmptyMessage(MsgDetailListActivity.GET_SINGLE_MESSAGE_DETAIL_FAIL);
                    }

                });
    }

    /**
     * Saves the do-not-disturb setting for one tenant and app. Nothing is stored locally; the
     * caller learns the result only through SET_APP_CONFIG_SUCCESS or SET_APP_CONFIG_FAIL. A
     * server error attaches the BASE_RESPONSE, while transport and non-200 failures send an empty
     * message. The handler must not be null.
     */
    public static boolean setAppConfig(Context context, final Handler handler, final String tenant_id, final String app_code, final int is_avoid_disturbing) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject jo = NewHttpUtil.defaultPost(false, true);
            jo.put("tenant_id", tenant_id);
            jo.put("app_code", app_code);
            // The setting is nested, giving a body like {..., "tenant_id":..., "app_code":...,
            // "config":{"is_avoid_disturbing":1}}.
            JSONObject configObj = new JSONObject();
            configObj.put("is_avoid_disturbing", is_avoid_disturbing);
            jo.put("config", configObj);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-app-config"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.SET_APP_CONFIG_SUCCESS);
                            } else {
                                handler.sendMessage(handler.obtainMessage(SetMsgAvoidDisturbActivity.SET_APP_CONFIG_FAIL, response));
                            }
                        } else {
                            handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.SET_APP_CONFIG_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.SET_APP_CONFIG_FAIL);
                    }

                });
    }

    /**
     * Value holder sent as Message.obj with GET_APP_CONFIG_SUCCESS. It starts at the EXCEPTION
     * mode value, the same default the list parser uses.
     */
    public static class AppConfig {
        public int is_avoid_disturbing = AvoidDisturbMode.EXCEPTION.value();
    }

    /**
     * Reads the do-not-disturb setting for one tenant and app. A successful response goes through
     * parseAppConfig, which can still report failure when the "config" object is missing.
     */
    public static boolean getAppConfig(Context context, final Handler handler, final String tenant_id, final String app_code) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject jo = NewHttpUtil.defaultPost(false, true);
            jo.put("tenant_id", tenant_id);
            jo.put("app_code", app_code);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-app-config"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                parseAppConfig(handler, response.jsonObject);
                            } else {
                                handler.sendMessage(handler.obtainMessage(SetMsgAvoidDisturbActivity.GET_APP_CONFIG_FAIL, response));
                            }
                        } else {
                            handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.GET_APP_CONFIG_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.GET_APP_CONFIG_FAIL);
                    }

                });
    }

    /**
     * A missing "config" object is treated as failure with no obj. A present object without the
     * key yields the EXCEPTION mode value.
     */
    private static void parseAppConfig(Handler handler, JSONObject jsonObject) {
        JSONObject configObj = jsonObject.optJSONObject("config");
        if (configObj != null) {
            AppConfig appConfig = new AppConfig();
            appConfig.is_avoid_disturbing = configObj.optInt("is_avoid_disturbing", AvoidDisturbMode.EXCEPTION.value());
            handler.sendMessage(handler.obtainMessage(SetMsgAvoidDisturbActivity.GET_APP_CONFIG_SUCCESS, appConfig));
        } else {
            handler.sendEmptyMessage(SetMsgAvoidDisturbActivity.GET_APP_CONFIG_FAIL);
        }
    }

    /**
     * Fetches the custom menu for one app. It parses into MySoftDataManager's menu list, then
     * caches the raw JSON as <wzs_user_id>/worklist/<app_code>_custom_menu.json on a background
     * thread. Every failure sends GET_CUSTOM_MENU_FAIL with no response attached.
     */
    public static boolean getCustomMenu(Context context, final Handler handler, final String app_code) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject jo = NewHttpUtil.defaultPost();
            jo.put("app_code", app_code);
            String encryptStr = MysoftAesCrypt.encrypt(jo.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-custom-menu"), params, entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        if (arg0 == HttpStatus.SC_OK && !StringUtils.isNull(arg2)) {
                            BASE_RESPONSE response = NewHttpUtil.preProcessResponse(arg2);
                            if (response.type == HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                // Parsing runs first, on the callback thread, and needs context
                                // for string resources in its fallback menus.
                                parseCustomMenu(context, handler, response.jsonObject, app_code);
                                new Thread(() -> {
                                    String wzsID = (String) SpfUtil.getValue("wzs_user_id", "");
                                    try {
                                        FileUtil.writeFileInStorage(context, wzsID + "/worklist/" + app_code + "_custom_menu.json", response.jsonObject.toString().getBytes("utf-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }).start();
                            } else {
                                handler.sendEmptyMessage(MsgDetailListActivity.GET_CUSTOM_MENU_FAIL);
                            }
                        } else {
                            handler.sendEmptyMessage(MsgDetailListActivity.GET_CUSTOM_MENU_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                        handler.sendEmptyMessage(MsgDetailListActivity.GET_CUSTOM_MENU_FAIL);
                    }

                });
    }

    /**
     * Rebuilds the shared custom-menu list. It is cleared first, then filled from "list" with one
     * level of children from "_child"; children are sorted per parent and top-level menus after
     * the loop. An exception stops filling, and menus already added stay, unsorted.
     * GET_CUSTOM_MENU_SUCCESS is always sent, even when the list ends empty.
     */
    public static void parseCustomMenu(Context context, Handler handler, JSONObject jo, String app_code) {
        MySoftDataManager.getInstance().getCustomMenus().clear();
        try {
            JSONArray menuArr = jo.optJSONArray("list");
            if (!PluginUtils.isJsonArrayEmpty(menuArr)) {
                for (int i = 0; i < menuArr.length(); i++) {
                    JSONObject obj = menuArr.optJSONObject(i);
                    if (obj != null) {
                        AppCustomMenu customMenu = new AppCustomMenu();
                        customMenu.setId(StringUtils.optString(obj, "id"));
                        customMenu.setName(StringUtils.optString(obj, "name"));
                        // A missing sequence defaults to 0, so such menus sort before any with a
                        // positive sequence.
                        customMenu.setSequence(obj.optInt("sequence", 0));
                        customMenu.setUrl(StringUtils.optString(obj, "url"));
                        customMenu.setMenuCode(StringUtils.optString(obj, "menu_code"));
                        ArrayList<AppCustomMenu> childs = new ArrayList<AppCustomMenu>();
                        // Only this one child level is read; a child's own "_child" array is
                        // ignored.
                        JSONArray childArr = obj.optJSONArray("_child");
                        if (!PluginUtils.isJsonArrayEmpty(childArr)) {
                            for (int j = 0; j < childArr.length(); j++) {
                                JSONObject childObj = childArr.optJSONObject(j);
                                AppCustomMenu childMenu = new AppCustomMenu();
                                childMenu.setId(StringUtils.optString(childObj, "id"));
                                childMenu.setName(StringUtils.optString(childObj, "name"));
                                childMenu.setSequence(childObj.optInt("sequence", 0));
                                childMenu.setUrl(StringUtils.optString(childObj, "url"));
                                childMenu.setMenuCode(StringUtils.optString(childObj, "menu_code"));
                                childs.add(childMenu);
                            }
                            Collections.sort(childs, new CustomMenuComparator());
                        }
                        customMenu.setChild(childs);
                        MySoftDataManager.getInstance().getCustomMenus().add(customMenu);
                    }

                }
                Collections.sort(MySoftDataManager.getInstance().getCustomMenus(), new CustomMenuComparator());
            }
        } catch (Exception e) {
        }
        // Fallback: when the list ends empty and app_code is "20003" (any letter case), two menus
        // are added with sequence 1 and 2, named from the mine_account and device_manage strings.
        // They have no id or url. getNoneNullString keeps a null app_code from failing the
        // comparison.
        if (ListUtil.isEmpty(MySoftDataManager.getInstance().getCustomMenus())
                && StringUtils.getNoneNullString(app_code).equalsIgnoreCase("20003")) {
            AppCustomMenu customMenu1 = new AppCustomMenu();
            customMenu1.setSequence(1);
            customMenu1.setName(context.getResources().getString(R.string.mine_account));
            MySoftDataManager.getInstance().getCustomMenus().add(customMenu1);
            AppCustomMenu customMenu2 = new AppCustomMenu();
            customMenu2.setSequence(2);
            customMenu2.setName(context.getResources().getString(R.string.device_manage));
            MySoftDataManager.getInstance().getCustomMenus().add(customMenu2);
        }
        handler.sendEmptyMessage(MsgDetailListActivity.GET_CUSTOM_MENU_SUCCESS);
    }

    /**
     * Orders menus by ascending sequence, e.g. 2 against 5 gives -3, so sequence 2 comes first.
     * Collections.sort is stable, so menus with equal sequence keep the server's order.
     */
    private static class CustomMenuComparator implements Comparator<AppCustomMenu> {
        @Override
        public int compare(AppCustomMenu lhs, AppCustomMenu rhs) {
            return lhs.getSequence() - rhs.getSequence();
        }
    }

}
