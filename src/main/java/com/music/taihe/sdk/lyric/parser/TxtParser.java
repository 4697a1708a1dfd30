/*
 * Splits plain text into one Sentence per line and each line into Words, with no timing
 * information. parseHeader returns null and parse never sets a header, so the resulting Lyric
 * carries none.
 */
package com.music.taihe.sdk.lyric.parser;

import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.Sentence;
import com.music.taihe.sdk.lyric.bean.Word;
import com.music.taihe.sdk.lyric.util.LyricUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TxtParser extends BaseLyricParser
{

	@Override
	public Lyric parse( LyricHeader lyricHeader, String text )
	{
		Lyric lyric = new Lyric();
		lyric.setContentType( 2 );
		List<Sentence> lines = new ArrayList<Sentence>();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader( new StringReader( text ) );
			String sentenceText = null;
			while ( ( sentenceText = br.readLine() ) != null ) // loop line
			{
				Sentence sentence = new Sentence();
				sentence.setContent( sentenceText );
				List<Word> words = new ArrayList<Word>();
				char[] chars = sentenceText.toCharArray();

				// A character starts a word, and the characters after it are appended while
				// LyricUtils.isWordChar accepts them and they are not spaces. A space therefore
				// never joins the word before it; it starts its own word and takes the word
				// characters that follow, so the space leads the next word. The index is the
				// word's starting position in the line, not a running word count.
				for ( int i = 0; i < chars.length; i++ )
				{
					// loop char
					Word word = new Word();
					word.setIndex( i );
					StringBuilder wordText = new StringBuilder();
					wordText.append( chars[ i ] );
					// loop word
					while ( ( i + 1 < chars.length ) && LyricUtils.isWordChar( chars[ i + 1 ] ) && !Character.isSpace( chars[ i + 1 ] ) )
					{
						wordText.append( chars[ i + 1 ] );
						i++;
					}
					word.setContent( wordText.toString() );
					words.add( word );
				}
				sentence.setWords( words );
				lines.add( sentence );
			}
			br.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			/**
			 * bufferedReader can be null
			 */
			if ( br != null )
			{
				try
				{
					br.close();
				}
				catch ( IOException e1 )
				{
					LogUtil.d( "TxtParser", "close BufferedReader exception" );
				}
			}
		}
		lyric.setSentences( lines );
		return lyric;
	}

	@Override
	public LyricHeader parseHeader( String headerString )
	{
		return null;
	}
}
