/*
 * Holds the play queue and the index of the current entry, and picks the next or previous index
 * through one of four PlayOrder objects chosen by a numeric mode. Callers get the single instance
 * from getInstance. They then ask getNextSong, getPreviousSong or playAt, which set position under
 * the playList lock, or getPlayingSong, which only reads it. The chosen entry goes through
 * resolveSongUrl, which may start an asynchronous link fetch whose result PlayLinkCallback writes
 * back into the queue. Each queue edit ends in notifyQueueChanged, which broadcasts, saves the
 * list and refreshes the cached size.
 */
package com.music.taihe.sdk.player.pleylist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.music.taihe.sdk.link.listener.SelectLinkCallBack;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.pleylist.playorder.LoopOrder;
import com.music.taihe.sdk.player.pleylist.playorder.PlayOrder;
import com.music.taihe.sdk.player.pleylist.playorder.SequentialOrder;
import com.music.taihe.sdk.player.pleylist.playorder.ShuffleOrder;
import com.music.taihe.sdk.player.pleylist.playorder.SingleLoopOrder;
import com.music.taihe.sdk.service.MusicPlayService;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.MsgCenter;
import com.music.taihe.sdk.utils.MusicUtils;
import com.music.taihe.sdk.utils.PreferencesController;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.ToastUtils;
import com.music.taihe.sdk.utils.log.LogUtil;
import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayingListManager {
    /**
     * Set only through setCurrentSong; nothing in this class keeps it in step with position.
     */
    public static Song currentSong;
    private static PlayingListManager instance;
    /**
     * Shared marker instances: EMPTY_SONG when there is no playable entry or a link fetch is
     * pending, END_SONG when the order reports -2, LIST_START_SONG when it reports -3.
     */
    public static final Song EMPTY_SONG = new Song();
    public static final Song END_SONG = new Song();
    public static final Song LIST_START_SONG = new Song();
    /**
     * Mode number used by setMode: 0 single loop, 1 sequential, 2 shuffle, 3 list loop. Any other
     * value falls back to sequential order.
     */
    private int mode = 1;
    private SequentialOrder sequentialMode = new SequentialOrder();
    private ShuffleOrder shuffleMode = new ShuffleOrder();
    private LoopOrder listLoopMode = new LoopOrder();
    private SingleLoopOrder singleLoopMode = new SingleLoopOrder();
    private ArrayList<Song> playList = new ArrayList<Song>();
    /**
     * Cached queue size handed to the order objects. It is refreshed after edits rather than read
     * from playList directly.
     */
    private int listSize;
    /**
     * Index of the current entry. It is -1 after clearPlayList and may be out of range; readers
     * treat that as no current song.
     */
    private int position;
    private Context appContext;
    private PlayOrder currentMode;
    private int lastPosition;
    private boolean paused;
    /**
     * Bumped once per notifyQueueChanged, so callers can compare counts to see whether the queue
     * changed.
     */
    private int refreshCount;

    private PlayingListManager(Context appContext) {
        listSize = 0;
        lastPosition = 0;
        paused = false;
        // Runs before appContext is assigned, so the appContext null check in setMode skips saving
        // the preference and sending the mode broadcast during construction. The stored mode,
        // default 1 (sequential), only selects the order object here.
        setMode(MusicUtils.getIntPref(appContext, "play_default_mode", 1));
        this.appContext = appContext;
    }

    private int resolveIndex(boolean next) {
        return computeIndex(next, -1);
    }

    /**
     * next true asks the mode for the next index and false for the previous one. Only reason 3
     * sets the last nextIndex argument.
     */
    private int computeIndex(boolean next, int reason) {
        // Fallback so an order object is present; setMode already assigns one in the constructor.
        if (currentMode == null) {
            currentMode = sequentialMode;
        }
        if (next) {
            // Only the next step takes the flag: reason 3 passes true, any other reason passes
            // false.
            return currentMode.getNext(listSize, position, reason == 3);
        } else {
            return currentMode.getPrevious(listSize, position);
        }
    }

    public static Song getCurrentSong() {
        return currentSong;
    }

    private Song resolveSongUrl(SelectLinkCallBack callback, Song originalSong) {
        Song ret = null;
        // A song that already has a local path or online URL is returned as is. Otherwise, an
        // online song with an id and a link source starts an asynchronous fetch and EMPTY_SONG is
        // returned meanwhile. Any other song yields null.
        if (TextUtils.isEmpty(originalSong.mFilePath) && TextUtils.isEmpty(originalSong.mOnlineUrl)) {
            // 在线歌曲没有播放地址时异步获取
            if (originalSong.mSelectLink != null && !TextUtils.isEmpty(originalSong.mSongId) && originalSong.isOnlineSong()) {
                originalSong.mSelectLink.getMusicFile(originalSong.mSongId, 0, new PlayLinkCallback(callback));
                ret = EMPTY_SONG;
            }
        } else {
            LogUtil.d("PlayingListManager", "song 数据可用");
            ret = originalSong;
        }
        return ret;
    }

    public static PlayingListManager getInstance(Context context) {
        // Lazy single instance: the application context of the first caller is kept, and contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new PlayingListManager(context.getApplicationContext());
        }
        return instance;
    }

    public static void setCurrentSong(Song song) {
        currentSong = song;
    }

    private void replaceSong(Song repSong) {
        // Swaps every entry whose id equals the resolved song's id, duplicates included. set keeps
        // the list size, and each swap triggers its own notifyQueueChanged.
        for (Song song : playList) {
            if (song.mSongId != null && song.mSongId.equals(repSong.mSongId)) {
                playList.set(playList.indexOf(song), repSong);
                notifyQueueChanged();
            }
        }
    }

    private void notifyQueueChanged() {
        // Broadcasts first, then starts the save, then refreshes listSize and refreshCount.
        Intent intent = new Intent("com.ralnozo.music.playlist_queue_changed");
        MsgCenter.sendLocalBroadcast(intent);
        savePlayList();
        listSize = playList.size();
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    private void replayCurrent() {
        // Sends the replay_current command to MusicPlayService; used when the current entry is
        // removed or the list is cleared.
        Intent intent = new Intent(appContext, MusicPlayService.class);
        intent.putExtra("command", "replay_current");
        appContext.startService(intent);
    }

    /**
     * An index of -2 returns END_SONG and -1 returns EMPTY_SONG. Any other index becomes
     * the new position before resolving.
     */
    public Song getNextSong(int reason, SelectLinkCallBack callLink) {
        // The order returns either a usable index or a negative marker. A usable index is stored
        // in position before resolving, so position moves even when the result is EMPTY_SONG from
        // a pending fetch.
        int index = computeIndex(true, reason);
        if (index == -2) {
            return END_SONG;
        } else if (index == -1) {
            return EMPTY_SONG;
        } else {
            synchronized (playList) {
                position = index;
                return resolveSongUrl(callLink, playList.get(index));
            }
        }
    }

    public Song getPlayingSong(SelectLinkCallBack selectLinkCallBack) {
        synchronized (playList) {
            // An out-of-range position, such as -1 after clearPlayList, gives EMPTY_SONG instead
            // of an exception.
            if (position < 0 || position >= playList.size()) {
                return EMPTY_SONG;
            } else {
                return resolveSongUrl(selectLinkCallBack, playList.get(position));
            }
        }
    }

    public void setPosition(int pos) {
        // Negative input clamps to 0. Values past the end are kept, and readers then treat them as
        // no current song.
        if (pos < 0) {
            position = 0;
        } else {
            position = pos;
        }
    }

    public void insertSongs(ArrayList<Song> list, int pos) {
        if (pos <= playList.size() && pos >= 0) {
            synchronized (playList) {
                // Inserting at or before the current index shifts it, so it still points at the
                // same song. For example, position 2 with three songs inserted at 1 gives position
                // 5. Inserting at pos equal to size appends and leaves position alone.
                if (pos <= position) {
                    position = position + list.size();
                }
                playList.addAll(pos, list);
                notifyQueueChanged();
            }
        }
    }

    public void setPlayList(List<Song> songs) {
        synchronized (playList) {
            playList.clear();
            if (songs != null && !songs.isEmpty()) {
                playList.addAll(songs);
            }
            listSize = playList.size();
            position = 0;
            // The list loop order is reset for the new size while position restarts at 0.
            listLoopMode.reset(listSize);
            notifyQueueChanged();
        }
    }

    public Song peekCurrentSong() {
        // Unlike getPlayingSong, this returns null when there is no current song and never starts
        // a link fetch.
        if (position < 0 || position >= playList.size()) {
            return null;
        } else {
            return playList.get(position);
        }
    }

    public Song playAt(int position, SelectLinkCallBack selectLinkCallBack) {
        // Out-of-range indexes give EMPTY_SONG and leave position unchanged.
        if (position >= 0 && position < playList.size()) {
            synchronized (playList) {
                this.position = position;
                return resolveSongUrl(selectLinkCallBack, playList.get(position));
            }
        } else {
            return EMPTY_SONG;
        }
    }

    /**
     * An index of -3 returns LIST_START_SONG and -1 returns EMPTY_SONG.
     */
    public Song getPreviousSong(SelectLinkCallBack callLink) {
        // The previous step uses reason -1, so the next-only flag plays no part here.
        int index = resolveIndex(false);
        if (index == -3) {
            return LIST_START_SONG;
        } else if (index == -1) {
            return EMPTY_SONG;
        } else {
            synchronized (playList) {
                position = index;
                return resolveSongUrl(callLink, playList.get(index));
            }
        }
    }

    public void prepareAt(int position) {
        // Only tells the current order about a switch to this index. Position itself is not
        // changed, and invalid indexes are ignored.
        if (position >= 0 && position < playList.size()) {
            currentMode.onSwitch(listSize, position);
            return;
        }
    }

    public void removeSong(Song song) {
        LogUtil.v("PlayingListManager", "deletesong");
        synchronized (playList) {
            int index = 0;
            // A match needs the same audio type and either the entry itself or an online entry
            // with an equal id. If nothing matches, index ends at size and nothing is removed.
            for (; index < playList.size(); index++) {
                Song entry = playList.get(index);
                if (song.mAudioType != entry.mAudioType) {
                    continue;
                } else {
                    if ((!entry.isOnlineSong() || !StringUtils.equals(entry.mSongId, song.mSongId)) && entry != song) {
                        continue;
                    }
                    break;
                }
            }
            if (index >= 0 && index < playList.size()) {
                playList.remove(index);
                // When the current entry is removed and songs remain, list loop mode (3) resets
                // and takes the order's next index from the removed slot, clamped at 0. Other
                // modes keep the same index, which now holds the following song, or wrap to 0 if
                // the last entry went. For example, size 4, position 3, removing index 3 gives
                // position 0. The service is asked to replay either way.
                if (index == position) {
                    if (playList.size() > 0) {
                        if (getMode() == 3) {
                            listLoopMode.reset(playList.size());
                            position = Math.max(0, listLoopMode.getNext(playList.size(), index, false));
                        } else if (index == playList.size()) {
                            position = 0;
                        }
                    }
                    replayCurrent();
                }
                // A removal before the current index shifts it down, so the same song stays
                // current: position 3 with index 1 removed gives 2.
                if (index < position) {
                    position--;
                }
                listSize = playList.size();
            }
            // Runs even when no entry matched and nothing was removed.
            notifyQueueChanged();
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // The raw argument is stored, so an unknown value such as 7 stays 7 in getMode while
        // sequential order is used.
        this.mode = mode;
        switch (mode) {
            case 0:
                currentMode = singleLoopMode;
                break;
            case 1:
                currentMode = sequentialMode;
                break;
            case 2:
                currentMode = shuffleMode;
                break;
            case 3:
                currentMode = listLoopMode;
                break;
            default:
                currentMode = sequentialMode;
                break;
        }
        // Skipped during construction, while appContext is still null.
        if (appContext != null) {
            MusicUtils.setIntPref(this.appContext, "play_default_mode", mode);
            Intent intent = new Intent("com.ralnozo.music.mode_change");
            MsgCenter.sendLocalBroadcast(intent);
        }
    }

    public int getPosition() {
        return position;
    }

    public void removeAt(int position) {
        Song song = getSongAt(position);
        if (song != null) {
            removeSong(song);
        }
    }

    public Song getSongAt(int position) {
        if (position >= 0 && position < playList.size()) {
            return playList.get(position);
        } else {
            return null;
        }
    }

    public ArrayList<Song> getPlayList() {
        // Returns the live list, not a copy, so edits made through it skip notifyQueueChanged and
        // the listSize refresh.
        return playList;
    }

    public void savePosition() {
        // Stores only the index; the list itself is written by savePlayList.
        PreferencesController.getInstance().setLocalPlayPosition(position);
    }

    public void savePlayList() {
        // Each call hands one task to AsyncTaskManager.doIo, which overwrites the file at
        // getPlaylistPath with a PlayListObject.
        AsyncTaskManager.doIo(new SimpleTask() {
            @Override
            protected void doInBackground() {
                PlayListObject obj;
                FileOutputStream outputStream = null;
                ObjectOutputStream objOutput = null;
                try {
                    // Serializes a copy of playList taken under its lock and the position read when
                    // the task runs. Failures are only printed.
                    synchronized (playList) {
                        obj = new PlayListObject(position, new ArrayList<Song>(playList));
                    }
                    LogUtil.v("ZAsyncTask", "savePlaylist, pos: " + position);
                    outputStream = new FileOutputStream(EnvironmentUtilities.getPlaylistPath());
                    objOutput = new ObjectOutputStream(outputStream);
                    objOutput.writeObject(obj);
                    objOutput.flush();
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (objOutput != null) {
                        try {
                            objOutput.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public boolean isEmpty() {
        return playList == null || playList.isEmpty();
    }


    public void clearPlayList() {
        synchronized (playList) {
            playList.clear();
            listSize = 0;
            // -1 marks no current song: peekCurrentSong then gives null and getPlayingSong gives
            // EMPTY_SONG.
            position = -1;
            replayCurrent();
            notifyQueueChanged();
        }
    }

    /**
     * Wraps the caller's callback for a link fetch started in resolveSongUrl.
     */
    class PlayLinkCallback implements SelectLinkCallBack {

        private SelectLinkCallBack callback;

        public PlayLinkCallback(SelectLinkCallBack selectLinkCallBack) {
            callback = selectLinkCallBack;
        }

        @Override
        public void error(String songId, int error) {
            // Three error codes get a short network-problem toast. Any other code shows a long
            // failure toast and is logged with the song id.
            switch (error) {
                default:
                    ToastUtils.showLongToast("获取歌曲资源失败");
                    LogUtil.e("获取歌曲失败 songId" + songId + " code" + error);
                    break;

                case -907:
                case -901:
                case -900:
                    ToastUtils.showShortToast("网络异常，请检查网络");
                    break;
            }
        }

        @Override
        public void success(String songId, Song song) {
            // Matching queue entries are replaced even when the caller is not told, so later
            // resolves of that entry use the returned song.
            replaceSong(song);
            // The caller is notified only if the resolved id is still the current song. A fetch
            // that finishes after the user moved on or the list was emptied is not forwarded.
            if (callback != null && peekCurrentSong() != null && songId.equals(peekCurrentSong().mSongId)) {
                callback.success(songId, song);
            }
        }
    }
}
