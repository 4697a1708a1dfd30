/*
 * A scrolling lyric view that splits a Lyric into rows that fit the view width and draws them
 * around the sentence at the current playback time. onChange and refreshInternal receive playback
 * positions and work out the current index. They then move the scroll offset through a Scroller,
 * or jump it when fast move is armed. While the user drags, the row under the scroll offset drives
 * the slide button's time. Releasing schedules a return to the play position after dragStopTime
 * and stores mSeekPos for seek(true). Lyrics with content type 2 are laid out from the top instead
 * of centred, and their drags never show the slide button or schedule the return.
 */
package com.music.taihe.sdk.lyric.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.music.taihe.sdk.lyric.LyricChangeListener;
import com.music.taihe.sdk.lyric.util.LyricUtils;
import com.music.taihe.sdk.lyric.bean.Lyric;
import com.music.taihe.sdk.lyric.bean.LyricSentence;
import com.music.taihe.sdk.utils.UiThreadHandler;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.util.List;

/**
 * Receives new lyric data as a LyricChangeListener through onLyricChanged, and playback positions
 * through onChange.
 */
public class ActualLyricView extends LyricView implements LyricChangeListener {
    private static final String TAG = "LyricViewNew";
    /**
     * Lower bound for mRefreshDelay and the value reset() and initPaint restore.
     */
    private static final int DEFAULT_REFRESH_TIME = 500;
    private static final int DURATION_FOR_ACTION_UP = 400;//用户手指抬起后，scroll到seek位置的时间
    private static final int DURATION_FOR_LRC_SCROLL = 1500;//正常播放下的歌词滚动时间
    private static final int DURATION_FOR_SLIDE_PLAY = 3000;//拖动停止后回到播放位置前的等待时间

    /**
     * Static, so every instance reads and writes the same value. initPaint resets it on each
     * construction, and refreshInternal sets it to the time left in the current sentence.
     */
    public static int mRefreshDelay = 500;
    public static final int PADDING_LR = 80;
    /**
     * Holds mCurrentIndex as it was before the last refreshInternal update, so shouldScroll can
     * tell whether the row changed.
     */
    private int mLastSentenceIndex = -1;
    private int mSeekPos = 0;//歌词seek到的时间戳
    private int mCurrentIndex = 0;//播放位置歌词的index
    private int mRenderBaseIndex = 0;//正在显示的歌词的index，区别与CurrentIndex，因为后者在项目播放的时候是被更新了，但是未必正在得显示
    /**
     * Set once a move passes the touch slop and cleared in onDragStop. While true, refreshInternal
     * leaves the indexes alone, and computeScroll does not apply the Scroller.
     */
    private boolean mIsDraging = false;
    /**
     * Recomputed on every onDraw from mDragSeekEnabled, or set to false when there are no
     * sentences. A value set elsewhere only lasts until the next frame.
     */
    private boolean mDragable = true;
    private boolean mDragSeekEnabled = true;//调用方是否允许拖动seek
    private boolean mVerbatim = true;
    private float mCurrentPercent = 0;
    private int mMinDistance = 0;//可以被认为是滑动的最小位移距离

    /**
     * When true, the next refreshInternal jumps straight to the current row instead of animating,
     * then clears the flag. setFastMove re-arms it.
     */
    private boolean isFastMove = true;
    /**
     * When false, seek(false) still finds the play-position index but does not scroll, refresh or
     * report onDragComplete.
     */
    private boolean isAutoScroll = true;

    private Paint mNormalPaint;
    private Paint mCurrentPaint;
    private Paint mCurrentLiterPaint;
    private Paint mTimeLinePaint;//时间线的paint
    private Paint mTimeLineTextPaint;//时间线text的paint
    private Scroller mScroller;
    private float mDragPointLastY;
    private float mDragPointFirstY;

    private int mShadowColor = Color.parseColor("#ffffffff");
    private int mNormalTextColor = Color.parseColor("#ff666666");
    private int mCurrentTextColor = Color.parseColor("#ff3c76ff");
    private int mCurrentLiterColor = Color.parseColor("#ffffffff");
    private int mTimelineColor = Color.parseColor("#ffffffff");

