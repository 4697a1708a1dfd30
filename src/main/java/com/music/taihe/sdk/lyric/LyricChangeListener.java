package com.music.taihe.sdk.lyric;

import com.music.taihe.sdk.lyric.bean.Lyric;

/**
 * Notified when parsed lyrics change. LyricViewController passes the value on to its view as it
 * is.
 */
public interface LyricChangeListener {

	/**
	 * 歌词有更新
	 * 
	 * @param lyric 新的歌词
	 */
	void onLyricChanged(Lyric lyric);

}
