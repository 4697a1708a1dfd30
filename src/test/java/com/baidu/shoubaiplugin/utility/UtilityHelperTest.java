/*
 * Checks fields of the WAV header built for a 1000-byte data length, reading it little-endian as
 * the RIFF format stores it.
 */
package com.baidu.shoubaiplugin.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class UtilityHelperTest {

    @Test
    public void waveHeaderFields() {
        ByteBuffer header = ByteBuffer.wrap(UtilityHelper.sharedPreferences().BuildWaveFileHeader(1000))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF chunk size is the data length plus the 36 header bytes after this field: 1000 +
        // 36 = 1036.
        assertEquals(1036, header.getInt(4));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(44100 * 2 * 2, header.getInt(28)); // byte rate
        // Block align is channels times bytes per sample: 2 × 2 = 4.
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(1000, header.getInt(40));
    }
}
