package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: PlayListListener
 * @see 播放列表的刷新监听
 */
public interface PlayListListener {
	
	/**
	 * Takes no arguments, so the implementer reads the new list itself.
	 */
	public void onPlayListChange();

    public void onPlayListComplete();
}
