/*
 * Sets up an edit field view to show its separate label in place of a hint, and applies an input
 * type that defaults to capitalised-sentence text. Clicks, activity results and value changes do
 * nothing here.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LabelEditTextInitializer implements BaseEditorAdapter.CustomInitializer {
    int mFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;

    /**
     * Replaces the whole input type, so callers must pass a class such as TYPE_CLASS_TEXT together
     * with any flags. Returns this for chaining.
     */
    public LabelEditTextInitializer setTextFlags(int flags) {
        mFlags = flags;
        return this;
    }

    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        EditFieldView view = (EditFieldView) fieldView;
        view.mLabel.setVisibility(View.VISIBLE);
        // The visible label takes the hint's place, so the hint is cleared.
        view.mEdit.setHint(null);
        view.mEdit.setInputType(mFlags);
    }

    @Override public void onClick(Object fieldView) { }
    @Override public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) { }
    @Override public void onValueChange() { }
}
