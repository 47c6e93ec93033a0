/*
 * Shows a row of equal-width elements that scrolls endlessly. While the user drags, makeCircular
 * moves the child at one end of the inner LinearLayout to the other end and shifts the scroll
 * position by that child's width, so the content never runs out. Each child gets its add-time
 * position as its view id, and the id stays with it through every reordering; the click listener
 * and scrollToPosition work with that id. On release, a short press is a tap on the element under
 * the finger, and a drag snaps the nearest element in the drag direction into the centre slot
 * given by centeredLeftPoint.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class CustomCircularHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {


    private LinearLayout childLayout;
    /**
     * Finger x from the previous event, so each move scrolls only by the change since then.
     */
    private int lastX;
    private int elementSize;
    static final int ANIMATED_SCROLL_GAP = 250;
    /**
     * Finger x at touch-down, compared with the release x to tell a tap from a drag.
     */
    private int lastPressedX;
    private OnElementClickListener elementClickListener;
    /**
     * Viewport x at which an element's left edge sits when the element is centred; for width 1080
     * and elementSize 200 it is 540 - 100 = 440.
     */
    private int centeredLeftPoint;

    public CustomCircularHorizontalScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCircularHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor sets elementSize, the listener, centeredLeftPoint and the touch
     * listener; the two XML constructors leave them at their defaults.
     */
    public CustomCircularHorizontalScrollView(Context context, int elementSize, int width, OnElementClickListener onElementClickListener) {
        super(context);

        this.elementSize = elementSize;
        // A null listener becomes a no-op, so the click paths never need a null check.
        this.elementClickListener = onElementClickListener==null?new OnElementClickListener() {
            public void onHorizontalElementClicked(int index) {}
        } : onElementClickListener;
        centeredLeftPoint = width/2-elementSize/2;
        setOnTouchListener(this);
        setHorizontalScrollBarEnabled(false);

    }

    @Override
    public void addView(View child) {
        super.addView(child);

         // The single child must be a LinearLayout, since any other type fails this cast; every
         // other method reads the elements through it.
         childLayout = (LinearLayout) child;

        int childCount = childLayout.getChildCount();

        //initializare id-uri fiecarui copil
        for (int i = 0; i < childCount; i++) {
            View innerChild = childLayout.getChildAt(i);
            // Ids are the positions at this moment, 0 to n-1, and they stay with the views when
            // makeCircular reorders them, so they identify elements by their original position.
            innerChild.setId(i);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {

        // Only moves return true, which keeps HorizontalScrollView's own handling from also
        // scrolling during the drag; down and up still reach it.
        boolean returnValue = false;

        int x = (int) event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {             lastX = (int) event.getX(); lastPressedX = lastX;   break; }
            // Scrolls by hand by the change since the last event (a finger moving left gives a
            // positive amount) and wraps the children right after each step.
            case MotionEvent.ACTION_MOVE: {int scrollBy = lastX - x;  scrollBy(scrollBy, 0); makeCircular(); lastX = x; returnValue= true; break;}
            case MotionEvent.ACTION_UP: {

                // A release within 10 px of the press point counts as a tap, so for a press at 300
                // any release from 290 to 310 qualifies; otherwise a finger that ended left of its
                // start snaps with the left scan of centerLock.
                if(x>= lastPressedX -10 && x<= lastPressedX+10){
                    int indexOfClicked = indexOfElement(x);
                    if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);


                }else if(lastPressedX > x){centerLock(true);//left
                }else if(lastPressedX < x){centerLock(false);}//right

                break;
            }
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Rotates at most one child per call when the viewport nears either end. lastChildLeft sums
     * the widths of every child but the last, which gives the last child's left edge. Example:
     * five 200 px children in a 400 px view give 800; at scrollX 401 the right edge reaches 801,
     * so the first child moves to the end and scrollX drops to 201, keeping the same content on
     * screen. Near the start, within half the first child's width, the last child moves to the
     * front and scrollX grows by its width.
     */
    private void makeCircular(){
        //create the circuit
        if(childLayout!=null){
            int childrenNum = childLayout.getChildCount();
            int lastChildLeft=0;
            for (int i = 0; i < childrenNum-1; i++) {
                View child = childLayout.getChildAt(i);
                if(child!=null){ lastChildLeft+= child.getWidth();
                }
            }

            View firstChild =childLayout.getChildAt(0);
            View lastChild =childLayout.getChildAt(childrenNum-1);
            if(getScrollX() + getWidth()>lastChildLeft){ scrollTo(getScrollX()-firstChild.getWidth(), getScrollY());
                childLayout.removeView(firstChild);childLayout.addView(firstChild); computeScroll();
            }else if(getScrollX() <= firstChild.getWidth()/2){
                scrollTo(getScrollX()+lastChild.getWidth(), getScrollY());
                childLayout.removeView(lastChild); childLayout.addView(lastChild, 0); computeScroll();
            }
        }
    }

    /**
     * Snaps after a drag. Moving left, it scans from the first child for the first one whose left
     * edge in viewport terms lies right of centeredLeftPoint and scrolls forward by the gap; a
     * left edge at 600 with the point at 440 scrolls by 160. Moving right, it scans from the last
     * child for the first one left of the point and scrolls back. The scroll is posted, so it
     * starts after the current touch event is handled, and if no child qualifies nothing moves.
     */
    private void centerLock(boolean isMovingToLeft){
        int childCount = childLayout.getChildCount();

        if(isMovingToLeft){//left
            for (int i = 0; i < childCount; i++) {
                View innerLinear = childLayout.getChildAt(i);
                int absoluteLeft = innerLinear.getLeft() - getScrollX();
                if(absoluteLeft>centeredLeftPoint){
                    final int diff = absoluteLeft - centeredLeftPoint;
                    post(new Runnable() {
                        public void run() {
                            smoothScrollTo(getScrollX() + diff, 0);
                        }
                    });

                    break;
                }
            }
        }else{//right
            for (int i = childCount-1; i >=0; i--) {
                View innerLinear = childLayout.getChildAt(i);
                int absoluteLeft = innerLinear.getLeft() - getScrollX();
                if(absoluteLeft<centeredLeftPoint){
                    final int diff = centeredLeftPoint-absoluteLeft;
                    post(new Runnable() {
                        public void run() {
                            smoothScrollTo(getScrollX() - diff, 0);
                        }
                    });
                    break;
                }
            }

        }
    }

    /**
     * Hit-tests viewport x against each child's span, using elementSize rather than the measured
     * width. It returns the child's id, not its current position, or -1 when no span contains x.
     * Bounds are inclusive, so an x on a shared edge matches the earlier child.
     */
    private int indexOfElement(int x){
        int childCount = childLayout.getChildCount();
        int returnIndex=-1;

        for (int i = 0; i < childCount; i++) {
            View innerLinear = childLayout.getChildAt(i);

            int absoluteLeft = innerLinear.getLeft() - getScrollX();
            int absoluteRight = absoluteLeft+elementSize;
            if(x>=absoluteLeft && x<=absoluteRight){
                returnIndex=innerLinear.getId();
                break;
            }
        }

        return returnIndex;
    }

    /**
     * Returns the viewport left edge of the child whose id matches, or 0 when none does, which
     * cannot be told apart from a child sitting at the left edge.
     */
    private int positionOfElement(int indexOfElement){
        int childCount = childLayout.getChildCount();
        int absoluteLeft = 0;

        for (int i = 0; i < childCount; i++) {
            View child = childLayout.getChildAt(i);

            if(child.getId()==indexOfElement){
                absoluteLeft = child.getLeft() - getScrollX();
                break;
            }
        }

        return absoluteLeft;
    }
    //scroll to left view
    private void scrollToLeftBy(int scrollBy){
        Log.d("--------------->", "scrollToLeftBy:"+scrollBy);
        // The argument only decides whether to act: any nonzero value moves exactly one element.
        // The posted step either scrolls forward by elementSize or, once scrollX has reached the
        // view width, rotates the first child to the end and snaps left instead.
        if(scrollBy!=0 ) {
            post(new Runnable() {
                public void run() {
                    int finalX = getScrollX()+ elementSize;
                    if(finalX>=getWidth() + elementSize) {
                        moveChildToRight();
                        centerLock(true);
                    }else{
                        scrollBy(elementSize, 0);
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
    }


    private void scrollToRightBy(int scrollBy){
        Log.d("--------------->", "scrollToRightBy:"+scrollBy);
        // Mirror of scrollToLeftBy: any nonzero value steps back one element, or, when scrollX is
        // within elementSize of 0, rotates the last child to the front and snaps right.
        if(scrollBy!=0){
            post(new Runnable() {
                public void run() {
                    int finalX = getScrollX() - elementSize;
                    if(finalX<=0) {
                        moveChildToLeft();
                        centerLock(false);
                    }else{
                        scrollBy(-elementSize, 0);
                    }

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
    }

    /**
     * Returns how far the content must move right to centre the element with this id; a positive
     * value means the element lies left of the slot. With the slot at 440 and the element's left
     * edge at 40 the result is 400, and scrollToPosition scrolls back by that amount. An unknown
     * id counts as left edge 0 and yields centeredLeftPoint.
     */
    private int calculateScrollDistance(int indexOfElement){
        int childCount = childLayout.getChildCount();
        int selectedAbsoluteLeft = 0;
        for (int i = 0; i < childCount; i++) {
            View innerChild =  childLayout.getChildAt(i);

            if(innerChild.getId() == indexOfElement){
                selectedAbsoluteLeft = innerChild.getLeft() - getScrollX();
                break;
            }
        }

        return centeredLeftPoint-selectedAbsoluteLeft;
    }

    /**
     * Centres the element with the given id through repeated posted passes. Each pass first
     * rotates a child when the target scroll position would fall at or below 0 or past width +
     * elementSize, then scrolls by the distance measured before posting. If less than one
     * element's distance remains, it rotates one child toward the target. It posts itself again
     * until the distance is zero and the element's left edge equals centeredLeftPoint.
     */
    public void scrollToPosition(final int indexOfElement){
        final int scrollDistance = calculateScrollDistance(indexOfElement);

       post(new Runnable() {
                public void run() {

                    int finalX = getScrollX() - scrollDistance;
                    if(finalX<=0) {//Last child exceeded getScrollX().
                        moveChildToLeft(); centerLock(false);
                    }else if(finalX>=getWidth() + elementSize){
                        moveChildToRight(); centerLock(true);
                    }

                    computeScroll();
                    scrollBy(-scrollDistance, 0);
                    try {Thread.sleep(230);} catch (InterruptedException e) {}

                    computeScroll();
                    int newScrollDistance = calculateScrollDistance(indexOfElement);
                    if(Math.abs(newScrollDistance)<elementSize){
                        if(newScrollDistance>0){
                            moveChildToLeft(); centerLock(false);
                        }else if(newScrollDistance<0){
                            moveChildToRight(); centerLock(true);
                        }
                    }
                    computeScroll();
                    // repeat until the element sits exactly at the centered position
                    if(!(newScrollDistance==0 && positionOfElement(indexOfElement)==centeredLeftPoint)){
                        scrollToPosition(indexOfElement);
                    }
                }
        });

    }

    /**
     * Moves the last child to the front and raises scrollX by its width first, so the content on
     * screen stays in place; this is the same rotation as the start-side branch of makeCircular.
     */
    private void moveChildToLeft(){
        View lastChild =childLayout.getChildAt(childLayout.getChildCount()-1);
        scrollTo(getScrollX()+lastChild.getWidth(), getScrollY());
        childLayout.removeView(lastChild); childLayout.addView(lastChild, 0); computeScroll();
    }

    /**
     * Mirror of moveChildToLeft: the first child goes to the end and scrollX drops by its width.
     */
    private void moveChildToRight(){
        View firstChild =childLayout.getChildAt(0);
        scrollTo(getScrollX()-firstChild.getWidth(), 0);
        childLayout.removeView(firstChild); childLayout.addView(firstChild); computeScroll();
    }

    /**
     * x is the centre of the slot one element left of the centred one, for example 440 + 100 - 200
     * = 340. The hit test runs before the posted step moves that element into the centre, so the
     * listener gets the id of the element that will end up centred.
     */
    public void scrollToRightAndOpen(int scrollBy){
        this.scrollToRightBy(scrollBy);
        int x = centeredLeftPoint+elementSize/2-elementSize;
        int indexOfClicked = indexOfElement(x);
        if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);
    }

    /**
     * Mirror of scrollToRightAndOpen: x = 440 + 100 + 200 = 740 picks the element right of centre,
     * which the posted step brings into the slot.
     */
    public void scrollToLeftAndOpen(int scrollBy){
        this.scrollToLeftBy(scrollBy);
        int x = centeredLeftPoint+elementSize/2+elementSize;
        int indexOfClicked = indexOfElement(x);
        if(indexOfClicked!= -1) this.elementClickListener.onHorizontalElementClicked(indexOfClicked);
    }
    /**
     * Centres the element whose id is 3, which was the fourth child when addView ran.
     */
    public void centerInitialy(){
        scrollToPosition(3);
    }

    /**
     * Receives the id assigned in addView, so the index is the element's original position however
     * the children have since been rotated.
     */
    public interface OnElementClickListener{
        /**
         * The index of clicked view
         * @param index
         */
        public void onHorizontalElementClicked(int index);

    }
}
