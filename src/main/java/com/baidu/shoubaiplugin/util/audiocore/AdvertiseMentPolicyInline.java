package com.baidu.shoubaiplugin.util.audiocore;

/**
 * Public mutable policy state with no logic; every field starts at zero or false.
 */
public class AdvertiseMentPolicyInline {
		public int pMaxTotalTime; //最大允许累积时间，单位毫秒
		public boolean pAdPlayingValid;	//是否在播放广播
		
		public boolean bNeedCalcAdProgress;
			/**
			 * These sums are long while the per-song counters below are int.
			 */
			public long pSingalAdSumSize;//	//总和！！
			public long pMultiAdSumSize;//	累积幅度 总和！！

				public int pSingalSongMaxCount;					//		//t_j 可插入数量
				public int pSingalSongValidCount;				//	//n_j 能播歌数量
				public int pSingalSongValidTime;				//	//最近一首歌有效播放时间。
				public int pSingalSongSumSize;							//		//总耗费
				public int pSingalSongSumLastSize;						//			//一次总耗费
				public int pSingalSongValidSize;				//	//最大允许连续播放
				public boolean pSingalSongMaxCountCalcValid;//	//当次计算有效
				public int pFirstInsertSongNum;//		//第一首歌开始播放第几首插入

				public boolean pFirstInsertSongFinished;//				//第一首歌加载完成之后即为true，之后直接使用pSingalSongMaxCount

				public boolean pSingalSongCalcValid;						//为上一首歌计算完毕之前的值

}
