/*
 * Shows a fingerprint prompt and builds a FIDO UAF registration or authentication response from
 * the command bytes in the starting intent. onCreate checks that the device can use fingerprints;
 * if it cannot, it sends a numeric code to the SDK handler and finishes, and otherwise it starts
 * FingerprintInitThread. createCryptoObject prepares an RSA Signature for the operation, and
 * authenticate hands a CryptoObject to the sensor with authCallback. doRegister and doSign take
 * that CryptoObject and build the response, updating a per-key counter in CredentialStore.
 * createCryptoObject must run before either of them, because only it deserializes registerCommand
 * and fills matchedAuthenticators.
 */
package cn.com.dalrevex.fido.ui.finger;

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
import cn.com.dalrevex.fido.bean.authenticator.KeyHandleRecord;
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
import cn.com.dalrevex.fido.bean.record.CredentialRecord;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fido.common.constants.AttestationTypes;
import cn.com.dalrevex.fido.storage.CredentialStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyPairHelper;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.asn1.x500.SubjectName;
import cn.com.dalrevex.fido.util.pkcs10.Pkcs10Request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FingerNActivity
  extends Activity
{
  private KeyguardManager keyguardManager;
  /**
   * Read by checkFingerprintAvailability and authenticate, so it must be assigned in onCreate
   * before the availability check runs.
   */
  FingerprintManager fingerprintManager;
  /**
   * Lets showAuthError report a failure only once; disableErrorPrompt and showAuthError both clear
   * it.
   */
  boolean shouldShowError = true;
  private CredentialStore credentialStore;
  /**
   * Set when the user backs out or cancels; onResume and showAuthError read it so a cancelled
   * prompt is neither restarted nor reported as an error.
   */
  boolean cancelled = false;
  /**
   * Intent extra "type", compared with OperationType.Reg and OperationType.Auth names in
   * createCryptoObject; any other value leaves no key to sign with.
   */
  String operationType = null;
  /**
   * Raw command bytes from the "fidoCmd" extra, deserialized into registerCommand or signCommand
   * depending on operationType.
   */
  byte[] fidoCommand = null;
  /**
   * Key-handle records from signCommand whose access token matches; its size decides both whether
   * a key is loaded and which response doSign builds.
   */
  List<KeyHandleRecord> matchedAuthenticators = new ArrayList();
  SignCommand signCommand = new SignCommand();
  RegisterCommand registerCommand = new RegisterCommand();
  LogHelper logger;
  Handler handler;
  int retryCount = 0;
  /**
   * Used once per sensor session: cancelAuthentication cancels and nulls it, and onResume takes
   * null as the sign to create a fresh one and restart.
   */
  private CancellationSignal cancelSignal = new CancellationSignal();
  private FingerprintManager.AuthenticationCallback authCallback = new FingerAuthCallback(this);
  private TextView authTitle;
  private TextView authTitleTop;
  TextView userScanText;
  RelativeLayout exitLayout;
  TextView changeLoginModeView;
  View verticalLine;

  /**
   * Always returns true, so a caller can mark the activity cancelled inside an expression.
   */
  static boolean markCancelled(FingerNActivity activity)
  {
    activity.cancelled = true;
    return true;
  }

  /**
   * Always returns false after turning off the one-time error prompt.
   */
  static boolean disableErrorPrompt(FingerNActivity activity)
  {
    activity.shouldShowError = false;
    return false;
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.credentialStore = new CredentialStore(getApplicationContext());
    // The layout and every view id below are looked up by name at runtime in this app's package,
    // not through generated R constants.
    setContentView(getResources().getIdentifier("activity_finger", "layout", getPackageName()));
    this.operationType = getIntent().getStringExtra("type");
    this.fidoCommand = getIntent().getByteArrayExtra("fidoCmd");
    this.logger = LogHelper.getInstance();
    this.authTitle = ((TextView)findViewById(getResources().getIdentifier("authTitle", "id", getPackageName())));
    this.userScanText = ((TextView)findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName())));
    this.authTitleTop = ((TextView)findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName())));
    this.exitLayout = ((RelativeLayout)findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName())));
    this.verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));
    this.changeLoginModeView = ((TextView)findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName())));
    this.changeLoginModeView.setOnClickListener(new ChangeLoginModeClickListener(this));
    findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName())).setOnClickListener(new CancelClickListener(this));
    // The handler and both system services are fetched before checkFingerprintAvailability, which
    // dereferences them.
    this.handler = FIDOUISDK.getHandler();
    this.fingerprintManager = ((FingerprintManager)getSystemService("fingerprint"));
    this.keyguardManager = ((KeyguardManager)getSystemService("keyguard"));
    // A zero result starts the sensor flow. Any other value is sent as the message's what code to
    // the SDK handler before the activity closes, so the caller learns why the prompt never
    // appeared.
    int i = checkFingerprintAvailability();
    if (i == 0)
    {
      // cancelled is reset so a new prompt is not treated as already cancelled.
      this.cancelled = false;
      new FingerprintInitThread(this).start();
    }
    else{
      this.handler.sendEmptyMessage(i);
      finish();
    }
  }
  
  // Returns 0 when fingerprint authentication can be used, otherwise the error code to report.
  private int checkFingerprintAvailability()
  {
    // Checks run in a fixed order and the first failure decides the code: below API 23 gives 26,
    // missing permission 27, no manager or no hardware 28, no secure lock screen 29, no enrolled
    // finger 30. For example, a device with a sensor and a PIN but no enrolled finger returns 30.
    if (Build.VERSION.SDK_INT >= 23)
    {
      if (checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
        return 27;
      }
      boolean bool;
      try {
        if (this.fingerprintManager != null) {
          // isHardwareDetected is called through reflection; any reflective failure is reported
          // the same as absent hardware (28).
          bool = ((Boolean)FingerprintManager.class.getDeclaredMethod("isHardwareDetected", new Class[0]).invoke(this.fingerprintManager, new Object[0])).booleanValue();
        } else {
          return 28;
        }
      } catch (Exception localException1) {
        return 28;
      }
      if (!bool){
        return 28;
      }
      // The keyguard check comes after the hardware check, so a device with neither reports 28,
      // not 29.
      if (!this.keyguardManager.isKeyguardSecure()){
        return 29;
      }
      try {
        if (this.fingerprintManager != null) {
          // A reflective failure here maps to 30, the same code as having no enrolled
          // fingerprints.
          bool = ((Boolean)FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints", new Class[0]).invoke(this.fingerprintManager, new Object[0])).booleanValue();
        } else {
          return 28;
        }
      } catch (Exception localException2) {
        return 30;
      }
      if (!bool){
        return 30;
      }
      return 0;
    }
    return 26;
  }
  
  public final void authenticate(FingerprintManager.CryptoObject paramCryptoObject)
  {
    // Flags are 0 and the handler is null, so the framework delivers authCallback on the main
    // thread. Cancelling cancelSignal stops this session.
    this.fingerprintManager.authenticate(paramCryptoObject, this.cancelSignal, 0, this.authCallback, null);
  }
  
  /**
   * Replaces signCommand's contents and rebuilds matchedAuthenticators from scratch, so repeated
   * calls do not pile up earlier matches.
   */
  private void loadMatchedAuthenticators(byte[] paramArrayOfByte) {
    this.signCommand.deserialize(paramArrayOfByte);
    this.matchedAuthenticators = new ArrayList();
    Iterator localIterator = this.signCommand.keyHandles.iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      // Handles with no stored record are skipped. A handle listed twice in the command is matched
      // twice, which makes the list size greater than one.
      KeyHandleRecord localKeyHandleRecord = KeyPairHelper.findRecord(str);
      if ((localKeyHandleRecord != null) && 
        (localKeyHandleRecord.accessToken.equals(this.signCommand.khAccessToken))) {
        this.matchedAuthenticators.add(localKeyHandleRecord);
      }
      
    }
  }
  
  final RegisterResponse doRegister(FingerprintManager.CryptoObject paramCryptoObject, String paramString)
  {
    LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");
    RegisterResponse localRegisterResponse = new RegisterResponse();
    // Attestation types not listed in AttestationTypes.types give status 7 at once, with no key
    // generated and no counter touched.
    if (AttestationTypes.types.indexOf(Short.valueOf(this.registerCommand.attestationType)) == -1) {
      localRegisterResponse.statusCode = 7;
    }
    else {
      // The key pair is named by userName followed by the AAID. createCryptoObject, doSign and
      // getCertificateChain build the same name, so all of them stay tied to this user's key.
      KeyPair keyPair = KeyPairHelper.generateKeyPair(355, this.registerCommand.userName + "004B#0201");
      byte[] arrayOfByte1 = KeyPairHelper.encodePublicKey(keyPair);
      String str1 = CryptoTools.encodePrivateKey(keyPair.getPrivate());
      KeyHandleRecord localKeyHandleRecord = new KeyHandleRecord();
      localKeyHandleRecord.accessToken = this.registerCommand.khAccessToken;
      localKeyHandleRecord.privateKey = str1;
      localKeyHandleRecord.userName = this.registerCommand.userName;
      // The key handle encodes the access token, private key and user name; its hash gives keyID,
      // so the same record always yields the same keyID.
      String keyHandle = KeyPairHelper.encodeKeyHandle(localKeyHandleRecord);
      TAG_UAFV1_KRD localTAG_UAFV1_KRD = new TAG_UAFV1_KRD();
      localTAG_UAFV1_KRD.aaid = "004B#0201";
      localTAG_UAFV1_KRD.authenticatorVersion = 1;
      localTAG_UAFV1_KRD.authenticationMode = 1;
      localTAG_UAFV1_KRD.signatureAlgAndEncoding = 99;
      localTAG_UAFV1_KRD.publicKeyAlgAndEncoding = 355;
      localTAG_UAFV1_KRD.finalChallenge = this.registerCommand.finalChallenge;
      // keyID is the first 32 characters of the hash of the key handle, and the same rule is used
      // in doSign to find the counter row.
      localTAG_UAFV1_KRD.keyID = CryptoTools.hash(keyHandle).substring(0, 32);
      // Counter scheme: a new credential row is inserted and the counter reported is 1; an
      // existing row is bumped by one and saved. For example, a stored counter of 4 becomes 5 in
      // signCounter.
      int i = 1;
      CredentialRecord credentialRecord = this.credentialStore.findCredential("004B#0201", localTAG_UAFV1_KRD.keyID, this.registerCommand.userName);
      if (credentialRecord != null) {
        i += credentialRecord.getCounter();
        credentialRecord.setCounter(i);
        this.credentialStore.updateCredential(credentialRecord);
      }
      else
      {
        credentialRecord = new CredentialRecord("004B#0201", localTAG_UAFV1_KRD.keyID, this.registerCommand.userName);
        this.credentialStore.insertCredential(credentialRecord);
      }
      localTAG_UAFV1_KRD.signCounter = i;
      localTAG_UAFV1_KRD.regCounter = 0;
      localTAG_UAFV1_KRD.publicKey = arrayOfByte1;
      // uvi is derived from keyID and the string supplied by the caller of doRegister.
      localTAG_UAFV1_KRD.uvi = KeyPairHelper.computeUvi(localTAG_UAFV1_KRD.keyID, paramString);
      // These serialized KRD bytes are what either attestation path signs, so every KRD field must
      // be set before this line.
      byte[] arrayOfByte2 = localTAG_UAFV1_KRD.serialize();
      TAG_UAFV1_REG_ASSERTION localTAG_UAFV1_REG_ASSERTION = new TAG_UAFV1_REG_ASSERTION();
      TAG_ATTESTATION_BASIC_FULL localTAG_ATTESTATION_BASIC_FULL = null;
      TAG_ATTESTATION_BASIC_SURROGATE localTAG_ATTESTATION_BASIC_SURROGATE = null;
      TAG_EXTENSION localTAG_EXTENSION = null;
      TAG_EXTENSION2 localTAG_EXTENSION2 = null;
      byte[] arrayOfByte3 = null;
      String path;
      // Full basic attestation: the signature comes from CryptoTools.secCheck and not from signing
      // the KRD directly.
      if (this.registerCommand.attestationType == 15879) {
        try {
          Signature localSignature = paramCryptoObject.getSignature();
          path = getFilesDir().getPath() + "/fidoTable";
          // extensions.get(0) assumes at least one extension. With an empty list the exception is
          // caught below and the method returns null.
          if ("true".equals(this.registerCommand.extensions.get(0).data))
          {
            LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~\u4e0b\u8f7d\u8bc1\u4e66");
            // The subject name includes the current time in milliseconds, so every request carries
            // a different O value.
            SubjectName subjectName = new SubjectName("CN=" + localKeyHandleRecord.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
            Pkcs10Request localPkcs10Request = new Pkcs10Request("SHA256withRSA", subjectName, keyPair.getPublic());
            SecCheckResult localSecCheckResult = CryptoTools.secCheck(this, path, localSignature, this.registerCommand.userName + "004B#0201", Base64.decode("I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om".getBytes("ISO-8859-1"), 10), localPkcs10Request.getPublicKeyBytes(), arrayOfByte2);
            // A null result from secCheck aborts registration with a null response instead of a
            // status code, so callers must check for null.
            if (localSecCheckResult == null)
            {
              return null;
            }
            arrayOfByte3 = localSecCheckResult.signature;
            // The session key from secCheck is set before getEncryptedRequest is read for the
            // "encrypt" extension.
            localPkcs10Request.setSessionKey(localSecCheckResult.sessionKey);
            localTAG_EXTENSION = new TAG_EXTENSION();
            localTAG_EXTENSION.id = "encrypt";
            // Base64.DEFAULT inserts line breaks in the extension text, while the certificates
            // below use NO_WRAP.
            localTAG_EXTENSION.data = new String(Base64.encode(localPkcs10Request.getEncryptedRequest(), Base64.DEFAULT));
            Certificate[] certificateChain = CryptoTools.getCertificateChain(this.registerCommand.userName + "004B#0201");
            JSONArray localJSONArray = new JSONArray();
            Certificate[] certificates = certificateChain;
            int j = certificates.length;
            int k = 0;
            while (k < j)
            {
              Certificate x509Certificat = certificates[k];
              // Each certificate in the chain stored under the key name becomes one Base64 entry
              // of the JSON array sent in the "cert" extension.
              localJSONArray.add(Base64.encodeToString(x509Certificat.getEncoded(), Base64.NO_WRAP));
              k++;
            }
            localTAG_EXTENSION2 = new TAG_EXTENSION2();
            localTAG_EXTENSION2.id = "cert";
            localTAG_EXTENSION2.data = JSON.toJSONString(localJSONArray);
          }
          else
          {
            // The same secCheck call as the branch above, except no certificate-request public key
            // is passed, so only the KRD signature is produced.
            SecCheckResult localSecCheckResult = CryptoTools.secCheck(this, path, localSignature, this.registerCommand.userName + "004B#0201", Base64.decode("I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om".getBytes("ISO-8859-1"), 10), null, arrayOfByte2);
            if (localSecCheckResult == null) {
              return null;
            }
            arrayOfByte3 = localSecCheckResult.signature;
            Certificate[] certificateChain = CryptoTools.getCertificateChain(this.registerCommand.userName + "004B#0201");
            JSONArray localJSONArray = new JSONArray();
            Certificate[] arrayOfCertificate = certificateChain;
            int j = arrayOfCertificate.length;
            int k = 0;
            while (k < j)
            {
              Certificate x509Certificat = arrayOfCertificate[k];
              localJSONArray.add(Base64.encodeToString(x509Certificat.getEncoded(), Base64.NO_WRAP));
              k++;
            }
            localTAG_EXTENSION2 = new TAG_EXTENSION2();
            localTAG_EXTENSION2.id = "cert";
            localTAG_EXTENSION2.data = JSON.toJSONString(localJSONArray);
            // The "encrypt" extension is left null here, so the assertion carries only the "cert"
            // extension.
            localTAG_EXTENSION = null;
          }
        } catch (Exception localException1) {
          // Any failure in the full attestation path, including a missing extension or an encoding
          // error, ends with a null response.
          localException1.printStackTrace();
          return null;
        }
        localTAG_ATTESTATION_BASIC_FULL = new TAG_ATTESTATION_BASIC_FULL();
        localTAG_ATTESTATION_BASIC_FULL.signature = arrayOfByte3;
        ArrayList certificates = new ArrayList();
        // The attestation certificate list is a single fixed Base64 entry embedded here, not taken
        // from the generated key chain.
        certificates.add("MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0xOTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYTAkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYzZ7WLDbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQCMAAwHwYDVR0jBBgwFoAURTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqBHM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKlkZgaN7ZJY2InfazlMlcCIDoF+SaCWf9BRQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5");
        localTAG_ATTESTATION_BASIC_FULL.certificate = certificates;
        localTAG_UAFV1_REG_ASSERTION.attestationBasicFull = localTAG_ATTESTATION_BASIC_FULL;
        localTAG_UAFV1_REG_ASSERTION.extension = localTAG_EXTENSION;
        localTAG_UAFV1_REG_ASSERTION.extension2 = localTAG_EXTENSION2;
      }
      // Surrogate attestation: the KRD bytes are signed with the fingerprint-unlocked Signature
      // from the CryptoObject.
      if (this.registerCommand.attestationType == 15880) {
        try {
          Signature localSignature = paramCryptoObject.getSignature();
          if ("true".equals(this.registerCommand.extensions.get(0).data))
          {
            SubjectName subjectName = new SubjectName("CN=" + localKeyHandleRecord.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
            // The unlocked Signature is handed to Pkcs10Request and afterwards still used to sign
            // the KRD bytes.
            Pkcs10Request localPkcs10Request = new Pkcs10Request("SHA256withRSA", subjectName, keyPair.getPublic(), localSignature);
            localTAG_EXTENSION = new TAG_EXTENSION();
            localTAG_EXTENSION.id = "encrypt";
            localTAG_EXTENSION.data = new String(Base64.encode(localPkcs10Request.getEncryptedRequest(), Base64.DEFAULT));
            localTAG_UAFV1_REG_ASSERTION.extension = localTAG_EXTENSION;
            Certificate[] certificateChain = CryptoTools.getCertificateChain(this.registerCommand.userName + "004B#0201");
            JSONArray localJSONArray = new JSONArray();
            Certificate[] localCertificate1 = certificateChain;
            int k = localCertificate1.length;
            int m = 0;
            while (m < k)
            {
              Certificate localCertificate2 = localCertificate1[m];
              localJSONArray.add(Base64.encodeToString(localCertificate2.getEncoded(), Base64.NO_WRAP));
              m++;
            }
            localTAG_EXTENSION2 = new TAG_EXTENSION2();
            localTAG_EXTENSION2.id = "cert";
            localTAG_EXTENSION2.data = JSON.toJSONString(localJSONArray);
            // Signing happens after the extensions are built, so the assertion signature covers
            // only the KRD bytes, not the extensions.
            localSignature.update(arrayOfByte2);
            arrayOfByte3 = localSignature.sign();
          }
          else
          {
            Certificate[] certificateChain = CryptoTools.getCertificateChain(this.registerCommand.userName + "004B#0201");
            JSONArray localJSONArray = new JSONArray();
            Certificate[] localCertificates = certificateChain;
            int i1 = localCertificates.length;
            int n = 0;
            while (n < i1)
            {
              Certificate localCertificate1 = localCertificates[n];
              localJSONArray.add(Base64.encodeToString(localCertificate1.getEncoded(), Base64.NO_WRAP));
              n++;
            }
            localTAG_EXTENSION2 = new TAG_EXTENSION2();
            localTAG_EXTENSION2.id = "cert";
            localTAG_EXTENSION2.data = JSON.toJSONString(localJSONArray);
            localSignature.update(arrayOfByte2);
            arrayOfByte3 = localSignature.sign();
            // Without the extension flag no "encrypt" extension is attached, matching the full
            // attestation branch.
            localTAG_EXTENSION = null;
          }
        } catch (Exception localException3) {
          localException3.printStackTrace();
          return null;
        }
        localTAG_ATTESTATION_BASIC_SURROGATE = new TAG_ATTESTATION_BASIC_SURROGATE();
        localTAG_ATTESTATION_BASIC_SURROGATE.signature = arrayOfByte3;
        localTAG_UAFV1_REG_ASSERTION.attestationBasicSurrogate = localTAG_ATTESTATION_BASIC_SURROGATE;
        localTAG_UAFV1_REG_ASSERTION.extension = localTAG_EXTENSION;
        localTAG_UAFV1_REG_ASSERTION.extension2 = localTAG_EXTENSION2;
      }
      // If the type passed the check above but is neither of the two handled values, the assertion
      // holds only the KRD and no attestation block.
      localTAG_UAFV1_REG_ASSERTION.uafv1Krd = localTAG_UAFV1_KRD;
      localRegisterResponse.statusCode = 0;
      localRegisterResponse.assertion = localTAG_UAFV1_REG_ASSERTION.serialize();
      localRegisterResponse.keyHandle = keyHandle;
    }
    return localRegisterResponse;
  }
  
  final SignResponse doSign(FingerprintManager.CryptoObject paramCryptoObject, String paramString) {
    
    LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
    String str1 = this.signCommand.transactionContent;
    List localList = this.signCommand.extensions;
    int i = 1;
    SignResponse localSignResponse = new SignResponse();
    // An empty match list, whether from unknown handles or mismatched tokens, gives status 2
    // without touching any key.
    if (this.matchedAuthenticators.size() == 0)
    {
      localSignResponse.statusCode = 2;
    }
    else
    {
      // With several matches nothing is signed; the response only lists each user name and key
      // handle, and statusCode is not set on this path.
      if (this.matchedAuthenticators.size() > 1)
      {
        ArrayList localArrayList = new ArrayList();
        for (Iterator localIterator = this.matchedAuthenticators.iterator(); localIterator.hasNext();)
        {
          KeyHandleRecord record = (KeyHandleRecord)localIterator.next();
          String userName = record.userName;
          String str4 = KeyPairHelper.encodeKeyHandle(record);
          TAG_USERNAME_AND_KEYHANDLE localTAG_USERNAME_AND_KEYHANDLE2 = new TAG_USERNAME_AND_KEYHANDLE();
          localTAG_USERNAME_AND_KEYHANDLE2.keyHandle = str4;
          localTAG_USERNAME_AND_KEYHANDLE2.userName = userName;
          localArrayList.add(localTAG_USERNAME_AND_KEYHANDLE2);
        }
        localSignResponse.userNameAndKeyHandle = localArrayList;
      }
      else if (this.matchedAuthenticators.size() == 1)
      {
        KeyHandleRecord record = this.matchedAuthenticators.get(0);
        String str3 = KeyPairHelper.encodeKeyHandle(record);
        TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
        signedData.authenticationMode = 1;
        // A non-empty transaction text switches to mode 2 and carries its SHA256 hash. With no
        // text, mode stays 1 and tcHash is forced to null below.
        if (ByteUtils.isNotEmpty(str1))
        {
          signedData.tcHash = CryptoTools.digest(str1, "SHA256");
          signedData.authenticationMode = 2;
        }
        TAG_UAFV1_AUTH_ASSERTION authAssertion = new TAG_UAFV1_AUTH_ASSERTION();
        signedData.aaid = "004B#0201";
        signedData.authenticatorVersion = 1;
        signedData.signatureAlgAndEncoding = 99;
        signedData.authnrNonce = CryptoTools.generateNonce();
        signedData.finalChallenge = this.signCommand.finalChallenge;
        if (signedData.authenticationMode == 1) {
          signedData.tcHash = null;
        }
        // The same 32-character keyID rule as doRegister, so the counter row written at
        // registration is found again here.
        String str4 = CryptoTools.hash(str3).substring(0, 32);
        signedData.keyID = ByteUtils.toKeyId(str4);
        byte[] signature = null;
        TAG_EXTENSION localTAG_EXTENSION3 = null;
        CredentialRecord credentialRecord = this.credentialStore.findCredential("004B#0201", str4, record.userName);
        // The counter steps the same way as in doRegister: a stored 5 is reported and saved as 6,
        // and a missing row is created and reported as 1.
        if (credentialRecord != null) {
          i += credentialRecord.getCounter();
          credentialRecord.setCounter(i);
          this.credentialStore.updateCredential(credentialRecord);
        }
        else
        {
          credentialRecord = new CredentialRecord("004B#0201", str4, record.userName);
          this.credentialStore.insertCredential(credentialRecord);
        }
        signedData.signCounter = i;
        signedData.uvi = KeyPairHelper.computeUvi(str4, paramString);
        byte[] arrayOfByte = signedData.serialize();
        
        try {
          // The key pair generated here under the user's key name supplies only the public key for
          // the optional certificate request.
          KeyPair keyPair = KeyPairHelper.generateKeyPair(355, record.userName + "004B#0201");
          Signature localSignature = paramCryptoObject.getSignature();
          KeyPairHelper.encodePublicKey(keyPair);
          // The request flag is read only when exactly three extensions arrive, from the third
          // one. Boolean.parseBoolean treats null or any text other than "true", ignoring case, as
          // false.
          if ((localList != null) && (localList.size() == 3))
          {
            boolean bool = Boolean.parseBoolean(((List<TAG_EXTENSION>) localList).get(2).data);
            if (bool)
            {
              // When the request is built, the signed data is not signed and the assertion's
              // signature stays null, carrying the "p10" extension instead.
              SubjectName subjectName = new SubjectName("CN=" + record.userName + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
              Pkcs10Request localPkcs10Request = new Pkcs10Request("SHA256withRSA", subjectName, keyPair.getPublic(), localSignature);
              localTAG_EXTENSION3 = new TAG_EXTENSION();
              localTAG_EXTENSION3.id = "p10";
              localTAG_EXTENSION3.data = new String(Base64.encode(localPkcs10Request.getEncryptedRequest(), Base64.DEFAULT));
            }
            else
            {
              localSignature.update(arrayOfByte);
              signature = localSignature.sign();
            }
          }
          else
          {
            // Fewer or more than three extensions always lead to a plain signature over the
            // serialized signed data.
            localSignature.update(arrayOfByte);
            signature = localSignature.sign();
          }
        } catch (Exception localException2) {
          localException2.printStackTrace();
          // Any failure while preparing or signing reports status 2, the same code as finding no
          // matching key.
          localSignResponse.statusCode = 2;
          return localSignResponse;
        }
        
        authAssertion.signedData = signedData;
        authAssertion.signature = signature;
        authAssertion.extension = localTAG_EXTENSION3;
        localSignResponse.assertion = authAssertion.serialize();
        localSignResponse.statusCode = 0;
      }
    }
    return localSignResponse;
  }
  
  public final void cancelAuthentication()
  {
    // Nulling the signal makes this a one-shot cancel, and it also tells onResume that a new
    // sensor session is needed.
    if (this.cancelSignal != null)
    {
      this.cancelSignal.cancel();
      this.cancelSignal = null;
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The sensor session is stopped whenever the activity leaves the foreground; onResume restarts
    // it unless the user cancelled.
    cancelAuthentication();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // On the first resume after onCreate the signal is still set, so no second init thread starts.
    // Only a resume that follows onPause restarts the sensor.
    if (this.cancelSignal == null && !this.cancelled) {
      this.cancelSignal = new CancellationSignal();
      new FingerprintInitThread(this).start();
    }
  }
  
  @Override
  public void onBackPressed()
  {
    // cancelled is set before cancelling so that onResume does not restart the sensor and
    // showAuthError stays silent.
    this.cancelled = true;
    cancelAuthentication();
    // Code 18 is sent to the SDK handler so the caller learns the user backed out.
    this.handler.sendEmptyMessage(18);
    finish();
  }

  // Builds the signature object the fingerprint sensor unlocks, using the key for the current operation.
  static FingerprintManager.CryptoObject createCryptoObject(FingerNActivity activity)
  {
    try {
      LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into deregisterCommand");
      Signature localSignature = Signature.getInstance("SHA256withRSA");
      LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + activity.operationType);
      PrivateKey localPrivateKey;
      // For registration the command is deserialized here. doRegister reads registerCommand
      // without deserializing it, so this must run first.
      if (activity.operationType.equals(OperationType.Reg.name())) {
        activity.registerCommand.deserialize(activity.fidoCommand);
        // A signing key pair is generated under the same user-plus-AAID name, with the final
        // challenge passed along, and its private key initializes the Signature.
        localPrivateKey = KeyPairHelper.generateSigningKeyPair(99, activity.registerCommand.userName + "004B#0201", activity,
            activity.registerCommand.finalChallenge).getPrivate();
      } else {
        localPrivateKey = null;
      }
      if (activity.operationType.equals(OperationType.Auth.name())) {
        // For authentication the match list is filled here, and a private key is loaded only when
        // exactly one record matches.
        activity.loadMatchedAuthenticators(activity.fidoCommand);
        if (activity.matchedAuthenticators.size() == 1) {
          localPrivateKey = KeyPairHelper.loadPrivateKey(activity.matchedAuthenticators.get(0).userName + "004B#0201");
        }
      }
      // No key, from an unknown type, zero matches or several matches, yields a null CryptoObject
      // instead of an exception.
      if (localPrivateKey == null) {
        return null;
      }
      LogHelper.debug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + localPrivateKey.getEncoded());
      localSignature.initSign(localPrivateKey);
      return new FingerprintManager.CryptoObject(localSignature);
    } catch (Throwable localThrowable) {
      // Checked and unchecked failures alike, including a null operationType, leave this method
      // unchanged and undeclared.
      throw sneakyThrow(localThrowable);
    }
  }

  static void showAuthError(FingerNActivity activity)
  {
    // The error is reported once and never after a user cancel; clearing shouldShowError below
    // makes later calls do nothing.
    if (activity.shouldShowError && !activity.cancelled)
    {
      Message localMessage = new Message();
      Bundle localBundle = new Bundle();
      // The error callback receives code 23 under the "ERROR" key of the message data, not in the
      // message's what field.
      localBundle.putShort("ERROR", (short)23);
      localMessage.setData(localBundle);
      FIDOUISDK.getErrorCallback().sendMessage(localMessage);
      // The exit layout is made visible so the user can leave after a failed match.
      activity.exitLayout.setVisibility(View.VISIBLE);
      activity.shouldShowError = false;
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    // The cast to T is unchecked and erased, so any Throwable is thrown as it is. The declared
    // return type exists only so callers can write throw sneakyThrow(t) and satisfy the compiler.
    throw (T)paramThrowable;
  }
}
