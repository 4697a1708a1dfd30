package com.music.taihe.sdk.player.playListener;

/**
 * Class Name: DefaultPlayInfoListener
 * @see 播放信息 专辑封面变换，播放状态变换等信息的接口默认空实现
 */
public class DefaultPlayInfoListener implements PlayInfoListener {
	/**
	 * Empty bodies let a listener override only the callback it needs.
	 */
	@Override
	public void onImageChange() {
	}

	@Override
	public void onPlayInfoChange() {
	}

}
