/*
 * Wrapper over Android Log, bound to one tag, that drops messages while logging is off.
 */
package com.baidu.shoubaiplugin.utility;

import android.util.Log;

public class LogHelper {
	

	private static boolean enableLog = true;
	private String	tag = null;
	
	public LogHelper(String tag) {
		this.tag = tag;
	}
	
	/**
	 * enableLog is static, so this call switches logging for every instance.
	 */
	public void enableLog(boolean enable) {
		enableLog = enable;
	}

	public void infoShow(String show) {
		
		if(enableLog) {
			Log.v(this.tag, show);
		}
	}
	
	public void errorShow(String show) {
		
		if(enableLog) {
			Log.e(this.tag, show);
		}
	}
	
	public void warnShow(String show) {
		
		if(enableLog) {
			Log.w(this.tag, show);
		}
	}

	public void debugShow(String show) {
		
		if(enableLog) {
			Log.d(this.tag, show);
		}
	}
}