    private float mNormalTextSize;
    private float mCurrentTextSize;
    /**
     * Pixel height of every row. It divides both the view height and the scroll offset, so it must
     * not be zero.
     */
    private int mRowHeight;
    private List<LyricSentence> mLyricSentences;
    private LyricSentence mCurrentSentence;
    /**
     * Last playback time in ms. After refreshInternal it includes the header offset and the 500 ms
     * lead. seek(long) and seek(false) store it unadjusted.
     */
    private long mPos;
    private Lyric mLyricData;
    private LyricDragEventListener mDragEventListener;
    LyricUtils helper = new LyricUtils();

    private LyricSlideButtonController mSlideButtonController;
    private final int DEFAULT_DRAG_STOP_TIME = 3000;
    /**
     * Delay in ms between releasing a drag and mReturnToPlayRunnable bringing the view back to the
     * play position.
     */
    private int dragStopTime = DEFAULT_DRAG_STOP_TIME;
    private String emptyLyric = "暂时不支持该歌词显示";

    private float mDragPointFirstX;
    private boolean mIsClicked = false;
    private int mPaddingLeftRight;
    /**
     * True from onDragStop until seek runs. It forces shouldScroll to true so the row chosen by
     * the drag is scrolled into place.
     */
    private boolean isWait = false;

    public ActualLyricView(Context context) {
        super(context);
        initPaint();
    }

    public ActualLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ActualLyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Centres the placeholder text. For a 1080 px view and 300 px of text, x is (1080 - 300) / 2 =
     * 390, and the baseline sits at half the height.
     */
    private void drawEmptyLyricView(Canvas canvas) {
        int strLength = (int) mNormalPaint.measureText(emptyLyric);
        int startX = getViewWidth() - strLength;
        int startY = getHeight() ;

        canvas.drawText(emptyLyric, startX / 2, startY / 2, mNormalPaint);

    }

    private void drawLyric(Canvas canvas) {

        if (mLyricSentences != null) {
            int startIndex;//本次绘制的第一行索引号
            int endIndex;//本次绘制的最后一行索引号
            int y;
            // Number of whole rows that fit. A zero mRowHeight would throw here.
            int rowCount = getHeight() / mRowHeight;
            //txt歌词
            if (isTxtLyric()) {
                // Starts at the render row but no later than size - rowCount, so the last page
                // stays full. With 20 sentences, 8 rows and base 15, the start is 12 and the end
                // is min(23, 19) = 19.
                startIndex = Math.max(Math.min(mRenderBaseIndex, mLyricSentences.size() - rowCount), 0);
                endIndex = Math.min(rowCount + mRenderBaseIndex, mLyricSentences.size() - 1);
                y = startIndex * mRowHeight + mRowHeight / 2;
            } else { //非txt歌词
                // Row i is drawn at i * mRowHeight + height / 2 in content coordinates. With
                // scrollY at base * mRowHeight, the base row lands at mid-view. For example, 100
                // px rows, an 800 px view and base 10 give rows 7 to 13, starting at y = 1150.
                startIndex = Math.max(mRenderBaseIndex - (rowCount - 1) / 2, 0);
                endIndex = Math.min(mRenderBaseIndex + (rowCount - 1) / 2, mLyricSentences.size() - 1);
                y = startIndex * mRowHeight + getHeight() / 2 + mRowHeight / 2;
            }

            // With a controller present, every frame takes the player's live position, so the
            // highlight moves even when refreshInternal is not called. The header offset and the
            // 500 ms lead are added as refreshInternal adds them.
            if (mSlideButtonController != null) {//有滑动button时取播放器实时位置
                mPos = mSlideButtonController.getPlayingPosition() + (mLyricData.getHeader() != null ? mLyricData.getHeader().offset + 500 : 0);
            }
            // The highlighted row is looked up at mPos, which already holds the header offset and
            // the 500 ms lead, the same time that picked the centred row.
            int currentIndex = LyricUtils.findSentenceIndex(mPos, mLyricData, mLyricSentences);
            LogUtil.d(this, "draw start  " + y + "," + startIndex * mRowHeight + ",screenh=" + getHeight());
            // A null sentence is skipped, but y still advances so the rows after it keep their
            // positions.
            for (int i = startIndex; i <= endIndex; i++) {
                LyricSentence sentence = mLyricSentences.get(i);
                if (sentence != null) {
                    drawSentence(canvas, sentence, currentIndex, y);
                }
                y += mRowHeight;
            }
            LogUtil.d(this, "draw stop " + y);
        }
    }

