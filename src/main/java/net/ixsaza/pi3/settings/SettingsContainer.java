/*
 * Splits the screen between the settings page list and the current page with a draggable divider.
 * It is laid out side by side in landscape and stacked in portrait. The ratio is read from and
 * written back to the activity's RatioPrefs under the key for the current orientation. Whenever
 * the page becomes visible with no page selected, the first page is chosen.
 */
package net.ixsaza.pi3.settings;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.shared.Utils;

public class SettingsContainer extends FlexibleDividerViewGroup
{
    public static final float DEFAULT_RATIO_P = 1.0f;
    public static final float DEFAULT_RATIO_L = 0.33f;
    
    SettingsActivity mParent;
    SettingsPageList mList;
    SettingsPage     mPage;

    public SettingsContainer(SettingsActivity parent)
    {
        super(parent);
        mParent = parent;
        
        mList = new SettingsPageList(parent);
        mPage = new SettingsPage(parent);
        boolean isLandscape = Utils.isLandscape(parent);
        float ratio = parent.getRatioPrefs().getFloat(isLandscape ? "appSettingsRatioL" : "appSettingsRatioP");
        init(new View[] { mList, mPage }, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, 0, 1);
        // Any ratio other than list-only shows the page, so one must be selected. The call is
        // posted so it runs after construction instead of from inside the switcher's factory.
        if (ratio != 1.0f && mParent.mActivePage == -1)
        {
            post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    mParent.setActivePage(SettingsActivity.PAGES[0]);
                }
            });
        }
    }

    @Override
    protected void trackingFinished()
    {
        final float newRatio = getRatio();
        mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appSettingsRatioL" : "appSettingsRatioP", newRatio);
        if (newRatio != 1.0f && mParent.mActivePage == -1)
        {
            mParent.setActivePage(SettingsActivity.PAGES[0]);
        }
    }
    
    public void refresh()
    {
        // Skips whichever side is fully collapsed: ratio 0 hides the list, 1 hides the page.
        if (getRatio() != 0)
            mList.refresh();
        if (getRatio() != 1)
            mPage.refresh();
    }
}
