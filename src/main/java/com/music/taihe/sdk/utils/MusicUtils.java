/*
 * Reads and writes int preferences in the shared preference file named by
 * PreferencesController.PREFS_NAME, and checks free space on external storage against a fixed
 * threshold.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.os.Environment;

/**
 * 音乐相关的偏好和存储工具
 */
public class MusicUtils {

    /** 外部存储剩余空间少于它时，不再缓存在线歌曲 */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    public static int getIntPref(Context context, String name, int defaultValue) {
        return context.getSharedPreferences(PreferencesController.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(name, defaultValue);
    }

    public static void setIntPref(Context context, String name, int value) {
        // apply updates the in-memory values at once and writes to disk asynchronously.
        context.getSharedPreferences(PreferencesController.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(name, value).apply();
    }

    /**
     * 歌曲缓存所在的外部存储是否还有空间；未挂载时可用空间为0
     */
    public static boolean isAvailableSpace() {
        // The comparison is strict: exactly 10 MiB free counts as no space.
        return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
    }
}
