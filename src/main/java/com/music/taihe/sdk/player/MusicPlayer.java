/*
 * Drives one AudioPlayer engine for the current song. setSong prepares local files synchronously
 * and online URLs asynchronously. The engine's prepared, info, seek, completion, error and ad
 * callbacks update playStatus and forward events to listeners. playStatus is 2 after init or
 * reset, 3 while playing, 4 after pause or stop, 7 on completion, 6 on error and 5 after release.
 * A ProgressHandler on the same Looper polls play and buffering progress every 500 ms once an
 * online song is prepared. reset stops those loops and clears the prepared, seek and pause flags
 * before the next song.
 */
package com.music.taihe.sdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.shoubaiplugin.util.audiocore.AudioPlayer;
import com.music.taihe.sdk.log.LogController;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.ToastUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

public class MusicPlayer extends BaseMusicPlayer {
    private static final String TAG = MusicPlayer.class.getSimpleName();

    /**
     * Field initializers, including the engine callback objects, run after super(looper) and
     * before this body, so initPlayer can register them on the engine the superclass created.
     */
    public MusicPlayer(Context context, Looper looper) {
        super(looper);
        this.context = context;
        handler = new ProgressHandler(looper);
        initPlayer();
    }

    private Context context;
    private boolean seekPending = false;
    private boolean pausePending = false;
    private ProgressHandler handler;

