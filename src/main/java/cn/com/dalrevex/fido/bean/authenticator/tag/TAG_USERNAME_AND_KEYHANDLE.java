package cn.com.dalrevex.fido.bean.authenticator.tag;

import java.io.Serializable;

/**
 * 
 * background: 多个账户匹配时返回的用户名与 KeyHandle
 * <p>
 * tag: UAFV1TLV_TAG_USERNAME_AND_KEYHANDLE = 0x3406
 * 
 **/
public class TAG_USERNAME_AND_KEYHANDLE implements Serializable {
	public String userName;
	public String keyHandle;
}
