package com.zalrevio.common.http;

import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;

/**
 * Server addresses and login constants. The one server address comes from the system property
 * "wzs.server.address" (for example "http://host:port"); every environment uses it.
 */
public class Constant {

    private static final String SERVER_ADDRESS = trimSlash(System.getProperty("wzs.server.address", "http://localhost:8080"));

    public static final String SERVER_ADDRESS_V3_PROD = SERVER_ADDRESS;
    public static final String SERVER_ADDRESS_V3_QA = SERVER_ADDRESS;
    public static final String SERVER_ADDRESS_V3_DEV = SERVER_ADDRESS;

    // 登录方式（"login_type"，登录时上送）
    public static final int LOGIN_TYPE_INVALID = 0;
    public static final int LOGIN_TYPE_ACCOUNT = 1;
    public static final int LOGIN_TYPE_PHONE = 2;
    public static final int LOGIN_TYPE_CAPTCHA = 3;

    // 验证码用途（"type"，获取验证码/校验手机号时上送）
    public static final int CAPTCHA_LOGIN = 1;
    public static final int CAPTCHA_BIND = 2;
    public static final int CAPTCHA_VERIFY = 3;

    public static final String PRIVACY_POLICY = "/wzshelp/privacy-policy.html";
    public static final String USER_AGREEMENT = "/wzshelp/user-agreement.html";

    public static String getV3AddressURL(String path) {
        return getV3AddressURL(false, path);
    }

    /**
     * forceEnvironment (login-time requests) builds the URL on the address of the environment
     * currently chosen (Constants.productMode); otherwise on the cloud address the app has set,
     * falling back to the environment's address. The scheme follows getProtocol().
     */
    public static String getV3AddressURL(boolean forceEnvironment, String path) {
        String base = forceEnvironment ? null : MySoftDataManager.getInstance().getMySoftCloudUrl();
        if (StringUtils.isNull(base)) {
            base = getEnvironmentAddress();
        }
        base = trimSlash(base);
        String protocol = getProtocol();
        int index = base.indexOf("://");
        base = index >= 0 ? protocol + base.substring(index + 3) : protocol + base;
        path = StringUtils.getNoneNullString(path);
        return base + (path.startsWith("/") || path.isEmpty() ? path : "/" + path);
    }

    /**
     * "http://" or "https://": the developer switch stored under "protocol", else the scheme of
     * the server address.
     */
    public static String getProtocol() {
        String defaultProtocol = SERVER_ADDRESS.startsWith("https://") ? "https://" : "http://";
        return (String) SpfUtil.getValue("protocol", defaultProtocol);
    }

    public static String getCustomerServiceURL() {
        return getV3AddressURL("/wzshelp/customer-service.html");
    }

    public static String getNewsHelpURL() {
        return getV3AddressURL("/wzshelp/news-help.html");
    }

    private static String getEnvironmentAddress() {
        if (Constants.productMode == Constants.PRODUCT_MODE.QA) {
            return SERVER_ADDRESS_V3_QA;
        } else if (Constants.productMode == Constants.PRODUCT_MODE.DEVELOP) {
            return SERVER_ADDRESS_V3_DEV;
        }
        return SERVER_ADDRESS_V3_PROD;
    }

    private static String trimSlash(String address) {
        String result = StringUtils.getNoneNullString(address).trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
