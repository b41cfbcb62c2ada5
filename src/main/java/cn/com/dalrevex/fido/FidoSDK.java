/*
 * Runs UAF client operations for the app as a singleton. processUAFOperation takes the first
 * request in a JSON array; Dereg is handled at once, while Reg and Auth pick a policy rule, hash
 * the base64url fcParams into the final challenge, serialize a TLV command and open either a
 * fingerprint Activity or a pattern fragment. The UI reports back through resultHandler to
 * onAuthenticatorResult, which wraps the assertion in a UAF response for the success handler or
 * posts a short error code. header, fcParams, pendingRegistration and both handlers live in fields
 * between these steps, so a new request overwrites the one in flight, and a registration is stored
 * only when notifyUAFResult follows a successful Reg.
 */
package cn.com.dalrevex.fido;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.common.FidoConstants;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.finger.FingerActivity;
import cn.com.dalrevex.fido.ui.finger.FingerNActivity;
import cn.com.dalrevex.fido.ui.finger.FingerOActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerNActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerOActivity;
import cn.com.dalrevex.fido.ui.pattern.PatternParameters;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyPairHelper;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.PrefsStore;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fidopattern.ui.pattern.PatternFragement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * UAF 客户端：解析服务端的 UAF 1.x 请求（Reg/Auth/Dereg），交给指纹或手势认证器，
 * 把认证器的 UAFV1TLV 断言组成 UAF 响应交回应用；注册的 KeyHandle 保存在本地
 */
