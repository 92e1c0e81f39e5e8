/*
 * Backs an editor screen in which an ordered list of FieldInfo descriptors is turned into typed
 * field views that read and write one shared ParcelableEntity. Helpers such as addSeparator,
 * addLocations and addAttachments append descriptors, and getView builds a view for each
 * descriptor's type and binds it with setFieldInfo. Per-field behaviour lives in CustomInitializer
 * objects, whose hooks receive the field view or the activity result. Results from configure
 * screens come back through onActivityResult, which matches the "cookie" extra against field keys
 * and lets that field's initializer write into the entity before the views are rebound.
 * refreshFolders and refreshTags query the provider to build choice lists and drop entity
 * references to rows that no longer exist.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.attachment.AttachmentConfigureActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.mainview.editors.views.MultiButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.ProgressFieldView;
import net.ixsaza.pi3.mainview.editors.views.SeparatorFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class BaseEditorAdapter extends BaseAdapter {

    /**
     * Extra key that refreshAttachments adds to an attachment row, holding the vcard text of the
     * contact named by that row's contact_id.
     */
    public static final String VIRTUAL_CONTACT_VCARD = "virtualContactVCard";


    /**
     * Receives the pruned tag id list from the refreshTags overload that works on a plain id
     * array, since that overload has no entity column to write to.
     */
    public static interface TagAssigner {
        public void setTags(ArrayList<Long> tags);
    }

    /**
     * Only views implementing this are rebound; getView and notifyDataSetChanged skip any other
     * view, such as the plain View used for invisible fields.
     */
    public static interface FieldView {
        public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position);
    }

    public static class FieldInfo {

        /**
         * getViewTypeCount returns this and the TYPE_ constants below are used directly as view
         * type ids 0 to 5, so it must stay one more than the highest type when a type is added.
         */
        public static final int _TYPE_COUNT = 6;

        public static final int TYPE_EDIT = 0;
        public static final int TYPE_BUTTON = 1;
        public static final int TYPE_SEPARATOR = 2;
        public static final int TYPE_PROGRESS = 3;
        public static final int TYPE_MULTI_BUTTON = 4;
        /**
         * getView builds a plain View with visibility GONE for this type, and
         * getItemViewType(View) also falls back to it for any view of an unknown class.
         */
        public static final int TYPE_INVISIBLE = 5;

        public CharSequence mTitle;
        /**
         * Compared by toString() against the "cookie" extra in onActivityResult; the locations and
         * attachments fields use their content Uri, while CalendarInitializer casts it to a String
         * entity column name.
         */
        public Object mKey;
        public int mType;
        /**
         * Stays null unless a caller passes a list to the four-argument constructor.
         */
        public ArrayList<ContentValues> mExtraValues;
        public CustomInitializer mInitializer;

        public FieldInfo(CharSequence title, Object key, int type) {
            // The cast picks this overload, because a bare null would match both the ArrayList and
            // the CustomInitializer constructors.
            this(title, key, type, (ArrayList<ContentValues>) null);
        }

        public FieldInfo(CharSequence title, Object key, int type,
                         ArrayList<ContentValues> values) {
            mTitle = title;
            mKey = key;
            mType = type;
            mExtraValues = values;
        }

        public FieldInfo(CharSequence title, Object key, int type,
                         CustomInitializer initializer) {
            mTitle = title;
            mKey = key;
            mType = type;
            mExtraValues = null;
            mInitializer = initializer;
        }

        /**
         * Returns this so the call can be chained right after construction.
         */
        public FieldInfo setCustomInitializer(CustomInitializer initializer) {
            mInitializer = initializer;
            return this;
        }

        public CustomInitializer getCustomInitializer() {
            return mInitializer;
        }

    }

    public static interface CustomInitializer {
        void init(Object parent, FieldInfo info);
        void onClick(Object parent);
        void onValueChange();
        void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras);
    }

    /**
     * No-op implementation, so anonymous subclasses override only the hooks they need.
     */
    public static class BasicCustomInitializer implements CustomInitializer {
        @Override public void init(Object parent, BaseEditorAdapter.FieldInfo info) { }
        @Override public void onClick(Object parent) { }
        @Override public void onValueChange() { }
        @Override public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo field, Bundle extras) { }
    }

    /**
     * Shows a star toggle on the edit field's left button, backed by an entity column that holds 0
     * or 1; that column must be present, because its Integer value is unboxed.
     */
    class TitleStarredInitializer extends BasicCustomInitializer {
        String mKeyForStarred;
        TextWatcher mWatcher;

        public TitleStarredInitializer(String keyForStarred) {
            mKeyForStarred = keyForStarred;
        }

        @Override
        public void init(Object parent, FieldInfo info) {
            if (parent instanceof EditFieldView) {
                EditFieldView editView = (EditFieldView) parent;
                editView.mLeftButton.setVisibility(View.VISIBLE);
                editView.mLeftButton.setImageResource(
                        ((getEntity().getEntityValues().getAsInteger(mKeyForStarred) != 0)
                                ? R.drawable.icon_starred : R.drawable.icon_starred_off));
                editView.mLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 1 - v flips the flag (0 becomes 1, 1 becomes 0); the rebind afterwards
                        // lets the views pick up the new value.
                        getEntity().getEntityValues().put(
                                mKeyForStarred,
                                1 - getEntity().getEntityValues().getAsInteger(mKeyForStarred));
                        notifyDataSetChanged();
                    }
                });
                // Drops the watcher added by a previous init before adding a new one, so rebinding
                // the same view does not stack listeners and fire onValueChange several times per
                // keystroke.
                editView.mEdit.removeTextChangedListener(mWatcher);
                mWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        onValueChange();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editView.mEdit.addTextChangedListener(mWatcher);
            }
        }
    }

    /**
     * Owning activity; notifyDataSetChanged reaches into its mParent container and mChildStep to
     * rebind the on-screen children.
     */
    BaseEditorActivity mParent;

    /**
     * Set to the same object as mParent; the configure buttons cast it to Activity to call
     * startActivityForResult.
     */
    public Context mCtx;
    ParcelableEntity mEntity;
    public ParcelableEntity getEntity() {
        return mEntity;
    }
    /**
     * Ordered field list; a field's index is its adapter position and its item id.
     */
    ArrayList<FieldInfo> mFields;
    public boolean mIsTablet;
    public Drawable mCheckOn, mCheckOff;


    public BaseEditorAdapter(BaseEditorActivity parent, ParcelableEntity entity) {
        super();
        mParent = parent;
        mCtx = mParent;
        mEntity = entity;
        mFields = new ArrayList<FieldInfo>();
        mIsTablet = Utils.isTablet(mCtx);
    }

    /**
     * Adds a separator unless the last field already is one, so back-to-back calls leave a single
     * separator; on an empty list one is still added.
     */
    protected void addSeparator() {
        if ((mFields.size() <= 0) || (mFields.get(mFields.size() - 1).mType != FieldInfo.TYPE_SEPARATOR)) {
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
        }
    }

    /**
     * requestCode is ignored: routing is done only by the "cookie" extra, and each field whose key
     * matches gets its initializer's onActivityResult and its own rebind, even if it has no
     * initializer.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String key = data.getStringExtra("cookie");
            for (FieldInfo field : mFields) {
                if ((field.mKey != null) && field.mKey.toString().equals(key)) {
                    if (field.mInitializer != null) {
                        field.mInitializer.onActivityResult(mEntity, field, data.getExtras());
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebind the parent's child views in place, replacing those whose view type no longer matches
        try {
            View nextView;
            FieldInfo nextInfo;
            for (int i = 0; i < mFields.size(); i++) {
                // Each field is rebound to its container child (every mChildStep-th, skipping the
                // separators initViews(true) adds), in field order. A child whose class no
                // longer matches the field's type is swapped for a freshly built view at that
                // index. Any exception is only logged, so the base notification below still runs.
                int c = i * mParent.mChildStep;
                nextView = mParent.mParent.getChildAt(c);
                nextInfo = mFields.get(i);
                // Uses the View overload to read the type of the child already on screen, so a
                // child can be reused only when its class still fits the field.
                if (nextInfo.mType == getItemViewType(nextView)) {
                    if (nextView instanceof FieldView)
                        ((FieldView) nextView).setFieldInfo(nextInfo, i);
                } else {
                    mParent.mParent.removeViewAt(c);
                    // getView with a null convertView always builds a new view of the field's
                    // type.
                    mParent.mParent.addView(getView(i, null, null), c);
                }
            }
        } catch (Exception e) {
            PI.log(e);
        }
        // Called even when the rebind threw, so registered observers are still told of the change.
        super.notifyDataSetChanged();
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
        // The position doubles as the id, so ids shift whenever fields are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return FieldInfo._TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        FieldInfo field = (FieldInfo) getItem(position);
        return field.mType;
    }

    /**
     * Maps a view back to its field type by class; null and any unrecognised view, including the
     * GONE placeholder, yield TYPE_INVISIBLE.
     */
    public int getItemViewType(View view) {
        return (view instanceof EditFieldView) ? FieldInfo.TYPE_EDIT
               : ((view instanceof ButtonFieldView) ? FieldInfo.TYPE_BUTTON
                 : ((view instanceof MultiButtonFieldView) ? FieldInfo.TYPE_MULTI_BUTTON
                   : ((view instanceof SeparatorFieldView) ? FieldInfo.TYPE_SEPARATOR
                     : ((view instanceof ProgressFieldView) ? FieldInfo.TYPE_PROGRESS
                       : FieldInfo.TYPE_INVISIBLE))));
    }

    /**
     * Builds a view only when convertView is null and reuses any given view as is, assuming its
     * type matches; an unknown type leaves it null, so null is returned. The parent argument is
     * not used. Example: a TYPE_BUTTON field at position 3 yields a new ButtonFieldView bound with
     * setFieldInfo(field, 3).
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FieldInfo field = (FieldInfo) getItem(position);
        if (convertView == null) {
            switch (field.mType) {
                case FieldInfo.TYPE_EDIT:
                    convertView = new EditFieldView(BaseEditorAdapter.this);
                    break;
                case FieldInfo.TYPE_BUTTON:
                    convertView = new ButtonFieldView(BaseEditorAdapter.this);
                    break;
                case FieldInfo.TYPE_MULTI_BUTTON:
                    convertView = new MultiButtonFieldView(BaseEditorAdapter.this);
                    break;
                case FieldInfo.TYPE_PROGRESS:
                    convertView = new ProgressFieldView(BaseEditorAdapter.this);
                    break;
                case FieldInfo.TYPE_SEPARATOR:
                    convertView = new SeparatorFieldView(BaseEditorAdapter.this);
                    break;
                case FieldInfo.TYPE_INVISIBLE:
                    convertView = new View(mCtx);
                    convertView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        // The instanceof test already excludes null, so the placeholder View and an unbuilt view
        // both skip binding.
        if ((convertView != null) && (convertView instanceof FieldView)) {
            ((FieldView) convertView).setFieldInfo(field, position);
        }
        return convertView;
    }

    /**
     * Returns a "none" row (rowId 0, color 0) followed by the account's folders sorted
     * case-insensitively by title. If the entity's folder id under idKey is neither 0 nor among
     * them, it is reset to 0. Example: stored id 7 and folders 3 and 5 give none, 3, 5 and set
     * idKey to 0. The column must be present, because its Long value is unboxed.
     */
    ArrayList<ContentValues> refreshFolders(Context ctx, long accountId, String idKey) {
        ArrayList<ContentValues> folders = new ArrayList<ContentValues>();
        ContentValues nextValues;
        nextValues = new ContentValues();
        nextValues.put("rowId", 0);
        nextValues.put("value", ctx.getString(R.string.label_none));
        nextValues.put("color", 0);
        folders.add(nextValues);
        long nextId;

        long currentFolder = getEntity().getEntityValues().getAsLong(idKey);
        // An id of 0 means no folder, which always counts as valid, so the lookup below can be
        // skipped.
        boolean folderExists = (currentFolder == 0);
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI,
                new String[]{"_id", "folder_title"},
                "folder_account_id" + "=" + accountId, null,
                "folder_title"
                        + " COLLATE NOCASE");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    nextId = c.getLong(0);
                    if (!folderExists) {
                        folderExists = (currentFolder == nextId);
                    }
                    BaseEditorActivity
                            .addToListIcon(folders, nextId, c.getString(1), R.drawable.icon_folder);
                } while (c.moveToNext());
            }
            c.close();
        }
        if (!folderExists) {
            getEntity().getEntityValues().put(idKey, 0);
        }
        return folders;
    }


    /**
     * Returns every tag as a row with rowId, value, color and icon, then removes from the entity's
     * sub-values under uri each row whose idKey tag no longer exists. Example: assigned tags 2 and
     * 9 with tags 2 and 4 in the provider leave only 2 assigned. The list is written back and the
     * views rebound only when something was removed.
     */
    ArrayList<ContentValues> refreshTags(ContentResolver cr, Uri uri, String idKey) {
        boolean isChanges=false;
        ArrayList<ContentValues> assigned = getEntity().getSubValues(uri);
        ContentValues nextValues;
        ArrayList<Long> available = new ArrayList<Long>();
        ArrayList<ContentValues> tags = new ArrayList<ContentValues>();
        long nextId;

        Cursor c = cr.query(PIContract.PITags.CONTENT_URI,
                new String[]{"_id", "tag_title",
                        "tag_color"}, null, null,
                "tag_title"
                        + " COLLATE NOCASE");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    nextValues = new ContentValues();
                    nextId = c.getLong(0);
                    nextValues.put("rowId", nextId);
                    nextValues.put("value", c.getString(1));
                    nextValues.put("color", c.getInt(2));
                    nextValues.put("icon", R.drawable.icon_tag);
                    tags.add(nextValues);
                    available.add(nextId);
                } while (c.moveToNext());
            }
            c.close();
        }
        // Walks backwards so that removing index i does not shift entries that have not been
        // checked yet.
        for (int i = assigned.size() - 1; i >= 0; --i) {
            nextId = assigned.get(i).getAsLong(idKey);
            // contains relies on Long.equals, so the autoboxed id is compared by value, not by
            // identity.
            if (!available.contains(nextId)) {
                assigned.remove(i);
                isChanges=true;
            }
        }
        if (isChanges) {
            getEntity().setSubValues(uri, assigned);
            notifyDataSetChanged();
        }
        return tags;
    }

    /**
     * Same pruning as above, but the assigned ids come from an array and the pruned list is handed
     * to the assigner rather than written into the entity.
     */
    ArrayList<ContentValues> refreshTags(ContentResolver cr, long[] values, TagAssigner assigner) {
        boolean isChanges=false;
        ArrayList<Long> assigned = Utils.fromArrayLong(values);
        ArrayList<Long> available = new ArrayList<Long>();
        ArrayList<ContentValues> tags = new ArrayList<ContentValues>();
        ContentValues nextValues;
        long nextId;

        Cursor c = cr.query(PIContract.PITags.CONTENT_URI,
                new String[]{"_id", "tag_title",
                        "tag_color"}, null, null,
                "tag_title"
                        + " COLLATE NOCASE");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    nextValues = new ContentValues();
                    nextId = c.getLong(0);
                    nextValues.put("rowId", nextId);
                    nextValues.put("value", c.getString(1));
                    nextValues.put("color", c.getInt(2));
                    nextValues.put("icon", R.drawable.icon_tag);
                    tags.add(nextValues);
                    available.add(nextId);
                } while (c.moveToNext());
            }
            c.close();
        }
        for (int i = assigned.size() - 1; i >= 0; --i) {
            nextId = assigned.get(i);
            if (!available.contains(nextId)) {
                assigned.remove(i);
                isChanges=true;
            }
        }
        if (isChanges) {
            assigner.setTags(assigned);
            notifyDataSetChanged();
        }
        return tags;
    }

    /**
     * Colours a button field with the selected calendar's colour and adds a make-default button to
     * its choice dialog; the selected id is read from the entity column named by the field key.
     */
    class CalendarInitializer extends IdValueInitializer {
        Context mCtx;
        ArrayList<ContentValues> mCalendars;

        public CalendarInitializer(Context ctx, ArrayList<ContentValues> calendars) {
            // This field shadows the adapter's mCtx and holds the application context.
            mCtx = ctx.getApplicationContext();
            mCalendars = calendars;
        }

        @Override
        public void init(Object parent, FieldInfo info) {
            super.init(parent, info);
            long selectedCalendar = BaseEditorAdapter.this.getEntity().getEntityValues()
                    .getAsLong((String) info.mKey);
            int calendarColor = 0;
            for (ContentValues calendar : mCalendars) {
                if (calendar.getAsLong("rowId") == selectedCalendar) {
                    // OR-ing in 0xff000000 forces full opacity, so a stored 0x3366cc becomes
                    // 0xff3366cc; the result is never 0, so calendarColor stays 0 only when no
                    // calendar row matched.
                    calendarColor = calendar.getAsInteger("color")
                            | 0xff000000;
                    break;
                }
            }
            ButtonFieldView btn = (ButtonFieldView) parent;
            if (calendarColor != 0) {
                btn.setBackgroundColor(calendarColor);
                // Label and value text get a colour picked against the background so they stay
                // readable.
                int textColor = Utils.getContrastColor(calendarColor);
                btn.mLabel.setTextColor(textColor);
                btn.mValue.setTextColor(textColor);
            }
            // Clears the value's compound drawables; on tablets it is padded on the left by the
            // button's mPadding instead.
            btn.mValue.setCompoundDrawables(null, null, null, null);
            if (Utils.isTablet(btn.getContext())) {
                btn.mValue.setPadding(btn.mPadding, 0, 0, 0);
            }
        }

        @Override
        protected void onValueUpdated() {
            // Runs the subclass hook first, then rebinds every field so the button shows the newly
            // chosen calendar's colour.
            onCalendarChange();
            BaseEditorAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected void configureAlert(AlertDialog.Builder alert) {
            alert.setNeutralButton(R.string.button_make_default,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CalendarInitializer.this.onMakeDefault();
                        }
                    });
        }

        /**
         * Empty hooks for subclasses; onMakeDefault runs from the dialog's neutral button.
         */
        protected void onCalendarChange() {
        }

        protected void onMakeDefault() {
        }
    }

    protected boolean hasLocations() {
        return getEntity().hasSubValues(PIContract.PILocations.CONTENT_URI);
    }

    /**
     * Adds a button field keyed by the locations Uri. Clicking it sends the current location rows
     * and that Uri as "cookie" to LocationConfigureActivity; the returned list replaces the
     * entity's location rows. For events, missing locations are first added to the entity via
     * PICalendarContractUtils.
     */
    protected void addLocations(final boolean isEvent) {
        if (isEvent) {
            PICalendarContractUtils.addMissingLocations(getEntity());
        }
        FieldInfo locationsField = new FieldInfo(mCtx.getString(R.string.label_locations),
                PIContract.PILocations.CONTENT_URI,
                FieldInfo.TYPE_BUTTON);
        locationsField.setCustomInitializer(new BasicCustomInitializer() {
            @Override
            public void init(Object parent, FieldInfo info) {
                ButtonFieldView btn = (ButtonFieldView) parent;
                // For events the free-text eventLocation is passed along with the location rows;
                // for other entities only the rows are formatted.
                CharSequence locations = LocationConfigureActivity.formatLocations(
                        isEvent ? getEntity().getEntityValues().getAsString("eventLocation") : null,
                        getEntity());
                if (TextUtils.isEmpty(locations)) {
                    btn.mValue.setText(R.string.label_none);
                } else {
                    // A non-empty summary switches the button to a vertical layout before showing
                    // the text.
                    btn.setButtonOrientation(LinearLayout.VERTICAL);
                    btn.mValue.setText(locations);
                }
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView btn = (ButtonFieldView) parent;
                Intent intent = new Intent(mCtx, LocationConfigureActivity.class);
                intent.putParcelableArrayListExtra("list",
                        getEntity().getSubValues(PIContract.PILocations.CONTENT_URI));
                intent.putExtra("cookie", ((Uri) btn.mInfo.mKey).toString());
                ((Activity) mCtx).startActivityForResult(intent, 132);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras) {
                ArrayList<ContentValues> locations = extras.getParcelableArrayList("list");
                getEntity().setSubValues(PIContract.PILocations.CONTENT_URI, locations);
                if (isEvent) {
                    // Once the list comes back from the configure screen, the free-text column is
                    // cleared, so the next bind passes null for it to formatLocations.
                    getEntity().getEntityValues().put("eventLocation", (String)null);
                }
                notifyDataSetChanged();
            }
        });
        mFields.add(locationsField);
    }

    /**
     * For each attachment row with a non-empty contact_id, loads that contact and stores its vcard
     * in the same row under VIRTUAL_CONTACT_VCARD. contact_id must be numeric text, or
     * Long.parseLong throws NumberFormatException.
     */
    protected void refreshAttachments() {
        for (Entity.NamedContentValues ncv : getEntity().getSubValues()) {
            if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
                String contactId = ncv.values.getAsString("contact_id");
                if (!TextUtils.isEmpty(contactId)) {
                    ParcelableEntity contact = PIContractUtils.getContact(mCtx, Long.parseLong(contactId));
                    ncv.values.put(VIRTUAL_CONTACT_VCARD, contact.getEntityValues().getAsString("vcard"));
                }
            }
        }
    }

    protected boolean hasAttachments() {
        return getEntity().hasSubValues(PIContract.PIAttachments.CONTENT_URI);
    }

    /**
     * Fills in contact vcards first, then adds a button field for attachments that works like the
     * locations field, using AttachmentConfigureActivity and request code 131.
     */
    protected void addAttachments() {
        refreshAttachments();
        FieldInfo attachmentsField = new FieldInfo(mCtx.getString(R.string.label_attachments),
                PIContract.PIAttachments.CONTENT_URI,
                FieldInfo.TYPE_BUTTON);
        attachmentsField.setCustomInitializer(new BasicCustomInitializer() {
            @Override
            public void init(Object parent, FieldInfo info) {
                ButtonFieldView btn = (ButtonFieldView) parent;
                CharSequence attachments = AttachmentConfigureActivity.formatAttachments(mCtx,
                        getEntity());
                if (TextUtils.isEmpty(attachments)) {
                    btn.mValue.setText(R.string.label_none);
                } else {
                    btn.setButtonOrientation(LinearLayout.VERTICAL);
                    btn.mValue.setText(attachments);
                }
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView btn = (ButtonFieldView) parent;
                Intent intent = new Intent(mCtx, AttachmentConfigureActivity.class);
                intent.putParcelableArrayListExtra("list",
                        getEntity().getSubValues(PIContract.PIAttachments.CONTENT_URI));
                intent.putExtra("cookie", ((Uri) btn.mInfo.mKey).toString
                        ());
                ((Activity) mCtx).startActivityForResult(intent, 131);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras) {
                ArrayList<ContentValues> attachments = extras.getParcelableArrayList("list");
                // Replaces all attachment rows with the list the configure screen returned, then
                // rebinds so the summary text updates.
                getEntity().setSubValues(PIContract.PIAttachments.CONTENT_URI, attachments);
                notifyDataSetChanged();
            }
        });
        mFields.add(attachmentsField);
    }

}
