/*
 * Lets a multi-button field hold any number of ids chosen from the field info's extra values,
 * which use the same "rowId", "value", "color" and "icon" keys as the single-choice editor. The
 * chosen ids live in the entity's sub-values under the field key, which is a Uri. There is one
 * ContentValues per id, keyed by the subclass's getIdKey. onClick opens a dialog where each tap
 * toggles an entry in a working list of ids. Only the Done button writes that list back through
 * setIds and then redraws through refreshButton.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.MultiButtonFieldView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public abstract class MultiIdValueInitializer implements BaseEditorAdapter.CustomInitializer {
    @Override
    public void init(Object fieldView, BaseEditorAdapter.FieldInfo info) {
        MultiButtonFieldView view = (MultiButtonFieldView) fieldView;
        refreshButton(view);
    }

    @Override
    public void onClick(final Object fieldView) {
        final MultiButtonFieldView view = (MultiButtonFieldView) fieldView;
        CharSequence[] items = new CharSequence[view.mInfo.mExtraValues.size()];
        Drawable[] icons = new Drawable[view.mInfo.mExtraValues.size()];
        boolean treatAsColor = true;
        // getIds builds a new list, so toggles in the dialog change only this copy until Done is
        // pressed.
        final ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);
        final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        Context context = view.getContext();
        int iconSize = view.getMinHeight();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(view.mInfo.mTitle);

        // With no options, no list is added, and configureEmptyAlert may add a message instead.
        // The Done button is still added and writes back the ids read above.
        if (view.mInfo.mExtraValues.size() == 0) {
            configureEmptyAlert(alert);
        } else {
            for(int i = view.mInfo.mExtraValues.size() - 1; i >= 0; i--) {
                ContentValues cv = view.mInfo.mExtraValues.get(i);
                items[i] = cv.getAsString("value");
                // An option is marked selected when its rowId is in the stored list. Stored ids
                // that match no option are never shown, but they stay in the list and are written
                // back on Done.
                if (ids.contains(cv.getAsLong("rowId"))) {
                    selectedItems.add(i);
                }
                // Unlike the single-choice editor, the icon wins here. An icon is tinted with the
                // option's own color if it has one, and otherwise with the theme text color; an
                // option with only a color gets a badge.
                if (cv.containsKey("icon")) {
                    int color;
                    if (cv.containsKey("color")) {
                        color = cv.getAsInteger("color");
                    } else {
                        color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);
                    }

                    icons[i] = new PaddedDrawable(context.getResources().getDrawable(cv.getAsInteger("icon")), iconSize);
                    // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
                    icons[i].setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                } else if (cv.containsKey("color")) {
                    icons[i] = new ColorBadgeDrawable(cv.getAsInteger("color"), iconSize);
                } else {
                    treatAsColor = false;
                }
            }

            if (!treatAsColor) {
                icons = null;
            }

            final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, items, icons);
            adapter.setSelectedItems(selectedItems);

            // The builder is single-choice, but the listener toggles the tapped index in both ids
            // and selectedItems and redraws the adapter without dismissing, so several entries can
            // be toggled in one session.
            alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) {
                    long id = view.mInfo.mExtraValues.get(i).getAsLong("rowId");
                    if (ids.contains(id)) {
                        // Long.valueOf and the Integer cast select remove(Object), so the id and
                        // the index are removed as values rather than used as list positions.
                        ids.remove(Long.valueOf(id));
                        selectedItems.remove((Integer) i);
                    } else {
                        ids.add(id);
                        selectedItems.add(i);
                    }
                    adapter.notifyDataSetChanged();
                }});
        }
        // Done is the only place the working ids reach the entity. setIds runs before
        // refreshButton so the redraw reads the new sub-values, and onValueUpdated runs last.
        alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface di, int i) {
                setIds(view.getEntity(), view.mInfo, ids);
                refreshButton(view);
                di.dismiss();
                onValueUpdated();
            }});
        configureAlert(alert);

        alert.show();
    }

    protected void configureAlert(AlertDialog.Builder alert) { }
    protected void configureEmptyAlert(AlertDialog.Builder alert) { }

    @Override public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle result) { }
    @Override public void onValueChange() { }

    protected abstract String getIdKey();

    protected void onValueUpdated() { }

    /**
     * Collects one id per sub-value row under getIdKey, in sub-value order; a row without that key
     * adds null.
     */
    protected ArrayList<Long> getIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field) {
        ArrayList<ContentValues> sets = entity.getSubValues((Uri) field.mKey);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (ContentValues cv : sets) {
            ids.add(cv.getAsLong(getIdKey()));
        }

        return ids;
    }

    /**
     * Replaces the whole sub-value list. Each new row holds only the id, so other columns of
     * earlier rows are not carried over.
     */
    protected void setIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, ArrayList<Long> ids) {
        ArrayList<ContentValues> sets = new ArrayList<ContentValues>();
        for (long id : ids) {
            ContentValues cvAdd = new ContentValues();
            cvAdd.put(getIdKey(), id);
            sets.add(cvAdd);
        }

        entity.setSubValues((Uri) field.mKey, sets);
    }

    /**
     * Rebuilds the container from scratch on each call. It adds one TextView per option whose
     * rowId is among the stored ids, in option-list order rather than selection order; with no
     * ids, a single "none" label is shown.
     */
    private void refreshButton(MultiButtonFieldView view) {
        view.mValueContainer.removeAllViews();
        ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);

        Context context = view.getContext();
        int iColor = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);

        // On tablets the container first gets mPadding on the left. That padding is zeroed later
        // if any shown option draws an icon or badge.
        if (Utils.isTablet(context)) {
            view.mValueContainer.setPadding(view.mPadding, 0, 0, 0);
        }

        if (ids.size() == 0) {
            TextView value = new TextView(view.getContext());
            value.setTextSize(18f);
            value.setLayoutParams(Utils.wrapLayout());
            value.setGravity(Gravity.CENTER_VERTICAL);
            value.setText(R.string.label_none);
            value.setTextColor(iColor);
            value.setBackgroundColor(Color.TRANSPARENT);

            view.mValueContainer.addView(value);
        } else {
            for(ContentValues cv : view.mInfo.mExtraValues) {
                if (ids.contains(cv.getAsLong("rowId"))) {
                    TextView value = new TextView(view.getContext());
                    value.setTextSize(18f);
                    value.setLayoutParams(Utils.wrapLayout());
                    value.setGravity(Gravity.CENTER_VERTICAL);
                    value.setTextColor(iColor);
                    value.setBackgroundColor(Color.TRANSPARENT);
                    value.setText(cv.getAsString("value"));

                    // As in the dialog, the icon is checked before the color. An icon with a
                    // nonzero color is tinted exactly with that color through getExactColoredIcon,
                    // and otherwise through getColoredIcon. If no drawable is returned, the text
                    // shows alone and the padding is kept.
                    if (cv.containsKey("icon") && cv.getAsInteger("icon") != 0) {
                        Drawable icon;
                        if (cv.containsKey("color") && cv.getAsInteger("color") != 0) {
                            icon = Utils.getExactColoredIcon(context, cv.getAsInteger("icon"), cv.getAsInteger("color"));
                        } else {
                            icon = Utils.getColoredIcon(context, cv.getAsInteger("icon"));
                        }
                        value.setCompoundDrawablesWithIntrinsicBounds(
                            icon == null ?
                                null
                                : new PaddedDrawable(icon, view.getMinHeight()),
                            null, null, null);
                        if (icon != null && Utils.isTablet(context)) {
                            view.mValueContainer.setPadding(0, 0, 0, 0);
                        }
                    } else if (cv.containsKey("color") && cv.getAsInteger("color") != 0) {
                        value.setCompoundDrawablesWithIntrinsicBounds(
                                new ColorBadgeDrawable(cv.getAsInteger("color"), view.getMinHeight()), null, null, null);
                        if (Utils.isTablet(context)) {
                            view.mValueContainer.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        value.setCompoundDrawables(null, null, null, null);
                    }

                    view.mValueContainer.addView(value);
                }
            }
        }
    }
}
