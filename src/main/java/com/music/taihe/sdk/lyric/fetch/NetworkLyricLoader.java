/*
 * Downloads a lyric URL into the cache file that LyricFileLocator derives for it. It uses
 * HttpProvider.doGet with a FileHttpListener that writes to that file's path. The file path is
 * reported through onCompleted and errors through onError. The boolean result reflects the
 * HttpResult returned by doGet.
 */
package com.music.taihe.sdk.lyric.fetch;

import com.music.taihe.sdk.network.HttpProvider;
import com.music.taihe.sdk.network.HttpResult;
import com.music.taihe.sdk.network.NetworkProvider;
import com.music.taihe.sdk.network.NetworkSensor;
import com.music.taihe.sdk.network.listener.FileHttpListener;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.File;

public class NetworkLyricLoader extends LyricFileLocator {

	/**
	 * 下载歌词到本地缓存文件
	 */
	private boolean downloadLyric(String url, final LyricFetchCallback callback) {
		// The URL must be non-empty, because getLyricFile returns null for an empty one and
		// download uses the file without checking it.
		final File file = getLyricFile(url);
		return download(file, url, callback);
	}

	private boolean download(final File file, String url, final LyricFetchCallback callback) {
		NetworkSensor ns = NetworkProvider.getNetworkProvider().getNetworkSensor();
		
		// The network sensor is only logged; its availability does not decide whether the download
		// is attempted.
		LogUtil.d(NetworkLyricLoader.class.getName(), "downLoadLyric " + file.getAbsolutePath() 
				+ "," + file.exists() + "," + url + "," + ((ns == null || !ns.isNetworkAvailable())));
		HttpProvider httpProvider = new HttpProvider();
		HttpResult result = httpProvider.doGet(url, 30, new FileHttpListener(file.getAbsolutePath()) {

			@Override
			public void onError(int code) {
				LogUtil.v("+++download lyric file error," + code);
				super.onError(code);
				// The target file is deleted on error, so a partial file is not later found by
				// LocalLyricLoader and served as a cached lyric.
				if (getTargetFile() != null && getTargetFile().exists()) {
					getTargetFile().delete();
				}
				if (callback != null) {
					callback.onError(code);
				}
			}

			// 完成
			@Override
			public boolean onCompleted() {
				LogUtil.d(NetworkLyricLoader.class.getName(), "oncomplete " + file.getAbsolutePath() + "," + file.exists());
				if (callback != null) {
					// The callback gets the path before super.onCompleted runs.
					callback.onGetLyricFile(file.getAbsolutePath());
				}
				return super.onCompleted();
			}

			// 开始
			@Override
			public boolean onStart(long totalSize, long size) {
				return super.onStart(totalSize, size);
			}

		});
		// A null result counts as failure, which makes LyricFetchManager report -1.
		return result != null && result.isSuccess();
	}

	public boolean fetch(String url, final LyricFetchCallback callback) {
		return downloadLyric(url, callback);
	}
	
}
