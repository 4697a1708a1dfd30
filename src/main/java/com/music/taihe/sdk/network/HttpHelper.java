/*
 * HttpHelper holds the request timeout constants and two static helpers. One AES-encrypts a string
 * with a fixed key; the other rewrites the error code carried by a parsed BaseObject into the
 * codes the SDK reports.
 */
package com.music.taihe.sdk.network;

import com.music.taihe.sdk.link.bean.BaseObject;
import com.music.taihe.sdk.utils.security.AES;

public class HttpHelper {

    public static final int TIMEOUT_SHORT = 30;

    /**
     * DataJsonAcquirer.get passes this value as the request timeout.
     */
    public static final int TIMEOUT = 60;

    public static String encrypt(String msg) {
        String value = "";
        try {
            // If AES.encrypt throws, the exception is printed and the initial empty string is
            // returned.
            value = AES.encrypt("YOUR_AES_KEY_16B", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * ErrorCode
     * 
     * @param baseObject
     */
    public static void parseServerError(BaseObject baseObject) {
        if (baseObject != null) {
            // The server's raw code is kept as the native error code before it is overwritten
            // below.
            baseObject.setNativeErrorCode(baseObject.getErrorCode());
            switch (baseObject.getErrorCode()) {
                case 22901:
                case 22902:
                    // Example: a server code of 22902 leaves 22902 as the native code and sets the
                    // error code to -903.
                    baseObject.setErrorCode(-903);
                    break;
                case 50000:
                case -800:
                case 22000:
                    baseObject.setErrorCode(50000);
                    break;
                case 22005:
                    baseObject.setErrorCode(-904);
                    break;
                case 22001:
                    baseObject.setErrorCode(22001);
                    break;
                case 22011:
                    baseObject.setErrorCode(22011);
                    break;
                default:
                    // Any code not listed, such as 12345, becomes -908.
                    baseObject.setErrorCode(-908);
                    break;
            }
        }
    }
}
