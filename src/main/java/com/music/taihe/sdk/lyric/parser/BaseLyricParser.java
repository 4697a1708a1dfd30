/*
 * Defines the lyric parser contract: parseHeader extracts metadata into a LyricHeader, then parse
 * builds a Lyric from that header and the same text. loadLyric fixes that order, which subclasses
 * may rely on when parseHeader stores state for parse to use.
 */
package com.music.taihe.sdk.lyric.parser;

import com.music.taihe.sdk.lyric.bean.Lyric;

import java.util.List;

/**
 * @description 歌词解析基类
 */
public abstract class BaseLyricParser
{
	class LyricTag
	{
		public long time;
	}

	class LyricLine
	{
		public String timeTag;
		public String content;
		public String rawText;
	}

	public static class LyricHeader
	{
		public String baiduId;
		public String title;
		public String artist;
		public String album;
		public String creator;
		public long totalDuration;
		public long durationHint;
		public long durationExtra;
		public long tempo;
		public int lineCount = 0;
		public int offset = 0;
		public List<LyricTag> tags;
	}

	public abstract Lyric parse( LyricHeader header, String text );

	public abstract LyricHeader parseHeader( String text );

	public final Lyric loadLyric( String content )
	{
		return parse( parseHeader( content ), content );
	}
}
