/*
 * Shows the pattern-entry screen for a register or authenticate operation and builds the
 * authenticator's reply. onCreateView parses the command from its arguments into registerCommand
 * or signCommand. For Auth it also restores the user's encrypted failed-attempt count, and aborts
 * through the shared handler when that count is unreadable or has reached 5. buildRegisterResponse
 * and buildSignResponse rely on that parsed command and on registrationStore's per-key sign
 * counter, so they must run after onCreateView. onDestroyView reports to the handler and writes
 * the count back encrypted. The static activity, handler and wrapperId are shared across instances
 * and static helpers.
 */
package cn.com.dalrevex.fidopattern.ui.pattern;

import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dalrevex.fido.bean.SignResult;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_FULL;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_SURROGATE;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.pattern.PatternParameters;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fidopattern.config.FidoConfig;
import cn.com.dalrevex.fidopattern.database.SignCounterDao;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fidopattern.security.CodecUtils;
import cn.com.dalrevex.fidopattern.security.CryptoHelper;
import cn.com.dalrevex.fidopattern.security.PreferenceStore;
import cn.com.dalrevex.fidopattern.security.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fidopattern.security.pkcs.CertificateRequest;

import com.lorvatix.mobile.swipelockview.CodeException;
import com.lorvatix.mobile.swipelockview.SwipeLockView;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class PatternFragement extends Fragment {
    /**
     * Static so showErrorState and resetFragment can reach it without an instance; each
     * onCreateView overwrites it with the current host activity.
     */
    static Activity activity;
    /**
     * Copied from PatternParameters in onCreateView and applied identically to both lock views by
     * configureLockView.
     */
    private int circleColor, highlightColor, backgroundColor, alpha, inputLength, breakpoint, pathMode;
    private long vibrator;
    /**
     * duration1 is the getTruePathDuration value and duration2 the getErrorPathDuration value;
     * duration2 is also the delay showErrorState waits before running ConfirmErrorRunnable.
     */
    private long duration1;
    long duration2;
    private float circleSize;
    private boolean showArrows;
    SwipeLockView mainLockView, confirmLockView;
    ImageView thumbnailsView;
    TextView hintTextView, themeTextView;
    /**
     * Obtained from FIDOUISDK in onCreateView; every abort path nulls it after sending its
     * message, so the null check in onDestroyView skips a second message.
     */
    static Handler handler;
    /**
     * Holds the OperationType name read from the arguments; configureLockView and onDestroyView
     * call equals on it, so they need it set first.
     */
    String operationType = null;
    private PatternParameters parameters;
    /**
     * Persists SignRecord rows looked up by AAID, keyID and user name; both response builders read
     * and increment the counter stored there.
     */
    private SignCounterDao registrationStore;

    /**
     * Static bridge to the private buildRegisterResponse for package classes holding a fragment;
     * the result is null when key generation or signing fails.
     */
    static RegisterResponse createRegisterResponse(PatternFragement fragment, String svrc) {
        return fragment.buildRegisterResponse(svrc);
    }

    /**
     * Nulls the shared handler so onDestroyView sends nothing; always returns null.
     */
    static Handler clearHandler() {
        handler = null;
        return null;
    }

    /**
     * Sets the attempt count to 0, which onDestroyView then persists for the user because it is no
     * longer -1; returns 0.
     */
    static int resetErrorCount(PatternFragement fragment) {
        fragment.errorCount = 0;
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity and handler are static, so these assignments rebind them for every static
        // helper before anything else runs.
        activity = getActivity();
        handler = FIDOUISDK.getHandler();
        // getIdentifier returns 0 when no such id exists, and resetFragment later uses this value
        // as the container to replace.
        wrapperId = activity.getResources().getIdentifier("PATTERN_WRAPPER", "id", activity.getPackageName());//标记 想要设置UI的布局fragment 的id值
        // Without a secure lock screen the fragment stops here: it sends message 64, drops the
        // handler so onDestroyView stays silent, and returns no view.
        if (!((KeyguardManager) activity.getSystemService("keyguard")).isKeyguardSecure()) {//判断手机是否设置了锁屏密码
            handler.sendEmptyMessage(64);//发送操作异常消息
            handler = null;
            return null;
        }
        // All look and input rules come from the SDK's PatternParameters and are cached in fields
        // before the views exist.
        parameters = FIDOUISDK.getParameters();
        this.circleColor = this.parameters.getbCircleColor();
        this.highlightColor = this.parameters.getHighlightColor();
        this.backgroundColor = this.parameters.getBackgroundColor();
        this.alpha = this.parameters.getAlpha();
        this.showArrows = this.parameters.isShowArrows();
        this.duration1 = this.parameters.getTruePathDuration();
        this.duration2 = this.parameters.getErrorPathDuration();
        this.vibrator = this.parameters.getSetVibrator();
        this.inputLength = this.parameters.getInputLength();
        this.breakpoint = this.parameters.getBreakpoint();
        this.circleSize = this.parameters.getSetBCircleSize();
        this.pathMode = this.parameters.getPathMode();
        this.thumbnailSize = this.parameters.getThumbnailsWH();
        this.thumbnailUncheckedColor = this.parameters.getThumbunUncheckedColor();
        this.thumbnailCheckedColor = this.parameters.getThumbuncheckedColor();
        // Layout and ids are resolved by name at runtime, so the host app must provide a layout
        // named fragemnt_pattern with the ids looked up below.
        View mainView = inflater.inflate(activity.getResources().getIdentifier("fragemnt_pattern", "layout", activity.getPackageName()), container, false);
        this.secureStore = PreferenceStore.getInstance(activity);
        this.registrationStore = new SignCounterDao(activity.getApplicationContext());

        mainLockView = (SwipeLockView) mainView.findViewById(getResources().getIdentifier("swipelock", "id", activity.getPackageName()));
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mainLockView.getLayoutParams();
        // Both lock views are made square at 80% of screen width, for example 1080 px wide gives
        // 864 x 864; the casts require a LinearLayout parent.
        p.width = (int) ((mainLockView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.8);
        p.height = (int) ((mainLockView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.8);
        p.gravity = Gravity.CENTER;
        confirmLockView = (SwipeLockView) mainView.findViewById(getResources().getIdentifier("swipelock_confirm", "id", activity.getPackageName()));
        LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) confirmLockView.getLayoutParams();
        p1.width = (int) ((confirmLockView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.8);
        p1.height = (int) ((confirmLockView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.8);
        p1.gravity = Gravity.CENTER;
        hintTextView = (TextView) mainView.findViewById(getResources().getIdentifier("pattern_hint", "id", activity.getPackageName()));
        this.themeTextView = ((TextView) mainView.findViewById(getResources().getIdentifier("pattern_theme", "id", activity.getPackageName())));
        thumbnailsView = (ImageView) mainView.findViewById(getResources().getIdentifier("thumbnails", "id", activity.getPackageName()));
        mainView.findViewById(getResources().getIdentifier("pattern_main", "id", activity.getPackageName())).setOnClickListener(new PatternClickListener(this));
        getResources().getIdentifier("change_login_mode", "id", activity.getPackageName());
        // The arguments must carry type, an OperationType name, and fidoCmd, the serialized
        // command; a missing bundle or type throws NullPointerException.
        Bundle bundle = getArguments();
        byte[] fidocmd;
        this.operationType = bundle.getString("type");
        fidocmd = bundle.getByteArray("fidoCmd");
        if (operationType.equals(OperationType.Reg.name())) {
            registerCommand.deserialize(fidocmd);//解析注册信息
        }
        // For Auth the theme text is hidden, and the stored attempt counter decides whether
        // pattern entry is offered at all.
        if (operationType.equals(OperationType.Auth.name())) {
            themeTextView.setVisibility(View.GONE);
            signCommand.deserialize(fidocmd);//解析签名信息
            this.errorCountHint = this.getString(this.getResources().getIdentifier("ERROR_COUNT_HINT", "string", activity.getPackageName()));
            String userName = this.signCommand.userName;//解析取出用户名
            String keystr = this.secureStore.getString(userName + "PatternErrorCount");//获取加密保存的错误次数
            byte[] encryBytes = null;
            Log.e("test", "userName = " + userName);
            // The counter is stored per user under the alias userName + PatternErrorCount. From
            // API 23 it is AES-decrypted with that alias, the user name's SHA-256 hash and
            // timeoutMillis. On API 18 to 22 it is RSA-decrypted with the alias's private key.
            // Below 18 encryBytes stays null.
            if (Build.VERSION.SDK_INT >= 23) {
                encryBytes = CryptoHelper.aesDecryptWithIv(userName + "PatternErrorCount", keystr, CryptoHelper.hashBytes(userName, "SHA256"), this.timeoutMillis);
            }
            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23) {
                PrivateKey priKey = CodecUtils.getPrivateKey(userName + "PatternErrorCount");//获取密钥
                byte[] crypt = CodecUtils.decode(keystr);
                encryBytes = CryptoHelper.rsaDecrypt(crypt, priKey);
            }
            // A missing or undecryptable value gives -1 and aborts with message 64. A stored value
            // of 5 or more aborts with message 19, so five recorded failures block entry.
            // Integer.valueOf throws if the decrypted text is not a number.
            this.errorCount = encryBytes != null ? Integer.valueOf(new String(encryBytes)) : -1;
            if (this.errorCount == -1) {
                handler.sendEmptyMessage(64);
                handler = null;
                return null;
            }
            if (this.errorCount >= 5) {
                handler.sendEmptyMessage(19);
                handler = null;
                return null;
            }
        }

        /**
         * 设置一些预定义的参数，设置点击事件.
         */
        configureLockView(mainLockView);
        // Both views get the same settings; showErrorState addresses mainLockView as index 0 and
        // this one as index 1.
        configureLockView(confirmLockView);

        // Each listener receives this fragment so it can reach the package-visible fields and the
        // static helpers.
        mainLockView.setSwipeLockListener(new MainSwipeListener(this));

        confirmLockView.setSwipeLockListener(new ConfirmSwipeListener(this));

        return mainView;

    }

    /**
     * 设置一些预定义的参数
     */
    private void configureLockView(SwipeLockView lockView) {
        // A CodeException from the view library is only printed, and every setting after the
        // failing call is skipped for this view.
        try {
            lockView.clear();
            lockView.setBCircleColor(this.circleColor);
            lockView.setHighlightColor(this.highlightColor);
            lockView.setCipherType(1);//加密方式
            lockView.setBackgroundColor(this.backgroundColor);
            lockView.getBackground().setAlpha(this.alpha);
            lockView.setIsShowArrows(this.showArrows);
            // The boolean picks which duration is set: true takes the correct-path time and false
            // the wrong-path time.
            lockView.setPathDuration(this.duration1, true);
            lockView.setPathDuration(this.duration2, false);
            // 设置震动周期
            if (this.vibrator > 0) {
                //setVibrator，参数为是否开启自动震动和震动时长
                lockView.setVibrator(true, this.vibrator);
            } else {
                // A vibrator value of 0 or less turns vibration off; the 500 duration is passed
                // but has no effect while it is disabled.
                lockView.setVibrator(false, 500);
            }
            //设置最小连接点个数
            lockView.setMinSwipePointCount(this.inputLength);
            //设置折点个数
            lockView.setMinKinkPointCount(this.breakpoint);
            //设置圆点大小
            lockView.setBCircleSize(this.circleSize);
            // pathMode 1 to 4 maps to 1001 to 1004; any other value, including 0, falls back to
            // 1004.
            switch (this.pathMode) {
                case 1:
                    lockView.setPathMode(1001);
                    break;
                case 2:
                    lockView.setPathMode(1002);
                    break;
                case 3:
                    lockView.setPathMode(1003);
                    break;
                case 4:
                    lockView.setPathMode(1004);
                    break;
                default:
                    lockView.setPathMode(1004);
            }

            // Only registration makes the thumbnail visible and fills it from the view's state,
            // sized and coloured from the cached thumbnail fields.
            if (operationType.equals(OperationType.Reg.name())) {
                lockView.setServerRandom("MDEyMzQ1Njc4OWFiY2RlZg==");//服务端随机数，Base64编码
                thumbnailsView.setVisibility(View.VISIBLE);
                Bitmap thumbnail = lockView.getThumbnailsBitmap(thumbnailSize, thumbnailUncheckedColor, thumbnailCheckedColor);//缩略图size，未选中颜色，选中颜色
                thumbnailsView.setImageBitmap(thumbnail);
            }
            // Auth passes the same fixed Base64 server random as Reg but shows no thumbnail.
            if (operationType.equals(OperationType.Auth.name())) {
                lockView.setServerRandom("MDEyMzQ1Njc4OWFiY2RlZg==");//服务端随机数，Base64编码
            }
        } catch (CodeException e) {
            e.printStackTrace();
        }
    }

    // Setup the RegisterResponse.
    @SuppressWarnings("javadoc")
    private RegisterResponse buildRegisterResponse(final String svrc) {
        RegisterResponse response = new RegisterResponse();
        // Attestation types not listed in FidoConfig.magicNumbers are rejected with status 7
        // before any key is created.
        if (FidoConfig.magicNumbers.indexOf(registerCommand.attestationType) == -1) {
            response.statusCode = 7;
        } else {
            KeyPair keyPair1 = null;
            // The key alias is userName + 004B#0004. On API 23+ an RSA-2048 keystore key is made,
            // usable for PKCS#1 signatures with SHA-256 or no digest. On 18 to 22 the older
            // generator is used, with an X500 subject, serial 1, and start and end dates both set
            // to now.
            if (Build.VERSION.SDK_INT >= 23) {
                RSAKeyGenParameterSpec parameterSpec = new RSAKeyGenParameterSpec(2048, null);
                keyPair1 = CryptoTools.genKeyPair(activity, registerCommand.userName + "004B#0004", "RSA", parameterSpec, KeyProperties.PURPOSE_SIGN, new String[]{KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE}, new String[]{KeyProperties.SIGNATURE_PADDING_RSA_PKCS1});
            }
            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23) {
                X500Principal principal = new X500Principal("CN=" + registerCommand.userName + "004B#0004");
                keyPair1 = CryptoTools.genKeyPair1(activity, registerCommand.userName + "004B#0004", "RSA", principal, BigInteger.ONE, new GregorianCalendar().getTime(), new GregorianCalendar().getTime(), 2048);
            }
            // Below API 18, or when generation fails, there is no key pair and the method returns
            // null rather than a status code.
            if (keyPair1 == null) {
                return null;
            }
            byte[] publicKey = CodecUtils.encodePublicKey(keyPair1);
            PrivateKey privateKey = keyPair1.getPrivate();
            // The key handle packs the command's access token, a fingerprint of the private key
            // and the user name; buildSignResponse parses it back and matches on the access token.
            String keyFingerprint = CryptoHelper.keyFingerprint(privateKey);
            CodecUtils kh = new CodecUtils();
            kh.accessToken = this.registerCommand.khAccessToken;
            kh.keyFingerprint = keyFingerprint;
            kh.userName = this.registerCommand.userName;
            String keyHandleString = CodecUtils.toKeyHandle(kh);
            TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
            krd.aaid = "004B#0004";
            krd.authenticatorVersion = 1;
            krd.authenticationMode = 1;
            krd.signatureAlgAndEncoding = 99;
            krd.publicKeyAlgAndEncoding = 355;
            krd.finalChallenge = registerCommand.finalChallenge;
            // keyID is the first 32 hex characters, that is 16 bytes, of the key handle string's
            // SHA-256; buildSignResponse derives it the same way.
            krd.keyID = CryptoHelper.sha256Hex(keyHandleString).substring(0, 32);

            // An existing record has its stored counter incremented and saved, for example 4
            // becomes 5; otherwise a new record is inserted and the KRD carries 1.
            SignRecord record = registrationStore.find("004B#0004", krd.keyID, registerCommand.userName);
            int signCounter = 1;
            if (record != null) {
                signCounter += record.getSignCounter();
                record.setSignCounter(signCounter);
                registrationStore.update(record);
            } else {
                record = new SignRecord("004B#0004", krd.keyID, registerCommand.userName);
                registrationStore.insert(record);
            }
            krd.signCounter = signCounter;
            krd.regCounter = 0;
            krd.publicKey = publicKey;
            // The uvi is computed from the keyID and the svrc passed by the caller.
            krd.uvi = CodecUtils.computeUvi(krd.keyID, svrc);
            byte[] krdBytes = krd.serialize();
            TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
            byte[] signature = null;
            // Type 15879 builds a full attestation signed through CryptoTools.genSign. A PKCS#10
            // request is added only when the first extension's data is exactly the string true.
            if (registerCommand.attestationType == 15879) {
                try {
                    DistinguishedName principal;
                    CertificateRequest p10 = null;
                    byte[] p10Bytes = null;
                    if (registerCommand.extensions != null && !registerCommand.extensions.isEmpty() && "true".equals(registerCommand.extensions.get(0).data)) {
                        // The current time in milliseconds is embedded in O, so each request gets
                        // a distinct subject.
                        principal = new DistinguishedName("CN=" + kh.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        p10 = new CertificateRequest("SHA256withRSA", principal, keyPair1.getPublic());
                        p10Bytes = p10.getInfoBytes();
                    }
                    String passwdBase64Str = activity.getFilesDir().getPath() + "/fidoTable";
                    // genSign receives the user's key alias, the fidoTable path, the bytes of
                    // mainLockView's pattern hash string, the KRD bytes and the optional request
                    // body; null aborts with null.
                    SignResult signResult = CryptoTools.genSign(activity, registerCommand.userName + "004B#0004", passwdBase64Str, this.mainLockView.getPlainDataHashValue().getPlainDataHashValue().getBytes(), krdBytes, 1, p10Bytes, "SHA256withRSA");
                    if (signResult == null) {
                        return null;
                    }
                    signature = signResult.getSig();
                    Log.e("test", "signature = " + Arrays.toString(signature));
                    Log.e("test", "krd = " + Arrays.toString(krdBytes));
                    // The password returned by genSign is stored encoded under the bare user name.
                    this.secureStore.putString(registerCommand.userName, CodecUtils.encodePassword(signResult.getPassword()));
                    // When genSign also signed the request, that signature completes p10, and its
                    // DER form is Base64-encoded into an extension with id encrypt.
                    if (signResult.getP10() != null) {
                        p10.setSignature(signResult.getP10());
                        TAG_EXTENSION extension = new TAG_EXTENSION();
                        extension.id = "encrypt";
                        extension.data = new String(Base64.encode(p10.getEncoded(), Base64.DEFAULT));
                        assertion.extension = extension;
                    }
                } catch (CodeException e) {
                    // Every signing failure returns null instead of an error status, so callers
                    // must null-check the result.
                    e.printStackTrace();
                    return null;
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return null;
                }
                // The full attestation carries the signature plus one embedded Base64 certificate
                // string.
                TAG_ATTESTATION_BASIC_FULL attestationBasicFull = new TAG_ATTESTATION_BASIC_FULL();
                attestationBasicFull.signature = signature;
                List<String> certs = new ArrayList<>();
                certs.add("MIIBqDCCAUygAwIBAgIIb3enECWqdmgwDAYIKoEcz1UBg3UFADAiMQswCQYDVQQGEwJDTjETMBEGA1UEAwwKUEFUVEVSTl9DQTAeFw0xOTAzMDYwNjM5MzVaFw0yNDAzMDUwNjM5MzVaMCwxCzAJBgNVBAYTAkNOMR0wGwYDVQQDDBRhbmRyb2lkX3BhdHRlcm5fdGVzdDBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABJi5BXT4zwl9P8tw9lgOqKOjioiciu2AJVq5ESdxmbgA7YtkFUBFNrFuvrpLKAD0M1ihYPhoKRk/nBwsCgD8eT2jYDBeMB0GA1UdDgQWBBSYVMbkNmflTmQUGzc9l+VEEa0xZjAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFCjspMAaiIVo+RZHb6ltx5gl85uZMA4GA1UdDwEB/wQEAwIHADAMBggqgRzPVQGDdQUAA0gAMEUCIQD56VxV2mVuUgFIzdP4IYLSetPsO6T3BKbGMUVMDylGgQIgW1xhsAHRVPb5sL719FuITBGdxkgamiFTsi6DMKklN6U=");
                attestationBasicFull.certificate = certs;
                assertion.attestationBasicFull = attestationBasicFull;
            }
            // Type 15880 is a surrogate attestation: the new private key signs its own KRD bytes.
            if (registerCommand.attestationType == 15880) {
                try {
                    signature = CodecUtils.sign(privateKey, krdBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                TAG_ATTESTATION_BASIC_SURROGATE attestationBasicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                attestationBasicSurrogate.signature = signature;
                assertion.attestationBasicSurrogate = attestationBasicSurrogate;
            }

            // If attestationType is in magicNumbers but is neither 15879 nor 15880, the assertion
            // carries only the KRD.
            assertion.uafv1Krd = krd;
            response.statusCode = 0;
            response.assertion = assertion.serialize();
            response.keyHandle = keyHandleString;
        }
        return response;
    }


    // Setup the SignResponse.
    @SuppressWarnings("javadoc")
    final SignResponse buildSignResponse(final String svrc, PrivateKey privateKey) {
        SignResponse response = new SignResponse();
        String transactionContent = this.signCommand.transactionContent;
        List<TAG_EXTENSION> extensions = this.signCommand.extensions;
        List<CodecUtils> khs = new ArrayList<>();
        // Only key handles that parse and carry the command's access token become candidates.
        for (String keyHandle : this.signCommand.keyHandles) {
            CodecUtils kh = CodecUtils.parseKeyHandle(keyHandle);
            if ((kh != null) && kh.accessToken.equals(this.signCommand.khAccessToken)) {
                khs.add(kh);
            }
        }

        // No match gives status 2. Several matches return each user name and key handle without
        // signing or setting statusCode. Exactly one match produces a signed assertion.
        if (khs.size() == 0) {
            response.statusCode = 2;
        } else if (khs.size() > 1) {
            List<TAG_USERNAME_AND_KEYHANDLE> list = new ArrayList<>();
            for (CodecUtils kh : khs) {
                String userName = kh.userName;
                String keyHandleString = CodecUtils.toKeyHandle(kh);
                TAG_USERNAME_AND_KEYHANDLE e = new TAG_USERNAME_AND_KEYHANDLE();
                e.keyHandle = keyHandleString;
                e.userName = userName;
                list.add(e);
            }
            response.userNameAndKeyHandle = list;
        } else if (khs.size() == 1) {
            CodecUtils kh = khs.get(0);
            String keyHandleString = CodecUtils.toKeyHandle(kh);
            TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
            signedData.authenticationMode = 1;
            // Transaction content switches the mode to 2 and adds its SHA-256 hash; otherwise the
            // mode stays 1 and tcHash is cleared below.
            boolean isTransaction = CodecUtils.hasText(transactionContent);
            if (isTransaction) {
                signedData.tcHash = CryptoHelper.hashBytes(transactionContent, "SHA256");
                signedData.authenticationMode = 2;
            }
            TAG_UAFV1_AUTH_ASSERTION assertion = new TAG_UAFV1_AUTH_ASSERTION();
            signedData.aaid = "004B#0004";
            signedData.authenticatorVersion = 1;
            signedData.signatureAlgAndEncoding = 99;
            signedData.authnrNonce = CryptoHelper.randomBytes();
            signedData.finalChallenge = this.signCommand.finalChallenge;
            if (signedData.authenticationMode == 1) {
                signedData.tcHash = null;
            }
            // Same derivation as in registration, turned into bytes for the signed data; the
            // string form is kept for the record lookup.
            String keyID = CryptoHelper.sha256Hex(keyHandleString).substring(0, 32);
            signedData.keyID = CodecUtils.toKeyIdBytes(keyID);


            //查找该keyID和userName对应的记录
            SignRecord record = registrationStore.find("004B#0004", keyID, kh.userName);
            // The counter stored in the matching record is incremented and saved before use;
            // without a record a new one is inserted and 1 is signed.
            int signCounter = 1;
            if (record != null) {
                signCounter += record.getSignCounter();
                record.setSignCounter(signCounter);
                registrationStore.update(record);
            } else {
                record = new SignRecord("004B#0004", keyID, kh.userName);

                registrationStore.insert(record);
            }
            signedData.signCounter = signCounter;
            signedData.uvi = CodecUtils.computeUvi(keyID, svrc);
            byte[] signedDataBytes = signedData.serialize();
            byte[] signatureBytes = null;
            try {
                // privateKey is supplied by the caller; any signing exception yields status 2 with
                // no assertion.
                signatureBytes = CodecUtils.sign(privateKey, signedDataBytes);
            } catch (Exception e) {
                e.printStackTrace();
                response.statusCode = 2;
                return response;
            }

            assertion.signedData = signedData;
            assertion.signature = signatureBytes;
            assertion.extension = null;
            response.assertion = assertion.serialize();
            response.statusCode = 0;
        }
        return response;
    }

    @Override
    public void onDestroyView() {
        // A pending message takes precedence; otherwise message 65 is sent. Abort paths have
        // already nulled the handler, so nothing is sent twice.
        if (handler != null) {
            if (pendingMessage != null) {
                handler.sendMessage(pendingMessage);
            } else {
                handler.sendEmptyMessage(65);
            }
        }
        // errorCount stays -1 until a counter is loaded for Auth or reset through resetErrorCount,
        // and only then is it written back.
        if ((-1 != errorCount) && (errorCount != -1)) {
            String userName = "";

            if (operationType.equals(OperationType.Reg.name())) {
                userName = registerCommand.userName;
            }
            if (operationType.equals(OperationType.Auth.name())) {
                userName = signCommand.userName;
            }

            //如果是6.0用keystore方式
            String keystr = null;

            // Encryption mirrors the read in onCreateView. From API 23 it uses AES under the same
            // alias and hash. On 18 to 22 it uses RSA with a key pair from generateKeyPair for
            // that alias. Below 18 keystr stays null and null is stored.
            if (Build.VERSION.SDK_INT >= 23) {

                keystr = CryptoHelper.aesEncryptWithIv(userName + "PatternErrorCount", (String.valueOf(errorCount).getBytes()), CryptoHelper.hashBytes(userName, "SHA256"), timeoutMillis);
            }
            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23) {
                KeyPair keyPair1 = CodecUtils.generateKeyPair(userName + "PatternErrorCount", activity, "challange".getBytes());
                keystr = CodecUtils.encode(CryptoHelper.rsaEncrypt((String.valueOf(errorCount).getBytes()), keyPair1.getPublic()));
            }

            secureStore.putString(userName + "PatternErrorCount", keystr);
        }
        // The view references are cleared once the view is destroyed, so the fragment no longer
        // holds them.
        this.mainLockView = null;
        this.confirmLockView = null;
        this.thumbnailsView = null;

        super.onDestroyView();
    }

    /**
     * Replaces whatever sits in the wrapperId container with an empty Fragment, using the activity
     * and id stored by the last onCreateView.
     */
    public static void resetFragment() {
        activity.getFragmentManager().beginTransaction().replace(wrapperId, new Fragment()).commit();
    }

    /**
     * Only the two listed codes show an error. viewIndex 0 marks mainLockView; 1 marks
     * confirmLockView and runs ConfirmErrorRunnable after duration2 ms. Other codes and indexes do
     * nothing, and a CodeException shows a short toast.
     */
    static void showErrorState(PatternFragement fragment, int errorCode, int viewIndex) {
        switch (errorCode) {
            case -1342111736:
            case -1342111735:
                try {
                    if (viewIndex == 0) {
                        fragment.mainLockView.showErrorStatewithColor(-65536);
                    }
                    if (viewIndex == 1) {
                        fragment.confirmLockView.showErrorStatewithColor(-65536);
                        fragment.hintTextView.postDelayed(new ConfirmErrorRunnable(fragment), fragment.duration2);
                    }
                } catch (CodeException e) {
                    Toast.makeText(activity, "\u9a8c\u8bc1\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    static boolean isLocked() {
        return false;
    }

    /**
     * Nothing is written to outState, so the parsed command and counters are not carried into a
     * recreated fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Filled by deserialize in onCreateView and read by buildSignResponse and onDestroyView.
     */
    SignCommand signCommand = new SignCommand();
    private RegisterCommand registerCommand = new RegisterCommand();
    PreferenceStore secureStore;
    /**
     * When non-null, onDestroyView sends this message instead of message 65.
     */
    Message pendingMessage;

    /**
     * Localized ERROR_COUNT_HINT text, loaded only for Auth.
     */
    String errorCountHint;
    /**
     * -1 means no counter has been loaded; onCreateView rejects loaded values of 5 or more.
     */
    int errorCount = -1;
    int thumbnailSize;
    int thumbnailUncheckedColor;
    int thumbnailCheckedColor;
    /**
     * 1,800,000 ms, passed to both AES calls that protect the attempt counter.
     */
    private int timeoutMillis = 30 * 60 * 1000;//默认30分钟失效
    /**
     * Static so resetFragment can use it without an instance; set on each onCreateView.
     */
    private static int wrapperId;
}
