/*
 * Checks PluginInvoker's local playback through a new PluginHost for each test. Silent WAV files
 * are written into a temporary folder and sent as song JSON carrying mFilePath. call and json read
 * the host's result lines, and is, get, current and ids wrap the query methods. start sets up
 * init, a play mode and the list a, b, c. finish seeks close to the end of the current song and
 * lets it run out. step issues a next or previous command and checks which song then plays. In
 * these tests modes 0 to 3 behave as single loop, sequential, shuffle and list loop.
 */
package com.ralnozo.music.baiduplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.manager.PlayerServiceManager;
import com.music.taihe.sdk.model.Song;
import com.music.taihe.sdk.player.playListener.PlayStateListener;
import com.music.taihe.sdk.player.playListener.SeekListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Drives PluginInvoker through PluginHost with local WAV songs a (2 s), b (1.5 s), c (1 s). */
@RunWith(RobolectricTestRunner.class)
public class PluginInvokerTest {
    /**
     * The four listener registrations whose events must stop after method_release.
     */
    private static final String[] ADDS = {"method_add_playinfolistener", "method_add_playstatelistener",
            "method_add_playlistlistener", "method_add_playmode_listener"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginHost host;

    @Before
    public void setUp() {
        // The constructor also clears the plug-in statics left by the previous test.
        host = new PluginHost(System.out);
    }

    private String song(String id, int ms) throws Exception {
        // newFile fails if the same id is written twice in one test.
        File file = tmp.newFile(id + ".wav");
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // At 8000 Hz with one byte per frame, each millisecond is 8 zero bytes, so a 2000 ms song
        // holds 16000 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8 * ms]), format, 8 * ms),
                AudioFileFormat.Type.WAVE, file);
        return new JSONObject().put("mSongId", id).put("mSongName", id.toUpperCase()).put("mFilePath", file.getPath())
                .toString();
    }

    private String list(int position, String... songs) {
        // position indexes songlist. For example, list(1, a, b) gives
        // {"position":1,"songlist":[a,b]}.
        return "{\"position\":" + position + ",\"songlist\":[" + String.join(",", songs) + "]}";
    }

    /** Invokes and returns the last "<code> <payload>" the callback gave, or null. */
    private String call(String method, String params) {
        // Invokes once (invoke pumps until quiet) and keeps the last matching line printed after
        // the mark. The result is null when the method printed no result line, as the tests expect
        // for method_add_playsongs, method_clear_playlist, method_release and an out-of-range
        // method_get_song.
        int mark = host.getLines().size();
        host.invoke(method, params);
        String result = null;
        for (String line : since(mark)) {
            if (line.startsWith(method + " -> ")) {
                // The 4 covers " -> ".
                result = line.substring(method.length() + 4);
            }
        }
        return result;
    }

    private JSONObject json(String method, String params) throws Exception {
        String result = call(method, params);
        // Requires code 0, then drops the "0 " in front of the JSON.
        assertTrue(method + " answered " + result, result != null && result.startsWith("0 "));
        return new JSONObject(result.substring(2));
    }

    private List<String> since(int mark) {
        List<String> lines = host.getLines();
        return lines.subList(mark, lines.size());
    }

    private boolean is(String state) throws Exception {
        // For example, is("paused") calls method_is_paused and reads its "result" member.
        return json("method_is_" + state, null).getBoolean("result");
    }

    private int get(String what) throws Exception {
        // The result key matches the suffix: method_get_duration answers {"duration":...}.
        return json("method_get_" + what, null).getInt(what);
    }

    private String current() throws Exception {
        return json("method_get_current_song", null).getString("mSongId");
    }

