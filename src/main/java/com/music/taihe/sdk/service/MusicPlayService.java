/*
 * Runs music playback as an Android service that can be both bound and started. Its public
 * schedule methods post numbered commands to a CustomHandler, which routes them through
 * handleCommand to the private playback methods. Those methods take songs from the shared
 * PlayingListManager, drive a PlayerController, and keep playState and currentSong up to date.
 * Each change is announced as a local broadcast through notifyChange. A second Handler deals with
 * player errors, volume and fade-in, and audio focus goes through MutexAudioLock. onCreate must
 * run first, because it builds the player and the command handler and then posts the playlist
 * refresh.
 */
package com.music.taihe.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.music.taihe.sdk.link.listener.SelectLinkCallBack;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.BaseMusicPlayer;
import com.music.taihe.sdk.player.PlayerController;
import com.music.taihe.sdk.player.pleylist.PlayingListManager;
import com.music.taihe.sdk.utils.CustomHandler;
import com.music.taihe.sdk.utils.MsgCenter;
import com.music.taihe.sdk.utils.MusicUtils;
import com.music.taihe.sdk.utils.NetworkHelpers;
import com.music.taihe.sdk.utils.PreferencesController;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.VolumeUtil;
import com.music.taihe.sdk.utils.log.LogUtil;

public class MusicPlayService extends BasePlayService {
	public static final String TAG = MusicPlayService.class.getSimpleName();
	/**
	 * Static, so it can be read without a binding. onCreate, handleStartCommand and startPlayback
	 * set it; onUnbind clears it when the service stops itself, and onDestroy clears it too.
	 */
	public static boolean isServiceRunning = false;

	/**
	 * pausePlayback clears it, and the mount branch of the media receiver only logs it.
	 */
	private static boolean isUnmountPause = false;
	/**
	 * Read when a seek completes: if it is set and the player is not playing, a start is queued.
	 * stopPlayback and every completed seek clear it.
	 */
	private static boolean pendingResume = false;
	AlarmManager alarmManager;
	PendingIntent alarmIntent;
	private CustomHandler handler;
	private PlayerController player;
	private Song currentSong;
	private PlayingListManager playlist; // 播放列表
	private int playState = 0; // 记录播放状态：0 空闲，1 播放，2 暂停，3 停止
	/**
	 * Holds the latest id from onStartCommand, which onUnbind passes to stopSelf; it is -1 until a
	 * start command arrives.
	 */
	private int startId = -1;
	/**
	 * Upper bound for the fade-in that message 4 on playerHandler drives.
	 */
	private int targetVolume = 0;
	/**
	 * While true, onUnbind does not stop the service.
	 */
	private boolean keepAlive = false;
	private boolean isSdCardMounted = false;
	private BroadcastReceiver mediaReceiver = null;
	/**
	 * Registered in onCreate for ACTION_SHUTDOWN at priority 100; it only queues a stop command.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			logMsg("+++phone is shutdowning,stop music");
			scheduleStop();
		}
	};

	// 监听SharedPreferences改变事件
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			LogUtil.d(TAG, "onSharedPreferenceChanged key " + key);
			if (StringUtils.isEmpty(key)) {
				return;
			}
		}
	};

	/**
	 * Clears the current song first, so listeners see an idle, empty state while the song is
	 * looked up. An unplayable song skips ahead with reason 2 instead of stopping. `EMPTY_SONG`
	 * returns quietly; `linkCallback` may replay later once a link resolves.
	 */
	private void playCurrentSong() {
		setCurrentSong(null);
		final Song song = playlist.getPlayingSong(linkCallback);
		if (song == null || song == PlayingListManager.EMPTY_SONG) {
			return;
		}
		if (!isSongPlayable(song)) {
			scheduleNext(2);
		} else {
			playSong(song, 3);
		}
	}

