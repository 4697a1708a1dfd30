/*
 * One playable or downloadable file of a song, filled in by Music.parse.
 */
package com.music.taihe.sdk.link.bean;

/**
 * 歌曲的一个文件, json 见 Music
 */
public class MusicFile {
    public String mFileLink; // 文件地址
    public long mFileSize; // 文件大小, 字节
    public int mFileDuration; // 时长, 秒
    public int mFileBitrate; // 比特率, kbps
}
