/*
 * Builds the API server addresses from a base read from the music.api.base system property on
 * every call, so changing the property at runtime changes the URLs built afterwards. The OAuth URL
 * carries the app key and secret as query parameters.
 */
package com.music.taihe.sdk.config;

import com.music.taihe.sdk.manager.PlayerManager;

/**
 * 音乐 API 服务器的地址。服务器的根地址由系统属性 music.api.base 给出
 * (例如 -Dmusic.api.base=http://127.0.0.1:8090), 没有时是本机。
 */
public class WebConfig {

    private static final String BASE_PROPERTY = "music.api.base";

    private static final String DEFAULT_BASE = "http://127.0.0.1:8090";

    private static String getBase() {
        // Read on each call and never cached; an unset property gives the local default.
        return System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
    }

    /**
     * 获取 api 通信 token 的地址
     */
    public static String getOauthUrl() {
        return getBase() + "/oauth/token?app_key=" + PlayerManager.APP_KEY + "&app_secret="
                + PlayerManager.APP_SECRET;
    }

    /**
     * 在线播放的文件地址; 已带查询部分, buildAudioQueryUrl 接着加 &songid=..&ts=..&e=..&token=..
     */
    public static String getMusicFile() {
        return getBase() + "/song?method=play";
    }

    /**
     * 下载的文件地址, 同上
     */
    public static String downMusicFile() {
        return getBase() + "/song?method=download";
    }
}