	/**
	 * Reached when findPlayableSong returns END_SONG. It keeps the list's current song as
	 * currentSong so listeners can still show it, marks the state stopped, resets the player,
	 * sends three broadcasts and releases the wake lock.
	 */
	private void handlePlaylistEnd() {
		Song nowPlayingTrack = playlist.peekCurrentSong();
		playState = 3;
		currentSong = nowPlayingTrack;
		if (player != null) {
			player.reset();
		}
		notifyChange("com.ralnozo.music.playing_state_changed");
		notifyChange("com.ralnozo.music.playlist_completed");
		notifyChange("com.ralnozo.music.playinfo_changed");
		releaseWakeLock();
	}

	/**
	 * Works like playCurrentSong but moves backwards. LIST_START_SONG means there is no earlier
	 * song: a toast is shown and the player stays reset and idle, as setCurrentSong left it. An
	 * unplayable previous song skips forward with reason 2 rather than going further back.
	 */
	private void playPrevious() {
		setCurrentSong(null);
		Song previousSong = playlist.getPreviousSong(linkCallback);
		if (previousSong == null || previousSong == PlayingListManager.EMPTY_SONG) {
			return;
		}
		if (previousSong == PlayingListManager.LIST_START_SONG) {
			Toast.makeText(getApplicationContext(), "\u5df2\u8df3\u5230\u5217\u8868\u8d77\u59cb\u4f4d\u7f6e", Toast.LENGTH_SHORT)
					.show();
		} else if (!isSongPlayable(previousSong)) {
			scheduleNext(2);
		} else {
			playSong(previousSong, 3);
		}
	}

	private void stopPlayback() {
		LogUtil.d(TAG, "stopImpl()");
		if (player != null) {
			// Rewinds before stopping, and clearing pendingResume afterwards keeps this seek's
			// completion from queuing a new start.
			seekTo(0);
			player.stop();
			pendingResume = false;
		}
		playState = 3;
		notifyChange("com.ralnozo.music.playing_state_changed");
	}

	/**
	 * 开始播放
	 */
	private void startPlayback() {
		// Built lazily here as well, because releasePlayers sets player to null.
		if (player == null) {
			initPlayer();
		}
		LogUtil.i(TAG, "play()");
		// Nothing plays unless storage is mounted, as tracked by checkStorageState and the media
		// receiver; otherwise only a toast is shown.
		if (!isSdCardMounted) {
			showToast("\u5f88\u62b1\u6b49\uff0cSDCARD\u5361\u4e0d\u53ef\u7528");
		} else {
			isServiceRunning = true;
			// If focus is refused, nothing happens and no wake lock is taken.
			if (requestAudioFocus()) {
				acquireWakeLock();
				if (currentSong == null) {
					currentSong = playlist.getPlayingSong(linkCallback);
				}
				// An empty list gives back the wake lock that was just taken.
				if (playlist.getPlayList().size() == 0) {
					showToast("\u5f53\u524d\u65e0\u53ef\u64ad\u653e\u7684\u6b4c\u66f2");
					releaseWakeLock();
				} else {
					if (currentSong == null || currentSong == PlayingListManager.EMPTY_SONG) {
						return;
					}
					// Resumes only when the prepared song is the same object as the playing one.
					// At position 0 it starts over through `playSong` instead of resuming.
					if (player.isPrepared() && PlayingListManager.getCurrentSong() == currentSong) {
						if (getCurrentPosition() > 0) {
							player.play();
						} else {
							playSong(currentSong, 3);
						}
						playState = 1;
					} else {
						// Otherwise whatever the player holds is not this song, so the list's song
						// is loaded again.
						playCurrentSong();
					}
				}
			}
		}
	}

	/**
	 * 暂停播放
	 */
	private void pausePlayback() {
		// Sets paused even when nothing is playing, so isPaused returns true after any pause
		// request.
		synchronized (this) {
			playState = 2;
			if (isPlaying()) {
				player.pause();
				isUnmountPause = false;
			}
			releaseWakeLock();
		}
	}

	public void onMediaUnmounted(String path) {
		// The stop is queued on the command handler, while the idle state and the info broadcast
		// happen at once on the caller's thread.
		scheduleStop();
		playState = 0;
		notifyChange("com.ralnozo.music.playinfo_changed");
	}

