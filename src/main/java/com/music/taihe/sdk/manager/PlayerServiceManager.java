/*
 * Gives an app one shared access point to MusicPlayService: it forwards playback commands to the
 * bound service and passes the player's local broadcasts on to registered listeners. init stores
 * the bind callback and context, registers a screen-on receiver for visit reports, obtains the
 * playing list manager, then starts and binds the service. When the connection arrives, the
 * service goes into the static sService, the callback runs, and threads waiting on the shared
 * condition are signalled. Player broadcasts reach mReceiver, which passes them to notifyEvent,
 * which calls the matching notify method. Each method that calls the service first checks that it
 * is bound, and otherwise does nothing or returns a default. releaseAll tears all of this down.
 */
package com.music.taihe.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.music.taihe.sdk.log.LogController;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.playListener.PlayInfoListener;
import com.music.taihe.sdk.player.playListener.PlayListListener;
import com.music.taihe.sdk.player.playListener.PlayModeListener;
import com.music.taihe.sdk.player.playListener.PlayPreparedListener;
import com.music.taihe.sdk.player.playListener.PlayStateListener;
import com.music.taihe.sdk.player.playListener.SeekListener;
import com.music.taihe.sdk.player.pleylist.PlayingListManager;
import com.music.taihe.sdk.service.MusicPlayService;
import com.music.taihe.sdk.utils.MsgCenter;
import com.music.taihe.sdk.utils.MusicUtils;
import com.music.taihe.sdk.utils.ToastUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The service, list manager and bind callback are static and shared, while the listener lists
 * belong to the instance that getInstance hands out.
 */
public class PlayerServiceManager {

    private static final String TAG = "PlayerServiceManager";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object;
     * releaseAll sets it back to null so the next getInstance builds a new one.
     */
    private static volatile PlayerServiceManager mInstance = null;

    /**
     * Set by init; before that isEmptyPlayList returns true and getPlayMode returns -1, but
     * getPlayingList and getSong use it unchecked, so they need init to have run.
     */
    private static PlayingListManager mPlayingListManager;

    /**
     * Static because the static ServiceConnection reads it; init stores it before binding starts
     * so the connection callbacks can find it.
     */
    private static BindCallback mBindCallback;

    /**
     * Each listener list stays null until its add method creates it, which is why every notify and
     * remove method checks for null first.
     */
    private List<PlayStateListener> mPlayStateListeners;

    private List<PlayInfoListener> mPlayInfoListeners;

    private List<PlayModeListener> mPlayModeListeners;

    private List<PlayListListener> mPlayListListeners;

    private List<SeekListener> mSeekCompleteListeners;

    private List<PlayPreparedListener> mPlayPreparedListeners;

    /**
     * Milliseconds of the last visit report, set by the constructor and by the screen-on receiver
     * and compared against a 12 hour gap.
     */
    private long mLastLogVisit = 0;

    /**
     * Null before the first connection, after a disconnect and after uninit or releaseAll; every
     * service command checks it.
     */
    private static MusicPlayService sService = null;

    /**
     * Code that must wait for binding can await condition while holding lock; onServiceConnected
     * calls signalAll only after sService has been stored.
     */
    public static ReentrantLock lock = new ReentrantLock();
    public static Condition condition = lock.newCondition();

