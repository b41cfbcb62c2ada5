/*
 * Cordova plugin that serves two actions and returns false for any other. "openContactDetail"
 * parses a JSON argument on the thread pool into a ConversationCreate and opens the contact detail
 * screen. "chooseContact" resets CHHelper, configures the PLUGIN_CHOOSE preset with the caller's
 * max and limit tip, installs a listener and launches the chooser. The listener reports the
 * selection as a JSON array when the chooser finishes, or an empty array after clearing when it is
 * cancelled. Replies are JSON objects carrying code and message, plus data when there is some.
 */
package org.apache.cordova.MContact;

import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MContact extends CordovaPlugin {


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("openContactDetail")) {

            // Parsing and the activity launch run on the Cordova thread pool, not on the thread
            // that called execute.
            cordova.getThreadPool()
                   .execute(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               ConversationCreate conversationCreate = new ConversationCreate();
                               JSONObject param = args.optJSONObject(0);
                               if (param != null) {
                                   JSONObject topic = param.optJSONObject("topic");
                                   if (topic != null) {
                                       // Each topic field becomes a non-null string through
                                       // getNoneNullString; the topic object itself is optional.
                                       conversationCreate.title = StringUtils.getNoneNullString(StringUtils.optString(topic, "title"));
                                       conversationCreate.description = StringUtils.getNoneNullString(StringUtils.optString(topic, "description"));
                                       conversationCreate.openUrl = StringUtils.getNoneNullString(StringUtils.optString(topic, "openUrl"));
                                       conversationCreate.iconUrl = StringUtils.getNoneNullString(StringUtils.optString(topic, "iconUrl"));
                                   }
                                   conversationCreate.userId = StringUtils.getNoneNullString(StringUtils.optString(param, "userId"));
                               }

                               // userId is the only required field: when it is empty the reply is
                               // code -1 with a localized message. Otherwise success is sent
                               // before the detail screen is started.
                               if (TextUtils.isEmpty(conversationCreate.userId)) {
                                   sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_param_err));
                               } else {
                                   sendSuccessCallBack(callbackContext, 0, "success");
                                   Intent intent = new Intent(cordova.getActivity(), ContactDetailV3Activity.class);
                                   intent.putExtra("openContactDetailByPlugin", true);
                                   intent.putExtra("conversationCreate", conversationCreate);
                                   cordova.getActivity().startActivity(intent);
                               }
                           } catch (Exception e) {
                               // Exceptions are reported as a plain string, not the code/message
                               // object.
                               if (callbackContext != null) {
                                   callbackContext.error(e.toString());
                               }
                           }
                       }
                   });
            return true;
        } else if (action.equalsIgnoreCase("chooseContact")) {
            // Runs on the calling thread, because the chooser is started with
            // startActivityForResult from the Cordova activity.
            try {
                JSONObject param = args.optJSONObject(0);
                int max = 0;
                String limitTips = "";
                if (param != null) {
                    // A default of 0 matches CHHelper.INVALID_LIMIT, so an absent max means no
                    // limit.
                    max = param.optInt("max", 0);
                    limitTips = StringUtils.getNoneNullString(StringUtils.optString(param, "limitTips"));
                }
                if (TextUtils.isEmpty(limitTips)) {
                    limitTips = cordova.getActivity()
                                       .getString(R.string.plugin_user_count_limit);
                }
                CHParam chParam = CHHelper.createCHParam(CH_TYPE.PLUGIN_CHOOSE);
                chParam.setMax(max);
                chParam.setLimitTip(limitTips);

                CHListener listener = new CHListener() {
                    @Override
                    public boolean onSelect(TypeContact typeContact) {
                        // Returning false lets CHHelper.selectContact apply its default toggle.
                        return false;
                    }

                    @Override
                    public void onFinish() {
                        try {
                            JSONArray data = generateChooseArray();
                            sendSuccessCallBack(callbackContext, 0, "success", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // The selection is cleared before the array is built, so a cancel always
                        // reports success with an empty data array.
                        try {
                            CHHelper.clearContacts();
                            JSONArray data = generateChooseArray();
                            sendSuccessCallBack(callbackContext, 0, "success", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Releasing first drops the previous session's selection, joined list and
                // listener; init must come before jumpToChoose, which needs the activity and
                // param.
                CHHelper.releaseSource();
                CHHelper.init(cordova.getActivity(), chParam, listener);
                CHHelper.jumpToChoose();
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(e.getMessage());
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Sends an error whose payload is the same code/message object as a success reply.
     */
    private void sendErrCallBack(CallbackContext context, int code, String message) throws Exception {
        if (context != null) {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("message", message);
            context.error(response);
        }
    }

    private void sendSuccessCallBack(CallbackContext context, int code, String message) throws Exception {
        sendSuccessCallBack(context, code, message, null);
    }

    /**
     * The data key is added only when an array is given, so the openContactDetail success carries
     * just code and message.
     */
    private void sendSuccessCallBack(CallbackContext context, int code, String message, JSONArray data) throws Exception {
        if (context != null) {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("message", message);
            if (data != null) {
                response.put("data", data);
            }
            context.success(response);
        }
    }


    /**
     * 生成返回的Data对象
     */

    private JSONArray generateChooseArray() {
        // Keeps CHHelper's order, departments first, and skips null entries; if putting a field
        // throws JSONException, the partly filled object is still appended.
        JSONArray array = new JSONArray();
        if (!ListUtil.isEmpty(CHHelper.getContact())) {
            for (int i = 0; i < CHHelper.getContact()
                                        .size(); i++) {
                SubContact subContact = CHHelper.getContact()
                                                .get(i);
                if (subContact == null) {
                    continue;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("name", subContact.getName());
                    object.put("avatar", subContact.getAvatar());
                    object.put("userId", subContact.getUserId());
                    object.put("wzsUserId", subContact.getWzsUserId());
                    object.put("imUserId", subContact.getImUserId());
                } catch (JSONException ignore) {

                }
                array.put(object);
            }
        }
        return array;
    }

}
