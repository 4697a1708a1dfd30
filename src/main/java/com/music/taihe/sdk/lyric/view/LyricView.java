/*
 * Declares what a lyric display must support: an abstract Android View whose subclasses accept
 * settings for the pause time after dragging lyrics, row height, placeholder text when there are
 * no lyrics, highlighted and normal text size and colour, and left and right padding for centred
 * lines.
 */
package com.music.taihe.sdk.lyric.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 歌词视图 (继承View)
 */
public abstract class LyricView extends View {

    /**
     * Each of the three constructors only forwards to the matching View constructor, so subclasses
     * keep the standard paths for creation from code, from XML inflation and with a default style
     * attribute.
     */
    public LyricView(Context context) {
        super(context);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LyricView(Context context, AttributeSet attrs,
                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 拖动歌词停留时间
     *
     * @param time
     */
    public abstract void setDragStopTime(int time);


    /**
     * 设置行高
     *
     * @param height
     */
    public abstract void setmRowHeight(int height);

    /**
     * 无歌词时的省略号
     *
     * @param text
     */
    public abstract void setEmptyLyric(String text);

    /**
     * 设置歌词字体大小：高亮
     *
     * @param size
     */
    public abstract void setmCurrentTextSize(int size);

    /**
     * 设置歌词颜色：高亮
     *
     * @param color
     */
    public abstract void setmCurrentTextColor(int color);

    /**
     * 设置歌词字体大小：普通
     *
     * @param size
     */
    public abstract void setmNormalTextSize(int size);

    /**
     * 设置歌词颜色：普通
     *
     * @param color
     */
    public abstract void setmNormalTextColor(int color);

    /**
     * 设置歌词居中展示左右空边距值
     *
     * @param padding
     */
    public abstract void setmPaddingLeftRight(int padding);

}
