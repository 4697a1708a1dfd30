/*
 * Picks indices at random without repeats until every track has been drawn, and keeps a stack of
 * visited positions so getPrevious can step back. getNext records the current position, then draws
 * from the pool in shuffled, whose first remaining slots are still undrawn. onSwitch parks a
 * manually chosen index in pendingIndex and pushes it to history on the next switch.
 */
package com.music.taihe.sdk.player.pleylist.playorder;

import java.util.Random;
import java.util.Stack;

/**
 * 随机播放单曲
 * 播放后自动根据模式获取上一首，下一首
 */
public class ShuffleOrder implements PlayOrder{
    private Random random = new Random();
    private Stack<Integer> history = null;
    private int[] shuffled;
    private int remaining;
    private int pendingIndex = -1;
    private int currentIndex = -1;
    /**
     * Position that last called getNext; a repeat request from it reuses currentIndex instead of
     * drawing again.
     */
    private int lastRequested = -1;



    // Picks a not yet drawn index; the pool is refilled once it is exhausted
    private int drawRandom(int length) {
        int value = 0;
        if (length <= 0) {
            return -1;
        } else {
            if (this.shuffled == null || this.shuffled.length != length || this.remaining <= 0) {
                // A refill pre-draws one index into currentIndex, which is this draw; history is
                // cleared only for a list of another length.
                this.reset(length);
                return this.currentIndex;
            }
            // Partial Fisher–Yates step: with shuffled [0,1,2], remaining 3 and nextInt returning
            // 1, value 1 is swapped to the end, giving [0,2,1] and remaining 2.
            int position = this.remaining > 0?this.random.nextInt(this.remaining):0;
            int lastPosition = this.remaining - 1;
            if(lastPosition >= 0 && position >= 0) {
                value = this.shuffled[position];
                this.shuffled[position] = this.shuffled[lastPosition];
                this.shuffled[lastPosition] = value;
                --this.remaining;
            }
        }
        return value;
    }

    @Override
    public int getPrevious(int length, int currentPosition) {
        if(this.history != null && this.history.size() != 0) {
            this.pendingIndex = -1;
            // Drops the current position if it is on top, so the pop below returns the one before
            // it: history [3,5] at position 5 gives 3.
            if(this.history.lastElement() == currentPosition) {
                this.history.pop();
            }
            return this.history.size() > 0?this.history.pop():0;
        } else {
            return 0;
        }
    }

    @Override
    public int getNext(int length, int currentPosition, boolean fromUser) {
        if(this.history == null) {
            this.history = new Stack<Integer>();
        }
        if(this.history.size() <= 0 || this.history.lastElement() != currentPosition) {
            this.history.push(currentPosition);
        }
        // A second request from the same position gets the earlier pick, so repeated calls do not
        // use up the pool.
        if(this.lastRequested == currentPosition && this.currentIndex != currentPosition) {
            return this.currentIndex;
        }else{
            currentIndex = drawRandom(length);
            lastRequested = currentPosition;
            return currentIndex;
        }
    }

    public void reset(int length) {
        if(this.history != null) {
            if (this.shuffled != null && this.shuffled.length != length) {
                this.history.clear();
            }
        } else {
            this.history = new Stack<Integer>();
        }

        this.remaining = length;
        this.shuffled = new int[length];

        for(int i = 0; i < length; ++i) {
            this.shuffled[i] = i;
        }

        this.lastRequested = 0;
        this.currentIndex = this.drawRandom(length);
    }

    @Override
    public int onSwitch(int length, int index) {
        if (pendingIndex != -1){
            if(history == null){
                history = new Stack<Integer>();
            }
            // A switch to the index already on top is refused with -1, and pendingIndex keeps its
            // old value.
            if(history.size() > 0 && history.lastElement() == index){
                return -1;
            }
            history.push(pendingIndex);
            pendingIndex = -1;
        }
        pendingIndex = index;
        return 0;
    }
}
