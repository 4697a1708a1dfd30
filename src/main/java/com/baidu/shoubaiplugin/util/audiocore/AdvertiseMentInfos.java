/*
 * Holds the ad, anchor and noise-range tables for one media item, with each table's count kept
 * apart from its arrays. normalAnchor rewrites anchor positions and times in place so they no
 * longer count the noise ranges that end before each anchor.
 */
package com.baidu.shoubaiplugin.util.audiocore;

public class AdvertiseMentInfos {
	public int adNums;
	public int[] adId;
	public String[] adurl;
	public int[] adDuration;
	public int anchorNums;
	public int[] anchorPos;
	public int[] anchorTime;
	public int[] anchorNumsOfAd;
	public int noiseNums;
	public int[] noiseStartPos;
	public int[] noiseStartTime;
	public int[] noiseEndPos;
	public int[] noiseEndTime;
	public String mediaUrl;
	public int mediaDuration;
	
	/**
	 * Scans from the last range backward and returns the highest index whose end position is at or
	 * below pos, or -1 if there is none.
	 */
	private int findBypassIndexBefore(int pos) {
		//线性查找
		for(int i=noiseNums-1;i>=0;i--) {
			if(pos>=noiseEndPos[i])
				return i;
			else if(pos>=noiseStartPos[i]&&pos<=noiseEndPos[i]) {
				// inside a bypass range: keep looking at earlier ranges
			}
		}
		return -1;
	}
	void normalAnchor() {
		//减去之前bypass
		for(int i=0;i<anchorNums;i++) {
			// The counts must not exceed the array lengths. Example: ranges 10–19 and 30–39 with
			// an anchor at 50 give index 1, so the position drops by 10 + 10 to 30.
			int index = findBypassIndexBefore(anchorPos[i]);
			if(index>=0) {
				for(int j=0;j<=index;j++) {
					anchorPos[i] -= (noiseEndPos[j]-noiseStartPos[j]+1); 
					anchorTime[i] -= (noiseEndTime[j]-noiseStartTime[j]);
				}
			}
		}
	}
}
