/*
 * Builds a horizontal strip of three single-line text fields in theme colours: a left field pinned
 * to the left edge, a right field pinned to the right edge, and a center field stretched between
 * them. setTexts fills the fields, marking the side texts with arrows and widening the padding of
 * an empty side. appendToView wraps another view together with this strip in a new RelativeLayout,
 * with the strip at the top or the bottom.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class NavAssistView extends RelativeLayout {
	
	public static final int FIELD_LEFT = 1;
	public static final int FIELD_RIGHT = 2; 
	
	TextView mLeft;
	TextView mRight;
	TextView mCenter;
	int mPadding;
	
	public NavAssistView(Context ctx) {
		super(ctx);
		
		setBackgroundColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_NH_BG));

		// Base padding in pixels, scaled from 4; setTexts multiplies it by 8 for an empty side
		// field.
		mPadding = Utils.scale(ctx, 4);
		
		// Create views
		mLeft = createTextViewControl();
		mLeft.setPadding(mPadding, 0, 0, 0);

		mRight = createTextViewControl();
		mRight.setPadding(0, 0, mPadding, 0);

		mCenter = createTextViewControl();
		
		// Layout functionality setup with children.
		LayoutParams l = new LayoutParams(
	 			ViewGroup.LayoutParams.WRAP_CONTENT,
	 			ViewGroup.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
		mLeft.setLayoutParams(l);
		// The IDs let the center field's LEFT_OF and RIGHT_OF rules refer to the side fields.
		mLeft.setId(FIELD_LEFT);

		l = new LayoutParams(
	 			ViewGroup.LayoutParams.WRAP_CONTENT,
	 			ViewGroup.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRight.setLayoutParams(l);
		mRight.setId(FIELD_RIGHT);

		l = new LayoutParams(
	 			ViewGroup.LayoutParams.FILL_PARENT,
	 			ViewGroup.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.LEFT_OF, FIELD_RIGHT);		// Center field fills the space between the left and right fields.
		l.addRule(RelativeLayout.RIGHT_OF, FIELD_LEFT);
		mCenter.setLayoutParams(l);
		
		addView(mLeft);
		addView(mRight);
		addView(mCenter);
	}
	 
	 public RelativeLayout appendToView(View v, boolean stripOnBottom)		// Creates a container holding the given view and this strip.
	 {
		 RelativeLayout vg = new RelativeLayout(getContext());
		 ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		 vg.setLayoutParams(lp);
		 
		 LayoutParams l = new LayoutParams(
		 			ViewGroup.LayoutParams.FILL_PARENT,
		 			ViewGroup.LayoutParams.WRAP_CONTENT);
		 l.addRule(stripOnBottom == true ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		 setLayoutParams(l);
		 setId(FIELD_LEFT);		// Sets view ID so that layout for the view can be made
		 
		 l = new LayoutParams(
		 			ViewGroup.LayoutParams.FILL_PARENT,
		 			ViewGroup.LayoutParams.FILL_PARENT);
		 l.addRule(!stripOnBottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		 // The wrapped view fills the rest of the container. It sits above the strip when the
		 // strip is at the bottom and below it otherwise, found through the ID given to the strip
		 // just before.
		 l.addRule(stripOnBottom == true ? RelativeLayout.ABOVE : RelativeLayout.BELOW, FIELD_LEFT);
		 v.setLayoutParams(l);
		 vg.addView(v);
		 vg.addView(this);
		 
		 return vg;
	 }
	private TextView createTextViewControl() {

		Context ctx = getContext();
		TextView tv = new TextView(ctx);
		tv.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_NH_TEXT));
		tv.setBackgroundColor(0);
		tv.setGravity(Gravity.CENTER);
		// getTextSize reports pixels, so setting the size in pixels shrinks the default text to
		// 90%.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 0.9f);
		tv.setSingleLine();
		return tv;
	}
	
	public void setTexts(CharSequence leftText, CharSequence centerText, CharSequence rightText)
	{

		int nPadding = mPadding;
		// An empty side field keeps extra padding so the center text stays in place.
		if (leftText == null)
		{
			// With padding p, an empty left field keeps p on its left and reserves 8p on its
			// right.
			mLeft.setPadding(nPadding, 0, nPadding * 8, 0);
			leftText = "";
		}
		else
		{
			mLeft.setPadding(nPadding, 0, 0, 0);
			// Non-empty side texts get arrow marks, so a left text "Prev" shows as "<< Prev" and a
			// right text "Next" as "Next >>".
			leftText = "<< " + leftText;
		}
		if (centerText == null)
			centerText = "";
		
		if (rightText == null)
		{
			mRight.setPadding(nPadding * 8, 0, nPadding, 0);
			rightText = "";
		}
		else
		{
			mRight.setPadding(0, 0, nPadding, 0);
			rightText = rightText + " >>";
		}
		// Set text to left/center/right fields
		mLeft.setText(leftText);
		mCenter.setText(centerText);
		mRight.setText(rightText);
	}
}
