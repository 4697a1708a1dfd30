/*
 * Gives neighbouring indices for list-loop playback and wraps past either end of the list; it
 * keeps no state, so reset and onSwitch do nothing.
 */
package com.music.taihe.sdk.player.pleylist.playorder;

/**
 * 列表循环模式播放单曲
 * 播放后自动根据模式获取上一首，下一首
 */
public class LoopOrder implements PlayOrder{
    @Override
    public int getPrevious(int length,int currentPos){
        // An empty list or an out-of-range position yields -1.
        if(length <= 0 || currentPos < 0 || currentPos >= length){
            return -1;
        }
        if(currentPos == 0){
            // Steps back past the start: length 5, position 0 gives 4.
            return length - 1;
        }
        return currentPos - 1;
    }

    @Override
    public int getNext(int length,int currentPos,boolean fromUser){
        if(length <= 0 || currentPos < 0 || currentPos >= length){
            return -1;
        }
        if(currentPos == length - 1){
            return 0;
        }
        return currentPos + 1;
    }



    public void reset(int length) {
        // 列表循环不保存状态
    }

    @Override
    public int onSwitch(int length, int index) {
        return 0;
    }
}
