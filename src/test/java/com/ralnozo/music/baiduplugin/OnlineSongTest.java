/*
 * Exercises the plug-in's online paths against a local MusicApiServer that serves WAV files from a
 * temporary folder: the access token, playing a song by id or by an HTTP url, the download-song
 * query, the music cache, and the statistics logs that are kept while offline and sent later.
 * setUp writes the songs, starts the server on a free port and publishes its base URL in the
 * "music.api.base" system property, and tearDown undoes all three. Each test drives a PluginHost
 * through init, playList and call. Both call and await pump the host a bounded number of times, so
 * a result that never arrives fails the test instead of hanging it.
 */
package com.ralnozo.music.baiduplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.network.NetworkProvider;
import com.music.taihe.sdk.network.RalnozoNetworkSensor;
import com.music.taihe.sdk.oauth.TokenProvider;
import com.music.taihe.sdk.stub.MusicApiServer;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Online songs against MusicApiServer: token, play by id or url, download, cache and stats logs. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSongTest {
    /**
     * Template for one song object. The first %s is the id and the second is appended verbatim, so
     * it must be empty or start with a comma. For example, song("5", "") gives
     * {"mSongId":"5","mFrom":1,"mAudioType":1}.
     */
    private static final String SONG = "{\"mSongId\":\"%s\",\"mFrom\":1,\"mAudioType\":1%s}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Each init creates a new host here. Tests that release the host themselves set this to null,
     * so tearDown does not send method_release a second time.
     */
    private PluginHost host;
    /**
     * The statistics tests switch this manager's active network through its Robolectric shadow:
     * null means offline, and the saved NetworkInfo means online again.
     */
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        File songs = tmp.newFolder("songs");
        // 5.wav lasts 3.4 s, which is 27200 one-byte frames at 8000 Hz, and 7.wav lasts 1 s. Only
        // song 5 gets a properties file, and its title is what the tests expect as mSongName. No
        // file exists for id 99.
        wav(new File(songs, "5.wav"), 3.4f);
        wav(new File(songs, "7.wav"), 1f);
        Files.write(new File(songs, "5.properties").toPath(), "title=Five\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and base is built from the port that was
        // actually bound.
        server = MusicApiServer.start(0, songs);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any host exists, so every init in the test sees this server, and cleared in
        // tearDown.
        System.setProperty("music.api.base", base);
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        // The host is null when the test never called init or has already released the host
        // itself.
        if (host != null) {
            host.invoke("method_release", null);
        }
        server.stop(0);
        System.clearProperty("music.api.base");
    }

    @Test
    public void initFetchesTokenOnceAndReusesIt() {
        init();
        String token = PlayerManager.getInstance().accessToken;
        // Once the server is down, fetchAccessToken can only equal the earlier token if it hands
        // back the stored one without a new request.
        server.stop(0);
        assertEquals(token, TokenProvider.fetchAccessToken());
    }

    @Test
    public void playsSongsGivenByIdFromTheMusicCache() throws Exception {
        init();
        // Before any list is played the progress is 0. After 1000 ms of playback of the cached
        // song 5 it reads 100.
        assertEquals("0 {\"progress\":0}", call("method_get_download_progress", null));
        playList(song("5", ""), song("7", ""));
        host.advance(1000);
        assertEquals("0 {\"progress\":100}", call("method_get_download_progress", null));
        assertEquals("0 {\"result\":true}", call("method_is_playing", null));
        // substring(2) drops the "0 " code that call leaves in front of the JSON.
        JSONObject current = new JSONObject(call("method_get_current_song", null).substring(2));
        assertEquals("5", current.getString("mSongId"));
        assertEquals("Five", current.getString("mSongName"));
        assertTrue(current.getString("mCachePath").startsWith(EnvironmentUtilities.getTingMusicCachePath()));
        assertTrue(new File(current.getString("mCachePath")).isFile());
    }

    @Test
    public void playsSongGivenByHttpUrl() throws Exception {
        init();
        host.invoke("method_add_prepared_listener", null);
        // Id 42 has no file on the server, but mOnlineUrl points straight at 7.wav. Playback
        // therefore has to use the url rather than look the id up.
        playList(song("42", ",\"mOnlineUrl\":\"" + base + "/file/7.wav\""));
        host.advance(500);
        // send strips "method_add_", so this listener's events are printed as "prepared_listener
        // -> <payload>".
        assertTrue(host.getLines().contains("prepared_listener -> null"));
        assertEquals("0 {\"result\":true}", call("method_is_playing", null));
        assertEquals("42", new JSONObject(call("method_get_current_song", null).substring(2)).getString("mSongId"));
    }

    @Test
    public void unknownSongIdShowsErrorAndDoesNotPlay() throws Exception {
        init();
        // The unknown song is first in the list. The expectations below show that after one second
        // the player shows the toast and has not moved on to song 7.
        playList(song("99", ""), song("7", ""));
        host.advance(1000);
        // The expected text of the error toast.
        assertEquals("获取歌曲资源失败", ShadowToast.getTextOfLatestToast());
        assertEquals("0 {\"result\":false}", call("method_is_playing", null));
    }

    @Test
    public void getDownloadSong() throws Exception {
        init();
        // expectCode checks the leading code and returns only the JSON after it.
        JSONObject song = new JSONObject(expectCode(0, call("method_get_download_song", "{\"songId\":\"5\"}")));
        assertEquals("Five", song.getString("mSongName"));
        assertEquals(base + "/file/5.wav", song.getString("mOnlineUrl"));
        song = new JSONObject(expectCode(-1, call("method_get_download_song", "{\"songId\":\"99\"}")));
        assertEquals("99", song.getString("mSongId"));
        assertFalse(song.has("mSongName"));
        // "x" is not JSON, so the call is answered with code -100.
        assertTrue(call("method_get_download_song", "x").startsWith("-100 "));
    }

    @Test
    public void getDownloadSongFailsWithUnknownTokenOrServerDown() {
        init();
        // A token the server rejects gives -1. A null token is expected to give 0, so the call
        // gets along without a stored token. With the server stopped the call gives -1 again.
        PlayerManager.getInstance().accessToken = "bogus";
        expectCode(-1, call("method_get_download_song", "{\"songId\":\"5\"}"));
        PlayerManager.getInstance().accessToken = null;
        expectCode(0, call("method_get_download_song", "{\"songId\":\"5\"}"));
        server.stop(0);
        expectCode(-1, call("method_get_download_song", "{\"songId\":\"5\"}"));
    }

    @Test
    public void cacheFolderSizeAndClear() throws Exception {
        init();
        playList(song("5", ""));
        host.advance(1000);
        long size = new JSONObject(expectCode(0, call("method_get_cache_foldersize", null))).getLong("size");
        // The cache has to hold at least the bytes of 5.wav once song 5 has been played from it.
        assertTrue(size >= new File(tmp.getRoot(), "songs/5.wav").length());
        host.invoke("method_clear_cache", null);
        // Clearing is not finished when invoke returns, so the test polls until the size reads 0.
        await(() -> call("method_get_cache_foldersize", null).equals("0 {\"size\":0}"));
    }

    @Test
    public void statsLogsAreCachedOfflineAndSentLater() throws Exception {
        // Keeps the online NetworkInfo so it can be restored after the offline steps.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The file into which a release writes the logs that could not be sent.
        File logFile = new File(EnvironmentUtilities.getTingLogPath());
        shadowOf(cm).setActiveNetworkInfo(null);
        init(); // visit
        // Offline, the download query fails with -1, and the test expects a DownloadAction entry
        // from it.
        expectCode(-1, call("method_get_download_song", "{\"songId\":\"5\"}")); // dl
        shadowOf(cm).setActiveNetworkInfo(online);
        playList(song("5", ""));
        host.advance(1000);
        assertEquals("0 {\"result\":true}", call("method_is_playing", null));
        // The network goes down again before the song ends, so the play log of song 5 stays
        // cached. Song 5 lasts 3.4 s, and the 1000 ms already played plus the 3000 ms below pass
        // its end.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.advance(3000); // the song ends: play
        host.invoke("method_release", null); // saves the cached logs
        host = null;
        // ISO_8859_1 maps every byte to one char, so any file content can be read and searched for
        // the ASCII action names.
        String saved = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved, saved.contains("VisitAction") && saved.contains("DownloadAction")
                && saved.contains("OnlinePlayAction"));
        // The new host starts offline, so the earlier entries stay in the file together with the
        // new visit.
        init(); // still offline: its visit joins the file
        host.invoke("method_release", null);
        saved = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved, saved.contains("DownloadAction") && saved.contains("OnlinePlayAction"));
        shadowOf(cm).setActiveNetworkInfo(online);
        init(); // a new LogController reads the file and sends it again
        // The file is only removed once its logs have been sent, so the test waits for it to
        // disappear.
        await(() -> !logFile.exists());
    }

    @Test
    public void statsLogsCachedOfflineAreSentByAnOnlineRelease() {
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Nothing is written to a file here: the visit stays in memory until the release below.
        init(); // visit, cached in memory
        shadowOf(cm).setActiveNetworkInfo(online);
        final List<String> requested = new CopyOnWriteArrayList<String>();
        // The sensor records every URL passed through the network provider after init, including
        // the requests made during the release.
        NetworkProvider.getNetworkProvider().registerNetworkSensor(new RalnozoNetworkSensor() {
            @Override
            public String rebuildUrl(String url) {
                requested.add(url);
                return url;
            }
        });
        host.invoke("method_release", null); // no log file
        // Succeeds once a request to the statistics host has been seen.
        await(() -> requested.toString().contains("click.stats.example"));
        host = null;
    }

    /**
     * Every call makes a new host. The test waits for a token only when a network is active,
     * because offline no token can be fetched.
     */
    private void init() {
        host = new PluginHost(System.out);
        assertEquals("0", call("method_init", null));
        if (cm.getActiveNetworkInfo() != null) {
            await(() -> PlayerManager.getInstance().accessToken != null);
        }
    }

    private void playList(String... songs) {
        host.invoke("method_play_song_list", "{\"position\":0,\"songlist\":[" + String.join(",", songs) + "]}");
    }

    private static String song(String id, String more) {
        return String.format(SONG, id, more);
    }

    /** Invokes and returns "<code> <payload>" of the method's result line, waiting for it. */
    private String call(String method, String params) {
        int from = host.getLines().size();
        host.invoke(method, params);
        String prefix = method + " -> ";
        for (int i = 0; i < 200; i++) {
            List<String> lines = host.getLines();
            for (String line : lines.subList(from, lines.size())) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
            host.pump();
        }
        throw new AssertionError("no result for " + method);
    }

    private static String expectCode(int code, String result) {
        // Accepts a bare code or the code plus a space. For "-1 {...}", the code "-1" has length
        // 2, so the JSON begins at index 3. A bare "0" makes Math.min return the empty string.
        assertTrue(result, result.equals("" + code) || result.startsWith(code + " "));
        return result.substring(Math.min(result.length(), ("" + code).length() + 1));
    }

    private void await(BooleanSupplier condition) {
        // Pumps at most 200 times, then asserts the condition one last time, so a condition that
        // never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void wav(File file, float seconds) throws Exception {
        // 8000 Hz, 8-bit signed, mono, little-endian. That makes one byte per frame, so the
        // all-zero array holds exactly the given number of frames of silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        int frames = Math.round(8000 * seconds);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), format, frames),
                AudioFileFormat.Type.WAVE, file);
    }
}
