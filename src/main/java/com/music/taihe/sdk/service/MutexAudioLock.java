/*
 * Acts as the single gate for audio focus on the music stream. getInstance lazily builds one
 * instance from the app context that PlayerManager holds. requestFocus and abandonFocus both lock
 * on the class, so a request and an abandon never interleave.
 */
package com.music.taihe.sdk.service;

import android.content.Context;
import android.media.AudioManager;

import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.utils.log.LogUtil;

public class MutexAudioLock {

	private static MutexAudioLock instance = null;
	private AudioManager audioManager;
	private final int streamType = AudioManager.STREAM_MUSIC;

	private MutexAudioLock() {
		audioManager = (AudioManager) PlayerManager.getAppContext().getSystemService(
				Context.AUDIO_SERVICE);
	}

	public static synchronized MutexAudioLock getInstance() {
		if (instance == null) {
			instance = new MutexAudioLock();
		}
		return instance;
	}

	/**
	 * Tries up to three times in a row with no delay. A denial or an exception just leads to
	 * another try, and false is returned only after all three fail.
	 */
	public boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
		int count = 0;
		synchronized (MutexAudioLock.class) {
			do {
				try {
					LogUtil.d("MutexAudioLock", "in MutexAudioLock  requestAudioFocus count =  " + count);
					int result = audioManager.requestAudioFocus(listener, streamType,
							AudioManager.AUDIOFOCUS_GAIN);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						return true;
					}
				} catch (Exception e) {
					LogUtil.d("MutexAudioLock", "in MutexAudioLock  requestAudioFocus error");
					e.printStackTrace();
				}
				count++;
			} while (count < 3);
			return false;
		}
	}

	public void abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
		LogUtil.d("MutexAudioLock", "in MutexAudioLock  abandonAudioFocus ");
		synchronized (MutexAudioLock.class) {
			try {
				audioManager.abandonAudioFocus(listener);
			} catch (Exception e) {
				LogUtil.d("MutexAudioLock", "in MutexAudioLock  abandonAudioFocus  error");
				e.printStackTrace();
			}
		}

	}

}
