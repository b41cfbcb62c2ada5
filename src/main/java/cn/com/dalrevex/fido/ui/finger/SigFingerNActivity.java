/*
 * Fingerprint screen that acts as a UAF authenticator. onCreate reads the operation type and raw
 * command from the intent, checks fingerprint readiness and starts a worker thread;
 * createCryptoObject then parses the command and prepares a Signature on the user's private key
 * for recognition. register and sign take that CryptoObject, build the key registration data or
 * signed data, raise the stored sign counter and return the serialized assertion. registerCommand,
 * signCommand and matched are filled by createCryptoObject and read by register and sign, so those
 * must run in that order on the same instance.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.bean.authenticator.KeyHandleData;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_FULL;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.counter.SignCounter;
import cn.com.dalrevex.fido.common.FidoConstants;
import cn.com.dalrevex.fido.common.FidoException;
import cn.com.dalrevex.fido.db.SignCounterDao;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyPairHelper;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.fidolibrary.R;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * 指纹认证界面：失败图标与动画、自定义错误提示、三次失败结束；注册/认证在此生成 UAF 断言
 */
public class SigFingerNActivity extends Activity {
    Handler handler;
    String operation;
    byte[] fidoCommand;
    FingerprintManager fingerprintManager;
    View animationView;
    View failIconView;
    View failTipView;
    View errorTipView;
    TextView errorTextView;
    int failCount = 0;
    boolean cancelled = false;
    private CancellationSignal cancellationSignal;
    /**
     * Stores per-aaid, keyID and user-name counters read and raised by nextCounter.
     */
    private SignCounterDao counterStore;
    private final RegisterCommand registerCommand = new RegisterCommand();
    private final SignCommand signCommand = new SignCommand();
    /**
     * KeyHandles from the sign command whose access token matches; sign proceeds only when this
     * holds exactly one entry.
     */
    private final List<KeyHandleData> matched = new ArrayList<>();

    /** 认证器 AAID */
    String aaid() {
        // The value is appended to user names to form keystore aliases and used as the aaid of
        // counter rows and assertions, so subclasses that override it keep separate keys and
        // counters.
        return "004B#0201";
    }

    View.OnClickListener cancelListener() {
        return new SigFingerNCancelListener(this);
    }

