package cn.com.dalrevex.fido.util.pkcs;

import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;

import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PKCS#10 证书请求，同 {@link PKCS10}
 */
public class P10Request extends PKCS10 {
    public P10Request(String algorithm, DistinguishedName subject, PublicKey publicKey) {
        super(algorithm, subject, publicKey);
    }

    public P10Request(String algorithm, DistinguishedName subject, PublicKey publicKey, Signature signer) throws SignatureException {
        super(algorithm, subject, publicKey, signer);
    }

    public byte[] getDataToSign() {
        return getRequestInfo();
    }
}
