/*
 * Exposes a music player and a lyric view to a host app through one plugin entry point that
 * dispatches on a method-name string. invoke matches the name against the constants below. Most
 * handlers run on the calling thread. Each parses a JSON params string with org.json, calls the
 * shared player service, player manager or lyric manager singleton, and answers through
 * InvokeCallback.onResult. Reported successes use code 0, unparseable params use -100 and a
 * RemoteException uses -1, with error payloads shaped as {"error": message}. Playlist loading, URL
 * handling and listener registration instead run on a background task that first waits briefly for
 * the player service to exist.
 */
package com.ralnozo.music.baiduplugin;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.searchbox.plugin.api.IPluginInvoker;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.ObjectInvokeCallback;
import com.google.gson.Gson;
import com.music.taihe.sdk.link.impl.SelectLinkDefaultImpl;
import com.music.taihe.sdk.link.listener.SelectLinkCallBack;
import com.music.taihe.sdk.lyric.LyricManager;
import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.view.LyricView;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.manager.PlayerServiceManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.playListener.PlayInfoListener;
import com.music.taihe.sdk.player.playListener.PlayListListener;
import com.music.taihe.sdk.player.playListener.PlayModeListener;
import com.music.taihe.sdk.player.playListener.PlayPreparedListener;
import com.music.taihe.sdk.player.playListener.PlayStateListener;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;
import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the host's plugin invoker interface. The handlers read and write only the player and
 * lyric singletons, never fields of this instance, so the result of a call does not depend on
 * which instance receives it.
 */
public class PluginInvoker implements IPluginInvoker {

    private static final String TAG = "PluginInvoker";

    /**
     * Names the host passes as methodName. invoke compares them with equals, so the match is exact
     * and case-sensitive. A name matching none of the synchronous ones falls through to the
     * background branch, where it is matched again.
     */
    private static final String METHOD_INIT = "method_init";
    private static final String METHOD_SET_LYRIC_VIEW = "method_set_lyric_view";
    private static final String METHOD_PLAY_SONG_LIST = "method_play_song_list";
    private static final String METHOD_PLAY = "method_play";
    private static final String METHOD_PAUSE = "method_pause";
    private static final String METHOD_STOP = "method_stop";
    private static final String METHOD_PLAY_PREVIOUS = "method_play_previous";
    private static final String METHOD_PLAY_NEXT = "method_play_next";
    private static final String METHOD_PLAY_AT_POSITION = "method_play_at_position";
    private static final String METHOD_IS_PLAYING = "method_is_playing";
    private static final String METHOD_IS_IDLE = "method_is_idle";
    private static final String METHOD_IS_PAUSED = "method_is_paused";
    private static final String METHOD_IS_STOPPED = "method_is_stopped";
    private static final String METHOD_SEEK = "method_seek";
    private static final String METHOD_GET_DURATION = "method_get_duration";
    private static final String METHOD_GET_POSITION = "method_get_position";
    private static final String METHOD_GET_DOWNLOADPROGRESS = "method_get_download_progress";
    private static final String METHOD_GET_CURRENTSONG = "method_get_current_song";
    private static final String METHOD_GET_PLAYINGLIST = "method_get_playinglist";
    private static final String METHOD_GET_SONG = "method_get_song";
    private static final String METHOD_DELETE_SONG = "method_delete_song";
    private static final String METHOD_ADD_PLAYSONGS = "method_add_playsongs";
    private static final String METHOD_CLEAR_PLAYLIST = "method_clear_playlist";
    private static final String METHOD_RELEASE = "method_release";
    private static final String METHOD_RELEASE_VIEW = "method_release_view";
    private static final String METHOD_ADD_PLAYINFOLISTENER = "method_add_playinfolistener";
    private static final String METHOD_ADD_PLAYSTATELISTENER = "method_add_playstatelistener";
    private static final String METHOD_ADD_PLAYLISTLISTENER = "method_add_playlistlistener";
    private static final String METHOD_ADD_PLAYMODELISTENER = "method_add_playmode_listener";
    private static final String METHOD_ADD_PREPARED_LISTENER = "method_add_prepared_listener";
    private static final String METHOD_GET_PLAYMODE = "method_get_playmode";
    private static final String METHOD_SET_PLAYMODE = "method_set_playmode";
    private static final String METHOD_ACQUIRE_LYRIC = "method_acquire_lyric";
    private static final String METHOD_SET_ROW_HEIGHT = "method_set_row_height";
    private static final String METHOD_SET_NORMAL_TEXTCOLOR = "method_set_normal_textcolor";
    private static final String METHOD_SET_CURRENT_TEXTCOLOR = "method_set_current_textcolor";
    private static final String METHOD_SET_NORMAL_TEXTSIZE = "method_set_normal_textsize";
    private static final String METHOD_SET_CURRENT_TEXTSIZE = "method_set_current_textsize";
    private static final String METHOD_SET_EMPTY_LYRIC = "method_set_empty_lyric";
    private static final String METHOD_SET_PADDING_LEFT_RIGHT = "method_set_padding_left_right";
    private static final String METHOD_SET_DRAGSTOP_TIME = "method_set_dragstop_time";
    private static final String METHOD_GET_DOWNLOAD_SONG = "method_get_download_song";
    private static final String METHOD_GET_CACHE_FOLDERSIZE = "method_get_cache_foldersize";
    private static final String METHOD_CLEAR_CACHE = "method_clear_cache";

