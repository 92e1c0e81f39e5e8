/*
 * Edits one note as a list of form fields over a ParcelableEntity. The entity comes from a "model"
 * extra, from the provider by "rowId", or is filled with defaults when empty. The adapter's
 * initializers edit the entity's values in place, and pickers for tags, folders and the pin date
 * report back through onActivityResult. mInitialEntity holds the state at creation. doSave
 * compares against it to detect a calendar move and changed attachments, writes the note row,
 * batches tag and attachment changes, then triggers sync. Each overridden lifecycle, dialog and
 * result callback also calls Kiwi.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NoteEditorActivity extends BaseEditorActivity {
	
	/**
	 * Columns read when an existing note is loaded by row id; doSave writes back all of them
	 * except _id.
	 */
	public static final String[] PROJECTION = {
		"_id",
		"title",
		"starred",
		"folderId",
		"note",
		"note_icon",
        "calendar_id",
        "voiceNote",
        "sensitivity",
        "pinDate",
	};

    /**
     * Supplies the default note calendar for new notes and stores a new default from the account
     * picker.
     */
    Prefs mPrefs;
    /**
     * Used only to post the opening of the text editor until after onCreate has finished.
     */
    Handler mHandler;
 
	/**
	 * Handles only item 7005, the Delete entry that initAdapter adds for existing notes;
	 * ActionNote.delete gets mOkCloseRunnable to run once the delete is done.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int itemId) {
				switch(itemId) {
					case 7005:
						ActionNote.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
						break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The editor is fully set up before Kiwi.onCreate runs.
		onCreateNoteEditorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	private void onCreateNoteEditorActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);
        mHandler = new Handler();

		// The entity and adapter are built only on a fresh start; on a restored instance this
		// method does not call initAdapter.
		if(savedInstanceState == null)
		{
			ParcelableEntity entity;

			Intent intent = getIntent();
			// A "model" extra takes precedence; otherwise the note is loaded by "rowId", which
			// defaults to 0 when the extra is absent.
			if(intent.hasExtra("model"))
				entity = intent.getParcelableExtra("model");
			else
				entity = PIContractUtils.getNote(this, PROJECTION, intent.getLongExtra("rowId", 0));

			// Empty values mark a new note: not voice, not starred, the default calendar from
			// prefs, folder 0, no pin date and normal sensitivity. A "filter" extra may then
			// override these through applyToModel.
			if(entity.getEntityValues().size() == 0) {
				ContentValues values = entity.getEntityValues();
				values.put("voiceNote", 0);
				values.put("starred", 0);
                values.put("calendar_id", mPrefs.getLong("defaultNoteCalendar"));
				values.put("folderId", 0L);
				values.put("pinDate", 0L);
				values.put("sensitivity", PIContract.PINotes.SENS_NORMAL);
				
				if(intent.hasExtra("filter")) {
					ModelNote.NoteFilter filter = new ModelNote.NoteFilter(intent.getStringExtra("filter"));
					filter.applyToModel(this, entity);
				}

				// A new note opens the note text editor right away
                mHandler.post(new Runnable() {
					@Override
					public void run() {
                		Intent i = new Intent(NoteEditorActivity.this, NoteEditActivity.class);
                		i.putExtra("note", "");
                		i.putExtra("cookie", "note");
                		// Request code 123 is not matched in this class, so its result falls
                		// through to the base class's handler.
                		startActivityForResult(i, 123);
					}
				});
			}
			
			initAdapter(entity);
		    // Taken after the adapter exists; doSave reads this as the pre-edit state for
		    // calendar_id and attachments.
		    mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new NoteEditorAdapter(entity);
		
		initViews();
		
		// New notes get no menu; existing ones get Delete with id 7005, which matches the menu
		// listener.
		if(isNew())
			mActionBar.hideMenu();
		else
			mActionBar.setMenu(new int[] {R.string.menu_delete }, new int[] { 7005 });

		if(!isNew())
		{
			// Only for existing notes: phones use SOFT_INPUT_STATE_ALWAYS_HIDDEN (3), tablets
			// SOFT_INPUT_ADJUST_RESIZE (16); new notes keep the window default.
			if(!Utils.isTablet(this))
				getWindow().setSoftInputMode(3);
			else
				getWindow().setSoftInputMode(16);
		}
	}
	
	@Override
	protected int verify(ParcelableEntity entity) {
		// Returns 0 when the entity may be saved, otherwise a negated string resource id, e.g.
		// -R.string.warning_account_invisible when the chosen calendar is not visible.
		long calendarId = entity.getEntityValues().getAsLong("calendar_id");
	    if(!PIContractUtils.isCalendarVisible(this, calendarId))
	    	return -R.string.warning_account_invisible;
	    
		return 0;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees every result first; the note handling runs only when Kiwi returns false.
		if(!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultNoteEditorActivity(requestCode, resultCode, data);
	}

	private void onActivityResultNoteEditorActivity(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
	    // 106 returns from the tag manager and 109 from the folder manager; the choice lists are
	    // reloaded whatever the resultCode. Other codes, such as 123 and 112, go to the base
	    // class.
	    case 106:
	        ((NoteEditorAdapter)mAdapter).refreshTags();
	    	break;

	    case 109:
	        ((NoteEditorAdapter)mAdapter).refreshFolders();
	    	break;

		default:
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes the note row first, then applies tag and attachment changes in a single batch only if
	 * a note id is known, and finally triggers sync.
	 */
	@Override
	protected void doSave(ParcelableEntity entity) {
		
	    ContentValues values = entity.getEntityValues();
	    ContentValues cv = new ContentValues();
	    ContentResolver cr = getContentResolver();
		boolean calendarChanged = false;
	
		// Moving an existing note to another calendar deletes it there and inserts it anew
		if(mInitialEntity.getEntityValues().getAsLong("calendar_id").longValue() != values.getAsLong("calendar_id").longValue()) {

			// Only a stored note needs this; a new note has no row yet in either calendar.
			if(values.get("_id") != null) {

				calendarChanged = true;
				// Deleting the old row and clearing _id makes the insert branch below create a
				// fresh row with a new id. calendarChanged then forces the attachments to be
				// rewritten.
				cr.delete(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build(), null, null);
				values.putNull("_id");
			}
		}

		// Only these nine columns are written; on update the note id travels in the URI instead.
		cv.put("title", values.getAsString("title"));
		cv.put("starred", values.getAsInteger("starred"));
		cv.put("calendar_id", values.getAsLong("calendar_id"));
		cv.put("folderId", values.getAsLong("folderId"));
		cv.put("note_icon", values.getAsString("note_icon"));
		cv.put("note", values.getAsString("note"));
		cv.put("voiceNote", values.getAsInteger("voiceNote"));
		cv.put("sensitivity", values.getAsInteger("sensitivity"));
		cv.put("pinDate", values.getAsLong("pinDate"));
		
		String noteId = null;
		// The insert URI's last path segment is the new id. If insert returns null, noteId stays
		// null, so tags and attachments are skipped but sync still runs.
		if(values.get("_id") == null) {
			Uri noteInsert = cr.insert(PIContract.PINotes.CONTENT_URI, cv);
			if(noteInsert != null)
				noteId = noteInsert.getLastPathSegment();
		} else {
			noteId = values.getAsString("_id");
			cr.update(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(noteId).build(), cv, null, null);
		}

		if(noteId != null) {
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			// The tags the user chose; the loop below removes each one that is already assigned,
			// so only new ones are left to insert.
			ArrayList<ContentValues> tags = entity.getSubValues(PIContract.PINotesTags.CONTENT_URI);

			// Reads the note's current tag rows to diff against the chosen set. For example,
			// assigned {1,2} and chosen {2,3} yields a delete for 1 and an insert for 3.
			Cursor cTagsAssigned = cr.query(PIContract.PINotesTags.CONTENT_URI, new String[] {
							"tag_id"
						},
						"note_id=" + noteId, null, 
						"tag_title COLLATE NOCASE");
			
			if(cTagsAssigned != null) {
				if(cTagsAssigned.moveToFirst())
				{
					do
					{
						long tagId = cTagsAssigned.getLong(0);
						ContentValues cvAssigned = Utils.cvGet(tags, "tag_id", tagId);
						if(cvAssigned != null)
							tags.remove(cvAssigned);
						else {
							// Assigned but no longer chosen, so the link row is removed.
							ops.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
									.withSelection("tag_id=" + tagId + " AND note_id=" + noteId, null)
									.build());
						}
					} while(cTagsAssigned.moveToNext());
				}
				cTagsAssigned.close();
			}
			
			for(ContentValues cvTag : tags) {
				cv = new ContentValues();
				cv.put("tag_id", cvTag.getAsLong("tag_id"));
				cv.put("note_id", noteId);
				
				ops.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(cv).build());
			}
			
			// For voice notes the diff is done here against the initial attachments. For other
			// notes the base class's saveAttachments adds its operations to the same list.
			if(values.getAsInteger("voiceNote") == 1) {
				ArrayList<ContentValues> vAttachments = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
				ArrayList<ContentValues> vAttachmentsAssigned = mInitialEntity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
				
				for(ContentValues cvAssigned : vAttachmentsAssigned) {
					if(cvAssigned.containsKey("_id"))
					{
						Uri attachmentUri = Uri.withAppendedPath(PIContract.PIAttachments.CONTENT_URI, cvAssigned.getAsString("_id"));
						// Each attachment is matched to its edited version by _id. A missing match
						// means the attachment was removed, so it is deleted.
						ContentValues cvNew = Utils.getById(vAttachments, cvAssigned.getAsLong("_id"));
						if(cvNew == null)
							ops.add(ContentProviderOperation.newDelete(attachmentUri).build());
						else
						{
							// Rewritten when its values differ or the note moved calendars, since
							// account_id and parent_id must follow the new row.
							if(calendarChanged || !cvAssigned.equals(cvNew))
							{
								// _id and dirty are dropped before the update; the row is
								// addressed by the URI instead.
								cvNew.remove("_id");
								cvNew.remove("dirty");
								cvNew.put("account_id", ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")));
								cvNew.put("parent_id", noteId);
								ops.add(ContentProviderOperation.newUpdate(attachmentUri).withValues(cvNew).build());
								// Removing the updated entry keeps it out of the insert loop.
								// Unchanged entries also stay out, because they still carry an
								// _id.
								vAttachments.remove(cvNew);
							}
						}
					}
				}
				
				for(ContentValues cvNew : vAttachments) {
					// Only entries without an _id are new attachments to insert.
					if(cvNew.get("_id") == null)
					{
						cvNew.put("account_id", ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")));
						cvNew.put("parent_id", noteId);
						ops.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI).withValues(cvNew).build());
					}
				}
			}
			else
				saveAttachments(cr, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI), noteId, 1,
						calendarChanged, ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")).longValue(), ops);

			// Tags and attachments are applied in one batch on the "net.ixsaza.pi3.data"
			// authority. A failure is only logged, and the note row written above stays as it is.
			try {
				cr.applyBatch("net.ixsaza.pi3.data", ops);
			} catch (Exception e) {
				Log.e("PIA3", "", e);
			}
		}
		
		// Runs after every save, even when no note id was obtained, with the selection
		// "account_type!=0".
		Sync.triggerSync(this, "account_type!=0");
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may supply the dialog; otherwise the base class builds it. The overload with args
		// also passes only the id to Kiwi.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		// Each lifecycle override calls super first and then the matching Kiwi hook.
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
	 * Builds the field list in display order. It keeps the calendar, folder and tag fields so
	 * their choice lists can be reloaded later.
	 */
	class NoteEditorAdapter extends BaseEditorAdapter {

		FieldInfo mCalendarsField;
		FieldInfo mFoldersField;
		FieldInfo mTagsField;

		/**
		 * Note calendars as choice rows; getCurrentCalendarTitle reads their "rowId" and "value"
		 * keys.
		 */
		ArrayList<ContentValues> mCalendars;

		CalendarInitializer mCalendarInitializer;
		IdValueInitializer mFolderInitializer;
		
		/**
		 * Maps calendar id to account id; used to filter folders and to set account_id on
		 * attachments.
		 */
		BiMap<Long, Long> mCalendarAccounts;

		public NoteEditorAdapter(ParcelableEntity entity) {
			super(NoteEditorActivity.this, entity);
		    ContentResolver cr = getContentResolver();
			
			ContentValues values = entity.getEntityValues();

			// Loaded before any field is built, because the calendar field and refreshFolders need
			// them.
			mCalendarAccounts = PIContractUtils.getCalendarAccounts(NoteEditorActivity.this, false);
			mCalendars = loadCalendars(cr, PIContract.PICalendars.ITEM_TYPE_NOTE);

			mCalendarsField = new FieldInfo(getString(R.string.label_account), "calendar_id", 1, mCalendars);
				mCalendarInitializer = new CalendarInitializer(NoteEditorActivity.this, mCalendars) {
	
						@Override
						protected void onCalendarChange() {
				        	// Folders are listed per account, so choosing another calendar reloads
				        	// them.
				        	refreshFolders();
				        }

						@Override
						protected void onMakeDefault() {
					        // Stores the current calendar as the default that onCreate gives new
					        // notes, then shows its display name in a 1500 ms toast.
					        long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
		                    mPrefs.setLong("defaultNoteCalendar", calendarId);
		                    ParcelableEntity entity = PIContractUtils.getCalendar(NoteEditorActivity.this, new String[] { "_id", "calendar_displayName" }, calendarId);
		                    PopupEngine.showToast(mContentView, String.format(getString(R.string.label_default_note_calendar_template), entity.getEntityValues().getAsString("calendar_displayName")), 1500L);
						}
				};
				mCalendarsField.setCustomInitializer(mCalendarInitializer);
			mFields.add(mCalendarsField);
			
			FieldInfo fInfo = new FieldInfo(getString(R.string.label_title), "title", 0);
				fInfo.setCustomInitializer(new TitleStarredInitializer("starred"));
			mFields.add(fInfo);
	
			mFields.add(new FieldInfo(null, null, 2));
			
			fInfo = new FieldInfo(getString(R.string.label_details), "note", 1);
				fInfo.setCustomInitializer(new NoteInitializer());
			mFields.add(fInfo);

			mFields.add(new FieldInfo(null, null, 2));

			// Must run before refreshFolders at the end of the constructor, because it creates
			// mFoldersField.
			addFolders();
			
			mTagsField = new FieldInfo(getString(R.string.label_tags), PIContract.PINotesTags.CONTENT_URI, 4);
				mTagsField.setCustomInitializer(new MultiIdValueInitializer() {
	
					@Override
					protected String getIdKey() {
						return "tag_id";
					}
	
					@Override
					protected void configureAlert(AlertDialog.Builder alert) {
						super.configureAlert(alert);
						alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								Intent i = new Intent(NoteEditorActivity.this, TagManagerActivity.class);
								i.putExtra("mode", 0);
								startActivityForResult(i, 106);
							}
						});
					}

					@Override
					protected void configureEmptyAlert(AlertDialog.Builder alert) {
						super.configureEmptyAlert(alert);
						alert.setMessage(R.string.message_no_tags);
					}

				});
			mFields.add(mTagsField);
			
			fInfo = new FieldInfo(getString(R.string.label_icon), "note_icon", 1);
				fInfo.setCustomInitializer(new IconInitializer());
			mFields.add(fInfo);
			
			// Checked once at construction, so voice notes never get the attachment or pin-date
			// fields.
			if(values.getAsInteger("voiceNote").intValue() == 0)
				addAttachments();
						
			if(values.getAsInteger("voiceNote").intValue() == 0)
				addDates();
			
			mFields.add(new FieldInfo(null, null, 2));
			
			// Sensitivity choices pair each SENS_LABELS entry with its index.
			ArrayList<ContentValues> sens = new ArrayList<ContentValues>();
			for(int i=0;i<BaseModel.SENS_LABELS.length;i++)
				addToList(sens, i, getString(BaseModel.SENS_LABELS[i]));
			fInfo = new FieldInfo(getString(R.string.label_sensitivity), "sensitivity", 1, sens);
				fInfo.setCustomInitializer(new IdValueInitializer());
			mFields.add(fInfo);
			
			// Fills the folder and tag choices once the fields exist.
			refreshFolders();
			refreshTags();
		}
		

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * Folders are limited to the account of the currently chosen calendar.
		 */
		private void refreshFolders() {
            mFoldersField.mExtraValues = refreshFolders(NoteEditorActivity.this,
            		mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id")).longValue(), "folderId");
		}

		private void refreshTags() {
            // Tags are loaded without any account filter.
            mTagsField.mExtraValues = refreshTags(getContentResolver(), PIContract.PINotesTags.CONTENT_URI, "tag_id");
		}

		private void addFolders() {
			mFoldersField = new FieldInfo(getString(R.string.label_folder), "folderId", 1);
				mFolderInitializer = new IdValueInitializer() {
					@Override
					protected void configureAlert(AlertDialog.Builder alert) {
						super.configureAlert(alert);
						
						// Builds a title of the form "Folder for <account>", with the account part
						// shown at 75% size starting from the space.
						SpannableStringBuilder title = new SpannableStringBuilder();
						title.append(getString(R.string.label_folder));
						int span = title.length();
						title.append(" ");
						title.append(String.format(getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
						title.setSpan(new RelativeSizeSpan(0.75f), span, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						
						alert.setTitle(title);
						
						// Pick the account first, then the folder within it
						alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								// A throwaway button view bound to the calendar field lets the
								// calendar picker run from this dialog. Once it completes, the
								// folder picker opens for the newly chosen account, and the list
								// is then refreshed.
								ButtonFieldView buttonViewC = new ButtonFieldView(NoteEditorAdapter.this);
								buttonViewC.setFieldInfo(mCalendarsField, 0);

								mCalendarInitializer.onClick(buttonViewC, new Runnable() {
									@Override
									public void run() {

										ButtonFieldView buttonViewF = new ButtonFieldView(NoteEditorAdapter.this);
										buttonViewF.setFieldInfo(mFoldersField, 0);
											
										mFolderInitializer.onClick(buttonViewF, new Runnable() {
											
											@Override
											public void run() {
												notifyDataSetChanged();
											}
										});
									}
								});
							}
						
						});
						
						// Opens the folder manager with request 109, so the folder list is
						// reloaded on return.
						alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								Intent i = new Intent(NoteEditorActivity.this, FolderManagerActivity.class);
								i.putExtra("mode", 0);
								startActivityForResult(i, 109);
							}
						});
					}
				};
				mFoldersField.setCustomInitializer(mFolderInitializer);
			mFields.add(mFoldersField);
		}
		
		private void addDates() {
			FieldInfo fInfo;
			fInfo = new FieldInfo(getString(R.string.label_pin_to_date), "pinDate", 1);
				fInfo.setCustomInitializer(new BasicCustomInitializer() {
						@Override
						public void init(Object tag, FieldInfo info) {
							ButtonFieldView buttonView = (ButtonFieldView)tag;
							buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
						
							ContentValues entity = buttonView.getModel();
							// Shows the pin date formatted from its millisecond value.
							buttonView.mValue.setText(UtilsDate.formatDayTimeOptional(mCtx, entity.getAsLong("pinDate").longValue()));
							buttonView.mValue.setCompoundDrawables(null, null, null, null);
						}

						@Override
						public void onClick(Object tag) {
							ButtonFieldView buttonView = (ButtonFieldView)tag;
							
							// The current pin date seeds the picker; its result comes back under
							// request 112 and the field key passed as the cookie.
							long currentDate = buttonView.getModel().getAsLong("pinDate");

							Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
							
							i.putExtra("mode", 6);
							i.putExtra("date1", currentDate);
							
							Time time = new Time();
							time.set(currentDate);
							
							// A time part is shown only when the pinned date is not at midnight
							i.putExtra("time1", currentDate != 0 && (time.hour != 0 || time.minute != 0));
							i.putExtra("cookie", (String)buttonView.mInfo.mKey);
							startActivityForResult(i, 112);
						}

						@Override
						public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {
							ContentValues values = entity.getEntityValues();
							long date;
							date = extras.getLong("date1");
							// With no time chosen, the date is cut to its day by truncateDate
							// before being stored.
							if(!extras.getBoolean("time1"))
								date = UtilsDate.truncateDate(date);
							values.put("pinDate", date);
						}

				});
			mFields.add(fInfo);
		}

		/**
		 * Linear search of the calendar rows by rowId; returns an empty string when the current
		 * calendar is not among them.
		 */
		private String getCurrentCalendarTitle(ArrayList<ContentValues> mCalendars) {
	        long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
			for(ContentValues cv : mCalendars) {
				if(cv.getAsLong("rowId") == calendarId) {
					return cv.getAsString("value");
				}
			}
			return "";
		}
	}
	
}
