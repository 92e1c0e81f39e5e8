/*
 * One step of a wizard. The left button reads Cancel on the first step and Previous otherwise, and
 * both finish with RESULT_CANCELED. The right button reads Finish on the last step and Next
 * otherwise, and calls onNext. isFirst and isLast are read during onCreate, so subclasses must be
 * able to answer them by then.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;

public abstract class WizardActivity extends ActionBarActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.addButton(mActionBar.getTextButton(true, 
                isFirst() ? R.string.button_cancel : R.string.button_previous,
                isFirst() ? R.drawable.btn_cancel : R.drawable.btn_prev,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }));
        mActionBar.replaceMenu(mActionBar.getTextButton(false,
                isLast() ? R.string.button_finish : R.string.button_next, 
                        isLast() ? R.drawable.btn_finish : R.drawable.btn_next,
                        new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onNext();
                }
        }));
        
        int hPadding = mActionBar.enableLandscapePadding(true);
        mActionBar.enableMenuLandscapePadding(true);
        // Side padding is three times the returned value and top and bottom padding is half of it:
        // for example, 8 gives 24 at each side and 4 at top and bottom.
        mContainer.setPadding(hPadding * 3, hPadding / 2, hPadding * 3, hPadding / 2);
        
    }
    
    protected abstract void onNext();
    protected abstract boolean isFirst();
    protected abstract boolean isLast();

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener();
    }
}
