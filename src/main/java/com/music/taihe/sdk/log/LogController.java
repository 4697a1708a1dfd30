/*
 * Collects usage log actions (play, download, visit) and sends each one as an HTTP GET, holding
 * them while the device is offline. sendLog queues an action for SendLogThread when the network is
 * up and otherwise keeps it in the in-memory cachedLogs list; the thread sends each queued action
 * through sendLogSync and requestUrl. loadCachedLogs runs when the singleton is built and on
 * release. When offline it writes the memory cache to a serialized file; when online it resends
 * the file's actions and the memory cache. The play-lifecycle methods create a PlayAction on a
 * Song, update it, and hand it to sendLog when playback ends.
 */
package com.music.taihe.sdk.log;

import android.content.Context;

import com.music.taihe.sdk.log.action.DownloadAction;
import com.music.taihe.sdk.log.action.LocalPlayAction;
import com.music.taihe.sdk.log.action.LogAction;
import com.music.taihe.sdk.log.action.OnlinePlayAction;
import com.music.taihe.sdk.log.action.PlayAction;
import com.music.taihe.sdk.log.action.VisitAction;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.network.HttpHelper;
import com.music.taihe.sdk.network.HttpProvider;
import com.music.taihe.sdk.network.HttpResult;
import com.music.taihe.sdk.network.listener.DataHttpListener;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.NetworkHelpers;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class LogController {


    private Context context;

    // class to do the real logging work
    class SendLogThread extends Thread {

        /**
         * Both flags are volatile so values set from another thread are seen by run.
         */
        private volatile boolean quitRequested = false;
        private volatile boolean finishRequested = false;

        public void requestQuit() {
            quitRequested = true;
        }

        public void requestFinish() {
            finishRequested = true;
        }

        @Override
        public void run() {
            // The loop ends only after both requestQuit and requestFinish have been called and the
            // queue is empty; it polls whenever the queue has entries and re-checks immediately
            // otherwise.
            while (!quitRequested || !finishRequested || sendQueue.size() != 0) {
                if (sendQueue.size() > 0) {
                    LogAction action = sendQueue.poll();
                    LogUtil.e("LogController", "SendLogThread " + sendQueue.size());
                    if (action != null) {
                        // With reSend true, the action is sent now if the network is up, or moved
                        // to the memory cache if it is not.
                        sendLogSync(action, true);
                    }
                }
            }
        }
    }

    private SendLogThread sendThread;

    // to run the logs by the order of creation
    private LinkedBlockingQueue<LogAction> sendQueue = new LinkedBlockingQueue<LogAction>();

    /**
     * Filled by cacheLog from both the caller's thread (via sendLog) and SendLogThread (via
     * sendLogSync), written to the log file by saveCachedLogs and drained by loadCachedLogs.
     */
    private ArrayList<LogAction> cachedLogs = new ArrayList<LogAction>();

    // constructor
    private LogController(Context context) {
        this.context = context;
        // The send thread starts before loadCachedLogs, so any actions that loadCachedLogs queues
        // are picked up at once.
        sendThread = new SendLogThread();
        sendThread.start();
        loadCachedLogs();
    }

    private static LogController instance;

    private LogController() {
        this(PlayerManager.getAppContext());
    }

    /**
     * Built lazily with the app context from PlayerManager; release sets instance back to null, so
     * a later call builds a fresh controller with a new send thread.
     */
    public synchronized static LogController getInstance() {
        if (instance == null) {
            LogUtil.v("LogController", "actually creating!");
            instance = new LogController();
        }
        return instance;
    }

    private void cacheLog(LogAction action) {
        // Only actions whose getNeedCache returns true are kept; any other action that can't be
        // sent is dropped.
        if (action != null && action.getNeedCache()) {
            cachedLogs.add(action);
            LogUtil.d("LogController", "Cache log " + action.toString());
        }
    }

    public static boolean requestUrl(String url) {
        // An empty url counts as success without a request, and spaces are encoded as %20 before
        // the GET.
        if (StringUtils.isEmpty(url)) return true;
        HttpProvider provider = new HttpProvider();
        HttpResult result = provider.doGet(url.replace(" ", "%20"), HttpHelper.TIMEOUT, new DataHttpListener());
        return result != null && result.isSuccess();
    }

    // saves the cached logs to the log file
    private void saveCachedLogs() {
        // An empty cache writes nothing, so an existing file is left as is. Otherwise the logs
        // still in the file are read back and written again ahead of the cache.
        if (cachedLogs != null && cachedLogs.size() != 0) {
            String path = EnvironmentUtilities.getTingLogPath();
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try {
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    try {
                        ObjectInputStream objInStream = new ObjectInputStream(new FileInputStream(file));
                        // The file's logs go in front of the memory entries so older logs stay
                        // first; if the read fails, the file is overwritten with just the memory
                        // cache.
                        cachedLogs.addAll(0, (ArrayList<LogAction>) objInStream.readObject());
                        objInStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FileOutputStream outStream = new FileOutputStream(file);
                ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
                objOutStream.writeObject(cachedLogs);
                LogUtil.d("LogController", "saveLogSync,=" + cachedLogs.toString());
                // The cache is cleared once written, so its entries are not saved twice.
                cachedLogs.clear();
                outStream.close();
                objOutStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String createPlayAction(Song song) {
        LogUtil.d("LogController", "[dev] enter createPlayAction: " + song.mSongName);
        song.getSongAction();
        PlayAction action = null;

        // Local songs get a LocalPlayAction and others an OnlinePlayAction; either one replaces
        // any action already set on the song.
        if (song.isLocalSong()) {
            action = new LocalPlayAction();
            LogUtil.v("LogController", "Acme Local play action created!");
        } else {
            action = new OnlinePlayAction();
            LogUtil.v("LogController", "online play action created!");
        }
        action.mPlaySongUid = song.mSongId;
        action.init(song);
        song.setSongAction(action);
        LogUtil.d("LogController", "[dev] createPlayAction mPlayDuration: " + action.mPlayDuration);
        return action.mPlaySongUid;
    }

    // sendLog func
    public void sendLog(LogAction action) {
        if (action == null) return;

        // Offline actions go to the memory cache rather than the queue; put on this unbounded
        // queue does not wait, and an interrupt or other failure falls back to the cache.
        if (!NetworkHelpers.isNetworkAvailable(PlayerManager.getAppContext())) {
            cacheLog(action);
        } else {
            try {
                sendQueue.put(action);
            } catch (Exception e) {
                LogUtil.e("LogController", "putIntoSendLogQueue error", e);
                cacheLog(action);
            }
        }
    }

    public void sendLogSync(LogAction action, boolean reSend) {
        String url = action.getUrl();
        LogUtil.d("LogController", "sendLogSync, action code: " + action.getActionCode() + "(" + reSend + ") url: " + url);
        // When called with reSend false, the action is always cached instead of sent.
        if (!NetworkHelpers.isNetworkAvailable(context) || !reSend) {
            cacheLog(action);
            return;
        }
        // An action with no url is dropped, not cached.
        if (StringUtils.isEmpty(url)) {
            return;
        }

        try {
            // The request result is ignored, so a failed GET is neither retried nor cached.
            requestUrl(url);
        } catch (Exception e) {
            LogUtil.e("LogController", "sendLogSync error", e);
        }
    }

    public void onSelectUrlStart(Song song, long beginTime) {
        // Always builds a new play action, replacing any earlier one, before the begin time is
        // recorded on it.
        createPlayAction(song);
        if (song != null && song.getSongAction() != null)
            song.getSongAction().beginSelectUrl(beginTime);
    }

    public void onPlayEnd(Song song, boolean success, int state) {
        if (song != null && song.getSongAction() != null) {
            LogUtil.d("LogController", "[dev] enter endPlay: " + song.mSongName);
            song.getSongAction().endPlay(success,state);
            sendLog(song.getSongAction());
            // The action is cleared after sending, so the next onPlayStart creates a new one.
            song.mPlayAction = null;
        }
    }

    public void onSelectUrlEnd(Song song,boolean success,long time) {
        if (song != null && song.getSongAction() != null) {
            song.getSongAction().endSelectUrl(success, time);
        }
    }

    public void logDownload(String songId) {
        if (!StringUtils.isEmpty(songId)) {
            DownloadAction action = new DownloadAction(songId);
            sendLog(action);
        }
    }

    public void release(boolean forceStop) {
        // Queued actions still go out, because the thread stops only after both flags are set and
        // the queue has drained.
        loadCachedLogs();
        sendThread.requestQuit();
        sendThread.requestFinish();
        instance = null;
    }

    public void loadCachedLogs() {
        // Offline, only the memory cache is written to file. Online, the file's actions are queued
        // and the file is deleted, then the memory cache is re-sent.
        if (!NetworkHelpers.isNetworkAvailable(context)) {
            saveCachedLogs();
            return;
        }
        File file = new File(EnvironmentUtilities.getTingLogPath());

        if (file.exists()) {
            try {
                FileInputStream inStream = new FileInputStream(file);
                ObjectInputStream objInStream = new ObjectInputStream(inStream);


                ArrayList<LogAction> actions = (ArrayList<LogAction>) objInStream.readObject();

                for (int i = 0; i < actions.size(); i++) {
                    LogAction action = actions.get(i);
                    LogUtil.d("LogController", "send sd log " + action.toString());
                    sendLog(action);
                }

                inStream.close();
                objInStream.close();
                // The file is deleted only after every action in it was passed to sendLog; an
                // exception before this leaves the file for a later load.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The memory cache is re-sent too, with or without a file; if the network drops
        // meanwhile, sendLog puts entries back into the emptied cache.
        ArrayList<LogAction> cached = new ArrayList<LogAction>(cachedLogs);
        cachedLogs.clear();
        for (int i = 0; i < cached.size(); i++) {
            sendLog(cached.get(i));
        }
    }


    public void logVisit() {
        VisitAction visitAction = new VisitAction();
        sendLog(visitAction);
    }

    public void onPlayStart(Song song) {
        // An action created at select-url time is kept, and one is created here only if none
        // exists; init then refreshes it from the song either way.
        if (song != null && song.getSongAction() == null)
            createPlayAction(song);
        if (song != null && song.getSongAction() != null) {
            song.getSongAction().init(song);
            song.getSongAction().beginPlay(song);
        }
    }
    public void setSongTime(Song song ,long songTime) {
        if (song != null && song.getSongAction() != null)
            song.getSongAction().mSongTime = songTime;
    }
   
    public void onPlayPause(Song song) {
        if (song != null && song.getSongAction() != null)
            song.getSongAction().pausePlay();
    }
    
    public void onPlayResume(Song song) {
        if (song != null && song.getSongAction() != null)
            song.getSongAction().resumePlay();
    }
}
