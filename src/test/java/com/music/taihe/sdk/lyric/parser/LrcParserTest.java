/*
 * Feeds small LRC and QRC texts through the parsers and checks each resulting sentence by content,
 * start and span in milliseconds. LRC input goes through LyricParserFactory, which must pick
 * LrcParser for a .lrc path, while the QRC case builds QrcParser directly.
 */
package com.music.taihe.sdk.lyric.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.Sentence;

import org.junit.Test;

import java.util.List;

public class LrcParserTest {

    private static Lyric load(String text) {
        BaseLyricParser parser = new LyricParserFactory().getParser("/sdcard/a.lrc", text);
        assertTrue(parser instanceof LrcParser);
        return parser.loadLyric(text);
    }

    private static void assertSentence(Sentence s, String content, long time, int span) {
        assertEquals(content, s.getContent());
        assertEquals(time, s.getTimestamp());
        assertEquals(span, s.getTimespan());
    }

    /** 多个时间标签拆成多句，按时间排序，每句持续到下一句；相邻重复句合并到较早的时间 */
    @Test
    public void multiTagLinesAreSortedAndRepeatsFold() {
        // Traced: the two tags on Chorus give 20500 and 5500, with a single fraction digit counted
        // as tenths. Sorting gives 5500, 10000, 12250, 20500 and 62000. The Verse at 12250 folds
        // into the one at 10000, which leaves four sentences whose spans run to the next start,
        // e.g. 20500 - 10000 = 10500, and the last span is 0.
        Lyric lyric = load("[ti:Song]\n"
                + "[00:20.50][00:05.5]Chorus\n"
                + "[00:10.00]Verse\n"
                + "[00:12.25]Verse\n"
                + "[01:02]End\n");
        List<Sentence> s = lyric.getSentences();
        assertEquals(4, s.size());
        assertSentence(s.get(0), "Chorus", 5500, 4500);
        assertSentence(s.get(1), "Verse", 10000, 10500);
        assertSentence(s.get(2), "Chorus", 20500, 41500);
        assertSentence(s.get(3), "End", 62000, 0);
        assertEquals("Song", lyric.getHeader().title);
        // The ready cost equals the first sentence's start.
        assertEquals(5500, lyric.getReadyCost());
    }

    /** offset 只记在头里（由歌词视图换算），句子时间不变 */
    @Test
    public void offsetStaysInHeader() {
        Lyric lyric = load("[offset:-300]\n[00:01.00]A\n[00:02.00]B\n");
        assertEquals(-300, lyric.getHeader().offset);
        assertEquals(1000, lyric.getSentences().get(0).getTimestamp());
        // The span of 1000 is 2000 - 1000, so the -300 offset changed neither the start nor the
        // span.
        assertEquals(1000, lyric.getSentences().get(0).getTimespan());
    }

    /** QRC：缺右括号或数字不合法的行头只跳过这一行，其余句子照常解析 */
    @Test
    public void qrcBadLineHeaderIsSkipped() {
        // The first good header gathers its two word lines into lali at 1000 with span 500. The
        // word lines after each skipped header join no sentence, so no appears nowhere, not even
        // appended to lali.
        Lyric lyric = new QrcParser().loadLyric("[ti:Song]\n\n\n\n\n\n\n\n\n\n"
                + "<l:2,1000>\n<1000,300,5>la\n<1300,200,5>li\n"
                + "<l:1,2000\n<2000,100,5>no\n"
                + "<l:x,2500>\n<2500,100,5>no\n"
                + "<l:1,3000>\n<3000,500,5>lo\n");
        List<Sentence> s = lyric.getSentences();
        assertEquals(2, s.size());
        assertSentence(s.get(0), "lali", 1000, 500);
        assertSentence(s.get(1), "lo", 3000, 500);
    }
}
