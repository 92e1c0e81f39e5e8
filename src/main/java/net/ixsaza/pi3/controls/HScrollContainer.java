/*
 * Lets the user drag horizontally to reveal the other view of a ViewSwitcher, then animates the
 * switch. A GestureDetector passes scrolls to doScroll and flings to doFling. doScroll decides
 * whether the gesture is horizontal, keeps the drag offset in mViewStartX and asks the subclass to
 * prepare the next view. dispatchDraw paints this view and that next view, both shifted by the
 * offset. On release, a fling during a drag, or a drag past a seventh of the width, calls
 * switchViews, which builds matching in and out TranslateAnimations and calls showNext; otherwise
 * the offset snaps back to zero.
 */
package net.ixsaza.pi3.controls;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

import net.ixsaza.pi3.shared.Utils;

public abstract class HScrollContainer extends ViewGroup {

	/**
	 * Quintic ease-out, t' = (t-1)^5 + 1, so t = 0.5 gives 0.96875. Once the distance still to
	 * travel, (1 - t') * mAnimationDistance, is under one pixel, it ends both switcher animations;
	 * with a 400 px distance that happens past t' = 0.9975.
	 */
	private class ScrollInterpolator implements Interpolator {

		public ScrollInterpolator() {
		}

		public float getInterpolation(float t) {
			t -= 1.0f;
			t = t * t * t * t * t + 1;
			if( (1 - t) * mAnimationDistance < 1 ) {
				cancelAnimation();
			}
			return t;
		}
	}

