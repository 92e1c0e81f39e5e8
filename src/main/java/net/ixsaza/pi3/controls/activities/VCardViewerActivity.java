/*
 * Shows one contact entity, passed in under the "data" key, as a read-only list: a large bold name
 * row, then phone, email, postal address and note rows built from the entity's data sub-values.
 * The activity holds the model and rebuilds the inner adapter from it on a fresh start or on
 * restore. Address and note rows carry a button whose click records that row and opens a one-item
 * popup menu; the chosen id comes back to the adapter, which shows the address on a map or copies
 * the note. Lifecycle, result and dialog callbacks are also passed to Kiwi.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amazon.android.Kiwi;

import java.util.ArrayList;
import java.util.Iterator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;
import net.ixsaza.pi3.mainview.preview.BasePreviewAdapter.ClickRunnable;
import net.ixsaza.pi3.mainview.preview.BasePreviewAdapter.FieldInfo;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class VCardViewerActivity extends ActionBarListActivity{
    VCardPreviewAdapter mAdapter;
    /**
     * Entity being shown; it is written to the saved state under "data" so the list can be rebuilt
     * after recreation.
     */
    ParcelableEntity mModel;
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener();
    }

    /**
     * The superclass creation runs first, then the close button is added. The model is read from
     * the intent extras only on a fresh start, because on recreation onRestoreInstanceState calls
     * init with the saved bundle instead.
     */
    private void onCreateVCardViewerActivity(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        
        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_close, R.drawable.btn_cancel,
                new View.OnClickListener() {   
                    @Override
                    public void onClick(View v){
                       setResult(RESULT_CANCELED);
                       finish();
                    }
                })
        );
        
        if (savedInstanceState == null) init(getIntent().getExtras());
    }
    
    /**
     * The parameter gets either the intent extras or the saved state bundle; both hold the entity
     * under "data". Each call replaces the model and the adapter, and the action bar menu is
     * hidden since this screen has only the close button.
     */
    private void init(Bundle savedInstanceState) {
        mModel = savedInstanceState.getParcelable("data");
        mAdapter = new VCardPreviewAdapter(mModel);
        mListView.setAdapter(mAdapter);
        mActionBar.hideMenu();
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The adapter is set before the superclass restore runs, so the list already has its rows
        // at that point.
        init(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Same key that init reads, so the restored bundle can go straight to init.
        outState.putParcelable("data", mModel);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi gets the result first; the superclass handles it only when Kiwi returns false.
        if(!Kiwi.onActivityResult(this, requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreateVCardViewerActivity(savedInstanceState);
        // Kiwi is told about creation only after the activity's own setup has run.
        Kiwi.onCreate(this, true);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // A non-null dialog from Kiwi for this id wins; otherwise the superclass builds it.
        Dialog result = Kiwi.onCreateDialog(this, id);
        if(result != null){
            return result;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Kiwi is asked with the id alone; the args reach only the superclass.
        Dialog result = Kiwi.onCreateDialog(this, id);
        if(result != null){
            return result;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy() {
        // In this and the following lifecycle callbacks, the superclass runs first and Kiwi is
        // notified afterwards.
        super.onDestroy();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Kiwi.onStop(this);
    }

    /**
     * Builds every row once, in the constructor, and also listens to the popup menus opened from
     * row buttons.
     */
    private class VCardPreviewAdapter extends BaseAdapter implements PopupEngine.MenuListener{

        ParcelableEntity mModel;
        ArrayList<FieldInfo> mFields;

        /**
         * Row whose button opened the current popup; set just before showMenu and read in
         * itemSelected.
         */
        private FieldInfo mMenuFieldInfo;
        
        /**
         * Row order is name, phones, emails, addresses, notes, each group in the order
         * filterAllData returns its values.
         */
        public VCardPreviewAdapter(ParcelableEntity model) {
            mModel = model;
            mFields = new ArrayList<FieldInfo>();
            Context context = mListView.getContext();
            ThemePrefs prefs = ThemePrefs.getInstance(context);
            
            // add name
            SpannableStringBuilder value = new SpannableStringBuilder();
            value.append(mModel.getEntityValues().getAsString(Contacts.DISPLAY_NAME));
            // Both spans cover the whole name, so it is drawn 1.3 times larger and bold.
            value.setSpan(new RelativeSizeSpan(1.3f), 0, value.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            value.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The name row has no title, no button image and no click handler; its background
            // comes from the theme and its text uses the contrasting color.
            FieldInfo name = new FieldInfo(prefs, null, value, 0, null);
            name.mBgColor = prefs.getColor(ThemePrefs.COLOR_NH_BG);
            name.mTextColor = Utils.getContrastColor(name.mBgColor);
            mFields.add(name);
            
            // add phones
            ArrayList<ContentValues> allData = mModel.getSubValues(Data.CONTENT_URI);
            // The data sub-values are fetched once and filtered by MIME type for each group below.
            ArrayList<ContentValues> phones = PIContactsContractUtils.filterAllData(allData, Phone.CONTENT_ITEM_TYPE);
            for (ContentValues vals: phones) {
                String type = PIContactsContractUtils.dataTypeToString(context, Phone.CONTENT_ITEM_TYPE, vals);
                SpannableString data = new SpannableString(vals.getAsString(Phone.NUMBER));
                // Adds clickable spans to the number text in place.
                Linkify.addLinks(data, Linkify.PHONE_NUMBERS);
                FieldInfo field = new FieldInfo(prefs, type, data, 0, null);
                field.mLeftIcon = R.drawable.icon_phone_contacts;
                mFields.add(field);
            }
            
            // add emails
            ArrayList<ContentValues> emails = PIContactsContractUtils.filterAllData(allData, Email.CONTENT_ITEM_TYPE);
            for (ContentValues vals: emails) {
                String type = PIContactsContractUtils.dataTypeToString(context, Email.CONTENT_ITEM_TYPE, vals);
                SpannableString data = new SpannableString(vals.getAsString(Email.DATA));
                Linkify.addLinks(data, Linkify.EMAIL_ADDRESSES);
                FieldInfo field = new FieldInfo(prefs, type, data, 0, null);
                field.mLeftIcon = R.drawable.icon_email;
                mFields.add(field);
            }
            
            // add addresses
            ArrayList<ContentValues> addrs = PIContactsContractUtils.filterAllData(allData, StructuredPostal.CONTENT_ITEM_TYPE);
            for (ContentValues vals: addrs) {
                String type = PIContactsContractUtils.dataTypeToString(context, StructuredPostal.CONTENT_ITEM_TYPE, vals);
                SpannableString data = new SpannableString(vals.getAsString(StructuredPostal.FORMATTED_ADDRESS));
                Linkify.addLinks(data, Linkify.MAP_ADDRESSES);
                // Address rows get a menu button. Its handler records the row given by
                // getFieldInfo and opens a menu whose only item has id 4006, which itemSelected
                // maps to showing the address on a map.
                FieldInfo field = new FieldInfo(prefs, type, data, R.drawable.btn_menu_item, new ClickRunnable() {
                    @Override
                    public void onClick(View v) {
                        mMenuFieldInfo = getFieldInfo();
                        showMenu(v,
                                new int[]{R.string.menu_show_on_map}, 
                                new int[]{4006});
                    }
                });
                field.mLeftIcon = R.drawable.icon_location;
                mFields.add(field);
            }
            
            // add notes
            ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(allData, Note.CONTENT_ITEM_TYPE);
            for (ContentValues vals: notes) {
                // Note rows use a fixed label instead of a type read from the values.
                String type = getString(R.string.label_note);
                SpannableString data = new SpannableString(Utils.notNull(vals.getAsString(Note.NOTE)));
                // Empty notes add no row, so no blank entry appears.
                if(!TextUtils.isEmpty(data)){
                    Linkify.addLinks(data, Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | 
                            Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
                    // The note menu has one item, id 4027, which itemSelected maps to copying the
                    // note text.
                    FieldInfo field = new FieldInfo(prefs, type, data, R.drawable.btn_menu_item, new ClickRunnable() {

                        @Override
                        public void onClick(View v) {
                            mMenuFieldInfo = getFieldInfo();
                            showMenu(v, new int[]{R.string.menu_copy_note},
                                    new int[]{4027});
                        }
                    });
                    mFields.add(field);
                }
            }
            
        }

        /**
         * labels and values are parallel arrays; a label of 0 gives an empty string. The view's
         * top-left corner is translated into the popup wrapper's coordinates, so the menu opens
         * upward and to the left from the pressed button.
         */
        protected void showMenu(View v, int[] labels, int[] values) {
            Point location = new Point(v.getLeft(), v.getTop());
            Utils.translateCoordinates(location, v, ItemPreviewContainer.getPopupWrapper(VCardViewerActivity.this));
            Context c = v.getContext();
            CharSequence[] menuStrings = new CharSequence[labels.length];
            for(int i = 0; i < labels.length; i++){
                if(labels[i] == 0){
                    menuStrings[i] = "";
                }else{
                    menuStrings[i] = c.getString(labels[i]);
                }
            }
            PopupEngine.showPopupMenu(ItemPreviewContainer.getPopupWrapper(VCardViewerActivity.this),
                    menuStrings, values, location, PopupEngine.MenuDirection.UP_LEFT, this); 
        }

        @Override
        public void itemSelected(int id) {
            // Both cases act on the text of the row recorded by the button handler: 4027 copies it
            // to the clipboard, 4006 passes it to the map action.
            switch(id){
            case 4027:
                Utils.copyToClipboard(ItemPreviewContainer.getPopupWrapper(VCardViewerActivity.this),
                        mMenuFieldInfo.mValue.toString());
                break;
            case 4006:
                if (mMenuFieldInfo != null) {
                    ActionUtils.showOnMap(VCardViewerActivity.this, mMenuFieldInfo.mValue.toString());
                }
                break;
            }
        }

        @Override
        public void menuDismissed() {
            // Ignore
        }

        /**
         * These menus are flat: no submenus and no checkable items.
         */
        @Override
        public boolean hasSubmenu(int id) {
            return false;
        }

        @Override
        public boolean isCheckable(int id) {
            return false;
        }

        @Override
        public boolean isChecked(int id) {
            return false;
        }

        @Override
        public CharSequence[] getSubmenuLabels(int id) {
            return null;
        }

        @Override
        public int[] getSubmenuValues(int id) {
            return null;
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
            // Rows are never reordered after construction, so the position works as the id.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be selected as list items; only their buttons respond.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object data = getItem(position);
            if(data instanceof FieldInfo){
                // A recycled view is reused only when it is already a TitleValueButtonItemView.
                if(convertView == null || !(convertView instanceof TitleValueButtonItemView)){
                    Context context = mListView.getContext();
                    view = new TitleValueButtonItemView(context, Prefs.getInstance(context)){
                        @Override
                        protected void buttonClicked(View v, Object cookie) {
                            // The cookie is the FieldInfo passed to setInfo; the matching row is
                            // found by identity in mFields and its click handler runs. The loop
                            // ends at the first match.
                            if(cookie instanceof FieldInfo){
                                Iterator<FieldInfo> iter = mFields.iterator();
                                while(iter.hasNext()){
                                    FieldInfo fieldInfo = iter.next();
                                    if(fieldInfo == cookie){
                                        fieldInfo.mClickRunnable.onClick(v);
                                        break;
                                    }
                                }
                            }
                        }
                    };
                }else{
                    view = convertView;
                }
                TitleValueButtonItemView item = ((TitleValueButtonItemView)view);
                FieldInfo field = (FieldInfo) data;
                // The field itself is passed as the cookie that buttonClicked gets back.
                item.setInfo(field.mLeftIcon, field.mTitle, field.mValue, field.mButton, 
                        field.mTextColor, field, field.mValueView);
                item.setBackgroundColor(field.mBgColor);
                item.getTitle().setTextColor(field.mTextColor);
                // When a row supplies its own value view, that view keeps its own text color.
                if (field.mValueView == null) {
                    item.getValue().setTextColor(field.mTextColor);
                }
            }
            // Every item here is a FieldInfo, so a view is returned for each position.
            return view;
        }
        
        
    }
}
