/*
 * Shows an integer field of a button field view as a checkbox icon and flips it on each click. The
 * constructor tints the on and off icons with the theme text color once. Both init and onClick go
 * through updateButton, which reads the field from the view's model and picks the matching icon.
 * onClick writes the flipped value into the model before it redraws, so the icon always reflects
 * the stored value.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class CheckBoxInitializer implements BaseEditorAdapter.CustomInitializer {
    /**
     * Both icons are built once per initializer and shared by every field view it serves; each
     * redraw wraps one in a new PaddedDrawable.
     */
    Drawable mCheckOff;
    Drawable mCheckOn;

    public CheckBoxInitializer(Context ctx) {
        mCheckOff = Utils.getColoredIcon(ctx, R.drawable.btn_check_off, ThemePrefs.COLOR_TEXT);
        mCheckOn = Utils.getColoredIcon(ctx, R.drawable.btn_check_on, ThemePrefs.COLOR_TEXT);
    }

    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        updateButton((ButtonFieldView) fieldView);
    }

    @Override
    public void onClick(Object fieldView) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        // Any nonzero value counts as checked, so a stored 2 becomes 0 on the first click and 1 on
        // the next; after one click the value is always 0 or 1.
        boolean checked = view.getModel().getAsInteger((String) view.mInfo.mKey) != 0;
        view.getModel().put((String) view.mInfo.mKey, checked ? 0 : 1);
        updateButton(view);
        onValueChange();
    }

    /**
     * The chosen icon is padded to the view's minimum height. On tablets the value view's padding
     * is zeroed first.
     */
    void updateButton(ButtonFieldView view) {
        if (Utils.isTablet(view.getContext())) {
            view.mValue.setPadding(0, 0, 0, 0);
        }
        boolean checked = view.getModel().getAsInteger((String) view.mInfo.mKey) != 0;
        view.mValue.setCompoundDrawablesWithIntrinsicBounds(
                new PaddedDrawable(checked ? mCheckOn : mCheckOff, view.getMinHeight()), null, null, null);
    }

    @Override public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) { }
    @Override public void onValueChange() { }
}