	/**
	 * 设置主音量
	 */
	public void setVolume(int volume) {
		// Goes through playerHandler as message 13 so that setProcessVolume runs on that handler's
		// thread.
		Message msg = playerHandler.obtainMessage();
		msg.what = 13;
		msg.arg1 = volume;
		playerHandler.sendMessage(msg);
	}

	/**
	 * onBind returns this, so clients in the same process call the service's public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public MusicPlayService getService() {
			return MusicPlayService.this;
		}
	}

	private BaseMusicPlayer.OnStartListener playingStateListener = new BaseMusicPlayer.OnStartListener() {

		@Override
		public void onStart() {
			// The player's own playing flag decides between playing (1) and paused (2).
			if (player != null) {
				if (player.isPlaying()) {
					playState = 1;
				} else {
					playState = 2;
				}
			}
			notifyChange("com.ralnozo.music.playing_state_changed");
		}
	};

	BaseMusicPlayer.OnPreparedListener preparedListener = new BaseMusicPlayer.OnPreparedListener() {

		@Override
		public void onPrepared() {
			notifyChange("com.ralnozo.music.play_prepared");
		}
	};

	/**
	 * 当前歌曲播放完毕
	 */
	private BaseMusicPlayer.OnCompletionListener completionListener = new BaseMusicPlayer.OnCompletionListener() {

		@Override
		public void onCompletion() {
			logMsg("onCompletion ");
			scheduleNext(1); // 播放完当前音乐文件，移到下一个并播放
			notifyChange("com.ralnozo.music.refresh_progressbar");
			// Keeps the CPU awake for up to 30000 ms after completion while the queued next-song
			// command is waiting.
			acquireWakeLockTimeout(30000L);
		}
	};

	private BaseMusicPlayer.OnProgressListener progressListener = new BaseMusicPlayer.OnProgressListener() {
		@Override
		public void onProgress(int progress) {

		}
	};

