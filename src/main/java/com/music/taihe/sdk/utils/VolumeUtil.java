/*
 * Sets the music stream volume through AudioManager with flags 0, and passes the level through
 * unchanged.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 系统音量
 */
public class VolumeUtil {

    /** 设置媒体音量（STREAM_MUSIC的音量级别），不显示系统音量条 */
    public static void setStreamVolume(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
