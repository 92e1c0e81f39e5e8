/*
 * Paints a shadow drawable along one edge of an anchor view, with the direction picking the image
 * and the light or dark theme picking its variant and strength. The constructor resolves the
 * drawable once. onDraw stretches it over whatever size layout assigns. getPreferredWidth and
 * getPreferredHeight give the thickness across the shadow and fill the parent along it.
 * setupRelativeLayoutParams uses those sizes to place the view beside an anchor inside a
 * RelativeLayout.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;

public class ShadowView extends View {
	public static enum Direction {LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP};		
	
	Direction mDirection;
	Drawable mDrawable;
	
	@SuppressWarnings("deprecation")
	public ShadowView(Context ctx, Direction dir) {
		super(ctx);
		mDirection = dir;
		
		// Every direction, including the default branch, assigns a real resource id, so the -1
		// never reaches getDrawable.
		int shadowId = -1;
		
		boolean lightTheme = ThemePrefs.getInstance(ctx).isLight();
		
		switch (dir) {
		case LEFT_TO_RIGHT:	
			shadowId = lightTheme ? R.drawable.shadow_lr : R.drawable.shadow_dark_lr;
			break;
		case RIGHT_TO_LEFT:	
			shadowId = lightTheme ? R.drawable.shadow_rl : R.drawable.shadow_dark_rl;
			break;
		case BOTTOM_TO_TOP:	
			shadowId = lightTheme ? R.drawable.shadow_bt : R.drawable.shadow_dark_bt;
			break;
		case TOP_TO_BOTTOM:	
		default:
			shadowId = lightTheme ? R.drawable.shadow_tb : R.drawable.shadow_dark_tb;
			break;
		}
		
		mDrawable = ctx.getResources().getDrawable(shadowId);
		// Drawable alpha runs 0 to 255, so the light theme shows the shadow at twice the strength
		// of the dark one.
		mDrawable.setAlpha(lightTheme ? 128 : 64);
		// A transparent background leaves the drawable as the only thing painted.
		setBackgroundColor(0x00000000);
	}
	
	/**
	 * Horizontal shadows are as thick as the image is wide; for example, left-to-right returns the
	 * intrinsic width, while top-to-bottom returns FILL_PARENT.
	 */
	public int getPreferredWidth() {
		if (mDirection == Direction.LEFT_TO_RIGHT || mDirection == Direction.RIGHT_TO_LEFT)
			return mDrawable.getIntrinsicWidth();
		else
			return ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	public int getPreferredHeight() {
		if (mDirection == Direction.LEFT_TO_RIGHT || mDirection == Direction.RIGHT_TO_LEFT)
			return ViewGroup.LayoutParams.FILL_PARENT;
		else
			return mDrawable.getIntrinsicHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Bounds are reset on every draw, so the image always stretches to the current measured
		// size, even after a relayout.
		mDrawable.setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		mDrawable.draw(canvas);
	}

	/**
	 * If our parent is a relative layout, this helper method sets up
	 * our layout params so the shadow is placed next to the anchor view
	 * @param relativeId The id of the anchor view
	 */
	public void setupRelativeLayoutParams(int relativeId) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPreferredWidth(), getPreferredHeight());
		
		// The first switch puts the shadow on the side of the anchor that matches the direction,
		// for example BELOW for TOP_TO_BOTTOM.
		switch (mDirection) {
		case LEFT_TO_RIGHT:
			params.addRule(RelativeLayout.RIGHT_OF, relativeId);
			break;
		case RIGHT_TO_LEFT:
			params.addRule(RelativeLayout.LEFT_OF, relativeId);
			break;
		case TOP_TO_BOTTOM:
			params.addRule(RelativeLayout.BELOW, relativeId);
			break;
		case BOTTOM_TO_TOP:
			params.addRule(RelativeLayout.ABOVE, relativeId);
			break;
		}
		
		// The second switch pins the cross edges to the anchor, so a top-to-bottom shadow spans
		// the anchor's width and is only its intrinsic height thick.
		switch (mDirection) {
		case LEFT_TO_RIGHT:
		case RIGHT_TO_LEFT:
			params.addRule(RelativeLayout.ALIGN_TOP, relativeId);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, relativeId);
			break;
		case TOP_TO_BOTTOM:
		case BOTTOM_TO_TOP:
			params.addRule(RelativeLayout.ALIGN_LEFT, relativeId);
			params.addRule(RelativeLayout.ALIGN_RIGHT, relativeId);
			break;
		}
		
		// Replaces any layout params set earlier.
		setLayoutParams(params);
	}
}
