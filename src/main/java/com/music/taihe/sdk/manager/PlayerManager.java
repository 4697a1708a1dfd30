/*
 * Gives the music SDK one entry point: a lazily created singleton whose methods mostly hand each
 * call straight to the PlayerServiceManager singleton for playback, playlist and listener work, or
 * to the LyricManager singleton for lyrics. init must run before the rest. It stores the
 * application context, key and secret in static fields, initialises the lyric and player-service
 * managers, sets logging, prepares storage folders, registers a network sensor and starts a
 * background token fetch. Cache size and cache clearing both work on the one cache path from
 * EnvironmentUtilities. release tears down the player service, the lyric manager and the log
 * controller in that order.
 */
package com.music.taihe.sdk.manager;

import android.content.Context;
import android.os.RemoteException;

import com.music.taihe.sdk.config.Config;
import com.music.taihe.sdk.log.LogController;
import com.music.taihe.sdk.lyric.LyricManager;
import com.music.taihe.sdk.lyric.view.LyricView;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.network.NetworkProvider;
import com.music.taihe.sdk.network.RalnozoNetworkSensor;
import com.music.taihe.sdk.oauth.TokenProvider;
import com.music.taihe.sdk.player.playListener.PlayInfoListener;
import com.music.taihe.sdk.player.playListener.PlayListListener;
import com.music.taihe.sdk.player.playListener.PlayModeListener;
import com.music.taihe.sdk.player.playListener.PlayPreparedListener;
import com.music.taihe.sdk.player.playListener.PlayStateListener;
import com.music.taihe.sdk.player.playListener.SeekListener;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.FileUtils;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.ToastUtils;
import com.music.taihe.sdk.utils.log.LogUtil;
import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerManager {


    private static final String TAG = "PlayerManager";
    /**
     * Static, so the key and secret given to init are shared by every caller; both stay null until
     * init runs.
     */
    public static String APP_KEY;
    public static String APP_SECRET;

    /**
     * Written by both setAppContext and init, so whichever runs last wins; getAppContext returns
     * null before either has run.
     */
    private static Context mAppContext;
    /**
     * volatile so that a thread reading it outside the lock sees a fully constructed instance once
     * the reference is non-null, which the double-checked getInstance relies on.
     */
    private static volatile PlayerManager mInstance;
    /**
     * Public and never assigned in this class, so any value comes from code outside it.
     */
    public String accessToken;

    public static Context getAppContext() {
        return mAppContext;
    }

    public static PlayerManager getInstance() {
        // The first check lets calls skip locking once the instance exists.
        if (mInstance == null) {
            synchronized (PlayerManager.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (mInstance == null) {
                    mInstance = new PlayerManager();
                }
            }
        }
        return mInstance;
    }

    public static void setAppContext(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * 获取歌词
     *
     * @param lyricPath
     */
    public void acquireLyric(String lyricPath) {
        // Logged before the check, so empty paths are logged too but then ignored.
        LogUtil.d(TAG, "acquireLyric " + lyricPath);
        // When StringUtils.isEmpty reports the path as empty, nothing is forwarded and no lyric is
        // requested.
        if (!StringUtils.isEmpty(lyricPath))
            LyricManager.getInstance().acquireLyric(lyricPath);
    }

    /**
     * 用于监听播放信息变化
     *
     * @param listener
     */
    public void addPlayInfoListener(PlayInfoListener listener) {
        // Registration, like every add and remove listener method here, is forwarded unchanged to
        // PlayerServiceManager; this class keeps no listener list of its own.
        PlayerServiceManager.getInstance().addPlayInfoListener(listener);
    }

    /**
     * 用于监听播放列表变化
     *
     * @param listener
     */
    public void addPlayListListener(PlayListListener listener) {
        PlayerServiceManager.getInstance().addPlayListListener(listener);
    }

    /**
     * 用于监听播放模式变化
     *
     * @param listener
     */
    public void addPlayModeListener(PlayModeListener listener) {
        PlayerServiceManager.getInstance().addPlayModeListener(listener);
    }

    /**
     * 用于监听歌曲prepared状态
     *
     * @param listener
     */
    public void addPlayPreparedListener(PlayPreparedListener listener) {
        PlayerServiceManager.getInstance().addPlayPreparedListener(listener);
    }

    /**
     * 批量添加歌曲并且播放
     *
     * @param songs
     * @param index 播放起始指针
     */
    public void addPlaySongs(ArrayList<Song> songs, int index) {
        // index is the start position within songs and is passed on as given, with no range check
        // here.
        PlayerServiceManager.getInstance().addPlaySongs(songs, index);
    }

    /**
     * 用于监听播放状态
     *
     * @param listener
     */
    public void addPlayStateListener(PlayStateListener listener) {
        PlayerServiceManager.getInstance().addPlayStateListener(listener);
    }

    /**
     * 添加seek完成监听
     *
     * @param listener
     */
    public void addSeekCompleteListener(SeekListener listener) {
        PlayerServiceManager.getInstance().addSeekCompleteListener(listener);
    }

    /**
     * 清空网络缓存
     */
    public void clearNetCache() {

        // This method only hands a task to AsyncTaskManager.doIo; the file deletion in
        // doInBackground and the toast in onPostExecute happen when that task runs.
        AsyncTaskManager.doIo(new SimpleTask() {
            @Override
            protected void doInBackground() {
                String path = EnvironmentUtilities.getTingMusicCachePath();
                FileUtils.delAllFileWithoutDir(path);
            }

            @Override
            protected void onPostExecute() {
                ToastUtils.showLongToast("缓存清理完成");
            }
        });
    }

    /**
     * 清空播放列表
     */
    public void clearPlayList() {
        PlayerServiceManager.getInstance().clearPlayList();
    }

    /**
     * 删除指定位置歌曲
     *
     * @param position
     */
    public void deleteSong(int position) {
        // position is an index into the playing list, and like getSong and playAtPosition this
        // method does no bounds check of its own.
        PlayerServiceManager.getInstance().deleteSong(position);
    }

    /**
     * 获取当前缓存文件夹大小
     *
     * @return
     */
    public long getCurrentCacheFolderSize() {
        // Measures the same folder that clearNetCache empties, so reading it after the clearing
        // task has finished shows what was removed.
        return FileUtils.getFolderSize(new File(EnvironmentUtilities.getTingMusicCachePath()));
    }

    /**
     * 获取当前歌曲
     *
     * @return
     */
    public Song getCurrentSong() {
        return PlayerServiceManager.getInstance().getCurrentSong();
    }

    /**
     * 获取当前歌曲缓存进度
     *
     * @return
     * @throws RemoteException
     */
    public int getDownloadProgress() throws RemoteException {
        // Like the other methods here that declare RemoteException, this passes on whatever the
        // player-service call throws; nothing is caught in this class.
        return PlayerServiceManager.getInstance().getDownloadProgress();
    }

    /**
     * get current duration
     *
     * @return
     * @throws RemoteException
     */
    public int getDuration() throws RemoteException {
        return PlayerServiceManager.getInstance().getDuration();
    }

    /**
     * 获取歌词View
     *
     * @return
     */
    public LyricView getLyricView() {
        return LyricManager.getInstance().getLyricView();
    }

    /**
     * 获取当前播放模式
     *
     * @return
     */
    public int getPlayMode() {
        return PlayerServiceManager.getInstance().getPlayMode();
    }

    /**
     * 获取播放列表
     *
     * @return
     */
    public ArrayList<Song> getPlayingList() {
        // Returns whatever list PlayerServiceManager gives back; this method makes no copy of its
        // own.
        return PlayerServiceManager.getInstance().getPlayingList();
    }

    /**
     * 获取当前播放进度
     *
     * @return
     * @throws RemoteException
     */
    public int getPosition() throws RemoteException {
        return PlayerServiceManager.getInstance().getPosition();
    }

    /**
     * 获取指定position的Song对象
     *
     * @param position
     * @return
     */
    public Song getSong(int position) {
        return PlayerServiceManager.getInstance().getSong(position);
    }

    /**
     * 初始化
     *
     * @param appKey
     * @param appSecret
     * @param context
     */
    public void init(String appKey, String appSecret, Context context, PlayerServiceManager.BindCallback callback) {
        LogUtil.d(TAG, "init");
        // The context passed here replaces any set earlier through setAppContext and is the one
        // handed on to PlayerServiceManager below.
        mAppContext = context;
        // Key and secret are stored before any manager or the token task is started, so they are
        // already set when those later steps run.
        APP_KEY = appKey;
        APP_SECRET = appSecret;

        // The lyric manager is initialised before the player service manager; release later tears
        // them down in the opposite order.
        LyricManager.getInstance().init();
        // callback is passed straight to PlayerServiceManager and is not invoked by this method.
        PlayerServiceManager.getInstance().init(mAppContext, callback);
        LogUtil.setDebug(Config.DEBUG_MODE);//设置开、关日志

        FileUtils.checkSdcardFolder();//创建必要的sdcard文件夹

        // Each call to init creates and registers a new sensor instance.
        NetworkProvider.getNetworkProvider().registerNetworkSensor(new RalnozoNetworkSensor());

        // 异步获取api通信token
        AsyncTaskManager.doNet(new SimpleTask() {
            @Override
            protected void doInBackground() {
                // No onPostExecute is overridden, so nothing in this class reacts when the token
                // fetch ends.
                TokenProvider.fetchAccessToken();
            }
        });
    }

    /**
     * whether the player is idle
     *
     * @return
     * @throws RemoteException
     */
    public boolean isIdle() throws RemoteException {
        return PlayerServiceManager.getInstance().isIdle();
    }

    /**
     * whether the player is paused
     *
     * @return
     * @throws RemoteException
     */
    public boolean isPaused() throws RemoteException {
        return PlayerServiceManager.getInstance().isPaused();
    }

    /**
     * whether the player is playing
     *
     * @return
     * @throws RemoteException
     */
    public boolean isPlaying() throws RemoteException {
        return PlayerServiceManager.getInstance().isPlaying();
    }

    /**
     * whether the player is stopped
     *
     * @return
     * @throws RemoteException
     */
    public boolean isStopped() throws RemoteException {
        return PlayerServiceManager.getInstance().isStopped();
    }

    /**
     * 暂停播放
     *
     * @throws RemoteException
     */
    public void pause() throws RemoteException {
        // The instance returned by getInstance is not kept; the pause itself goes through the
        // static PlayerServiceManager.pause, and play and stop below follow the same pattern.
        PlayerServiceManager.getInstance();
        PlayerServiceManager.pause();
    }

    /**
     * 开始播放
     *
     * @throws RemoteException
     */
    public void play() throws RemoteException {
        PlayerServiceManager.getInstance();
        PlayerServiceManager.play();
    }

    /**
     * 播放指定position歌曲
     *
     * @param position
     * @throws RemoteException
     */
    public void playAtPosition(int position) throws RemoteException {
        PlayerServiceManager.getInstance().playAtPosition(position);

    }

    /**
     * 播放下一首
     *
     * @throws RemoteException
     */
    public void playNext() throws RemoteException {
        PlayerServiceManager.getInstance().playNext();
    }

    /**
     * 播放上一首
     *
     * @throws RemoteException
     */
    public void playPrevious() throws RemoteException {
        PlayerServiceManager.getInstance().playPrevious();
    }

    /**
     * 播放一首歌曲列表
     *
     * @param songList
     * @param playPosition
     * @throws RemoteException
     */
    public void playSongList(List<Song> songList, int playPosition) throws RemoteException {
        PlayerServiceManager.getInstance().playSongList(songList, playPosition);
    }

    /**
     * 释放播放器
     */
    public void release() {
        PlayerServiceManager.getInstance().releaseAll();
        LyricManager.getInstance().release();
        // release leaves APP_KEY, APP_SECRET and the static context as they are, so a later init
        // call overwrites them.
        LogController.getInstance().release(true);
    }

    /**
     * 移除播放信息监听
     *
     * @param listener
     */
    public void removePlayInfoListener(PlayInfoListener listener) {
        PlayerServiceManager.getInstance().removePlayInfoListener(listener);
    }

    /**
     * 移除播放列表变化的监听
     *
     * @param listener
     */
    public void removePlayListListener(PlayListListener listener) {
        PlayerServiceManager.getInstance().removePlayListListener(listener);
    }

    /**
     * 移除播放模式变化监听
     *
     * @param listener
     */
    public void removePlayModeListener(PlayModeListener listener) {
        PlayerServiceManager.getInstance().removePlayModeListener(listener);
    }

    /**
     * 移除播放状态监听
     *
     * @param listener
     */
    public void removePlayStateListener(PlayStateListener listener) {
        PlayerServiceManager.getInstance().removePlayStateListener(listener);
    }

    /**
     * 移除特定seek监听器
     *
     * @param listener
     */
    public void removeSeekCompleteListener(SeekListener listener) {
        PlayerServiceManager.getInstance().removeSeekCompleteListener(listener);
    }

    /**
     * 更新Seeker进度
     *
     * @param position
     * @throws RemoteException
     */
    public void seek(int position) throws RemoteException {
        // position is passed on unchanged; its unit and range are whatever
        // PlayerServiceManager.seek expects.
        PlayerServiceManager.getInstance().seek(position);
    }

    /**
     * 设置播放模式
     *
     * @param playMode
     */
    public void setPlayMode(int playMode) {
        // playMode is a plain int passed through without validation here; the values it accepts
        // are decided by PlayerServiceManager.
        PlayerServiceManager.getInstance().setPlayMode(playMode);
    }

    /**
     * 设置音量
     *
     * @param volume
     * @throws RemoteException
     */
    public void setProcessVolume(int volume) throws RemoteException {
        PlayerServiceManager.getInstance().setProcessVolume(volume);
    }

    /**
     * 设置歌词Listener
     *
     * @param listener
     */
    public void setmLyricListener(LyricManager.AcquireLyricListener listener) {
        // Sets the listener on the LyricManager singleton; no reference to it is stored in this
        // class.
        LyricManager.getInstance().setLyricListener(listener);
    }

    /**
     * 停止播放
     *
     * @throws RemoteException
     */
    public void stop() throws RemoteException {
        PlayerServiceManager.getInstance();
        PlayerServiceManager.stop();
    }

}