	/**
	 * 播放出错时交给主线程处理
	 */
	private BaseMusicPlayer.OnErrorListener errorListener = new BaseMusicPlayer.OnErrorListener() {

		@Override
		public void onError(int error) {
			logMsg("+++mOnErrorListener,error:" + error);
			// Only errors -8, -5, -4 and -1 are forwarded. A pending error message is removed
			// first, so only the latest one gets handled.
			switch (error) {
			case -8:
			case -5:
			case -4:
			case -1:
				Message msg = Message.obtain(playerHandler, 10);
				msg.arg1 = error;
				playerHandler.removeMessages(10);
				playerHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	};

	private BaseMusicPlayer.OnBufferingListener bufferingListener = new BaseMusicPlayer.OnBufferingListener() {
		@Override
		public void onBuffering() {
		}
	};

	private BaseMusicPlayer.OnSeekCompleteListener seekCompleteListener = new BaseMusicPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete() {
			if (pendingResume && !isPlaying()) {
				scheduleStart();
			}
			pendingResume = false;
		}
	};

	private BaseMusicPlayer.OnSongChangedListener songChangedListener = new BaseMusicPlayer.OnSongChangedListener() {

		@Override
		public void onSongChanged(Song song) {
			LogUtil.d(TAG, "onStartPlay...");
			updateSongInfo(song);
		}
	};

	/**
	 * Tied to the looper of the thread that creates the service, so volume, fade-in and error
	 * handling run there and not on the command handler.
	 */
	private Handler playerHandler = new Handler(Looper.myLooper()) {
		// Current fade-in level, kept from one message 4 to the next.
		int volume = 100;

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 4: // 淡入控制
				// Until the player really plays, the volume is held at 0, a start is requested,
				// and the step is retried every 10 ms.
				if (!isPlaying()) {
					volume = 0;
					VolumeUtil.setStreamVolume(getApplicationContext(), volume);
					scheduleStart();
					playerHandler.sendEmptyMessageDelayed(4, 10);
					break;
				} else {
					// Each step adds a tenth of targetVolume, or 1 when the target is below 10.
					// For example, a target of 50 rises from 0 through 5, 10, … 50 in ten 10 ms
					// steps and stops when it reaches 50.
					if (targetVolume < 10) {
						volume += 1;
					} else {
						volume += (targetVolume / 10);
					}
					VolumeUtil.setStreamVolume(getApplicationContext(), volume);
					if (volume < targetVolume) {// 音量未达到目标时继续调整
						playerHandler.sendEmptyMessageDelayed(4, 10);
					}
					break;
				}
			case 13: // 调整播放音量
				logMsg("ADJUST_PROCESS_VOLUME, volume:" + message.arg1);
				setProcessVolume(message.arg1);
				break;

			case 2: // 释放唤醒状态
				releaseWakeLock();
				break;

			case 10: // 在线播放出错
				int error = message.arg1;
				logMsg("+++PLAY_ONLINE_ERROR,error:" + error);
				// -1 pauses after a toast chosen by whether storage is mounted. -4 pauses and
				// shows a toast, -8 pauses without a toast, and -5 only shows a toast.
				if (error == -1) {// 判断SD卡是否可用，并暂停播放
					if (!isSdCardMounted) {
						showToast("\u5f88\u62b1\u6b49\uff0cSDCARD\u5361\u4e0d\u53ef\u7528.");
					} else {
						showToast("SDCARD\u5361\u5f02\u5e38\uff0c\u6682\u505c\u64ad\u653e.");
					}
					schedulePause();
				} else if (error == -5 || error == -101) {
					showToast("\u670d\u52a1\u5668\u5f00\u5c0f\u5dee\u4e86\uff0c\u81ea\u52a8\u64ad\u653e\u4e0b\u4e00\u9996");
				} else if (error == -8) {
					schedulePause();
				} else if (error == -4) {
					schedulePause();
					showToast("\u7f51\u7edc\u4e0d\u7ed9\u529b");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The reason of the most recent playNext call.
	 */
	private int lastNextReason = 3;
	/**
	 * Given to every playlist fetch. A resolved link replays the current song unless playback was
	 * paused or stopped in the meantime; a failed link skips ahead with reason 2.
	 */
	private SelectLinkCallBack linkCallback = new SelectLinkCallBack() {

		@Override
		public void success(String songId, Song song) {
			if (playState != 2 && playState != 3) {
				replayCurrent();
			}
		}

		@Override
		public void error(String songId, int error) {
			scheduleNext(2);
		}
	};
	/**
	 * Set only when a focus loss paused playback, so that regaining focus resumes only what the
	 * loss itself paused.
	 */
	private boolean focusLost = false;
	/**
	 * When set, the next focus grant or focus gain restores the volume to 100.
	 */
	private boolean volumeRestorePending = false;
	/**
	 * When false, requestAudioFocus returns true without asking, and focus is never abandoned.
	 */
	boolean useAudioFocus = true;
	/**
	 * Typed as Object and cast where it is used. requestAudioFocus creates it lazily, and
	 * abandonAudioFocus sets it to null so the next request builds a new one.
	 */
	private Object audioFocusListener = null;
	private final IBinder binder = new LocalBinder();

	/**
	 * Dispatches every message the public schedule methods post on handler; codes not listed here
	 * are ignored.
	 */
	private void handleCommand(Message msg) {
		switch (msg.what) {
		case 1: // 重播当前歌曲
			playCurrentSong();
			break;
		case 2: // 播放下一首
			playNext(msg.arg1);
			break;
		case 3: // 播放上一首
			playPrevious();
			break;
		case 10: // 停止
			stopPlayback();
			break;
		case 12: // 开始
			startPlayback();
			break;
		case 13: // 暂停
			pausePlayback();
			break;
		case 6: // 播放指定位置
			playSongAt(msg.arg1);
			break;
		case 11: // 列表刷新
			onPlaylistRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the command extra "replay_current" triggers anything, and the action is only logged.
	 * startId is saved so that onUnbind stops the service with the latest id.
	 */
	void handleStartCommand(Intent intent, int startId) {
		isServiceRunning = true;
		this.startId = startId;
		String action;
		if (intent != null) {
			action = intent.getAction();
			String command = intent.getStringExtra("command");
			LogUtil.d(TAG, "onStartCommand, intent action: " + action + ", cmd: " + command + ", startId: " + startId);
			if ("replay_current".equals(command)) {
				replayCurrent();
			}
		} else {
			return;
		}
	}

	/**
	 * Built once and cached in mediaReceiver. Because of that, registerMediaReceiver returns early
	 * on later calls and the receiver is not registered twice.
	 */
	private BroadcastReceiver getMediaStateReceiver() {
		if (mediaReceiver == null)
			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					// First refreshes isSdCardMounted from the primary external storage; the
					// action's own branch then overrides it. ACTION_MEDIA_SCANNER_FINISHED goes
					// through neither branch.
					checkStorageState();
					if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
						logMsg("+++action:" + action + ",storatePath:" + intent.getData().getPath());
						isSdCardMounted = false;
						onMediaUnmounted(intent.getData().getPath());
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						logMsg("+++ACTION_MEDIA_MOUNTED:");
						isSdCardMounted = true;
						logMsg("ACTION_MEDIA_MOUNTED isPaused()=" + isPaused() + " isUnMountPause="
								+ isUnmountPause);
					}
				}
			};
		return mediaReceiver;
	}

	private void checkStorageState() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			isSdCardMounted = false;
		} else {
			isSdCardMounted = true;
		}
	}

