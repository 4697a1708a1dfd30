/*
 * Checks how LyricUtils wraps sentences into display rows of a given pixel width, and how it maps
 * a play position back to a row and to a fraction of that sentence's span. Both helpers build
 * input in memory: lyric() turns triples into sentences, and rows() prints each row with its
 * realIndex and timestamp so a whole split compares as one string.
 */
package com.music.taihe.sdk.lyric.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.LyricSentence;
import com.music.taihe.sdk.lyric.bean.Sentence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's legacy Paint measures one pixel per character. */
@RunWith(RobolectricTestRunner.class)
public class LyricUtilsTest {

    /** Sentences given as content, start, span, content, start, span, ... */
    private static Lyric lyric(Object... parts) {
        List<Sentence> sentences = new ArrayList<Sentence>();
        for (int i = 0; i < parts.length; i += 3) {
            Sentence s = new Sentence();
            s.setContent((String) parts[i]);
            // Starts and spans are passed as Integer and unboxed here, so each triple must hold a
            // String (or null) followed by two ints.
            s.setTimestamp((Integer) parts[i + 1]);
            s.setTimespan((Integer) parts[i + 2]);
            sentences.add(s);
        }
        Lyric lyric = new Lyric();
        lyric.setSentences(sentences);
        return lyric;
    }

    /** Rows as "content@realIndex/timestamp". */
    private static String rows(List<LyricSentence> rows) {
        List<String> out = new ArrayList<String>();
        for (LyricSentence row : rows) {
            out.add(row.getContent() + "@" + row.getRealIndex() + "/" + row.getTimestamp());
        }
        return out.toString();
    }

    @Test
    public void longSentencesWrapIntoRowsSharingTheirRealIndex() {
        // realIndex is the row where a sentence's first row sits. The second sentence starts at
        // row 3 after the first one's three rows, the CJK one at row 5, and the null content at
        // row 7, where it prints as an empty row.
        Lyric lyric = lyric("ab cdef gh", 1000, 2000, "abcdefghij", 3000, 500, "一二三四五六七", 4000, 0, null, 5000, 0);
        // Width 5: a word that does not fit moves whole; a longer word and CJK are cut; empty keeps a row.
        assertEquals("[ab@0/1000, cdef@0/1000, gh@0/1000, abcde@3/3000, fghij@3/3000, 一二三四五@5/4000,"
                + " 六七@5/4000, @7/5000]", rows(LyricUtils.splitSentences(lyric, 5, new Paint())));
    }

    @Test
    public void sentenceAndPercentForAPosition() {
        Lyric lyric = lyric("ab cdef gh", 1000, 1000, "xy", 3000, 500, "z", 4000, 0);
        List<LyricSentence> rows = LyricUtils.splitSentences(lyric, 5, new Paint());
        long[] positions = {0, 1500, 3200, 3800, 9000};
        // findSentenceIndex returns that row number, not the sentence number: xy is sentence 1 but
        // row 3, after the three wrapped rows of the first sentence.
        int[] indexes = {0, 0, 3, 3, 4}; // before the first; wrapped; second; gap keeps it; last
        // Fractions traced: (1500 - 1000) / 1000 = 0.5, (3200 - 3000) / 500 = 0.4, and (3800 -
        // 3000) / 500 = 1.6, which is clamped to 1.
        float[] percents = {0f, 0.5f, 0.4f, 1f, 0f}; // clamped below and above; no span gives 0
        for (int i = 0; i < positions.length; i++) {
            assertEquals("index at " + positions[i], indexes[i], LyricUtils.findSentenceIndex(positions[i], lyric, rows));
            assertEquals("percent at " + positions[i], percents[i],
                    LyricUtils.getSentencePercent(positions[i], lyric, rows), 0.001f);
        }
        assertEquals(0, LyricUtils.findSentenceIndex(3200, null, rows));
        assertEquals(0f, LyricUtils.getSentencePercent(3200, lyric, new ArrayList<LyricSentence>()), 0f);
    }
}
