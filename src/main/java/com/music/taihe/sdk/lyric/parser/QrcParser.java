/*
 * Parses a line-based lyric format with per-word timing into a Lyric of Sentences and Words.
 * parseHeader reads tagged metadata and stores the offset in timeOffset, which parseWordTags
 * subtracts from every word start, so parseHeader must run before parse, as loadLyric arranges.
 * parse skips a fixed ten-line header and turns each <l:...> line, plus the word lines after it,
 * into a Sentence. It then sorts the sentences by start time and derives the total length from the
 * last one.
 */
package com.music.taihe.sdk.lyric.parser;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.Sentence;
import com.music.taihe.sdk.lyric.bean.Word;
import com.music.taihe.sdk.lyric.util.LyricUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description QRC歌词解析类
 */
public class QrcParser extends BaseLyricParser
{
	private int timeOffset = 0;

	private void skipLines( BufferedReader br, int count ) throws IOException
	{
		for ( int i = 0; i < count; i++ )
		{
			br.readLine();
		}
	}

	/**
	 * 匹配 Word 值
	 */
	private void parseWordTags( String lineStr, Word word )
	{
		try
		{
			// Every <...> tag is handled, and later tags overwrite earlier ones: content is the
			// line with that tag removed, and a tag with at least three comma fields sets start,
			// span and score. For <1000,300,0>ab with timeOffset 200, the word gets start 800,
			// span 300, score 0 and content ab.
			Matcher m = Pattern.compile( "<(.*?)>" ).matcher( lineStr );
			while ( m.find() )
			{
				String tag = m.group( 1 );
				word.setContent( lineStr.replace( "<" + tag + ">", "" ) );
				String[] split = tag.split( "," );

				if ( split.length >= 3 )
				{
					word.setTimestamp( Long.parseLong( split[ 0 ] ) - timeOffset );
					word.setTimespan( Integer.parseInt( split[ 1 ] ) );
					word.setScoreNorm( Integer.parseInt( split[ 2 ] ) );
				}

			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings( "boxing" )
	private long parseTimeToMillis( String time )
	{
		// Brackets are stripped, then minutes, seconds and the digits after the dot are read as
		// integers, so [01:02.50] gives 50 + (2 + 60) * 1000 = 62050 ms. The fraction counts as
		// raw milliseconds, so .5 adds only 5. Without a colon the result is 0.
		time = time.replace( "[", "" );
		time = time.replace( "]", "" );

		int min = 0, sec = 0, mil = 0;

		try
		{
			int colonIndex = time.indexOf( ":" );

			if ( colonIndex == -1 )
			{
				return 0;
			}
			min = Integer.parseInt( time.substring( 0, colonIndex ) );
			int pointIndex = time.indexOf( "." );

			if ( pointIndex != -1 )
			{
				mil = Integer.parseInt( time.substring( pointIndex + 1 ) );
				sec = Integer.parseInt( time.substring( colonIndex + 1, pointIndex ) );
			}
			else
			{
				sec = Integer.parseInt( time.substring( colonIndex + 1 ) );
			}
		}
		catch ( NumberFormatException e )
		{
			e.printStackTrace();
		}
		return mil + ( sec + min * 60 ) * 1000;
	}

	/**
	 * 歌词行头
	 */
	private QrcLineHeader parseLineHeader( String lineStr )
	{
		try
		{
			// The first <...> tag is the header: for <l:3,1000>text the l: prefix is dropped,
			// giving wordCount 3 and timestamp 1000, and with fewer than two fields both stay 0.
			// If there is no tag or a number is bad, the method returns null.
			Matcher m = Pattern.compile( "<(.*?)>" ).matcher( lineStr );
			if ( m.find() )
			{
				String header = m.group( 1 );
				QrcLineHeader result = new QrcLineHeader();

				// 去掉值前面的 “l:” 前缀
				String[] split = header.replace( "l:", "" ).split( "," );
				if ( split.length >= 2 )
				{
					result.wordCount = Integer.parseInt( split[ 0 ] );
					result.timestamp = Long.parseLong( split[ 1 ] );
				}
				result.content = lineStr.replace( "<" + header + ">", "" );
				return result;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	private class QrcLineHeader
	{
		public int wordCount;
		public long timestamp;
		public String content;
	}

	@Override
	public Lyric parse( LyricHeader lyricHeader, String text )
	{
		long firstTag;
		Lyric lyric;
		BufferedReader br = null;
		try
		{
			// firstTag stays -1 when the header has no tags, and then no line is filtered by
			// timestamp.
			firstTag = -1L;
			if ( lyricHeader != null && lyricHeader.tags != null && lyricHeader.tags.size() > 0 )
			{
				firstTag = lyricHeader.tags.get( 0 ).time;
			}

			br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( text.getBytes() ) ) );
			// skip the header
			skipLines( br, 10 ); // File Header
			String lineStr = null;
			List<Sentence> sentences = new ArrayList<Sentence>();
			while ( ( lineStr = br.readLine() ) != null )
			{
				if ( lineStr.startsWith( "<l:" ) )
				{
					QrcLineHeader qrcHeader = parseLineHeader( lineStr );
					// skip lines whose header fails to parse or whose timestamp differs from the first header tag
					if ( qrcHeader == null || qrcHeader.timestamp != firstTag && firstTag != -1 )
					{
						continue;
					}
					StringBuffer sentenceText = new StringBuffer();
					List<Word> words = new ArrayList<Word>();
					int i = 0;
					while ( i < qrcHeader.wordCount )
					{
						lineStr = br.readLine();
						Word word = new Word();
						word.setIndex( i );
						parseWordTags( lineStr, word );
						// Each word's span is replaced by the gap to the next word's start, and
						// the last word keeps its parsed span. Words at 1000, 1300 and 1700 with
						// spans 250, 350 and 400 end with 300, 400 and 400, so the sentence span
						// below sums to 1100.
						if ( words.size() > 0 )
						{
							Word lastWord = words.get( words.size() - 1 );
							int lastTimeSpan = ( int ) ( word.getTimestamp() - lastWord.getTimestamp() );
							lastWord.setTimespan( lastTimeSpan );
						}
						words.add( word );
						sentenceText.append( word.getContent() );
						i++;
					}

					i = 0;
					int allWordTimespan = 0;
					while ( i < words.size() )
					{
						allWordTimespan += words.get( i ).getTimespan();
						i++;
					}

					Sentence sentence = new Sentence();

					// 没有逐字信息时使用行头中的时间
					if ( words.size() > 0 )
					{
						sentence.setTimestamp( words.get( 0 ).getTimestamp() );
					}
					else
					{
						sentence.setTimestamp( parseTimeToMillis( qrcHeader.content ) );
					}
					sentence.setTimespan( allWordTimespan );
					sentence.setWords( words );
					sentence.setContent( sentenceText.toString() );
					sentences.add( sentence );
				}
			}

			class SentenceComparator implements Comparator<Sentence>
			{
				public int compare( Sentence sentence1, Sentence sentence2 )
				{
					return ( int ) ( sentence1.getTimestamp() - sentence2.getTimestamp() );
				}
			}
			// Sorting happens before indexes are assigned, so index order follows start time
			// rather than the order of the file.
			Collections.sort( sentences, new SentenceComparator() );

			int i = 0;
			int totalTimespan = 0;
			while ( i < sentences.size() )
			{
				Sentence sentence = sentences.get( i );
				sentence.setIndex( i );
				// Only the last sentence after sorting sets totalTimespan, as its start plus its
				// span; an empty list leaves it at 0.
				if ( i == sentences.size() - 1 )
				{
					long lastSentenceStart = sentence.getTimestamp();
					long lastSentenceSpan = sentence.getTimespan();
					totalTimespan = ( int ) ( lastSentenceStart + lastSentenceSpan );
				}
				i += 1;
			}
			lyric = new Lyric();
			lyric.setLyricHeader( lyricHeader );
			lyric.setContentType( 1 );
			lyric.setSentences( sentences );
			lyric.setTotalTimespan( totalTimespan );
			if ( lyricHeader != null )
			{
				try
				{
					// Milliseconds per tempo unit: totalDuration 240000 with tempo 120 gives 2000.
					// A tempo of 0 throws ArithmeticException and falls back to 1000.
					lyric.setSingleTempoCost( ( int ) ( lyricHeader.totalDuration / lyricHeader.tempo ) );
				}
				catch ( Throwable e )
				{
					lyric.setSingleTempoCost( 1000 );
				}
			}

		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return null;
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
					e.printStackTrace();
				}
			}
		}
		return lyric;
	}

	/**
	 * parses the lyric header
	 * @param headerString : lyric text
	 * @return LyricHeader instance
	 */
	@Override
	public LyricHeader parseHeader( String headerString )
	{
		LogUtil.v( "devuser", headerString );
		String baiduIdString = LyricUtils.extractTag( headerString, "BaiduMusic:" );
		String title = LyricUtils.extractTag( headerString, "ti:" );
		String artist = LyricUtils.extractTag( headerString, "ar:" );
		String album = LyricUtils.extractTag( headerString, "al:" );
		String by = LyricUtils.extractTag( headerString, "by:" );
		String durationString = LyricUtils.extractTag( headerString, "dur:" );
		String tempoString = LyricUtils.extractTag( headerString, "tempo:" );
		String linesString = LyricUtils.extractTag( headerString, "lines:" );
		String offset = LyricUtils.extractTag( headerString, "offset" );
		LyricHeader header = new LyricHeader();

		header.baiduId = baiduIdString;
		header.title = title;
		header.artist = artist;
		header.album = album;
		header.creator = by;

		try
		{
			// Duration and tempo share one try block, so a malformed duration number also leaves
			// tempo unset. A missing tempo tag makes Long.parseLong throw, and tempo stays 0.
			if ( null != durationString )
			{
				String[] arr = durationString.split( "," );
				if ( arr.length >= 3 )
				{
					header.totalDuration = Integer.parseInt( arr[ 0 ] );
					header.durationHint = Integer.parseInt( arr[ 1 ] );
					header.durationExtra = Integer.parseInt( arr[ 2 ] );
				}
			}
			header.tempo = Long.parseLong( tempoString );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		try
		{
			// If the offset is missing or bad, timeOffset keeps its earlier value (0 on a new
			// instance) and header.offset stays 0.
			timeOffset = Integer.parseInt( offset );
			header.offset = timeOffset;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		try
		{
			header.lineCount = Integer.parseInt( linesString );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return header;
	}
}
