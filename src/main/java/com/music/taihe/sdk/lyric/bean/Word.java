/*
 * Mutable holder for one word of a lyric, with its own index, start time, duration and score norm.
 * All of these are set through setters, and words are grouped into a Sentence by setWords.
 */
package com.music.taihe.sdk.lyric.bean;

/**
 * @description 歌词中的一个字（词）
 */
public class Word
{
	private int mIndex;
	private String mContent;
	private long mTimestamp;
	private int mTimespan;
	private int mScoreNorm;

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

	/**
	 * 打分基准
	 */
	public void setScoreNorm( int scoreNorm )
	{
		mScoreNorm = scoreNorm;
	}
}
