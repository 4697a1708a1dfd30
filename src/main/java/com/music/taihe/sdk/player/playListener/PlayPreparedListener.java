package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: PlayPreparedListener
 * @see 播放器资源准备完毕监听
 */
public interface PlayPreparedListener {
	/**
	 * Takes no arguments; the listener looks up the prepared resource itself.
	 */
	public void onPrepared();
}
