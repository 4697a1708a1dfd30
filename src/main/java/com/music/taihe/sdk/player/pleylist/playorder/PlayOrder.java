/*
 * Contract each play mode uses to pick previous and next list indices.
 */
package com.music.taihe.sdk.player.pleylist.playorder;

public interface PlayOrder {
    int getPrevious(int length, int currentPos);

    int getNext(int length, int currentPos, boolean fromUser);

    int onSwitch(int length, int index);
}
