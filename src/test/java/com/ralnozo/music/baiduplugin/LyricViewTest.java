/*
 * Drives the lyric view end to end through PluginHost method calls. attach() creates the view,
 * play() starts a silent local song with an optional lyric link, serve() puts one LRC file behind
 * a local MusicApiServer, and acquire() collects the host's answer lines. Time moves only through
 * host.advance, so every wait is simulated. Drawing is checked by drawing the view onto a 720 ×
 * 480 bitmap and reading back each text the shadow canvas recorded with its colour, size and y.
 * Because the tests compare those strings exactly, any change to the default colours, sizes or
 * layout shows up here.
 */
package com.ralnozo.music.baiduplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.music.taihe.sdk.lyric.LyricViewController;
import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.parser.LyricParserFactory;
import com.music.taihe.sdk.lyric.view.ActualLyricView;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.stub.MusicApiServer;
import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;
import com.music.taihe.sdk.utils.task.ZAsyncTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** The lyric view through PluginHost; drawing is read from the legacy canvas record. */
@RunWith(RobolectricTestRunner.class)
public class LyricViewTest {
    private static final String LRC = "[00:00.00]first\n[00:02.00]second\n[00:04.00]third\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One host per test instance; its answer lines are what acquire() reads back.
     */
    private final PluginHost host = new PluginHost(System.out);
    private HttpServer server;

    @After
    public void tearDown() {
        // Only tests that called serve() have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    private ActualLyricView attach() {
        host.invoke("method_init", null);
        host.invoke("method_set_lyric_view", null);
        // Calling set_lyric_view a second time still leaves a single child, as the first test
        // checks, so the view is always taken from child 0.
        host.invoke("method_set_lyric_view", null);
        ActualLyricView v = (ActualLyricView) host.getContainer().getChildAt(0);
        host.advance(400); // lets the re-split that the view posts 300 ms after a size change run
        return v;
    }

    /** Serves LRC as /file/5.lrc; returns its url. */
    private String serve() throws Exception {
        File folder = tmp.newFolder("srv");
        Files.write(new File(folder, "5.lrc").toPath(), LRC.getBytes("UTF-8"));
        // Port 0 picks a free port, which is then read back to build the url.
        server = MusicApiServer.start(0, folder);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file/5.lrc";
    }