    /**
     * Highlights by comparing the sentence's getRealIndex, not its position in the list, with the
     * index findSentenceIndex returned.
     */
    private void drawSentence(Canvas canvas, LyricSentence sentence, int currentIndex, int y) {
        if (currentIndex == sentence.getRealIndex()) {//绘制正在播放的歌词
            mCurrentPaint.measureText(sentence.getContent());
            int startX = getSentenceX(sentence, mCurrentPaint);
            canvas.drawText(sentence.getContent(), startX, y, mCurrentPaint);
            LogUtil.d(this, "draw current" + sentence.getContent() + ",y=" + y);
        } else {
            Paint paint = mNormalPaint;
            if (isTxtLyric()) {//txt歌词用高亮高一点的画笔
                paint = mCurrentPaint;
            }
            int startX = getSentenceX(sentence, paint);
            canvas.drawText(sentence.getContent(), startX, y, paint);
            LogUtil.d(this, "draw " + sentence.getContent() + ",y=" + y);
        }
    }

    /**
     * 格式化时间
     */
    private String formatTime(long pos) {
        int second = (int) ((pos / 1000) % 60);
        int minute = (int) ((pos / 1000) / 60);
        StringBuilder sb = new StringBuilder();

        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute);

        sb.append(":");

        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    private int getCurrentY(int rowCount) {
        // Returns half the view height whatever rowCount is.
        return getHeight() >> 1;
    }

    private float getFontHeight(Paint paint) {
        // Uses the advance width of "H" from measureText, not a vertical font metric.
        return paint.measureText("H");
    }

    private int getViewWidth() {
        return super.getWidth();
    }

    /**
     * 获取当前滚动时间
     */
    private String getScrollTime() {
        int index = getCurrentIndex(false);
        if (mLyricSentences != null && index >= 0 && index < mLyricSentences.size()) {
            LyricSentence sentence = mLyricSentences.get(index);
            return formatTime(sentence.getTimestamp());
        }
        return "00:00";
    }

    private int getSentenceX(LyricSentence sentence, Paint paint) {
        float indent = paint.measureText(sentence.getContent());
        // Centres horizontally. Text wider than the view gives a negative x and is clipped on both
        // sides.
        return (int) ((getViewWidth() - indent) / 2);
    }


