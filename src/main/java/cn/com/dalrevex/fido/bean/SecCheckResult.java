/*
 * Plain holder of signature and key byte arrays, with no behaviour of its own.
 */
package cn.com.dalrevex.fido.bean;

/**
 * 安全检测结果：注册数据(KRD)的签名与证书请求的签名
 */
public class SecCheckResult {
    /** KRD 签名 */
    public byte[] signature;
    public byte[] attestationSignature;
    /** PKCS#10 证书请求签名 */
    public byte[] csrSignature;
    public byte[] sessionKey;
    public byte[] p10Signature;
}
