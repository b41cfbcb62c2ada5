/*
 * Holds one UAF protocol message as text; toString returns that text unchanged, even when null.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import java.io.Serializable;

/**
 * UAF 协议消息（JSON 文本）
 */
public class UAFMessage implements Serializable {
    public String uafProtocolMessage;

    @Override
    public String toString() {
        return uafProtocolMessage;
    }
}
