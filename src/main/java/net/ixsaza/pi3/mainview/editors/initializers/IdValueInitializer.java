/*
 * Lets a button field pick one option from the field info's extra values. Each option is a
 * ContentValues with "rowId" and "value", plus an optional "color" or "icon". The model stores the
 * chosen rowId under the field key. init and the dialog's click handler both call refreshButton,
 * which finds the option with the stored id and shows its text and badge or icon. onClick builds a
 * single-choice dialog from the options. Subclasses can adjust the dialog through configureAlert
 * and react to a pick through onValueUpdated; callers may also pass a one-off Runnable.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class IdValueInitializer implements BaseEditorAdapter.CustomInitializer {
    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        ButtonFieldView view = (ButtonFieldView) fieldView;
        refreshButton(view);
    }

    @Override
    public void onClick(Object fieldView) {
        // The plain interface click runs with no extra callback.
        onClick(fieldView, null);
    }

    public void onClick(final Object fieldView, final Runnable customOnChange) {
        final ButtonFieldView view = (ButtonFieldView) fieldView;
        CharSequence[] items = new CharSequence[view.mInfo.mExtraValues.size()];
        Drawable[] icons = new Drawable[view.mInfo.mExtraValues.size()];
        // Icons are kept only if every option has a color or an icon; a single option with neither
        // drops the icons for the whole list.
        boolean treatAsColor = true;
        int selectedItem = -1;
        long idCurrent = view.getModel().getAsLong((String) view.mInfo.mKey);
        Context context = view.getContext();
        int iconSize = view.getMinHeight();

        // Items and icons are stored by index, so walking backwards keeps the list order. If
        // several options share the current id, the lowest index wins because it is assigned last.
        for(int i = view.mInfo.mExtraValues.size() - 1; i >= 0; i--) {
            ContentValues cv = view.mInfo.mExtraValues.get(i);
            items[i] = cv.getAsString("value");
            if (idCurrent == cv.getAsLong("rowId")) {
                selectedItem = i;
            }
            if (cv.containsKey("color")) {
                // An option with both a color and an icon shows the color badge.
                icons[i] = new ColorBadgeDrawable(cv.getAsInteger("color"), iconSize);
            } else if (cv.containsKey("icon")) {
                icons[i] = new PaddedDrawable(Utils.getColoredIcon(context, cv.getAsInteger("icon")), iconSize);
            } else {
                treatAsColor = false;
            }
        }

        if (!treatAsColor) {
            icons = null;
        }

        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, items, icons);
        adapter.setSelectedItem(selectedItem);
        // Without icons, rows get extra left padding and a minimum height, 5 and 40 passed through
        // Utils.scale, so the text-only list stays readable.
        if (icons == null) {
            adapter.setExtraLeftPadding(Utils.scale(context, 5));
            adapter.setMinHeight(Utils.scale(context, 40));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setInverseBackgroundForced(true);

        alert.setTitle(view.mInfo.mTitle);
        // The tapped index maps to the same index in the extra values, because the items were
        // filled by index. After the id is written, the button redraws, the dialog closes, and
        // then onValueUpdated and the custom runnable run, in that order.
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface di, int i) {
                long id = view.mInfo.mExtraValues.get(i).getAsLong("rowId");
                view.getModel().put((String) view.mInfo.mKey, id);
                refreshButton(view);
                di.dismiss();
                onValueUpdated();
                if (customOnChange != null) {
                    customOnChange.run();
                }
            }});
        // Runs after the title and list are set, so a subclass hook sees the finished builder
        // before show.
        configureAlert(alert);

        alert.show();
    }

    protected void configureAlert(AlertDialog.Builder alert) { }

    @Override public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) { }
    @Override public void onValueChange() { }

    protected void onValueUpdated() { }

    /**
     * Stops at the first option whose rowId equals the stored id. If no option matches, the button
     * keeps whatever text and drawable it already had. A color or icon of 0 counts as absent, and
     * color is checked before icon.
     */
    private void refreshButton(ButtonFieldView view) {
        long idCurrent = view.getModel().getAsLong((String) view.mInfo.mKey);
        for(ContentValues cv : view.mInfo.mExtraValues) {
            if (cv.getAsLong("rowId") == idCurrent) {
                view.mValue.setText(cv.getAsString("value"));
                Context context = view.getContext();
                if (cv.containsKey("color") && cv.getAsInteger("color") != 0) {
                    view.mValue.setCompoundDrawablesWithIntrinsicBounds(
                            new ColorBadgeDrawable(cv.getAsInteger("color"), view.getMinHeight()), null, null, null);
                    if (Utils.isTablet(context)) {
                        view.mValue.setPadding(0, 0, 0, 0);
                    }
                } else if (cv.containsKey("icon") && cv.getAsInteger("icon") != 0) {
                    view.mValue.setCompoundDrawablesWithIntrinsicBounds(
                            new PaddedDrawable(Utils.getColoredIcon(context, cv.getAsInteger("icon")), view.getMinHeight()), null, null, null);
                    if (Utils.isTablet(context)) {
                        view.mValue.setPadding(0, 0, 0, 0);
                    }
                } else {
                    // Clears any drawable left over from an earlier selection that had a badge or
                    // icon.
                    view.mValue.setCompoundDrawables(null, null, null, null);
                }
                break;
            }
        }
    }
}
