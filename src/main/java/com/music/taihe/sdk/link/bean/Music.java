/*
 * Holds one song's metadata and its file list parsed from the server JSON, and turns a chosen file
 * into a playable Song. parse fills the info fields only when songinfo is present, and appends one
 * MusicFile per array entry. getSong then combines these fields with one file.
 */
package com.music.taihe.sdk.link.bean;

import com.music.taihe.sdk.model.Song;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌曲信息和它的文件, 服务器返回的 json:
 * 
 * <pre>
 * {
 *   "error_code": 22000,
 *   "songinfo": {
 *     "song_id": "123",          // 与请求的 songid 相同
 *     "title": "歌名",
 *     "artist": "歌手",
 *     "artist_id": "7",
 *     "album_id": "9",
 *     "album_title": "专辑",
 *     "lrclink": "http://.../123.lrc"
 *   },
 *   "files": [
 *     {
 *       "file_link": "http://.../123.mp3",
 *       "file_size": 3440123,    // 字节
 *       "file_duration": 215,    // 秒
 *       "file_bitrate": 128      // kbps
 *     }
 *   ]
 * }
 * </pre>
 * 
 * 出错时只有 error_code。
 */
public class Music extends BaseObject {

    private String mSongId;
    private String mTitle;
    private String mArtist;
    private String mArtistId;
    private String mAlbumId;
    private String mAlbumTitle;
    private String mLyricLink;

    /**
     * Each parse appends to this list and nothing here clears it, so parsing twice into the same
     * object lists the files twice.
     */
    public List<MusicFile> mMusicFiles = new ArrayList<MusicFile>();

    @Override
    protected void parse(JSONObject json) {
        JSONObject info = json.optJSONObject("songinfo");
        if (info != null) {
            // optString yields an empty string for a missing key, so absent fields become ""
            // rather than null.
            mSongId = info.optString("song_id");
            mTitle = info.optString("title");
            mArtist = info.optString("artist");
            mArtistId = info.optString("artist_id");
            mAlbumId = info.optString("album_id");
            mAlbumTitle = info.optString("album_title");
            mLyricLink = info.optString("lrclink");
        }
        JSONArray files = json.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.optJSONObject(i);
                MusicFile file = new MusicFile();
                file.mFileLink = item.optString("file_link");
                // Missing numbers default to 0; file_size is read as a long so that byte sizes can
                // exceed the int range.
                file.mFileSize = item.optLong("file_size");
                file.mFileDuration = item.optInt("file_duration");
                file.mFileBitrate = item.optInt("file_bitrate");
                mMusicFiles.add(file);
            }
        }
    }

    /**
     * 用这个文件播放的在线歌曲
     */
    public Song getSong(MusicFile file) {
        Song song = new Song();
        // Type 1 marks the song as online, and the same file link goes into both mFileLink and
        // mOnlineUrl.
        song.mAudioType = 1;
        song.mSongId = mSongId;
        song.mSongName = mTitle;
        song.mArtistName = mArtist;
        song.mArtistId = mArtistId;
        song.mAlbumId = mAlbumId;
        song.mAlbumName = mAlbumTitle;
        song.mLyricLink = mLyricLink;
        song.mFileLink = file.mFileLink;
        song.mOnlineUrl = file.mFileLink;
        song.mFileSize = file.mFileSize;
        song.mBitRate = file.mFileBitrate;
        // Seconds to milliseconds, e.g. 215 becomes 215000.
        song.mDuration = file.mFileDuration * 1000; // Song 的时长是毫秒
        return song;
    }
}
