/*
 * Builds the preview list for one contact. The constructor loads the contact's data rows, drops
 * duplicates and turns them into FieldInfo rows in a fixed order: a header with name, organization
 * and accounts, then phones, emails, postal addresses, websites, events, one groups row and notes.
 * Each row's click either opens an ActionContact editor or shows a menu built from label and id
 * arrays, and itemSelected dispatches on those same ids. Menu rows store themselves in
 * mMenuFieldInfo so itemSelected knows which value to copy or map. The adapter registers with
 * CalendarController and reloads the contact on event type 128; getView adds the photo to the
 * header, and configureToolbar supplies edit, delete, duplicate and send buttons.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;

public class ContactPreviewAdapter extends BasePreviewAdapter implements CalendarController.EventHandler {

	ModelContact mModel;
	FieldInfo mNameField;
	/**
	 * Null until an address or note row is clicked; that click sets it just before its menu opens,
	 * and itemSelected reads it.
	 */
	private FieldInfo mMenuFieldInfo;
	Prefs mPrefs;
	Drawable mStarred;
	static SparseArray<Drawable> mTags = new SparseArray<Drawable>(); 
	Drawable mPhoto;

	/**
	 * Returns null when checkContact fails for the model's id, so callers must handle a missing
	 * adapter.
	 */
	public static ContactPreviewAdapter getInstance(ItemPreviewList lv, ModelContact model) {
		if (PIContactsContractUtils.checkContact(lv.getContext(), model.mId))
			return new ContactPreviewAdapter(lv, model);
		return null;
	}
	
	public ContactPreviewAdapter(ItemPreviewList lv, ModelContact model) {
		super(lv);
		mModel = model;
		final Context ctx = lv.getContext();
		float factor = 1.3f;
		// The name text is 1.3 times larger, with a further 1.2 margin: a 14px default gives
		// int(21.84) = 21, and the star becomes int(21 * 0.85) = 17px square.
		int txtSize = (int) (new TextView(ctx).getTextSize() * factor * 1.2f);
		
		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		int tagSize = (int)(txtSize * .85f);
		mStarred = ctx.getResources().getDrawable(R.drawable.icon_starred);
		mStarred.setBounds(0, 0, tagSize, tagSize);
				
		mPrefs = Prefs.getInstance(ctx);
		
		SpannableStringBuilder name = new SpannableStringBuilder();
		if (model.isStarred()) {
			// A single space serves as the placeholder that the star ImageSpan draws over.
			name.append(" ");
			name.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), name.length() - 1, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// Display order 0 puts the first name first; any other value puts the last name first.
		int disp = mPrefs.getInt("displayOrder");
		if (disp == 0)
			name.append(model.getFirstLastName());
		else
			name.append(model.getLastFirstName());
		// These spans stop at the current end and are end-exclusive, so only the star and name are
		// enlarged and bold; the organization and account lines appended later keep normal style.
		name.setSpan(new RelativeSizeSpan(factor), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		int color = 0;
		ArrayList<Long> rawIds = new ArrayList<Long>();
		// rawIds is passed in empty and then used to load every data row for the contact's raw
		// contacts.
		ArrayList<ModelContactAccount> accts = mModel.getAccounts(ctx, rawIds);
		ArrayList<ContentValues> data = PIContactsContractUtils.getAllData(ctx, rawIds);
		PIContactsContractUtils.filterDuplicateData(data);

		ArrayList<ContentValues> cos = PIContactsContractUtils.filterAllData(data, Organization.CONTENT_ITEM_TYPE);
		// Only the first organization row is used. It appears only when the company is non-empty
		// and differs from the name in both orders; for example, title Engineer with company Acme
		// adds the line "Engineer, Acme".
		if (cos.size() != 0) {
			ContentValues v = cos.get(0);
			String jobTitle = v.getAsString(Organization.TITLE);
			String company = v.getAsString(Organization.COMPANY);
			boolean displayed = (!TextUtils.isEmpty(company)
					&& !Utils.equals(model.getFirstLastName(), company) 
					&& !Utils.equals(model.getLastFirstName(), company));
			if (displayed) {
				name.append("\n");
				if (!TextUtils.isEmpty(jobTitle)) {
					name.append(jobTitle);
					if (!TextUtils.isEmpty(company))
						name.append(", ");
				}
				name.append(company);
			}
		}
		for (int i=0; i < accts.size(); ++i) {
			ModelContactAccount ac  = accts.get(i);
			// The first account yielding a non-zero colour tints the header; every account still
			// adds its own text line.
			if (color == 0)
				color = AccountColorPrefs.getInstance(ctx).getColor(ac.mAccountName, ac.mAccountType.mType);
			name.append("\n");
			name.append(ac.mAccountType.mText);
			// The account name is added in brackets only when it differs, ignoring case, from the
			// account type's text.
			if (!ac.mAccountType.mText.toString().equalsIgnoreCase(ac.mAccountName))
				name.append(" (" + ac.mAccountName + ")");
		}
		Bitmap b = model.getPreviewPhoto(ctx);
		mPhoto = b == null ? null : new BitmapDrawable(ctx.getResources(), b);
		mNameField = new FieldInfo(theme, null, name, R.drawable.btn_menu_item, new ClickRunnable() {
			public void onClick(View v) {
				// The star item's label depends on the current starred state; ids 7014 and 4013
				// match cases in itemSelected.
				showMenu(v, new int[] { mModel.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on, R.string.menu_edit_note }, 
						new int[] { 7014, 4013 });
			}
		});
		// With no account colour the theme header colour is used, and the text colour is picked to
		// contrast with whichever background won.
		mNameField.mBgColor = color == 0 ? theme.getColor(ThemePrefs.COLOR_NH_BG) : color;
		mNameField.mTextColor = Utils.getContrastColor(mNameField.mBgColor);
		mFields.add(mNameField);
		ArrayList<ContentValues> phones = PIContactsContractUtils.filterAllData(data, Phone.CONTENT_ITEM_TYPE); 
		for (ContentValues c : phones) {
			String title = PIContactsContractUtils.dataTypeToString(ctx, Phone.CONTENT_ITEM_TYPE, c);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(Phone.NUMBER)));
			// Rows whose value is empty are skipped entirely, so no blank phone line appears.
			if (TextUtils.isEmpty(str)) continue;
			// The whole number becomes a tel: link.
			URLSpan sp = new URLSpan("tel:" + str.toString());
			str.setSpan(sp, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_edit, new ClickRunnable() {
				public void onClick(View v) {
					ActionContact.editPhones(mRoot, mModel);
				}
			});
			fi.mLeftIcon = R.drawable.icon_phone_contacts;
			mFields.add(fi);
			
		}
		ArrayList<ContentValues> emails = PIContactsContractUtils.filterAllData(data, Email.CONTENT_ITEM_TYPE); 
		for (ContentValues c : emails) {
			String title = PIContactsContractUtils.dataTypeToString(ctx, Email.CONTENT_ITEM_TYPE, c);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(Email.DATA)));
			if (TextUtils.isEmpty(str)) continue;
			Linkify.addLinks(str, Linkify.EMAIL_ADDRESSES);
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_edit, new ClickRunnable() {
				public void onClick(View v) {
					ActionContact.editEmails(mRoot, mModel);
				}
			});
			fi.mLeftIcon = R.drawable.icon_email;
			mFields.add(fi);
		}
		ArrayList<ContentValues> addrs = PIContactsContractUtils.filterAllData(data, StructuredPostal.CONTENT_ITEM_TYPE); 
		for (ContentValues c : addrs) {
			String title = PIContactsContractUtils.dataTypeToString(ctx, StructuredPostal.CONTENT_ITEM_TYPE, c);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(StructuredPostal.FORMATTED_ADDRESS)));
			if (TextUtils.isEmpty(str)) continue;
			Linkify.addLinks(str, Linkify.MAP_ADDRESSES);
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_menu_item, new ClickRunnable() {
				public void onClick(View v) {
					// Records the row from getFieldInfo so that action 4006 in itemSelected can
					// pass this address's text to the map.
					mMenuFieldInfo = getFieldInfo();
					showMenu(v, new int[] { R.string.menu_show_on_map, 0, R.string.menu_edit_addresses }, 
							new int[] { 4006, 0, 4028 });			
				}
			});
			fi.mLeftIcon = R.drawable.icon_location;
			mFields.add(fi);
		}
		ArrayList<ContentValues> urls = PIContactsContractUtils.filterAllData(data, Website.CONTENT_ITEM_TYPE); 
		for (ContentValues c : urls) {
			String title = PIContactsContractUtils.dataTypeToString(ctx, Website.CONTENT_ITEM_TYPE, c);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(Website.URL)));
			if (TextUtils.isEmpty(str)) continue;
			Linkify.addLinks(str, Linkify.WEB_URLS);
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_edit, new ClickRunnable() {
				public void onClick(View v) {
					ActionContact.editURLs(mRoot, mModel);
				}
			});
			fi.mLeftIcon = R.drawable.icon_web;
			mFields.add(fi);
		}
		ArrayList<ContentValues> events = PIContactsContractUtils.filterAllData(data, Event.CONTENT_ITEM_TYPE); 
		for (ContentValues c : events) {
			String title = PIContactsContractUtils.dataTypeToString(ctx, Event.CONTENT_ITEM_TYPE, c);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(Event.START_DATE)));
			if (TextUtils.isEmpty(str)) continue;
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_edit, new ClickRunnable() {
				public void onClick(View v) {
					ActionContact.editEvents(mRoot, mModel);
				}
			});
			fi.mLeftIcon = R.drawable.icon_calendar;
			mFields.add(fi);
		}
		ArrayList<ContentValues> memberships = PIContactsContractUtils.filterAllData(data, GroupMembership.CONTENT_ITEM_TYPE);
		// The groups row is added even when the contact has no memberships.
		CharSequence groups = PIContactsContractUtils.formatListOfValues(mRoot, memberships);
		mFields.add(new FieldInfo(theme, mRoot.getString(R.string.label_groups), groups, R.drawable.btn_edit, new ClickRunnable() {
			public void onClick(View v) {
				ActionContact.editGroups(mRoot, mModel);
			}
		}));
		ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(data, Note.CONTENT_ITEM_TYPE); 
		for (ContentValues c : notes) {
			// Every note row gets the same title; notes are linkified for all link kinds.
			String title = mRoot.getString(R.string.label_note);
			SpannableString str = new SpannableString(Utils.notNull(c.getAsString(Note.NOTE)));
			if (TextUtils.isEmpty(str)) continue;
			Linkify.addLinks(str, Linkify.ALL);
			FieldInfo fi = new FieldInfo(theme, title, str, R.drawable.btn_menu_item, new ClickRunnable() {
				public void onClick(View v) {
					mMenuFieldInfo = getFieldInfo();
					showMenu(v, new int[] { R.string.menu_copy_note, 0, R.string.menu_edit_note }, 
						new int[] { 4027, 0, 4013 });
				}
			});
			mFields.add(fi);
		}

		CalendarController c = CalendarController.getInstance(ctx);
		// Registration routes controller events to handleEvent, and getSupportedEventTypes limits
		// them to type 128.
		c.registerEventHandler(15, this);
	}

	public View getView(int pos, View view, ViewGroup root) {
		View v = super.getView(pos, view, root);
		Object item = getItem(pos);
		// Only the header row gets the photo; without a photo the icon's visibility is left as the
		// item view set it.
		if (item instanceof FieldInfo && ((FieldInfo)item) == mNameField) {
			if (v instanceof TitleValueButtonItemView) {
				TitleValueButtonItemView tb = (TitleValueButtonItemView)v;
				if (mPhoto != null) {
					tb.getIcon().setVisibility(View.VISIBLE);
					tb.getIcon().setImageDrawable(mPhoto);
				}
			}
		}
		return v;
	}
	
	public void configureToolbar(BiDirToolbar tb) {
		tb.addButton(R.drawable.btn_edit, R.string.button_edit, new View.OnClickListener() {
			public void onClick(View v) {
				ActionContact.edit(mRoot, mModel);
			}
		});
		tb.addButton(R.drawable.btn_delete, R.string.button_delete, new View.OnClickListener() {
			public void onClick(View v) {
				// Delete runs against the preview's popup wrapper, and the callback passed to it
				// leaves the preview.
				ActionContact.delete(ItemPreviewContainer.getPopupWrapper(mRoot), mModel, new Runnable() {
					public void run() {
						ItemPreviewContainer.exitPreview(mRoot);
					}
				});
			}
		});
		tb.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {
			public void onClick(View v) {
				ActionContact.copy(mListView.mParent, mModel);
			}
		});
		
		tb.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener() {
			public void onClick(View v) {
				ActionContact.send(mRoot, mModel);
			}
		});
	}

	public long getSupportedEventTypes() {
		return 128L;
	}

	public void handleEvent(CalendarController.EventInfo ev) {
		// reload the contact and refresh the preview
		if (ev.eventType == 128L) {
			// The contact is reloaded by id and handed to the list view, which replaces this
			// preview's model; other event types are ignored.
			BaseModel m = ModelContact.loadContact(mListView.getContext(), mModel.mId);
			mListView.setModel(m);
		}
	}
	public void itemSelected(int id) {
		switch (id) {
		case 7014:  
			ActionContact.toggleStarred(mRoot, mModel);
			break;
		case 4013: ActionContact.editNote(mRoot, mModel); break;
		// Copies the text of the note row recorded in mMenuFieldInfo when its menu was opened.
		case 4027:
			View ap = ItemPreviewContainer.getPopupWrapper(mRoot);
			Utils.copyToClipboard(ap, mMenuFieldInfo.mValue.toString());
			break;
		case 4006: 
			// Map lookup happens only when an address row has been recorded.
			if (mMenuFieldInfo != null)
				ActionUtils.showOnMap(mRoot, mMenuFieldInfo.mValue.toString());
			break;
		case 4025: ActionContact.editPhones(mRoot, mModel); break;
		case 4026: ActionContact.editEmails(mRoot, mModel); break;
		case 4028: ActionContact.editAddress(mRoot, mModel); break;
		case 4029: ActionContact.editURLs(mRoot, mModel); break;
		default: break;
		}
		
	}
}
