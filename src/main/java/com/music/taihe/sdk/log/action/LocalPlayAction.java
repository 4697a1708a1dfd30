/*
 * Local-file variant of the play event, sent with the code "localPlay". It reports title, connect
 * success, finish status, played seconds and song length, and leaves out the singer, album, song
 * uid, timing splits and resource type that the online variant sends.
 */
package com.music.taihe.sdk.log.action;

import com.music.taihe.sdk.utils.log.LogUtil;

public class LocalPlayAction extends PlayAction {

	private static final long serialVersionUID = 3L;
	private final String LOCAl_PLAY_ACTION = "localPlay";

	@Override
	public String getActionCode() {
		return LOCAl_PLAY_ACTION;
	}

	@Override
	protected String getActionParams() {

		StringBuilder params = new StringBuilder();
		params.append(getAction()).append("&");
		params.append(getTrackTitle(mPlayTrackTitle)).append("&");
		params.append(getSuccess(mIsConnectSucess)).append("&");

		params.append(getStopStatus(mFinishSuccess)).append("&");
		params.append(getPlayTime(mPlayDuration)).append("&");
		params.append(getSongTime(mSongTime));

		LogUtil.d(LOCAl_PLAY_ACTION, params.toString());
		return params.toString();
	}

}
