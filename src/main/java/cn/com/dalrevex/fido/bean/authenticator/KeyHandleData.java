/*
 * Plain key handle fields; token and setToken read and write khAccessToken and let subclasses keep
 * the token elsewhere.
 */
package cn.com.dalrevex.fido.bean.authenticator;

/**
 * KeyHandle 内容：用户名、KHAccessToken、私钥
 */
public class KeyHandleData {
    public String userName;
    public String khAccessToken;
    public String privateKey;

    public String token() {
        return khAccessToken;
    }

    public void setToken(String token) {
        khAccessToken = token;
    }
}