	/**
	 * 发送跳转到指定歌曲请求
	 */
	public void scheduleSongAt(int position) {
		acquireWakeLock();
		// Removing queued messages before posting means that of several quick requests only the
		// latest position is played.
		Message msg = handler.obtainMessage(6, position, 0);
		handler.removeMessages(6);
		handler.sendMessageDelayed(msg, 0);
	}

	public void scheduleNext(int reason) {
		acquireWakeLock();
		// The reason travels in arg1. Here it is 1 after a song completes and 2 when an unplayable
		// song or a failed link is skipped.
		Message msg = handler.obtainMessage(2, reason, 0);
		handler.removeMessages(2);
		handler.sendMessageDelayed(msg, 0);
	}

	/**
	 * 设置播放音量
	 */
	private void setProcessVolume(int vol) {
		if (player != null) {
			// Turns a percentage into the player's float scale; for example, 40 becomes 0.4f.
			float volume = vol * 0.01f;
			logMsg("setProcessVolume,volume:" + volume);
			player.setVolume(volume);
		}
	}

	/**
	 * Copies album, artist and duration into the existing currentSong object instead of replacing
	 * it, so anyone holding that object sees the new details.
	 */
	private void updateSongInfo(Song newSong) {
		if (currentSong != null && newSong != null) {
			LogUtil.d(TAG, "updateSongInfo >>" + newSong.mSongName);
			currentSong.mAlbumName = newSong.mAlbumName;
			currentSong.mArtistName = newSong.mArtistName;
			currentSong.mDuration = newSong.mDuration;
		}
	}

	private void initPlaylist() {
		playlist = PlayingListManager.getInstance(getApplicationContext());
		// Posted rather than called directly, so the refresh runs on the command handler after
		// onCreate returns.
		handler.sendEmptyMessage(11);
	}

	/**
	 * 列表刷新时的处理方法
	 */
	private void onPlaylistRefresh() {
		syncCurrentSong();
		if (player != null) {// 清空上次播放
			player.reset();
		}
	}

	/**
	 * 同步当前播放列表中的歌曲
	 */
	private void syncCurrentSong() {
		if (playlist == null) {
			return;
		}
		Song newSong = playlist.getPlayingSong(new SelectLinkCallBack() {

			// A link that resolves later replaces currentSong directly, without a broadcast.
			@Override
			public void success(String songId, Song song) {
				currentSong = song;
			}

			@Override
			public void error(String songId, int error) {

			}
		});
		if (currentSong != null && currentSong.equals(newSong)) {
		}
		if (newSong != null && newSong != PlayingListManager.EMPTY_SONG) {
			currentSong = newSong;
			notifyChange("com.ralnozo.music.playinfo_changed");
		}
	}

