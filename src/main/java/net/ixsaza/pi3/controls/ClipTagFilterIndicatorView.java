/*
 * Shows two areas, one with a text count of clipboard entries and one with an icon per tag in the
 * active filter, laid out side by side in landscape and one above the other in portrait.
 * setClipboard and setTagFilter each clear and rebuild their own area, so they can be called again
 * whenever the data changes. A long press opens the clipboard context menu at the last touch point
 * recorded while intercepting touches.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 *  Shows the clipboard content count and the active tag filter.
 */
public class ClipTagFilterIndicatorView extends LinearLayout implements View.OnLongClickListener {
	
	LinearLayout mClipboard, mTagFilter;
    Point mLastCoordinates;
    int mIconSize;

    public ClipTagFilterIndicatorView(Context context) {
        super(context);

		boolean landscape = Utils.isLandscape(context);
		mIconSize = Utils.scale(context, 16);
		ThemePrefs theme = ThemePrefs.getInstance(context);
			
		this.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_NH_BG));

		mClipboard = new LinearLayout(context);
		mClipboard.setOrientation(landscape ? VERTICAL : HORIZONTAL);
		// In landscape each area wraps its width and fills the height; in portrait it fills the
		// width and wraps its height, matching the outer orientation set below.
		mClipboard.setLayoutParams(new LinearLayout.LayoutParams(landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, !landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));

		mTagFilter = new LinearLayout(context);
		mTagFilter.setOrientation(landscape ? VERTICAL : HORIZONTAL);
		mTagFilter.setLayoutParams(new LinearLayout.LayoutParams(landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, !landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));

		this.setOrientation(!landscape ? VERTICAL : HORIZONTAL);
		this.addView(mClipboard);
		this.addView(mTagFilter);
		
		mClipboard.setGravity(Gravity.CENTER);
		mTagFilter.setGravity(Gravity.CENTER);

		this.setOnLongClickListener(this);
    }
    public void setTagFilter(ArrayList<Long> vTagFilterIds) {
    	mTagFilter.removeAllViews();
    	// Padding is reset before the early return so an empty filter leaves no gap.
    	mTagFilter.setPadding(0, 0, 0, 0);
    	if(vTagFilterIds==null || vTagFilterIds.size()==0)
    		return;
    	
		Context context = this.getContext();
		boolean landscape = Utils.isLandscape(context);
		int iPadding = Utils.scale(context, 2f);
		mTagFilter.setPadding(landscape ? iPadding : 0, landscape ? 0 : iPadding, landscape ? iPadding : 0, landscape ? 0 : iPadding);
		
		// An id of 0 gets the outline icon, added before the coloured icons from the query.
		if(vTagFilterIds.contains(new Long(0))) {
			addIcon(0);
		}
		
		// Fetches only the colour of each filtered tag, ordered by title ignoring case, so icons
		// follow the tags' alphabetical order.
		Cursor cTags = this.getContext().getContentResolver().query(PIContract.PITags.CONTENT_URI, new String [] { "tag_color" }, 
				"_id IN (" + Utils.listToString(vTagFilterIds) + ")",
				null, "tag_title COLLATE NOCASE");
		while(cTags.moveToNext())
		{
			// Forces full opacity on the stored colour, e.g. 0x336699 becomes 0xFF336699.
			addIcon(0xff000000|cTags.getInt(0));
		}
		cTags.close();
    }
    public void setClipboard(ArrayList<?> vClipboard) {
    	mClipboard.removeAllViews();
    	if(vClipboard==null || vClipboard.size()==0)
    		return;
    	
		Context context = this.getContext();
		boolean landscape = Utils.isLandscape(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		
		TextView label;
    	if(landscape) {
    		label = new VerticalTextView(context);
    	} else {
    		label = new TextView(context);
    	}
    	label.setTextColor(theme.getColor(ThemePrefs.COLOR_NH_TEXT));
    	label.setBackgroundColor(0);
    	label.setGravity(Gravity.CENTER);
    	// Shrinks the label to 90% of its default text size.
    	label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize()*0.9f); 
    	label.setText(
    			String.format(context.getString(R.string.label_x_in_clipboard), 
    			UtilsDate.formatInterval(context, vClipboard.size(), R.string.label_event, R.string.label_events)));
    	mClipboard.addView(label);
    }
    private void addIcon(int color) {
		ImageView icon = new ImageView(getContext());
		icon.setImageResource(color==0?R.drawable.icon_tag_empty:R.drawable.icon_tag);
		icon.setColorFilter(color);
    	icon.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));
		mTagFilter.addView(icon);
    }

	// remembers the touch position for the context menu
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
    	// Kept for onLongClick; passing the event on to super leaves normal touch handling
    	// unchanged.
    	mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
		return super.onInterceptTouchEvent(event);
	}
	
    public boolean onLongClick(View view) {
    	// Returns false, leaving the long press unconsumed, when the context is not MainActivity.
    	return (this.getContext() instanceof MainActivity) && 
    		ActionMenu.showClipboardContextMenu((MainActivity)this.getContext(), this, mLastCoordinates);
    }   
}