	/**
	 * onScroll reports the event consumed only while doScroll has a horizontal drag active, which
	 * is what lets onInterceptTouchEvent take over the gesture.
	 */
	class HSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return doScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			doFling(e1, e2, velocityX, velocityY);
			return true;
		}
	}

	private static final int MINIMUM_SNAP_VELOCITY = 2200;
	/**
	 * Static, so one flag guards doManualFling against re-entry across every instance.
	 */
	static boolean flingInProgress = false;
	ViewSwitcher mViewSwitcher;
	ScrollInterpolator mHScrollInterpolator;

	/**
	 * Accumulated movement in scaled pixels that doScroll needs before it classifies a gesture as
	 * horizontal or vertical.
	 */
	int SCROLL_START_DISTANCE;

	private GestureDetector mGestureDetector;
	boolean mHScrollActive;
	boolean mHScrollCanNeverHappen;
	boolean mSwitchActive;
	boolean mOnFlingCalled;
	/**
	 * Current drag offset in pixels, taken from the summed scroll distances; a positive value
	 * means content moved left and the next view shows at the right.
	 */
	int mViewStartX;
	int mHorizontalSnapBackThreshold;
	float mAnimationDistance;
	int mScrollX;
	int mScrollY;
	boolean mStartingScroll;
	int mPreviousDirection;
	
	public boolean isDoingNothing() {
		return !mHScrollActive && !mSwitchActive;
	}

	public HScrollContainer(ViewSwitcher parent) {
		super(parent.getContext());
		mViewSwitcher = parent;
		mHScrollInterpolator = new ScrollInterpolator();
		SCROLL_START_DISTANCE = Utils.scale(getContext(), 10);
		mGestureDetector = new GestureDetector(getContext(), new HSwipeGestureListener());
	}

	/**
	 * Prevents the scroll gesture from happening during the current touch
	 */
	public void disableSwipeOnThisTouch() {
		mHScrollCanNeverHappen = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mHorizontalSnapBackThreshold = w / 7;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			mStartingScroll = true; //Must flush any previous events
			mHScrollActive = false;
			mSwitchActive = false;
			mHScrollCanNeverHappen = false;
			mOnFlingCalled = false;
			mGestureDetector.onTouchEvent(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			return mGestureDetector.onTouchEvent(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			return false;
		default:
			return mGestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch( action ) {
		case MotionEvent.ACTION_MOVE:
			mGestureDetector.onTouchEvent(ev);
			break;
		 
		case MotionEvent.ACTION_UP:
			// Feeding ACTION_UP to the detector first may call doFling, which sets mOnFlingCalled
			// and already switches views, so this order must stay.
			mGestureDetector.onTouchEvent(ev);
			if( mOnFlingCalled ) { //If onFling has been called, the remaining actions were done in onFling.
				break;
			}
			if( mHScrollActive ) {
				mHScrollActive = false;
				if( Math.abs(mViewStartX) > mHorizontalSnapBackThreshold ) {				
					// Velocity 0 makes calculateDuration use MINIMUM_SNAP_VELOCITY; a positive
					// offset means forward.
					switchViews(mViewStartX > 0, mViewStartX, getMeasuredWidth(), 0);
					mViewStartX = 0;
					break;
				}
				else {
					mViewStartX = 0;
					invalidate();
				}
			}
			mViewStartX = 0;
			invalidate();
			break;
			 
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			break;
			
		default:
			if( mGestureDetector.onTouchEvent(ev) == false ) { //if no one has seized the event
				return super.onTouchEvent(ev);
			}
			break;
		}
		return true;
	}
	
	/**
	 * @param forward True for the forward direction
	 * @return True if scrolling in the given direction is allowed
	 */
	protected boolean scrollAllowed(boolean forward) {
		return true;
	}
	
	/**
	 * @param distanceX
	 * @return True if switching in forward direction
	 */
	private boolean initNextView(int distanceX) {
		// Callers pass -mViewStartX, so dragging left (positive offset) gives forward;
		// doManualFling passes -1 for forward.
		boolean forward = distanceX > 0 ? false : true;
		HScrollContainer sv = (HScrollContainer)mViewSwitcher.getNextView();
		initNextView(sv, forward);
		return forward;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// While dragging, the switcher's next view is measured and laid out to this view's size
		// each frame, then drawn one width to the right for a positive offset or to the left
		// otherwise.
		canvas.save();
		canvas.translate(-mViewStartX, 0);
		super.dispatchDraw(canvas);
		if( mHScrollActive ) {
			float xTranslate;
			if( mViewStartX > 0 ) {
				xTranslate = getMeasuredWidth();
			}
			else {
				xTranslate = -getMeasuredWidth(); 
			}
			canvas.translate(xTranslate, 0);
			canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight());
			HScrollContainer sv = (HScrollContainer)mViewSwitcher.getNextView();
			sv.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
			sv.layout(0, 0, sv.getMeasuredWidth(), sv.getMeasuredHeight());
			sv.mHScrollActive = false; //Avoid infinite recursion
			sv.mViewStartX = 0;
			sv.draw(canvas);
			canvas.translate(-xTranslate, 0);
		}
		canvas.restore();
	}
	
	private View switchViews(boolean forward, float xOffSet, float width, float velocity) {
		// mAnimationDistance is the pixels left to travel, read by the interpolator. The fractions
		// continue the animation from where the drag stopped: width 700, offset 200 forward gives
		// fractionCovered 0.286, in from 0.714 to 0, out from -0.286 to -1.
		mAnimationDistance = width - Math.abs(xOffSet);
		/*
		 * We now calculate the 'real' xOffset.
		 * The current view's new position will be the starting point, and we'll tween to
		 * it the getMeasuredWidth() of this view.
		 *
		 */
		float fractionCovered = Math.abs(xOffSet) / width;
		if( fractionCovered > 1 ) {
			fractionCovered = 1;
		}
		float inFromXValue;
		float inToXValue;
		float outFromXValue;
		float outToXValue;
		if( forward ) {
			inFromXValue = 1 - fractionCovered;
			inToXValue = 0;
			outFromXValue = -fractionCovered;
			outToXValue = -1;
		}
		else {
			inFromXValue = fractionCovered - 1;
			inToXValue = 0;
			outFromXValue = fractionCovered;
			outToXValue = 1;
		}
		viewSwitchInProgress(forward);
		TranslateAnimation inAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, inFromXValue,
				Animation.RELATIVE_TO_SELF, inToXValue,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		TranslateAnimation outAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, outFromXValue,
				Animation.RELATIVE_TO_SELF, outToXValue,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

		long animationDuration = calculateDuration(width - Math.abs(xOffSet), width, velocity);
		inAnim.setDuration(animationDuration);
		inAnim.setInterpolator(mHScrollInterpolator);
		outAnim.setInterpolator(mHScrollInterpolator);
		outAnim.setDuration(animationDuration);
		mViewSwitcher.setInAnimation(inAnim);
		mViewSwitcher.setOutAnimation(outAnim);
		// Returns the view that was current before showNext.
		View toBeHidden = mViewSwitcher.getCurrentView();
		mViewSwitcher.showNext();
		return toBeHidden;
	}
	
	private void cancelAnimation() {
		Animation curAnim = mViewSwitcher.getInAnimation();
		if( curAnim != null ) {
			curAnim.scaleCurrentDuration(0);
		}
		curAnim = mViewSwitcher.getOutAnimation();
		if( curAnim != null ) {
			curAnim.scaleCurrentDuration(0);
		}
	}

	/**
	 * Changes current view
	 * @param forward Use true if you want to change the view to the next one, false for the previous one
	 */
	public void doManualFling(boolean forward) {
		// Uses the current offset, normally 0, so the animation covers the full width at 6600
		// px/s. Any exception is swallowed so the flag is always cleared.
		if( flingInProgress ) {
			return; //NO RE-ENTRANT CODE!
		}
		flingInProgress = true;
		try {
			if( scrollAllowed(forward) ) {
				initNextView(forward ? -1 : 1);
				switchViews(forward, mViewStartX, getMeasuredWidth(), MINIMUM_SNAP_VELOCITY * 3);
			}
		}
		catch( Exception e ) {}
		flingInProgress = false;
	}
	
	/**
	 * Distances are summed from the first scroll of the touch. A drag starts when horizontal sum
	 * beats vertical and exceeds the threshold while vertical stays under it. With threshold 10,
	 * sums (15, 4) start a drag, while (15, 12) disable it for the rest of the touch.
	 */
	boolean doScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if( mStartingScroll ) {
			mStartingScroll = false;
			mScrollX = 0;
			mScrollY = 0;
		}
		mScrollX += distanceX;
		mScrollY += distanceY;
		if( !mHScrollActive ) {
			float dx = Math.abs(mScrollX);
			float dy = Math.abs(mScrollY);
			if( 	!mHScrollCanNeverHappen &&
					dx > dy &&
					dx > SCROLL_START_DISTANCE &&
					dy < SCROLL_START_DISTANCE ) {
				if( scrollAllowed(mScrollX > 0) ) {
					mHScrollActive = true;
					mSwitchActive = true;
					mPreviousDirection = 0;
				}
			}
			else if( dy > SCROLL_START_DISTANCE ) {
				mHScrollCanNeverHappen = true;
			}
		}
		if( mHScrollActive ) {
			mViewStartX = mScrollX;
			if( mScrollX != 0 ) {
				int direction = mScrollX > 0 ? 1 : -1;
				if( direction != mPreviousDirection ) {
					/**
					 * Initiating a scroll in a given direction is just like starting the gesture
					 * in the first place. This means we'll lose the 'details' of the gesture.
					 * To avoid this, we'll only change views when needed and when the gesture is a switch-type
					 * one. This way, regular scrolls can happen in either direction without loss of
					 * information.
					 */
					if( mPreviousDirection == 0 ) {
						initNextView(-mViewStartX);
						mPreviousDirection = direction;
					}
					else if( scrollAllowed(mScrollX > 0) ) {
						initNextView(-mViewStartX);
						mPreviousDirection = direction;
					}
					else { //Lost scroll condition, cancel
						mViewStartX = 0;
					}
				}
			}
			invalidate();
		}
		return mHScrollActive;
	}

	/**
	 * Direction comes from the raw finger displacement: moving left (diffX < 0) is forward.
	 * mOnFlingCalled makes onTouchEvent skip its snap logic on ACTION_UP.
	 */
	void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		cancelAnimation();
		mOnFlingCalled = true;
		if( mHScrollActive ) {
			mHScrollActive = false;
			int diffX = (int)e2.getX() - (int)e1.getX();
			switchViews(diffX < 0, mViewStartX, getMeasuredWidth(), velocityX);
			mViewStartX = 0;
		}
	}
	
	/**
	 * Velocities under MINIMUM_SNAP_VELOCITY are raised to it. Width 700, delta 500, velocity 0:
	 * ratio 0.714, influence 0.1008, distance 385.3, 385.3 / 2200 s rounds to 175 ms, times 6
	 * gives 1050 ms.
	 */
	private long calculateDuration(float delta, float width, float velocity) {
		final float halfScreenSize = width / 2;
		final float distanceRatio = delta / width;
		final float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(distanceRatio);
		final float distance = halfScreenSize + halfScreenSize * distanceInfluenceForSnapDuration;

		final long duration = 6 * Math.round(1000 * Math.abs(distance / Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(velocity))));
		return duration;
	}

	/**
	 * Maps a ratio of 0 to 1 onto sin of about -0.236 to 0.236, so the snap distance ranges from
	 * about 0.77 to 1.23 half widths.
	 */
	private float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values about 0.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}

	protected abstract void initNextView(HScrollContainer sv, boolean forward);
	protected abstract void viewSwitchInProgress(boolean forward);
}
