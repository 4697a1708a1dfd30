/*
 * Callback for player state changes, with the new state passed as one of six int constants running
 * from 0 (idle) to 5 (prepared).
 */
package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: PlayStateListener
 * @see 播放状态
 */
public interface PlayStateListener {
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_COMPLETE= 3;
    public static final int STATE_STOPED = 4;
	public static final int STATE_PREPARED= 5;

	public void onPlayStateChange(int state);
}
