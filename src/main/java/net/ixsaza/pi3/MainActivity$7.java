/*
 * Tab bar subclass that adds only one behaviour: it sets up the activity's main menu right before
 * the tab bar's menu shows. Construction arguments pass straight to TabBarEx.
 */
package net.ixsaza.pi3;

import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.TabBarEx;

class MainActivity$7 extends TabBarEx
{

	final MainActivity mainActivity;

	protected void menuWillShow()
	{
		mainActivity.initMainMenu();
	}

	MainActivity$7(MainActivity activity, Context context, View view, PopupEngine.MenuListener menuListener, TabBarEx.TabListener tabListener, TabBarEx.Position position)
	{
		super(context, view, menuListener, tabListener, position);
		mainActivity = activity;
	}
}
