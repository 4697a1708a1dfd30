/*
 * Exercises PlayerController and MusicPlayer on a short silent WAV written into a temporary
 * folder, running on Robolectric's main looper. One test checks that a reset made before any song
 * is set does not stop a later play. The other feeds engine info events straight into the player's
 * private info listener, reached by reflection. It checks that the end of buffering resumes
 * playback only when buffering was what paused it.
 */
package com.music.taihe.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.baidu.shoubaiplugin.util.audiocore.AudioPlayer;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** The player and its controller on a local WAV song of 1 s. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context mContext;
    private Song mSong = new Song();
    /**
     * Counts song-changed callbacks; the count must stay at 1 through all the info events.
     */
    private int mChanges;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        PlayerManager.setAppContext(mContext);
        File file = tmp.newFile("a.wav");
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // This is 8000 one-byte frames at 8000 frames a second, and the zero bytes are silent
        // samples.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
                AudioFileFormat.Type.WAVE, file);
        mSong.mSongId = "a";
        mSong.mFilePath = file.getPath();
    }

    @Test
    public void controllerResetBeforeSongChangedListenerStillPlays() throws Exception {
        PlayerController controller = new PlayerController(mContext);
        controller.reset();
        controller.setSong(mSong);
        controller.play();
        // Playback may start after play returns, so this polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !controller.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertTrue(controller.isPlaying());
    }

    @Test
    public void bufferingEndResumesOnlyWhatBufferingPaused() throws Exception {
        MusicPlayer player = new MusicPlayer(mContext, Looper.getMainLooper());
        player.setSongChangedListener(new BaseMusicPlayer.OnSongChangedListener() {
            @Override
            public void onSongChanged(Song song) {
                mChanges++;
            }
        });
        player.setSong(mSong);
        player.start();
        // The listener the engine calls is private, so it is read by reflection and invoked
        // directly instead of waiting for real engine events.
        Field field = MusicPlayer.class.getDeclaredField("infoListener");
        field.setAccessible(true);
        AudioPlayer.OnInfoListener engine = (AudioPlayer.OnInfoListener) field.get(player);
        // Info 704 followed by 702 leaves the song playing and fires no further song change.
        engine.onInfo(player.audioPlayer, 704, 0);
        engine.onInfo(player.audioPlayer, 702, 0);
        assertTrue(player.isPlaying());
        assertEquals(1, mChanges);
        // 缓冲中用户暂停，缓冲结束后仍停着
        engine.onInfo(player.audioPlayer, 704, 0);
        player.pause();
        engine.onInfo(player.audioPlayer, 702, 0);
        assertFalse(player.isPlaying());
        assertEquals(1, mChanges);
    }
}