    private void initPaint() {

        mRefreshDelay = DEFAULT_REFRESH_TIME;
        // Sizes are converted from dp here, while the public size setters take values already in
        // pixels.
        mNormalTextSize = LyricUtils.dpToPx(15);
        mCurrentTextSize = LyricUtils.dpToPx(20);
        mRowHeight = LyricUtils.dpToPx(36);
        mPaddingLeftRight = LyricUtils.dpToPx(PADDING_LR);

        mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNormalPaint.setTextSize(mNormalTextSize);
        mNormalPaint.setColor(mNormalTextColor);
        mNormalPaint.setAntiAlias(true);

        mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint.setTextSize(mCurrentTextSize);
        mCurrentPaint.setColor(mCurrentTextColor);
        mCurrentPaint.setAntiAlias(true);

        // Copies mCurrentPaint so its text size and flags match, then changes only the colour.
        mCurrentLiterPaint = new Paint(mCurrentPaint);
        mCurrentLiterPaint.setColor(mCurrentLiterColor);

        mTimeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLinePaint.setColor(mTimelineColor);
        mTimeLinePaint.setStrokeWidth(2);

        mTimeLineTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLineTextPaint.setColor(getResources().getColor(android.R.color.holo_blue_bright));
        mTimeLineTextPaint.setTextSize(mNormalTextSize);

        mScroller = new Scroller(getContext());
        // Platform touch slop in pixels. Moves within it count as a tap, and moves beyond it
        // vertically start a drag.
        mMinDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean isDragable() {
        return mDragable;
    }

    // 拖动事件
    private void onDragEvent(MotionEvent evt) {
        if (!mIsDraging) {
            return;
        }
        try {
            // Scrolls by the opposite of the finger's movement since the last event, so dragging
            // down lowers scrollY and shows earlier rows.
            int deltaY = (int) (evt.getRawY() - mDragPointLastY);
            mDragPointLastY = evt.getRawY();
            scrollBy(0, -deltaY);
            // getCurrentIndex(true) reads the row under the scroll offset while dragging, so
            // drawLyric re-centres on what the finger has reached.
            mRenderBaseIndex = getCurrentIndex(true);
            if (mSlideButtonController != null)
                mSlideButtonController.setScrollTime(getScrollTime());
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void onDragStart() {
        // Cancels any pending return to the play position, and stops a running animation so
        // computeScroll does not fight the finger.
        removeCallbacks(mReturnToPlayRunnable);
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        if (mDragEventListener != null) {
            mDragEventListener.onDragStart();
        }

        // 内容类型2为txt歌词
        if (mSlideButtonController != null && mLyricData != null &&
                mLyricData.getContentType() != 2 && isDragable()) {
            mSlideButtonController.showSlideButton(true);
        }
    }

    //手指触摸屏幕后抬起，回调seek事件
    private void onDragStop(MotionEvent evt) {

        // While dragging, this is the row under scrollY, clamped to the list.
        int index = getCurrentIndex(false);
        if (index < 0) {
            index = 0;
        }
        long seekPos = 0;

        if (mLyricSentences != null && mLyricSentences.size() > 0) {
            if (index < mLyricSentences.size()) {
                LyricSentence sentence = mLyricSentences.get(index);
                seekPos = sentence.getTimestamp();
                mCurrentIndex = index;
            } else {
                LyricSentence sentence = mLyricSentences.get(mLyricSentences.size() - 1);
                // A row index past the end seeks to the end of the last sentence.
                seekPos = sentence.getTimestamp() + sentence.getTimespan();
                mCurrentIndex = mLyricSentences.size() - 1;
            }
            if (mIsDraging) {
                // Bounces back when overscrolled. With 30 rows of 100 px, the limit is 3000, or
                // 2200 for type-2 lyrics in an 800 px view, so their last page stays
                // bottom-aligned.
                if (getScrollY() < 0) {
                    smoothScrollTo(0, DURATION_FOR_ACTION_UP);
                } else {
                    int totalY = mLyricSentences.size() * mRowHeight;
                    if (isTxtLyric()) {
                        totalY = totalY - getHeight();
                    }
                    if (getScrollY() > totalY) {
                        smoothScrollTo(Math.max(0, totalY), DURATION_FOR_ACTION_UP);
                    }
                }
            }

            if (seekPos < 0) {
                seekPos = 0;
            }

            // Only stored here. The listener's onSeek receives it later through seek(true).
            mSeekPos = (int) seekPos;
            // Timed lyrics schedule seek(false) after dragStopTime ms to return to the play
            // position. isWait keeps shouldScroll true until then.
            if (mDragEventListener != null && !isTxtLyric()) {
                if (mReturnToPlayRunnable != null) {
                    removeCallbacks(mReturnToPlayRunnable);
                    postDelayed(mReturnToPlayRunnable, dragStopTime);
                    isWait = true;
                }
            }
            // Cleared before onChange so refreshInternal moves the indexes to the chosen position
            // instead of ignoring it.
            mIsDraging = false;

        }
        // Runs even without sentences. refreshInternal then returns straight away, and otherwise
        // adds the header offset and the 500 ms lead to seekPos.
        onChange(seekPos);
    }

    private Runnable mReturnToPlayRunnable = new Runnable() {
        public void run() {
            // Returning from a drag re-reads the play position instead of seeking to the dragged
            // row.
            seek(false);
        }
    };

    private Runnable mGobackRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports -1 only when no drag is active, a listener is set, the lyric is timed and it
            // has sentences.
            if (!mIsDraging && mDragEventListener != null && !isTxtLyric()
                    && mLyricSentences != null && mLyricSentences.size() > 0) {
                mDragEventListener.onDragComplete(-1);
            }
        }
    };

    //歌词滚动的核心逻辑
    private void refreshInternal(Lyric lyric, long pos, boolean fromUser) {

        if (mLyricSentences == null || mLyricSentences.size() == 0) {
            return;
        }
        if (mLyricData != null && mLyricData.getHeader() != null) {
            // Applies the header offset plus a 500 ms lead, so a row is highlighted slightly
            // before its timestamp. Results below zero are clamped just below.
            pos = mLyricData.getHeader().offset + pos + 500;
        }
        if (pos < 0) {
            pos = 0;
        }
        mPos = pos;
        if (!mIsDraging) {
            int index;
            if (isTxtLyric()) {
                // Type-2 lyrics keep their current index instead of following the time.
                index = getCurrentIndex(false);
            } else {
                index = LyricUtils.findSentenceIndex(pos, lyric, mLyricSentences);
            }
            if (index < mLyricSentences.size()) {
                mCurrentSentence = mLyricSentences.get(index);
                // Progress into the sentence only counts when the view already shows that row. A
                // new row starts at 0.
                if (mRenderBaseIndex == index)
                    mCurrentPercent = LyricUtils.getSentencePercent(pos, lyric, mLyricSentences);
                else
                    mCurrentPercent = 0f;
                mLastSentenceIndex = mCurrentIndex;
                mCurrentIndex = mRenderBaseIndex = index;
                // The next refresh is due when the sentence ends, but never sooner than 500 ms.
                // For a 4000 ms sentence at 25 %, that is 3000 ms.
                mRefreshDelay = Math.max(DEFAULT_REFRESH_TIME, (int) (mCurrentSentence.getTimespan() * (1 - mCurrentPercent)));
                if (isFastMove) {
                    // Keeps the sub-row remainder of the current scroll. With 100 px rows, scrollY
                    // 1030 and index 12, the target is 1230.
                    scrollTo(getScrollX(), mCurrentIndex * mRowHeight + getScrollY() % mRowHeight);
                    isFastMove = false;
                } else if (shouldScroll()) {
                    // The animation lasts half the sentence, at most 1500 ms. A 2000 ms sentence
                    // scrolls in 1000 ms.
                    smoothScrollTo(mCurrentIndex * mRowHeight + getScrollY() % mRowHeight, Math.min(DURATION_FOR_LRC_SCROLL, mCurrentSentence.getTimespan() / 2));
                } else {
                    invalidate();
                }
            }
        }

    }

    /**
     * Stops animation, hides the slide button and cancels a pending return, so old state does not
     * act on new lyrics.
     */
    private void reset() {
        mRefreshDelay = DEFAULT_REFRESH_TIME;
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }

        if (mSlideButtonController != null) {
            mSlideButtonController.showSlideButton(false);
        }
        if (mReturnToPlayRunnable != null)
            removeCallbacks(mReturnToPlayRunnable);

    }


