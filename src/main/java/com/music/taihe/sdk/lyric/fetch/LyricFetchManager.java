/*
 * Lazily created singleton that holds one local loader and one network loader. fetch runs on an
 * AsyncTaskManager.doNet task. It first tries the cache through LocalLyricLoader, downloads only
 * on a miss, and reports the outcome through the caller's callback from that task.
 */
package com.music.taihe.sdk.lyric.fetch;

import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

/**
 * 1 本地的歌词不做更新
 * 
 * 2 优先检查本地缓存，如果没有，再决定是否下载网络上的
 * 
 * 3 不能判断远程歌词是否比本地缓存的更新，
 */
public class LyricFetchManager {
	private static LyricFetchManager instance = null;
	private LocalLyricLoader localLoader = null;
	private NetworkLyricLoader networkLoader = null;

	private LyricFetchManager() {

	}

	public synchronized static LyricFetchManager getInstance() {
		if (null == instance) {
			instance = new LyricFetchManager();
			instance.localLoader = new LocalLyricLoader();
			instance.networkLoader = new NetworkLyricLoader();
		}
		// These checks give a held instance a new loader if either reference has been cleared.
		if (null == instance.networkLoader) {
			instance.networkLoader = new NetworkLyricLoader();
		}
		if (null == instance.localLoader) {
			instance.localLoader = new LocalLyricLoader();
		}
		return instance;
	}

	/**
	 * 获取歌词
	 */
	public void fetch(final String url, final LyricFetchCallback callback) {
		AsyncTaskManager.doNet(new SimpleTask() {

			@Override
			protected void doInBackground() {
				// Cache first, network only on a miss. A cached file is never refreshed.
				if (!localLoader.loadLocal(url, callback)) {
					if (!networkLoader.fetch(url, callback)) {
						if (callback != null) {
							// Error -1 is reported when the download returns false, for example
							// when the HTTP result is null or unsuccessful.
							callback.onError(-1);
						}
					}
				}
			}

			@Override
			protected void onPostExecute() {

			}
		});
	}

	/**
	 * Clearing instance means the next getInstance creates a new manager with newly built loaders.
	 */
	public void release() {
		instance.networkLoader = null;
		instance.networkLoader = null;
		instance = null;
	}
}
