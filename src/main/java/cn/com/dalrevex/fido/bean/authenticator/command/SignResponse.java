package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * background: 签名命令响应，statusCode 0 为成功，2 为没有匹配的 KeyHandle
 * <p>
 * tag: TAG_UAFV1_SIGN_CMD_RESPONSE = 0x3603
 * 
 **/
public class SignResponse implements Serializable {
	public short statusCode;
	/** TAG_UAFV1_AUTH_ASSERTION */
	public byte[] assertion;
	/** 多个账户匹配时的用户名与 KeyHandle */
	public List<TAG_USERNAME_AND_KEYHANDLE> userNameAndKeyHandle;
}
