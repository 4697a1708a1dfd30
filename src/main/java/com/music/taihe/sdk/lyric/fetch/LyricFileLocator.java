/*
 * Maps a lyric URL to its cache file in the lyric directory from
 * EnvironmentUtilities.getTingLyricPath. The file name is the md5 of the URL plus an extension, so
 * the same URL always maps to the same file.
 */
package com.music.taihe.sdk.lyric.fetch;

import com.music.taihe.sdk.utils.EnvironmentUtilities;
import com.music.taihe.sdk.utils.FileUtils;
import com.music.taihe.sdk.utils.StringUtils;

import java.io.File;

public abstract class LyricFileLocator {

	protected File getLyricFile(String url) {
		File file = null;
		String path = getLyricPath(url);
		if (path != null) {
			file = new File(path);
		}
		return file;
	}

	/**
	 * 获取歌词路径
	 */
	protected String getLyricPath(final String url) {
		String path = null;
		// A null or empty URL gives a null path, and getLyricFile then returns null.
		if (!StringUtils.isEmpty(url)) {
			String lyricPath = EnvironmentUtilities.getTingLyricPath();
			String ext = FileUtils.getExtension(url);
			if (StringUtils.isEmpty(ext)) {
				// A URL with no extension is stored with the "lrc" extension, as in "<md5>.lrc".
				ext = "lrc";
			}
			String lyricFileName = StringUtils.md5(url) + "." + ext;
			path = lyricPath + EnvironmentUtilities.SYSTEM_SEPARATOR + lyricFileName;
		}
		return path;
	}

}
