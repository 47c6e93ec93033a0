/*
 * Shows a finite row of elements inside a HorizontalScrollView, with empty filler panels at both
 * ends so the first and last element can also sit in the centre slot. Raw touches go first to a
 * GestureDetector, whose onFling and onSingleTapUp set isFlinging and pressedReleased. onTouch
 * then reads those flags on release, so a fling or a tap is not also snapped as a drag. A fling is
 * sized with a Scroller used only as a calculator, then extended so that an element edge lands on
 * the centre slot. Drags snap through centerLock, and taps report the element index to the
 * listener.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class CustomHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {


    private LinearLayout childLayout;
    /**
     * Largest fling distance, set in addView from the element count before the fillers are added;
     * 10 elements of 200 px in a 1080 px view give 920.
     */
    private int MAX_SCROLL = 0;
    private int lastPressedX;
    /**
     * Set by onFling, and together with pressedReleased it is cleared on each press; either flag
     * stops the UP case in onTouch from snapping.
     */
    private boolean isFlinging = false;
    private boolean pressedReleased = false;
    private Context context;
    private int maxElementSize;
    private int width;
    private OnElementClickListener elementClickListener;
    private int centeredLeftPoint;
    /**
     * Right edge of the centre slot; with width 1080 and size 200 the slot spans 440 to 640.
     */
    private int centeredRightPoint;
    /**
     * Used only to compute fling end points; nothing here animates it or draws from it.
     */
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private int fillingPanelsWidth;


    /**
     * Only this constructor sets up the detector, the centre slot and the filler width; the XML
     * constructors leave them unset.
     */
    public CustomHorizontalScrollView(Context context,
                                      int maxElementSize, int width, OnElementClickListener onElementClickListener) {
        super(context);
        this.context = context;
        this.maxElementSize = maxElementSize;
        this.width = width;
        this.elementClickListener = onElementClickListener==null?new OnElementClickListener() {
            public void onHorizontalElementClicked(int index) {}
        } : onElementClickListener;

        centeredLeftPoint = width/2-maxElementSize/2;
        centeredRightPoint = width/2 + maxElementSize/2;

        scroller = new Scroller(context, new LinearInterpolator());
        gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);

        // Both operands are the same field, so innerLeft is 0 and each filler is centeredLeftPoint
        // wide; at scroll 0 the first element then starts exactly at the centre slot.
        int innerLeft = (this.maxElementSize-maxElementSize)/2;
        fillingPanelsWidth = centeredLeftPoint - innerLeft;

        setHorizontalScrollBarEnabled(false);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child) {
        super.addView(child);

        // The child must be a LinearLayout that holds only the elements. The fillers are inserted
        // below at index 0 and at the end, so from then on the elements occupy indices 1 to
        // count-2, which is why the loops skip both ends.
        childLayout = (LinearLayout) child;
        // Counted before the fillers go in, and every element is taken to be maxElementSize wide.
        MAX_SCROLL = (childLayout.getChildCount()) * maxElementSize - width;

        //Layoutul pentru partea de "filling"
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(fillingPanelsWidth, maxElementSize);
        LinearLayout frontLayout = new LinearLayout(context);
        frontLayout.setLayoutParams(linearParams);
        LinearLayout backLayout = new LinearLayout(context);
        backLayout.setLayoutParams(linearParams);

        childLayout.addView(frontLayout, 0);
        childLayout.addView(backLayout, childLayout.getChildCount());
    }

    public boolean onTouch(View v, MotionEvent event) {

        // The detector runs first so that its fling and tap callbacks can set the flags the UP
        // case reads.
        if (gestureDetector.onTouchEvent(event)) return true;

        boolean returnValue = false;

        int x = (int) event.getX();


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                pressedReleased = false;

                isFlinging = false;
                lastPressedX = (int) event.getX();

                break;
            }
            case MotionEvent.ACTION_UP: {
                // Only a release that was neither a fling nor a handled tap snaps; a finger that
                // ended left of its start uses the left scan.
                if (!isFlinging && !pressedReleased) {
                    if(lastPressedX > x){
                        centerLock(true);//left
                    }else if(lastPressedX < x){
                        centerLock(false);//right
                    }
                }

                pressedReleased = true;
                // Consuming the release keeps HorizontalScrollView's own up handling, including
                // its built-in fling, from running alongside the one started in onFling.
                returnValue = true;
                break;
            }
            default:
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Scales the velocity down by 1.5 and lets Scroller.fling work out how far that speed would
     * travel, clamped to 1..MAX_SCROLL. Only the size of that distance is used; the direction
     * comes from comparing the two event positions. extendByPoint then adds enough for an element
     * edge to land on the centre slot. Exceptions are caught and ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        isFlinging = true;
        double speedFloat = velocityX;
        float speed = 0;
        try {
            speed = (float) (speedFloat/1.5);

            if(e1.getX()>e2.getX()){
                scroller.fling(0, 0, (int)Math.abs(speed),  0, 1, MAX_SCROLL, 0, 0);
                int extendBy = extendByPoint(scroller.getFinalX(), true);
                this.smoothScrollBy(scroller.getFinalX() + extendBy, 0);
            }else if(e1.getX()<e2.getX()){
                scroller.fling(0, 0, (int)Math.abs(speed),  0, 1, MAX_SCROLL, 0, 0);
                int extendBy = extendByPoint(scroller.getFinalX(), false);
                this.smoothScrollBy(-scroller.getFinalX() - extendBy, 0);
            }
        }catch (Exception ex){}


        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Runs only when the detector sees a tap, before the UP case in onTouch, and setting
     * pressedReleased makes that case skip its snap. A release within 10 px of the press reports
     * the element under the finger.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (!isFlinging && !pressedReleased) {
            int x = (int) e.getX();
            if(x>= lastPressedX -10 && x<= lastPressedX+10){
                int indexOfClicked = indexOfElement(x);
                if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);

            }else if(lastPressedX > x){
                centerLock(true);//left
            }else if(lastPressedX < x){
                centerLock(false);//right
            }
        }

        pressedReleased = true;
        return false;
    }

    /**
     * Works on the scroll position the fling will reach, not the current one. Moving left, it
     * projects scrollX + finalX, finds the first element whose left edge lies at or right of
     * centeredLeftPoint and returns the gap; a left edge projected at 500 with the slot at 440
     * adds 60. Moving right, it projects scrollX - finalX, scans from the last element for the
     * first whose right edge lies at or left of centeredRightPoint and returns that gap. It
     * returns 0 when no element qualifies.
     */
    private int extendByPoint(int currentFinalX, boolean isMovingToLeft){

        int childCount = childLayout.getChildCount();
        int returnValue = 0;

        if(isMovingToLeft){//left
            for (int i = 1; i < childCount-1; i++) {
                LinearLayout innerLinear = (LinearLayout) childLayout.getChildAt(i);
                int absoluteLeft = innerLinear.getLeft() - (this.getScrollX()+currentFinalX);
                if(absoluteLeft>=centeredLeftPoint){
                    returnValue=absoluteLeft-centeredLeftPoint;
                    break;
                }
            }
        }else{//right
            for (int i = childCount-2; i >=1; i--) {
                LinearLayout innerLinear = (LinearLayout) childLayout.getChildAt(i);
                int absoluteRight = innerLinear.getRight() - (this.getScrollX()-currentFinalX);
                if(absoluteRight<=centeredRightPoint){
                    returnValue=centeredRightPoint-absoluteRight;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Snaps after a drag, looking only at elements and skipping the fillers. The nearest element
     * beyond the slot in the drag direction is scrolled so its left edge lands on
     * centeredLeftPoint. Unlike the circular view, the scroll starts at once rather than being
     * posted.
     */
    private void centerLock(boolean isMovingToLeft){
        int childCount = childLayout.getChildCount();

        if(isMovingToLeft){//left
            for (int i = 1; i < childCount-1; i++) {
                LinearLayout innerLinear = (LinearLayout) childLayout.getChildAt(i);
                int absoluteLeft = innerLinear.getLeft() - this.getScrollX();
                if(absoluteLeft>centeredLeftPoint){
                    int diff = absoluteLeft-centeredLeftPoint;
                    smoothScrollTo(this.getScrollX()+diff, 0);
                    break;
                }
            }
        }else{//right
            for (int i = childCount-2; i >=1; i--) {
                LinearLayout innerLinear = (LinearLayout) childLayout.getChildAt(i);
                int absoluteLeft = innerLinear.getLeft() - this.getScrollX();
                if(absoluteLeft<centeredLeftPoint){
                    int diff = centeredLeftPoint-absoluteLeft;
                    smoothScrollTo(this.getScrollX()-diff, 0);
                    break;
                }
            }
        }
    }

    /**
     * Hit test over the elements only, where i - 1 removes the front filler so the first element
     * reports 0. Spans use maxElementSize and inclusive bounds, and -1 means x hit no element.
     */
    private int indexOfElement(int x){
        int childCount = childLayout.getChildCount();
        int returnIndex=-1;

        for (int i = 1; i < childCount-1; i++) {
            LinearLayout innerLinear = (LinearLayout) childLayout.getChildAt(i);

            int absoluteLeft = innerLinear.getLeft() - this.getScrollX();
            int absoluteRight = absoluteLeft+maxElementSize;
            if(x>=absoluteLeft && x<=absoluteRight){
                returnIndex=i-1;
                break;
            }
        }

        return returnIndex;
    }

    /**
     * Moves by scrollBy whole elements, and a positive value shifts the content left; the scroll
     * is posted, so it starts on a later pass of the UI thread.
     */
    public void scrollToLeftBy(final int scrollBy){
        post(new Runnable() {
            public void run() {
                smoothScrollBy(maxElementSize*scrollBy, 0);
            }
        });
    }


    public void scrollToRightBy(final int scrollBy){
        post(new Runnable() {
            public void run() {
                smoothScrollBy(-maxElementSize*scrollBy, 0);
            }
        });
    }

    /**
     * Because the front filler is centeredLeftPoint wide, element i has its left edge at
     * centeredLeftPoint + i*maxElementSize in content. Scrolling to i*maxElementSize therefore
     * puts it exactly in the centre slot; for example, i = 2 with size 200 scrolls to 400.
     */
    public void scrollToPosition(final int indexOfElement){
        post(new Runnable() {
            public void run() {
                scrollTo(maxElementSize*indexOfElement, 0);
            }
        });

    }

    /**
     * Hit-tests the centre of the element one slot left of centre (440 + 100 - 200 = 340 for the
     * example sizes) before the posted scroll moves it into the slot, then reports its index.
     */
    public void scrollToRightAndOpen(int scrollBy){
        this.scrollToRightBy(scrollBy);
        int x = centeredLeftPoint+maxElementSize/2-maxElementSize;
        int indexOfClicked = indexOfElement(x);
        if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);
    }

    /**
     * Mirror of scrollToRightAndOpen, testing x = 740, the element right of centre.
     */
    public void scrollToLeftAndOpen(int scrollBy){
        this.scrollToLeftBy(scrollBy);
        int x = centeredLeftPoint+maxElementSize/2+maxElementSize;
        int indexOfClicked = indexOfElement(x);
        if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);
    }

    /**
     * index counts elements from 0 and excludes the filler panels.
     */
    public interface OnElementClickListener{
        /**
         * The index of clicked view
         * @param index
         */
        public void onHorizontalElementClicked(int index);

    }
}
