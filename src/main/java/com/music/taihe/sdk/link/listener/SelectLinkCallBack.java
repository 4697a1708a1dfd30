/*
 * Receives the outcome of a song file lookup, keyed by song id.
 */
package com.music.taihe.sdk.link.listener;

import com.music.taihe.sdk.model.Song;

public interface SelectLinkCallBack {
    void success(String songId, Song song);

    void error(String songId, int error);
}
