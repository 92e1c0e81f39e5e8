/*
 * Places children left to right and wraps to a new line when the next child would pass the content
 * width. onMeasure simulates the wrapping to find the total height and records, for each line, the
 * width left over. onLayout repeats the same wrapping and uses those records to right-align lines
 * when gravity includes RIGHT, so it depends on onMeasure having filled mLineShifts first. With
 * content width 300 and children 120, 120 and 100 wide, the third wraps; the lines get shifts of
 * 60 and 200.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class FlowLayout extends ViewGroup {
    
    /**
     * Only the RIGHT bits are consulted; any other value lays lines out from the left.
     */
    int mGravity = Gravity.LEFT;
    
    // contains line shifts for right gravity
    ArrayList<Integer> mLineShifts = new ArrayList<Integer>(); 

    public FlowLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measuring a flow layout rather comes down to a simulation
        // of the onLayout logic.
        
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int contentWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        // Children may be as wide as the full measured width, padding included, and their height
        // is effectively unbounded.
        final int childWidthMS = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        final int childHeightMS = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
        
        int x=0;
        int y=0;
        int h=0; // current line height
        
        View v;
                
        mLineShifts.clear();
        
        for(int i=0; i<getChildCount(); ++i) {
            v = getChildAt(i);
            v.measure(childWidthMS, childHeightMS);
            
            // A child that would overflow starts a new line; the finished line's free width is
            // recorded first.
            if (x + v.getMeasuredWidth() > contentWidth) {
                // add a new line shift record for right gravity
                mLineShifts.add(contentWidth - x);
                x = 0;
                y += h;
                h = 0;
            }

            h = Math.max(h, v.getMeasuredHeight());
            x += v.getMeasuredWidth();
        }
        
        // The last line is only closed here, since no overflow ends it; with no children, the
        // height is just the padding.
        if (x!=0) {
            // adding last line record
            y += h;
            mLineShifts.add(contentWidth - x);
        }
        
        setMeasuredDimension(maxWidth, y + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {        
        final Iterator<Integer> linesIter = mLineShifts.iterator();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        
        // The first line's shift is taken before the loop; later lines take the next shift at each
        // wrap, in the same order onMeasure recorded them.
        if (((mGravity & Gravity.RIGHT) == Gravity.RIGHT) &&
            linesIter.hasNext()) {
            x = getPaddingLeft() + linesIter.next();
        }
        
        // Right edge of the content area, the layout-side counterpart of contentWidth in
        // onMeasure, offset by the left padding.
        final int leftToRight = getMeasuredWidth() - getPaddingRight();
        int h = 0;
        
        View v;
        int w, nextH;
        for(int i=0; i<getChildCount(); ++i) {
            v = getChildAt(i);
            
            w = v.getMeasuredWidth();
            nextH = v.getMeasuredHeight();
            
            // Must wrap at exactly the same children as onMeasure, or the line shifts would be
            // applied to the wrong lines.
            if (x + v.getMeasuredWidth() > leftToRight) {
                x = getPaddingLeft();
                y += h;
                h = 0;
                if ((mGravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    x = getPaddingLeft() + linesIter.next();
                }
            }
            
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            x += w;
            h = Math.max(h, nextH);
        }
    }
    
    /**
     * Takes effect at the next layout; no layout is requested here.
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
    }
}
