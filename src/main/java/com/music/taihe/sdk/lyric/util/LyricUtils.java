/*
 * Layout and timing helpers for the lyric view. splitSentences wraps each sentence into display
 * rows, and findSentenceIndex and getSentencePercent map a playback position onto those rows.
 * extractTag reads header tags for the parsers, isEncrypted detects the word-timed format, and
 * dpToPx converts view sizes.
 */
package com.music.taihe.sdk.lyric.util;

import android.content.res.Resources;
import android.graphics.Paint;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.LyricSentence;
import com.music.taihe.sdk.lyric.bean.Sentence;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @description 歌词工具类
 */
public class LyricUtils
{
	/**
	 * 逐字（加密）歌词的句头，如 "<l:3,1500>"
	 */
	private static final Pattern ENCRYPTED_LINE = Pattern.compile( "^<l:", Pattern.MULTILINE );

	public static int dpToPx( int dp )
	{
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 2 dp at density 2.75 is 5.5, giving 6.
		return ( int ) ( dp * density + 0.5f );
	}

	/**
	 * 取歌词头标签的值，如 "[ti:Title]" 中 name 为 "ti:"（或 "ti"）时得到 "Title"。
	 * @return 没有该标签时返回 null
	 */
	public static String extractTag( String text, String name )
	{
		if ( text == null )
		{
			return null;
		}
		int start = text.indexOf( "[" + name );
		if ( start == -1 )
		{
			return null;
		}
		// Skips the bracket and the name: "[ti:Hello]" with "ti:" starts at index 4 and yields
		// "Hello", while "offset" on "[offset:500]" yields ":500" until the colon is stripped.
		start += name.length() + 1;
		int end = text.indexOf( ']', start );
		if ( end == -1 )
		{
			return null;
		}
		String value = text.substring( start, end );
		// name 不带冒号时去掉值前面的冒号
		if ( !name.endsWith( ":" ) && value.startsWith( ":" ) )
		{
			value = value.substring( 1 );
		}
		return value.trim();
	}

	/**
	 * 找出 pos 时正在播放的句子，返回它第一行的行号。第一句开始之前为 0，
	 * 两句之间的空档仍算前一句。
	 */
	public static int findSentenceIndex( long pos, Lyric lyric, List<LyricSentence> rows )
	{
		int index = 0;
		if ( lyric == null || rows == null )
		{
			return index;
		}
		for ( LyricSentence row : rows )
		{
			// Rows must be in time order. The loop keeps the last row at or before pos, e.g. rows
			// at 0, 0 and 5000 ms with real indices 0, 0 and 2 give 2 for pos 6000 and 0 for pos
			// 3000.
			if ( row.getTimestamp() > pos )
			{
				break;
			}
			index = row.getRealIndex();
		}
		return index;
	}

	/**
	 * pos 时正在播放的句子已播放的比例，0 到 1；句子没有时长时为 0
	 */
	public static float getSentencePercent( long pos, Lyric lyric, List<LyricSentence> rows )
	{
		if ( lyric == null || rows == null || rows.isEmpty() )
		{
			return 0f;
		}
		// The index is a row position, so this reads the sentence's first row; e.g. start 5000,
		// timespan 4000 and pos 6000 give 0.25.
		LyricSentence sentence = rows.get( findSentenceIndex( pos, lyric, rows ) );
		if ( sentence.getTimespan() <= 0 )
		{
			return 0f;
		}
		float percent = ( float ) ( pos - sentence.getTimestamp() ) / sentence.getTimespan();
		return Math.max( 0f, Math.min( 1f, percent ) );
	}

	/**
	 * 按宽度把每句歌词折成若干行，每行带着整句的时间和整句第一行的行号。
	 * 字母、数字连成的词尽量不拆开。
	 */
	public static List<LyricSentence> splitSentences( Lyric lyric, int width, Paint paint )
	{
		List<LyricSentence> rows = new ArrayList<LyricSentence>();
		if ( lyric == null || lyric.getSentences() == null )
		{
			return rows;
		}
		for ( Sentence sentence : lyric.getSentences() )
		{
			// An empty sentence still yields one empty row, so every sentence owns at least one
			// row that findSentenceIndex can land on.
			String content = sentence.getContent() == null ? "" : sentence.getContent().trim();
			int realIndex = rows.size();
			int start = 0;
			do
			{
				// 每行至少一个字，放得下就继续加字
				int end = start + 1;
				while ( end < content.length() && paint.measureText( content.substring( start, end + 1 ) ) <= width )
				{
					end++;
				}
				if ( end < content.length() )
				{
					// 断点落在词中间时退回到词首
					int wordStart = end;
					// Example: if "hello wo" fits, the break steps back from the r to the w at
					// index 6, so the row is "hello" and the next row starts with "world". A row
					// that is a single long word keeps the hard break.
					while ( wordStart > start && isWordChar( content.charAt( wordStart - 1 ) ) && isWordChar( content.charAt( wordStart ) ) )
					{
						wordStart--;
					}
					if ( wordStart > start )
					{
						end = wordStart;
					}
				}
				end = Math.min( end, content.length() );
				rows.add( new LyricSentence( content.substring( start, end ).trim(), sentence.getTimestamp(), sentence.getTimespan(), realIndex ) );
				start = end;
				// Spaces at the break are skipped so that the next row does not begin with them.
				while ( start < content.length() && Character.isWhitespace( content.charAt( start ) ) )
				{
					start++;
				}
			}
			while ( start < content.length() );
		}
		return rows;
	}

	/**
	 * 是否为逐字（加密）格式的歌词，即含有 "<l:" 开头的句头行
	 */
	public static boolean isEncrypted( String text )
	{
		// MULTILINE lets ^ match at the start of any line, not only the first.
		return text != null && ENCRYPTED_LINE.matcher( text ).find();
	}

	/**
	 * 字母、数字和撇号连成一个词；汉字、假名逐字成词
	 */
	public static boolean isWordChar( char c )
	{
		if ( c == '\'' )
		{
			return true;
		}
		return Character.isLetterOrDigit( c ) && !Character.isIdeographic( c ) && !( c >= 0x3040 && c <= 0x30FF );
	}
}
