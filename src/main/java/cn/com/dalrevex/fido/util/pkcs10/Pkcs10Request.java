package cn.com.dalrevex.fido.util.pkcs10;

import cn.com.dalrevex.fido.util.asn1.x500.SubjectName;
import cn.com.dalrevex.fido.util.pkcs.PKCS10;

import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PKCS#10 证书请求，同 {@link PKCS10}：待签数据、签名值、编码结果
 */
public class Pkcs10Request extends PKCS10 {
    public Pkcs10Request(String algorithm, SubjectName subject, PublicKey publicKey) {
        super(algorithm, subject, publicKey);
    }

    public Pkcs10Request(String algorithm, SubjectName subject, PublicKey publicKey, Signature signer) throws SignatureException {
        super(algorithm, subject, publicKey, signer);
    }

    public byte[] getPublicKeyBytes() {
        return getRequestInfo();
    }

    public void setSessionKey(byte[] signature) {
        setSignature(signature);
    }

    public byte[] getEncryptedRequest() {
        return getEncoded();
    }
}
