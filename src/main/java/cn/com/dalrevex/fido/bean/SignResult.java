/*
 * Immutable holder filled by the constructor; getters return the stored array references without
 * copying, so changes made by a caller show in the holder.
 */
package cn.com.dalrevex.fido.bean;

/**
 * 手势认证器签名结果：数据签名、证书请求签名、由手势导出的口令
 */
public class SignResult {
    private final byte[] sig;
    private final byte[] p10;
    private final String password;

    public SignResult(byte[] sig, byte[] p10, String password) {
        this.sig = sig;
        this.p10 = p10;
        this.password = password;
    }

    public byte[] getSig() {
        return sig;
    }

    public byte[] getP10() {
        return p10;
    }

    public String getPassword() {
        return password;
    }
}
