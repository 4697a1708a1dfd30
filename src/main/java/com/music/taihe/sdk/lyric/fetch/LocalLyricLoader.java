package com.music.taihe.sdk.lyric.fetch;

public class LocalLyricLoader extends LyricFileLocator {

	/**
	 * When the url's cache file exists, reports its path and returns true. Otherwise returns
	 * false and reports nothing, so the caller can download it.
	 */
	public boolean loadLocal(String url, LyricFetchCallback callback) {
		boolean result = false;
		if (getLyricFile(url) != null && getLyricFile(url).exists()) {
			if (callback != null) {
				callback.onGetLyricFile(getLyricPath(url));
			}
			result = true;
		}
		return result;
	}

}
