package cn.com.dalrevex.fido.bean.authenticator.command;

import java.io.Serializable;

/**
 * 
 * background: 注册命令响应，statusCode 0 为成功，7 为不支持的证明类型
 * <p>
 * tag: TAG_UAFV1_REGISTER_CMD_RESPONSE = 0x3602
 * 
 **/
public class RegisterResponse implements Serializable {
	public short statusCode;
	/** TAG_UAFV1_REG_ASSERTION */
	public byte[] assertion;
	/** TAG_KEYHANDLE */
	public String keyHandle;
}
