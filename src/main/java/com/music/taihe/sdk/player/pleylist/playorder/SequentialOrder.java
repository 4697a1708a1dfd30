/*
 * Gives neighbouring indices for sequential playback and stops at both ends with distinct negative
 * codes.
 */
package com.music.taihe.sdk.player.pleylist.playorder;

/**
 * 顺序播放单曲
 * 播放后自动根据模式获取上一首，下一首
 */
public class SequentialOrder implements PlayOrder{
    @Override
    public int getPrevious(int length,int currentPos){
        if(length <= 0 || currentPos < 0 || currentPos >= length){
            return -1;
        }
        if(currentPos == 0){
            // -3 marks a step back from the first track, apart from -1 for invalid input.
            return -3;
        }
        return currentPos - 1;
    }

    @Override
    public int getNext(int length,int currentPos,boolean fromUser){
        if(length <= 0 || currentPos < 0 || currentPos >= length){
            return -1;
        }
        if(currentPos == length - 1){
            // At the last track a user request goes to 0, while an automatic advance returns -2.
            return fromUser ? 0 : -2;
        }
        return currentPos + 1;
    }


    @Override
    public int onSwitch(int length, int index) {
        return 0;
    }
}
