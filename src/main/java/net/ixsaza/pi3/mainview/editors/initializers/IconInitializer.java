/*
 * Shows an icon field as text, or as the "none" label, and opens IconSelectionActivity to choose
 * another icon. Only the displayed text passes through UtilsText.emojiToString. onClick sends the
 * raw stored value and the field key as "cookie". onActivityResult writes the returned "icon"
 * string back through setIcon, and reads go through the protected getIcon.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class IconInitializer implements BaseEditorAdapter.CustomInitializer {
    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        // The empty check runs on the converted text, so a stored value that converts to an empty
        // string also shows "none".
        String icon = UtilsText.emojiToString(getIcon(view.getEntity(), view.mInfo));
        if (TextUtils.isEmpty(icon)) {
            view.mValue.setText(R.string.label_none);
        } else {
            view.mValue.setText(icon);
            // Only the icon case enlarges the text, to 30 dip; the "none" label keeps the view's
            // existing size.
            view.mValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
        }
    }

    @Override
    public void onClick(Object fieldView) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        Context context = view.getContext();
        String icon = getIcon(view.getEntity(), view.mInfo);
        Intent intent = new Intent(context, IconSelectionActivity.class);
        intent.putExtra("icon", icon);
        intent.putExtra("cookie", (String) view.mInfo.mKey);
        ((Activity) context).startActivityForResult(intent, 122);
    }

    @Override
    public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) {
        // Bundle.getString returns null when "icon" is absent, and that null is put into the
        // entity values.
        setIcon(entity, field, result.getString("icon"));
    }

    @Override public void onValueChange() { }

    protected void setIcon(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, String icon) {
        entity.getEntityValues().put((String) field.mKey, icon);
    }

    protected String getIcon(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field) {
        return entity.getEntityValues().getAsString((String) field.mKey);
    }
}
