/*
 * Process-wide manager that reads a local lyric file in a task, picks a parser through
 * LyricParserFactory, and delivers the result first to every registered LyricChangeListener and
 * then to the per-call LyricListener. Listeners stay in the singleton's list until release clears
 * them and drops the instance.
 */
package com.music.taihe.sdk.lyric.parser;

import android.text.TextUtils;

import com.music.taihe.sdk.lyric.LyricChangeListener;
import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.utils.FileUtils;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.task.AsyncTaskManager;
import com.music.taihe.sdk.utils.task.SimpleTask;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * @description 管理歌词
 */
public class LyricParseManager
{
	private static LyricParseManager instance = null;
	private Vector<LyricChangeListener> listeners;

	/**
	 * The singleton is created lazily. After release, the next call builds a fresh instance with
	 * no listeners.
	 */
	public synchronized static LyricParseManager getInstance()
	{
		if ( instance == null )
		{
			instance = new LyricParseManager();
		}
		return instance;
	}

	private LyricParseManager()
	{
		listeners = new Vector<LyricChangeListener>();
	}

	public interface LyricListener
	{
		void onGetLyric( Lyric lyric );
	}

	/**
	 * 读取本地歌词文件的文本。
	 * @param path
	 *            文件路径
	 * @return 返回歌词文本
	 */
	private String readFileText( String path )
	{
		String text = null;
		// Returns null for an empty path, a missing file, or a path ending in "brc". As a result,
		// parseLyricFile never parses such files.
		if ( TextUtils.isEmpty( path ) || !new File( path ).exists() || path.endsWith( "brc" ) )
		{
			return text;
		}

		// The whole file is read into memory and then decoded with the charset FileUtils reports
		// for the path. A read failure is swallowed and leaves text null, which the caller treats
		// the same as a missing file.
		try
		{
			byte[] bytes = FileUtils.readFileToBytes( new File( path ) );
			if ( null != bytes )
			{
				String charset = FileUtils.getFileCharset( path );
				text = new String( bytes, charset );
			}
		}
		catch ( IOException e )
		{
		}
		return text;
	}

	private void notifyListeners( Lyric lyric )
	{
		for ( LyricChangeListener listener : listeners )
		{
			listener.onLyricChanged( lyric );
		}
	}

	public void addListener( LyricChangeListener listener )
	{
		listeners.add( listener );
	}

	public void parseLyricFile( final String path, final LyricListener listener )
	{
		SimpleTask task = new SimpleTask()
		{
			// A field of the task, so the lyric parsed in doInBackground reaches onPostExecute; it
			// stays null when the text is null or empty.
			Lyric lyric = null;

			@Override
			protected void doInBackground()
			{
				LyricParserFactory factory = new LyricParserFactory();
				String text = readFileText( path );

				if ( !StringUtils.isEmpty( text ) )
				{
					// The parser is chosen from both the path and the text, and loadLyric receives
					// that same text.
					lyric = factory.getParser( path, text ).loadLyric( text );
				}
			}

			@Override
			protected void onPostExecute()
			{
				// Listeners are notified even when the lyric is null, which happens when the text
				// was missing or empty.
				notifyListeners( lyric );
				if ( listener != null )
				{
					listener.onGetLyric( lyric );
				}
			}

		};
		// Returns at once; listeners hear about the lyric only when onPostExecute runs.
		AsyncTaskManager.doNet( task, new Void[] {} );
	}

	public void release()
	{
		// Clears the listeners of the current singleton, whichever instance this is called on,
		// then drops it so that getInstance builds a new one.
		if ( instance != null && instance.listeners != null )
		{
			instance.listeners.clear();
		}
		instance = null;
	}
}
