/*
 * Receives the outcome of a fetch: either a local lyric file path or an error code.
 */
package com.music.taihe.sdk.lyric.fetch;

public interface LyricFetchCallback {

	public void onGetLyricFile(String path);
	
	public void onError(int errorCode);

}
