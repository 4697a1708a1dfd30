/*
 * Forwards to android.util.Log only while the static sDebug switch is on. Overloads without a tag
 * use DEFAULT_TAG, and those taking an Object use that object's simple class name as the tag.
 */
package com.music.taihe.sdk.utils.log;

import android.util.Log;

import com.music.taihe.sdk.config.Config;

/**
 * android.util.Log 的封装，只有打开调试开关时才输出
 */
public class LogUtil {

    /** 没有给出tag时使用 */
    private static final String DEFAULT_TAG = "MusicSDK";

    /**
     * Starts from Config.DEBUG_MODE; setDebug changes it at runtime for every caller.
     */
    private static boolean sDebug = Config.DEBUG_MODE;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            // String.valueOf turns a null message into "null" rather than passing null to Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(Object obj, String msg) {
        // For an anonymous class getSimpleName is empty, so the tag is empty too.
        d(obj.getClass().getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(Object obj, String msg) {
        e(obj.getClass().getSimpleName(), msg);
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, Throwable tr) {
        // The throwable's toString, which gives its class and message, becomes the log message.
        e(tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sDebug) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