public final class FidoSDK {
    /**
     * Bits tested on the policy rule's userVerification; when both are set, register picks the
     * pattern.
     */
    private static final int USER_VERIFY_FINGERPRINT = 0x02;
    private static final int USER_VERIFY_PATTERN = 0x80;
    /**
     * AAID stored for pattern registrations; any other stored aaid is treated as fingerprint when
     * the UI is chosen.
     */
    private static final String PATTERN_AAID = "004B#0004";
    /**
     * PrefsStore key of a JSON array of registrations, each with aaid, userName and uv, plus keyID
     * and keyHandle once the authenticator answers.
     */
    private static final String REGISTRATIONS = "fido_registrations";
    private static final int B64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static FidoSDK instance;

    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Given to FIDOUISDK in launch; its messages run on the main thread and drive
     * onAuthenticatorResult.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onAuthenticatorResult(msg);
        }
    };
    private Handler successHandler;
    private Handler errorHandler;
    /**
     * Request header kept so respond can echo it and extensions can read its exts.
     */
    private JSONObject header;
    private String fcParams;
    /**
     * Built by register, filled with keyID and keyHandle on success, cleared on any failure, and
     * saved only by notifyUAFResult.
     */
    private JSONObject pendingRegistration;
    private View patternHost;

    private FidoSDK() {
    }

    /**
     * Creates the singleton once but swaps in the application context on every call, and calls
     * PrefsStore.getInstance before any registration is read.
     */
    public static synchronized FidoSDK getInstance(Context context) {
        if (instance == null) {
            instance = new FidoSDK();
        }
        instance.context = context.getApplicationContext();
        PrefsStore.getInstance(instance.context);
        return instance;
    }

    /** 处理服务端 UAF 请求；结果以 obj=UAFMessage 发往 success，错误以 Bundle "ERROR"(short) 发往 error */
    public void processUAFOperation(UAFMessage message, Handler success, Handler error) {
        successHandler = success;
        errorHandler = error;
        try {
            // Only the first request of the array is used; a missing array, header, op or
            // challenge throws and ends in error 6.
            JSONObject request = new JSONArray(message.uafProtocolMessage).getJSONObject(0);
            header = request.getJSONObject("header");
            String op = header.getString("op");
            if ("Dereg".equals(op)) {
                deregister(request.optJSONArray("authenticators"));
                // Dereg answers with an empty UAFMessage and shows no UI.
                Message msg = Message.obtain();
                msg.obj = new UAFMessage();
                successHandler.sendMessage(msg);
                return;
            }
            JSONObject rule = acceptedRule(request);
            JSONObject fc = new JSONObject();
            fc.put("appID", header.optString("appID"));
            fc.put("challenge", request.getString("challenge"));
            // The facet is the app package name, the same string hashed into the key handle access
            // token below.
            fc.put("facetID", context.getPackageName());
            fc.put("channelBinding", new JSONObject());
            fcParams = Base64.encodeToString(fc.toString().getBytes(StandardCharsets.UTF_8), B64URL);
            // finalChallenge is the SHA256 of the encoded fcParams text, and respond sends that
            // same text back, so the two must not diverge.
            byte[] finalChallenge = CryptoTools.digest(fcParams, "SHA256");
            // The token depends only on the package name, so every registration made by this app
            // shares it.
            String token = CryptoTools.digestHex(context.getPackageName());
            if (OperationType.Reg.name().equals(op)) {
                register(request, rule, finalChallenge, token);
            } else if (OperationType.Auth.name().equals(op)) {
                authenticate(request, rule, finalChallenge, token);
            } else {
                sendError(6);
            }
        } catch (JSONException e) {
            LogHelper.debug("FidoSDK", "bad uaf request: " + e.getMessage());
            sendError(6);
        }
    }

    /** 注册结果已被服务端接受：保存本次注册 */
    public void notifyUAFResult(UAFMessage message) {
        // Does nothing unless a Reg left a pending entry.
        if (pendingRegistration == null) {
            return;
        }
        try {
            // Stored entries with the same aaid and userName are dropped before the new one is
            // appended, so registering again replaces an entry rather than duplicating it.
            JSONArray registrations = new JSONArray();
            for (JSONObject reg : registrations()) {
                if (!(reg.getString("aaid").equals(pendingRegistration.getString("aaid"))
                        && reg.getString("userName").equals(pendingRegistration.getString("userName")))) {
                    registrations.put(reg);
                }
            }
            registrations.put(pendingRegistration);
            PrefsStore.getInstance(context).put(REGISTRATIONS, registrations.toString());
            // A fresh pattern registration resets that user's pattern error count.
            if (PATTERN_AAID.equals(pendingRegistration.getString("aaid"))) {
                String userName = pendingRegistration.getString("userName");
                PatternParameters.resetErrorCount(userName + "PatternErrorCount", context, CryptoTools.digest(userName, "SHA256"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared even when saving failed, so a second call cannot save the same entry twice.
        pendingRegistration = null;
    }

    /**
     * 检查认证请求的策略中本机已注册的认证器：Bundle "ERROR" 每两位一项，手势(第 4 位起)为 2、指纹(第 8 位起)为 3
     */
    public void checkPolicy(UAFMessage message, Handler handler) {
        // Each match ORs in its bit field: a pattern entry adds 2<<4 = 32 and a fingerprint entry
        // adds 3<<8 = 768, so both together give 800 and several fingerprint entries still give
        // 768. A parse failure or no match sends 0.
        int status = 0;
        try {
            JSONObject request = new JSONArray(message.uafProtocolMessage).getJSONObject(0);
            for (JSONObject reg : matching(acceptedRule(request))) {
                status |= PATTERN_AAID.equals(reg.getString("aaid")) ? 2 << 4 : 3 << 8;
            }
        } catch (JSONException e) {
            LogHelper.debug("FidoSDK", "bad uaf request: " + e.getMessage());
        }
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putShort("ERROR", (short) status);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void register(JSONObject request, JSONObject rule, byte[] finalChallenge, String token) throws JSONException {
        // optInt gives 0 when the rule lacks userVerification, which fails both bit tests and
        // returns error 5.
        int userVerification = rule.optInt("userVerification");
        boolean pattern = (userVerification & USER_VERIFY_PATTERN) != 0;
        if (!pattern && (userVerification & USER_VERIFY_FINGERPRINT) == 0) {
            sendError(5);
            return;
        }
        RegisterCommand command = new RegisterCommand();
        // The stored user name encodes the request name and the verification bits, e.g. username
        // u1 with userVerification 2 gives u1_2_10.
        command.userName = request.optString("username") + "_" + userVerification + "_10";
        JSONArray types = rule.optJSONArray("attestationTypes");
        // Uses the policy's first attestation type, otherwise the first supported type.
        command.attestationType = types != null && types.length() > 0 ? (short) types.getInt(0) : FidoConstants.supportedAttestationTypes.get(0);
        command.khAccessToken = token;
        command.finalChallenge = finalChallenge;
        command.extensions = extensions();
        // With no header exts, a p10 extension with data false is sent.
        if (command.extensions.isEmpty()) {
            TAG_EXTENSION p10 = new TAG_EXTENSION();
            p10.id = "p10";
            p10.data = "false";
            command.extensions.add(p10);
        }
        String aaid = pattern ? PATTERN_AAID : fingerAaid();
        pendingRegistration = new JSONObject().put("aaid", aaid).put("userName", command.userName).put("uv", userVerification);
        // SDK 26 and up uses FingerOActivity, 24 to 25 uses FingerNActivity, and older levels use
        // FingerActivity; fingerAaid follows the same thresholds, so the stored aaid names the UI
        // that registered it.
        Class<?> host = Build.VERSION.SDK_INT >= 26 ? FingerOActivity.class : Build.VERSION.SDK_INT >= 24 ? FingerNActivity.class : FingerActivity.class;
        launch(pattern ? null : host, OperationType.Reg.name(), command.serialize());
    }

    private void authenticate(JSONObject request, JSONObject rule, byte[] finalChallenge, String token) throws JSONException {
        List<JSONObject> found = matching(rule);
        if (found.isEmpty()) {
            sendError(5);
            return;
        }
        // Only the first matching registration is used, with its single key handle.
        JSONObject reg = found.get(0);
        SignCommand command = new SignCommand();
        command.userName = reg.getString("userName");
        command.khAccessToken = token;
        command.finalChallenge = finalChallenge;
        command.keyHandles.add(reg.getString("keyHandle"));
        command.extensions = extensions();
        JSONArray transactions = request.optJSONArray("transaction");
        // Only the first transaction is used; its base64url content is decoded to UTF-8 text.
        if (transactions != null && transactions.length() > 0) {
            command.transactionContent = new String(Base64.decode(transactions.getJSONObject(0).getString("content"), B64URL), StandardCharsets.UTF_8);
        }
        String aaid = reg.getString("aaid");
        // The Sig activity is chosen from the stored aaid, not from the current SDK level, so it
        // matches the activity family used at registration.
        Class<?> host = "004B#0202".equals(aaid) ? SigFingerOActivity.class : "004B#0201".equals(aaid) ? SigFingerNActivity.class : SigFingerActivity.class;
        launch(PATTERN_AAID.equals(aaid) ? null : host, OperationType.Auth.name(), command.serialize());
    }

    private static String fingerAaid() {
        return Build.VERSION.SDK_INT >= 26 ? "004B#0202" : Build.VERSION.SDK_INT >= 24 ? "004B#0201" : "004B#0001";
    }

    /** 打开认证界面：host 为指纹界面，null 为手势 */
    private void launch(final Class<?> host, final String type, final byte[] command) {
        // Handlers are set before the UI opens so its first message already reaches resultHandler
        // and errorHandler.
        FIDOUISDK.setHandler(resultHandler);
        FIDOUISDK.setErrorCallback(errorHandler);
        // Posted to the main looper because starting an Activity and changing fragments must run
        // on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    Intent intent = new Intent(context, host);
                    // NEW_TASK is needed because context is the application context, not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type", type);
                    intent.putExtra("fidoCmd", command);
                    context.startActivity(intent);
                } else {
                    showPattern(type, command);
                }
            }
        });
    }

    /** 在手势参数指定的界面上以 PATTERN_WRAPPER 容器显示手势界面 */
    private void showPattern(String type, byte[] command) {
        PatternParameters parameters = FIDOUISDK.getParameters();
        Activity activity = parameters == null ? null : parameters.getActivity();
        // The pattern UI needs a live Activity from the pattern parameters; without one, error 27
        // is sent.
        if (activity == null || activity.isFinishing()) {
            sendError(27);
            return;
        }
        int id = activity.getResources().getIdentifier("PATTERN_WRAPPER", "id", activity.getPackageName());
        View wrapper = activity.findViewById(id);
        if (wrapper == null) {
            wrapper = new FrameLayout(activity);
            wrapper.setId(id);
            wrapper.setBackgroundColor(Color.WHITE);
            // Clickable so taps on the overlay are consumed rather than reaching the views
            // underneath.
            wrapper.setClickable(true);
            // A four-element location is left, top, width, height: {0, 200, 1080, 800} gives a
            // 1080 by 800 box 200 pixels from the top; otherwise the wrapper fills the content
            // area.
            int[] location = parameters.getLocation();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (location != null && location.length == 4) {
                params = new FrameLayout.LayoutParams(location[2], location[3]);
                params.leftMargin = location[0];
                params.topMargin = location[1];
            }
            activity.addContentView(wrapper, params);
        }
        patternHost = wrapper;
        PatternFragement fragment = new PatternFragement();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putByteArray("fidoCmd", command);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the swap happen even after the Activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }

    /**
     * Undoes showPattern: removes the fragment while the Activity is alive, then detaches the
     * wrapper; it does nothing for the fingerprint UI.
     */
    private void removePatternHost() {
        if (patternHost == null) {
            return;
        }
        Activity activity = (Activity) patternHost.getContext();
        FragmentManager manager = activity.getFragmentManager();
        Fragment left = manager.findFragmentById(patternHost.getId());
        if (left != null && !activity.isDestroyed()) {
            manager.beginTransaction().remove(left).commitAllowingStateLoss();
        }
        if (patternHost.getParent() != null) {
            ((ViewGroup) patternHost.getParent()).removeView(patternHost);
        }
        patternHost = null;
    }

    /** 认证界面结果：what=16 为响应，其他为界面错误码 */
    private void onAuthenticatorResult(Message msg) {
        // Runs first on every result so the pattern overlay is gone before success or error is
        // reported.
        removePatternHost();
        // Any what other than 16 is a UI error code mapped through sdkCode, and the pending
        // registration is dropped.
        if (msg.what != 16) {
            pendingRegistration = null;
            sendError(sdkCode(msg.what));
            return;
        }
        try {
            if (msg.arg1 == 1) {
                RegisterResponse response = (RegisterResponse) msg.getData().getSerializable("registerResponse");
                if (response == null || response.statusCode != 0) {
                    pendingRegistration = null;
                    // A missing response gives 22; a nonzero status gives 6.
                    sendError(response == null ? 22 : 6);
                    return;
                }
                // keyID is the first 32 hex chars of the key handle digest, i.e. 16 bytes, which
                // base64url without padding turns into 22 characters.
                String keyID = CryptoTools.digestHex(response.keyHandle).substring(0, 32);
                pendingRegistration.put("keyID", Base64.encodeToString(ByteUtils.hexToBytes(keyID), B64URL));
                pendingRegistration.put("keyHandle", response.keyHandle);
                respond(response.assertion);
            } else {
                SignResponse response = (SignResponse) msg.getData().getSerializable("signResponse");
                if (response == null || response.statusCode != 0 || response.assertion == null) {
                    // A missing response gives 22 and status 2 gives 5; any other failure,
                    // including status 0 without an assertion, gives 6.
                    sendError(response == null ? 22 : response.statusCode == 2 ? 5 : 6);
                    return;
                }
                respond(response.assertion);
            }
        } catch (JSONException e) {
            sendError(6);
        }
    }

    /** UAF 响应：[{header, fcParams, assertions:[{assertionScheme:"UAFV1TLV", assertion}]}] */
    private void respond(byte[] assertion) throws JSONException {
        // Each response holds one assertion; header and fcParams are the ones processUAFOperation
        // saved for this request.
        JSONObject item = new JSONObject();
        item.put("assertionScheme", "UAFV1TLV");
        item.put("assertion", Base64.encodeToString(assertion, B64URL));
        JSONObject response = new JSONObject();
        response.put("header", header);
        response.put("fcParams", fcParams);
        response.put("assertions", new JSONArray().put(item));
        UAFMessage message = new UAFMessage();
        message.uafProtocolMessage = new JSONArray().put(response).toString();
        Message msg = Message.obtain();
        msg.obj = message;
        successHandler.sendMessage(msg);
    }

    private void sendError(int code) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putShort("ERROR", (short) code);
        msg.setData(bundle);
        errorHandler.sendMessage(msg);
    }

    /** 界面错误码转为 SDK 错误码 */
    private static int sdkCode(int code) {
        // Examples: 18 or 25 gives 3, 19 gives 16, 24 gives 19, 26 to 30 shift by 6 to 32 to 36,
        // 64 gives 27, 65 gives 25, and other codes pass through unchanged.
        switch (code) {
            case 18:
            case 25:
                return 3;
            case 19:
                return 16;
            case 24:
                return 19;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                return code + 6;
            case 64:
                return 27;
            case 65:
                return 25;
            default:
                return code;
        }
    }

    /**
     * A stored entry is removed when any requested authenticator has the same keyID and either no
     * aaid or the same aaid; its key pair under the alias userName plus aaid is deleted too. With
     * a null list nothing is removed, though the list is still written back.
     */
    private void deregister(JSONArray authenticators) throws JSONException {
        JSONArray kept = new JSONArray();
        for (JSONObject reg : registrations()) {
            boolean remove = false;
            for (int i = 0; authenticators != null && i < authenticators.length(); i++) {
                JSONObject auth = authenticators.getJSONObject(i);
                String aaid = auth.optString("aaid");
                remove |= auth.optString("keyID").equals(reg.optString("keyID")) && (aaid.isEmpty() || aaid.equals(reg.getString("aaid")));
            }
            if (remove) {
                KeyPairHelper.delete(reg.getString("userName") + reg.getString("aaid"));
            } else {
                kept.put(reg);
            }
        }
        PrefsStore.getInstance(context).put(REGISTRATIONS, kept.toString());
    }

    /**
     * policy.accepted is an array of rule sets; only the first rule of the first set is used, and
     * any missing level yields an empty rule, which matching treats as accepting every entry.
     */
    private static JSONObject acceptedRule(JSONObject request) throws JSONException {
        JSONObject policy = request.optJSONObject("policy");
        JSONArray accepted = policy == null ? null : policy.optJSONArray("accepted");
        JSONArray first = accepted == null ? null : accepted.optJSONArray(0);
        return first == null || first.length() == 0 ? new JSONObject() : first.getJSONObject(0);
    }

    /** 本地注册中符合策略（keyIDs、userVerification、aaid）的 */
    private List<JSONObject> matching(JSONObject rule) throws JSONException {
        // A rule without keyIDs matches any key; a uv of 0 matches any stored uv, otherwise at
        // least one bit must be shared, e.g. rule 2 against stored 0x80 fails.
        JSONArray keyIDs = rule.optJSONArray("keyIDs");
        int userVerification = rule.optInt("userVerification");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reg : registrations()) {
            boolean keyMatch = keyIDs == null;
            for (int i = 0; keyIDs != null && i < keyIDs.length(); i++) {
                keyMatch |= keyIDs.getString(i).equals(reg.optString("keyID"));
            }
            if (keyMatch && (userVerification == 0 || (userVerification & reg.getInt("uv")) != 0)) {
                found.add(reg);
            }
        }
        return found;
    }

    private List<JSONObject> registrations() throws JSONException {
        // Parsed afresh on each call, so changes to the returned objects last only when a caller
        // writes the array back; a missing key gives an empty list.
        String stored = PrefsStore.getInstance(context).get(REGISTRATIONS);
        JSONArray array = new JSONArray(stored == null ? "[]" : stored);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private List<TAG_EXTENSION> extensions() {
        List<TAG_EXTENSION> list = new ArrayList<>();
        // Each header ext becomes a TAG_EXTENSION; a missing id or data becomes an empty string.
        JSONArray exts = header.optJSONArray("exts");
        for (int i = 0; exts != null && i < exts.length(); i++) {
            JSONObject ext = exts.optJSONObject(i);
            TAG_EXTENSION extension = new TAG_EXTENSION();
            extension.id = ext.optString("id");
            extension.data = ext.optString("data");
            list.add(extension);
        }
        return list;
    }
}
