/*
 * Picks a parser for a lyric file: detectFormat derives a format code from the path and text, and
 * createParser maps that code to a parser, using TxtParser for code 2 and for any unknown code.
 */
package com.music.taihe.sdk.lyric.parser;

import com.music.taihe.sdk.lyric.util.LyricUtils;

import java.util.regex.Pattern;

/**
 * @description 解析歌词
 */
public class LyricParserFactory
{
	private BaseLyricParser createParser( int type )
	{
		BaseLyricParser parser;
		switch ( type )
		{
		case 0:
			parser = new LrcParser();
			break;
		case 1:
			parser = new QrcParser();
			break;
		case 2:
		default:
			parser = new TxtParser();
			break;
		}

		return parser;
	}

	/**
	 * 获取歌词解析格式类型
	 */
	@SuppressWarnings( "boxing" )
	private static int detectFormat( String path, String content )
	{
		// A brc path yields 1 only if LyricUtils reports the text as encrypted; otherwise it gets
		// 2 without the time tag check.
		if ( path.endsWith( "brc" ) )
		{
			if ( LyricUtils.isEncrypted( content ) )
			{
				return 1;
			}
		}
		else
		{
			String lrcTimeTagRegex = ".*\\[[0-9|\\:|\\.|\\-]*?\\].*";
			if ( Pattern.compile( lrcTimeTagRegex ).matcher( content ).find() )
			{
				return 0;
			}
		}
		return 2;
	}

	public BaseLyricParser getParser( String path, String content )
	{
		return createParser( detectFormat( path, content ) );
	}
}
