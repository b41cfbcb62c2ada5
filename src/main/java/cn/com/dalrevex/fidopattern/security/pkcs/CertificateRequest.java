package cn.com.dalrevex.fidopattern.security.pkcs;

import cn.com.dalrevex.fido.util.pkcs.PKCS10;
import cn.com.dalrevex.fidopattern.security.asn1.x500.DistinguishedName;

import java.security.PublicKey;

/**
 * PKCS#10 证书请求，同 {@link PKCS10}
 */
public class CertificateRequest extends PKCS10 {
    public CertificateRequest(String algorithm, DistinguishedName subject, PublicKey publicKey) {
        super(algorithm, subject, publicKey);
    }

    public byte[] getInfoBytes() {
        return getRequestInfo();
    }
}
