/*
 * Fetches a song's playable or downloadable file info over the network and reports it through a
 * SelectLinkCallBack. Both public entry points pass a base url from WebConfig to commonAcquire. On
 * a background task, commonAcquire builds a signed query url with buildAudioQueryUrl and fetches
 * and parses a Music object; onPostExecute then turns it into a Song or an error code.
 * getMusicFile wraps the caller's callback so that a successful lookup also records select-url
 * timing with LogController, while downMusicFile logs the download before the request.
 */
package com.music.taihe.sdk.link.impl;

import com.music.taihe.sdk.config.WebConfig;
import com.music.taihe.sdk.link.SelectLink;
import com.music.taihe.sdk.link.bean.Music;
import com.music.taihe.sdk.link.bean.MusicFile;
import com.music.taihe.sdk.link.listener.SelectLinkCallBack;
import com.music.taihe.sdk.log.LogController;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.network.DataJsonAcquirer;
import com.music.taihe.sdk.network.HttpHelper;
import com.music.taihe.sdk.oauth.TokenProvider;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

import java.io.Serializable;
import java.util.List;

public class SelectLinkDefaultImpl implements SelectLink, Serializable {

	/**
	 * Builds the signed query url for a song, or null if the song id is negative
	 * or the parameters could not be encrypted.
	 */
	public static String buildAudioQueryUrl(String audioUrl, long songId,
			int type) {
		if (songId < 0) {
			return null;
		}

		// The params carry the current time, and the same string is both encrypted into e and
		// appended in plain form.
		String params = "songid=" + Long.toString(songId) + "&ts="
				+ System.currentTimeMillis();
		final String e = HttpHelper.encrypt(params);
		if (StringUtils.isEmpty(e)) {
			return null;
		}
		
		String token = "&token="+TokenProvider.fetchAccessToken();
		// The separator is always '&', so audioUrl is joined as if it already carried a query
		// string; the result reads audioUrl&songid=..&ts=..&e=..&token=...
		return audioUrl + "&" + params + "&e=" + e + token;
	}

	private void commonAcquire(final String audioUrl, final String songId, final int type, final SelectLinkCallBack callBack) {
		AsyncTaskManager.doNet(new SimpleTask() {
			private Music music;
			private String url;
			int error;

			@Override
			protected void doInBackground() {
				long songIdLong = 0;
				try {
					// If songId is not a number, parsing fails and songIdLong stays 0, so a url
					// for song id 0 is still built, because only negative ids are refused.
					songIdLong = Long.parseLong(songId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				url = buildAudioQueryUrl(audioUrl, songIdLong, type);
				if (!StringUtils.isEmpty(url)) {
					DataJsonAcquirer<Music> dataAcquirer = new DataJsonAcquirer<Music>();
					PlayerManager.getInstance();
					music = dataAcquirer.acquire(PlayerManager.getAppContext(), url, new Music());
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// An empty url means buildAudioQueryUrl refused the id or encryption failed, and
				// the caller gets -908 without any request having been made.
				if (StringUtils.isEmpty(url)) {
					if (callBack != null) {
						callBack.error(songId,-908);
					}
					return;
				}
				if (callBack != null) {
					if (music != null) {
						// If music is null, error keeps its default 0, which matches neither
						// success code, so the caller gets error 0.
						error = music.getErrorCode();
					}
					// 22000 and 50000 both mean a usable result
					if (error == 22000 || error == 50000) {
						List<MusicFile> musicFiles = music.mMusicFiles;
						// Only the first MusicFile of the result is turned into the Song passed
						// on.
						Song song =music.getSong(musicFiles.get(0));
						callBack.success(songId,song);
					}else {
						callBack.error(songId,error);
					}
				}
			}
		});
	}
	
	@Override
	public void downMusicFile(final String songId, final int type,final SelectLinkCallBack callBack) {
		LogController.getInstance().logDownload(songId);
		commonAcquire(WebConfig.downMusicFile(), songId, type, callBack);
	}
	
	@Override
	public void getMusicFile(final String songId, final int type,final SelectLinkCallBack callBack) {
		final long beginTime = System.currentTimeMillis();
		// Wraps the caller's callback so timing is logged only on success; errors pass straight
		// through.
		SelectLinkCallBack loggingCallBack = new SelectLinkCallBack(){
			@Override
			public void success(String songId,Song song) {
				// beginTime was taken before the task was queued, so the logged span covers the
				// whole background fetch.
				LogController.getInstance().onSelectUrlStart(song, beginTime);
				LogController.getInstance().onSelectUrlEnd(song, true, System.currentTimeMillis());
				if (callBack != null) {
					callBack.success(songId,song);
				}
			}
			
			@Override
			public void error(String songId,int error) {
				if (callBack != null) {
					callBack.error(songId,error);
				}
			}
		};
		commonAcquire(WebConfig.getMusicFile(), songId, type, loggingCallBack);
	}

}