    public static void setmRefreshDelay(int mRefreshDelay) {

        ActualLyricView.mRefreshDelay = mRefreshDelay;
    }

    /**
     * 非txt歌词在行变化且未拖动时滚动，等待回到播放位置时也滚动
     */
    private boolean shouldScroll() {
        // Java precedence reads this as (row changed, not dragging and not type 2) or isWait.
        // mLyricData must be non-null here.
        return mCurrentIndex != mLastSentenceIndex && !mIsDraging && mLyricData.getContentType() != 2 || isWait;

    }

    private void smoothScrollTo(int y, int duration) {
        int fy = getScrollY();
        int dy = y - fy;
        // Animates from the current scrollY. The invalidate triggers computeScroll, which applies
        // each step.
        mScroller.startScroll(0, fy, 0, dy, duration);
        invalidate();
    }

    private void updateFontColor() {
        mNormalPaint.setColor(mNormalTextColor);
        mCurrentPaint.setColor(mCurrentTextColor);
        mCurrentLiterPaint.setColor(mCurrentLiterColor);
        mTimeLinePaint.setColor(mTimelineColor);

    }

    @Override
    public void computeScroll() {
        // While dragging, the Scroller position is not applied but frames keep being requested, so
        // the finger's scroll wins.
        if (mScroller.isFinished()) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            int oldY = getScrollY();
            int y = mScroller.getCurrY();
            if (oldY != y && !mIsDraging) {
                scrollTo(getScrollX(), y);
            }
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        // Clearing clickable on every event keeps the base View's onTouchEvent from handling taps
        // itself. Clicks only come from the explicit performClick after a tap.
        setClickable(false);

        return super.dispatchTouchEvent(event);
    }

