/*
 * Keeps the token in accessToken; setToken also writes khAccessToken so code reading that field
 * directly still sees it.
 */
package cn.com.dalrevex.fido.bean.authenticator;

/**
 * KeyHandle 内容，同 {@link KeyHandleData}，KHAccessToken 名为 accessToken
 */
public class KeyHandleRecord extends KeyHandleData {
    public String accessToken;

    @Override
    public String token() {
        return accessToken;
    }

    @Override
    public void setToken(String token) {
        accessToken = token;
        khAccessToken = token;
    }
}
