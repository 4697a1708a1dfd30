package com.music.taihe.sdk.config;

/**
 * 编译期开关，发布的插件两个都关闭
 */
public class Config {

    /** 调试模式：打开日志；ZAsyncTask 不再吞掉异常 */
    public static final boolean DEBUG_MODE = false;

    /** 播放内核（AudioPlayer）日志 */
    public static final boolean PLAY_CORE_LOG = false;
}