	private void playSong(Song song, int reason) {
		// Nothing happens if focus is refused. currentSong and the broadcast are updated even when
		// player is null; only the player steps need a player. The reason value is only logged.
		if (song != null && requestAudioFocus()) {
			LogUtil.d(TAG, "playSong(), " + song.toString());
			currentSong = song;
			// Recorded before the broadcast, so its listeners already find this song.
			PlayingListManager.setCurrentSong(song);
			notifyChange("com.ralnozo.music.playinfo_changed");
			if (player != null) {
				LogUtil.d(TAG, " playSong(), reason" + reason);
				player.reset();
				player.setSong(song);
				player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				player.play();
				LogUtil.d(TAG, "start command");
				playState = 1;
				// Saves the list position after playback starts.
				playlist.savePosition();
			}
		}
	}

	/**
	 * A local song needs only a file path. An online song needs a URL, free storage space and a
	 * network connection. Anything else is unplayable.
	 */
	private boolean isSongPlayable(Song track) {
		if (track.isLocalSong() && !StringUtils.isEmpty(track.mFilePath)) {// 本地音乐
			return true;
		}
		if (track.isOnlineSong() && !TextUtils.isEmpty(track.mOnlineUrl)) {
			if (!MusicUtils.isAvailableSpace()) {
				return false;
			} else if (!NetworkHelpers.isNetworkAvailable(getApplicationContext())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * A null result is treated as the end of the list but without the stopped state: currentSong
	 * is cleared, a completion broadcast goes out and the wake lock is released. END_SONG goes
	 * through handlePlaylistEnd, and EMPTY_SONG leaves the idle state that setCurrentSong set.
	 */
	private void playNext(int reason) {
		setCurrentSong(null);
		lastNextReason = reason;
		Song nextSong = findPlayableSong(reason);
		if (nextSong == PlayingListManager.EMPTY_SONG) {
			LogUtil.d(TAG, "playNextImpl(), ILLEGAL_SONG");
			return;
		} else if (nextSong == PlayingListManager.END_SONG) {
			handlePlaylistEnd();
		} else {
			if (nextSong != null) {
				playSong(nextSong, reason);
			} else {
				LogUtil.d(TAG, "playNextImpl(), null");
				currentSong = null;
				notifyChange("com.ralnozo.music.playlist_completed");
				releaseWakeLock();
				return;
			}
		}
	}

	private void unregisterGlobalReceiver(BroadcastReceiver receiver) {
		if (receiver != null) {
			MsgCenter.unRegisterGlobalReceiver(receiver);
		}
	}

	/**
	 * 请求焦点
	 */
	private boolean requestAudioFocus() {
		boolean result = true;
		// Below API level 8, or with useAudioFocus off, no focus is requested and the result stays
		// true.
		if (Build.VERSION.SDK_INT >= 8 && useAudioFocus) {
			if (audioFocusListener == null) {
				// Every kind of loss, including transient and duckable ones, pauses playback.
				// Focus gain resumes only if a loss caused the pause.
				audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focusChange) {
						LogUtil.d(TAG, "[AudioFocus] focusChange = " + focusChange);
						switch (focusChange) {
						case AudioManager.AUDIOFOCUS_GAIN:
							if (isPaused() && focusLost) {
								LogUtil.d(TAG, "[AudioFocus] AUDIOLOCK_GAIN_FOCUS  ");
								focusLost = false;
								scheduleStart();
							}
							if (volumeRestorePending) {
								setVolume(100);
								volumeRestorePending = false;
							}
							LogUtil.d(TAG, "[AudioFocus] AUDIOFOCUS_GAIN");
							break;

						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							if (isPlaying()) {
								LogUtil.d(TAG, "[AudioFocus] AUDIOLOCK_LOSS_FOCUS  ");
								focusLost = true;
								schedulePause();
							}
							break;
						}
					}
				};
			}
			MutexAudioLock audioLock = MutexAudioLock.getInstance();
			// Focus is requested on every call; only the listener is reused.
			result = audioLock.requestFocus((AudioManager.OnAudioFocusChangeListener) audioFocusListener);
			if (result) {
				LogUtil.d(TAG, "[AudioFocus] requestAudioFocus successfully. Oh yeah! ");
				focusLost = false;
				if (volumeRestorePending) {
					setVolume(100);
					volumeRestorePending = false;
				}
			}
		}
		return result;
	}

	/**
	 * 释放焦点
	 */
	private void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= 8 && useAudioFocus && audioFocusListener != null) {
			MutexAudioLock audioLock = MutexAudioLock.getInstance();
			audioLock.abandonFocus((AudioManager.OnAudioFocusChangeListener) audioFocusListener);
			audioFocusListener = null;
		}
	}

	/**
	 * 播放指定index的音乐
	 */
	private void playSongAt(int position) {
		setCurrentSong(null);
		Song song = playlist.playAt(position, linkCallback);
		if (song == null || song == PlayingListManager.EMPTY_SONG) {
			return;
		}
		// Only local songs are prepared and have their position stored here.
		if (song.isLocalSong()) {
			playlist.prepareAt(position);
			playlist.setPosition(position);
		}
		if (!isSongPlayable(song)) {
			scheduleNext(2);
		} else {
			playSong(song, 3);
		}
	}

	/**
	 * 重置播放内容
	 */
	private void setCurrentSong(Song song) {
		currentSong = song;
		if (player != null) {
			player.reset();
		}
		if (playState != 0) {
			playState = 0;
			notifyChange("com.ralnozo.music.playing_state_changed");
		}
		notifyChange("com.ralnozo.music.playinfo_changed");
	}

	/**
	 * 递播方法 应该递播当前播放列表中的歌曲
	 */
	public void replayCurrent() {
		acquireWakeLock();
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 0);
	}

	public void schedulePrevious() {
		acquireWakeLock();
		handler.removeMessages(3);
		handler.sendEmptyMessageDelayed(3, 0);
	}

	public void scheduleStop() {
		// Unlike the other schedule methods, this one does not remove earlier queued stop
		// messages.
		handler.sendEmptyMessage(10);
	}

	public void scheduleStart() {
		// Cancels a queued pause so that a later start wins; schedulePause does the reverse.
		handler.removeMessages(13);
		handler.sendEmptyMessage(12);
	}

	public void schedulePause() {
		handler.removeMessages(12);
		handler.sendEmptyMessage(13);
	}

	/**
	 * 搜索播放列表
	 */
	private Song findPlayableSong(int reason) {
		// If the playlist's refresh count never changes, one unplayable candidate ends with
		// `END_SONG`. Once it differs from the value read on entry, the loop keeps fetching songs
		// until one is playable or a sentinel or null comes back. An online song with no local
		// file and no free space resets the position to -1 and returns `EMPTY_SONG`.
		int refreshMonitor = playlist.getRefreshCount();
		Song candidateSong;
		do {
			candidateSong = playlist.getNextSong(reason, linkCallback);
			if (candidateSong == null) {
				return null;
			}
			if (candidateSong == PlayingListManager.EMPTY_SONG) {
				return PlayingListManager.EMPTY_SONG;
			}
			if (candidateSong == PlayingListManager.END_SONG) {
				return PlayingListManager.END_SONG;
			}
			if (candidateSong.isOnlineSong() && StringUtils.isEmpty(candidateSong.mFilePath)
					&& !MusicUtils.isAvailableSpace()) {
				playlist.setPosition(-1);
				return PlayingListManager.EMPTY_SONG;
			}
			if (isSongPlayable(candidateSong)) {
				return candidateSong;
			}
		} while (refreshMonitor != playlist.getRefreshCount());
		return PlayingListManager.END_SONG;
	}

	/**
	 * After this, player is null until startPlayback builds a new one.
	 */
	private void releasePlayers() {
		if (handler != null) {
			handler.quit();
		}
		if (player != null) {
			player.reset();
			player.release();
			player = null;
			notifyChange("com.ralnozo.music.playinfo_changed");
		}
	}

	/**
	 * 获取当前播放进度
	 */
	public int getCurrentPosition() {
		if (player == null) {
			return 0;
		}
		return player.getPosition();
	}

	public int getBufferPercent() {
		if (player == null) {
			return 0;
		}
		return player.getMaxProgress();
	}

	public int getDuration() {
		if (player != null && player.isPrepared()) {
			return player.getDuration();
		}
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	public boolean onUnbind(Intent intent) {
		LogUtil.d(TAG, "onunbind");
		// Stops only when nothing is playing, keepAlive is off and no replay command is waiting.
		// Returning true asks Android to call onRebind for later binds.
		if (!isPlaying() && !keepAlive && !handler.hasMessages(1)) {
			stopSelf(startId);

			isServiceRunning = false;
		}
		return true;

	}

	public boolean isPlaying() {
		boolean result = false;
		if (player != null) {
			result = player.isPlaying();
		}
		return result;
	}

	public void notifyChange(String notifyAction) {
		logMsg("notifyChange what=" + notifyAction);
		Intent intent = new Intent(notifyAction);
		// Every broadcast carries notify_id as a Long of -1 and is sent only through MsgCenter's
		// local broadcast.
		intent.putExtra("notify_id", Long.valueOf(-1L));
		MsgCenter.sendLocalBroadcast(intent);
	}

	public void registerMediaReceiver() {
		if (mediaReceiver != null) {
			return;
		}
		BroadcastReceiver receiver = getMediaStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media actions carry the storage path as a file URI, so the filter matches only with this
		// scheme.
		filter.addDataScheme("file");
		MsgCenter.registerGlobalReceiver(receiver, filter);
	}

	public boolean isQueueEmpty() {
		// Idle counts as empty even when a song is selected.
		if (this.currentSong == null || playState == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Every new PlayerController needs all of these listeners; otherwise completion, errors and
	 * state broadcasts never reach the service.
	 */
	private void initPlayer() {
		player = new PlayerController(getApplicationContext());
		player.setProgressListener(progressListener);
		player.setErrorListener(errorListener);
		player.setCompletionListener(completionListener);
		player.setSeekCompleteListener(seekCompleteListener);
		player.setSongChangedListener(songChangedListener);
		player.setStartListener(playingStateListener);
		player.setBufferingListener(bufferingListener);
		player.setPreparedListener(preparedListener);
		logMsg("MusicPlayService initPlayers()");
	}

	private void initHandler() {
		handler = new CustomHandler("MusicPlayService") {
			@Override
			public void handleMessage(Message message) {
				handleCommand(message);
			}
		};
	}

	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * 是否停止播放
	 */
	public boolean isStopped() {
		return playState == 3;
	}

	public boolean isIdle() {
		return playState == 0;
	}

	/**
	 * 是否暂停播放
	 */
	public boolean isPaused() {
		return playState == 2;
	}

	private static final void logMsg(String msg) {
		LogUtil.d(TAG, msg);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceRunning = true;
		logMsg("MusicPlayService onCreate()");
		// initHandler must run before initPlaylist, which posts message 11 on handler.
		initPlayer();
		initHandler();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.setPriority(100);
		MsgCenter.registerGlobalReceiver(this.shutdownReceiver, filter);
		registerMediaReceiver();
		checkStorageState();
		PreferencesController.getInstance().addListener(prefListener);
		initPlaylist();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleStartCommand(intent, startId);
		}
		// With START_STICKY the service may be restarted with a null intent, which onStartCommand
		// skips.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logMsg("+++Service being destroyed ");
		// All the cleanup is in one try, so an exception in any step skips the steps after it, but
		// super.onDestroy still runs.
		try {
			playlist.savePlayList();
			releasePlayers();
			playState = 0;
			if (alarmManager != null) {
				alarmManager.cancel(alarmIntent);
			}
			if (playerHandler != null) {
				playerHandler.removeCallbacksAndMessages(null);
			}
			unregisterGlobalReceiver(shutdownReceiver);
			unregisterGlobalReceiver(mediaReceiver);
			releaseWakeLock();
			abandonAudioFocus();
			PreferencesController.getInstance().removeListener(prefListener);
			isServiceRunning = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
