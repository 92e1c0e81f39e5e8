/*
 * Draws optional hairline edges around a view's rectangle. set picks which of the four edges to
 * show, init turns them into line coordinates for a given size, and draw renders them, so init
 * must run again after set or after a size change.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 *  A box around the item, defines lines around the item.
 */
public class BoxLines {
	boolean mLineLeft, mLineTop, mLineRight, mLineBottom;
	float [] mLines;
	int mLinesIndex;
	Paint mLinePaint = new Paint();
	public Paint getPaint() { return mLinePaint; }

	public BoxLines(Context context) {
	    mLinePaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
	    mLinePaint.setStyle(Paint.Style.STROKE);
	    mLinePaint.setStrokeWidth(0f);
	    // Room for four lines of four floats each (x0, y0, x1, y1).
	    mLines = new float[16];
	}
	public void set(boolean lineLeft, boolean lineTop, boolean lineRight, boolean lineBottom) {
		mLineLeft = lineLeft;
    	mLineTop = lineTop;
    	mLineRight = lineRight;
    	mLineBottom = lineBottom;
	}
	public void init(int width, int height) {
		int i=0;
		if(mLineLeft) {
	    	mLines[i++] = 0f;
	    	mLines[i++] = 0f;
	    	mLines[i++] = 0f;
	    	mLines[i++] = height;
    	}
    	if(mLineTop) {
	    	mLines[i++] = 0f;
	    	mLines[i++] = 0f;
	    	mLines[i++] = width;
	    	mLines[i++] = 0f;
		}
    	if(mLineRight) {
	    	// Right and bottom edges sit at width-1 and height-1 so they fall on the last pixel
	    	// inside the view; e.g. width 100, height 40 with left and bottom set gives 0,0,0,40
	    	// and 0,39,100,39 and a count of 8.
	    	mLines[i++] = width-1;
	    	mLines[i++] = 0f;
	    	mLines[i++] = width-1;
	    	mLines[i++] = height;
    	}
    	if(mLineBottom) {
	    	mLines[i++] = 0f;
	    	mLines[i++] = height-1;
	    	mLines[i++] = width;
	    	mLines[i++] = height-1;
    	}
    	mLinesIndex = i;
	}
	public void draw(Canvas canvas) {
    	if(mLinesIndex!=0) {
    	    canvas.drawLines(mLines, 0, mLinesIndex, mLinePaint);
    	}
	}
}