    /**
     * Runs two self-rescheduling loops: message 2 reports play position as a percentage, and
     * message 1 reports the buffered percentage from getMaxProgress.
     */
    class ProgressHandler extends Handler {
        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    try {
                        int progress;
                        // getDuration returns 0 while unprepared. That case reports 0 and avoids
                        // dividing by zero, and the loop continues because 0 is below 100.
                        if (getDuration() == 0) {
                            progress = 0;
                            notifyProgress(progress);
                        } else {
                            // Integer division truncates. Example: 90,000 ms of 180,000 ms gives
                            // 90,000 * 100 / 180,000 = 50. The product stays within int range for
                            // positions below 21,474,836 ms.
                            progress = getPosition() * 100 / getDuration();
                            notifyProgress(progress);
                        }
                        // This loop repeats every 500 ms until it reaches 100. reset removes
                        // messages 1 and 2 to stop both loops for the next song.
                        if (progress < 100) {  //进度到100时就不再发消息了
                            sendEmptyMessageDelayed(2, 500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // getMaxProgress returns 0 when unprepared or when the engine throws, so this
                    // loop keeps running until the buffered percentage reaches 100.
                    int progress = getMaxProgress();
                    notifyProgress(progress);
                    if (progress < 100) {  //进度到100时就不再发消息了
                        sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected OnPreparedListener prepareListener;
    /**
     * 下载字节流回调监听，目前没有作用
     */
    private AudioPlayer.OnDownloadBytesListener downloadBytesListener = new AudioPlayer.OnDownloadBytesListener() {
        @Override
        public void onDownloadBytes(int bytes) {
        }
    };

    /**
     * 缓冲回调
     */
    private AudioPlayer.OnBufferingUpdateListener bufferingUpdateListener = new AudioPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(AudioPlayer player, int percent) {
            LogUtil.v(TAG, "onBufferingUpdate percent: " + percent);
        }
    };


    /**
     * 准备完毕回调
     */
    private AudioPlayer.OnPreparedListener preparedListener = new AudioPlayer.OnPreparedListener() {
        public void onPrepared(AudioPlayer player) {
            // A missing player or song reports -10; handleError passes -10 through unchanged as
            // errorCode.
            if (player == null || song == null) {
                LogUtil.v(TAG, "onPrepared error");
                handleError(-10);
            } else {
                // Only online songs are handled here. Local songs are prepared synchronously in
                // setSong, which sets prepared itself and does not start playback.
                if (!song.isLocalSong()) {
                    try {
                        // If reading the cache path throws, mCachePath keeps its previous value.
                        song.mCachePath = player.getCurFilePathString();
                    } catch (Exception e) {
                    }

                    // prepared must be true before startRealPlayback, whose isPrepared check would
                    // otherwise skip the start.
                    prepared = true;
                    startRealPlayback();
                    notifyPrepared(player);
                    // Starts both progress loops immediately; only reset removes their messages.
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(2);
                    // A pause requested before preparation is applied right after playback starts,
                    // so the song ends up paused with status 4.
                    if (pausePending) {
                        pause();
                        LogUtil.d(TAG, "Pre Pause work!");
                        pausePending = false;
                    }
                }
            }
        }
    };

    private void notifyPrepared(AudioPlayer player) {
        if (player == null) {
            LogUtil.v(TAG, "onPrepared error");
        } else {
            LogUtil.v(TAG, "onPrepared OK!");
            if (prepareListener != null) {
                prepareListener.onPrepared();
            }
        }
    }

    /**
     * 完成回调
     */
    private AudioPlayer.OnCompletionListener engineCompletionListener = new AudioPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AudioPlayer player) {
            // Status 7 lasts until MusicPlayer.reset, which reports the play as finished when it
            // sees 7. Only the engine is reset here, so prepared and the progress loops are left
            // as they are.
            playStatus = 7;
            notifyCompletion();

            // reset player
            if (song.isLocalSong()) {
                try {
                    if (audioPlayer != null) {
                        audioPlayer.reset();
                    }
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            } else {
                if (audioPlayer != null) {
                    audioPlayer.reset();
                }
            }
        }
    };


    /**
     * True between engine info codes 704 and 702. While it is set, startRealPlayback does nothing.
     */
    private boolean buffering = false;
    /**
     * 信息回调
     */
    private AudioPlayer.OnInfoListener infoListener = new AudioPlayer.OnInfoListener() {

        public boolean onInfo(AudioPlayer player, int what, int extra) {
            LogUtil.v(TAG, "onInfo what: " + what + ", extra: " + extra);

            switch (what) {
                case 704://开始缓冲
                    // Setting buffering blocks startRealPlayback until code 702 clears it. Only the
                    // engine pauses: the status stays playing, so a user's pause can still be told
                    // apart.
                    buffering = true;
                    MusicPlayer.super.pause();
                    LogController.getInstance().onPlayPause(song);
                    if (bufferingListener != null) {
                        bufferingListener.onBuffering();
                    }
                    break;
                case 702: {//缓冲结束
                    buffering = false;
                    // Playback resumes only if the song is still prepared and nobody paused it
                    // meanwhile; the status is still 3, so no song change is notified again.
                    if (playStatus == 3) {
                        startRealPlayback();
                    }
                }
                break;

                // Code 701 only notifies the buffering listener; it neither pauses the engine nor
                // sets buffering.
                case 701:
                    if (bufferingListener != null) {
                        bufferingListener.onBuffering();
                    }
                    break;

                // Code 900 logs a play start for the current song, when one is set.
                case 900:
                    if (song != null) {
                        LogController.getInstance().onPlayStart(song);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * 拖动完成回调
     */
    private AudioPlayer.OnSeekCompleteListener engineSeekCompleteListener = new AudioPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(AudioPlayer player) {
            // Clearing seekPending makes getPosition read the engine again instead of returning
            // the seek target.
            seekPending = false;
            notifySeekComplete();
        }
    };


    /**
     * 错误回调
     */
    private AudioPlayer.OnErrorListener engineErrorListener = new AudioPlayer.OnErrorListener() {
        @Override
        public boolean onError(AudioPlayer player, int what, int extra) {
            LogUtil.v(TAG, "onError error!!! " + what);
            playStatus = 6;
            MusicPlayer.this.handleError(what);
            return true;
        }
    };


    /**
     * 广告状态回调
     */
    private AudioPlayer.OnAdvertiseMentPlayStatusListener engineAdStatusListener = new AudioPlayer.OnAdvertiseMentPlayStatusListener() {

        @Override
        public void onAdvertiseMentPlayStatus(AudioPlayer player, int status, int meida_dler, int ad_source) {
            LogUtil.d(TAG, "the ad status is " + status);

            // The switch only logs. Every status, including unknown ones, is forwarded to the ad
            // listener afterwards.
            switch (status) {
                case 1: //广告将会出现
                    LogUtil.d(TAG, "ad will play");
                    break;

                case 2://先下载素材
                    LogUtil.d(TAG, "preDownload ad material");
                    break;

                case 5://正在播放广告
                    LogUtil.d(TAG, "ad is playing");

                    break;

                case 6:
                    LogUtil.d(TAG, "a ad is playing");

                    break;

                case 7:
                    LogUtil.d(TAG, "all ad is playing");

                    break;

                case 8://广告播放期间出现异常，被打断
                    LogUtil.d(TAG, "ad was interrupted");

                    break;

                default:
                    break;
            }

            notifyAdStatus(status, meida_dler, ad_source);
        }
    };

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        LogUtil.v(TAG, "initPlayer");

        // The status stays 0 during setup and becomes 2 only after all listeners are registered;
        // setUrlSource prepares only from status 2 or 1.
        playStatus = 0;
        // The download-byte listener and mobile-data P2P are set through static AudioPlayer calls,
        // not on this engine instance.
        AudioPlayer.setOnDownloadBytesListener(downloadBytesListener);
        AudioPlayer.enableMobileDataP2P(true);
        audioPlayer.setOnAdvertiseMentPlayStatusListener(engineAdStatusListener);

        audioPlayer.enableFadeInFadeOut(false);
        audioPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        audioPlayer.setOnPreparedListener(preparedListener);
        audioPlayer.setOnCompletionListener(engineCompletionListener);
        audioPlayer.setOnInfoListener(infoListener);
        audioPlayer.setOnSeekCompleteListener(engineSeekCompleteListener);
        audioPlayer.setOnErrorListener(engineErrorListener);
        playStatus = 2;
    }

    /**
     * Starts the engine only when prepared and not buffering. A song change is announced only on a
     * move into status 3, so a resume after buffering, which keeps status 3, is not announced
     * again.
     */
    private void startRealPlayback() {
        if (isPrepared() && !buffering) {
            super.start();
            // The song's duration is refreshed from the engine each time playback really starts.
            song.mDuration = getDuration();

            if (this.playStatus != 3) {
                notifySongChanged();
            }
            LogController.getInstance().onPlayResume(song);
            LogUtil.v(TAG, "start real playback");
            playStatus = 3;
        }
    }

    /**
     * The position last read from the engine, or the seek target while a seek is pending; reset
     * sets it back to 0.
     */
    private int lastPosition = 0;

    /**
     * 获取播放进度
     * 实现：
     * 1，未准备好时返回0
     * 2，拖动未完成时返回拖动的目标位置
     */
    @Override
    public int getPosition() {
        int currentPosition = 0;

        if (!isPrepared()) {
            currentPosition = 0;
        } else if (seekPending) {
            // Example: after seekTo(30000) and before the engine's seek-complete callback, this
            // returns 30000 even if the engine still reports the old position.
            currentPosition = lastPosition;
        } else {
            lastPosition = super.getPosition();
            currentPosition = lastPosition;
        }
        return currentPosition;
    }


    /**
     * 拖动到指定位置
     *
     * @param msec
     */
    @Override
    public void seekTo(int msec) {
        try {
            // A seek before preparation is dropped; nothing stores it for later.
            if (isPrepared()) {

                super.seekTo(msec);
                lastPosition = msec;
                // If the engine's seekTo throws, the catch runs before these lines, so
                // lastPosition and seekPending keep their old values.
                seekPending = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e);
        }
    }

    /**
     * 设置歌曲
     * 实现：
     * 1，父类记录歌曲
     * 2，设置本地或在线数据源
     */
    @Override
    public void setSong(Song song) {
        // A null song throws NullPointerException here, before the try block.
        LogUtil.v(TAG, "setDataSource " + song.mSongName);
        super.setSong(song);
        try {
            if (song.isLocalSong()) {
                // A local song with an empty file path is neither set nor prepared, and no error
                // is reported.
                if (!StringUtils.isEmpty(this.song.mFilePath)) {
                    LogUtil.d(TAG, "mFilePath uri: " + this.song.mFilePath);

                    if (this.song.mFilePath != null && this.song.mFilePath.startsWith("content://")) {
                        audioPlayer.setDataSource(context, Uri.parse(this.song.mFilePath));
                    } else {
                        if (TextUtils.isEmpty(this.song.mFilePath)) {
                            ToastUtils.showLongToast("播放资源失败");
                            handleError(-10);
                            return;
                        }
                        audioPlayer.setDataSource(this.song.mFilePath);

                    }
                    audioPlayer.enableFadeInFadeOut(false);

                    // The engine's prepared callback ignores local songs, so prepared and a
                    // progress of 100 are set here. Playback waits for a later start.
                    audioPlayer.prepare();
                    prepared = true;
                    notifyProgress(100);//进度变为100
                }


            } else {
                LogUtil.d(TAG, "mOnlineUrl uri: " + this.song.mOnlineUrl);

                setUrlSource(this.song.mOnlineUrl);
            }
        } catch (Exception e1) {
            // Any failure reports -10, shows a toast and leaves status 6, so start refuses to play
            // until reset.
            e1.printStackTrace();
            handleError(-10);
            ToastUtils.showLongToast("播放失败");
            playStatus = 6;
        }
    }

    /**
     * 播放在线资源
     *
     * @param path
     */
    private void setUrlSource(String path) {
        try {
            audioPlayer.setDataSource(path);
            // Outside status 2 or 1 the source is set but never prepared, so reset must run
            // before a new song.
            if (playStatus == 2 || playStatus == 1) {
                audioPlayer.prepareAsync();
            }
        } catch (Exception e) {
            handleError(-10);
            e.printStackTrace();
        }
    }

    protected void setPreparedListener(OnPreparedListener prepareListener) {
        this.prepareListener = prepareListener;
    }

    @Override
    public int getDuration() {
        if (!isPrepared()) {
            return 0;
        }
        return super.getDuration();
    }

    /**
     * 获得当前播放缓冲百分比
     */
    @Override
    public int getMaxProgress() {
        try {
            if (isPrepared()) {
                return audioPlayer.getProgress(false);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
            return 0;
        }
        return 0;
    }

    /**
     * Maps engine codes: 10, 13 and 14 become -4, 11 and 12 become -1, and any other code is kept
     * as is. Example: -10 stays -10. The base method then sets status 6 and notifies the error
     * listener.
     */
    protected void handleError(int error) {
        switch (error) {
            case 10:
            case 13:
            case 14:
                errorCode = -4;
                break;
            case 11:
            case 12:
                errorCode = -1;
                break;
            default:
                this.errorCode = error;
                break;
        }
        super.handleError();
        LogUtil.e(TAG, "logError code=" + error);
        playStatus = 6;
    }


    /**
     * 是否正在播放
     */
    @Override
    public boolean isPlaying() {
        // Status 1 also counts as playing. The engine is not asked, so this stays true while code
        // 704 has paused the engine, because 704 leaves status 3.
        return (playStatus == 3 || playStatus == 1);
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        // Before preparation, the pause is only remembered for onPrepared and the status is not
        // changed.
        if (!isPrepared()) {
            pausePending = true;
            LogUtil.d(TAG, "Need Pre Pause");
        } else {
            super.pause();
            LogController.getInstance().onPlayPause(song);
            playStatus = 4;
        }
    }

    /**
     * 释放播放器
     */
    @Override
    public void release() {
        super.release();
        // Nothing here moves status 5 back; only reset sets it to 2.
        playStatus = 5;
    }

    /**
     * 重置播放器
     */
    @Override
    public void reset() {
        LogUtil.d(TAG, "reset() , status: " + playStatus);
        // Statistics are logged before any state is cleared.
        if (song != null) {
            if (song.isLocalSong()) {
                // reset listener
                audioPlayer.setOnCompletionListener(engineCompletionListener);
                audioPlayer.setOnErrorListener(engineErrorListener);
                audioPlayer.setOnSeekCompleteListener(engineSeekCompleteListener);
                audioPlayer.setOnAdvertiseMentPlayStatusListener(engineAdStatusListener);
            }
            // getDuration still returns the real length here because prepared is only cleared
            // below. Example: 245,000 ms is logged as 245 seconds.
            LogController.getInstance().setSongTime(song, getDuration() / 1000);
            LogController.getInstance().onSelectUrlEnd(song, true, 0);
            // 一首歌结束（播完为7）时上报它的播放统计
            LogController.getInstance().onPlayEnd(song, playStatus == 7, playStatus);
        }
        // Every per-song flag returns to its initial value. Status 2 is what setUrlSource requires
        // before it calls prepareAsync for the next song.
        playStatus = 2;
        buffering = false;
        seekPending = false;
        lastPosition = 0;

        handler.removeMessages(2);
        handler.removeMessages(1);

        prepared = false;
        pausePending = false;

        super.reset();
    }

    /**
     * 启动播放
     */
    @Override
    public void start() {
        // After an error, start is refused with -101 until reset sets the status back to 2.
        if (6 == playStatus) {
            notifyError(-101);
        } else {
            // Without a song, start does nothing. Unlike startRealPlayback, it does not check
            // prepared or buffering, and it always announces a song change.
            if (song != null) {
                super.start();
                notifySongChanged();
                playStatus = 3;
            }
        }
    }


    /**
     * 停止播放
     * */
    @Override
    public void stop() {
        // A stop before preparation is ignored and the status is unchanged.
        if (isPrepared()) {
            super.stop();
            playStatus = 4;
        }
    }


}
