/*
 * Tests how PlayingListManager chooses the next and previous song in each play mode, and where a
 * late link fetch is filed. setUp clears the private singleton field by reflection so each test
 * gets a fresh manager, then loads four local songs. next(from) calls getNextSong with that int
 * and no callback. getNextSong and getPreviousSong move the current position, so within a test
 * each assertion depends on the ones before it.
 */
package com.music.taihe.sdk.player.pleylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.music.taihe.sdk.link.SelectLink;
import com.music.taihe.sdk.link.listener.SelectLinkCallBack;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingListManagerTest {

    private PlayingListManager mList;
    private final List<Song> mSongs = new ArrayList<Song>();

    @Before
    public void setUp() throws Exception {
        // Song() 要用 PlayerManager 的 context，须在 PlayingListManager 类初始化之前设好
        PlayerManager.setAppContext(RuntimeEnvironment.getApplication());
        Field instance = PlayingListManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this reset, the mode, position and list set by one test would carry into the
        // next.
        instance.set(null, null);
        mList = PlayingListManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            Song song = new Song();
            song.mFilePath = "/music/" + i + ".mp3";
            mSongs.add(song);
        }
        mList.setPlayList(mSongs);
    }

    private Song next(int from) {
        return mList.getNextSong(from, null);
    }

    @Test
    public void sequentialStopsAtBothEndsUnlessUserSkips() {
        mList.setMode(1);
        // In mode 1 at position 0, previous gives the LIST_START_SONG marker, and next(1) moves on
        // to song 1.
        assertSame(PlayingListManager.LIST_START_SONG, mList.getPreviousSong(null));
        assertSame(mSongs.get(1), next(1));
        mList.setPosition(3);
        // At the last song, next(1) stops with END_SONG, while next(3) wraps to song 0.
        assertSame(PlayingListManager.END_SONG, next(1));
        assertSame(mSongs.get(0), next(3));
    }

    @Test
    public void listLoopWrapsBothWays() {
        mList.setMode(3);
        // Previous from song 0 wraps to song 3. Because that moved the position, next(1) then
        // wraps to song 0.
        assertSame(mSongs.get(3), mList.getPreviousSong(null));
        assertSame(mSongs.get(0), next(1));
    }

    @Test
    public void singleLoopRepeatsUntilUserSkips() {
        mList.setMode(0);
        mList.setPosition(3);
        // Mode 0 repeats song 3 on next(1). next(3) moves on and wraps to song 0, and previous
        // from there wraps back to song 3.
        assertSame(mSongs.get(3), next(1));
        assertSame(mSongs.get(0), next(3));
        assertSame(mSongs.get(3), mList.getPreviousSong(null));
    }

    @Test
    public void shufflePreviousReturnsTheSongPlayedBefore() {
        mList.setMode(2);
        Song first = next(1);
        Song second = next(1);
        assertNotSame(first, second);
        assertSame(first, mList.getPreviousSong(null));
    }

    @Test
    public void emptyListAndSongWithoutAddress() {
        mSongs.get(1).mFilePath = null;
        // Song 1 now has no file path, so next gives null rather than a marker.
        assertNull(next(1));
        mList.setPlayList(null);
        // A null list is treated as empty and yields EMPTY_SONG.
        assertSame(PlayingListManager.EMPTY_SONG, next(3));
    }

    @Test
    public void shuffleDrawsEverySongOnceARound() {
        mList.setMode(2);
        // Four draws from four songs must hit each song once, so shuffle deals without repeats
        // within a round; ten rounds make a lucky pass unlikely.
        for (int round = 0; round < 10; round++) {
            HashSet<Song> drawn = new HashSet<Song>();
            for (int i = 0; i < 4; i++) {
                drawn.add(next(1));
            }
            assertEquals(4, drawn.size());
        }
    }

    @Test
    public void lateLinkFetchFillsItsOwnSong() {
        final List<SelectLinkCallBack> fetches = new ArrayList<SelectLinkCallBack>();
        final List<String> forwarded = new ArrayList<String>();
        // This link source never answers by itself: each callback is kept, so the test decides
        // when a fetch completes and with what song.
        SelectLink link = new SelectLink() {
            public void getMusicFile(String songId, int type, SelectLinkCallBack callBack) {
                fetches.add(callBack);
            }

            public void downMusicFile(String songId, int type, SelectLinkCallBack callBack) {
            }
        };
        SelectLinkCallBack caller = new SelectLinkCallBack() {
            public void success(String songId, Song song) {
                forwarded.add(songId);
            }

            public void error(String songId, int error) {
            }
        };
        for (int i = 0; i < 4; i++) {
            mSongs.get(i).mFilePath = null;
            mSongs.get(i).mAudioType = 1;
            mSongs.get(i).mSongId = "" + i;
            mSongs.get(i).mSelectLink = link;
        }
        mList.setPlayList(mSongs);
        // With no file path the playing song needs a link, so EMPTY_SONG comes back while fetch 0
        // is pending.
        assertSame(PlayingListManager.EMPTY_SONG, mList.getPlayingSong(caller));
        // 取链接期间用户换到下一首：取回的歌只替换它自己的位置
        mList.setPosition(1);
        Song fetched = new Song();
        fetched.mSongId = "0";
        fetches.get(0).success("0", fetched);
        assertSame(fetched, mList.getSongAt(0));
        assertSame(mSongs.get(1), mList.getSongAt(1));
        // The caller hears nothing, because song 0 is no longer the playing song.
        assertEquals("[]", forwarded.toString());
        // 取链接期间列表被清空
        mList.getPlayingSong(caller);
        mList.clearPlayList();
        // Fetch 1 was started by the getPlayingSong call above for position 1. After the clear,
        // its result is dropped and still not forwarded.
        fetches.get(1).success("1", new Song());
        assertEquals("[]", forwarded.toString());
    }
}
