package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: PlayInfoListener
 * @see 播放信息 专辑封面变换，播放状态变换等信息的接口
 */
public interface PlayInfoListener {

	//图片变换
	public void onImageChange();

	//播放信息变换
	public void onPlayInfoChange();
}
