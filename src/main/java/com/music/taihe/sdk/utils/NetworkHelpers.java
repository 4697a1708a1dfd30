/*
 * Answers connectivity questions from ConnectivityManager's active NetworkInfo, and gives the
 * carrier name from TelephonyManager. Every method queries the system service again, so each
 * result reflects the moment of the call.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public class NetworkHelpers {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** 有可用的网络（可以建立连接） */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Available means a connection could be made; isNetworkConnected is the stricter check
        // that one is established.
        return info != null && info.isAvailable();
    }

    /** 网络已连接 */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 网络类型：wifi；移动网络给出制式名（如 LTE、UMTS）；其他网络给出类型名（小写）；无网络为 none
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is available but not yet connected also reports none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtypeName();
        }
        // E.g. a type name of ETHERNET becomes "ethernet".
        return info.getTypeName().toLowerCase();
    }

    /** 运营商名称，没有SIM卡时为空串 */
    public static String getNetworkCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }
}
