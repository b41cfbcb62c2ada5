package org.apache.cordova.MFido;

/**
 * value() returns the action string, which matches each constant's name.
 */
public enum FidoApi {

    /**
     * 注册 WEB 向客户端发起注册请求
     */
    regReq("regReq"),
    /**
     * 注册 WEB 获取客户端注册完成后的验签信息
     */
    regResp("regResp"),
    /**
     * 注销 WEB 向客户端发起验签服务器黑名单登记
     */
    deregReq("deregReq"),
    /**
     * 校验 WEB 无密码登录时，由 WEB发起向客户端的校验请求
     */
    authReq("authReq"),
    /**
     * 校验 WEB 获取认证后，客户端的签名信息
     */
    authResp("authResp");


    String value;

    FidoApi(String val){
        this.value = val;
    }

    public String value() {
        return this.value;
    }

}
