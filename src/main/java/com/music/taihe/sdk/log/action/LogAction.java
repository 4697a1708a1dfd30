/*
 * One stats event: its request URL, its action code and whether it may be cached.
 */
package com.music.taihe.sdk.log.action;

/**
 * An event that is reported as one stats request URL and may be cached.
 */
public interface LogAction {
	public String getUrl();
	public String getActionCode();
	public boolean getNeedCache();
}
