/*
 * Keeps an ActualLyricView in step with playback. When the player info changes, it asks
 * PlayerManager to acquire lyrics for the current song's link. Parsed lyrics then arrive through
 * onLyricChanged, because the controller registers with LyricParseManager. Play-state changes
 * start or stop a main-looper loop that pushes the playback position into the view every
 * ActualLyricView.mRefreshDelay. Drags in the view pause that loop and seek the player to the
 * dragged position.
 */
package com.music.taihe.sdk.lyric;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.parser.LyricParseManager;
import com.music.taihe.sdk.lyric.view.ActualLyricView;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.manager.PlayerServiceManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.playListener.PlayInfoListener;
import com.music.taihe.sdk.player.playListener.PlayListListener;
import com.music.taihe.sdk.player.playListener.PlayStateListener;
import com.music.taihe.sdk.player.playListener.SeekListener;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

/**
 * 
 * 歌词控制器
 * 
 */
public class LyricViewController implements LyricChangeListener, PlayStateListener, PlayInfoListener, SeekListener,
		ActualLyricView.LyricDragEventListener, PlayListListener {

	private Context context;

	/**
	 * Set to null by release. Several callbacks and the refresh handler rebuild it through
	 * initLyricView when it is null.
	 */
	private ActualLyricView lyricView;

	
	/**
	 * 当前显示歌词 用于判断当前显示的歌词是不是正在播放歌曲的歌词
	 */
	private String currentLyricUrl;

	private Lyric currentLyric;

	/**
	 * 注册监听时的播放服务管理器，release 时从它注销
	 */
	private PlayerServiceManager mServiceManager = PlayerServiceManager.getInstance();

	/**
	 * Registers with the player service and LyricParseManager, so callbacks can arrive as soon as
	 * construction finishes.
	 */
	public LyricViewController(Context context) {
		this.context = context;
		initLyricView();
		PlayerServiceManager.getInstance().addPlayStateListener(this);
		PlayerServiceManager.getInstance().addPlayInfoListener(this);
		PlayerServiceManager.getInstance().addSeekCompleteListener(this);
		PlayerServiceManager.getInstance().addPlayListListener(this);
		LyricParseManager.getInstance().addListener(this);
	}

	private void initLyricView() {
		lyricView = new ActualLyricView(context);
		lyricView.setLyricDragEventListener(this);
	}

	private String logTag = LyricViewController.class.getSimpleName();

	/**
	 * A new acquisition starts only when the link differs from currentLyricUrl. For example, two
	 * info changes for a song with link "x" fetch once. The URL is recorded before any result
	 * arrives, so a failed fetch is not retried until the link changes.
	 */
	private void updateLyricForCurrentSong() {
		Song song = PlayerServiceManager.getInstance().getCurrentSong();
		if (null != song && !TextUtils.isEmpty(song.mLyricLink)) {
			if (!StringUtils.equals(currentLyricUrl, song.mLyricLink)) {
				currentLyricUrl = song.mLyricLink;
				PlayerManager.getInstance().acquireLyric(song.mLyricLink);
			}
		}else{
			// When there is no current song or its link is empty, the recorded state is cleared
			// and the view is shown no lyric.
			currentLyric = null;
			currentLyricUrl = null;
			lyricView.onLyricChanged(null);
		}
	}

	/**
	 * 开始刷新歌词
	 */
	public void startRefresh() {
		LogUtil.v(logTag, "startRefresh");
		if(refreshHandler != null){
			// Message 1 is the refresh tick. Each tick posts the next one, so a single send starts
			// the loop.
			refreshHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 停止刷新歌词
	 */
	public void stopRefresh() {
		LogUtil.v(logTag, "stopRefresh");
		if(refreshHandler != null){
			// Removing the pending tick ends the loop, because only a running tick schedules the
			// next one.
			refreshHandler.removeMessages(1);
		}
	}

	/**
	 * 获取歌词View
	 */
	public ActualLyricView getLyricView() {
		return lyricView;
	}

	/**
	 * The handler is bound to the main looper, so view updates run on the UI thread whichever
	 * thread calls startRefresh.
	 */
	private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (lyricView == null) {
				initLyricView();
			}
			switch (msg.what) {
			case 1:
				if (lyricView != null) {
					try {
						lyricView.onChange(PlayerServiceManager.getInstance().getPosition());
						// Clearing pending ticks before posting keeps at most one queued. Repeated
						// startRefresh calls therefore do not speed up the refresh rate.
						removeMessages(1);
						sendEmptyMessageDelayed(1, ActualLyricView.mRefreshDelay);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 释放
	 */
	public void release() {
		currentLyric = null;
		// Stopping the loop before the view is dropped matters, because a tick that still arrived
		// would rebuild the view through initLyricView.
		stopRefresh();
		// Listeners are removed from the PlayerServiceManager captured when this object was
		// constructed.
		mServiceManager.removePlayStateListener(this);
		mServiceManager.removePlayInfoListener(this);
		mServiceManager.removeSeekCompleteListener(this);
		mServiceManager.removePlayListListener(this);
		if (lyricView != null) {
			// Removes only the lyric view from its parent; other views there stay.
			ViewGroup pvg = (ViewGroup) lyricView.getParent();
			if (pvg != null) {
				pvg.removeView(lyricView);
			}
			lyricView = null;
		}
	}

	@Override
	public void onLyricChanged(Lyric lyric) {
		currentLyric = lyric;
		if (lyricView == null) {
			initLyricView();
		}
		lyricView.onLyricChanged(lyric);
	}

	@Override
	public void onPlayStateChange(int state) {
		LogUtil.v(logTag, "onPlayStateChange state: " + state);

		if (lyricView == null) {
			initLyricView();
		}
		// Complete, stopped and pause all stop the refresh loop; only pause also turns off
		// auto-scroll.
		switch (state) {
		case STATE_COMPLETE:
			stopRefresh();
			break;
		case STATE_STOPED:
			stopRefresh();
			break;
		case STATE_PAUSE:
			stopRefresh();
			if (lyricView != null) {
				lyricView.setAutoScroll(false);
			}
			break;
		case STATE_PLAY:
			startRefresh();
			// Text lyrics get no auto-scroll. For other lyrics, play turns on auto-scroll and fast
			// move, and a view in the isWait state gets seek(false).
			if (lyricView != null && !lyricView.isTxtLyric()) {
				lyricView.setAutoScroll(true);
				lyricView.setFastMove(true);
				if (lyricView.isWait()) {
					lyricView.seek(false);
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onImageChange() {

	}

	@Override
	public void onPlayInfoChange() {
		LogUtil.d(logTag, "onplayerInfoChange");
		updateLyricForCurrentSong();
	}

	@Override
	public void onPlayListChange() {

	}

	@Override
	public void onSeekComplete() {
		// Restarting the loop after a seek makes the view catch up with the new position on the
		// next tick.
		startRefresh();
	}

	@Override
	public void onSeek(int index, int seekPos) {
		// The view's drag result is forwarded as a player seek to seekPos, and index is not used.
		// A RemoteException is only printed.
		try {
			PlayerServiceManager.getInstance().seek(seekPos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDragStart() {
		// Refresh is held off while the user drags, so position ticks do not scroll the lines
		// under their finger.
		stopRefresh();
	}

	@Override
	public void onDragComplete(int lineNumber) {
		startRefresh();
	}

	@Override
	public void onPlayListComplete() {
	}
}
