/*
 * A list row with an icon at the left, a vertical text column in the middle and a menu button at
 * the right. Tapping the button opens a popup menu anchored at the button's centre. Subclasses
 * supply the label ids, commands and listener for that menu. Text colour and button background
 * come from ThemePrefs.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

public abstract class IconMenuListItem extends ViewGroup {

	protected TextView mName;
	protected ImageView mIcon;
	protected ImageButton mMenu;
	protected LinearLayout mInfoContainer;
	protected int mButtonSize;
	protected SpannableStringBuilder mBuilder;
	
	public IconMenuListItem(Context context, Drawable menuDrawable, View vg) {
		super(context);
		ThemePrefs prefs = ThemePrefs.getInstance(context);
		
		mIcon = new ImageView(context);
		mIcon.setScaleType(ImageView.ScaleType.CENTER);
		addView(mIcon);
		
		mInfoContainer = new LinearLayout(context);
		mInfoContainer.setOrientation(LinearLayout.VERTICAL);
		int sep = Utils.scale(context, 5);
		mInfoContainer.setPadding(0, sep, 0, sep);
		addView(mInfoContainer);
		
		mName = new TextView(context);
		mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mName.setLayoutParams(Utils.fillLineLayout());
		mName.setTextColor(prefs.getColor(ThemePrefs.COLOR_TEXT));
		mName.setBackgroundColor(Color.TRANSPARENT);
		mName.setGravity(Gravity.TOP | Gravity.LEFT);
		mInfoContainer.addView(mName);
		
		mMenu = new ImageButton(context);
		mMenu.setBackgroundDrawable(prefs.getButtonBg());
		mMenu.setImageDrawable(menuDrawable);
		mMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getLeft and getTop are relative to this row, so the point is the button's centre
				// in row coordinates; it is then converted into vg's coordinates for the popup.
				Point anchor = new Point(v.getLeft() + v.getMeasuredWidth() / 2, v.getTop() + v.getMeasuredHeight() / 2);
				Utils.translateCoordinates(anchor, IconMenuListItem.this, vg);
				// Labels are resolved to strings and passed with the command array; both come from
				// the subclass each time the menu opens.
				PopupEngine.showPopupMenu(vg, UtilsText.getStringArray(getContext(), getMenuLabels()), getMenuCommands(), anchor, PopupEngine.MenuDirection.UP_LEFT, getMenuListener());
			}
		});
		addView(mMenu);
		// Set after the children are created; onMeasure and onLayout size every fixed slot from
		// it.
		mButtonSize = Utils.scale(context, 44);
		mBuilder = new SpannableStringBuilder();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Icon and menu always get an exact square of mButtonSize. The text column gets the
		// remaining width exactly and an unbounded height: width 480 with a slot of 88 leaves 304.
		int s = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
		int guideline = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int fullWidth = w;
		widthMeasureSpec = s;
		mIcon.measure(widthMeasureSpec, widthMeasureSpec);
		w -= mButtonSize;
		mMenu.measure(widthMeasureSpec, widthMeasureSpec);
		w -= mButtonSize;
		mInfoContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), guideline);
		setMeasuredDimension(fullWidth, Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is centred vertically in the row height, and the icon is centred horizontally
		// within its slot.
		int h = getMeasuredHeight();
		int start = 0;
		mIcon.layout(start+(mButtonSize-mIcon.getMeasuredWidth())/2, (h-mIcon.getMeasuredHeight())/2, start+(mButtonSize+mIcon.getMeasuredWidth())/2, (h+mIcon.getMeasuredHeight())/2);
		start += mButtonSize;
		mInfoContainer.layout(start, (h-mInfoContainer.getMeasuredHeight())/2, start+mInfoContainer.getMeasuredWidth(), (h+mInfoContainer.getMeasuredHeight())/2);
		start += mInfoContainer.getMeasuredWidth();
		mMenu.layout(start, (h-mMenu.getMeasuredHeight())/2, start+mMenu.getMeasuredWidth(), (h+mMenu.getMeasuredHeight())/2);
	}
	
	/**
	 * Label ids and the command array are used side by side in the popup, so they are expected to
	 * match in length.
	 */
	public abstract int[] getMenuLabels();
	public abstract int[] getMenuCommands();
	public abstract PopupEngine.MenuListener getMenuListener();
}