    public void enableDragSeek(boolean enable) {
        // mDragSeekEnabled is what lasts, since onDraw recomputes mDragable from it on every
        // frame.
        mDragable = mDragSeekEnabled = enable;
    }

    /**
     * 获取当前行
     *
     * @param isRenderIndex 是否自动渲染出来的行号
     */
    public int getCurrentIndex(boolean isRenderIndex) {
        // Returns 0 when there are no sentences. While dragging it returns the row under scrollY,
        // for example scrollY 1250 with 100 px rows gives 12, clamped to [0, size - 1].
        int index = 0;

        if (mLyricSentences != null) {
            if (mIsDraging) {
                index = getScrollY() / mRowHeight;
                if (index < 0) {
                    index = 0;
                }
                if (mLyricSentences != null && index >= mLyricSentences.size()) {
                    index = mLyricSentences.size() - 1;
                }
            } else if (isRenderIndex) {
                index = mRenderBaseIndex;
            } else {
                index = mCurrentIndex;
            }
        }
        return index;
    }

    public Lyric getLyricData() {
        return mLyricData;
    }

    public List<LyricSentence> getLyricSentences() {
        return mLyricSentences;
    }

    /**
     * 获取调整耗时
     */
    public long getReadyCost() {
        if (mLyricData != null) {
            return mLyricData.getReadyCost();
        }
        return 0;
    }


    //歌词类型非常重要，centerY的不同会影响到基本所有功能
    public boolean isTxtLyric() {
        // False when no lyric is set. Type 2 switches drawLyric to top-aligned layout and turns
        // off timed index lookup and the slide button.
        return mLyricData != null && mLyricData.getContentType() == 2;
    }

    public boolean isWait() {
        return isWait;
    }

