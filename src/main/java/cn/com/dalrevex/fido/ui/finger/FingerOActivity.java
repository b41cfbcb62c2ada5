/*
 * Runs one fingerprint-gated FIDO UAF registration or authentication on the command bytes passed
 * in the launching intent. onCreate checks that fingerprint use is possible and, if so, starts
 * FingerAuthThread; otherwise it sends the status code to the SDK handler and finishes.
 * createCryptoObject deserializes the command into registerCommand or signCommand and
 * matchedAuthenticators, and returns an RSA Signature that authenticate hands to
 * FingerprintManager. doRegister and doSign read that shared command state, so they depend on
 * createCryptoObject having run first. Both of them bump a per-key counter in SignCounterDao. The
 * pause, resume and back handlers cancel and restart the prompt through cancellationSignal.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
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
import cn.com.dalrevex.fido.bean.authenticator.KeyHandleData;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_FULL;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_SURROGATE;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION2;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.bean.counter.SignCounter;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fido.common.AuthenticatorConfig;
import cn.com.dalrevex.fido.db.SignCounterDao;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyPairHelper;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.pkcs.P10Request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class FingerOActivity extends Activity {

    /**
     * Cleared by reportAuthError, so the error callback fires at most once per activity instance.
     */
    boolean isActive = true;
    /**
     * Set only by onBackPressed; once true, onResume no longer restarts authentication and
     * reportAuthError stays silent.
     */
    boolean isCancelled = false;
    Handler handler;
    private TextView authTitle;
    View verticalLine;
    /**
     * Compared against OperationType names in createCryptoObject to pick the registration or the
     * authentication path.
     */
    String cmdType = null;
    /**
     * Raw serialized command; only createCryptoObject deserializes it, into registerCommand or
     * signCommand.
     */
    byte[] fidoCommand = null;
    TextView userScanText;
    private TextView authTitleTop;
    private KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    RelativeLayout exitLayout;
    LogHelper logHelper;
    /**
     * Key handles from the sign command whose access token matches; rebuilt on each
     * loadAuthenticators call and read by doSign.
     */
    List<KeyHandleData> matchedAuthenticators = new ArrayList<>();
    TextView changeLoginModeView;
    /**
     * Holds one counter row per aaid, keyID and user name, shared by registration and signing.
     */
    private SignCounterDao credentialStore;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialStore = new SignCounterDao(getApplicationContext());

        // Layouts and view ids are resolved by name at runtime through getIdentifier rather than
        // through generated R constants.
        setContentView(getResources().getIdentifier("activity_finger","layout",getPackageName()));

        cmdType = getIntent().getStringExtra("type");
        fidoCommand = getIntent().getByteArrayExtra("fidoCmd");
        logHelper = LogHelper.getInstance();

        authTitle = (TextView) findViewById(getResources().getIdentifier("authTitle","id",getPackageName()));

        userScanText = (TextView) findViewById(getResources().getIdentifier("user_scan_text","id",getPackageName()));
        authTitleTop = (TextView) findViewById(getResources().getIdentifier("authTitle_top","id",getPackageName()));
        exitLayout = (RelativeLayout) findViewById(getResources().getIdentifier("exit_layout","id",getPackageName()));
        verticalLine = findViewById(getResources().getIdentifier("vertical_line","id",getPackageName()));

        changeLoginModeView = (TextView) findViewById(getResources().getIdentifier("change_login_mode","id",getPackageName()));
        // The listener receives this activity instance.
        changeLoginModeView.setOnClickListener(new ChangeLoginModeClickListener(this));

        findViewById(getResources().getIdentifier("btn_cancel","id",getPackageName())).setOnClickListener(new CancelClickListener(this));

        // Status codes from getFingerprintStatus and the back-press code 18 are sent to this SDK
        // handler.
        handler = FIDOUISDK.getHandler();

        //获取指纹管理
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        //获取管理keyguard锁
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // A result of 0 means permission, hardware, a secure keyguard and enrolled fingerprints
        // are all present.
        int status = getFingerprintStatus();
        if (status == 0) {
            isCancelled = false;
            new FingerAuthThread(this).start();

        }else{
            // A non-zero status is forwarded unchanged and the activity closes without showing a
            // prompt.
            handler.sendEmptyMessage(status);
            finish();
        }
    }

    //获取指纹设置状态
    private int getFingerprintStatus(){
        // Below API level M this returns 26 at once, before any hardware check; from M on, a
        // missing USE_FINGERPRINT permission returns 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                return 27;
            }
        } else {
            return 26;
        }

        boolean hadWare = false;
        try{
            if (fingerprintManager != null) {
                // Both hardware probes run through reflection; a missing manager or any reflective
                // failure yields 28.
                Method isHardwareDetected = FingerprintManager.class.getDeclaredMethod("isHardwareDetected");
                hadWare = (Boolean) isHardwareDetected.invoke(fingerprintManager);
            }else{
                return 28;
            }
        }catch (Exception e){
            return 28;
        }

        if (!hadWare) {
            return 28;
        }else {
            // With hardware present but no secure lock screen, the result is 29.
            if (!keyguardManager.isKeyguardSecure())
                return 29;
        }

        boolean hasEnrollFP = false;
        try{
            if (fingerprintManager != null) {
                // Here a reflective failure maps to 30, the same code as "nothing enrolled",
                // rather than to 28.
                Method getEnrolledFingerprints = FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
                hasEnrollFP = (Boolean) getEnrolledFingerprints.invoke(fingerprintManager);
            }else{
                return 28;
            }
        }catch (Exception e){
            return 30;
        }

        if (!hasEnrollFP) {
            return 30;
        }

        return 0;
    }

    /**
     * Filled by createCryptoObject and then read by doSign and doRegister; neither of those
     * methods deserializes anything itself.
     */
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();
    /**
     * Decodes each key handle in the command and keeps it only if decoding succeeds and its
     * khAccessToken equals the command's token. For example, three handles where one fails to
     * decode and one carries another token leave a list of one.
     */
    private void loadAuthenticators(byte[] commandData){
        signCommand.deserialize(commandData);
        matchedAuthenticators = new ArrayList<>();
        for (String keyHandle : signCommand.keyHandles) {
            KeyHandleData authInfo = KeyPairHelper.decodeKeyHandle(keyHandle);
            if (authInfo != null && authInfo.khAccessToken.equals(signCommand.khAccessToken)) {
                // keyHandle match the khaccesstoken
                matchedAuthenticators.add(authInfo);
            }
        }
    }
    int retryCount = 0;

    /**
     * Builds the registration response from registerCommand. It returns status 7 for an
     * unsupported attestation type and null when any signing step throws.
     */
    final RegisterResponse doRegister(FingerprintManager.CryptoObject cryptoObject, String challenge) {
        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");
        RegisterResponse regResponse = new RegisterResponse();
        // The attestation type must appear in AuthenticatorConfig.attestationTypes; otherwise
        // status 7 is returned before any key is generated.
        int icType=AuthenticatorConfig.attestationTypes.indexOf(registerCommand.attestationType);
        if(icType==-1){
            regResponse.statusCode= 7;
            return regResponse;
        }

        // The alias userName + "004B#0202" is the same string used later for secCheck,
        // getCertificateChain and key lookup during authentication.
        KeyPair keyPair= KeyPairHelper.generateKeyPair(355,registerCommand.userName+"004B#0202");
        byte[] publicKey= KeyPairHelper.encodePublicKey(keyPair);
        KeyHandleData auth = new KeyHandleData();
        auth.khAccessToken=registerCommand.khAccessToken;
        auth.privateKey=CryptoTools.encodePrivateKey(keyPair.getPrivate());
        auth.userName=registerCommand.userName;
        // The handle packs the access token, the encoded private key and the user name;
        // loadAuthenticators later decodes these same fields to match handles.
        String keyHandle = KeyPairHelper.encodeKeyHandle(auth);

        // TAG_UAFV1_KRD (Key Registration Data)
        TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
        krd.aaid = "004B#0202";
        krd.authenticatorVersion = 1;
        krd.authenticationMode = 1;
        krd.signatureAlgAndEncoding = 99;
        krd.publicKeyAlgAndEncoding = 355;
        krd.finalChallenge = registerCommand.finalChallenge;
        // keyID is the first 32 characters of the key handle's digest string; the same string keys
        // the counter row.
        krd.keyID = CryptoTools.digestHex(keyHandle).substring(0,32);
        // An existing row has its counter incremented and saved, e.g. stored 4 becomes 5 and 5 is
        // used. With no row, a new record is inserted and 1 is used.
        SignCounter db= credentialStore.find("004B#0202",krd.keyID,registerCommand.userName);
        int signCount=1;
        if(db!=null){
            signCount=db.getCounter()+1;
            db.setCounter(signCount);
            credentialStore.update(db);
        }else {
            SignCounter record = new SignCounter("004B#0202", krd.keyID, registerCommand.userName);
            credentialStore.insert(record);
        }
        krd.signCounter = signCount;
        krd.regCounter = 0;
        krd.publicKey = publicKey;
        // The uvi is derived from this keyID and the challenge passed in by the caller.
        krd.uvi = KeyPairHelper.computeUvi(krd.keyID,challenge);


        // Every KRD field must be set before this point, because the attestation signatures below
        // cover these serialized bytes.
        byte[] objKrd = krd.serialize();

        // TAG_UAFV1_REG_ASSERTION (Registration Assertion)
        TAG_UAFV1_REG_ASSERTION regAssertion = new TAG_UAFV1_REG_ASSERTION();
        // These stay null unless an extension branch below assigns them; they are then written
        // into the assertion as they are.
        TAG_EXTENSION tag_extension = null;
        TAG_EXTENSION2 tag_extension2=null;
        // basic full attestation
        if (registerCommand.attestationType == 15879) {
            byte[] sign=null;
            try{
                // The Signature comes from the CryptoObject unlocked by the fingerprint prompt and
                // is passed to secCheck rather than used directly.
                Signature signature=cryptoObject.getSignature();

                // secCheck is given a path under the app's files directory.
                String path = this.getFilesDir().getPath()+"/fidoTable";
                // Any exception in this try block aborts the registration with a null response,
                // including when extensions has no first element.
                if("true".equals(registerCommand.extensions.get(0).data)){
                    LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~下载证书");
                    // The subject includes the current time in milliseconds, so each certificate
                    // request gets a distinct subject.
                    DistinguishedName certId = new DistinguishedName("CN="+auth.userName+",O=cfca"+System.currentTimeMillis()+",OU=cfca,C=CN");
                    P10Request p10 = new P10Request("SHA256withRSA",certId,keyPair.getPublic());
                    // secCheck receives the P10 bytes to sign together with objKrd and returns
                    // both signatures. A null result aborts registration with a null response.
                    SecCheckResult result=CryptoTools.secCheck(this,path,signature,registerCommand.userName+"004B#0202",Base64.decode("I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP),p10.getDataToSign(),objKrd);
                    if(result==null)
                        return null;
                    sign=result.signature;
                    p10.setSignature(result.p10Signature);
                    tag_extension = new  TAG_EXTENSION();
                    tag_extension.id="encrypt";
                    // The encoded P10 request travels as Base64 in the "encrypt" extension.
                    tag_extension.data=new String(Base64.encode(p10.getEncoded(), Base64.DEFAULT));

                    // Each certificate of the alias's chain is Base64-encoded without line breaks
                    // into a JSON array, which becomes the "cert" extension.
                    Certificate[] certs=CryptoTools.getCertificateChain(registerCommand.userName+"004B#0202");
                    JSONArray certArr = new JSONArray();
                    for (Certificate cc : certs) {
                        certArr.add(Base64.encodeToString(cc.getEncoded(), Base64.NO_WRAP));
                    }
                    tag_extension2=new TAG_EXTENSION2();
                    tag_extension2.id="cert";
                    tag_extension2.data=JSON.toJSONString(certArr);


                }else{
                    // Same as above, except that no P10 data is passed, so only the KRD signature
                    // is taken from the result.
                    SecCheckResult result=CryptoTools.secCheck(this,path,signature,registerCommand.userName+"004B#0202",Base64.decode("I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP),null,objKrd);
                    if(result==null){
                        return null;
                    }
                    sign=result.signature;
                    Certificate[] certs=CryptoTools.getCertificateChain(registerCommand.userName+"004B#0202");
                    JSONArray certArr = new JSONArray();
                    for (Certificate cc : certs) {
                        certArr.add(Base64.encodeToString(cc.getEncoded(), Base64.NO_WRAP));
                    }
                    tag_extension2=new TAG_EXTENSION2();
                    tag_extension2.id="cert";
                    tag_extension2.data=JSON.toJSONString(certArr);
                }

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

            TAG_ATTESTATION_BASIC_FULL tag_attestation_basic_full = new TAG_ATTESTATION_BASIC_FULL();
            tag_attestation_basic_full.signature = sign;
            List<String> cs=new ArrayList<String>();
            // The certificate list holds this single fixed Base64 entry.
            cs.add("MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0xOTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYTAkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYzZ7WLDbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQCMAAwHwYDVR0jBBgwFoAURTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqBHM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKlkZgaN7ZJY2InfazlMlcCIDoF+SaCWf9BRQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5");


            tag_attestation_basic_full.certificate=cs;

            regAssertion.attestationBasicFull = tag_attestation_basic_full;
            regAssertion.extension=tag_extension;
            regAssertion.extension2=tag_extension2;

        }
        // basic surrogate attestation
        if (registerCommand.attestationType == 15880) {
            byte[] sign=null;
            try{
                Signature signature=cryptoObject.getSignature();
                if("true".equals(registerCommand.extensions.get(0).data)){
                    DistinguishedName certId = new DistinguishedName("CN="+auth.userName+",O=cfca"+System.currentTimeMillis()+",OU=cfca,C=CN");
                    // Here the P10 request receives the Signature object itself, and it is built
                    // before that same object signs objKrd.
                    P10Request p10 = new P10Request("SHA256withRSA",certId,keyPair.getPublic(),signature);
                    tag_extension = new  TAG_EXTENSION();
                    tag_extension.id="encrypt";
                    tag_extension.data=new String(Base64.encode(p10.getEncoded(), Base64.DEFAULT));
                    regAssertion.extension=tag_extension;

                    Certificate[] certs=CryptoTools.getCertificateChain(registerCommand.userName+"004B#0202");
                    JSONArray certArr = new JSONArray();
                    for (Certificate cc : certs) {
                        certArr.add(Base64.encodeToString(cc.getEncoded(), Base64.NO_WRAP));
                    }
                    tag_extension2=new TAG_EXTENSION2();
                    tag_extension2.id="cert";
                    tag_extension2.data=JSON.toJSONString(certArr);
                    // The KRD signature is produced directly by the fingerprint-unlocked
                    // Signature, without going through secCheck.
                    signature.update(objKrd);
                    sign=signature.sign();

                }else{
                    Certificate[] certs=CryptoTools.getCertificateChain(registerCommand.userName+"004B#0202");
                    JSONArray certArr = new JSONArray();
                    for (Certificate cc : certs) {
                        certArr.add(Base64.encodeToString(cc.getEncoded(), Base64.NO_WRAP));
                    }
                    tag_extension2=new TAG_EXTENSION2();
                    tag_extension2.id="cert";
                    tag_extension2.data=JSON.toJSONString(certArr);
                    signature.update(objKrd);
                    sign=signature.sign();
                }
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

            TAG_ATTESTATION_BASIC_SURROGATE tag_attestation_basic_surrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
            tag_attestation_basic_surrogate.signature = sign;
            regAssertion.attestationBasicSurrogate = tag_attestation_basic_surrogate;
            regAssertion.extension=tag_extension;
            regAssertion.extension2=tag_extension2;
        }


        // The KRD is attached last and serialized again inside the assertion; its fields were not
        // changed after objKrd was taken.
        regAssertion.uafv1Krd = krd;

        regResponse.statusCode = 0;
        regResponse.assertion = regAssertion.serialize();
        // The caller gets the same key handle that a later sign command has to present.
        regResponse.keyHandle = keyHandle;

        return regResponse;

    }

    /**
     * Builds the authentication response from signCommand and matchedAuthenticators, using the
     * challenge passed in. No match gives status 2; several matches give user names and key
     * handles; a single match gives a signed assertion.
     */
    final SignResponse doSign(FingerprintManager.CryptoObject cryptoObject, String challenge) {

        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
        SignResponse signResponse = new SignResponse();

        String   transactionContent      = signCommand.transactionContent;
        List<TAG_EXTENSION>   	extensions = signCommand.extensions;
        int matchSize = matchedAuthenticators.size();
        //no match authenticator can be find
        if(matchSize==0){
            // Status 2 covers both "no matching key handle" and a signing failure further down.
            signResponse.statusCode = 2;
            return signResponse;
        }
        //more than one authenticator match
        if(matchSize>1){
            // With several candidates, each key handle is re-encoded and paired with its user
            // name, and no assertion or signature is built.
            List<TAG_USERNAME_AND_KEYHANDLE> list =new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();
            for(KeyHandleData au:matchedAuthenticators){
                String userName = au.userName;
                String keyHandle = KeyPairHelper.encodeKeyHandle(au);
                TAG_USERNAME_AND_KEYHANDLE tag_keyhandle = new TAG_USERNAME_AND_KEYHANDLE();
                tag_keyhandle.keyHandle = keyHandle;
                tag_keyhandle.userName = userName;
                list.add(tag_keyhandle);
            }
            signResponse.userNameAndKeyHandle = list;
        }else if(matchedAuthenticators.size()==1){
            KeyHandleData authInfo = matchedAuthenticators.get(0);
            String keyHandle = KeyPairHelper.encodeKeyHandle(authInfo);

            TAG_UAFV1_SIGNED_DATA tag_uafv1_signedData = new TAG_UAFV1_SIGNED_DATA();
            tag_uafv1_signedData.authenticationMode = 1;
            //only use tranactionContext in authentication mode 2.
            if(ByteUtils.isNotEmpty(transactionContent)){
                byte[] transContentHash=CryptoTools.digest(transactionContent,"SHA256");
                tag_uafv1_signedData.tcHash = transContentHash;
                tag_uafv1_signedData.authenticationMode = 2;
            }
            TAG_UAFV1_AUTH_ASSERTION tag_uafv1_auth_assertion = new TAG_UAFV1_AUTH_ASSERTION();
            tag_uafv1_signedData.aaid = "004B#0202";
            tag_uafv1_signedData.authenticatorVersion = 1;
            tag_uafv1_signedData.signatureAlgAndEncoding = 99;
            tag_uafv1_signedData.authnrNonce = CryptoTools.generateNonce();
            tag_uafv1_signedData.finalChallenge = signCommand.finalChallenge;
            if(tag_uafv1_signedData.authenticationMode==1)
                tag_uafv1_signedData.tcHash = null;
            // The keyID is recomputed from the re-encoded handle; the raw 32-character string keys
            // the counter, while the signed data stores it after formatKeyId.
            String keyIDStr = CryptoTools.digestHex(keyHandle);
            keyIDStr=keyIDStr.substring(0,32);
            tag_uafv1_signedData.keyID = ByteUtils.formatKeyId(keyIDStr);
            // Same counter rule as in registration: an existing row goes up by one and is saved,
            // and a missing row is inserted with 1 used.
            SignCounter db= credentialStore.find("004B#0202",keyIDStr,authInfo.userName);
            int signCount=1;
            if(db!=null){
                signCount=db.getCounter()+1;
                db.setCounter(signCount);
                credentialStore.update(db);
            }else {
                SignCounter record = new SignCounter("004B#0202", keyIDStr, authInfo.userName);
                credentialStore.insert(record);
            }
            tag_uafv1_signedData.signCounter = signCount;
            tag_uafv1_signedData.uvi = KeyPairHelper.computeUvi(keyIDStr,challenge);


            // Serialized once; these exact bytes are what gets signed in the plain branch below.
            byte[] objSignedData = tag_uafv1_signedData.serialize();

            byte[] sign=null;
            TAG_EXTENSION tag_extension = null;
            try{
                // The public key of this pair is used only when building the P10 request.
                KeyPair keyPair = KeyPairHelper.generateKeyPair(355,authInfo.userName+"004B#0202");
                Signature signature=cryptoObject.getSignature();
                // Only when there are exactly three extensions and the third one's data parses as
                // true is a "p10" extension built. In that case sign stays null and the signed
                // data is not signed here.
                if(extensions!= null&&extensions.size()==3&&Boolean.parseBoolean(extensions.get(2).data)){
                    DistinguishedName certId = new DistinguishedName("CN="+authInfo.userName+",O=cfca"+System.currentTimeMillis()+",OU=cfca,C=CN");
                    P10Request p10 = new P10Request("SHA256withRSA",certId,keyPair.getPublic(),signature);
                    tag_extension = new  TAG_EXTENSION();
                    tag_extension.id="p10";
                    tag_extension.data=new String(Base64.encode(p10.getEncoded(), Base64.DEFAULT));

                }else{
                    signature.update(objSignedData);
                    sign=signature.sign();
                }

            }catch (Exception e){
                e.printStackTrace();
                // Any exception during key generation, P10 building or signing ends the operation
                // with status 2 and no assertion.
                signResponse.statusCode = 2;
                return signResponse;
            }
            tag_uafv1_auth_assertion.signedData = tag_uafv1_signedData;
            tag_uafv1_auth_assertion.signature = sign;
            tag_uafv1_auth_assertion.extension=tag_extension;



            byte[] assertion = tag_uafv1_auth_assertion.serialize();


            signResponse.assertion = assertion;
            // Status 0 is set only on the single-match path; with several matches the status keeps
            // whatever value the response object starts with.
            signResponse.statusCode = 0;
        }
        return signResponse;
    }


    /**
     * Starts the fingerprint prompt using the current cancellationSignal and the shared callback;
     * nothing happens if the manager is unavailable.
     */
    public final void authenticate(FingerprintManager.CryptoObject crypto) {
        if (fingerprintManager != null)
            fingerprintManager.authenticate(crypto, cancellationSignal, 0, authCallback, null);
    }

    /**
     * Starts non-null, so the first onResume after onCreate does not start a second authentication
     * thread.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private FingerprintManager.AuthenticationCallback authCallback = new FingerAuthCallback(this);

    // Builds the signature for the fingerprint prompt from the key of the current command type
    FingerprintManager.CryptoObject createCryptoObject() throws Exception {
        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into deregisterCommand");
        // Both paths end with initSign on an RSA SHA256 Signature. For Reg, registerCommand is
        // deserialized and a signing key pair is created for the alias and finalChallenge. For
        // Auth, the key is loaded only when exactly one authenticator matched.
        Signature signature = Signature.getInstance("SHA256withRSA");
        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + cmdType);
        PrivateKey key = null;
        if (cmdType.equals(OperationType.Reg.name())) {
            registerCommand.deserialize(fidoCommand);
            key = KeyPairHelper.createSigningKeyPair(99, registerCommand.userName + "004B#0202", this,
                    registerCommand.finalChallenge).getPrivate();
        }
        if (cmdType.equals(OperationType.Auth.name())) {
            loadAuthenticators(fidoCommand);
            if (matchedAuthenticators.size() == 1) {
                key = KeyPairHelper.loadPrivateKey(matchedAuthenticators.get(0).userName + "004B#0202");
            }
        }
        LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + key.getEncoded());
        signature.initSign(key);
        return new FingerprintManager.CryptoObject(signature);
    }

    // Reports the authentication error once and shows the exit layout
    void reportAuthError() {
        if (isActive && !isCancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            // The error is sent as a short value of 23 under the key "ERROR" through the SDK error
            // callback, not through the status handler.
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            exitLayout.setVisibility(View.VISIBLE);
            isActive = false;
        }
    }

    /**
     * Cancels the running prompt and drops the signal; the null value tells onResume to create a
     * fresh signal and restart. Repeated calls do nothing.
     */
    public final void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;

        }

    }

    @Override
    public void onBackPressed() {
        // The flag is set before cancelling, so the cancelled prompt cannot trigger
        // reportAuthError and a later onResume does not restart it.
        isCancelled = true;

        cancelAuthentication();

        // Code 18 goes to the SDK handler before the activity finishes.
        handler.sendEmptyMessage(18);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen always cancels the prompt; whether it is restarted is decided in
        // onResume.
        cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only after a pause cancelled the prompt and the user has not backed out; a new
        // signal is needed because a cancelled one is not reused.
        if (cancellationSignal == null && !isCancelled) {
            cancellationSignal = new CancellationSignal();
            new FingerAuthThread(this).start();
        }

    }
}