    /**
     * The first null check avoids locking once the instance exists; the second, inside the block,
     * stops two threads that both saw null from each building one; the monitor is the
     * PlayerManager class object.
     */
    public static PlayerServiceManager getInstance() {
        if (mInstance == null) {
            synchronized (PlayerManager.class) {
                if (mInstance == null) {
                    mInstance = new PlayerServiceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The visit time is recorded right after the report so the screen-on receiver waits a full 12
     * hours before reporting again.
     */
    public PlayerServiceManager() {

        // 初始化播放事件
        initPlayEvent();

        // 上报访问
        LogController.getInstance().logVisit();
        mLastLogVisit = System.currentTimeMillis();
    }

    /**
     * Static and single, so uninit unbinds the same connection object that startService bound.
     */
    private static ServiceConnection mMusicServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            LogUtil.d(TAG, "service connected");
            // The cast assumes the service returns its LocalBinder; any other binder type would
            // throw ClassCastException here.
            MusicPlayService.LocalBinder binder = (MusicPlayService.LocalBinder) service;
            getInstance().setService(binder.getService());

            if (mBindCallback != null) {
                mBindCallback.onServiceConnected();
            }

            // signalAll must be called while holding lock, or it throws
            // IllegalMonitorStateException; waiters wake after the callback has run.
            lock.lock();
            condition.signalAll();
            lock.unlock();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "service unconnected");
            // With sService cleared, service commands become no-ops and state queries return their
            // defaults until a reconnect.
            getInstance().setService(null);
            if (mBindCallback != null) {
                mBindCallback.onServiceDisconnected();
            }
        }
    };

    private Context mContext;

    private IntentFilter mFilter;
    private BroadcastReceiver mBroadcastReceiver;

    // 屏幕点亮时，若距上次上报已超过12小时，则重新上报访问
    private void initLogReceiver() {
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "onReceive1");
                // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int; after a report at
                // time t, a screen-on at t+5h does nothing, while one at t+13h reports and moves
                // the mark to that moment.
                if (System.currentTimeMillis() - mLastLogVisit >= 12 * 60 * 60 * 1000) {
                    LogUtil.d(TAG, "onReceive2");

                    mLastLogVisit = System.currentTimeMillis();

                    LogController.getInstance().logVisit();
                }
            }

        };
        // Registered at runtime on the application context, since ACTION_SCREEN_ON is only
        // delivered to receivers registered in code.
        PlayerManager.getAppContext().registerReceiver(mBroadcastReceiver, mFilter);
    }

    /**
     * Called from the constructor; mReceiver is a field initializer, so it is already set when
     * this runs, because field initializers execute before the constructor body.
     */
    private void initPlayEvent() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnozo.music.playing_state_changed");
        filter.addAction("com.ralnozo.music.playlist_queue_changed");
        filter.addAction("com.ralnozo.music.playinfo_changed");
        filter.addAction("com.ralnozo.music.playlist_completed");
        filter.addAction("com.ralnozo.music.refresh_progressbar");
        filter.addAction("com.ralnozo.music.mode_change");
        filter.addAction("com.ralnozo.music.seek.complete");
        filter.addAction("com.ralnozo.music.play_prepared");
        filter.addAction("com.ralnozo.music_online_cached_compeleted");
        MsgCenter.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Logs every action it receives and hands it to notifyEvent with the intent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.v(TAG, "action: " + action);
            notifyEvent(action, intent);
        }

    };

    /**
     * Reports empty when no list manager exists yet, that is, before init.
     */
    public static boolean isEmptyPlayList() {
        if (mPlayingListManager != null)
            return mPlayingListManager.isEmpty();
        return true;
    }

    /**
     * Two null lists count as the same; otherwise List.equals compares element by element in
     * order, using Song.equals.
     */
    private static boolean isSameSongList(List<Song> old, List<Song> news) {
        if (old == null) {
            return news == null;
        }
        return old.equals(news);
    }

    /**
     * Catches every exception, including RemoteException from the state queries and anything a
     * listener throws, so a failure is logged instead of leaving the receiver.
     */
    private void notifyEvent(String action, Intent intent) {
        try {
            if ("com.ralnozo.music.playing_state_changed".equals(action)) {
                if (getMusicService() != null) {
                    // The checks run in a fixed order, so paused wins over stopped, stopped over
                    // idle and idle over playing; if none of them holds, pause is reported.
                    // Nothing is sent while the service is unbound.
                    int playState;
                    if (getMusicService().isPaused()) {
                        playState = PlayStateListener.STATE_PAUSE;
                    } else if (getMusicService().isStopped()) {
                        playState = PlayStateListener.STATE_STOPED;
                    } else if (getMusicService().isIdle()) {
                        playState = PlayStateListener.STATE_IDLE;
                    } else if (getMusicService().isPlaying()) {
                        playState = PlayStateListener.STATE_PLAY;
                    } else {
                        playState = PlayStateListener.STATE_PAUSE;
                    }
                    notifyPlayStateChange(playState);
                }
            } else if ("com.ralnozo.music.refresh_progressbar".equals(action)) {
                // A progress-refresh broadcast reaches state listeners as STATE_COMPLETE.
                notifyPlayStateChange(PlayStateListener.STATE_COMPLETE);
            } else if ("com.ralnozo.music.playlist_queue_changed".equals(action)) {
                notifyPlayListChange(false);
            } else if ("com.ralnozo.music.playinfo_changed".equals(action)) {
                notifyPlayInfoChange();
            } else if ("com.ralnozo.music.seek.complete".equals(action)) {
                notifySeekComplete();
            } else if ("com.ralnozo.music.mode_change".equals(action)) {
                // A mode change first tells info listeners that the image changed, then calls the
                // mode listeners from last to first.
                notifyImageOrLyricChange(true);
                if (mPlayModeListeners != null) {
                    for (int i = mPlayModeListeners.size() - 1; i >= 0; i--) {
                        mPlayModeListeners.get(i).onPlayModeChange();
                    }
                }
            } else if ("com.ralnozo.music.playlist_completed".equals(action)) {
                notifyPlayListChange(true);
            } else if ("com.ralnozo.music_online_cached_compeleted".equals(action)) {
                final long songId = intent.getLongExtra("cached_songId", 0);
                String path = intent.getStringExtra("cached_path");
            } else if ("com.ralnozo.music.play_prepared".equals(action)) {
                notifyPlayPrepared();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * Pausing happens only while playing, and play() below starts only when not playing, so
     * repeated calls do not reschedule the service.
     */
    public static void pause() throws RemoteException {
        if (sService != null && sService.isPlaying()) {
            sService.schedulePause();
        }
    }

    public static void play() throws RemoteException {
        if (sService != null && !sService.isPlaying()) {
            sService.scheduleStart();
        }
    }

    /**
     * With list A playing at index 2: calling with A and 2 only resumes if paused; A and 4 resets
     * the mode, moves to 4 and replays; B and 0 replaces the list, moves to 0 and replays. A null
     * context or an empty list returns early, the empty list with a toast.
     */
    public static void playAllOnlineMusic(Context context, List<Song> songs, int index)
            throws RemoteException {
        if (context == null) {
            LogUtil.e(TAG, "context is null pointer");
            return;
        }

        // 判断是否为空播放列表
        if (songs == null || songs.size() == 0) {
            ToastUtils.showLongToast(context, "播放列表为空");
            return;
        }

        LogUtil.d(TAG, "++playAllOnlineMusic");
        // Without a list manager or a bound service, only an error is logged and nothing is
        // played.
        if (mPlayingListManager != null && sService != null && songs != null && songs.size() != 0) {
            // 播放列表和位置都相同时，只需继续播放
            if (isSameSongList(mPlayingListManager.getPlayList(), songs)) {
                if (index == mPlayingListManager.getPosition()) {
                    if (!sService.isPlaying()) {
                        sService.scheduleStart();
                    }
                    return;
                }
            } else {
                mPlayingListManager.setPlayList(songs);
            }

            // 设置播放默认模式
            int playMode = MusicUtils.getIntPref(context, "play_default_mode", 1);
            mPlayingListManager.setMode(playMode);

            mPlayingListManager.setPosition(index);
            sService.replayCurrent();
        } else {
            LogUtil.e(TAG, "null pointer exits");
        }
    }

    /**
     * Starting the service keeps it running apart from the binding, and bind flags 0 omit
     * BIND_AUTO_CREATE, so the binding depends on the service started on the line before.
     */
    private void startService() {
        LogUtil.d(TAG, "start service");
        Intent intent = new Intent(mContext, MusicPlayService.class);
        mContext.startService(intent);
        mContext.bindService(intent, mMusicServiceConnection, 0);
    }

    public static void stop() throws RemoteException {
        if (sService != null) {
            sService.scheduleStop();
        }
    }

    /**
     * Like the other add methods, it creates the list on first use and ignores a listener the list
     * already contains by equals.
     */
    public void addPlayInfoListener(PlayInfoListener listener) {
        if (mPlayInfoListeners == null) {
            mPlayInfoListeners = new ArrayList<PlayInfoListener>();
        }

        if (!mPlayInfoListeners.contains(listener)) {
            mPlayInfoListeners.add(listener);
        }
    }

    public void addPlayListListener(PlayListListener listener) {
        if (mPlayListListeners == null) {
            mPlayListListeners = new ArrayList<PlayListListener>();
        }

        if (!mPlayListListeners.contains(listener)) {
            mPlayListListeners.add(listener);
        }
    }

    public void addPlayModeListener(PlayModeListener listener) {
        if (mPlayModeListeners == null) {
            mPlayModeListeners = new ArrayList<PlayModeListener>();
        }

        if (!mPlayModeListeners.contains(listener)) {
            mPlayModeListeners.add(listener);
        }
    }

    public void addPlayPreparedListener(PlayPreparedListener listener) {
        if (mPlayPreparedListeners == null) {
            mPlayPreparedListeners = new ArrayList<PlayPreparedListener>();
        }

        if (!mPlayPreparedListeners.contains(listener)) {
            mPlayPreparedListeners.add(listener);
        }
    }

    /**
     * Inserts at pos through the list manager; before init it does nothing.
     */
    public void addPlaySongs(ArrayList<Song> songs, int pos) {
        if (mPlayingListManager != null) {
            mPlayingListManager.insertSongs(songs, pos);
        }
    }

    public void addPlayStateListener(PlayStateListener listener) {
        if (mPlayStateListeners == null) {
            mPlayStateListeners = new ArrayList<PlayStateListener>();
        }

        if (!mPlayStateListeners.contains(listener)) {
            mPlayStateListeners.add(listener);
        }
    }

    public void addSeekCompleteListener(SeekListener listener) {
        if (mSeekCompleteListeners == null) {
            mSeekCompleteListeners = new ArrayList<SeekListener>();
        }

        if (!mSeekCompleteListeners.contains(listener)) {
            mSeekCompleteListeners.add(listener);
        }
    }

    public void clearPlayList() {
        if (mPlayingListManager != null) {
            mPlayingListManager.clearPlayList();
        }
    }

    public void deleteSong(int index) {
        if (mPlayingListManager != null) {
            mPlayingListManager.removeAt(index);
        }
    }

    public Song getCurrentSong() {
        if (mPlayingListManager == null) {
            return null;
        }

        return mPlayingListManager.getCurrentSong();
    }

    /**
     * Returns the service's buffer percent, or 0 while unbound.
     */
    public int getDownloadProgress() throws RemoteException {
        if (sService != null) {
            return sService.getBufferPercent();
        }
        return 0;
    }

    public int getDuration() throws RemoteException {
        if (sService != null) {
            return sService.getDuration();
        }
        return 0;
    }

    public MusicPlayService getMusicService() {
        return sService;
    }

    /**
     * Returns -1 when init has not created the list manager.
     */
    public int getPlayMode() {
        if (mPlayingListManager == null) {
            return -1;
        }

        return mPlayingListManager.getMode();
    }

    public ArrayList<Song> getPlayingList() {
        return mPlayingListManager.getPlayList();
    }

    /**
     * Current playback position from the service; 0 while unbound.
     */
    public int getPosition() throws RemoteException {
        if (sService != null) {
            return sService.getCurrentPosition();
        }
        return 0;
    }

    public Song getSong(int index) {
        return mPlayingListManager.getSongAt(index);
    }

    /**
     * The callback and context must be stored before startService, which uses mContext and may
     * soon trigger the connection callback; the screen-on receiver uses PlayerManager's app
     * context, not the one passed in.
     */
    public void init(Context context, BindCallback callback) {
        LogUtil.d(TAG, "init");

        mBindCallback = callback;

        initLogReceiver();

        this.mContext = context;

        // 播放列表初始化
        mPlayingListManager = PlayingListManager.getInstance(mContext);

        startService();
    }

    /**
     * Reports whether the service queue is empty, and true while unbound; isPaused and isStopped
     * also default to true and isPlaying to false.
     */
    public boolean isIdle() throws RemoteException {
        if (sService != null) {
            return sService.isQueueEmpty();
        }
        return true;
    }

    public boolean isPaused() throws RemoteException {
        if (sService != null) {
            return sService.isPaused();
        }
        return true;
    }

    public boolean isPlaying() throws RemoteException {
        if (sService != null) {
            return sService.isPlaying();
        }
        return false;
    }

    public boolean isStopped() throws RemoteException {
        if (sService != null) {
            return sService.isStopped();
        }
        return true;
    }

    /**
     * Iterates from last to first, so a listener that removes itself in its callback does not make
     * another be skipped; with obtain false nothing is called.
     */
    protected void notifyImageOrLyricChange(boolean obtain) {
        if (mPlayInfoListeners != null) {
            for (int i = mPlayInfoListeners.size() - 1; i >= 0; i--) {
                if (obtain) {
                    mPlayInfoListeners.get(i).onImageChange();
                }
            }
        }
    }

    protected void notifyPlayInfoChange() {
        if (mPlayInfoListeners != null) {
            for (int i = mPlayInfoListeners.size() - 1; i >= 0; i--) {
                mPlayInfoListeners.get(i).onPlayInfoChange();
            }
        }
    }

    /**
     * true comes from the playlist-completed action and calls onPlayListComplete; false comes from
     * a queue change and calls onPlayListChange.
     */
    protected void notifyPlayListChange(boolean completed) {
        if (mPlayListListeners != null) {
            for (int i = mPlayListListeners.size() - 1; i >= 0; i--) {
                if (completed) {
                    mPlayListListeners.get(i).onPlayListComplete();
                } else {
                    mPlayListListeners.get(i).onPlayListChange();
                }
            }
        }
    }

    /**
     * Calls listeners in the order they were registered.
     */
    protected void notifyPlayPrepared() {
        if (mPlayPreparedListeners != null) {
            for (int i = 0; i < mPlayPreparedListeners.size(); i++) {
                mPlayPreparedListeners.get(i).onPrepared();
            }
        }
    }

    protected void notifyPlayStateChange(int state) {
        if (mPlayStateListeners != null) {
            for (int i = 0; i < mPlayStateListeners.size(); i++) {
                mPlayStateListeners.get(i).onPlayStateChange(state);
            }
        }
    }

    protected void notifySeekComplete() {
        if (mSeekCompleteListeners != null) {
            for (int i = 0; i < mSeekCompleteListeners.size(); i++) {
                mSeekCompleteListeners.get(i).onSeekComplete();
            }
        }
    }

    public void playAtPosition(int pos) throws RemoteException {
        if (sService != null) {
            sService.scheduleSongAt(pos);
        }
    }

    public void playCurrent() throws RemoteException {
        if (sService != null) {
            sService.replayCurrent();
        }
    }

    public void playNext() throws RemoteException {
        if (sService != null) {
            sService.scheduleNext(3);
        }
    }

    public void playPrevious() throws RemoteException {
        if (sService != null) {
            sService.schedulePrevious();
        }
    }

    /**
     * Requires a bound service, then delegates to playAllOnlineMusic with the app context.
     */
    public void playSongList(List<Song> list, int index) throws RemoteException {
        if (sService == null) {
            LogUtil.e(TAG, "sService is null pointer");
            return;
        }

        playAllOnlineMusic(PlayerManager.getAppContext(), list, index);
    }

    /**
     * Clears the state, info, mode, list and seek listener lists, unregisters both receivers,
     * unbinds and stops the service, then drops the instance; the screen-on receiver must have
     * been registered by init.
     */
    public void releaseAll() {
        sService = null;

        if (mPlayStateListeners != null) {
            mPlayStateListeners.clear();
        }

        if (mPlayInfoListeners != null) {
            mPlayInfoListeners.clear();
        }

        if (mPlayModeListeners != null) {
            mPlayModeListeners.clear();
        }

        if (mPlayListListeners != null) {
            mPlayListListeners.clear();
        }

        if (mSeekCompleteListeners != null) {
            mSeekCompleteListeners.clear();
        }

        PlayerManager.getAppContext().unregisterReceiver(mBroadcastReceiver);
        MsgCenter.unRegisterLocalReceiver(mReceiver);

        uninit();

        mInstance = null;
    }

    /**
     * Only the first matching type is handled, in the order info, list, state, seek, so an object
     * implementing several types leaves the others registered; mode listeners need
     * removePlayModeListener.
     */
    public void removeListener(Object obj) {
        if (obj != null) {
            try {
                if (obj instanceof PlayInfoListener) {
                    removePlayInfoListener((PlayInfoListener) obj);
                } else if (obj instanceof PlayListListener) {
                    removePlayListListener((PlayListListener) obj);
                } else if (obj instanceof PlayStateListener) {
                    removePlayStateListener((PlayStateListener) obj);
                } else if (obj instanceof SeekListener) {
                    removeSeekCompleteListener((SeekListener) obj);
                }
            } catch (Exception e) {
                LogUtil.d("remove listener failed");
            }
        }
    }

    public void removePlayInfoListener(PlayInfoListener listener) {
        if (mPlayInfoListeners != null) {
            mPlayInfoListeners.remove(listener);
        }
    }

    /**
     * The contains check only skips the remove call when the listener is absent.
     */
    public void removePlayListListener(PlayListListener listener) {
        if (mPlayListListeners != null) {
            if (mPlayListListeners.contains(listener)) {
                mPlayListListeners.remove(listener);
            }
        }
    }

    public void removePlayModeListener(PlayModeListener listener) {
        if (mPlayModeListeners != null) {
            mPlayModeListeners.remove(listener);
        }
    }

    public void removePlayStateListener(PlayStateListener listener) {
        if (mPlayStateListeners != null) {
            mPlayStateListeners.remove(listener);
        }
    }

    public void removeSeekCompleteListener(SeekListener listener) {
        if (mSeekCompleteListeners != null) {
            mSeekCompleteListeners.remove(listener);
        }
    }

    /**
     * Passes progress to the service's seekTo unchanged; does nothing while unbound.
     */
    public void seek(int progress) throws RemoteException {
        if (sService != null) {
            sService.seekTo(progress);
        }
    }

    public void setPlayMode(int mode) {
        if (mPlayingListManager != null) {
            mPlayingListManager.setMode(mode);
        }
    }

    public void setProcessVolume(int volume) throws RemoteException {
        if (sService != null) {
            sService.setVolume(volume);
        }
    }

    /**
     * Writes the static field, so the static commands such as play and pause see the new service
     * too.
     */
    public void setService(MusicPlayService service) {
        PlayerServiceManager.sService = service;
    }

    /**
     * Does nothing if init never set a context; if unbinding throws, sService is not cleared here,
     * but stopService still runs.
     */
    public void uninit() {
        LogUtil.d(TAG, "uninit");
        if (mContext != null) {
            try {
                mContext.unbindService(mMusicServiceConnection);
                sService = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mContext, MusicPlayService.class);
            mContext.stopService(intent);
        }
    }

    /**
     * Called from the connection callbacks when the service binds or disconnects.
     */
    public interface BindCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}