    FingerprintManager.AuthenticationCallback authCallback() {
        return new SigFingerNAuthCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fido_sig_finger);
        // The "type" extra is compared with the OperationType Reg and Auth names; "fidoCmd" holds
        // the raw command parsed in createCryptoObject.
        operation = getIntent().getStringExtra("type");
        fidoCommand = getIntent().getByteArrayExtra("fidoCmd");
        // The handler is read once here; a handler set in FIDOUISDK after this point is not seen
        // by this screen.
        handler = FIDOUISDK.getHandler();
        counterStore = new SignCounterDao(getApplicationContext());
        animationView = findViewById(R.id.sig_finger_anim);
        failIconView = findViewById(R.id.sig_finger_fail_icon);
        failTipView = findViewById(R.id.sig_finger_fail_tip);
        errorTipView = findViewById(R.id.sig_finger_error_tip);
        errorTextView = findViewById(R.id.sig_finger_error_text);
        findViewById(R.id.sig_finger_cancel).setOnClickListener(cancelListener());
        findViewById(R.id.sig_finger_other).setOnClickListener(new SigFingerNRetryListener(this));
        fingerprintManager = getSystemService(FingerprintManager.class);
        // A nonzero status is reported once and the screen closes before any thread or recognition
        // starts.
        int status = fingerprintStatus();
        if (status != 0) {
            handler.sendEmptyMessage(status);
            finish();
            return;
        }
        new SigFingerNAuthThread(this).start();
    }

    /**
     * Checks in a fixed order and returns the first failing code: permission missing 27, no
     * manager or no sensor 28, no secure lock screen 29, no enrolled finger 30, otherwise 0.
     */
    private int fingerprintStatus() {
        if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return 27;
        }
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return 28;
        }
        if (!getSystemService(KeyguardManager.class).isKeyguardSecure()) {
            return 29;
        }
        return fingerprintManager.hasEnrolledFingerprints() ? 0 : 30;
    }

    /** 注册：新建别名下的密钥；认证：取唯一匹配 KeyHandle 的私钥 */
    FingerprintManager.CryptoObject createCryptoObject() throws FidoException, GeneralSecurityException {
        // This Signature is initialised with the user's private key, handed to FingerprintManager
        // inside the CryptoObject, and later used by register and sign.
        Signature signature = Signature.getInstance("SHA256withRSA");
        PrivateKey key = null;
        if (OperationType.Reg.name().equals(operation)) {
            registerCommand.deserialize(fidoCommand);
            // The alias is userName followed by aaid(), e.g. user u1 with the default AAID gives
            // "u1004B#0201"; register and the Auth branch below use the same form.
            key = KeyPairHelper.createSigningKeyPair(99, registerCommand.userName + aaid(), this, registerCommand.finalChallenge).getPrivate();
        } else if (OperationType.Auth.name().equals(operation)) {
            signCommand.deserialize(fidoCommand);
            // Cleared so a second call on the same instance does not keep matches from an earlier
            // command.
            matched.clear();
            for (String keyHandle : signCommand.keyHandles) {
                KeyHandleData data = KeyPairHelper.decodeKeyHandle(keyHandle);
                // A KeyHandle counts only if it decodes and its access token equals the command's;
                // with zero or several matches no key is loaded and the exception below is thrown.
                if (data != null && data.khAccessToken.equals(signCommand.khAccessToken)) {
                    matched.add(data);
                }
            }
            if (matched.size() == 1) {
                key = KeyPairHelper.loadPrivateKey(matched.get(0).userName + aaid());
            }
        }
        // Also reached when the operation is neither Reg nor Auth, since key then stays null.
        if (key == null) {
            throw new FidoException("no key for " + operation);
        }
        signature.initSign(key);
        return new FingerprintManager.CryptoObject(signature);
    }

    void startListening(FingerprintManager.CryptoObject crypto) {
        // A fresh CancellationSignal per call, kept so cancelListening can stop this recognition.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(crypto, cancellationSignal, 0, authCallback(), null);
    }

    void onListeningStarted() {
        animationView.setVisibility(View.VISIBLE);
    }

    void cancelListening() {
        // The null check and reset make repeated calls harmless, cancelling each signal only once.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /** 结束本次识别：之后的回调不再上报 */
    void resetState() {
        cancelled = true;
        failCount = 0;
    }

    /**
     * Stops recognition but leaves the screen open with the lockout text; no code is sent to the
     * handler here.
     */
    void handleLockout() {
        cancelListening();
        errorTextView.setText(R.string.fido_finger_lockout);
        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only when the activity is really finishing, so a pause that is not a finish
        // keeps recognition running.
        if (isFinishing()) {
            cancelListening();
        }
    }

    @Override
    public void onBackPressed() {
        // Same order as quit: mark cancelled, then cancel, so only code 18 is reported.
        resetState();
        cancelListening();
        handler.sendEmptyMessage(18);
        finish();
    }

    /**
     * Reads the counter row for this aaid, keyID and user. A missing row is inserted and 1 is
     * returned; otherwise the stored value is incremented, saved and returned, e.g. stored 4 gives
     * 5.
     */
    private int nextCounter(String keyID, String userName) {
        SignCounter counter = counterStore.find(aaid(), keyID, userName);
        if (counter == null) {
            counterStore.insert(new SignCounter(aaid(), keyID, userName));
            return 1;
        }
        counter.setCounter(counter.getCounter() + 1);
        counterStore.update(counter);
        return counter.getCounter();
    }

    RegisterResponse register(FingerprintManager.CryptoObject crypto, String verification) {
        RegisterResponse response = new RegisterResponse();
        // Attestation types not in FidoConstants.supportedAttestationTypes end with status 7
        // before any key is generated.
        if (!FidoConstants.supportedAttestationTypes.contains(registerCommand.attestationType)) {
            response.statusCode = 7;
            return response;
        }
        String alias = registerCommand.userName + aaid();
        KeyPair keyPair = KeyPairHelper.generateKeyPair(355, alias);
        KeyHandleData data = new KeyHandleData();
        data.userName = registerCommand.userName;
        data.khAccessToken = registerCommand.khAccessToken;
        // The KeyHandle bundles user name, access token and the encoded private key;
        // createCryptoObject later accepts a KeyHandle only when its access token matches.
        data.privateKey = CryptoTools.encodePrivateKey(keyPair.getPrivate());
        String keyHandle = KeyPairHelper.encodeKeyHandle(data);
        TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
        krd.aaid = aaid();
        krd.authenticatorVersion = 1;
        krd.authenticationMode = 1;
        krd.signatureAlgAndEncoding = 99;
        krd.publicKeyAlgAndEncoding = 355;
        krd.finalChallenge = registerCommand.finalChallenge;
        // keyID is the first 32 characters of the hex digest of the encoded KeyHandle; sign
        // recomputes it the same way from the decoded data, so both must encode identically to
        // reach the same counter row.
        krd.keyID = CryptoTools.digestHex(keyHandle).substring(0, 32);
        krd.signCounter = nextCounter(krd.keyID, data.userName);
        krd.regCounter = 0;
        krd.publicKey = KeyPairHelper.encodePublicKey(keyPair);
        krd.uvi = KeyPairHelper.computeUvi(krd.keyID, verification);
        TAG_ATTESTATION_BASIC_FULL full = new TAG_ATTESTATION_BASIC_FULL();
        full.certificate = new ArrayList<>();
        try {
            // The serialized KRD goes to CryptoTools.secCheck with the CryptoObject's Signature; a
            // null result or a GeneralSecurityException makes register return null instead of a
            // response with a status code.
            SecCheckResult result = CryptoTools.secCheck(this, getFilesDir().getPath() + "/fidoTable", crypto.getSignature(), alias, null, null, krd.serialize());
            if (result == null) {
                return null;
            }
            full.signature = result.signature;
            // Each certificate in the alias's chain is added as unwrapped Base64 of its encoded
            // form, in the order getCertificateChain returns them.
            for (Certificate cert : CryptoTools.getCertificateChain(alias)) {
                full.certificate.add(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        assertion.uafv1Krd = krd;
        assertion.attestationBasicFull = full;
        response.statusCode = 0;
        response.assertion = assertion.serialize();
        response.keyHandle = keyHandle;
        return response;
    }

    SignResponse sign(FingerprintManager.CryptoObject crypto, String verification) {
        SignResponse response = new SignResponse();
        // Relies on createCryptoObject having left exactly one match; otherwise status 2 is
        // returned without signing.
        if (matched.size() != 1) {
            response.statusCode = 2;
            return response;
        }
        KeyHandleData data = matched.get(0);
        // Same keyID derivation as register, from re-encoding the matched KeyHandle data.
        String keyID = CryptoTools.digestHex(KeyPairHelper.encodeKeyHandle(data)).substring(0, 32);
        TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
        signedData.aaid = aaid();
        signedData.authenticatorVersion = 1;
        signedData.authenticationMode = 1;
        // Non-empty transaction content switches the mode to 2 and adds its SHA256 hash; otherwise
        // mode stays 1 and tcHash null, which serialize writes as an empty entry.
        if (ByteUtils.isNotEmpty(signCommand.transactionContent)) {
            signedData.authenticationMode = 2;
            signedData.tcHash = CryptoTools.digest(signCommand.transactionContent, "SHA256");
        }
        signedData.signatureAlgAndEncoding = 99;
        // A new nonce for each assertion.
        signedData.authnrNonce = CryptoTools.generateNonce();
        signedData.finalChallenge = signCommand.finalChallenge;
        // Here the 32 hex characters become 16 bytes, whereas register puts the hex string itself
        // into the KRD.
        signedData.keyID = ByteUtils.hexToBytes(keyID);
        // The counter is saved before the signature is made, so a later signing exception still
        // leaves the stored value raised.
        signedData.signCounter = nextCounter(keyID, data.userName);
        signedData.uvi = KeyPairHelper.computeUvi(keyID, verification);
        TAG_UAFV1_AUTH_ASSERTION assertion = new TAG_UAFV1_AUTH_ASSERTION();
        assertion.signedData = signedData;
        try {
            // The CryptoObject's Signature, initialised in createCryptoObject, signs exactly the
            // bytes of signedData.serialize(), so the field order there defines what is signed.
            Signature signature = crypto.getSignature();
            signature.update(signedData.serialize());
            assertion.signature = signature.sign();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Returns null rather than a response with a status code.
            return null;
        }
        response.statusCode = 0;
        response.assertion = assertion.serialize();
        return response;
    }
}
