/*
 * Download log event: adds the action code "dl", the song uid and the resource type after
 * BaseAction's common parameters. The constructor stores the song id, and getActionParams reads
 * the id and resType when the URL is built.
 */
package com.music.taihe.sdk.log.action;

import com.music.taihe.sdk.log.LogParamUtils;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

public class DownloadAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	// fields that should be included in URL directly
	private static final String DOWNLOAD_ACTION = "dl";

	// params included in URL
	public static final String TAG_SONG_UID = "suid";
	public static final String TAG_RES_TYPE = "resType";

	private String mSongId = "";
	/**
	 * This field is public and defaults to 1. It is read when the parameters are built, so a
	 * change must be made before getUrl is called.
	 */
	public int resType = 1;

	public DownloadAction(String id) {
		super();
		this.mSongId = id;
	}

	private String getSongUid(String uid) {
		// An empty id is sent as "0" so the suid pair always carries a value.
		return LogParamUtils.makeParam(DownloadAction.TAG_SONG_UID, StringUtils.isEmpty(uid) ? "0" : uid);
	}

	public void beginConnect() {
		System.currentTimeMillis();
	}

	public void endConnect(boolean downSuccess) {
		System.currentTimeMillis();
	}

	@Override
	public String getActionCode() {
			return DOWNLOAD_ACTION;
	}

	/**
	 * The pairs go out as action, suid, resType, and the block is logged at debug level before it
	 * is returned.
	 */
	@Override
	public String getActionParams() {
		StringBuilder params = new StringBuilder();
		params.append(getAction()).append("&");
		params.append(getSongUid(mSongId)).append("&");
		params.append(getResType(resType));
		LogUtil.d(DOWNLOAD_ACTION, DOWNLOAD_ACTION + ":" + params.toString());
		return params.toString();
	}

	public String getResType(int resourceType) {
		return LogParamUtils.makeParam(DownloadAction.TAG_RES_TYPE, resourceType);
	}
}
