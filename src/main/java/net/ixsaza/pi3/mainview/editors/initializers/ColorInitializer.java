/*
 * Shows a color field as a colored badge, or as the "none" label when the stored value is 0, and
 * opens ColorSelectionActivity to pick a new color. onClick sends the current color, the
 * allow-none flag and the field key as "cookie". onActivityResult stores the returned color
 * through setColor. Reads and writes in this class all go through the protected getColor and
 * setColor, so a subclass can change where the value lives.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ColorInitializer implements BaseEditorAdapter.CustomInitializer {
    /**
     * Sent to the selection activity as "allowEmpty"; false until setAllowNone is called.
     */
    boolean mAllowNone;

    /**
     * Returns this so it can be chained after the constructor.
     */
    public ColorInitializer setAllowNone(boolean allow) {
        mAllowNone = allow;
        return this;
    }

    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        int iColor = getColor(view.getEntity(), view.mInfo);
        if (iColor != 0) {
            // Zero is taken as "no color" before alpha is forced. Otherwise 0 would become opaque
            // black; 0x3366CC, for example, becomes 0xFF3366CC.
            iColor |= 0xFF000000;
            view.mValue.setCompoundDrawablesWithIntrinsicBounds(new ColorBadgeDrawable(iColor, view.getMinHeight()), null, null, null);
            view.mValue.setText("");
            if (Utils.isTablet(view.getContext())) {
                view.mValue.setPadding(0, 0, 0, 0);
            }
        } else {
            view.mValue.setText(R.string.label_none);
        }
    }

    @Override
    public void onClick(Object fieldView) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        Context context = view.getContext();
        int iColor = getColor(view.getEntity(), view.mInfo);
        // Unlike init, this has no zero check, so a stored 0 is sent as 0xFF000000.
        iColor |= 0xFF000000;
        Intent intent = new Intent(context, ColorSelectionActivity.class);
        intent.putExtra("color", iColor);
        intent.putExtra("allowEmpty", mAllowNone);
        intent.putExtra("cookie", (String) view.mInfo.mKey);
        ((Activity) context).startActivityForResult(intent, 107);
    }

    @Override
    public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) {
        // If the result has no "color" entry, -1 is stored, which as an ARGB int is 0xFFFFFFFF
        // rather than 0.
        setColor(entity, field, result.getInt("color", -1));
    }

    @Override public void onValueChange() { }

    protected void setColor(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, int color) {
        entity.getEntityValues().put((String) field.mKey, color);
    }

    protected int getColor(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field) {
        return entity.getEntityValues().getAsInteger((String) field.mKey);
    }
}