    private String ids() throws Exception {
        String result = call("method_get_playinglist", null);
        // substring(2) assumes the list answer begins with "0 ".
        JSONArray array = new JSONArray(result.substring(2));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            ids.append(array.getJSONObject(i).getString("mSongId"));
        }
        return ids.toString();
    }

    /** init, the mode, then a, b, c from position; playing for 100 ms. */
    private void start(int mode, int position) throws Exception {
        assertEquals("0", call("method_init", null));
        call("method_set_playmode", "{\"mode\":" + mode + "}");
        call("method_play_song_list", list(position, song("a", 2000), song("b", 1500), song("c", 1000)));
        // After 100 ms the first song is playing at about position 100.
        host.advance(100);
    }

    /** Lets the current song run to its end. */
    private void finish() throws Exception {
        // Seeks 100 ms before the end and then lets 300 ms pass: 100 ms to reach the end and 200
        // ms for whatever the play mode does next. For song a the seek goes to 1900.
        call("method_seek", "{\"position\":" + (get("duration") - 100) + "}");
        host.advance(300);
    }

    private void step(String method, String expected) throws Exception {
        call(method, null);
        host.advance(100);
        // Checks the song only after 100 ms, once the switch has taken effect.
        assertEquals(method, expected, current());
        assertTrue(is("playing"));
    }

    @Test
    public void initAnswersZeroOnceTheServiceBinds() {
        host.invoke("method_init", null);
        // The only printed line is init's result. Nothing else is printed during init.
        assertEquals("[method_init -> 0]", host.getLines().toString());
    }

    @Test
    public void playSongListPlaysTheListFromPosition() throws Exception {
        start(1, 1);
        assertEquals("b", current());
        assertTrue(is("playing"));
        assertEquals(1500, get("duration"));
        // The whole list is kept even though playback began at position 1.
        assertEquals("abc", ids());
        assertEquals("c", json("method_get_song", "{\"position\":2}").getString("mSongId"));
    }

    @Test
    public void playSongListSentBeforeTheServiceBindsWaitsForIt() throws Exception {
        // send does not pump, so neither the start nor the bind has run when the play command is
        // sent.
        host.send("method_init", null);
        host.send("method_play_song_list", list(0, song("a", 2000)));
        Thread.sleep(100); // the command's task finds no service
        // The first pump binds the service, and the waiting command then plays song a.
        host.advance(100);
        assertEquals("a", current());
    }

    @Test
    public void stateQueriesAlongPlayPauseStop() throws Exception {
        assertEquals("0", call("method_init", null));
        assertTrue(is("idle"));
        assertFalse(is("playing"));
        start(1, 0);
        assertTrue(is("playing"));
        assertFalse(is("idle") || is("paused") || is("stopped"));
        call("method_pause", null);
        assertTrue(is("paused"));
        assertFalse(is("playing"));
        int position = get("position");
        host.advance(500);
        // The clock moves only through advance, so a paused position stays exactly the same, and
        // 500 ms of playing adds exactly 500.
        assertEquals(position, get("position"));
        call("method_play", null);
        host.advance(500);
        assertTrue(is("playing"));
        assertEquals(position + 500, get("position"));
        call("method_stop", null);
        assertTrue(is("stopped"));
        assertFalse(is("playing") || is("paused"));
        // Stopping resets the position to 0.
        assertEquals(0, get("position"));
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        start(1, 0);
        assertEquals(2000, get("duration"));
        call("method_seek", "{\"position\":1000}");
        host.advance(300);
        // 1000 plus the 300 ms that followed gives exactly 1300.
        assertEquals(1300, get("position"));
        // A local file reports download progress 100.
        assertEquals(100, json("method_get_download_progress", null).getInt("progress"));
    }

    @Test
    public void playAtPositionPlaysThatSong() throws Exception {
        start(1, 0);
        call("method_play_at_position", "{\"position\":2}");
        host.advance(100);
        assertEquals("c", current());
        assertTrue(is("playing"));
    }

    @Test
    public void addPlaySongsInsertsAtPosition() throws Exception {
        start(1, 0);
        // Inserting at position 1 shifts b and c and gives no result line. The current song stays
        // a, so the next song is the inserted d.
        assertNull(call("method_add_playsongs", list(1, song("d", 500))));
        assertEquals("adbc", ids());
        assertEquals("a", current());
        step("method_play_next", "d");
    }

    @Test
    public void deleteSongRemovesThatPosition() throws Exception {
        start(1, 0);
        // Deleting an entry after the current song answers "0", and playback of a goes on.
        assertEquals("0", call("method_delete_song", "{\"position\":2}"));
        assertEquals("ab", ids());
        assertEquals("a", current());
        assertTrue(is("playing"));
    }

    @Test
    public void clearPlaylistEmptiesTheListAndStops() throws Exception {
        start(1, 0);
        assertNull(call("method_clear_playlist", null));
        host.advance(100);
        assertEquals("", ids());
        assertFalse(is("playing"));
    }

    @Test
    public void playAllOnlineMusicBeforeTheServiceConnectsPlaysNothing() throws Exception {
        assertEquals("0", call("method_init", null));
        // as between init() and onServiceConnected
        PlayerServiceManager.getInstance().setService(null);
        PlayerServiceManager.playAllOnlineMusic(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new Song()), 0);
        assertFalse(is("playing"));
    }

    @Test
    public void playModeIsSetAndRead() throws Exception {
        assertEquals("0", call("method_init", null));
        // The mode reads 1 right after init, before any mode has been set.
        assertEquals(1, json("method_get_playmode", null).getInt("mode"));
        for (int mode = 0; mode < 4; mode++) {
            call("method_set_playmode", "{\"mode\":" + mode + "}");
            assertEquals(mode, json("method_get_playmode", null).getInt("mode"));
        }
    }

    @Test
    public void singleLoopRepeatsTheSongAtItsEnd() throws Exception {
        start(0, 0);
        finish();
        assertEquals("a", current());
        assertTrue(is("playing"));
        // At its end the song starts over, so the position is small again.
        assertTrue(get("position") < 1000);
        // In single loop, next and previous still walk the list, and previous from a wraps round
        // to c.
        step("method_play_next", "b");
        step("method_play_previous", "a");
        step("method_play_previous", "c");
    }

    @Test
    public void sequentialStopsAfterTheLastSong() throws Exception {
        start(1, 0);
        finish();
        assertEquals("b", current());
        assertTrue(is("playing"));
        step("method_play_next", "c");
        finish();
        // Once the last song ends in sequential mode, the player stops and does not wrap.
        assertTrue(is("stopped"));
        assertFalse(is("playing"));
        // After a stop, next starts over from a.
        step("method_play_next", "a");
        step("method_play_next", "b");
        step("method_play_previous", "a");
    }

    @Test
    public void shuffleKeepsPlayingAndGoesBack() throws Exception {
        start(2, 0);
        call("method_play_next", null);
        host.advance(100);
        assertTrue(is("playing"));
        // A shuffled next may land on any song in the list.
        assertTrue("abc".contains(current()));
        // Previous goes back to a, the song played before the shuffled one.
        step("method_play_previous", "a");
        finish();
        assertTrue(is("playing"));
        assertEquals(2, json("method_get_playmode", null).getInt("mode"));
    }

    @Test
    public void listLoopWrapsAround() throws Exception {
        // Starts at c, the last song, so its end has to wrap round to a.
        start(3, 2);
        finish();
        assertEquals("a", current());
        assertTrue(is("playing"));
        step("method_play_previous", "c");
        step("method_play_next", "a");
    }

    /** init, one listener, then a and b from 0 for 100 ms; gives the mark before the list. */
    private int listen(String add) throws Exception {
        // The listener is registered before the list is played. The returned mark lies after that
        // registration, so only events caused by playing are counted.
        assertEquals("0", call("method_init", null));
        host.invoke(add, null);
        int mark = host.getLines().size();
        call("method_play_song_list", list(0, song("a", 2000), song("b", 1500)));
        host.advance(100);
        return mark;
    }

    private void assertHeard(int mark, String line) {
        assertTrue(since(mark).toString(), since(mark).contains(line));
    }

    @Test
    public void playStateListenerHearsPlayAndPause() throws Exception {
        int mark = listen("method_add_playstatelistener");
        // Going by these expectations, the event reports 1 while playing and 2 after a pause.
        assertHeard(mark, "playstatelistener -> {\"playstate\":1}");
        call("method_pause", null);
        host.advance(100);
        assertHeard(mark, "playstatelistener -> {\"playstate\":2}");
    }

    @Test
    public void playInfoListenerHearsTheSong() throws Exception {
        assertHeard(listen("method_add_playinfolistener"), "playinfolistener -> null");
    }

    @Test
    public void playListListenerHearsAnAdd() throws Exception {
        listen("method_add_playlistlistener");
        int mark = host.getLines().size();
        call("method_add_playsongs", list(2, song("c", 1000)));
        // A listener event printed as "playlistlistener" with a null payload.
        assertHeard(mark, "playlistlistener -> null");
    }

    @Test
    public void playModeListenerHearsTheMode() throws Exception {
        listen("method_add_playmode_listener");
        int mark = host.getLines().size();
        call("method_set_playmode", "{\"mode\":3}");
        assertHeard(mark, "playmode_listener -> null");
    }

    @Test
    public void releaseStopsThePlayerAndItsListeners() throws Exception {
        start(1, 0);
        for (String add : ADDS) {
            host.invoke(add, null);
        }
        // method_release prints no result line.
        assertNull(call("method_release", null));
        int mark = host.getLines().size();
        // 2500 ms is more than the rest of a and b together.
        host.advance(2500);
        assertFalse(is("playing"));
        assertEquals(0, get("position"));
        for (String line : since(mark)) {
            // Only result lines of the later queries may appear, never an event from a listener
            // registered above.
            assertTrue(line, line.startsWith("method_"));
        }
    }

    @Test
    public void malformedParamsAnswerMinus100() throws Exception {
        start(1, 0);
        String[] methods = {"method_seek", "method_play_at_position", "method_play_song_list", "method_get_song",
                "method_delete_song", "method_add_playsongs", "method_set_playmode"};
        for (String method : methods) {
            String result = call(method, "x");
            assertTrue(method + " answered " + result, result != null && result.startsWith("-100 "));
            // substring(5) drops the "-100 " in front of the JSON, which names an error.
            assertTrue(new JSONObject(result.substring(5)).has("error"));
        }
        // None of the rejected calls changed the list or the current song.
        assertEquals("abc", ids());
        assertEquals("a", current());
    }

    @Test
    public void playOrDeleteOutsideTheListChangesNothing() throws Exception {
        start(1, 0);
        // Position -1 gets no result line from either get or delete.
        assertNull(call("method_get_song", "{\"position\":-1}"));
        assertNull(call("method_delete_song", "{\"position\":-1}"));
        call("method_delete_song", "{\"position\":5}");
        call("method_play_at_position", "{\"position\":-1}");
        call("method_play_at_position", "{\"position\":5}");
        host.advance(100);
        assertEquals("abc", ids());
        assertEquals("a", current());
    }

    @Test
    public void playerManagerVolumeSeekListenerAndRemoval() throws Exception {
        start(1, 0);
        final List<String> heard = new ArrayList<String>();
        SeekListener seek = new SeekListener() {
            @Override
            public void onSeekComplete() {
                heard.add("seek");
            }
        };
        PlayStateListener state = new PlayStateListener() {
            @Override
            public void onPlayStateChange(int playstate) {
                heard.add("state " + playstate);
            }
        };
        PlayerManager manager = PlayerManager.getInstance();
        manager.setProcessVolume(50);
        manager.addSeekCompleteListener(seek);
        manager.addPlayStateListener(state);
        manager.seek(500);
        host.advance(100);
        manager.pause();
        host.advance(100);
        // Listeners added directly to PlayerManager hear the seek and the pause state 2, just as
        // the host's listeners do.
        assertTrue(heard.toString(), heard.contains("seek") && heard.contains("state 2"));
        assertTrue(is("paused"));
        heard.clear();
        manager.removeSeekCompleteListener(seek);
        manager.removePlayStateListener(state);
        manager.seek(800);
        manager.play();
        host.advance(100);
        // After removal neither listener hears the seek or the resumed playing.
        assertEquals("[]", heard.toString());
        assertTrue(is("playing"));
    }
}
