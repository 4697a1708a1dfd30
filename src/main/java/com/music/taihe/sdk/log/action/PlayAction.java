/*
 * Tracks one play of a song as a state plus millisecond timestamps, which the play subclasses turn
 * into log parameters. The timings make sense when calls come in this order: init, beginSelectUrl,
 * endSelectUrl, beginBuffering, beginPlay, then any number of pausePlay/resumePlay, then endPlay.
 * onError may come at any step and tags the failure reason with the current state. The value -1000
 * marks a split that could not be measured, and played time builds up in whole seconds.
 */
package com.music.taihe.sdk.log.action;

import com.music.taihe.sdk.log.LogParamUtils;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.network.HttpResult;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

public abstract class PlayAction extends BaseAction {

	protected static final String TAG = "PlayAction";
	
	public static final long BUFFERING_MAX_SUCC_TIME = 8 * 1000;

	protected static final String TAG_SONG_UID = "suid";
	protected static final String TAG_TRACK_TITLE = "title";
	protected static final String TAG_SUCCESS = "s";
	protected static final String TAG_START_2_LOAD_TIME = "s2l";
	protected static final String TAG_LOAD_2_PLAY_TIME = "l2p";
	protected static final String TAG_SONG_TIME = "tt";
	protected static final String TAG_PLAYED_TIME = "pt";
	protected static final String TAG_ALBUM = "album";
	protected static final String TAG_SINGER = "singer";
	protected static final String TAG_LOAD_FAIL_RESON = "lfr";
	public static final String TAG_CONNECT_TIME = "ct";
	public static final String TAG_FINISH_SUCCESS = "fs";
	public final String TAG_RES_TYPE = "resType";
	public String mPlaySongUid;
	public int resType;

	public HttpResult mHttpResult;

	public long mSongTime = 0;
	protected PlayActionStatus mPlayStatus = PlayActionStatus.PLAY_STATE_NULL;

	/**
	 * Holds the start of the current playing stretch: -1 before play, a timestamp while playing,
	 * and 0 after a pause.
	 */
	protected long mPlayBeginTime = -1;
	protected long mPlayResumeTime = -1;
	public long mPlayDuration = 0;
	public boolean mIsConnectSucess = false;
	public boolean mFinishSuccess = false;
	protected boolean mIsEndLoad = false;

	public String mAlbum = "";
	public String mPlayTrackTitle = "";
	public String mSingerName = "";

	/**
	 * Stays -1000 until endSelectUrl succeeds; OnlinePlayAction checks it to decide whether ct and
	 * l2p are reported.
	 */
	protected long mS2lTime = -1000;
	public long mLoadBeginTime = -1;
	public long mLoadEndTime = -1;

	public long mPlayConnectDuration = 0;
	protected long mConnectBeginTime = -1;
	protected long mConnectEndTime = -1;

	protected long mL2pTime = -1000;
	protected long mEndPlayTime = -1;
	public String mFailReason = "";

	/**
	 * 0 failed. 1 successful.
	 */
	public static final int STATUS_FAIL = 0;
	public static final int STATUS_SUCCESS = 1;

	/**
	 * onError maps these states to the letters N, S, L and P.
	 */
	protected enum PlayActionStatus {
		PLAY_STATE_NULL, PlAY_STATE_URL_SELECTING, PlAY_STATE_BUFFERING, PLAY_STATE_PLAYING
	}

	public PlayAction() {
		mPlayStatus = PlayActionStatus.PLAY_STATE_NULL;
	}

	public void beginBuffering(long bufferBeginTime) {
		mPlayStatus = PlayActionStatus.PlAY_STATE_BUFFERING;
		this.mConnectBeginTime = bufferBeginTime;
	}

	/**
	 * Connect duration is measured from the start of URL selection, not from buffering. For
	 * example, selection starting at 1000 and play at 4500 gives ct 3500. l2p is play start minus
	 * URL-selection end.
	 */
	public void beginPlay(Song song) {
		mPlayStatus = PlayActionStatus.PLAY_STATE_PLAYING;
		mConnectEndTime = mPlayBeginTime = System.currentTimeMillis();
		mPlayConnectDuration = mConnectEndTime - mLoadBeginTime;
		mIsConnectSucess = true;
		mPlayResumeTime = mPlayBeginTime;
		mL2pTime = mPlayBeginTime - mLoadEndTime;
		
		
	}
	
	/**
	 * Copies artist, album, title and source from the song, so song must be non-null; mPlaySongUid
	 * is not set here.
	 */
	public void init(Song song) {
		mSingerName = song.mArtistName;
		mAlbum = song.mAlbumName;
		mPlayTrackTitle = song.mSongName;
		this.resType = song.mFrom;
	}

	public void beginSelectUrl(long urlBeginTime) {
		mPlayStatus = PlayActionStatus.PlAY_STATE_URL_SELECTING;
		this.mLoadBeginTime = urlBeginTime;
	}
	