    /** Plays a silent 6 s local WAV with that lyric link (none if null). */
    private void play(String id, String link) throws Exception {
        // 48000 one-byte frames at 8000 frames a second give the 6 s of silence.
        File wav = tmp.newFile(id + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[48000]),
                new AudioFormat(8000, 8, 1, true, false), 48000), AudioFileFormat.Type.WAVE, wav);
        // The JSON is built by hand, so ids, paths and links must not contain quotes or
        // backslashes.
        String song = "{\"mSongId\":\"" + id + "\",\"mFilePath\":\"" + wav.getPath() + "\""
                + (link == null ? "" : ",\"mLyricLink\":\"" + link + "\"") + "}";
        host.invoke("method_play_song_list", "{\"position\":0,\"songlist\":[" + song + "]}");
    }

    /** Each drawn text as "text colour size y". */
    private List<String> draw(ActualLyricView v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        List<String> drawn = new ArrayList<String>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = shadowOf(canvas).getDrawnTextEvent(i);
            // The colour is the ARGB int in hex, so the defaults print as ff666666 for normal rows
            // and ff3c76ff for the current row; y is the y passed to drawText.
            drawn.add(e.text + " " + Integer.toHexString(e.paint.getColor()) + " " + (int) e.paint.getTextSize() + " "
                    + (int) e.y);
        }
        return drawn;
    }

    /** The row drawn in the current (default) colour. */
    private String highlighted(ActualLyricView v) {
        for (String row : draw(v)) {
            // Matches only the default current colour, so after method_set_current_textcolor this
            // returns null.
            if (row.contains(" ff3c76ff ")) {
                return row.split(" ")[0];
            }
        }
        return null;
    }

    private static String texts(List<String> drawn) {
        List<String> texts = new ArrayList<String>();
        for (String row : drawn) {
            // Cuts each row before its colour. This works only while every colour is opaque, and
            // so starts with ff, and no text contains " ff".
            texts.add(row.split(" ff")[0]);
        }
        return texts.toString();
    }

    /** method_acquire_lyric for url ("x" is sent as is); waits for and returns its answers. */
    private List<String> acquire(String url) {
        int mark = host.getLines().size();
        // A bare x is sent unwrapped, to test input that is not JSON.
        host.invoke("method_acquire_lyric", url.equals("x") ? url : "{\"lyricUrl\":\"" + url + "\"}");
        // Waits up to 50 × 100 ms of host time for the first answer, then 300 ms more so that
        // later answers to the same call are also collected.
        for (int i = 0; i < 50 && host.getLines().size() == mark; i++) {
            host.advance(100);
        }
        host.advance(300);
        List<String> result = new ArrayList<String>();
        for (String line : host.getLines().subList(mark, host.getLines().size())) {
            result.add(line.replace("method_acquire_lyric -> ", ""));
        }
        return result;
    }

    /** A finger down, a move of 60 px and up. */
    private static void drag(ActualLyricView v) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The finger goes down at y 240, then moves and lifts at y 300, all at x 360 and time
            // 0.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 360, action == MotionEvent.ACTION_DOWN ? 240 : 300, 0));
        }
    }

    private static Lyric lrc(String text) {
        // The .lrc name makes the factory choose the LRC parser.
        return new LyricParserFactory().getParser("a.lrc", text).loadLyric(text);
    }

    @Test
    public void setLyricViewAddsTheViewAndReleaseViewTakesItOut() {
        attach();
        assertEquals(1, host.getContainer().getChildCount());
        host.invoke("method_release_view", null);
        assertEquals(0, host.getContainer().getChildCount());
    }

    /** A released controller neither refreshes nor hears the player; the host's other views stay. */
    @Test
    public void releasedControllerStopsAndOtherViewsStay() throws Exception {
        attach();
        View other = new View(host.getContainer().getContext());
        host.getContainer().addView(other);
        LyricViewController c = new LyricViewController(PlayerManager.getAppContext());
        play("5", null);
        host.advance(600);
        // The controller is released after the song has played for 600 ms, then given another
        // second in which nothing may refresh it.
        c.release();
        host.advance(1000);
        assertNull("refresh stopped", c.getLyricView());
        play("6", null);
        host.advance(600);
        assertNull("no player events", c.getLyricView());

        // Releasing the view removes only the lyric view; the plain View added above stays as the
        // only child.
        host.invoke("method_release_view", null);
        assertEquals(1, host.getContainer().getChildCount());
        assertSame(other, host.getContainer().getChildAt(0));
    }

    @Test
    public void rowHeightColoursAndSizesChangeTheDrawing() {
        ActualLyricView v = attach();
        v.onLyricChanged(lrc(LRC));
        // At 2000 ms the second sentence is current. It is drawn at size 20 in ff3c76ff, and its
        // neighbours at size 15 in ff666666, 36 px apart.
        v.onChange(2000);
        assertEquals("[first ff666666 15 258, second ff3c76ff 20 294, third ff666666 15 330]", draw(v).toString());
        host.invoke("method_set_row_height", "{\"rowheight\":50}");
        host.invoke("method_set_normal_textcolor", "{\"color\":-16711936}");
        host.invoke("method_set_current_textcolor", "{\"color\":-65536}");
        host.invoke("method_set_normal_textsize", "{\"size\":30}");
        host.invoke("method_set_current_textsize", "{\"size\":40}");
        // -16711936 and -65536 are drawn as ff00ff00 and ffff0000, and rows now sit 50 px apart
        // (265, 315, 365) at the new sizes.
        assertEquals("[first ff00ff00 30 265, second ffff0000 40 315, third ff00ff00 30 365]", draw(v).toString());
    }

    @Test
    public void emptyTextPaddingAndDragStopTime() {
        ActualLyricView v = attach();
        // With no lyric, the default empty text is drawn once in the normal colour and size at y
        // 240, half the 480 px height.
        assertEquals("[暂时不支持该歌词显示 ff666666 15 240]", draw(v).toString());
        host.invoke("method_set_empty_lyric", "{\"text\":\"没有歌词\"}");
        assertTrue(draw(v).get(0).startsWith("没有歌词 "));

        Lyric lyric = lrc("[00:00.00]one two three four five six\n[00:02.00]end\n");
        v.onLyricChanged(lyric);
        assertEquals(2, v.getLyricSentences().size());
        // Legacy Paint measures one pixel per character: 720 - 700 leaves rows of 20.
        host.invoke("method_set_padding_left_right", "{\"padding\":700}");
        // The padding only takes effect when the lyric is split again, so the same lyric is passed
        // in once more.
        v.onLyricChanged(lyric);
        assertEquals(3, v.getLyricSentences().size());
        // With rows 20 px wide, one two three four is 18 characters and fits; adding " five" would
        // reach 23, so five six starts the next row.
        assertEquals("[one two three four, five six, end]", texts(draw(v)));

        host.invoke("method_set_dragstop_time", "{\"time\":1000}");
        drag(v);
        assertTrue(v.isWait());
        // Waiting still holds at 700 ms and has ended by 1300 ms, which brackets the 1000 ms
        // drag-stop time set above.
        host.advance(700);
        assertTrue(v.isWait());
        host.advance(600);
        assertFalse("back to the play position after the drag-stop time", v.isWait());

        v.enableDragSeek(false);
        draw(v);
        drag(v);
        assertFalse("drag seek stays off after a redraw", v.isWait());
    }

    @Test
    public void acquireLyricDownloadsOnceThenReadsTheCache() throws Exception {
        String url = serve();
        attach();
        LogUtil.setDebug(true); // the task logs what its callbacks throw
        try {
            assertEquals("no song plays, so no answer", "[]", acquire(url).toString());
        } finally {
            LogUtil.setDebug(false);
        }
        // No log under the task's tag means no callback threw during the answerless acquire.
        assertEquals(0, ShadowLog.getLogsForTag(ZAsyncTask.TAG).size());
        play("5", url);
        host.advance(300);
        String dir = EnvironmentUtilities.getTingLyricPath();
        File cached = new File(dir, StringUtils.md5(url) + ".lrc");
        cached.delete(); // the play may have fetched it already
        // The cache file is gone, so this answer comes from a download, and afterwards the file
        // holds the served text byte for byte.
        assertEquals("[0]", acquire(url).toString());
        assertEquals(LRC, new String(Files.readAllBytes(cached.toPath()), "UTF-8"));

        String missingUrl = url.replace("5.lrc", "9.lrc");
        // The server has no 9.lrc: the first answer is -1, no success follows, and nothing is
        // cached under that url's name.
        List<String> missing = acquire(missingUrl);
        assertEquals("-1", missing.get(0));
        assertFalse(missing.contains("0"));
        assertFalse(new File(dir, StringUtils.md5(missingUrl) + ".lrc").exists());

        server.stop(0);
        server = null;
        // With the server stopped, the file cached above answers 0 on its own.
        assertEquals("[0]", acquire(url).toString());
        // A request that is not JSON answers with -100 followed by more text.
        assertTrue(acquire("x").get(0).startsWith("-100 "));
    }

    @Test
    public void playingSongShowsItsLyricThenTheEmptyText() throws Exception {
        String url = serve();
        ActualLyricView v = attach();
        play("5", url);
        // 2500 ms into the song falls between 2000 and 4000, so second is highlighted.
        host.advance(2500);
        assertEquals("second", highlighted(v));
        host.invoke("method_seek", "{\"position\":4200}");
        host.advance(200);
        assertEquals("third", highlighted(v));
        // Seeking back to 300 ms moves the highlight back to first.
        host.invoke("method_seek", "{\"position\":300}");
        host.advance(200);
        assertEquals("first", highlighted(v));

        play("6", null);
        host.advance(500);
        // A song without a lyric link replaces the previous lyric with the default empty text.
        assertEquals("[暂时不支持该歌词显示]", texts(draw(v)));
    }
}
