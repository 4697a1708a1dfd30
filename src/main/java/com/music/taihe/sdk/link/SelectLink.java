package com.music.taihe.sdk.link;

import com.music.taihe.sdk.link.listener.SelectLinkCallBack;

/**
 * 取得在线歌曲的文件地址, 结果异步交给 callBack
 */
public interface SelectLink {

    /**
     * 在线播放的地址
     */
    void getMusicFile(String songId, int type, SelectLinkCallBack callBack);

    /**
     * 下载的地址
     */
    void downMusicFile(String songId, int type, SelectLinkCallBack callBack);
}
