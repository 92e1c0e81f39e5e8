/*
 * Shows a text note field, formatted through UtilsText.formatCS, or the "none" label when the
 * result is empty, and opens NoteEditActivity to edit it. onClick sends the raw stored note and
 * the field key as "cookie". onActivityResult stores the returned "note" string under the same key
 * in the entity values.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NoteInitializer implements BaseEditorAdapter.CustomInitializer {
    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        CharSequence note = UtilsText.formatCS(view.getModel().getAsString((String) view.mInfo.mKey));
        if (TextUtils.isEmpty(note)) {
            view.mValue.setText(R.string.label_none);
        } else {
            // Only a non-empty note switches the button to vertical orientation; the empty branch
            // does not reset it.
            view.setButtonOrientation(LinearLayout.VERTICAL);
            view.mValue.setText(note);
        }
    }

    @Override
    public void onClick(Object fieldView) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        Context context = view.getContext();
        String note = view.getModel().getAsString((String) view.mInfo.mKey);
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("note", note);
        intent.putExtra("cookie", (String) view.mInfo.mKey);
        ((Activity) context).startActivityForResult(intent, 123);
    }

    @Override
    public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) {
        // Bundle.getString returns null when "note" is absent, and null is then stored under the
        // field key.
        entity.getEntityValues().put((String) field.mKey, result.getString("note"));
    }

    @Override public void onValueChange() { }
}
