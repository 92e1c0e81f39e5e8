package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import net.ixsaza.pi3.shared.Utils;

/**
 * ViewAnimator whose children can be dragged sideways, showing the neighbouring child beside the
 * current one. A release past the threshold, a fling or doManualFling animates the switch.
 */
public class MultipleViewsScrollContainer extends ViewAnimator
{
	public void setSwipeEnabled(boolean enabled)
	{
		mSwipeEnabled = enabled;
	}
	boolean		mSwipeEnabled = true;
	
    public MultipleViewsScrollContainer(Context context)
	{
		super(context);
		setAnimateFirstView(false);
	}

	protected void initNextView(boolean forward)
	{
		
	}
	protected void onViewSwitched(int toPosition)
	{
		
	}
	
	private boolean initNextView(int initialMovement)
	{
		// A positive movement means backward. Zero or negative means forward, so doManualFling
		// passes -1 to go forward.
		boolean forward = initialMovement > 0 ? false : true;
		initNextView(forward);
		return forward;
	}
	private View getNextView(boolean forward)
	{
        int newIx = getDisplayedChild();
        if (forward)
        	newIx++;
        else
        	newIx--;
        // Returns null when the step would leave the allowed index range; scrollAllowed relies on
        // this to block swipes at the ends.
        if (newIx < 0 || newIx >= getChildCount())
        	return null;
		return getChildAt(newIx);
	}
	ScrollInterpolator	mHScrollInterpolator = new ScrollInterpolator();
	/**
	 * Minimum accumulated drag, in scaled units, before a gesture counts as horizontal or
	 * vertical.
	 */
	int SCROLL_START_DISTANCE = Utils.scale(getContext(), 10);
	boolean				mOnFlingCalled;		// Set once a fling has been handled for the current gesture.
	boolean				mStartingScroll;
	boolean mHScrollActive;
    int					mPreviousDirection;
	float mAnimationDistance;
	int mViewStartX;
	int					mScrollX;
	int					mScrollY;
	int mHorizontalSnapBackThreshold;
	boolean				mHScrollCanNeverHappen;
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), new HSwipeGestureListener());

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// On release the view must have been dragged at least 1/7th of the width to switch views.
		mHorizontalSnapBackThreshold = (w / 7);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean handled = false;
		final int action = ev.getAction();
		switch (action)
		{
		// Per-gesture state is reset here because every gesture passes through interception first.
		case MotionEvent.ACTION_DOWN:
			mStartingScroll = true;
			mHScrollActive = false;
			mHScrollCanNeverHappen = false;
			mOnFlingCalled = false;
			mGestureDetector.onTouchEvent(ev);		// Update the detector, but don't ever return here the result.
			break;
		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true once doScroll claims a horizontal drag makes this container take over
			// the rest of the gesture.
			handled = mGestureDetector.onTouchEvent(ev);		// Update the detector and return true, if it detected a scroll.
			break;
		default:
			// Default action is to ask both the mGestureDetector and the base for results.
			handled = mGestureDetector.onTouchEvent(ev);
			if (!handled)
				handled = super.onInterceptTouchEvent(ev);
		}

		return handled;
	}
	class HSwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX,
				float distanceY)
		{
			return doScroll(e1, e2, distanceX, distanceY);
		}
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX,
				float velocityY)
		{
			doFling(e1, e2, velocityX, velocityY);		// Finishes the slide with an animated view switch.
			return true;
		}
	};
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Always returns true, so the container keeps receiving the gesture it intercepted.
		boolean handled = true;
		final int action = ev.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(ev);		// Let the detector see the release.
			// Without a fling, either switch to the next view or snap back to the normal position.
			if (!mOnFlingCalled)
			{
				if (mHScrollActive)
				{
					mHScrollActive = false;
					// With a width of 700 the threshold is 100, so a drag of 101 or more switches
					// views.
					if (Math.abs(mViewStartX) > mHorizontalSnapBackThreshold && scrollAllowed(mViewStartX > 0))		// Dragged far enough to switch views.
					{
						switchViews(mViewStartX > 0, mViewStartX, getMeasuredWidth(), 0.f);
						mViewStartX = 0;
						break;
					}
					mViewStartX = 0;
					invalidate();
				}
				mViewStartX = 0;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			mGestureDetector.onTouchEvent(ev);
			break;
		default:
			// Note: Give priority to a working GestureDetector over the base.
			if (!mGestureDetector.onTouchEvent(ev))
				handled = super.onTouchEvent(ev);
		}
		return handled;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		// A positive mViewStartX means the finger moved left, so the content shifts left by that
		// amount.
		canvas.save();
		canvas.translate(-mViewStartX, 0.0f);
		// normal View animation display calls (draws current view)
		super.dispatchDraw(canvas);
		
		if (mHScrollActive) {
			// make sure we're drawing the adjacent views on the correct sides:
			float xTranslate = mViewStartX > 0 ? getMeasuredWidth() : -getMeasuredWidth();
			
			canvas.translate(xTranslate, 0.0f);
			// set clip on canvas so we only draw the part of the screen that's visible:
			
			canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight());					
			View s = getNextView(mViewStartX > 0);
			if (s != null)
			{
				// Only the displayed child is laid out normally, so the neighbour is measured and
				// laid out at full container size before drawing.
				int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
				int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
				s.measure(w, h);
				s.layout(0,0,s.getMeasuredWidth(), s.getMeasuredHeight());
				s.draw(canvas); //draws adjacent ViewGroup
			}
			canvas.translate(-xTranslate, 0.0f);
		}
		canvas.restore();
	}
	
	private View switchViews(boolean forward, float velocityX, float width, float startX) 
	{
		// velocityX here receives the dragged distance in pixels, not a speed. The remainder
		// drives the early stop in ScrollInterpolator.
		mAnimationDistance = width - Math.abs(velocityX);
		// Width 700 with 210 dragged gives f = 0.3. Forward then slides in from 0.7 to 0 and out
		// from -0.3 to -1, continuing from the drag position.
		float f = Math.abs(velocityX) / width;
		if (f > 1.0f)
			f = 1.0f;
		float inFromXValue, inToXValue;
		float outFromXValue, outToXValue;
		if (forward) 
		{
			inFromXValue = 1.0f - f;
			inToXValue = 0.0f;
			outFromXValue = -f;
			outToXValue = -1.0f;
		} 
		else
		{
			inFromXValue = f - 1.0f;          
			inToXValue = 0.0f;
			outFromXValue = f;
			outToXValue = 1.0f;
		}
		float inFromYValue = 0.0f, inToYValue = 0.0f;
		float outFromYValue = 0.0f, outToYValue = 0.0f;
		TranslateAnimation inAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, inFromXValue,
				TranslateAnimation.RELATIVE_TO_SELF, inToXValue,
				TranslateAnimation.ABSOLUTE, inFromYValue,
				TranslateAnimation.ABSOLUTE, inToYValue);
		TranslateAnimation outAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, outFromXValue,
				TranslateAnimation.RELATIVE_TO_SELF, outToXValue,
				TranslateAnimation.ABSOLUTE, outFromYValue,
				TranslateAnimation.ABSOLUTE, outToYValue
		);
		// startX is passed on as the velocity, and calculateDuration raises it to at least
		// MINIMUM_SNAP_VELOCITY.
		long duration = calculateDuration(width - Math.abs(velocityX), width, startX);
		inAnimation.setDuration(duration);
		inAnimation.setInterpolator(mHScrollInterpolator);
		outAnimation.setInterpolator(mHScrollInterpolator);
		outAnimation.setDuration(duration);
		setInAnimation(inAnimation);
		setOutAnimation(outAnimation);
		View current = getCurrentView();
		if (forward)
		{
			// Subclasses are told the target index before the animator changes child.
			onViewSwitched(getDisplayedChild() + 1);
			showNext();
		}
		else {
			onViewSwitched(getDisplayedChild() - 1);
			showPrevious();
		}
		return current;
	}

    private class ScrollInterpolator implements Interpolator
    {
    	public ScrollInterpolator()
    	{
    	}

    	@Override
		public float getInterpolation(float t) 
    	{
    		t -= 1.0f;
    		// Quintic ease-out: 1 + (t-1)^5, fast at first and slowing towards 1.
    		float result = t * t * t * t * t + 1;
    		// Ends both animations once less than one pixel of travel remains.
    		if ((1.0f - result) * mAnimationDistance < 1.0f)
    			cancelAnimation();
    		return result;
    	}
    }
    private void cancelAnimation()
    {
		Animation inAnimation = getInAnimation();
		if (inAnimation != null)
			inAnimation.scaleCurrentDuration(0.0F);
		Animation outAnimation = getOutAnimation();
		if (outAnimation != null)
			outAnimation.scaleCurrentDuration(0.0F);
    }
    private boolean scrollAllowed(boolean forward)
    {
    	if (!mSwipeEnabled)
    		return false;
    	View s = getNextView(forward);
    	return s != null;
    }
	private static final int MINIMUM_SNAP_VELOCITY = 2200;

    // Switches to the next or previous view with an animation, as if the user had flung.
	public void doManualFling(boolean forward)
	{
        // Forward maps to -1 to match initNextView's sign rule.
        int direction = forward ? -1 : 1;
		initNextView(direction);
		// Outside a drag mViewStartX is 0, so the switch covers the full width. At width 700 and
		// velocity 6600 that takes about 390 ms.
		switchViews(forward, mViewStartX, getMeasuredWidth(), 3 * MINIMUM_SNAP_VELOCITY);
	}

	boolean doScroll(final MotionEvent e1, final MotionEvent e2, float distanceX,
			float distanceY)
	{
		if (mStartingScroll)
		{
			mStartingScroll = false;
			mScrollX =  0;
			mScrollY = 0;
		}
		// distanceX is positive when the finger moves left. The compound assignment truncates the
		// sum to int.
		mScrollX += distanceX;
		mScrollY += distanceY;
		if (!mHScrollActive)
		{
	        float absX = Math.abs(mScrollX);
	        float absY = Math.abs(mScrollY);
	        // A horizontal scroll starts only if X dominates, X exceeds the start distance and Y
	        // stays below it.
	        if (!mHScrollCanNeverHappen && absX > absY && absX > SCROLL_START_DISTANCE && absY < SCROLL_START_DISTANCE)
			{
				if (scrollAllowed(mScrollX > 0)) {
					mHScrollActive = true;
					mPreviousDirection = 0;		// Reset, so the next view is initialized for the first direction seen.
				}
			}
			else if (absY > SCROLL_START_DISTANCE)
				mHScrollCanNeverHappen = true;
		}
		
		if (mHScrollActive) {
			mViewStartX = mScrollX;
			// Active scrolling - track direction
			if (mScrollX != 0)
			{
				int direction = mScrollX > 0 ? 1 : -1;
				if (direction != mPreviousDirection)
				{
					// Direction queried the first time or direction has changed
					if (mPreviousDirection == 0 || scrollAllowed(mScrollX > 0))
					{
						// The negated offset makes a leftward drag select forward, matching
						// getNextView(mScrollX > 0).
						initNextView(-mViewStartX);
						mPreviousDirection = direction;
					}
				}
			}
			invalidate();
		}
		return mHScrollActive;
	}
	// Finishes an active horizontal scroll by animating the switch in the fling direction, or
	// snaps back when that direction is not allowed.
	void doFling(final MotionEvent e1, final MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Any switch animation still running is ended before a new one starts.
		cancelAnimation();
		mOnFlingCalled = true;
		if (mHScrollActive)
		{
			mHScrollActive = false;
			int movement = (int)e2.getX() - (int)e1.getX();
			// A leftward finger movement (movement < 0) switches forward.
			if (scrollAllowed(movement < 0))
				switchViews(movement < 0, mViewStartX, getMeasuredWidth(), velocityX);
			else
				invalidate();
			mViewStartX = 0;
		}
	}
    /**
     * Calculates the duration of the switch animation.
     *
     * @param distance
     *            The distance left to travel.
     * @param width
     *            The width of the view.
     * @param velocity
     *            The fling velocity; at least MINIMUM_SNAP_VELOCITY is used.
     */
    private long calculateDuration(float distance, final float width,
			final float velocity) {

		final float halfScreenSize = width / 2;
		final float distanceRatio = (distance / width);
		final float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(distanceRatio);
		float distance2 = halfScreenSize + halfScreenSize * distanceInfluenceForSnapDuration;
		
		float absVelocity = Math.abs(velocity);
		absVelocity = Math.max(MINIMUM_SNAP_VELOCITY, absVelocity);

		// Width 700 with 490 left gives ratio 0.7, distance2 about 383, and about 1044 ms at 2200.
		long result = Math.round(1000 * Math.abs(distance2 / absVelocity)) * 6;
		return result;
	}
	private float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values
		// Maps a ratio of 0 to 1 onto about ±0.236 radians around the middle, so the sine varies
		// little.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}
}
