/*
 * Base adapter for an item preview list. Each row is a FieldInfo held in mFields, and subclasses
 * fill mFields with helpers such as addLocations and addAttachments. Every row is disabled, so a
 * row acts only through its button: getView wires the button back to the matching FieldInfo's
 * ClickRunnable. Those runnables open popup menus through showMenu, or call itemSelected directly.
 * Because this adapter is the menu's listener, the chosen values come back to itemSelected, which
 * a subclass overrides, while the other MenuListener methods state that there are no submenus or
 * checkable entries.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.NoteDrawActivity;
import net.ixsaza.pi3.controls.activities.VCardViewerActivity;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public abstract class BasePreviewAdapter extends BaseAdapter
                                         implements View.OnTouchListener,
                                                    PopupEngine.MenuListener {

    /**
     * Owning list view; its mParent is the Activity used for preferences, starting activities and
     * the popup wrapper.
     */
    ItemPreviewList mListView;
    Activity mRoot;
    /**
     * Row data in display order; getCount, getItem and the button dispatch in getView all read
     * this list.
     */
    ArrayList<FieldInfo> mFields;
    Prefs mPrefs;

    public BasePreviewAdapter(ItemPreviewList listView) {
        mListView = listView;
        mFields = new ArrayList<FieldInfo>();
        mRoot = listView.mParent;
        mPrefs = Prefs.getInstance(mRoot);
    }

    public abstract void configureToolbar(BiDirToolbar toolbar);

    // appends the calendar name and owner; returns the opaque calendar color, or 0
    protected int appendCalendarInfo(ContentResolver resolver,
                                      SpannableStringBuilder buf,
                                      long calendarId) {
        int color = 0;
        // The query is filtered to one calendar by _id; the column indexes read below follow the
        // order of this projection.
        Cursor cursor = resolver.query(PIContract.PICalendars.CONTENT_URI,
             new String[] { "calendar_displayName",
                            "calendar_color",
                            "owner_account" },
            "_id=" + calendarId, null, null);
        // A null cursor or an empty result leaves buf unchanged and returns 0.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                buf.append("\n");
                // The alpha byte is forced on, so a stored 0x3366cc comes back as 0xff3366cc and
                // is always opaque.
                color = 0xff000000 | cursor.getInt(1);
                buf.append(cursor.getString(0));

                String account = cursor.getString(2);
                if (!TextUtils.isEmpty(account)) {
                    buf.append(" (");
                    buf.append(account);
                    buf.append(")");
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return color;
    }

    protected void addLocations(Context ctx, CharSequence single,
                                ParcelableEntity entity) {
        CharSequence locations
            = LocationConfigureActivity.formatLocations(single, entity);
        // No row is added when the formatted locations are empty.
        if (!TextUtils.isEmpty(locations)) {

            ThemePrefs prefs = ThemePrefs.getInstance(ctx);
            SpannableString value = new SpannableString(locations);
            // Phone numbers and map addresses in the text are turned into links.
            Linkify.addLinks(value, Linkify.PHONE_NUMBERS);
            Linkify.addLinks(value, Linkify.MAP_ADDRESSES);

            mFields.add(new FieldInfo(prefs,
                    ctx.getString(R.string.label_locations), value,
                    R.drawable.btn_menu_item,
                    // click runnable
                    new ClickRunnable() {
                        @Override
                        public void onClick(View view) {
                            // Each label id pairs with the value at the same index. A zero label
                            // id is turned into an empty string by showMenu, so its entry shows
                            // blank.
                            showMenu(view,
                                new int[] {
                                    R.string.menu_show_on_map, 0,
                                    R.string.menu_edit_locations},
                                new int[] {
                                    4006, 0,
                                    4001});
                        }}));
        }
    }

    protected void addAttachments(final Context ctx,
                                  ArrayList<ContentValues> attachments) {
        // An empty list adds nothing; attachments that give no view are skipped below as well.
        if (attachments.size() == 0) {
            return;
        }

        ThemePrefs prefs = ThemePrefs.getInstance(ctx);

        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);

        for (ContentValues values: attachments) {
            View view = null;
            // Attachments with a contact_id are treated as contacts, whatever their type. The
            // contact is shown only when a name can be read from its vCard.
            if (values.get("contact_id") != null) {
                long id = values.getAsLong("contact_id");
                ParcelableEntity model = PIContractUtils.getContact(ctx, id);
                String vcard = model.getEntityValues().getAsString("vcard");
                String name = UtilsVCard.getName(vcard);

                if (!TextUtils.isEmpty(name)) {
                    VCardItemView vcardView = new VCardItemView(ctx, vcard);
                    vcardView.setText(name);
                    view = vcardView;
                }

            } else if (values.getAsInteger("type").intValue() == PIContract.PIAttachments.TYPE_IMAGE) {
                final String uri = values.getAsString("data_uri");

                if (!TextUtils.isEmpty(uri)) {
                    ContentResolver resolver = ctx.getContentResolver();
                    Bitmap picture = PIContractUtils.getImageByUri(resolver,
                                                                   uri);

                    if (picture != null) {
                        Drawable icon;
                        // Square pictures are scaled straight to 100x100 scaled units. Others have
                        // their longer side scaled to 100 and keep their aspect ratio.
                        if (picture.getWidth() == picture.getHeight()) {
                            icon = new BitmapDrawable(
                                    ctx.getResources(),
                                    Bitmap.createScaledBitmap(
                                        picture,
                                        Utils.scale(ctx, 100f),
                                        Utils.scale(ctx, 100f), true));
                        } else {
                            int max = Math.max(picture.getWidth(),
                                               picture.getHeight());
                            // Example: a 400x200 picture with a target of 100 gets scale 0.25 and
                            // becomes 100x50; the results are truncated to int.
                            float scale = ((float) Utils.scale(ctx, 100f))
                                             / ((float) max);

                            icon = new BitmapDrawable(
                                    ctx.getResources(),
                                    Bitmap.createScaledBitmap(
                                        picture,
                                        (int) (picture.getWidth() * scale),
                                        (int) (picture.getHeight() * scale),
                                        true));
                        }

                        ImageButton button = new ImageButton(ctx);
                        button.setBackgroundDrawable(prefs.getButtonBg());
                        button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            ctx, NoteDrawActivity.class);
                                    // The final uri is captured here, so each button opens its own
                                    // attachment in NoteDrawActivity.
                                    intent.putExtra("uri", uri);
                                    ctx.startActivity(intent);
                                }
                            });
                        button.setImageDrawable(icon);
                        view = button;
                    }
                }
            }

            if (view != null) {
                list.addView(view);
            }
        }

        // The attachments row is added only if at least one child view was made; its mValue is
        // null because the list of views shows the content.
        if (list.getChildCount() > 0) {
            FieldInfo field = new FieldInfo(
                prefs, ctx.getString(R.string.label_attachments),
                null, R.drawable.btn_edit,
                new ClickRunnable() {
                    @Override
                    public void onClick(View view) {
                        // The edit button goes straight to itemSelected, with no popup, so a
                        // subclass handles this value the same way it handles a menu choice.
                        itemSelected(4018);
                    }
                });
            field.setValueView(list);
            mFields.add(field);
        }
    }

    // ======================================================================
    // FRAMEWORK
    // ======================================================================

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Registered on each row's value view; returning false means touches are never consumed
        // here and still reach links and children.
        return false;
    }

    @Override
    public int getCount() {
        return mFields.size();
    }

    @Override
    public Object getItem(int position) {
        return mFields.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, since rows have no stable identity of their own.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so the list never shows selection or tap feedback for a row;
        // actions come only from the row's button.
        return false;
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        Object item = getItem(position);
        View view = null;

        if (item instanceof FieldInfo) {
            // Only a TitleValueButtonItemView can be reused; anything else is replaced by a fresh
            // one.
            if (recycled == null || !(recycled instanceof TitleValueButtonItemView)) {
                recycled = new TitleValueButtonItemView(mListView.getContext(), mPrefs) {
                    @Override
                    protected void buttonClicked(View view, Object tag) {
                        // The tag is the FieldInfo passed to setInfo. It is looked up by identity
                        // in mFields, so a tag whose field is no longer in the list does nothing.
                        if (!(tag instanceof FieldInfo)) {
                            return;
                        }

                        for (FieldInfo fieldInfo: mFields) {
                            if (fieldInfo == tag) {
                                fieldInfo.mClickRunnable.onClick(view);
                                break;
                            }
                        }
                    }
                };
                ((TitleValueButtonItemView) recycled).getValue().setOnTouchListener(this);
            }
            TitleValueButtonItemView tvbiv = (TitleValueButtonItemView) recycled;

            FieldInfo fieldInfo = (FieldInfo) item;
            tvbiv.setInfo(fieldInfo.mLeftIcon, fieldInfo.mTitle, fieldInfo.mValue,
                    fieldInfo.mButton, fieldInfo.mTextColor, fieldInfo, fieldInfo.mValueView);
            tvbiv.setBackgroundColor(fieldInfo.mBgColor);
            tvbiv.getTitle().setTextColor(fieldInfo.mTextColor);

            // A custom value view keeps its own colours; the text colour is set only for the plain
            // text value.
            if (fieldInfo.mValueView == null) {
                tvbiv.getValue().setTextColor(fieldInfo.mTextColor);
            }

            view = recycled;
        }

        return view;
    }

    protected void showMenu(View view, int[] labels, int[] values) {
        // Converts resource ids to strings, with 0 becoming an empty label, then shows the menu
        // through the CharSequence overload.
        Context ctx = view.getContext();
        CharSequence[] sLabels = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            sLabels[i] = labels[i] == 0 ? "" : ctx.getString(labels[i]);
        }
        showMenu(view, sLabels, values);
    }

    protected void showMenu(View view, CharSequence[] labels, int[] values) {
        // The menu is anchored at the view's top-left corner, changed into the popup wrapper's
        // coordinates.
        Point pt = new Point(view.getLeft(), view.getTop());
        Utils.translateCoordinates(pt, view,
                                   ItemPreviewContainer.getPopupWrapper(mRoot));

        PopupEngine.showPopupMenu(
                ItemPreviewContainer.getPopupWrapper(mRoot),
                labels, values, pt,
                PopupEngine.MenuDirection.UP_LEFT, this);
    }

    @Override
    public boolean hasSubmenu(int menuIndex) { return false; }
    @Override
    public CharSequence[] getSubmenuLabels(int menuIndex) { return null; }
    @Override
    public int[] getSubmenuValues(int menuIndex) { return null; }

    @Override
    public boolean isCheckable(int menuIndex) { return false; }
    @Override
    public boolean isChecked(int menuIndex) { return false; }

    @Override
    public void itemSelected(int position) {}
    @Override
    public void menuDismissed() {}

    // ------------------------------------------------------------------
    public static abstract class ClickRunnable {
        FieldInfo mFieldInfo;

        public void setFieldInfo(FieldInfo fieldInfo) {
            mFieldInfo = fieldInfo;
        }

        public FieldInfo getFieldInfo() {
            return mFieldInfo;
        }

        Object mCookie;

        public ClickRunnable setCookie(Object cookie) {
            mCookie = cookie;
            return this;
        }

        public Object getCookie() {
            return mCookie;
        }

        public abstract void onClick(View view);
    }

    // ------------------------------------------------------------------
    public static class FieldInfo {
        public CharSequence mTitle;
        public CharSequence mValue;
        public int mButton;
        public int mBgColor;
        public int mTextColor;
        public int mLeftIcon;
        public ClickRunnable mClickRunnable;
        public View mValueView;

        public FieldInfo(ThemePrefs prefs,
                         CharSequence title, CharSequence value, int button,
                         ClickRunnable clickRunnable) {
            mTitle = title;
            mValue = value;
            mButton = button;
            mBgColor = 0;
            mTextColor = prefs.getColor(ThemePrefs.COLOR_TEXT);
            mLeftIcon = 0;
            mClickRunnable = clickRunnable;
            if (mClickRunnable != null) {
                // Links the runnable back to this field, so onClick can reach the row it belongs
                // to.
                mClickRunnable.setFieldInfo(this);
            }
            mValueView = null;
        }

        public void setValueView(View view) {
            mValueView = view;
        }
    }

    // ------------------------------------------------------------------
    public class VCardItemView extends TextView {

        String mVCard;

        public VCardItemView(Context ctx, String vcard) {
            super(ctx);
            mVCard = vcard;

            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setBackgroundDrawable(
                    ThemePrefs.getInstance(ctx).getButtonBg());
            this.setTextSize(Prefs.getInstance(ctx)
                             .applySize("fontPreviewP", 18f));

            this.setCompoundDrawablesWithIntrinsicBounds(
                new ItemIconDrawable(ctx)
                    .setDrawable(Utils.getColoredIcon(
                            ctx, R.drawable.btn_contact)),
                null, null, null);
            this.setFocusable(false);

            this.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Context ctx = getContext();
                        // The vCard is parsed as version 3.0; each entry the parser builds is
                        // written into the same ParcelableEntity through createEntity.
                        VCardParser_V30 parser = new VCardParser_V30();
                        try {
                            final ParcelableEntity contact
                                = new ParcelableEntity();
                            VCardEntryConstructor builder
                                = new VCardEntryConstructor();
                            builder.addEntryHandler(
                                new VCardEntryHandler() {
                                    @Override
                                    public void onStart() {}
                                    @Override
                                    public void onEntryCreated(
                                            VCardEntry entry) {
                                        entry.createEntity(contact);
                                    }
                                    @Override
                                    public void onEnd() {}
                                });
                            parser.addInterpreter(builder);
                            // getBytes uses the platform default charset to turn the stored vCard
                            // text into bytes for the parser.
                            parser.parse(
                                new ByteArrayInputStream(mVCard.getBytes()));

                            Intent intent = new Intent(
                                    ctx, VCardViewerActivity.class);
                            intent.putExtra("data", contact);
                            ctx.startActivity(intent);

                        } catch (Exception e) {
                            // Any parse or start failure is logged, and no activity is opened.
                            Log.e("PIA3", "", e);
                        }
                    }
                });
        }
    }
}
