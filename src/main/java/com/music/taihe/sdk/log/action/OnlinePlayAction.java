/*
 * Online play event, sent with the code "play". It turns the metadata, flags and timings gathered
 * by PlayAction's lifecycle methods into parameters. The connect, load and play timing pairs fall
 * back to -1000 when URL selection did not succeed.
 */
package com.music.taihe.sdk.log.action;

import com.music.taihe.sdk.log.LogParamUtils;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.utils.log.LogUtil;

public class OnlinePlayAction extends PlayAction {

	private static final long serialVersionUID = 2L;

	private static String ONLINE_PLAY_ACTION = "play";

	@Override
	public String getActionCode() {
		return ONLINE_PLAY_ACTION;
	}

	/**
	 * Caps the value at 30000 ms, so 45000 is sent as 30000. If mS2lTime still holds -1000 (URL
	 * selection failed or never succeeded), -1000 is sent instead; note that this test reads the
	 * field, not the argument.
	 */
	private String getConnectTime(long connectTime) {
		if (connectTime > 30 * 1000) {
			connectTime = 30 * 1000;
		}
		return LogParamUtils.makeParam(TAG_CONNECT_TIME, mS2lTime == -1000 ? -1000L : connectTime);
	}

	/**
	 * Uses the same test on mS2lTime, so l2p is reported as -1000 whenever no URL was selected
	 * successfully.
	 */
	private String getL2PTime(long l2pTime) {
		return LogParamUtils.makeParam(TAG_LOAD_2_PLAY_TIME, mS2lTime == -1000 ? -1000L : l2pTime);
	}

	private String getS2LTime(long s2lTime) {
		return LogParamUtils.makeParam(TAG_START_2_LOAD_TIME, s2lTime);
	}

	/**
	 * The order is action, singer, title, album, suid, s, fs, ct, s2l, l2p, pt, tt, with resType
	 * last and no trailing "&".
	 */
	@Override
	public String getActionParams() {
		StringBuilder params = new StringBuilder();

		params.append(getAction()).append("&");
		params.append(getSinger(mSingerName)).append("&");
		params.append(getTrackTitle(mPlayTrackTitle)).append("&");
		params.append(getAlbum(mAlbum)).append("&");
		params.append(getSongUid(mPlaySongUid)).append("&");
		params.append(getSuccess(mIsConnectSucess)).append("&");

		params.append(getStopStatus(mFinishSuccess)).append("&");

		params.append(getConnectTime(mPlayConnectDuration)).append("&");
		params.append(getS2LTime(mS2lTime)).append("&");
		params.append(getL2PTime(mL2pTime)).append("&");
		params.append(getPlayTime(mPlayDuration)).append("&");
		params.append(getSongTime(mSongTime)).append("&");
		params.append(getResType(resType));
		
		LogUtil.d(ONLINE_PLAY_ACTION, params.toString());
		return params.toString();
	}

	@Override
	public void init(Song song) {
		super.init(song);
	}

}
