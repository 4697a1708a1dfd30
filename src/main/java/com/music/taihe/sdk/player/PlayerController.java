/*
 * Runs playback commands one at a time on a single CustomHandler thread. Each public method
 * records state, drops queued commands that would conflict, and posts a message; handleCommand
 * then calls the matching MusicPlayer method. The MusicPlayer is built on this handler's Looper,
 * so its progress handler runs on the same thread as the commands. Listeners are stored here as
 * well as set on the player, because resetAndBindListeners attaches them again after each reset.
 * Getters such as getPosition read the player directly on the caller's thread.
 */
package com.music.taihe.sdk.player;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.baidu.shoubaiplugin.util.audiocore.AudioPlayer;
import com.music.taihe.sdk.config.Config;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.pleylist.PlayingListManager;
import com.music.taihe.sdk.utils.CustomHandler;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.MsgCenter;

public class PlayerController {
    public PlayerController(Context context) {
        // Engine-wide setup runs before the MusicPlayer is created: the long-lived context, the
        // log switch and the P2P cache directory.
        AudioPlayer.setLongLifeContext(PlayerManager.getAppContext());
        AudioPlayer.enableGlobalLog(Config.PLAY_CORE_LOG);
        AudioPlayer.initP2pEnvironment(EnvironmentUtilities.getTingMusicCachePath(),
                600, getBufferSize(), 65535);

        // handler is a field initializer, so it already exists when this body runs and its Looper
        // can be passed to the player.
        player = new MusicPlayer(context, handler.getLooper());

    }

    private int getBufferSize() {
        // 208 << 20 is 208 × 1,048,576 = 218,103,808 bytes.
        return 208 << 20;
    }

    private MusicPlayer player;

    /**
     * The last requested action: play sets 3, pause 4, reset 2 and release 5, while stop leaves it
     * unchanged. Nothing here reads it.
     */
    protected int state = 0;

    /**
     * 处理播放控制消息
     */
    protected CustomHandler handler = new CustomHandler("player") {

        @Override
        public void handleMessage(Message msg) {
            handleCommand(msg);
        }
    };

    private BaseMusicPlayer.OnProgressListener progressListener;

    private BaseMusicPlayer.OnCompletionListener completionListener;

    private BaseMusicPlayer.OnErrorListener errorListener;

    private BaseMusicPlayer.OnStartListener startListener;

    private BaseMusicPlayer.OnBufferingListener bufferingListener;

    private BaseMusicPlayer.OnPreparedListener preparedListener;

    private BaseMusicPlayer.OnSeekCompleteListener seekCompleteListener;

    private BaseMusicPlayer.OnSongChangedListener songChangedListener;

    /**
     * 处理消息
     *
     * @param msg
     */
    private void handleCommand(Message msg) {
        switch (msg.what) {
            case 2: {//播放
                startPlayer();
                // The start listener fires after player.start returns, even when MusicPlayer
                // refused to start because of status 6 or a missing song.
                notifyStart();
            }
            break;

            case 1: {//设置歌曲
                Song song = (Song) msg.obj;
                setSongInternal(song);
            }
            break;

            case 6: {//滑动
                int msec = msg.arg1;
                doSeek(msec);
            }
            break;

            case 3: {//暂停
                pausePlayer();
                // Pause also calls notifyStart, so the start listener fires for both play and
                // pause.
                notifyStart();
            }
            break;

            case 7: {//重置
                resetAndBindListeners();
            }
            break;

            case 8: {//停止
                stopPlayer();
            }
            break;

            case 4: {//释放
                releasePlayer();
            }
            break;

            default:
                break;

        }
    }

    /**
     * @param position
     * @Description 执行滑动到指定位置操作
     * 1，调用play的seekTo操作；
     * 2，发送滑动完成的广播
     */
    private void doSeek(int position) {
        player.seekTo(position);

        // The broadcast goes out right after the seek call, before the engine reports the seek
        // complete. It is also sent when MusicPlayer dropped the seek because the song was not
        // prepared.
        Intent intent = new Intent("com.ralnozo.music.seek.complete");
        MsgCenter.sendLocalBroadcast(intent);//发送滑动完成广播
    }

    /**
     * @param song
     * @Description 设置歌曲
     * 1，给player设置歌曲信息
     * 2，记录当前歌曲
     */
    private void setSongInternal(Song song) {
        // The song is recorded here and in PlayingListManager even when player.setSong failed and
        // set status 6.
        player.setSong(song);
        currentSong = song;
        PlayingListManager.setCurrentSong(song);
    }

    /**
     * @Description 启动播放
     */
    private void startPlayer() {
        player.start();
    }


    /**
     * 暂停
     */
    private void pausePlayer() {
        player.pause();
    }

    /**
     * 释放
     */
    private void releasePlayer() {
        player.release();
    }

    /**
     * 停止播放
     */
    private void stopPlayer() {
        player.stop();
    }

