/*
 * Reads device facts for reporting through the context given at construction. API level and model
 * come from Build, the phone type from TelephonyManager, and the device id from the ANDROID_ID
 * secure setting.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息
 */
public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    /** 系统API级别，如 "35" */
    public String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /** 手机型号 */
    public String getPhoneModel() {
        return Build.MODEL;
    }

    /** 制式：GSM、CDMA、SIP 或 NONE */
    public String getPhoneType() {
        TelephonyManager manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any value other than the three listed, including PHONE_TYPE_NONE, maps to "NONE".
        switch (manager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }

    /**
     * 设备标识：ANDROID_ID。IMEI/MEID 从 Android 10 起普通应用（插件）无权读取
     */
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
