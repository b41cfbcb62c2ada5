/*
 * Runs the fingerprint step of a FIDO UAF style registration or authentication. onCreate reads the
 * operation type and serialized command from the intent and checks that fingerprint use is
 * possible. If it is, onCreate starts a FingerAuthThread; otherwise it sends the failure code to
 * the SDK handler and closes. createCryptoObject deserializes the command and initializes a
 * SHA256withRSA Signature with the matching private key, and authenticate hands that Signature to
 * FingerprintManager with the shared CancellationSignal. processRegistration and processSignature
 * then build and serialize the assertion, raising a stored sign counter keyed by AAID, keyID and
 * user name. The isActive and isCancelled flags, read by the static helpers, coordinate error
 * reporting with the lifecycle callbacks.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.bean.authenticator.KeyHandleInfo;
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
import cn.com.dalrevex.fido.bean.counter.SignCounterRecord;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fido.common.FidoConstants;
import cn.com.dalrevex.fido.storage.SignCounterStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.AndroidKeyPairHelper;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.pkcs.PKCS10;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
public class FingerActivity extends Activity {
    LogHelper logHelper;
    FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Persists one sign counter record per AAID, keyID and user name; registration and signing
     * both raise it.
     */
    private SignCounterStore credentialStore;
    /**
     * Created with the activity and set to null by cancelAuthentication; onResume treats null as a
     * scan that a pause interrupted.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Cleared once an authentication error has been reported, so handleAuthError reports at most
     * once.
     */
    boolean isActive = true;
    /**
     * Set by back press or markCancelled; it stops both the restart in onResume and error
     * reporting.
     */
    boolean isCancelled = false;
    String operationType = null;
    byte[] fidoCmd = null;

    RelativeLayout exitLayout;
    TextView changeLoginModeView;

    private TextView authTitle;
    View verticalLine;
    private TextView authTitleTop;
    TextView userScanText;

    Handler handler;

    /**
     * Replaced by loadMatchingAccounts; its size picks the signing path (none, one, or several
     * accounts).
     */
    List<KeyHandleInfo> matchedAccounts = new ArrayList<>();
    /**
     * Filled by deserialize in createCryptoObject, so that call must come before
     * processRegistration or processSignature reads these commands.
     */
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();
    int retryCount = 0;

    public FingerActivity() {
        this.cancellationSignal = new CancellationSignal();
    }

    /**
     * Static helpers for other classes; each returns a fixed value (true here, false below) so
     * callers can use it inside an expression.
     */
    static boolean markCancelled(FingerActivity activity) {
        activity.isCancelled = true;
        return true;
    }

    static boolean markInactive(FingerActivity activity) {
        activity.isActive = false;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        credentialStore = new SignCounterStore(this.getApplicationContext());

        // The layout and view ids are looked up by name in the host package at runtime; a missing
        // name gives id 0, and the view lookup then returns null.
        setContentView(this.getResources().getIdentifier("activity_finger", "layout", this.getPackageName()));
        this.operationType = getIntent().getStringExtra("type");
        this.fidoCmd = getIntent().getByteArrayExtra("fidoCmd");
        this.logHelper = LogHelper.getInstance();

        this.authTitle = findViewById(getResources().getIdentifier("authTitle", "id", getPackageName()));
        this.userScanText = findViewById((getResources().getIdentifier("user_scan_text", "id", getPackageName())));
        this.authTitleTop = findViewById((getResources().getIdentifier("authTitle_top", "id", getPackageName())));
        this.exitLayout = findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));
        this.verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));
        this.changeLoginModeView = findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName()));

        this.changeLoginModeView.setOnClickListener(new ChangeLoginModeListener(this));

        this.findViewById(this.getResources().getIdentifier("btn_cancel", "id", this.getPackageName())).setOnClickListener(new CancelClickListener(this));

        // Every result and error code from this screen goes to this SDK-wide handler as the
        // message what value.
        handler = FIDOUISDK.getHandler();

        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Zero means all checks passed; any other code is sent as is and the activity closes
        // without scanning.
        int retCode = checkFingerprintAvailable();
        if (retCode == 0) {
            isCancelled = false;
            new FingerAuthThread(this).start();
        } else {
            handler.sendEmptyMessage(retCode);
            finish();
        }
    }

    /**
     * Returns the code of the first failed check, in order: 26 below API 23, 27 without
     * USE_FINGERPRINT permission, 28 with no manager or hardware, 29 without a secure keyguard, 30
     * with no enrolled fingerprints; 0 when all pass. Example: a device with a sensor and a secure
     * lock screen but no enrolled finger returns 30.
     */
    private int checkFingerprintAvailable() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = checkSelfPermission(Manifest.permission.USE_FINGERPRINT);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return 27;
            }

            try {
                if (fingerprintManager == null) {
                    return 28;
                }
                // isHardwareDetected is called by reflection; any exception along the way is
                // treated as missing hardware and gives 28.
                Method method = FingerprintManager.class.getDeclaredMethod("isHardwareDetected");

                if (!(boolean) method.invoke(fingerprintManager)) {
                    return 28;
                }
            } catch (Exception e) {
                return 28;
            }

            if (!keyguardManager.isKeyguardSecure()) {
                return 29;
            }

            try {
                if (fingerprintManager == null) {
                    return 28;
                }
                // Here a reflection failure maps to 30, not 28, because it happens during the
                // enrollment check.
                Method method = FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
                if (!(boolean) method.invoke(fingerprintManager)) {
                    return 30;
                }
            } catch (Exception e) {
                return 30;
            }

            return 0;
        } else {
            return 26;
        }
    }

    public final void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        // Uses the shared cancellation signal, flags 0 and a null handler, so the platform
        // delivers callbacks on the main looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, authCallback, null);
    }

    /**
     * Field initializers run before the constructor body, so the callback exists before any scan
     * starts.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerAuthCallback(this);

    /**
     * Keeps only key handles that parse to non-null info and whose khAccessToken equals the
     * command's; a fresh list on each call stops entries from an earlier call from building up.
     */
    private void loadMatchingAccounts(byte[] fidoCmd) {
        signCommand.deserialize(fidoCmd);
        matchedAccounts = new ArrayList<>();
        for (String keyHandle: signCommand.keyHandles) {
            KeyHandleInfo userInfo = AndroidKeyPairHelper.parseKeyHandle(keyHandle);
            if ((userInfo != null) && userInfo.khAccessToken.equals(signCommand.khAccessToken)) {
                matchedAccounts.add(userInfo);
            }
        }
    }

    /**
     * Expects registerCommand to be deserialized already. Returns status 0x07 for an unsupported
     * attestation type, null if attestation signing throws or the security check returns null, and
     * otherwise status 0 with the serialized assertion and key handle.
     */
    final RegisterResponse processRegistration(FingerprintManager.CryptoObject cryptoObject, String fidoCmdExtension) {
        RegisterResponse registerResponse = new RegisterResponse();

        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");

            if (FidoConstants.supportedAttestationTypes.indexOf(Short.valueOf(registerCommand.attestationType)) == -1) {
                registerResponse.statusCode = 0x07;
                return registerResponse;
            }

            // generate key pair
            KeyPair keyPair = AndroidKeyPairHelper.getKeyPair(355, registerCommand.userName + "004B#0001");
            byte[] publicKey = AndroidKeyPairHelper.encodePublicKey(keyPair);

            // The encoded private key, access token and user name go into the key handle that is
            // returned to the caller.
            String originPriKey = CryptoTools.encodePrivateKey(keyPair.getPrivate());
            KeyHandleInfo userInfo = new KeyHandleInfo();
            userInfo.khAccessToken = registerCommand.khAccessToken;
            userInfo.privateKey = originPriKey;
            userInfo.userName = registerCommand.userName;
            String keyHandle = AndroidKeyPairHelper.buildKeyHandle(userInfo);
            // generate KRD
            TAG_UAFV1_KRD uafv1KRD = new TAG_UAFV1_KRD();
            uafv1KRD.aaid = "004B#0001";
            uafv1KRD.authenticatorVersion = 0x0001;
            uafv1KRD.authenticationMode = 0x01;
            uafv1KRD.signatureAlgAndEncoding = 0x0063;
            uafv1KRD.publicKeyAlgAndEncoding = 355;
            uafv1KRD.finalChallenge = registerCommand.finalChallenge;
            // keyID is the first 32 hex characters of the key handle digest; processSignature
            // derives it the same way, so both paths reach the same counter record.
            uafv1KRD.keyID = CryptoTools.digestToHex(keyHandle).substring(0, 32);
            int signCounter = 1;
            // 获取指定aaid、keyID和用户名对应的counter值
            SignCounterRecord credentialInfo = credentialStore.query("004B#0001", uafv1KRD.keyID, registerCommand.userName);
            if (credentialInfo != null) {
                signCounter = credentialInfo.getCounter() + 1;
                credentialInfo.setCounter(signCounter);
                // 保存自增后的counter
                credentialStore.update(credentialInfo);
            } else {
                credentialInfo = new SignCounterRecord("004B#0001", uafv1KRD.keyID, registerCommand.userName);
                credentialStore.insert(credentialInfo);
            }
            uafv1KRD.signCounter = signCounter;
            // The registration counter is always 0 here; only signCounter comes from the store.
            uafv1KRD.regCounter = 0;
            uafv1KRD.publicKey = publicKey;
            uafv1KRD.uvi = AndroidKeyPairHelper.createUvi(uafv1KRD.keyID, fidoCmdExtension);
            // These serialized KRD bytes are what both attestation branches sign.
            byte[] uafv1KRDBytes = uafv1KRD.serialize();
            // generate attestation data
            TAG_UAFV1_REG_ASSERTION uafv1RegAssertion = new TAG_UAFV1_REG_ASSERTION();
            byte[] signature = null;

            // construction Basic Full
            if (registerCommand.attestationType == 15879) {
                try {
                    Signature sig = cryptoObject.getSignature();
                    String filePath = this.getFilesDir().getPath() + "/fidoTable";
                    List<TAG_EXTENSION> tag_extensions = registerCommand.extensions;
                    // -------安全检测,生成PKCS10
                    if ("true".equals(tag_extensions.get(0).data)) { //扩展里面判断是否是PKCS10
                        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~\u4e0b\u8f7d\u8bc1\u4e66");
                        // The current time in milliseconds is added to the O field, so each
                        // request gets a different subject.
                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + userInfo.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        PKCS10 pkcs10 = new PKCS10("SHA256withRSA", distinguishedName, keyPair.getPublic());
                        SecCheckResult secCheckResult = CryptoTools.secCheck(this, filePath, sig, registerCommand.userName + "004B#0001",
                                Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP),
                                pkcs10.getRequestInfo(), uafv1KRDBytes);
                        if (secCheckResult == null) {
                            return null;
                        }
                        signature = secCheckResult.attestationSignature;
                        // The CSR signature from secCheck must be set before getEncoded; the
                        // Base64 CSR is then sent in an "encrypt" extension.
                        pkcs10.setSignature(secCheckResult.csrSignature);
                        // 加密公钥
                        TAG_EXTENSION tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "encrypt";
                        tag_extension.data = new String(Base64.encode(pkcs10.getEncoded(), Base64.DEFAULT));
                        uafv1RegAssertion.extension = tag_extension;
                    } else {
                        SecCheckResult secCheckResult = CryptoTools.secCheck(this, filePath, sig, registerCommand.userName + "004B#0001",
                                Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP),
                                null, uafv1KRDBytes);
                        if (secCheckResult == null) {
                            return null;
                        }
                        signature = secCheckResult.attestationSignature;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                TAG_ATTESTATION_BASIC_FULL attestationBasicFull = new TAG_ATTESTATION_BASIC_FULL();
                attestationBasicFull.signature = signature;
                // **********重点是这里的证书******
                List<String> certificate = new ArrayList<>();
                String cert = "MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0x" +
                        "OTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYTAkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkw" +
                        "EwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYz" +
                        "Z7WLDbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQCMAAwHwYDVR0jBBgwFoAU" +
                        "RTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqBHM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKl" +
                        "kZgaN7ZJY2InfazlMlcCIDoF+SaCWf9BRQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5";
                certificate.add(cert);
                attestationBasicFull.certificate = certificate;
                uafv1RegAssertion.attestationBasicFull = attestationBasicFull;
            }

            // Type 15880 signs the KRD bytes directly with the Signature that the fingerprint scan
            // unlocked; an attestation type that matches neither branch yields an assertion
            // holding only the KRD.
            if (registerCommand.attestationType == 15880) {
                // generate signature
                TAG_EXTENSION tag_extension = null;
                try {
                    Signature s = cryptoObject.getSignature();
                    // -------安全检测,生成PKCS10
                    if ("true".equals(registerCommand.extensions.get(0).data)) { //扩展里面判断是否是PKCS10
                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + userInfo.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        PKCS10 pkcs10 = new PKCS10("SHA256withRSA", distinguishedName, keyPair.getPublic());

                        // 加密公钥
                        tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "encrypt";
                        tag_extension.data = new String(Base64.encode(pkcs10.getEncoded(), Base64.DEFAULT));
                        uafv1RegAssertion.extension = tag_extension;
                        // 调用系统自带的签名
                        s.update(uafv1KRDBytes);
                        signature = s.sign();
                    } else {
                        // 调用系统自带的签名
                        s.update(uafv1KRDBytes);
                        signature = s.sign();
                        tag_extension = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                TAG_ATTESTATION_BASIC_SURROGATE attestationBasicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                attestationBasicSurrogate.signature = signature;
                uafv1RegAssertion.attestationBasicSurrogate = attestationBasicSurrogate;
                // Sets the extension again, so when no CSR was built the assertion ends with a
                // null extension.
                uafv1RegAssertion.extension = tag_extension;
            }

            uafv1RegAssertion.uafv1Krd = uafv1KRD;

            registerResponse.statusCode = 0;
            registerResponse.assertion = uafv1RegAssertion.serialize();
            registerResponse.keyHandle = keyHandle;

        return registerResponse;
    }

    /**
     * Expects loadMatchingAccounts to have filled matchedAccounts. With no match it returns status
     * 0x02; with several it returns only user name and key handle pairs, with no assertion and no
     * status set here; with exactly one it builds and signs the assertion.
     */
    final SignResponse processSignature(FingerprintManager.CryptoObject cryptoObject, String fidoCmdExtension) {
            LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
        SignResponse signResponse = new SignResponse();
        String transContent = signCommand.transactionContent;
        List<TAG_EXTENSION> tag_extensions = signCommand.extensions;

        if (matchedAccounts.size() == 0) {
            signResponse.statusCode = 0x02;
            return signResponse;
        }

        if (matchedAccounts.size() > 1) {
            List<TAG_USERNAME_AND_KEYHANDLE> tag_username_and_keyhandles = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();
            for (KeyHandleInfo userInfo: matchedAccounts) {
                String username = userInfo.userName;
                String keyHandle = AndroidKeyPairHelper.buildKeyHandle(userInfo);
                TAG_USERNAME_AND_KEYHANDLE tag_username_and_keyhandle = new TAG_USERNAME_AND_KEYHANDLE();
                tag_username_and_keyhandle.keyHandle = keyHandle;
                tag_username_and_keyhandle.userName = username;
                tag_username_and_keyhandles.add(tag_username_and_keyhandle);
            }
            signResponse.userNameAndKeyHandle = tag_username_and_keyhandles;
        } else { // now we can only sign for one object in a time.
            KeyHandleInfo userInfo = matchedAccounts.get(0);
            String keyHandle = AndroidKeyPairHelper.buildKeyHandle(userInfo);
            // generate uafv1Auth and sign the data

            TAG_UAFV1_AUTH_ASSERTION authAssertion = new TAG_UAFV1_AUTH_ASSERTION();
            // tc --> authMode
            TAG_UAFV1_SIGNED_DATA uafv1SignedData = new TAG_UAFV1_SIGNED_DATA();
            // Mode 0x01 is the default; non-empty transaction content switches to 0x02 and adds
            // its SHA256 hash.
            uafv1SignedData.authenticationMode = 0x01;

            if (ByteUtils.isNotEmpty(transContent)) {
                uafv1SignedData.tcHash = CryptoTools.digest(transContent, "SHA256");
                uafv1SignedData.authenticationMode = 0x02;
            }

            uafv1SignedData.aaid = "004B#0001";
            uafv1SignedData.authenticatorVersion = 0x0001;
            uafv1SignedData.signatureAlgAndEncoding = 0x0063;

            uafv1SignedData.authnrNonce = CryptoTools.generateNonce();
            uafv1SignedData.finalChallenge = signCommand.finalChallenge;

            // Makes sure mode 0x01 never carries a transaction hash.
            if (uafv1SignedData.authenticationMode == 0x01) {
                uafv1SignedData.tcHash = null;
            }

            String keyID = CryptoTools.digestToHex(keyHandle).substring(0, 32);
            // Same keyID as in registration, stored here as bytes: 32 hex characters become 16
            // bytes.
            uafv1SignedData.keyID =  ByteUtils.hexToBytes(keyID);
            int signCounter = 1;
            // 获取指定aaid、keyID和用户名对应的counter值
            SignCounterRecord credentialInfo = credentialStore.query("004B#0001", keyID, userInfo.userName);
            if (credentialInfo != null) {
                signCounter = credentialInfo.getCounter() + 1;
                credentialInfo.setCounter(signCounter);
                // 保存自增后的counter
                credentialStore.update(credentialInfo);
            } else {
                credentialInfo = new SignCounterRecord("004B#0001", keyID, userInfo.userName);
                credentialStore.insert(credentialInfo);
            }
            uafv1SignedData.signCounter = signCounter;
            uafv1SignedData.uvi = AndroidKeyPairHelper.createUvi(keyID, fidoCmdExtension);

            byte[] uafDataBytes = uafv1SignedData.serialize();

            // generate signature
            byte[] signature = null;
            TAG_EXTENSION tag_extension = null;
            try {
                // The key pair is fetched only for its public key, which the certificate request
                // path needs.
                KeyPair keyPair = AndroidKeyPairHelper.getKeyPair(355, userInfo.userName + "004B#0001");

                Signature s = cryptoObject.getSignature();
                // -------安全检测,生成PKCS10
                if (tag_extensions != null && tag_extensions.size() == 3) {
                    Boolean isPKCS10 = Boolean.parseBoolean(tag_extensions.get(2).data); //扩展里面判断是否是PKCS10
                    if (isPKCS10) {
                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + userInfo.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        // This CSR is built with the unlocked Signature itself; signature stays
                        // null here, so the assertion carries only the "p10" extension.
                        PKCS10 pkcs10 = new PKCS10("SHA256withRSA", distinguishedName, keyPair.getPublic(), s);

                        tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "p10";
                        tag_extension.data = new String(Base64.encode(pkcs10.getEncoded(), Base64.DEFAULT));
                    } else
                    // 调用系统自带的签名
                    {
                        s.update(uafDataBytes);
                        signature = s.sign();
                        tag_extension = null;
                    }
                } else {
                    // 调用系统自带的签名
                    s.update(uafDataBytes);
                    signature = s.sign();
                    tag_extension = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fetching the key, building the CSR or signing is reported as
                // status 0x02.
                signResponse.statusCode = 0x02;
                return signResponse;
            }
            authAssertion.signedData = uafv1SignedData;
            authAssertion.signature = signature;
            authAssertion.extension = tag_extension;

            signResponse.assertion = authAssertion.serialize();
            signResponse.statusCode = 0;
        }
        return signResponse;
    }

    /**
     * Cancels at most once: setting the signal to null makes later calls do nothing until onResume
     * makes a new one.
     */
    public final void cancelAuthentication() {
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan while the activity is hidden; onResume may restart it.
        cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the constructor's signal is still set, so no second thread starts. A new
        // scan starts only after a pause has cleared the signal and the user has not cancelled.
        if (cancellationSignal == null && !isCancelled) {
            cancellationSignal = new CancellationSignal();
            new FingerAuthThread(this).start();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before cancelling, so handleAuthError stays silent if it is called for
        // the cancelled scan; code 18 then goes to the handler.
        this.isCancelled = true;
        cancelAuthentication();
        this.handler.sendEmptyMessage(18);
        this.finish();
    }

    // Builds the signing CryptoObject for the current registration or authentication command
    static FingerprintManager.CryptoObject createCryptoObject(FingerActivity activity) {
        try {
            LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into deregisterCommand");
            // The Signature is created before the branch, so registration and signing both use
            // SHA256withRSA.
            Signature signature = Signature.getInstance("SHA256withRSA");
            LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + activity.operationType);
            PrivateKey privateKey;
            // Registration deserializes the command, then generates a key pair under the user name
            // plus AAID alias and uses its private key.
            if (activity.operationType.equals(OperationType.Reg.name())) {
                activity.registerCommand.deserialize(activity.fidoCmd);
                privateKey = AndroidKeyPairHelper.generateKeyPair(99, activity.registerCommand.userName + "004B#0001", activity,
                        activity.registerCommand.finalChallenge).getPrivate();
            } else {
                privateKey = null;
            }
            // Authentication gets a key only when exactly one account matches; with none or
            // several, privateKey stays null and no CryptoObject is returned.
            if (activity.operationType.equals(OperationType.Auth.name())) {
                activity.loadMatchingAccounts(activity.fidoCmd);
                if (activity.matchedAccounts.size() == 1) {
                    privateKey = AndroidKeyPairHelper.getPrivateKey(activity.matchedAccounts.get(0).userName + "004B#0001");
                }
            }
            if (privateKey == null) {
                return null;
            }
            LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + privateKey.getEncoded());
            signature.initSign(privateKey);
            return new FingerprintManager.CryptoObject(signature);
        } catch (Throwable throwable) {
            // Any throwable, checked or not, is rethrown unchanged; the throw keyword only
            // satisfies the compiler's flow check.
            throw rethrow(throwable);
        }
    }

    /**
     * Sends error 23 to the SDK error callback and shows the exit layout, only while the activity
     * is active and not cancelled; clearing isActive stops later errors from repeating the report.
     */
    static void handleAuthError(FingerActivity activity) {
        if (activity.isActive && !activity.isCancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            activity.exitLayout.setVisibility(View.VISIBLE);
            activity.isActive = false;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
