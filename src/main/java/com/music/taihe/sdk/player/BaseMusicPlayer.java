/*
 * Wraps one AudioPlayer engine with playback controls and a set of optional listeners. Each
 * listener is fired through a protected notify method that skips it when it is unset. Subclasses
 * keep playStatus, errorCode, song and prepared, and call the notify methods from engine
 * callbacks. handleError writes status 6 and reports whatever errorCode the subclass set just
 * before.
 */
package com.music.taihe.sdk.player;

import android.content.Context;
import android.os.Looper;

import com.baidu.shoubaiplugin.util.audiocore.AudioPlayer;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.log.LogUtil;

public class BaseMusicPlayer {
    protected AudioPlayer audioPlayer;

    /**
     * Integer play state, written by subclasses; handleError sets it to 6.
     */
    protected int playStatus;

    /**
     * Code passed to the error listener by handleError; callers must set it before calling
     * handleError.
     */
    protected int errorCode;

    protected Song song;

    /**
     * 歌曲id
     */
    protected String songId;

    /**
     * Never set to true in this class; subclasses set it once the data source is ready, and
     * isPrepared just returns it.
     */
    protected boolean prepared = false;

    /**
     * 获取当前播放位置
     */

    public int getPosition() {
        // Unlike setVolume this calls the engine without a null check; audioPlayer is assigned in
        // the constructor.
        return audioPlayer.getCurrentPosition();
    }

    /**
     * 设置音量
     */

    public void setVolume(float volume) {
        LogUtil.d("BaseMusicPlayer", "setProcessVolume(), volume: " + volume);
        if (audioPlayer != null) {
            // The same value is passed for both channels, so left and right stay equal.
            audioPlayer.setVolumeSys(volume, volume);
        }
    }

    /**
     * 设置当前播放位置
     */

    public void seekTo(int msec) {
        LogUtil.d("BaseMusicPlayer", "seekTo(), msec: " + msec);
        audioPlayer.seekTo(msec);
    }

    public BaseMusicPlayer(Looper looper) {
        audioPlayer = new AudioPlayer(looper);
        // The crash file path is set right after the engine is created, before any playback call
        // can reach it.
        audioPlayer.setNativeCrashFilePath(EnvironmentUtilities.getNativeCrashPath());
    }

    /**
     * Forwards an engine ad status unchanged to adStatusListener when one is set.
     */
    protected void notifyAdStatus(int status, int meida_dler, int ad_source) {
        if (adStatusListener != null) {
            adStatusListener.onAdStatus(status, meida_dler, ad_source);
        }
    }

    /**
     * 设置屏幕唤醒
     *
     * @param ctx  上下文
     * @param mode 唤醒模式
     */

    public void setWakeMode(Context ctx, int mode) {
        LogUtil.d("BaseMusicPlayer", "setWakeMode()");
        audioPlayer.setWakeMode(ctx, mode);
    }

    /**
     * 设置当前歌曲
     */

    public void setSong(Song song) {
        this.song = song;
        // A null song clears song but leaves the previous songId in place.
        if (song != null) {
            this.songId = song.mSongId;
        }
    }

    protected OnProgressListener progressListener;

    protected OnCompletionListener completionListener;

    protected OnErrorListener errorListener;

    protected OnStartListener startListener;

    protected OnBufferingListener bufferingListener;

    protected OnSeekCompleteListener seekCompleteListener;

    protected OnSongChangedListener songChangedListener;

    protected OnAdStatusListener adStatusListener;

    public void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setStartListener(OnStartListener startListener) {
        this.startListener = startListener;
    }

    public void setBufferingListener(OnBufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    public void setSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    public void setSongChangedListener(OnSongChangedListener songChangedListener) {
        this.songChangedListener = songChangedListener;
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnSongChangedListener {
        void onSongChanged(Song song);
    }

    public interface OnErrorListener {
        void onError(int code);
    }

    /**
     * This listener type is not stored here; MusicPlayer keeps the instance and fires it.
     */
    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnBufferingListener {
        void onBuffering();
    }

    public interface OnStartListener {
        void onStart();
    }

    public interface OnAdStatusListener {
        void onAdStatus(int status, int meidaDler, int adSource);
    }

    /**
     * 获取总时长
     */

    public int getDuration() {
        return audioPlayer.getDuration();
    }

    protected void notifyProgress(int progress) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(progress);
        }
    }

    /**
     * 缓冲进度(0~100)，默认 100
     */

    public int getMaxProgress() {

        // The base player reports buffering as complete. MusicPlayer overrides this with the
        // engine's percentage, and its buffering loop stops as soon as this reaches 100.
        return 100;
    }

    protected void notifyError(int code) {
        if (errorListener != null) {
            errorListener.onError(code);
        }
    }

    /**
     * 获取播放状态
     */

    public boolean isPlaying() {
        return audioPlayer.isPlaying();
    }

    /**
     * 是否加载完毕准备播放
     */

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * 暂停播放
     */

    public void pause() {
        LogUtil.d("BaseMusicPlayer", "pause()");
        audioPlayer.pause();
    }

    /**
     * 释放
     */

    public void release() {
        LogUtil.d("BaseMusicPlayer", "release()");
        audioPlayer.release();
    }

    /**
     * 重置
     */

    public void reset() {
        LogUtil.d("BaseMusicPlayer", "reset()");
        audioPlayer.reset();
    }

    /**
     * 启动播放
     */

    public void start() {
        LogUtil.d("BaseMusicPlayer", "start()");
        try {
            // Throwable is caught so that an engine failure on start reaches the error listener as
            // -101 instead of propagating to the caller.
            audioPlayer.start();
        } catch (Throwable e) {
            // 内核异常
            notifyError(-101);
        }
    }

    /**
     * 结束播放
     */

    public void stop() {
        LogUtil.d("BaseMusicPlayer", "stop()");
        audioPlayer.stop();
    }

    protected void notifyCompletion() {
        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    protected void notifySeekComplete() {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    protected void notifySongChanged() {
        if (songChangedListener != null) {
            songChangedListener.onSongChanged(song);
        }
    }

    /**
     * Status 6 is what MusicPlayer.start checks to refuse playback until a reset.
     */
    protected void handleError() {
        playStatus = 6;
        notifyError(errorCode);

    }
}
