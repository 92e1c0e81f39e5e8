/*
 * Action bar subclass that sets up the activity's main menu just before the menu shows. On each
 * measure it also works out the width left for the activity's action bar content. The three layout
 * flags are fixed at construction and decide both the tab bar's share of the row and the number of
 * buttons.
 */
package net.ixsaza.pi3;

import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.shared.Utils;

class MainActivity$6 extends ActionBarEx
{

	final MainActivity mainActivity;
	private final boolean actionOnTop;
	private final boolean landscape;
	private final boolean menuOnAction;

	protected void menuWillShow()
	{
		mainActivity.initMainMenu();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int tabBarSize;
		int buttonCount;
		// The tab bar shares the row with the action bar only in landscape with the action bar at the bottom
		if(!actionOnTop && landscape && !menuOnAction)
			tabBarSize = mainActivity.mTabBar.getSize();
		else
			tabBarSize = 0;
		if(menuOnAction)
			buttonCount = 4;
		else
			buttonCount = 3;
		// Worked example: width 1000, no tab bar, menu on the action bar and scale(44) of 66 give
		// 1000 - 4*66 = 736.
		mainActivity.mActionBarWidth = (width - tabBarSize) - buttonCount * Utils.scale(mainActivity, 44F);
		if(mainActivity.mCalendarTabBar != null)
		{
			// The calendar tab bar gets four 64-unit slots or the remaining width, whichever is
			// smaller.
			int length = Math.min(4 * Utils.scale(mainActivity, 64F), mainActivity.mActionBarWidth);
			mainActivity.mCalendarTabBar.setLength(length);
		}
		// The width is stored before the superclass measures.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	MainActivity$6(MainActivity activity, Context context, View view, boolean option, PopupEngine.MenuListener menuListener, boolean actionOnTop, boolean landscape, boolean menuOnAction)
	{
		super(context, view, option, menuListener);
		mainActivity = activity;
		this.actionOnTop = actionOnTop;
		this.landscape = landscape;
		this.menuOnAction = menuOnAction;
	}
}
