package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: PlayModeListener
 * @see 播放模式
 */
public interface PlayModeListener {
	/**
	 * Carries no mode value; the listener has to query the current mode.
	 */
	public void onPlayModeChange();
}
