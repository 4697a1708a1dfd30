/*
 * A list of lyric lines that merges consecutive duplicates: adding a line whose content equals the
 * previous line drops the earlier entry and moves its timeTag onto the new line.
 */
package com.music.taihe.sdk.lyric.parser;

import java.util.ArrayList;

class LyricList extends ArrayList<BaseLyricParser.LyricLine>
{
	private static final long serialVersionUID = -5126326719811030512L;

	private BaseLyricParser.LyricLine mLastLine;

	@Override
	public boolean add( BaseLyricParser.LyricLine line )
	{
		if ( mLastLine != null && line != null && line.content != null && line.content.equals( mLastLine.content ) )
		{
			line.timeTag = this.remove( this.size() - 1 ).timeTag;
		}
		mLastLine = line;
		return super.add( line );
	}
}
