/*
 * Checked exception carrying only a message; createCryptoObject throws it when no key is found.
 */
package cn.com.dalrevex.fido.common;

/**
 * FIDO 认证器处理异常
 */
public class FidoException extends Exception {
    public FidoException(String message) {
        super(message);
    }
}
