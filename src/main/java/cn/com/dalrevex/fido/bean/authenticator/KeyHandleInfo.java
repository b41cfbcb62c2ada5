package cn.com.dalrevex.fido.bean.authenticator;

/**
 * KeyHandle 内容，同 {@link KeyHandleData}
 */
public class KeyHandleInfo extends KeyHandleData {
}
