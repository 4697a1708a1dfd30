/*
 * One display row built by LyricUtils.splitSentences and unchanged afterwards. All rows of one
 * sentence share its timestamp, timespan and real index, which findSentenceIndex and
 * getSentencePercent read.
 */
package com.music.taihe.sdk.lyric.bean;

/**
 * @description 歌词视图中绘制的一行。一句歌词按视图宽度折行后可能占多行，
 *              每行都带着整句的时间，realIndex 为该句第一行的行号。
 */
public class LyricSentence
{
	private String mContent;
	private long mTimestamp;
	private int mTimespan;
	/**
	 * An index into the row list, not into the sentence list.
	 */
	private int mRealIndex;

	public LyricSentence( String content, long timestamp, int timespan, int realIndex )
	{
		mContent = content;
		mTimestamp = timestamp;
		mTimespan = timespan;
		mRealIndex = realIndex;
	}

	public String getContent()
	{
		return mContent;
	}

	/**
	 * 所属句子的开始时间（毫秒）
	 */
	public long getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * 所属句子的持续时间（毫秒）
	 */
	public int getTimespan()
	{
		return mTimespan;
	}

	/**
	 * 所属句子第一行的行号
	 */
	public int getRealIndex()
	{
		return mRealIndex;
	}
}
