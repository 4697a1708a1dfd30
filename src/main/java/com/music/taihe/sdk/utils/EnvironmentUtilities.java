/*
 * Builds the absolute paths of the plugin's folders and files on external storage by joining names
 * onto a root folder under the external storage directory. Every public getter goes through
 * getRootPath, so nothing is cached. The log file and the crash file share the folder from
 * getTingLogFolder. These methods only build strings; FileUtils.checkSdcardFolder is what creates
 * the folders.
 */
package com.music.taihe.sdk.utils;

import android.os.Environment;

import java.io.File;

/**
 * 插件在外部存储上的目录和文件：
 * <pre>
 * ralnozo_music/
 *     musiccache/           在线歌曲缓存（播放内核的下载目录）
 *     lyric/                歌词缓存
 *     log/cached_logs       未发出的统计日志
 *     log/native_crash.log  播放内核的native崩溃记录
 *     playlist              播放列表
 * </pre>
 */
public class EnvironmentUtilities {

    public static final String SYSTEM_SEPARATOR = File.separator;

    private static final String ROOT_FOLDER = "ralnozo_music";
    private static final String MUSIC_CACHE_FOLDER = "musiccache";
    private static final String LYRIC_FOLDER = "lyric";
    private static final String LOG_FOLDER = "log";
    private static final String LOG_FILE = "cached_logs";
    private static final String NATIVE_CRASH_FILE = "native_crash.log";
    private static final String PLAYLIST_FILE = "playlist";

    /** 每次读取，外部存储变化后也能得到正确路径 */
    private static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + SYSTEM_SEPARATOR + ROOT_FOLDER;
    }

    /** 在线歌曲缓存目录 */
    public static String getTingMusicCachePath() {
        // E.g. with external storage at /storage/emulated/0, this gives /storage/emulated/0/
        // followed by ROOT_FOLDER and then /musiccache.
        return getRootPath() + SYSTEM_SEPARATOR + MUSIC_CACHE_FOLDER;
    }

    /** 歌词缓存目录 */
    public static String getTingLyricPath() {
        return getRootPath() + SYSTEM_SEPARATOR + LYRIC_FOLDER;
    }

    /** 日志目录 */
    private static String getTingLogFolder() {
        return getRootPath() + SYSTEM_SEPARATOR + LOG_FOLDER;
    }

    /** 缓存日志文件 */
    public static String getTingLogPath() {
        return getTingLogFolder() + SYSTEM_SEPARATOR + LOG_FILE;
    }

    /** 播放内核native崩溃记录文件 */
    public static String getNativeCrashPath() {
        return getTingLogFolder() + SYSTEM_SEPARATOR + NATIVE_CRASH_FILE;
    }

    /** 播放列表文件 */
    public static String getPlaylistPath() {
        return getRootPath() + SYSTEM_SEPARATOR + PLAYLIST_FILE;
    }
}
