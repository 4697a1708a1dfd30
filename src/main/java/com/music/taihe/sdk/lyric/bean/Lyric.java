/*
 * The parsed lyric that parsers return. It holds the header, the content type, the sentences and
 * the timing totals; LyricUtils reads the sentences to lay out rows and to find the current line.
 */
package com.music.taihe.sdk.lyric.bean;

import com.music.taihe.sdk.lyric.parser.BaseLyricParser;

import java.util.List;

/**
 * @description 解析后的歌词
 */
public class Lyric
{
	private BaseLyricParser.LyricHeader mHeader;
	/**
	 * 内容类型：0 LRC，1 QRC（逐字），2 txt（无时间）
	 */
	private int mContentType;
	/**
	 * May be null before setSentences is called; getReadyCost and LyricUtils.splitSentences both
	 * treat null as having no sentences.
	 */
	private List<Sentence> mSentences;
	private int mTotalTimespan;
	private int mSingleTempoCost;

	public BaseLyricParser.LyricHeader getHeader()
	{
		return mHeader;
	}

	public void setLyricHeader( BaseLyricParser.LyricHeader header )
	{
		mHeader = header;
	}

	public int getContentType()
	{
		return mContentType;
	}

	public void setContentType( int contentType )
	{
		mContentType = contentType;
	}

	public List<Sentence> getSentences()
	{
		return mSentences;
	}

	public void setSentences( List<Sentence> sentences )
	{
		mSentences = sentences;
	}

	/**
	 * 歌词总时长（毫秒）：最后一句的结束时间
	 */
	public void setTotalTimespan( int totalTimespan )
	{
		mTotalTimespan = totalTimespan;
	}

	/**
	 * 每拍耗时（毫秒）
	 */
	public void setSingleTempoCost( int singleTempoCost )
	{
		mSingleTempoCost = singleTempoCost;
	}

	/**
	 * 第一句开始前的准备时间（毫秒），即第一句的开始时间；没有句子时为 0
	 */
	public long getReadyCost()
	{
		if ( mSentences == null || mSentences.isEmpty() )
		{
			return 0;
		}
		// E.g. a first sentence at 3200 ms gives a ready cost of 3200.
		return mSentences.get( 0 ).getTimestamp();
	}
}