    /**
     * Matched only inside the background task, after the service wait, and routed to
     * handleUrlInvoke with the caller's context.
     */
    private static final String METHOD_URL_INVOKE = "url_invoke";

    Object obj = new Object();
    Object lock = new Object();

    @Override
    public Set<String> getMethodList() {
        // Builds a new empty set on each call. Dispatch in invoke never consults this set, so
        // every name above works regardless of what is returned here.
        Set<String> methodList = new HashSet<String>();
        return methodList;
    }

    /**
     * Entry point for every host call. params is a JSON object string whose keys depend on
     * methodName, callback receives results, and listeners is read only by the add-listener names.
     * An ObjectInvokeCallback can also carry objects, as setLyricView shows.
     */
    @Override
    public void invoke(final Context context,
                       final String packageName,
                       final String methodName,
                       final String params,
                       final InvokeCallback callback,
                       final InvokeListener[] listeners) {
        LogUtil.i(TAG, "调用插件方法名 :" + methodName + "params :" + params);
      // The first context seen becomes the player's application context and later calls leave it
      // in place. This ensures PlayerManager has a context before any handler below runs,
      // including init.
      if(PlayerManager.getAppContext()==null) {
          PlayerManager.setAppContext(context);
      }
        // Synchronous chain: these handlers run on the calling thread and do not wait for the
        // service. They therefore act on whatever connection exists at call time, and method_init
        // signals that connection through its callback.
        if (METHOD_SET_LYRIC_VIEW.equals(methodName)) {
            setLyricView(params,callback);
        }else if(METHOD_INIT.equals(methodName)){
            init(context,callback);
        }else if(METHOD_ACQUIRE_LYRIC.equals(methodName)){
            acquireLyric(context,params,callback);
        }else if(METHOD_SET_ROW_HEIGHT.equals(methodName)){
            setmRowHeight(params,callback);
        }else if(METHOD_SET_NORMAL_TEXTCOLOR.equals(methodName)){
            setmNormalTextColor(params,callback);
        }else if(METHOD_SET_CURRENT_TEXTCOLOR.equals(methodName)){
            setmCurrentTextColor(params,callback);
        }else if(METHOD_SET_NORMAL_TEXTSIZE.equals(methodName)){
            setmNormalTextSize(params,callback);
        }else if(METHOD_SET_CURRENT_TEXTSIZE.equals(methodName)){
            setmCurrentTextSize(params,callback);
        }else if(METHOD_SET_EMPTY_LYRIC.equals(methodName)){
            setEmptyLyric(params,callback);
        }else if(METHOD_SET_PADDING_LEFT_RIGHT.equals(methodName)){
            setmPaddingLeftRight(params,callback);
        }else if(METHOD_SET_DRAGSTOP_TIME.equals(methodName)){
            setDragStopTime(params,callback);
        }else if(METHOD_PLAY.equals(methodName)){
            play(callback);
        }else if(METHOD_PAUSE.equals(methodName)){
            pause(callback);
        }else if(METHOD_STOP.equals(methodName)){
            stop(callback);
        }else if(METHOD_PLAY_PREVIOUS.equals(methodName)){
            playPrevious(callback);
        }else if(METHOD_PLAY_NEXT.equals(methodName)){
            playNext(callback);
        }else if(METHOD_PLAY_AT_POSITION.equals(methodName)){
            playAtPosition(params,callback);
        }else if(METHOD_IS_PLAYING.equals(methodName)){
            isPlaying(callback);
        }else if(METHOD_IS_IDLE.equals(methodName)){
            isIdle(callback);
        }else if(METHOD_IS_PAUSED.equals(methodName)){
            isPaused(callback);
        }else if(METHOD_IS_STOPPED.equals(methodName)){
            isStopped(callback);
        }else if(METHOD_SEEK.equals(methodName)){
            seek(params,callback);
        }else if(METHOD_GET_DURATION.equals(methodName)){
            getDuration(callback);
        }else if(METHOD_GET_POSITION.equals(methodName)){
            getPosition(callback);
        }else if(METHOD_GET_DOWNLOADPROGRESS.equals(methodName)){
            getDownloadProgress(callback);
        }else if(METHOD_GET_CURRENTSONG.equals(methodName)){
            getCurrentSong(callback);
        }else if(METHOD_GET_PLAYINGLIST.equals(methodName)){
            getPlayingList(callback);
        }else if(METHOD_GET_SONG.equals(methodName)){
            getSong(params,callback);
        }else if(METHOD_DELETE_SONG.equals(methodName)){
            deleteSong(params,callback);
        }else if(METHOD_ADD_PLAYSONGS.equals(methodName)){
            addPlaySongs(params,callback);
        }else if(METHOD_CLEAR_PLAYLIST.equals(methodName)){
            // clearPlayList, release, releaseView and clearNetCache take no callback, so the host
            // gets no acknowledgment or error code from them.
            clearPlayList();
        }else if(METHOD_RELEASE.equals(methodName)){
            release();
        }else if(METHOD_RELEASE_VIEW.equals(methodName)){
            releaseView();
        }else if(METHOD_GET_PLAYMODE.equals(methodName)){
            getPlayMode(callback);
        }else if(METHOD_SET_PLAYMODE.equals(methodName)){
            setPlayMode(params,callback);
        }else if(METHOD_GET_DOWNLOAD_SONG.equals(methodName)){
            getDownloadSong(params,callback);
        }else if(METHOD_GET_CACHE_FOLDERSIZE.equals(methodName)){
            getCurrentCacheFolderSize(callback);
        }else if(METHOD_CLEAR_CACHE.equals(methodName)){
            clearNetCache();
        }else { // 要异步的使用异步进行处理

            // Every name not matched above lands here and runs through AsyncTaskManager.doNet. The
            // possible wait for the service blocks that task's thread, not the caller.
            SimpleTask task = new SimpleTask() {
                @Override
                protected void doInBackground() {
                    // Only a missing service triggers this wait: at most 400 ms for the service
                    // to connect (condition is signalled then), after which the branch below runs
                    // whether or not it has. An interrupt is logged and the task carries on as well.
                    if (PlayerServiceManager.getInstance().getMusicService() == null) {
                        // Condition.await requires its lock to be held. The finally releases the
                        // lock even when the wait is interrupted, so other waiters are not
                        // blocked.
                        PlayerServiceManager.lock.lock();
                        try {
                            LogUtil.i("ZAsyncTask", Thread.currentThread().getName() + "==》进入等待" + methodName);
                            PlayerServiceManager.condition.await(400, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            PlayerServiceManager.lock.unlock();
                        }

                    }
            // This second match runs after the wait. A name that is not handled here reaches no
            // handler at all, and nothing is reported to the callback.
            if(METHOD_URL_INVOKE.equals(methodName)){
                handleUrlInvoke(context,params);
            } else if (METHOD_PLAY_SONG_LIST.equals(methodName)) {
                playSongList(params,callback);
            }else if(METHOD_ADD_PLAYINFOLISTENER.equals(methodName)){
                addPlayInfoListener(listeners);
            }else if(METHOD_ADD_PLAYSTATELISTENER.equals(methodName)){
                addPlayStateListener(listeners);
            }else if(METHOD_ADD_PLAYLISTLISTENER.equals(methodName)){
                addPlayListListener(listeners);
            }else if(METHOD_ADD_PLAYMODELISTENER.equals(methodName)){
                addPlayModeListener(listeners);
            }else if(METHOD_ADD_PREPARED_LISTENER.equals(methodName)){
                addPlayPreparedListener(listeners);
            }
                }
            };

            AsyncTaskManager.doNet(task);


        }

    }

    /**
     * Starts the player with the app credentials and binds its service. The callback gets code 0
     * with a null payload once the service connects. A later disconnect is not passed on to the
     * host, so the host learns only about the connection.
     */
    private void init(final Context context, final InvokeCallback cb) {
        PlayerManager.getInstance().init("YOUR_APP_ID","YOUR_APP_SECRET", context, new PlayerServiceManager.BindCallback() {
            @Override
            public void onServiceConnected() {
                cb.onResult(0,null);
            }
            @Override
            public void onServiceDisconnected() {

            }
        });
    }

    /**
     * Moves the shared lyric view into a host container, creating it through LyricManager.init the
     * first time. The container arrives as objects[0] of an ObjectInvokeCallback, and params is
     * not read. onResult is never called here, so success or failure shows only in the log.
     */
    private void setLyricView(String params, InvokeCallback callback) {
        LyricView lyricView = LyricManager.getInstance().getLyricView();
        if(lyricView==null){
            LogUtil.e(TAG, "lyricView =null ");
            LyricManager.getInstance().init();
            lyricView = LyricManager.getInstance().getLyricView();
        }
        if(lyricView!=null){
            // An Android view can have only one parent, and addView throws IllegalStateException
            // for a child that already has one. The view is therefore detached from any earlier
            // container first, which also lets the same view be moved between screens.
            ViewGroup parent = (ViewGroup) lyricView.getParent();
            if (parent != null) {
                parent.removeView(lyricView);
            }
            if(callback instanceof ObjectInvokeCallback){
                // The cast assumes objects holds at least one element and that the first one is a
                // FrameLayout.
                FrameLayout container = (FrameLayout) ((ObjectInvokeCallback) callback).objects[0];
                container.addView(lyricView);
                LogUtil.e(TAG, "lyricView 歌词view添加成功");
            }else{
                LogUtil.e(TAG, "lyricView 歌词view添加失败  callback异常");
            }


        }else{
            LogUtil.e(TAG, "lyricView =null  歌词view添加失败");
        }
    }

    private void handleUrlInvoke(final Context context,final String params) {

    }

    /**
     * Reads "lyricUrl" from params, for example {"lyricUrl":"..."}, starts the fetch, and
     * registers a listener on the shared manager. That listener reports 0 when a lyric arrives or
     * -1 on error, with a null payload in both cases, so the lyric text never goes back to the
     * host. A params parse failure reports -100.
     */
    public void acquireLyric(Context context, String params, final InvokeCallback cb) {
        String lyricUrl = null;
        try {
            lyricUrl = (new JSONObject(params).getString("lyricUrl"));
        } catch (JSONException e) {
            cb.onResult(-100, e.toString());
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(lyricUrl)) {
            LyricManager.getInstance().acquireLyric(lyricUrl);
            LyricManager.getInstance().setLyricListener(new LyricManager.AcquireLyricListener() {
                @Override
                public void onGetLyric(Lyric lyric) {
                    cb.onResult(0, null);
                }

                @Override
                public void onError(int errorCode) {
                    cb.onResult(-1, null);
                }
            });
        }
    }

    /**
     * Installs a caller-supplied listener on the same LyricManager singleton that acquireLyric
     * also sets a listener on.
     */
    public void setmLyricListener(LyricManager.AcquireLyricListener mLyricListener) {
        LyricManager.getInstance().setLyricListener(mLyricListener);
    }

    /**
     * Runs on the background task. Expects params like {"songlist":[{...},{...}],"position":1}.
     * Each element becomes a Song through Gson and gets its default select link, then the whole
     * list goes to the service to start at position. On success the callback is not called, so
     * only a parse error (-100) or a RemoteException (-1) reaches the host.
     */
    public void playSongList(final String params, final InvokeCallback cb) {
        ArrayList<Song> songs= new ArrayList<Song>();
        try {
            JSONObject object = new JSONObject(params);
            JSONArray songList = object.getJSONArray("songlist");
            int position = object.getInt("position");
            for(int i=0;i< songList.length();i++){
                // Each array element must be a JSON object for this cast to succeed.
                JSONObject songJson = (JSONObject) songList.get(i);
                // Round-trips through the element's string form so Gson can map the org.json
                // object onto Song's fields.
                Song song = new Gson().fromJson(songJson.toString(),Song.class);
                song.setDefaultSelectLink();
                songs.add(song);
            }
            // Sits after the loop, so a malformed element anywhere in songlist aborts the call
            // before the service sees any of the list.
            PlayerServiceManager.getInstance().playSongList(songs,position);
            LogUtil.i(TAG, "playSongList position :" + position);

        } catch (JSONException e) {
            cb.onResult(-100, getString(e));
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * play, pause, stop, playPrevious and playNext share one shape. Each forwards to the service,
     * logs, and reports only a RemoteException, as -1 with {"error": message]. A successful call
     * sends nothing to the callback.
     */
    public void play(InvokeCallback cb) {
        try {
            PlayerServiceManager.getInstance().play();
            LogUtil.i(TAG, "play :");

        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void pause(InvokeCallback cb) {
        try {
            PlayerServiceManager.getInstance().pause();
            LogUtil.i(TAG, "pause :");

        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void stop(InvokeCallback cb) {
        try {
            PlayerServiceManager.getInstance().stop();
            LogUtil.i(TAG, "stop :");

        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void playPrevious(InvokeCallback cb) {
        try {
            PlayerServiceManager.getInstance().playPrevious();
            LogUtil.i(TAG, "playPrevious :");

        } catch (RemoteException e) {
            cb.onResult(-1, getString(e));
            e.printStackTrace();
        }
    }

    public void playNext(InvokeCallback cb) {
        try {
            PlayerServiceManager.getInstance().playNext();
            LogUtil.i(TAG, "playNext :");
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Same shape as play, with the index read from params, for example {"position":3}. A missing
     * or non-integer position reports -100 before the service is called.
     */
    public void playAtPosition(final String params,InvokeCallback cb) {
        try {
            LogUtil.i(TAG, "playAtPosition :" +params);
            JSONObject object = new JSONObject(params);
            int position = object.getInt("position");
            PlayerServiceManager.getInstance().playAtPosition(position);
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }
    /**
     * Wraps an exception's message in the shared error payload used for both -100 and -1 results.
     */
    private String getString(Exception ex){
        return getString(ex.getMessage());
    }
    /**
     * Builds the error payload: the message "timeout" becomes {"error":"timeout"}. With a null
     * message, org.json's put removes the key instead of storing it, so the host receives {}.
     * params would stay null only if put threw.
     */
    private String getString(String error){
        String params=null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("error", error);
            params = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * isPlaying, isIdle, isPaused and isStopped each answer with code 0 and {"result":true} or
     * {"result":false}. A RemoteException reports -1. A JSONException is only printed, and the
     * callback is not called in that case.
     */
    public void isPlaying(InvokeCallback cb) {
        JSONObject jsonObj = new JSONObject();
        try {
            boolean playing = PlayerServiceManager.getInstance().isPlaying();
            jsonObj.put("result", playing);
            cb.onResult(0, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void isIdle(InvokeCallback cb) {
        JSONObject jsonObj = new JSONObject();
        try {
            boolean idle = PlayerServiceManager.getInstance().isIdle();
            jsonObj.put("result", idle);
            cb.onResult(0, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void isPaused(InvokeCallback cb) {
        JSONObject jsonObj = new JSONObject();
        try {
            boolean paused = PlayerServiceManager.getInstance().isPaused();
            jsonObj.put("result", paused);
            cb.onResult(0, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    public void isStopped(InvokeCallback cb) {
        JSONObject jsonObj = new JSONObject();
        try {
            boolean stopped = PlayerServiceManager.getInstance().isStopped();
            jsonObj.put("result", stopped);
            cb.onResult(0, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Passes the integer "position" from params straight to the service's seek. Errors are -100
     * for params and -1 for the service, and success sends nothing.
     */
    public void seek(final String params, InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int position = object.getInt("position");
            PlayerServiceManager.getInstance().seek(position);
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * getDuration, getPosition and getDownloadProgress each send their value to the callback as a
     * one-key object, for example {"duration":42}, and also return it. Every exception path
     * returns 0, so a returned 0 can be a real zero or a failure. Only the callback's code tells
     * the two apart after a RemoteException.
     */
    public int getDuration(InvokeCallback cb) {
        try {
            int duration = PlayerServiceManager.getInstance().getDuration();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("duration", duration);
            cb.onResult(0, jsonObj.toString());
            LogUtil.i(TAG, jsonObj.toString());
            return duration;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
        return 0;
    }

    public int getPosition(InvokeCallback cb) {
        try {
            int position = PlayerServiceManager.getInstance().getPosition();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("position", position);
            cb.onResult(0, jsonObj.toString());
            LogUtil.i(TAG, jsonObj.toString());
            return position;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
        return 0;
    }

    public int getDownloadProgress(InvokeCallback cb) {
        try {
            int progress = PlayerServiceManager.getInstance().getDownloadProgress();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("progress", progress);
            cb.onResult(0, jsonObj.toString());
            LogUtil.i(TAG, jsonObj.toString());
            return progress;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            cb.onResult(-1,getString(e));
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends the current song's toString with code 0 and returns the song. When no song is current,
     * the callback is not called and null is returned, so the host has to treat silence as "none".
     */
    public Song getCurrentSong(InvokeCallback cb) {
        Song currentSong = PlayerServiceManager.getInstance().getCurrentSong();
        if (currentSong!=null) {
            cb.onResult(0, currentSong.toString());
            LogUtil.i(TAG, currentSong.toString());
        }
        return currentSong;
    }

    /**
     * Serializes the whole list with Gson, unlike the single-song methods that use toString, so
     * the host gets a JSON array. An empty list still sends "[]" with code 0. A null list sends
     * nothing and returns null.
     */
    public ArrayList<Song> getPlayingList(InvokeCallback cb) {
        ArrayList<Song> playingList = PlayerServiceManager.getInstance().getPlayingList();
        if (playingList!=null) {
            Gson gson= new Gson();
            String s = gson.toJson(playingList);

            cb.onResult(0, s);
            LogUtil.i(TAG, s);
        }
        return playingList;
    }

    /**
     * A position of -1 means "no song": no lookup is made, no callback is sent, and null is
     * returned. Any other index is fetched from the service and sent as the song's toString with
     * code 0.
     */
    public Song getSong(final String params,InvokeCallback cb) {
        Song song = null;
        try {
            JSONObject object = new JSONObject(params);
            int position = object.getInt("position");
            if (position != -1) {
                song = PlayerServiceManager.getInstance().getSong(position);
                cb.onResult(0, song.toString());
                LogUtil.i(TAG, song.toString());

            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
        return song;
    }

    /**
     * A position of -1 skips both the delete and the callback but is still logged. Any other index
     * is deleted and acknowledged with code 0 and a null payload.
     */
    public void deleteSong(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int position = object.getInt("position");
            if (position != -1) {
                PlayerServiceManager.getInstance().deleteSong(position);
                cb.onResult(0,null);
            }
            LogUtil.i(TAG, "deleteSong position :" + position);

        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Parses the same {"songlist":[...],"position":n} shape as playSongList and builds the Songs
     * the same way, but hands them to the service's addPlaySongs on the calling thread. Only a
     * parse error is reported, as -100.
     */
    public void addPlaySongs(final String params, InvokeCallback cb) {
        ArrayList<Song> songs= new ArrayList<Song>();
        try {
            JSONObject object = new JSONObject(params);
            JSONArray songList = object.getJSONArray("songlist");
            int position = object.getInt("position");
            for(int i=0;i< songList.length();i++){
                JSONObject songJson = (JSONObject) songList.get(i);
                Song song = new Gson().fromJson(songJson.toString(),Song.class);
                song.setDefaultSelectLink();
                songs.add(song);
            }
            PlayerServiceManager.getInstance().addPlaySongs(songs,position);
            LogUtil.i(TAG, "addPlaySongs position :" + position);
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public void clearPlayList() {
        PlayerServiceManager.getInstance().clearPlayList();
    }

    /**
     * Releases the player through PlayerManager. releaseView below releases only the lyric
     * manager, so the two are independent.
     */
    public void release() {
        PlayerManager.getInstance().release();
    }

    public void releaseView() {
        LyricManager.getInstance().release();
    }

    /**
     * Each add-listener method registers a fresh adapter that forwards to listener[0] only. The
     * host's listener must therefore sit first in the array, and any later entries are ignored.
     * The slot is read when an event fires, so if it is null at that moment the event is dropped.
     * Info changes are forwarded with a null payload, and image changes are not forwarded.
     */
    public void addPlayInfoListener(final InvokeListener[] listener) {
        PlayerServiceManager.getInstance().addPlayInfoListener(new PlayInfoListener() {
            @Override
            public void onPlayInfoChange() {
                if (listener[0] != null) {
                    listener[0].onExecute(null);
                }
            }

            @Override
            public void onImageChange() {

            }
        });
    }

    /**
     * The only adapter that sends a payload: each state change becomes {"playstate": n}. The JSON
     * is built before the null check, so a failure to build it skips delivery even when a listener
     * is present.
     */
    public void addPlayStateListener(final InvokeListener[] listener) {
        PlayerServiceManager.getInstance().addPlayStateListener(new PlayStateListener() {
            @Override
            public void onPlayStateChange(int playstate) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("playstate", playstate);
                    if (listener[0] != null) {

                        listener[0].onExecute(jsonObj.toString());
                        LogUtil.i(TAG, "playstate----" + jsonObj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards playlist changes with a null payload. Completion of the list is not passed on to
     * the host.
     */
    public void addPlayListListener(final InvokeListener[] listener) {
        PlayerServiceManager.getInstance().addPlayListListener(new PlayListListener() {

            @Override
            public void onPlayListChange() {
                if (listener[0] != null) {
                    LogUtil.i(TAG, "addPlayListListener----onPlayListChange");
                    listener[0].onExecute(null);
                }
            }

            @Override
            public void onPlayListComplete() {

            }
        });
    }

    /**
     * Forwards play-mode changes with a null payload, so the host must call method_get_playmode to
     * learn the new mode.
     */
    public void addPlayModeListener(final InvokeListener[] listener) {
        PlayerServiceManager.getInstance().addPlayModeListener(new PlayModeListener() {
            @Override
            public void onPlayModeChange() {
                if (listener[0] != null) {
                    listener[0].onExecute(null);
                }
            }
        });
    }

    /**
     * Forwards the prepared event with a null payload, logging each delivery.
     */
    public void addPlayPreparedListener(final InvokeListener[] listener) {
        PlayerServiceManager.getInstance().addPlayPreparedListener(new PlayPreparedListener() {
            @Override
            public void onPrepared() {
                if (listener[0] != null) {
                    LogUtil.i(TAG, "addPlayPreparedListener----onPrepared");
                    listener[0].onExecute(null);
                }
            }
        });
    }

    /**
     * Answers {"mode": n} with code 0. setPlayMode reads the same integer under "mode", so a value
     * read here can be sent back unchanged.
     */
    public void getPlayMode(InvokeCallback cb) {
        int mode = PlayerServiceManager.getInstance().getPlayMode();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mode", mode);
            cb.onResult(0, jsonObj.toString());
            LogUtil.i(TAG, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the integer "mode" from params. Only a parse error is reported, as -100.
     */
    public void setPlayMode(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int mode = object.getInt("mode");
            PlayerServiceManager.getInstance().setPlayMode(mode);
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * The lyric style setters share one pattern. Each reads one integer key from params, treats -1
     * as "leave unchanged", and applies the value only if the lyric view exists. A missing key
     * reports -100, and success is never reported. Before the lyric manager has created its view,
     * the call is ignored silently.
     */
    public  void setmRowHeight(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int rowheight = object.getInt("rowheight");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&rowheight!=-1){
                lyricView.setmRowHeight(rowheight);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public  void setmNormalTextColor(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int color = object.getInt("color");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white. The -1 sentinel therefore
            // means opaque white is never applied through either color setter.
            if(lyricView!=null&&color!=-1){
                lyricView.setmNormalTextColor(color);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public  void setmCurrentTextColor(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int color = object.getInt("color");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&color!=-1){
                lyricView.setmCurrentTextColor(color);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public  void setmNormalTextSize(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int size = object.getInt("size");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&size!=-1){
                lyricView.setmNormalTextSize(size);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public  void setmCurrentTextSize(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int size = object.getInt("size");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&size!=-1){
                lyricView.setmCurrentTextSize(size);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Unlike the integer setters there is no sentinel here: any string from "text", including an
     * empty one, replaces the placeholder shown when there are no lyrics.
     */
    public  void setEmptyLyric(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            String text = object.getString("text");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null){
                lyricView.setEmptyLyric(text);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    public  void setmPaddingLeftRight(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int padding = object.getInt("padding");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&padding!=-1){
                lyricView.setmPaddingLeftRight(padding);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Reads "time" and, like the other setters, ignores -1 and a missing view. The value is passed
     * through without any unit conversion.
     */
    public  void setDragStopTime(final String params,InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            int time = object.getInt("time");
            LyricView lyricView = LyricManager.getInstance().getLyricView();
            if(lyricView!=null&&time!=-1){
                lyricView.setDragStopTime(time);
            }
        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Starts a download of the song named by "songId" through a new SelectLinkDefaultImpl, passing
     * 0 as the second argument unchanged. A success with a non-null song reports 0 with the song's
     * toString. An error reports -1 with a Song that carries only the id, so the host can match
     * the failure to its request.
     */
    public  void getDownloadSong(final String params,final InvokeCallback cb) {
        try {
            JSONObject object = new JSONObject(params);
            String songId = object.getString("songId");
            if(songId!=null){
                SelectLinkDefaultImpl defaultImpl = new SelectLinkDefaultImpl();
                defaultImpl.downMusicFile(songId, 0, new SelectLinkCallBack() {
                    @Override
                    public void success(String songId, Song song) {
                        if(song!=null){
                            cb.onResult(0, song.toString());
                            LogUtil.i(TAG, song.toString());
                        }
                    }

                    @Override
                    public void error(String songId, int errorCode) {
                        Song song = new Song();//根据songId创建song用于回调
                        song.mSongId = songId;
                        cb.onResult(-1, song.toString());
                    }
                });
            }else{
                cb.onResult(-100,getString("can not parse songId"));
            }

        } catch (JSONException e) {
            cb.onResult(-100,getString(e));
            e.printStackTrace();
        }
    }

    /**
     * Answers {"size": n} with code 0, carrying the long returned by PlayerManager as it is.
     */
    public  void getCurrentCacheFolderSize(InvokeCallback cb) {
        long size = PlayerManager.getInstance().getCurrentCacheFolderSize();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("size", size);
            cb.onResult(0, jsonObj.toString());
            LogUtil.i(TAG, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the player's network cache. No callback is taken, so the host cannot tell when the
     * clearing is done.
     */
    public  void clearNetCache(){
        PlayerManager.getInstance().clearNetCache();
    }
}
