/*
 * Draws a toggle button as a filled rectangle with a one-pixel frame, swapping text and fill
 * colours between the checked and unchecked states. By default it acts like a radio button: once
 * checked, further clicks are swallowed, while the uncheckable mode lets a click clear it.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 *  Button which can represent a state.
 */
public class CompactCompoundButton extends CompoundButton {
    ThemePrefs mTheme;
    Paint mTextPaint;
    Paint mBgPaint;
    Paint mFramePaint;
    boolean mUncheckable;
    
    public CompactCompoundButton(Context context) {
    	this(context, false);
    }

    public CompactCompoundButton(Context context, boolean uncheckable) {
        super(context);
        // if uncheckable, a click on a checked button unchecks it
        mUncheckable = uncheckable;
        mTheme = ThemePrefs.getInstance(context);
        this.setEllipsize(TextUtils.TruncateAt.END);
        this.setBackgroundDrawable(mTheme.getButtonBg());
        this.setGravity(Gravity.CENTER);
        int iMarginH = Utils.scale(context, 5f);
        this.setPadding(0, iMarginH, 0, iMarginH);
        mTextPaint = new Paint();
        mBgPaint = new Paint();
        mFramePaint = new Paint();
        mFramePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        
        // makes the button clickable
        setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
			}
        });
        setChecked(false);
    }
    
    // unless uncheckable, clicks on a checked button are ignored
    @Override
    public boolean performClick() {
        // Returning true reports the click as handled without toggling, so a checked button stays
        // checked.
        if(!mUncheckable && isChecked()) {
        	return true;
        }
        return super.performClick();
    }
    
    @Override
    public void setChecked(boolean checked) {
    	super.setChecked(checked);
        // The paints are created only after the superclass constructor, which can already call
        // setChecked; without this check that call would reach null paints.
        if(mTextPaint!=null) {
        	setTextColor(mTheme.getColor(checked?ThemePrefs.COLOR_BG_MAIN:ThemePrefs.COLOR_SEPARATORS));
            mBgPaint.setColor(mTheme.getColor(checked?ThemePrefs.COLOR_SEPARATORS:ThemePrefs.COLOR_BG_HEADER_OTHER));
            this.invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);
        // The frame stops one pixel short so its right and bottom edges stay inside the view;
        // super then draws the text on top of both rectangles.
        canvas.drawRect(0, 0, getMeasuredWidth()-1, getMeasuredHeight()-1, mFramePaint);
    	super.onDraw(canvas);
    }
}