    /**
     * Public entry for playback positions in ms. Without lyric data it only logs.
     */
    public void onChange(long pos) {
        if (mLyricData != null) {
            refreshInternal(mLyricData, pos, false);
        } else {
            LogUtil.e(this, "Lyric为空，无法刷新歌词");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLyricSentences != null && mLyricSentences.size() > 0) {
            // mDragable is overwritten on every draw: with sentences it takes the value set by
            // enableDragSeek (true by default), without them it is false.
            mDragable = mDragSeekEnabled;
            drawLyric(canvas);
        } else {
            mDragable = false;
            drawEmptyLyricView(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    //歌词数据变化时重新分行并刷新
    @Override
    public void onLyricChanged(Lyric lyric) {
        // reset() runs for both null and new lyrics, so any pending return or animation is dropped
        // first.
        reset();
        if (lyric == null) {
            if (mLyricSentences != null) {
                mLyricSentences.clear();
                mLyricSentences = null;
            }
            mLyricData = null;
            mCurrentIndex = 0;
            mRenderBaseIndex = 0;
            invalidate();
            // Clearing the lyric returns the scroll to the top, so the empty view is drawn
            // unshifted.
            scrollTo(getScrollX(), 0);
        } else {
            if (mSlideButtonController != null) {
                mSlideButtonController.showSlideButton(false);
            }
            if (mReturnToPlayRunnable != null) {
                removeCallbacks(mReturnToPlayRunnable);
            }
            // Re-sending an equal lyric, as onSizeChanged does, keeps the current scroll. A
            // different one starts from the top.
            if (!lyric.equals(mLyricData)) {
                scrollTo(getScrollX(), 0);
            }
            mLyricData = lyric;
            // Splitting needs the view width, reduced by the side padding and measured with the
            // larger current paint. With no width yet, the list is left as it was until
            // onSizeChanged calls this method again.
            if (getViewWidth() > 0) {
                if (mLyricSentences != null) {
                    mLyricSentences.clear();
                    mLyricSentences = null;
                }
                mLyricSentences = LyricUtils.splitSentences(lyric, getViewWidth() - mPaddingLeftRight, mCurrentPaint);
            }

            // Re-runs the row lookup with the last stored position, so the newly split rows are
            // placed at once.
            refreshInternal(lyric, mPos, true);
        }

    }

    public void onLyricLoadOver(String file) {
        // Ends with the lyric cleared through the same path as a null lyric.
        onLyricChanged(null);
    }

    public void onLyricLoadStart(String file) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a size change, the current lyric is re-split 300 ms later on the UI thread so the
        // rows match the new width.
        UiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLyricChanged(mLyricData);
            }
        }, 300);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        boolean result = false;
        super.onTouchEvent(evt);

        // Events are consumed only while dragging is allowed. Otherwise this returns false.
        if (isDragable()) {
            result = true;

            switch (evt.getAction()) {
                //手指按下
                case MotionEvent.ACTION_DOWN: {
                    float x = evt.getX();
                    float y = evt.getY();
                    // Only a press inside the view can later become a tap or a drag.
                    if (y >= 0 && y <= getHeight() && x >= 0 && x <= getWidth()) {
                        mIsClicked = true;
                    }
                    mDragPointLastY = evt.getRawY();
                    mDragPointFirstY = evt.getRawY();
                    mDragPointFirstX = evt.getRawX();

                    break;
                }
                //手指抬起和取消
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mIsDraging) {
                        onDragStop(evt);
                    } else {
                        if (Math.abs(evt.getRawY() - mDragPointFirstY) <= mMinDistance &&
                                Math.abs(evt.getRawX() - mDragPointFirstX) <= mMinDistance && mIsClicked) {
                            LogUtil.d(this, "zl  doClick!!! ");
                            setClickable(true);
                            performClick();

                        }
                    }
                    mIsClicked = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mIsClicked && !mIsDraging) {
                        // Only vertical movement past the slop starts a drag. Horizontal movement
                        // alone never does.
                        if (Math.abs(evt.getRawY() - mDragPointFirstY) > mMinDistance) {
                            mIsDraging = true;
                            mIsClicked = false;
                            onDragStart();
                        }
                    }

                    if (mIsDraging && isDragable()) {
                        onDragEvent(evt);
                    }
                    // Updated on every move, even before the drag starts, so the first onDragEvent
                    // scrolls only by the movement since the previous event.
                    mDragPointLastY = evt.getRawY();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Stores a raw position without the header offset. seek(false) uses it when no slide button
     * controller is set.
     */
    public void seek(long pos) {
        mPos = pos;
    }

    /**
     * Acts only on timed lyrics, but always clears isWait and returns true.
     */
    public boolean seek(boolean fromOuter) {
        if (!isTxtLyric()) {
            if (mReturnToPlayRunnable != null)
                removeCallbacks(mReturnToPlayRunnable);
            if (fromOuter) {
                // Reports the row and time stored by the last onDragStop. A listener must be set.
                mDragEventListener.onSeek(mCurrentIndex, mSeekPos);
                scrollTo(getScrollX(), mCurrentIndex * mRowHeight + getScrollY() % mRowHeight);
            } else {
                if (mSlideButtonController != null) {
                    // Without a controller, the last stored mPos is used.
                    mPos = mSlideButtonController.getPlayingPosition();
                }
                mCurrentIndex = LyricUtils.findSentenceIndex(mPos, mLyricData, mLyricSentences);
                if (isAutoScroll) {
                    mRenderBaseIndex = mCurrentIndex;
                    scrollTo(getScrollX(), mCurrentIndex * mRowHeight + getScrollY() % mRowHeight);
                    onChange(mPos);
                    // Called directly, so a listener must be set when auto-scroll is on.
                    mDragEventListener.onDragComplete(mCurrentIndex);
                }
            }
            if (mSlideButtonController != null) {
                mSlideButtonController.showSlideButton(false);
            }
        }
        isWait = false;
        return true;
    }

