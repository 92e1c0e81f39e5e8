/*
 * Splits its area between two child views at a fractional ratio and places a draggable DividerView
 * centred on the boundary. init must run before measuring, because onMeasure and onLayout use
 * mViews and mDivider. During a drag the divider's listener turns pixel distance into a new ratio,
 * snaps and clamps it, and requests layout. While the divider is tracking and mLiveLayout is
 * false, as the constructor sets it, the children are neither remeasured nor relaid out, so only
 * the divider moves. The children catch up through setRatio when the drag ends, and subclasses can
 * hook trackingStarted and trackingFinished.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import junit.framework.Assert;

import net.ixsaza.pi3.shared.Utils;

public class FlexibleDividerViewGroup extends ViewGroup {    

    public enum Orientation {
        LEFT_RIGHT,
        TOP_BOTTOM;
    }
    
    protected DividerView mDivider;
    Orientation mOrientation;
    /**
     * Share of the width (LEFT_RIGHT) or height (TOP_BOTTOM) given to the first view;
     * normalizeRatio keeps it within [mMinRatio, mMaxRatio].
     */
    float mRatio;
    float mMinRatio;
    float mMaxRatio;
    /**
     * Ratio at drag start; pinch offsets are added to this, not to the running ratio.
     */
    float mStartRatio;
    boolean mLiveLayout;
    boolean mTrackingAllowed;
    View[] mViews;
    
    public DividerView getDivider() {
        return mDivider;
    }
    
    public float getRatio() {
        return mRatio;
    }
    
    public void setTrackingAllowed(boolean trackingAllowed) {
        mTrackingAllowed = trackingAllowed;
    }

    public FlexibleDividerViewGroup(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(Utils.fillLayout());        
        mLiveLayout = false;
        mTrackingAllowed = true;
    }

    /**
     * Within this fraction of an edge, the ratio snaps to 0 or 1.
     */
    public static final float SNAP_RATIO = 0.02f;
    
    /**
     * Expects exactly two views; the bounds are asserted to lie in 0..1, but ratio is only
     * clamped.
     */
    public void init(View[] views, Orientation orientation, float ratio, float minRatio, float maxRatio) {
        Assert.assertEquals(views.length, 2);
        Assert.assertTrue(minRatio >= 0.0f && minRatio <= 1.0f);
        Assert.assertTrue(maxRatio >= 0.0f && maxRatio <= 1.0f);
        Assert.assertTrue(minRatio <= maxRatio);

        mViews = views;
        mOrientation = orientation;
        mRatio = ratio;            
        mMinRatio = minRatio;
        mMaxRatio = maxRatio;
        normalizeRatio();
        
        for(View view: mViews) {
            addView(view);
        }
        
        // A left/right split needs a vertical divider and a top/bottom split a horizontal one.
        mDivider = new DividerView(
                getContext(),
                mOrientation == Orientation.LEFT_RIGHT ? DividerView.Orientation.VERTICAL : DividerView.Orientation.HORIZONTAL,
                new DividerView.TrackingListener() {
                    @Override
                    public void trackingStart() {
                        mStartRatio = mRatio;
                        trackingStarted();
                    }

                    @Override
                    public void trackingContinue(int pinch) {
                        // With width 1000, start ratio 0.5 and pinch 120, the ratio becomes 0.5 +
                        // 120/1000 = 0.62.
                        mRatio = mStartRatio + pinch/(float)(mOrientation == Orientation.LEFT_RIGHT ? getMeasuredWidth() : getMeasuredHeight());

                        // Snapping applies only when the bound is exactly 1 or 0; with max 1.0, a
                        // ratio of 0.985 is at least 0.98 and becomes 1.0.
                        if (mMaxRatio == 1.0f && mRatio >= (mMaxRatio - SNAP_RATIO)) {
                            mRatio = mMaxRatio;
                        }

                        if (mMinRatio == 0f && mRatio <= (mMinRatio + SNAP_RATIO)) {
                            mRatio = mMinRatio;
                        }
                        
                        // Clamping runs after snapping, so the result always stays inside the
                        // bounds.
                        normalizeRatio();                                                
                        requestLayout();
                        // requestLayout moves the divider; with live layout off, invalidate still
                        // repaints this group.
                        if (!mLiveLayout) {
                            invalidate();
                        }
                    }

                    @Override
                    public void trackingFinish() {
                        // Subclasses are notified only when the drag actually changed the ratio.
                        if (mRatio != mStartRatio) {
                            trackingFinished();
                        }

                        // Tracking has already ended, so this layout pass measures and places the
                        // children at the final ratio.
                        setRatio(mRatio);
                    }
                }) {
            @Override
            protected boolean trackingAllowed() {
                return mTrackingAllowed;
            }
        };
        addView(mDivider);
        // With equal bounds the ratio cannot change, so the divider is hidden.
        mDivider.setVisibility(mMinRatio == mMaxRatio ? View.GONE : View.VISIBLE);
        setWillNotDraw(false);
    }
    
    protected void trackingStarted() { }
    protected void trackingFinished() { }
    
    public void setRatio(float ratio) {
        mRatio = ratio;
        normalizeRatio();
        requestLayout();
    }
    
    /**
     * Returns true only if either bound differs; the divider visibility and the ratio are then
     * updated to fit.
     */
    public boolean setMinMaxRatio(float minRatio, float maxRatio) {
        boolean changed = false;
        if (minRatio != mMinRatio || maxRatio != mMaxRatio) {            
            mMinRatio = minRatio;
            mMaxRatio = maxRatio;
            mDivider.setVisibility(mMinRatio == mMaxRatio ? View.GONE : View.VISIBLE);
            normalizeRatio();
            requestLayout();
            changed = true;
        }
        return changed;
    }
    
    protected void normalizeRatio() {
        if (mRatio < mMinRatio) {
            mRatio = mMinRatio;
        }
        if (mRatio > mMaxRatio) {
            mRatio = mMaxRatio;
        }
    }
            
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Skipped during a non-live drag, so the children keep their previous measured sizes.
        if (!mDivider.isTracking() || mLiveLayout) {
            int[] viewWidth = new int[2];
            int[] viewHeight = new int[2];;
        
            // Truncation falls on the first view and the second gets the remainder: height 800 at
            // ratio 0.3 gives 240 and 560, which always add up to the full size.
            viewHeight[0] = mOrientation == Orientation.TOP_BOTTOM ? (int)(height * mRatio) : height; 
            viewWidth[0] = mOrientation == Orientation.TOP_BOTTOM ? width : (int)(width * mRatio);
            viewHeight[1] = mOrientation == Orientation.TOP_BOTTOM ? height - viewHeight[0] : height;
            viewWidth[1] = mOrientation == Orientation.TOP_BOTTOM ? width : width - viewWidth[0];

            for(int i=0; i<mViews.length; ++i) {
                if (mViews[i] != null) {
                    mViews[i].measure(
                            MeasureSpec.makeMeasureSpec(viewWidth[i], MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec(viewHeight[i], MeasureSpec.EXACTLY));
                }
            }
            
            // The divider receives the parent's own specs; its onMeasure takes only the spec size
            // along its long side.
            mDivider.measure(widthMeasureSpec, heightMeasureSpec);                         
        }
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {        
        if (!mDivider.isTracking() || mLiveLayout) {
            int x=0;
            int y=0;
        
            for(View view: mViews) {
                // Any exception from a child's layout is ignored, and the offset still advances by
                // that child's measured size.
                try {
                    view.layout(x, y, x + view.getMeasuredWidth(), y+view.getMeasuredHeight());
                } catch (Exception e) {}
            
                if (mOrientation == Orientation.LEFT_RIGHT) {
                    x += view.getMeasuredWidth();
                }
                else {
                    y += view.getMeasuredHeight();
                }
            }
        }
        
        // Centres the divider on the boundary: width 1000, ratio 0.5 and divider width 40 give
        // 480..520. This runs even during a drag, which is what makes the divider follow the
        // finger.
        if (mOrientation == Orientation.LEFT_RIGHT) {
            mDivider.layout(
                    (int)(getMeasuredWidth() * mRatio) - mDivider.getMeasuredWidth()/2, 
                    0,
                    (int)(getMeasuredWidth() * mRatio) + mDivider.getMeasuredWidth()/2,
                    getMeasuredHeight());
        }
        else {
            mDivider.layout(
                    0, 
                    (int)(getMeasuredHeight() * mRatio) - mDivider.getMeasuredHeight()/2,
                    getMeasuredWidth(),
                    (int)(getMeasuredHeight() * mRatio) + mDivider.getMeasuredHeight()/2);
        }
    }
}
