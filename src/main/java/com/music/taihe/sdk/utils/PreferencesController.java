/*
 * Lazily creates one wrapper around the plugin's SharedPreferences file and exposes listener
 * registration and the saved playlist position. The instance captures PlayerManager's context on
 * the first getInstance call, which is why PlayerManager.init must come first. MusicUtils writes
 * its int preferences to the same file, so listeners registered here also see those changes.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.music.taihe.sdk.manager.PlayerManager;

/**
 * 插件的SharedPreferences，取自PlayerManager的context，所以要在PlayerManager.init之后使用
 */
public class PreferencesController {

    /** 插件的偏好文件，MusicUtils的int偏好也存在这里 */
    public static final String PREFS_NAME = "ralnozo_music_preferences";

    private static final String KEY_LOCAL_PLAY_POSITION = "local_play_position";

    private static volatile PreferencesController mInstance;

    private final SharedPreferences mPreferences;

    private PreferencesController(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesController getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second null check stops two threads from both creating one.
        if (mInstance == null) {
            synchronized (PreferencesController.class) {
                if (mInstance == null) {
                    mInstance = new PreferencesController(PlayerManager.getAppContext());
                }
            }
        }
        return mInstance;
    }

    /** SharedPreferences只弱引用监听器，调用方要自己持有它 */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** 记录播放列表当前位置 */
    public void setLocalPlayPosition(int position) {
        mPreferences.edit().putInt(KEY_LOCAL_PLAY_POSITION, position).apply();
    }
}
