package com.music.taihe.sdk.log.action;

/**
 * An event that is reported as one stats request URL and may be cached.
 */
public interface LoggableAction {
	public String getUrl();
	public String getActionCode();
	public boolean getNeedCache();
}