    /**
     * @Description 重置歌曲 及 绑定这一套监听器
     */
    private void resetAndBindListeners() {
        // The player is reset first, then the listeners last given to the public setters are
        // attached again. The prepared listener is not re-set here and stays as it was on the
        // player.
        player.reset();
        player.setProgressListener(progressListener);
        player.setCompletionListener(completionListener);
        player.setErrorListener(errorListener);
        player.setSeekCompleteListener(seekCompleteListener);
        // This wrapper reads the controller's field only when it fires; while that field is unset
        // the change is not passed on.
        player.setSongChangedListener(new BaseMusicPlayer.OnSongChangedListener() {
            @Override
            public void onSongChanged(Song song) {
                if (PlayerController.this.songChangedListener != null) {
                    PlayerController.this.songChangedListener.onSongChanged(song);
                }
            }
        });

        player.setStartListener(startListener);
        player.setBufferingListener(bufferingListener);
    }


    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * 滑动到指定位置
     *
     * @param msec 要滑动到的位置
     */
    public void seekTo(int msec) {
        // Only the latest seek is kept. Example: seekTo(10000) then seekTo(20000) before the
        // handler runs executes only the 20000 seek.
        handler.removeMessages(6);

        Message msg = handler.obtainMessage(6);
        msg.arg1 = msec;
        handler.sendMessage(msg);
    }

    /**
     * 设置手机是否保持常亮
     *
     * @param ctx  上下文
     * @param mode 常亮状态
     */
    public void setWakeMode(Context ctx, int mode) {
        player.setWakeMode(ctx, mode);
    }

    private Song currentSong;

    /**
     * 执行 设置歌曲 操作
     */
    public void setSong(Song song) {
        // Song changes are queued rather than merged, so each posted song is set in order.
        Message msg = handler.obtainMessage(1, song);
        handler.sendMessage(msg);
    }


    /**
     * 设置 进度条 变化 监听器
     */
    public void setProgressListener(BaseMusicPlayer.OnProgressListener progressListener) {
        this.progressListener = progressListener;
        player.setProgressListener(progressListener);
    }

    /**
     * 设置播放器播放完成监听器
     */
    public void setCompletionListener(BaseMusicPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
        player.setCompletionListener(completionListener);
    }

    /**
     * 设置播放错误监听器
     */
    public void setErrorListener(BaseMusicPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
        player.setErrorListener(errorListener);
    }

    /**
     * 设置播放开始监听器
     */
    public void setStartListener(BaseMusicPlayer.OnStartListener startListener) {
        this.startListener = startListener;
        player.setStartListener(startListener);
    }

    /**
     * 设置缓冲监听器
     */
    public void setBufferingListener(BaseMusicPlayer.OnBufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
        player.setBufferingListener(bufferingListener);
    }

    public void setPreparedListener(BaseMusicPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
        player.setPreparedListener(preparedListener);
    }


    /**
     * 暂停
     */
    public void pause() {
        state = 4;
        //前面的动作全部去掉
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(8);
        //发送暂停
        handler.sendEmptyMessage(3);
    }

    public void setSeekCompleteListener(BaseMusicPlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
        player.setSeekCompleteListener(seekCompleteListener);
    }

    public void setSongChangedListener(BaseMusicPlayer.OnSongChangedListener songChangedListener) {
        this.songChangedListener = songChangedListener;
        // This is set on the player directly until the next reset replaces it with the forwarding
        // wrapper.
        player.setSongChangedListener(songChangedListener);
    }

    /**
     * 重置
     */
    public void reset() {
        state = 2;
        //前面的动作全部去掉
        handler.removeCallbacksAndMessages(null);
        Message msg = handler.obtainMessage(7, 0);
        handler.sendMessage(msg);
    }

    /**
     * 释放
     */
    public void release() {
        state = 5;
        //前面的动作全部去掉
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(4);
    }


    /**
     * 播放
     */
    public void play() {
        state = 3;
        //前面的动作全部去掉
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(8);

        // This runs after any queued set-song message, so a song set just before play is applied
        // first.
        handler.sendEmptyMessage(2);
    }

    /**
     * 停止播放
     */
    public void stop() {
        //前面的动作全部去掉
        handler.removeMessages(2);
        // Stop drops the same three commands as play and pause, and it does not change state.
        handler.removeMessages(3);
        handler.removeMessages(8);

        Message msg = handler.obtainMessage(8);
        handler.sendMessage(msg);
    }

    /**
     * 获取当前播放位置
     */
    public int getPosition() {
        // Read directly on the caller's thread, without going through the handler.
        return player.getPosition();
    }

    /**
     * 获取总时长
     */
    public int getDuration() {
        return player.getDuration();
    }


    /**
     * 获取播放状态
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    protected void notifyStart() {
        if (startListener != null) {
            startListener.onStart();
        }
    }

    public int getMaxProgress() {
        return player.getMaxProgress();
    }

    /**
     * 是否加载完毕准备播放
     */
    public boolean isPrepared() {
        return player.isPrepared();
    }
}
