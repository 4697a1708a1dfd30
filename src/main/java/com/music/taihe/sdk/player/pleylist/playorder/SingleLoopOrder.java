/*
 * Repeats the current track on automatic advance, while a user-requested next and every previous
 * step move through the list with wraparound.
 */
package com.music.taihe.sdk.player.pleylist.playorder;

/*单曲循环*/
public class SingleLoopOrder implements PlayOrder {
	@Override
	public int getPrevious(int length,int currentPos) {

		// Invalid input yields -1.
		if(length <= 0 || currentPos < 0 || currentPos >= length){
			return -1;
		}
		if(currentPos == 0){
			return length - 1;
		}
		return currentPos - 1;
	}

	@Override
	public int getNext(int length,int currentPos,boolean fromUser) {
		if(fromUser){
			return wrapNext(length,currentPos);
		}else{
			// An automatic advance returns the same position, so the track repeats.
			return trapNext(length,currentPos);
		}
	}

	private int trapNext(int length ,int currentPos){
		if(length <= 0 || currentPos < 0 || currentPos >= length){
			return -1;
		}
		return currentPos;
	}

	public int wrapNext(int length,int currentPos){

		if(length <= 0 || currentPos < 0 || currentPos >= length){
			return -1;
		}
		if(currentPos == length - 1){
			// Wraps forward: length 5, position 4 gives 0.
			return 0;
		}
		return currentPos + 1;
	}


	@Override
	public int onSwitch(int length, int index) {
		return 0;
	}
}
