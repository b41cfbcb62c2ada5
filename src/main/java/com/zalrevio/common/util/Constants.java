/*
 * Holds global mode and push settings as mutable static fields, plus three small enums that map
 * between constants and integer codes. productMode, userMode and pushChannel are plain public
 * statics; DeviceUtil reads pushChannel to choose a registration id. pushChannel stores the int
 * code, so it is compared against value() rather than against the enum itself.
 */
package com.zalrevio.common.util;

public class Constants {

    private static final String TAG = "Constants";

    // 运行环境
    public enum PRODUCT_MODE {
        PRODUCT(1), // 生产环境
        QA(2), // 准生产环境
        DEVELOP(3); // 开发环境

        /**
         * Holds the integer code passed to the constructor; the initial 1 is always overwritten.
         */
        private int value = 1;

        PRODUCT_MODE(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in name-based valueOf with an int lookup; 1 and 2 map directly and
         * any other code, including 0 or negatives, falls back to DEVELOP.
         */
        public static PRODUCT_MODE valueOf(int value) {
            switch (value) {
                case 1:
                    return PRODUCT;
                case 2:
                    return QA;
                default:
                    return DEVELOP;
            }
        }

        public int value(){
            return this.value;
        }
    }

    public static PRODUCT_MODE productMode = PRODUCT_MODE.PRODUCT;

    // 用户模式
    public enum USER_MODE {
        NORMAL(1), // 普通用户
        MONKEY(2), // monkey
        IDE(3), // IDE用户
        TESTIN(4), // testin用户
        AUTO_TEST(5); // 自动化测试用户

        private int value = 1;

        USER_MODE(int value) {
            this.value = value;
        }

        /**
         * Codes 1 to 4 are matched; every other code becomes AUTO_TEST, so 5 and unknown codes
         * cannot be told apart here.
         */
        public static USER_MODE valueOf(int value) {
            switch (value) {
                case 1:
                    return NORMAL;
                case 2:
                    return MONKEY;
                case 3:
                    return IDE;
                case 4:
                    return TESTIN;
                default:
                    return AUTO_TEST;
            }
        }

        public int value(){
            return this.value;
        }

    }

    public static USER_MODE userMode = USER_MODE.NORMAL;

    public static final String APP_ID = "YOUR_APP_ID";

    public static final String APP_SECRET = "YOUR_APP_SECRET";

    // 平台类型
    public static final int PLATFORM = 2;

    // 接收通知消息的渠道
    public enum PUSH_CHANNEL {
        XM(2),       //小米
        HW(3), //华为
        OPPO(4),   //oppo
        VIVO(5);   //vivo

        private int value = 2;

        PUSH_CHANNEL(int value) {
            this.value = value;
        }

        /**
         * Only 2 to 5 are matched. Every other value falls back to XM.
         */
        public static PUSH_CHANNEL valueOf(int value) {
            switch (value) {
                case 2:
                    return XM;
                case 3:
                    return HW;
                case 4:
                    return OPPO;
                case 5:
                    return VIVO;
                default:
                    return XM;
            }
        }

        public int value(){
            return this.value;
        }
    }

    // 当前使用的推送渠道
    public static int pushChannel = PUSH_CHANNEL.XM.value();

}
