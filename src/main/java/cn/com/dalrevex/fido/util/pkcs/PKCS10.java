package cn.com.dalrevex.fido.util.pkcs;

import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PKCS#10 证书请求（DER）：CertificationRequestInfo 由调用方或指纹解锁的 Signature 签名
 */
public class PKCS10 {
    /** sha256WithRSAEncryption 1.2.840.113549.1.1.11 */
    private static final byte[] SHA256_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};

    private final byte[] requestInfo;
    private byte[] signature;

    public PKCS10(String algorithm, DistinguishedName subject, PublicKey publicKey) {
        if (!"SHA256withRSA".equalsIgnoreCase(algorithm)) {
            throw new IllegalArgumentException(algorithm);
        }
        requestInfo = der(0x30, der(0x02, new byte[]{0}), subject.getEncoded(), publicKey.getEncoded(), new byte[]{(byte) 0xA0, 0});
    }

    public PKCS10(String algorithm, DistinguishedName subject, PublicKey publicKey, Signature signer) throws SignatureException {
        this(algorithm, subject, publicKey);
        signer.update(requestInfo);
        signature = signer.sign();
    }

    public byte[] getRequestInfo() {
        return requestInfo;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /** 未设签名时签名位串为空 */
    public byte[] getEncoded() {
        byte[] sig = signature == null ? new byte[0] : signature;
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return der(0x30, requestInfo, der(0x30, SHA256_RSA), der(0x03, bits));
    }

    /** sha256WithRSAEncryption 算法标识 */
    public static byte[] algorithmId() {
        return der(0x30, SHA256_RSA);
    }

    /** DER：tag + 长度 + 依次拼接的内容 */
    public static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(body.toByteArray(), 0, len);
        return out.toByteArray();
    }
}