    public void setAutoScroll(boolean isAutoScroll) {
        this.isAutoScroll = isAutoScroll;
    }

    @Override
    public void setDragStopTime(int dragStopTime) {
        this.dragStopTime = dragStopTime;

    }

    @Override
    public void setEmptyLyric(String emptyLyric) {
        // A null or empty text keeps the previous placeholder.
        if (!TextUtils.isEmpty(emptyLyric)) {
            this.emptyLyric = emptyLyric;
        }
    }

    public void setFastMove(boolean isFastMove) {
        this.isFastMove = isFastMove;
    }

    public void setFontColor(int shadowColor, int normalTextColor, int currentTextColor, int currentLiterColor, int timelineColor) {
        this.mShadowColor = shadowColor;
        this.mNormalTextColor = normalTextColor;
        this.mCurrentTextColor = currentTextColor;
        this.mCurrentLiterColor = currentLiterColor;
        this.mTimelineColor = timelineColor;

        updateFontColor();
    }

    //歌词滚动的监听者
    public void setLyricDragEventListener(LyricDragEventListener listener) {
        mDragEventListener = listener;
    }

    //歌词seek的button
    public void setLyricSlideButtonController(LyricSlideButtonController controller) {
        mSlideButtonController = controller;
    }

    public void setVerbatim(boolean verbatim) {
        mVerbatim = verbatim;
    }

    @Override
    public void setmCurrentTextColor(int mCurrentTextColor) {
        this.mCurrentTextColor = mCurrentTextColor;
        mCurrentPaint.setColor(mCurrentTextColor);
    }

    @Override
    public void setmCurrentTextSize(int mCurrentLineFontSize) {
        // The value is used directly as a pixel text size, with no dp conversion.
        mCurrentTextSize = mCurrentLineFontSize;
        mCurrentPaint.setTextSize(mCurrentTextSize);
    }

    @Override
    public void setmNormalTextColor(int mNormalTextColor) {
        this.mNormalTextColor = mNormalTextColor;
        mNormalPaint.setColor(mNormalTextColor);
    }

    @Override
    public void setmNormalTextSize(int mOtherLineFontSize) {
        mNormalTextSize = mOtherLineFontSize;
        mNormalPaint.setTextSize(mNormalTextSize);
    }

    @Override
    public void setmPaddingLeftRight(int mPaddingLeftRight) {
        // Takes effect at the next split in onLyricChanged.
        this.mPaddingLeftRight = mPaddingLeftRight;
    }

    @Override
    public void setmRowHeight(int mRowHeight) {
        // Takes effect at the next draw or scroll computation and must not be zero.
        this.mRowHeight = mRowHeight;
    }

    /***
     * 在歌词拖动时用到的关联控件接口
     */
    public interface LyricSlideButtonController {

        /**
         * Receives the "mm:ss" time of the row under the drag.
         */
        public void setScrollTime(String time);

        public void showSlideButton(boolean visibility);

        /***
         * 得到播放实时位置，如果播放器在的话
         *
         * @return 实时位置
         */
        public long getPlayingPosition();
    }


    //歌词滚动事件的监听者
    public interface LyricDragEventListener {
        /**
         * Called from seek(true) with the row and the time in ms chosen by the last drag.
         */
        void onSeek(int index, int seekPos);

        void onDragStart();

        /**
         * Receives the play-position index from seek(false), or -1 from mGobackRunnable.
         */
        void onDragComplete(int index);
    }
}
