/*
 * Draws a thin divider strip with a trigger handle at the far end of its long axis, and turns a
 * drag that starts on that handle into pixel offsets for a TrackingListener. onMeasure sizes the
 * strip's thickness from the trigger's intrinsic size. onDraw paints the trigger and also computes
 * mTriggerBounds, which onTouchEvent hit-tests, so a touch can start tracking only after the view
 * has been drawn once. While tracking, mTracking is set, a separator line is drawn and each move
 * reports its distance from the start position.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class DividerView extends View {
    public static enum Orientation { VERTICAL, HORIZONTAL };
    
    /**
     * Gets one trackingStart, then a trackingContinue with the signed pixel distance from the
     * touch-down point for each move, then trackingFinish on release or cancel.
     */
    public static interface TrackingListener {
        public void trackingStart();
        public void trackingContinue(int pinch);
        public void trackingFinish();
    }
    
    ThemePrefs mTheme;
    Orientation mOrientation;
    Drawable mTrigger;
    TrackingListener mListener;
    /**
     * Touch-down coordinate in the parent's space, along the axis the divider moves on; every
     * reported pinch is measured from it.
     */
    int mStartPosition;
    boolean mTracking;
    
    /**
     * Distance the trigger is pushed past the end of the view, taken from Utils.scale for 8.0.
     */
    int TRIGGER_MARGIN;
    /**
     * Null until the first onDraw, so touch-down hit tests fail until then.
     */
    Rect mTriggerBounds;
    Paint mSeparatorPaint;
    /**
     * Drawn instead of mTrigger while tracking; the constructor assigns it the same drawable.
     */
    Drawable mTriggerPushed;
    
    /**
     * Stacks the background resource, tinted with the header colour, under the overlay resource,
     * tinted with the icon colour. It replaces mTrigger but leaves mTriggerPushed as it was.
     */
    public void setTriggerDrawable(int bg, int over) {
        Context context = getContext();
        Drawable bgDwbl = new FilteredDrawable(context, bg, mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
        Drawable overDwbl = new FilteredDrawable(context, over, mTheme.getColor(ThemePrefs.COLOR_ICONS));
        mTrigger = new LayerDrawable(new Drawable[] { bgDwbl, overDwbl });
    }
    
    public boolean isTracking() {
        return mTracking;
    }
    
    public DividerView(Context context, Orientation orientation, TrackingListener listener) {
        super(context);
        mListener = listener;
        mOrientation = orientation;
        mTheme = ThemePrefs.getInstance(context);
        TRIGGER_MARGIN = Utils.scale(context, 8.0f);
        setTriggerDrawable(
                orientation == Orientation.HORIZONTAL ? R.drawable.divider_trigger_h : R.drawable.divider_trigger_v, 
                orientation == Orientation.HORIZONTAL ? R.drawable.divider_trigger_over_h : R.drawable.divider_trigger_over_v);
        mTriggerPushed = mTrigger;
        mTracking = false;
        mSeparatorPaint = new Paint();
        mSeparatorPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
    };
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable trigger = mTrigger;
        if (isTracking()) {
            trigger = mTriggerPushed;
            if (mOrientation == Orientation.VERTICAL) {
                // The separator runs down the centre and stops half a trigger height above the
                // bottom, at the trigger's middle.
                canvas.drawLine(getMeasuredWidth()/2, 0, getMeasuredWidth()/2, getMeasuredHeight() - mTrigger.getIntrinsicHeight()/2, mSeparatorPaint);                
            }
            else {
                canvas.drawLine(0, getMeasuredHeight()/2, getMeasuredWidth() - mTrigger.getIntrinsicWidth()/2, getMeasuredHeight()/2, mSeparatorPaint);                                
            }
        }

        // The trigger fills the strip's width and sits at the bottom, shifted down by
        // TRIGGER_MARGIN; with height 500, intrinsic height 40 and margin 16, top is 476 and
        // bottom 516, so part of it lies below the view.
        if (mOrientation == Orientation.VERTICAL) {
            mTriggerBounds = new Rect(
                    0,  
                    getMeasuredHeight() - mTrigger.getIntrinsicHeight() + TRIGGER_MARGIN,
                    getMeasuredWidth(),
                    getMeasuredHeight() + TRIGGER_MARGIN);
        }
        else {
            // Mirrors the vertical case: full height, at the right end, shifted right by
            // TRIGGER_MARGIN.
            mTriggerBounds = new Rect(
                    getMeasuredWidth() - mTrigger.getIntrinsicWidth() + TRIGGER_MARGIN,
                    0,
                    getMeasuredWidth() + TRIGGER_MARGIN,
                    getMeasuredHeight());
        }
        trigger.setBounds(mTriggerBounds);
        trigger.draw(canvas);
    }
    
    protected boolean trackingAllowed() {
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A vertical divider is as wide as the trigger and takes the full offered height; a
        // horizontal one is the reverse. Only the spec size is used, never its mode.
        if (mOrientation == Orientation.VERTICAL) {
            setMeasuredDimension(
                    mTrigger.getIntrinsicWidth(), 
                    MeasureSpec.getSize(heightMeasureSpec));
        }
        else {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    mTrigger.getIntrinsicHeight());
        }
    }
    
    /**
     * Records the start and sets the flag before notifying, so isTracking is already true inside
     * trackingStart.
     */
    private void startTracking(int position) {
        mStartPosition = position;
        mTracking = true;
        if (mListener != null) {
            mListener.trackingStart();
        }
    }

    /**
     * Invalidating repaints the pushed trigger and the separator on each move.
     */
    private void continueTracking(int position) {
        if (mListener != null) {
            mListener.trackingContinue(position - mStartPosition);
        }
        invalidate();
    }

    /**
     * Clears the flag before notifying, so the listener and the following redraw both see tracking
     * as ended, and the separator is dropped.
     */
    private void endTracking() {
        mTracking = false;
        if (mListener != null) {
            mListener.trackingFinish();
        }
        invalidate();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (trackingAllowed()) {
            // When trackingAllowed returns false, every event goes to the default View handling.
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the trigger starts a drag; other presses fall through to
                // super.onTouchEvent.
                if(mTriggerBounds != null && mTriggerBounds.contains((int)event.getX(), (int)event.getY())) {                
                    // Vertical dividers move sideways, so X is tracked; horizontal ones track Y.
                    // Adding getLeft or getTop puts the coordinate in parent space, so moving the
                    // divider by relayout during the drag does not shift the measured distance.
                    startTracking(mOrientation == Orientation.VERTICAL ? (int)event.getX() + getLeft() : (int)event.getY() + getTop());
                    return true;
                }
                break;
            // Moves are reported and consumed without checking mTracking.
            case MotionEvent.ACTION_MOVE:
                continueTracking(mOrientation == Orientation.VERTICAL ? (int)event.getX() + getLeft() : (int)event.getY() + getTop());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTracking();
                return true;
            }
        }
        
        return super.onTouchEvent(event);
    }
}
