/*
 * Builds the preview panel for one calendar event instance: the constructor reads the event row,
 * its calendar and its tags, and appends FieldInfo rows to mFields in display order (header,
 * countdown, locations, dates, duration, recurrence, alarms, attendees, tags, attachments,
 * sensitivity, note). Field click handlers open popup menus through showMenu with parallel arrays
 * of label ids and action ids. Chosen action ids come back through itemSelected, which runs the
 * matching ActionEvent; ids it does not list go to mSetFieldMenu. After construction the adapter
 * is registered with CalendarController, and handleEvent reloads the instance and hands it to the
 * list when a matching event arrives.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class InstancePreviewAdapter extends BasePreviewAdapter
implements CalendarController.EventHandler,
PopupEngine.MenuListener {

	/**
	 * The instance being previewed; every action and menu handler acts on it.
	 */
	ModelInstance mModel;

	/**
	 * Event row loaded with the id, calendar_id, rrule, description and accessLevel columns, plus
	 * sub-rows (reminders, attachments) read later through getSubValues.
	 */
	ParcelableEntity mExtraFields;

	/**
	 * Handles the set-field submenu and every menu id that itemSelected does not list itself.
	 */
	ActionMenu.SetFieldMenuListener mSetFieldMenu;
	CalendarController mController;

	/**
	 * Checks that the event row still exists by querying only its _id column, and returns null
	 * when it does not, so no preview is built for an event that has gone.
	 */
	public static InstancePreviewAdapter getInstance (ItemPreviewList list, ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(list.getContext(), new String[] { "_id" }, model.mId);
		if(entity != null) return new InstancePreviewAdapter(list, model);
		return null;
	}


	/**
	 * Tag icons tinted per color, shared by all adapters in the process; a cached drawable is
	 * reused, and its bounds are reset before each use.
	 */
	static SparseArray<Drawable> mTags = new SparseArray<Drawable>();

	public InstancePreviewAdapter (ItemPreviewList root, ModelInstance model) {
		super(root);
		mModel = model;


		mSetFieldMenu = new ActionMenu.SetFieldMenuListener(root.mParent, mModel);

		Context ctx = root.getContext();

		// Icon edge in pixels, scaled from the default text size by the title's 1.3 factor and a
		// further 1.2; for example a 14 px text size gives (int) 21.84 = 21.
		int size = (int) (new TextView(ctx).getTextSize() * 1.3f * 1.2f);



		mExtraFields = PICalendarContractUtils.getEvent(ctx, 
				new String[] { "_id", "calendar_id", "rrule", "description", "accessLevel" },
				mModel.mId
				);

		ThemePrefs prefs = ThemePrefs.getInstance(ctx);

		SpannableStringBuilder title = new SpannableStringBuilder();

		// icon
		title.append(UtilsText.emojiToString(model.mEventIcon));
		title.append(UtilsText.emojiToString(model.mTagIcon));
		// Three emoji prefixes in turn: the event icon, the tag icon, then the icon of the event's
		// calendar.
		title.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(ctx).getIcon(mExtraFields.getEntityValues().getAsLong("calendar_id").longValue())));

		int titleStart = title.length(); // skip icons

		// title
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(mModel.getTitle());
		Linkify.addLinks(sb, Linkify.PHONE_NUMBERS);
		title.append(sb);
		// The size span runs from 0 and covers the icons too, while bold starts at titleStart;
		// because both are INCLUSIVE_EXCLUSIVE, text appended later (location, calendar name) is
		// not enlarged or bolded.
		title.setSpan(new RelativeSizeSpan(1.3f), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		title.setSpan(new StyleSpan(Typeface.BOLD), titleStart, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// location
		boolean hasLocation = false;
		if (!TextUtils.isEmpty(mModel.location)) {
			sb = new SpannableStringBuilder();
			sb.append(mModel.location);
			// The location is appended to the header in parentheses, with phone numbers and map
			// addresses made into links.
			Linkify.addLinks(sb, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

			title.append(" (");
			title.append(sb);
			title.append(")");
			hasLocation = true;
		}

		// calendar
		int calColor = 0;
		ContentResolver cr = ctx.getContentResolver();
		Cursor calendarCursor = cr.query(
				PIOwnCalendarContract.Calendars.CONTENT_URI,
				new String[] { "_id", "calendar_displayName", "calendar_color", "ownerAccount"},
				"_id=" + mExtraFields.getEntityValues().getAsLong("calendar_id"),
				null, 
				null);
		if (calendarCursor != null) {
			if (calendarCursor.moveToFirst()) {
				title.append("\n");


				long id = calendarCursor.getLong(0);

				calColor = CalendarInfoCache.getInstance(ctx).getColor(id);
				if (calColor == 0) {
					// When the cache holds no color, the stored calendar color is made fully
					// opaque, e.g. 0x3366cc becomes 0xff3366cc.
					calColor = calendarCursor.getInt(2) | 0xff000000;
				}

				String calName = calendarCursor.getString(1);
				title.append(calName);

				String account = calendarCursor.getString(3);
				// Accounts ending in this domain suffix are blanked so that no account is shown
				// after the calendar name.
				if (account != null && account.endsWith("calendar.google.com")) {
					account = "";
				}
				if (!TextUtils.isEmpty(account) && !account.equals(calName)) {
					title.append(" (");
					title.append(account);
					title.append(")");
				}

			}
			calendarCursor.close();
		}



		{
			final int[] defaultMenuEntries;
			final int[] defaultMenuActions;

			// a 0 entry separates menu groups
			defaultMenuEntries = new int[] {
					R.string.menu_edit_title,
					R.string.menu_edit_locations,
					R.string.menu_edit_calendar,
					R.string.menu_set_tags,
					0,
					R.string.menu_set_field
			};

			defaultMenuActions = new int[] {
					4000,
					4001,
					1516,
					1507,
					0,
					1517
			}; 

			final boolean showOnMap = hasLocation;
			// The header row has no label; the event title is its content, and it takes the
			// calendar color as background with a contrasting text color.
			FieldInfo header = new FieldInfo(prefs, null, title, R.drawable.btn_menu_item,
					new ClickRunnable () {
				@Override
				public void onClick(View v) {

					int[] menuEntries;
					int[] menuActions;

					menuEntries = defaultMenuEntries;
					menuActions = defaultMenuActions;

					if (showOnMap) {
						// With a location, a show-on-map entry and a group separator are put
						// before the default entries; the action array gets 4006 and 0 at the same
						// positions so the two arrays stay aligned.
						menuEntries = Utils.combineInt(new int[] { R.string.menu_show_on_map, 0 }, menuEntries);
						menuActions = Utils.combineInt(new int[] { 4006, 0 }, menuActions);
					}

					showMenu(v, menuEntries, menuActions);
				}
			}
					);
			// Falls back to the event's own color when no calendar row was found or its color was
			// zero.
			if (calColor == 0) calColor = mModel.getColor();
			header.mBgColor = calColor;
			header.mTextColor = Utils.getContrastColor(header.mBgColor);

			mFields.add(header);
		}

		// time
		long start;
		long end;
		if (mModel.allDay) {
			start = UtilsDate.julianDayToDate(mModel.getStartDay());
			// For all-day events the end is one second before the start of the day after the last
			// day, so it still falls on the last day for the date labels below.
			end = UtilsDate.julianDayToDate(mModel.getEndDay() + 1) - 1000;
		} else {
			// Timed events use local or absolute times depending on the calendarLocalTimezone
			// preference.
			if (mPrefs.getBoolean("calendarLocalTimezone")) {
				start = mModel.getStartMillis();
				end = mModel.getEndMillis();
			} else {
				start = mModel.getStartAbsoluteMillis();
				end = mModel.getEndAbsoluteMillis();
			}
		}
		{

			// Exactly one countdown row is added: time until start, time until end while running,
			// or time since the end.
			if (System.currentTimeMillis() < start) {
				mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_preview_starts_in), 
						UtilsDate.formatInterval(ctx, start - System.currentTimeMillis(), false), 0, null));
			} else if (System.currentTimeMillis() < end) {
				mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_preview_finishes_in), 
						UtilsDate.formatInterval(ctx, end - System.currentTimeMillis(), false), 0, null));
			} else {
				mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_preview_finished), 
						String.format(ctx.getString(R.string.label_preview_finished_template),
								UtilsDate.formatInterval(ctx, System.currentTimeMillis() - end, false)), 0, null));
			}
		}

		// location branch/link
		addLocations(ctx, mModel.location, mExtraFields);

		// duration	
		long duration;
		if (mModel.allDay) {
			// All-day duration counts whole days inclusively; an event starting and ending on the
			// same day gives 1 * DAY_IN_MILLIS.
			duration = (mModel.getEndDay() - mModel.getStartDay() + 1) * DateUtils.DAY_IN_MILLIS;
		} else {
			duration = end - start;
		}

		int today = UtilsDate.getTodayJulianDay();
		SpannableStringBuilder startDateSb = new SpannableStringBuilder();
		String day = UtilsDate.getDayName(ctx, UtilsDate.getJulianDay(start), today);
		if (!TextUtils.isEmpty(day)) {
			startDateSb.append(day);
			startDateSb.append(", ");
		}
		startDateSb.append(UtilsDate.dateToWeekDateMonth(ctx, start));

		SpannableStringBuilder endDateSb = new SpannableStringBuilder();
		day = UtilsDate.getDayName(ctx, UtilsDate.getJulianDay(end), today);
		if (!TextUtils.isEmpty(day)) {
			endDateSb.append(day);
			endDateSb.append(", ");
		}
		endDateSb.append(UtilsDate.dateToWeekDateMonth(ctx, end));

		String durationStr = UtilsDate.formatInterval(ctx, duration, false);

		if (!mModel.allDay) {
			String dateStr;

			// For timed events on different days both lines become "time (date)"; on the same day
			// the start line is cut down to the start time alone, and only the end line carries
			// the date.
			if (!startDateSb.toString().equals(endDateSb.toString())) {
				// different days

				startDateSb.append(")");
				startDateSb.insert(0, " (");
			} else {
				// same day

				startDateSb.clear();
				startDateSb.clearSpans();
			}

			// start

			dateStr = UtilsDate.dateToHoursMinutesStr(ctx, start);

			startDateSb.insert(0, dateStr);
			// Only the time part is enlarged; the date in parentheses keeps normal size.
			startDateSb.setSpan(new RelativeSizeSpan(1.3f), 0, dateStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// end
			endDateSb.append(")");
			endDateSb.insert(0, " (");

			dateStr = UtilsDate.dateToHoursMinutesStr(ctx, end);
			endDateSb.insert(0, dateStr);
			endDateSb.setSpan(new RelativeSizeSpan(1.3f), 0, dateStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		ClickRunnable dateOnClick = new ClickRunnable () {
			@Override
			public void onClick(View v) {
				ActionEvent.editDateTime(mRoot, mModel);
			}
		};

		SpannableStringBuilder dateSb = new SpannableStringBuilder();
		dateSb.append(startDateSb);
		// The end line is added only when it differs from the start line, so an all-day event on
		// one day shows a single date.
		if (!startDateSb.toString().equals(endDateSb.toString())) {
			dateSb.append("\n");
			dateSb.append(endDateSb);
		}

		mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_from) +  "/" +  ctx.getString(R.string.label_to), dateSb, R.drawable.btn_edit, dateOnClick)
		);



		mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_duration), durationStr, R.drawable.btn_edit, new ClickRunnable () {
			@Override
			public void onClick(View v) {
				ActionEvent.editDuration(mRoot, mModel);
			}
		})
				);

		// repeating

		if (mModel.isRepeating()) {

			// The row shows only when the stored rule parses; a null RRule leaves out the
			// recurrence row.
			RRule rrule = UtilsRRule.stringToRRule(mExtraFields.getEntityValues().getAsString("rrule"));
			if (rrule != null) {

				String desc = UtilsRRule.rruleToDesc(ctx, rrule);

				FieldInfo reoccurField = new FieldInfo(prefs, ctx.getString(R.string.label_recurrence), desc, R.drawable.btn_menu_item, new ClickRunnable() {
					@Override
					public void onClick(View v) {
						showMenu(v,
								new int[] { R.string.menu_edit_recurrence, R.string.menu_edit_recurrence_end },
								new int[] { 4007, 4010 }
								);	
					}
				}
						);


				mFields.add(reoccurField);
			}
		}

		// alarms
		{

			if (mModel.hasAlarm) {
				// Alarm text comes from the event's reminder sub-rows; when that text is empty no
				// alarms row is added.
				CharSequence reminders = AlarmConfigureActivity.formatEventAlarms(ctx,
						mExtraFields.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI), false);
				if (!TextUtils.isEmpty(reminders)) {
					FieldInfo alarmsField = new FieldInfo(prefs, ctx.getString(R.string.label_alarms), reminders, R.drawable.btn_menu_item, new ClickRunnable () {
						@Override
						public void onClick(View v) {
							showMenu(v,
									new int[] { R.string.menu_edit_alarms, R.string.menu_remove_alarms },
									new int[] { 4011, 4012 }
									);
						}
					}
							);

					mFields.add(alarmsField);
				}
			}
		}

		// attendees
		{
			// The attendees row is added only when the formatted list is not empty.
			CharSequence attendees = AttendeesConfigureActivity.formatEventAttendees(mExtraFields, false);
			if (!TextUtils.isEmpty(attendees)) {
				FieldInfo attendeesField = new FieldInfo(prefs, ctx.getString(R.string.label_attendees), attendees, R.drawable.btn_menu_item, new ClickRunnable () {
					@Override
					public void onClick(View v) {
						showMenu(v,
								new int[] { R.string.menu_send_email, 0, R.string.menu_edit_attendees, R.string.menu_remove_attendees },
								new int[] { 4015, 0, 4016, 4017 }
								);
					}
				}
						);
				mFields.add(attendeesField);
			}
		}

		// tags
		{

			HashMap<Long, ItemTagDetail.TagInfo> catLookup = new HashMap<Long, ItemTagDetail.TagInfo>();
			ItemTagDetail.loadEventTagDetails(ctx, mModel.mId, catLookup);

			if (catLookup.size() !=0) {
				SpannableStringBuilder catSpan = new SpannableStringBuilder();

				for (ItemTagDetail.TagInfo cat : catLookup.values()) {
					int color = cat.mColor;

					// keep the tag icon visible against a background of the same color
					if (color == prefs.getColor(ThemePrefs.COLOR_BG_MAIN)) {

						color = Utils.getContrastColor(color);

						if (color == Color.BLACK) {
							color = 0xffeeeeee;
						} else if (color == Color.WHITE) {
							color = 0xff222222;	
						} 

					}

					Drawable d = mTags.get(color);
					if (d == null)  {
						d = new FilteredDrawable(ctx, R.drawable.icon_tag);
						d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
						mTags.put(color, d);
					}
					d.setBounds(0,0,size,size);
					if (catSpan.length() != 0) catSpan.append("\n");
					// A single space holds each tag icon: the ImageSpan covers just that
					// character, and the tag title follows it, one tag per line.
					catSpan.append(" ");
					catSpan.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), 
							catSpan.length() - 1, 
							catSpan.length(), 
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE
							);
					catSpan.append(cat.mTitle);
				}

				FieldInfo tagField = new FieldInfo(prefs, ctx.getString(R.string.label_tags), catSpan, R.drawable.btn_menu_item, new ClickRunnable() {
					@Override
					public void onClick(View v) {
						showMenu(v,
								new int[] { R.string.menu_edit_tags, R.string.menu_remove_tags },
								new int[] { 6003, 4014 }
								);
					}
				});
				mFields.add(tagField);
			}
		}

		// attachments
		{
			// Attachments come from the event's attachment sub-rows; addAttachments decides
			// whether any row is added.
			addAttachments(ctx, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
		}

		// sensitivity
		{
			int sensitivity = mExtraFields.getEntityValues().getAsInteger("accessLevel");
			// Only access level 2 produces a sensitivity row; other levels add nothing.
			if (sensitivity == 2) {
				mFields.add(new FieldInfo(prefs, ctx.getString(R.string.label_sensitivity), 
						ctx.getString(BaseModel.SENS_LABELS[2]), 0, null));
			}
		}

		// note
		{
			// The shown note is the cleaned description, formatted and with every link type made
			// clickable; the copy action (4027) copies the description as loaded, not this cleaned
			// text.
			String notes = PICalendarContractUtils.cleanNotes(mExtraFields.getEntityValues().getAsString("description"));
			if (!TextUtils.isEmpty(notes)) {
				Spannable span = new SpannableString(UtilsText.formatCS(notes));

				Linkify.addLinks(
						span, 
						Linkify.ALL
						);

				mFields.add(new FieldInfo(prefs, null, span, R.drawable.btn_menu_item,
						new ClickRunnable () {
					@Override
					public void onClick(View v) {
						showMenu(v, 
								new int[] { R.string.menu_edit_note, R.string.menu_copy_note },
								new int[] { 4013, 4027 }
								);
					}
				}
						)
				);
			}
		}

		mController = CalendarController.getInstance(ctx);
		// Registration comes last, after every field has been built, so events are handled only by
		// a fully built adapter.
		mController.registerEventHandler(3, this);
	}

	@Override
	public void configureToolbar (BiDirToolbar toolbar) {
		toolbar.addButton(R.drawable.btn_edit, R.string.button_edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionEvent.edit(mListView.mParent, mModel);
			}
		});
		toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a confirmed delete, the callback closes the preview.
				ActionEvent.delete(ItemPreviewContainer.getPopupWrapper(mRoot), mModel, new Runnable() {
					@Override
					public void run() {
						ItemPreviewContainer.exitPreview(mRoot);
					}
				});
			}
		});
		toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionEvent.copy(mListView.mParent, mModel);
			}
		});
		toolbar.addButton(R.drawable.btn_move, R.string.button_move, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionEvent.move(mRoot, mModel);
			}
		});
		toolbar.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionEvent.send(mRoot, mModel);
			}
		});
	}

	@Override
	public long getSupportedEventTypes() {
		return 128L;
	}


	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// Reloads the instances of the model's start day and looks for the one with the same id;
		// if none is found, null is passed to setModel.
		if (event.eventType == 128L) {
			ArrayList<BaseModel> results = new ArrayList<BaseModel>();
			ModelInstance.loadEvents(mListView.getContext(), results, mModel.startDay, 1, 0, null);

			BaseModel newModel = null;
			for (BaseModel model: results) {
				if (model instanceof ModelInstance && ((ModelInstance) model).mId == mModel.mId) {
					newModel = model;
					break;
				}
			}
			mListView.setModel(newModel);
		}
	}


	@Override
	public boolean hasSubmenu(int id) {
		// Submenu queries all go to the set-field menu listener.
		return mSetFieldMenu.hasSubmenu(id);
	}

	@Override
	public int[] getSubmenuValues(int id) {
		return mSetFieldMenu.getSubmenuValues(id);
	}

	@Override
	public CharSequence[] getSubmenuLabels(int id) {
		return mSetFieldMenu.getSubmenuLabels(id);
	}

	/**
	 * Each listed id maps to an ActionEvent call on the current model; other ids, such as 1507 and
	 * 1517 from the header menu, go to mSetFieldMenu and return at once.
	 */
	@Override
	public void itemSelected(int id) {

		Runnable r;

		switch(id) {
		case 4015:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.sendEmail(mRoot, mModel);
				}
			};
			break;
		case 4016:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editAttendees(mRoot, mModel);
				}
			};
			break;
		case 4017:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.deleteAttendees(mRoot, mModel);
				}
			};
			break;
		case 4018:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editAttachments(mRoot, mModel);
				}
			};
			break;
		case 4000:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editTitle(mRoot, mModel);
				}
			};
			break;
		case 4004:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editDuration(mRoot, mModel);
				}
			};
			break;
		case 4005:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editDateTime(mRoot, mModel);
				}
			};
			break;
		case 4007:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editRecurrence(mRoot, mModel);
				}
			};
			break;
		case 4010:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editRecurrenceEnd(mRoot, mModel);
				}
			};
			break;
		case 4011:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editAlarms(mRoot, mModel);
				}
			};
			break;
		case 4012:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.deleteAlarms(mRoot, mModel);
				}
			};
			break;
		case 1516:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editCalendar(mRoot, mModel);
				}
			};
			break;
		case 4001:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editLocations(mRoot, mModel);
				}
			};
			break;
		case 4006:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.showOnMap(mRoot, mModel.mId);
				}
			};
			break;
		case 4013:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editNote(mRoot, mModel);
				}
			};
			break;
		case 4027:
			r =  new Runnable() {
				@Override
				public void run() {
					Utils.copyToClipboard(ItemPreviewContainer.getPopupWrapper(mRoot), 
							mExtraFields.getEntityValues().getAsString("description"));
				}
			};
			break;
		case 4014:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.deleteTags(mRoot, mModel);
				}
			};
			break;
		case 6003:
			r =  new Runnable() {
				@Override
				public void run() {
					ActionEvent.editTags(mRoot, mModel);
				}
			};
			break;
		default:
			mSetFieldMenu.itemSelected(id);
			return;
		}

		// The chosen action runs immediately, on the caller's thread.
		if (r != null) {

			r.run();
		}
	}
}
