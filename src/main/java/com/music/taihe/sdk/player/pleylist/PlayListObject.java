/*
 * Serializable snapshot of a queue: the current position plus a song list, which keeps its empty
 * default list when null is passed in. getAvailableSongList builds a filtered copy while holding
 * the list's lock, and toString joins the song names after the position.
 */
package com.music.taihe.sdk.player.pleylist;

import com.music.taihe.sdk.model.Song;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class PlayListObject implements Serializable{
	public int position;
	public ArrayList<Song> list = new ArrayList<Song>(0);
	public PlayListObject(int position, ArrayList<Song> list)
	{
		this.position = position;
		if (list!=null)
		{
			this.list = list;
		}
	}

	public ArrayList<Song> getAvailableSongList() {
		ArrayList<Song> availableList = new ArrayList<Song>();
		synchronized (list) {
			for (Song song : list) {
				// Local songs are kept only if their file still exists on disk; online songs are
				// always kept.
				if (song.isLocalSong()) {
					File file = new File(song.mFilePath);
					if (file.exists()) {
						availableList.add(song);
					}
				} else {
					availableList.add(song);
				}
			}
		}
		return availableList;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("position: ").append(position);
		if (list!=null && !list.isEmpty())
		{
			for (Song song : list) {
				sb.append("songname: ").append(song.mSongName).append(";");
			}
		}
		else
		{
			return "list is empty";
		}
		return sb.toString();
	}
}
