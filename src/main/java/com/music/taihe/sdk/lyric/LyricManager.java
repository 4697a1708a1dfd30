/*
 * Fetches and parses lyrics for a URL, then hands the result to the single AcquireLyricListener.
 * acquireLyric asks LyricFetchManager for a local file path, which may come from the cache or a
 * download. It passes that path to LyricParseManager and delivers parsed lyrics only while the URL
 * is still the current song's link. The manager also owns a LyricViewController, which is built in
 * the field initializer and registers itself with the player service. release tears down the
 * fetch, parse and view parts and clears the singleton, so the next getInstance builds a new
 * manager and controller.
 */
package com.music.taihe.sdk.lyric;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.fetch.LyricFetchCallback;
import com.music.taihe.sdk.lyric.fetch.LyricFetchManager;
import com.music.taihe.sdk.lyric.parser.LyricParseManager;
import com.music.taihe.sdk.lyric.view.LyricView;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.manager.PlayerServiceManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

/**
 * Singleton that chains fetching the lyric file (LyricFetchManager) and parsing it
 * (LyricParseManager), then passes the result to a single AcquireLyricListener.
 */
public class LyricManager {

	/**
	 * Created lazily by getInstance and cleared by release, so a manager obtained before release
	 * is not the one returned afterwards.
	 */
	private static LyricManager mInstance;

	private LyricManager() {

	}

	/**
	 * 获取LyricManager实例
	 */
	public synchronized static LyricManager getInstance() {
		if (null == mInstance) {
			mInstance = new LyricManager();
		}
		return mInstance;
	}

	public void init() {

	}

	/**
	 * After this runs, the old instance's getLyricView returns null, because the controller
	 * reference has been cleared.
	 */
	public void release() {
		LyricParseManager.getInstance().release();
		LyricFetchManager.getInstance().release();
		mLyricViewController.release();
		mLyricViewController = null;
		mLyricListener = null;
		mInstance = null;
	}

	/**
	 * This initializer runs inside the private constructor, so the first getInstance call creates
	 * the view and registers the controller's player and parser listeners.
	 */
	private LyricViewController mLyricViewController = new LyricViewController(PlayerManager.getAppContext());

	/**
	 * 获取歌词视图
	 */
	public LyricView getLyricView() {
		return mLyricViewController != null ? mLyricViewController.getLyricView() : null;
	}

	/**
	 * Only one listener is kept, and setLyricListener replaces it. The field is read when each
	 * callback fires, so a listener set after acquireLyric still receives that request's result.
	 */
	private AcquireLyricListener mLyricListener;
	
	public void setLyricListener(AcquireLyricListener listener){
		mLyricListener = listener;
	}

	/**
	 * 获取歌词
	 */
	public void acquireLyric(final String lyricUrl) {
		// Errors from both the fetch stage and the parse stage reach the listener whatever the
		// current song is; only a successful parse is checked against the current song.
		LyricFetchManager.getInstance().fetch(lyricUrl, new LyricFetchCallback() {

			@Override
			public void onError(int errorCode) {
				if (mLyricListener != null) {
					mLyricListener.onError(errorCode);
				}
			}

			@Override
			public void onGetLyricFile(String path) {
				LogUtil.d(LyricManager.class.getName(), "ongetlyricfile " + path + "," + lyricUrl);
				if (!StringUtils.isEmpty(path)) {
					LyricParseManager.getInstance().parseLyricFile(path,new LyricParseManager.LyricListener() {

						public void onError(int i) {
							if (mLyricListener != null) {
								mLyricListener.onError(i);
							}
						}

						@Override
						public void onGetLyric(Lyric lyric) {
							LogUtil.d(LyricManager.class.getName(), "onGetLyric " + lyric);
							// Lyrics are delivered only if their link still matches the current
							// song's link. A slow fetch for an earlier song, or one made with no
							// current song, never reaches the listener.
							Song song = PlayerServiceManager.getInstance().getCurrentSong();
							if (song != null && StringUtils.equals(song.mLyricLink, lyricUrl)) {
								if (mLyricListener != null) {
									mLyricListener.onGetLyric(lyric);
								}
							}
						}
					});
				} else {
					// An empty or null path is turned into error -1 through this callback's own
					// onError, so the listener hears about it the same way as a fetch failure.
					onError(-1);
				}

			}
		});
	}
	
	abstract public static class AcquireLyricListener {

		abstract public void onGetLyric(Lyric lyric);

		abstract public void onError(int errorCode);

	}

}
