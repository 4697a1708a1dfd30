/*
 * Plain data holder for a current index, the singal value and two millisecond timer sums.
 */
package com.baidu.shoubaiplugin.util.audiocore;

public class AdvertiseMentInfoReport {
	int curIndex;
	int singal;
	long timerAbsoluteSumMs;
	long timerRelativeSumMs;
}
