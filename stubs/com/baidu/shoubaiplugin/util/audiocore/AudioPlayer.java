// Stand-in for the host's audio engine (audiocore AudioPlayer): plays no sound. A local file or a
// content:// uri is prepared from its audio header (javax.sound.sampled: WAV, AIFF, AU), an http url
// is first downloaded into the cache folder; playback is a clock on SystemClock.uptimeMillis() that
// gives the engine's callbacks on the looper it was created with. No adverts, no P2P, no volume or
// fade. Only the members the plug-in calls.
package com.baidu.shoubaiplugin.util.audiocore;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.baidu.shoubaiplugin.utility.FileHelper;
import com.baidu.shoubaiplugin.utility.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioPlayer {

    /** onInfo: 开始播放（每个数据源一次） */
    private static final int INFO_PLAY_START = 900;
    /** onError: 下载失败 */
    private static final int ERROR_DOWNLOAD = 10;
    /** onError: 缓存文件创建或写入失败 */
    private static final int ERROR_WRITE_FILE = 11;

    private static final LogHelper sLog = new LogHelper("AudioPlayer");

    private static String sCachePath;

    private static OnDownloadBytesListener sDownloadBytesListener;

    public interface OnPreparedListener {
        void onPrepared(AudioPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(AudioPlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(AudioPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AudioPlayer player, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AudioPlayer player);
    }

    public interface OnDownloadBytesListener {
        void onDownloadBytes(int bytes);
    }

    public interface OnAdvertiseMentPlayStatusListener {
        void onAdvertiseMentPlayStatus(AudioPlayer player, int status, int meida_dler, int ad_source);
    }

    private final Handler mHandler;

    private PowerManager.WakeLock mWakeLock;

    private OnPreparedListener mPreparedListener;
    private OnCompletionListener mCompletionListener;
    private OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;
    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnSeekCompleteListener mSeekCompleteListener;

    /** 数据源：本地路径或 http 地址 */
    private String mPath;
    /** 数据源：content:// uri 及解析它的 context */
    private Uri mUri;
    private Context mContext;
    /** 播放的文件：本地路径或下载到缓存的文件 */
    private String mFilePath;

    private DownloadThread mDownload;
    /** 缓冲百分比 */
    private int mProgress;

    private boolean mPrepared;
    private boolean mStarted;
    private boolean mPlaying;
    private int mDuration;
    /** 时钟停止时的位置，或时钟启动时的起点 */
    private int mPosition;
    /** 时钟启动时的 uptime */
    private long mStartTime;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            sLog.infoShow("onCompletion");
            mPlaying = false;
            mPosition = mDuration;
            stayAwake(false);
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion(AudioPlayer.this);
            }
        }
    };

    public AudioPlayer(Looper looper) {
        mHandler = new Handler(looper);
    }

    public static void setLongLifeContext(Context context) {
        // 不播放声音、不做 P2P，用不到宿主的长生命周期 context
        sLog.infoShow("setLongLifeContext: " + context);
    }

    public static void enableGlobalLog(boolean enable) {
        sLog.enableLog(enable);
    }

    /**
     * @param cachePath 在线歌曲下载到的缓存目录；其余参数属于 P2P，这里不用
     */
    public static void initP2pEnvironment(String cachePath, int p2pTimeout, int bufferSize, int p2pPort) {
        sLog.infoShow("initP2pEnvironment: " + cachePath + ", " + p2pTimeout + ", " + bufferSize + ", " + p2pPort);
        sCachePath = cachePath;
    }

    public static void setOnDownloadBytesListener(OnDownloadBytesListener listener) {
        sDownloadBytesListener = listener;
    }

    public static void enableMobileDataP2P(boolean enable) {
        sLog.infoShow("enableMobileDataP2P: " + enable + " (no P2P here)");
    }

    public void setNativeCrashFilePath(String path) {
        sLog.infoShow("setNativeCrashFilePath: " + path + " (no native code here)");
    }

    public void setOnAdvertiseMentPlayStatusListener(OnAdvertiseMentPlayStatusListener listener) {
        sLog.infoShow("setOnAdvertiseMentPlayStatusListener (no adverts here)");
    }

    public void enableFadeInFadeOut(boolean enable) {
        sLog.infoShow("enableFadeInFadeOut: " + enable + " (no sound here)");
    }

    public void setVolumeSys(float left, float right) {
        sLog.infoShow("setVolumeSys: " + left + ", " + right + " (no sound here)");
    }

    /**
     * 播放期间持有 mode 类型的 WakeLock
     */
    public void setWakeMode(Context context, int mode) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // 先设为不计数再交出，别的线程不会拿到计数的锁
        PowerManager.WakeLock wakeLock = pm.newWakeLock(mode, AudioPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
        mWakeLock = wakeLock;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }

    public void setDataSource(String path) {
        sLog.infoShow("setDataSource: " + path);
        mPath = path;
    }

    public void setDataSource(Context context, Uri uri) {
        sLog.infoShow("setDataSource: " + uri);
        mContext = context;
        mUri = uri;
    }

    /**
     * 同步准备本地数据源：从文件头读出时长，读不出时抛出
     */
    public void prepare() throws IOException {
        try {
            if (mUri != null) {
                InputStream in = mContext.getContentResolver().openInputStream(mUri);
                try {
                    mDuration = readDuration(AudioSystem.getAudioFileFormat(new BufferedInputStream(in)));
                } finally {
                    in.close();
                }
            } else {
                mDuration = readDuration(AudioSystem.getAudioFileFormat(new File(mPath)));
                mFilePath = mPath;
            }
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
        sLog.infoShow("prepared, duration: " + mDuration);
        mProgress = 100;
        mPrepared = true;
    }

    /**
     * 异步准备在线数据源：下载到缓存目录，完成后在本引擎的 looper 上回调 onPrepared
     */
    public void prepareAsync() {
        FileHelper.sharedPreferences().Mkdir(sCachePath);
        String file = new File(sCachePath, "cache_" + Integer.toHexString(mPath.hashCode())).getPath();
        sLog.infoShow("prepareAsync: " + mPath + " -> " + file);
        mDownload = new DownloadThread(mPath, file);
        mDownload.start();
    }

    public String getCurFilePathString() {
        return mFilePath;
    }

    /**
     * 缓冲百分比（0~100）；不播放广告，参数只有歌曲这一种
     */
    public int getProgress(boolean advertisement) {
        return mProgress;
    }

    public void start() {
        if (!mPrepared) {
            sLog.warnShow("start() before prepared, ignored");
            return;
        }
        if (mPlaying) {
            return;
        }
        sLog.infoShow("start at " + mPosition);
        mPlaying = true;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mCompletion, mDuration - mPosition);
        stayAwake(true);
        if (!mStarted) {
            mStarted = true;
            if (mInfoListener != null) {
                mInfoListener.onInfo(this, INFO_PLAY_START, 0);
            }
        }
    }

    public void pause() {
        sLog.infoShow("pause");
        stopClock();
    }

    public void stop() {
        sLog.infoShow("stop");
        stopClock();
    }

    public void seekTo(int msec) {
        sLog.infoShow("seekTo: " + msec);
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (mPlaying) {
            mStartTime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mCompletion);
            mHandler.postDelayed(mCompletion, mDuration - mPosition);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSeekCompleteListener != null) {
                    mSeekCompleteListener.onSeekComplete(AudioPlayer.this);
                }
            }
        });
    }

    public int getCurrentPosition() {
        if (mPlaying) {
            return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartTime);
        }
        return mPosition;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void reset() {
        sLog.infoShow("reset");
        if (mDownload != null) {
            mDownload.mCanceled = true;
            mDownload = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        stayAwake(false);
        mPath = null;
        mUri = null;
        mContext = null;
        mFilePath = null;
        mProgress = 0;
        mPrepared = false;
        mStarted = false;
        mPlaying = false;
        mDuration = 0;
        mPosition = 0;
    }

    public void release() {
        sLog.infoShow("release");
        reset();
    }

    private void stopClock() {
        if (mPlaying) {
            mPosition = getCurrentPosition();
            mPlaying = false;
            mHandler.removeCallbacks(mCompletion);
            stayAwake(false);
        }
    }

    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake) {
                mWakeLock.acquire();
            } else {
                mWakeLock.release();
            }
        }
    }

    private static int readDuration(AudioFileFormat format) throws IOException {
        long frames = format.getFrameLength();
        float frameRate = format.getFormat().getFrameRate();
        if (frames == AudioSystem.NOT_SPECIFIED || frameRate <= 0) {
            throw new IOException("no duration in audio header: " + format);
        }
        return (int) (frames * 1000 / frameRate);
    }

    /**
     * 下载在线歌曲到缓存文件；回调都投递到引擎的 Handler，reset 之后不再回调
     */
    private class DownloadThread extends Thread {
        private final String mUrl;
        private final String mFile;
        volatile boolean mCanceled;

        DownloadThread(String url, String file) {
            super("AudioPlayer-download");
            mUrl = url;
            mFile = file;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile out = null;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    postError(ERROR_DOWNLOAD, code, "http " + code);
                    return;
                }
                out = FileHelper.sharedPreferences().OpenFile(mFile, false);
                if (out == null) {
                    postError(ERROR_WRITE_FILE, 0, "can't create " + mFile);
                    return;
                }
                InputStream in = conn.getInputStream();
                long total = conn.getContentLength();
                long done = 0;
                int unreported = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (mCanceled) {
                        return;
                    }
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        postError(ERROR_WRITE_FILE, 0, e.toString());
                        return;
                    }
                    done += n;
                    unreported += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        postProgress(percent, unreported);
                        lastPercent = percent;
                        unreported = 0;
                    }
                }
                if (unreported > 0) {
                    postProgress(100, unreported);
                }
                int duration;
                try {
                    duration = readDuration(AudioSystem.getAudioFileFormat(new File(mFile)));
                } catch (UnsupportedAudioFileException e) {
                    postError(ERROR_DOWNLOAD, 0, e.toString());
                    return;
                }
                postPrepared(duration);
            } catch (IOException e) {
                postError(ERROR_DOWNLOAD, 0, e.toString());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        sLog.errorShow("close " + mFile + ": " + e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void postProgress(final int percent, final int bytes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownload != DownloadThread.this) {
                        return;
                    }
                    mProgress = percent;
                    if (mBufferingUpdateListener != null) {
                        mBufferingUpdateListener.onBufferingUpdate(AudioPlayer.this, percent);
                    }
                    if (sDownloadBytesListener != null) {
                        sDownloadBytesListener.onDownloadBytes(bytes);
                    }
                }
            });
        }

        private void postPrepared(final int duration) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownload != DownloadThread.this) {
                        return;
                    }
                    sLog.infoShow("downloaded " + mFile + ", duration: " + duration);
                    mDownload = null;
                    mFilePath = mFile;
                    mDuration = duration;
                    mProgress = 100;
                    mPrepared = true;
                    if (mPreparedListener != null) {
                        mPreparedListener.onPrepared(AudioPlayer.this);
                    }
                }
            });
        }

        private void postError(final int what, final int extra, final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownload != DownloadThread.this) {
                        return;
                    }
                    sLog.errorShow("download " + mUrl + " failed: " + message);
                    mDownload = null;
                    if (mErrorListener != null) {
                        mErrorListener.onError(AudioPlayer.this, what, extra);
                    }
                }
            });
        }
    }
}
