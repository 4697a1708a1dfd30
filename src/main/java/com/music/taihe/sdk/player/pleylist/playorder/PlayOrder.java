package com.music.taihe.sdk.player.pleylist.playorder;

/**
 * Implementations return negative values as signals rather than track positions.
 */
public interface PlayOrder {
    int getPrevious(int n, int i);

    int getNext(int n, int i, boolean flag);

    int onSwitch(int n, int i);
}
