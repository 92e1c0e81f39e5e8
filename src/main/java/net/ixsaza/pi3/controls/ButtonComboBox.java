/*
 * Combines an optional text label with a ButtonSpinner in one row, passing most option, selection
 * and listener calls straight to the spinner. onMeasure sizes the two children by one of three
 * rules, and onLayout puts the label at the left and the spinner flush right, both centred
 * vertically. The row's height is the taller of the two children.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.shared.Utils;

/**
 *  TextView and Spinner as one element.
 */
public class ButtonComboBox extends ViewGroup {
	/**
	 * True only when a label resource was given, which is also the only case where the label was
	 * added as a child; onLayout checks it before placing the label.
	 */
	boolean mLabelPresent;
	protected ButtonSpinner mSelector;
	protected TextView mLabel;
	/**
	 * Fraction of the width given to the spinner; zero means the spinner is sized from its content
	 * instead.
	 */
	float mButtonSize;
	/**
	 * Pixels subtracted from the width before the fraction is applied.
	 */
	int mButtonSizeAdjustment;
	
	public ButtonComboBox(Context context, int iLabel, int[]aOptions)
	{
		super(context);
		
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER_VERTICAL);
		mLabel.setTextColor(0xFF000000);
		mLabel.setBackgroundColor(0x00000000);
		mLabel.setPadding(Utils.scale(context, 5f), 0, 0, 0);
		
		mSelector = new ButtonSpinner(context, aOptions);
		
		if(iLabel!=0)
			addView(mLabel);
		addView(mSelector);
		
		mButtonSize = 0;
		mButtonSizeAdjustment = 0;
	
		// set label
		if(iLabel!=0)
			setLabelText(iLabel);
		
		// if text label specified, use it
		mLabelPresent = (iLabel!=0);
		
		// set options where no vOptions array provided
		if(aOptions!=null)
			setOptions(aOptions);
	}
	public void setOverrideLabel(String text) {
		mSelector.setOverrideLabel(text);
	}
	/**
	 * The percentage is a fraction of the width, as used in onMeasure; a nonzero value switches
	 * measuring to the fixed-size rule.
	 */
	public void setOverrideButtonSize(float percentage) {
		mButtonSize = percentage;
	}
	public void setButtonSizeAdjustment(int pixels) {
		mButtonSizeAdjustment = pixels;
	}
	
	public void setReadOnly() {
		mSelector.setReadOnly();
	}
	
	// if true, clicking on the button moves to the next position immediately
	public void setTriggerMode(boolean value) {
		mSelector.setTriggerMode(value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		
		if(mLabel.getVisibility()==View.GONE)
		{
			// take all the space
			mSelector.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				heightMeasureSpec);
		}
		else if(mButtonSize==0)
		{
			// label takes what it needs, button takes what's left
			mLabel.measure(
		    		MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 
		    		heightMeasureSpec);
		    // The spinner gets at most what the label leaves; if that is under a third of the
		    // width, it is measured again at exactly a third, e.g. 100 px of a 300 px row.
		    mSelector.measure(
		    		MeasureSpec.makeMeasureSpec(width-mLabel.getMeasuredWidth(), MeasureSpec.AT_MOST), 
		    		heightMeasureSpec);
		    // lower limit
		    if(mSelector.getMeasuredWidth()<width/3)
		    {
			    mSelector.measure(
			    		MeasureSpec.makeMeasureSpec(width/3, MeasureSpec.EXACTLY), 
			    		heightMeasureSpec);
		    }
		}
		else
		{
			// take exact amount of space applied
			mSelector.measure(
					MeasureSpec.makeMeasureSpec(1+(int)((width-mButtonSizeAdjustment)*mButtonSize), MeasureSpec.EXACTLY), 
					heightMeasureSpec);
		    // The spinner was measured first at exactly 1+(width-adjustment)*fraction, e.g.
		    // 1+(int)((300-20)*0.5) = 141 px, so the label is capped at the remaining 159 px.
		    mLabel.measure(
		    		MeasureSpec.makeMeasureSpec(width-mSelector.getMeasuredWidth(), MeasureSpec.AT_MOST), 
		    		heightMeasureSpec);
		}
	    setMeasuredDimension(width, Math.max(mLabel.getMeasuredHeight(), mSelector.getMeasuredHeight()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		if(mLabelPresent && mLabel.getVisibility()!=View.GONE)
			mLabel.layout(0,
				(getMeasuredHeight()-mLabel.getMeasuredHeight())/2,
				mLabel.getMeasuredWidth(),
				(getMeasuredHeight()+mLabel.getMeasuredHeight())/2);
		
		// The spinner's right edge always matches the row's right edge; its top is offset by half
		// the spare height to centre it.
		mSelector.layout(getMeasuredWidth()-mSelector.getMeasuredWidth(),
				(getMeasuredHeight()-mSelector.getMeasuredHeight())/2,
				getMeasuredWidth(),
				(getMeasuredHeight()+mSelector.getMeasuredHeight())/2);
		
	}

	public void setLabelText(int iLabel) {
		mLabel.setText(iLabel);
	}

	public void setOptions(int [] aOptions) {
		mSelector.setOptions(aOptions);
	}
	public void setOptions(ArrayList<CharSequence> vOptions) {
		mSelector.setOptions(vOptions);
	}
	public TextView getLabelControl() {
	    return mLabel;
	}
	public void setSelectedIndex(int Index) {
		mSelector.setSelectedIndex(Index);
	}
	public int getSelectedIndex() {
		return mSelector.getSelectedIndex();
	}
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mSelector.setOnItemSelectedListener(listener);
	}
	public ButtonSpinner getControl() {
		return mSelector;
	}
    public void setIconLeft(Drawable icon) {
        mLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }	
}
