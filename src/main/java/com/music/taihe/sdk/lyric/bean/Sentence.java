/*
 * Mutable holder for one lyric sentence, filled by a parser through its setters. LrcParser sets
 * the index, content, start and timespan, but never the words.
 */
package com.music.taihe.sdk.lyric.bean;

import java.util.List;

/**
 * @description 一句歌词
 */
public class Sentence
{
	private int mIndex;
	private String mContent;
	private long mTimestamp;
	private int mTimespan;
	/**
	 * Per-word timing; set only by callers of setWords and null otherwise.
	 */
	private List<Word> mWords;

	public void setIndex( int index )
	{
		mIndex = index;
	}

	public String getContent()
	{
		return mContent;
	}

	public void setContent( String content )
	{
		mContent = content;
	}

	/**
	 * 开始时间（毫秒）
	 */
	public long getTimestamp()
	{
		return mTimestamp;
	}

	public void setTimestamp( long timestamp )
	{
		mTimestamp = timestamp;
	}

	/**
	 * 持续时间（毫秒）
	 */
	public int getTimespan()
	{
		return mTimespan;
	}

	public void setTimespan( int timespan )
	{
		mTimespan = timespan;
	}

	public void setWords( List<Word> words )
	{
		mWords = words;
	}
}
