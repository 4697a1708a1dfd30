package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: SeekListener
 * @see 进度跳转完成监听
 */
public interface SeekListener {
    /**
     * Reports only that the seek finished; the reached position is not passed.
     */
    public void onSeekComplete();
}
