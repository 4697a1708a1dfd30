package com.music.taihe.sdk.lyric.parser;

import java.util.ArrayList;

class LyricList extends ArrayList<BaseLyricParser.LyricLine>
{
	private static final long serialVersionUID = -5126326719811030512L;

	private BaseLyricParser.LyricLine mLastLine;

	@Override
	public boolean add( BaseLyricParser.LyricLine object )
	{
		// A line whose content equals the previous line's content replaces that last entry and
		// inherits its time tag, so repeated lines collapse into one.
		if ( mLastLine != null && object != null && object.content != null && object.content.equals( mLastLine.content ) )
		{
			object.timeTag = this.remove( this.size() - 1 ).timeTag;
		}
		mLastLine = object;
		return super.add( object );
	}
}