	/**
	 * Resets ct and l2p to the -1000 marker, clears both flags and zeroes played time; s2l and the
	 * timestamps are left as they are.
	 */
	public void clearData() {
		mPlayConnectDuration = -1000;
		mIsConnectSucess = mFinishSuccess = false;
		mPlayDuration = 0;
		mL2pTime = -1000;
	}

	/**
	 * pausePlay folds the final playing stretch into mPlayDuration before the event is built.
	 */
	public void endPlay(boolean finishSuccess, int playStatus) {
		LogUtil.d(TAG, "[dev] enter endPlay");
		this.mFinishSuccess = finishSuccess;
		this.mEndPlayTime = System.currentTimeMillis();
		pausePlay();
	}

	/**
	 * A successful elapsed time of 0 is raised to 1, so success is never reported as 0; for
	 * example, begin 2000 and end 2000 gives s2l 1. A failure sets both s2l and l2p to -1000.
	 */
	public void endSelectUrl(boolean urlSuccess, long urlEndTime) {
		mIsEndLoad = true;
		this.mLoadEndTime = urlEndTime;

		if (urlSuccess) {
			mS2lTime = mLoadEndTime - mLoadBeginTime;
			mS2lTime = (mS2lTime == 0) ? 1 : mS2lTime;
			LogUtil.v(TAG, "select url succ, s2l = " + mS2lTime);
		} else {
			mS2lTime = -1000;
			mL2pTime = -1000;
		}

	}
	
	@Override
	public String getActionCode() {
		return "";
	}

	@Override
	protected String getActionParams() {
		return "";
	}
	
	protected String getAlbum(String albumName) {
		return LogParamUtils.makeParam(PlayAction.TAG_ALBUM, StringUtils.isEmpty(albumName) ? "" : albumName);
	}

	protected String getPlayTime() {
		return LogParamUtils.makeParam(PlayAction.TAG_PLAYED_TIME, mPlayDuration);
	}
	
	protected String getPlayTime(long playDuration) {
		return LogParamUtils.makeParam(PlayAction.TAG_PLAYED_TIME, playDuration);
	}
	
	protected String getResType(int resourceType) {
		return LogParamUtils.makeParam(TAG_RES_TYPE, resourceType);
	}

	protected String getSinger(String singerName) {
		return LogParamUtils.makeParam(PlayAction.TAG_SINGER, StringUtils.isEmpty(singerName) ? "" : singerName);
	}

	protected String getSongTime(long songTime) {
		return LogParamUtils.makeParam(PlayAction.TAG_SONG_TIME, songTime);
	}
	
	protected String getSongUid(String uid) {
		return LogParamUtils.makeParam(TAG_SONG_UID, StringUtils.isEmpty(uid) ? "0" : uid);
	}

	/**
	 * Sent as 1 or 0 rather than as a boolean.
	 */
	protected String getStopStatus(boolean finishSuccess) {
		return LogParamUtils.makeParam(PlayAction.TAG_FINISH_SUCCESS, finishSuccess ? 1L : 0L);
	}

	protected String getSuccess(boolean isConnectSuccess) {
		return LogParamUtils.makeParam(PlayAction.TAG_SUCCESS, isConnectSuccess);
	}

	protected String getTrackTitle(String songName) {
		return LogParamUtils.makeParam(PlayAction.TAG_TRACK_TITLE, StringUtils.isEmpty(songName) ? "" : songName);
	}

	/**
	 * Prefixes the reason with the state letter, so "timeout" while buffering becomes "L timeout".
	 */
	public void onError(String failReason) {
		this.mFailReason = failReason;

		String status = "";
		switch (this.mPlayStatus) {
		case PLAY_STATE_NULL:
			status = "N";
			break;
		case PlAY_STATE_URL_SELECTING:
			status = "S";
			break;
		case PlAY_STATE_BUFFERING:
			status = "L";
			break;
		case PLAY_STATE_PLAYING:
			status = "P";
			break;
		}

		this.mFailReason = status + " " + this.mFailReason;
	}

	/**
	 * Adds the stretch in whole seconds, so 2500 ms adds 2 and the remainder is dropped. Resetting
	 * the start to 0 makes a second pause add nothing, and a non-positive elapsed time is ignored.
	 */
	public void pausePlay() {
		LogUtil.d(TAG, "[dev] enter pausePlay");
		if (mPlayResumeTime > 0) {
			long thisPlayDuration = System.currentTimeMillis() - mPlayResumeTime;
			if (thisPlayDuration > 0) {
				mPlayDuration += thisPlayDuration / 1000;
			}
			LogUtil.d(TAG, "[dev] pausePlay: " + mPlayDuration);
			mPlayResumeTime = 0;
		}

	}

	/**
	 * Starts a new stretch that the next pausePlay or endPlay will count.
	 */
	public void resumePlay() {
		mPlayResumeTime = System.currentTimeMillis();	
		LogUtil.d(TAG, "[dev] enter resumePlay:" + mPlayResumeTime);

	}

}
