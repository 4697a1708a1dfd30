/*
 * Parses LRC text into a Lyric. The time tags at the front of each line become one entry per tag,
 * each carrying the line's text. The entries are sorted by time, passed through LyricList, and
 * turned into sentences whose timespan runs to the start of the next sentence. parseTimeTag
 * converts a tag into milliseconds and is called again for every comparison and for every
 * sentence. parseHeader reads the title, artist, album, creator and offset tags separately from
 * the body.
 */
package com.music.taihe.sdk.lyric.parser;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.Sentence;
import com.music.taihe.sdk.lyric.util.LyricUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description LRC歌词解析类
 */
public class LrcParser extends BaseLyricParser
{
	/**
	 * 时间标签，如 "[01:02.50]"、"[01:02]"、"[01:02:50]"
	 */
	private static final Pattern TIME_TAG = Pattern.compile( "\\[(\\d+):(\\d+)(?:[\\.:](\\d+))?\\]" );

	/**
	 * 解析一个时间标签，如 "[01:02.50]" 得到 62500 毫秒。小数部分按位数换算：
	 * ".5" 为 500，".50" 为 500，".500" 为 500。
	 */
	private LyricTag parseTimeTag( String timeTag )
	{
		LyricTag tag = new LyricTag();
		Matcher m = TIME_TAG.matcher( timeTag );
		if ( m.matches() )
		{
			long min = Long.parseLong( m.group( 1 ) );
			long sec = Long.parseLong( m.group( 2 ) );
			long mil = 0;
			String fraction = m.group( 3 );
			if ( fraction != null )
			{
				// Only the first three fraction digits count, e.g. "[00:05.1234]" keeps "123" and
				// gives 5123 ms.
				if ( fraction.length() > 3 )
				{
					fraction = fraction.substring( 0, 3 );
				}
				mil = Long.parseLong( fraction );
				// Pads the fraction to milliseconds by its digit count: "5" becomes 500 and "05"
				// becomes 50.
				for ( int i = fraction.length(); i < 3; i++ )
				{
					mil *= 10;
				}
			}
			// Minutes are not capped at 59, so "[75:00.00]" gives 4500000 ms.
			tag.time = ( min * 60 + sec ) * 1000 + mil;
		}
		return tag;
	}

	@Override
	public Lyric parse( LyricHeader lyricHeader, String text )
	{
		// 一行可带多个时间标签，每个标签拆成一行
		List<LyricLine> timedLines = new ArrayList<LyricLine>();
		BufferedReader br = null;
		try
		{
			// UTF-8 文件开头的 BOM 不属于第一行
			br = new BufferedReader( new StringReader( text.startsWith( "\uFEFF" ) ? text.substring( 1 ) : text ) );
			String lineStr = null;
			while ( ( lineStr = br.readLine() ) != null )
			{
				List<String> tags = new ArrayList<String>();
				// lookingAt matches only at the start of the region, so only tags packed at the
				// front of a line count. "[00:01.00][00:30.00]Hi" gives two entries with the text
				// "Hi", while a tag that follows text stays part of the content.
				Matcher m = TIME_TAG.matcher( lineStr );
				int end = 0;
				while ( m.region( end, lineStr.length() ).lookingAt() )
				{
					tags.add( m.group() );
					end = m.end();
				}
				// 没有时间标签的行（头标签、空行等）跳过
				String content = lineStr.substring( end ).trim();
				// Every tag of the line shares the same trimmed text, so a tag followed only by
				// spaces makes an entry with empty content.
				for ( String tag : tags )
				{
					LyricLine line = new LyricLine();
					line.timeTag = tag;
					line.content = content;
					line.rawText = lineStr;
					timedLines.add( line );
				}
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( br != null )
			{
				try
				{
					br.close();
				}
				catch ( IOException e )
				{
					LogUtil.d( "LrcParser", "close BufferedReader exception" );
				}
			}
		}

		// 按时间排序（同一时间保持原顺序），再交给 LyricList 合并相邻的重复行
		Collections.sort( timedLines, new Comparator<LyricLine>()
		{
			@Override
			public int compare( LyricLine line1, LyricLine line2 )
			{
				// The comparison uses the millisecond value, not the tag text, so "[1:05]" and
				// "[01:05.00]" compare as equal.
				long time1 = parseTimeTag( line1.timeTag ).time;
				long time2 = parseTimeTag( line2.timeTag ).time;
				return time1 < time2 ? -1 : ( time1 == time2 ? 0 : 1 );
			}
		} );
		LyricList lines = new LyricList();
		for ( LyricLine line : timedLines )
		{
			lines.add( line );
		}

		List<Sentence> sentences = new ArrayList<Sentence>();
		for ( int i = 0; i < lines.size(); i++ )
		{
			Sentence sentence = new Sentence();
			sentence.setIndex( i );
			sentence.setContent( lines.get( i ).content );
			sentence.setTimestamp( parseTimeTag( lines.get( i ).timeTag ).time );
			sentences.add( sentence );
		}
		// 每句持续到下一句开始，最后一句时长为 0
		for ( int i = 0; i + 1 < sentences.size(); i++ )
		{
			Sentence sentence = sentences.get( i );
			// Example: sentences at 1000 and 4500 ms give the first one a timespan of 3500.
			sentence.setTimespan( ( int ) ( sentences.get( i + 1 ).getTimestamp() - sentence.getTimestamp() ) );
		}

		Lyric lyric = new Lyric();
		lyric.setLyricHeader( lyricHeader );
		lyric.setContentType( 0 );
		lyric.setSentences( sentences );
		if ( sentences.size() > 0 )
		{
			// The total equals the start of the last sentence, because that sentence keeps a
			// timespan of 0; with no sentences the total is never set.
			lyric.setTotalTimespan( ( int ) sentences.get( sentences.size() - 1 ).getTimestamp() );
		}
		return lyric;
	}

	/**
	 * 解析头标签。offset 只记在 header 中，句子时间不做调整，由歌词视图按 offset 换算播放位置。
	 */
	@Override
	public LyricHeader parseHeader( String headerString )
	{
		LyricHeader header = new LyricHeader();
		header.title = LyricUtils.extractTag( headerString, "ti:" );
		header.artist = LyricUtils.extractTag( headerString, "ar:" );
		header.album = LyricUtils.extractTag( headerString, "al:" );
		header.creator = LyricUtils.extractTag( headerString, "by:" );
		try
		{
			header.offset = Integer.parseInt( LyricUtils.extractTag( headerString, "offset" ) );
		}
		catch ( NumberFormatException e )
		{
			// 没有或无法解析 offset 时为 0
		}
		return header;
	}
}
