/*
 * Song is a serializable record of one track: its names, ids, links, paths, size, duration and bit
 * rate, which callers read and write directly as public fields. It also holds two pluggable
 * objects, a PlayAction and a SelectLink. mAudioType selects between the local and online checks,
 * and mFrom decides whether setDefaultSelectLink installs a default link.
 */
package com.music.taihe.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.music.taihe.sdk.link.SelectLink;
import com.music.taihe.sdk.link.impl.SelectLinkDefaultImpl;
import com.music.taihe.sdk.log.action.OnlinePlayAction;
import com.music.taihe.sdk.log.action.PlayAction;

import java.io.Serializable;

/**
 * Song表头 一个歌曲的表头
 * 
 */

public class Song implements Serializable {
    private static final long serialVersionUID = -3719946658186064227L;
    private static final String TAG = "Song";
    public String mSongName; // 歌曲名字
    public String mArtistName; // 歌手名字
    public String mCachePath;// 缓存路径
    public String mArtistId; // 歌手Id
    public String mAlbumId; // 专辑ID
    public String mAlbumName; // 所属专辑
    public String mFileLink; // 文件链接
    public int mDuration; // 歌曲持续时间
    public long mFileSize; // 文件大小
    public int mCharge; // 是否收费
    public String mFilePath; // 歌曲文件路径
    /**
     * Only 0 and 1 have meaning here: 0 makes isLocalSong true and 1 makes isOnlineSong true. Any
     * other value makes both false.
     */
    public int mAudioType = 0;
    public String mSingerImageLink; // 歌手图片链接
    public String mAlbumImageLink; // 专辑图片链接
    public String mLyricLink; // 歌词链接地址
    public int mBitRate; // 歌曲比特率
    public String mSongId; // 歌曲Id
    public String mOnlineUrl; // 在线播放的url
    /**
     * Only the value 1 is checked, in setDefaultSelectLink. The default 0 never triggers a default
     * link.
     */
    public int mFrom = 0;
    /**
     * Every new Song starts with its own OnlinePlayAction, so getSongAction is non-null unless
     * setSongAction(null) is called.
     */
    @Expose(serialize = false)
    public PlayAction mPlayAction = new OnlinePlayAction();
    /**
     * Stays null until setSelectLink or setDefaultSelectLink assigns it.
     */
    public SelectLink mSelectLink;

    /**
     * 获取歌曲的播放行为
     * 
     * @return
     */
    public PlayAction getSongAction() {
        return mPlayAction;
    }

    /**
     * 是否是本地歌曲
     * 
     * @return
     */
    public boolean isLocalSong() {
        return mAudioType == 0;
    }

    /**
     * 是否是在线歌曲
     * 
     * @return
     */
    public boolean isOnlineSong() {
        return mAudioType == 1;
    }

    /**
     * 设置链接
     * 
     * @param link
     */
    public void setSelectLink(SelectLink link) {
        mSelectLink = link;
    }

    /**
     * 设置歌曲的播放行为
     * 
     * @param action
     */
    public void setSongAction(PlayAction action) {
        mPlayAction = action;
    }

    @Override
    public String toString() {
        // Gson builds the JSON from the object's fields on each call.
        return new Gson().toJson(this);
    }

    public void setDefaultSelectLink() {
        // An existing link is never replaced, so calling this repeatedly is harmless.
        if (mFrom == 1 && mSelectLink == null) {
            mSelectLink = new SelectLinkDefaultImpl();
        }
    }
}
