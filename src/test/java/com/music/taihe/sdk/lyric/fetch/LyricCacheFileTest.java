/*
 * Checks two parts of the local lyric cache. LocalLyricLoader maps a lyric url to a file under the
 * lyric directory and reports that file through its callback only once the file exists.
 * FileUtils.getFileCharset tells GBK, UTF-8 and BOM-marked UTF-16 bytes apart. The first test
 * creates the cache file itself between its two loadLocal calls, so the miss and the hit both use
 * the same path.
 */
package com.music.taihe.sdk.lyric.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.FileUtils;
import com.music.taihe.sdk.utils.StringUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LyricCacheFileTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Holds the last value a callback delivered; it stays null while no callback has fired, which
     * is how a silent miss is told apart from an error.
     */
    private String mReported;

    /** 缓存文件名为 url 的 MD5 加扩展名（去掉查询串，没有时为 lrc）；文件存在后 loadLocal 命中 */
    @Test
    public void cachePathFollowsUrlAndIsFoundOnceWritten() throws IOException {
        LocalLyricLoader loader = new LocalLyricLoader();
        String dir = EnvironmentUtilities.getTingLyricPath() + File.separator;
        String url = "http://h/lrc/123.brc?xcode=9";
        // The query string is cut before the extension is taken, so the name is the MD5 of the
        // whole url plus .brc.
        assertEquals(dir + StringUtils.md5(url) + ".brc", loader.getLyricPath(url));
        String plain = "http://h/lrc?id=5";
        // Here the path has no dot, so the extension falls back to .lrc.
        assertEquals(dir + StringUtils.md5(plain) + ".lrc", loader.getLyricPath(plain));
        // An empty url gives no file at all rather than a path.
        assertNull(loader.getLyricFile(""));

        LyricFetchCallback callback = new LyricFetchCallback() {
            @Override
            public void onGetLyricFile(String path) {
                mReported = path;
            }

            @Override
            public void onError(int code) {
                mReported = "error " + code; // a miss must leave the download to the network loader
            }
        };
        // With no file yet, loadLocal returns false and calls neither callback method.
        assertFalse(loader.loadLocal(url, callback));
        assertNull(mReported);
        File file = new File(loader.getLyricPath(url));
        // mkdirs makes the lyric directory if it is missing, and an empty file is enough for
        // loadLocal to report a hit.
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertTrue(loader.loadLocal(url, callback));
        assertEquals(file.getPath(), mReported);
    }

    /**
     * Writes the bytes to a new temporary file and returns the charset name FileUtils detects for
     * it; TemporaryFolder deletes the file after the test.
     */
    private String charsetOf(byte[] bytes) throws IOException {
        File file = mTmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return FileUtils.getFileCharset(file.getPath());
    }

    @Test
    public void charsetOfGbkUtf8AndBomFiles() throws IOException {
        String text = "[00:01.00]月亮代表我的心";
        assertEquals("GBK", charsetOf(text.getBytes("GBK")));
        assertEquals("UTF-8", charsetOf(text.getBytes("UTF-8")));
        // Java 的 "UTF-16" 编码带 FE FF 的 BOM
        assertEquals("UTF-16", charsetOf(text.getBytes("UTF-16")));
    }
}
