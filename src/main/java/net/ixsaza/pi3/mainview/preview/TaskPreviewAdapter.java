/*
 * Builds the read-only preview for one task as a list of FieldInfo rows. The constructor loads the
 * task's extra columns from the provider, then appends rows to mFields in a fixed order: title,
 * status, locations, dates, recurrence, alarms, context, folder, parent or children, action, tags,
 * attachments, sensitivity and note. Row buttons open menus whose command codes return through
 * itemSelected, which forwards them to ActionTask or to mSetFieldMenu. The adapter registers with
 * CalendarController, so a matching change event reloads the task and hands it back to the list.
 * Touches on the title row pass through a GestureDetector, and a tap in its checkbox area
 * completes the task and swaps the checkbox drawable in place.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class TaskPreviewAdapter extends BasePreviewAdapter implements CalendarController.EventHandler {
	
	/**
	 * Only the _id column is requested because this lookup only checks that the row still exists.
	 * Callers get null instead of an adapter when the task is gone, since the constructor reads
	 * its own query result without checking it.
	 */
	public static TaskPreviewAdapter getInstance(ItemPreviewList listView, ModelTask model) {
		
		ParcelableEntity entity = PIContractUtils.getTask(listView.getContext(), new String[] { "_id" }, model.mId);
		if (entity == null) return null; 		// task no longer exists
		
		return new TaskPreviewAdapter(listView, model);
	}
	
	/**
	 * The task being previewed; every menu action and reload uses its mId.
	 */
	ModelTask mModel;
	/**
	 * Cache of tinted tag icons keyed by the final tag colour, so tags that share a colour reuse
	 * one Drawable.
	 */
	SparseArray<Drawable> mTags;
	/**
	 * Receives every command that itemSelected does not match and answers the submenu queries.
	 */
	ActionMenu.SetFieldMenuListener mSetFieldMenu;
	/**
	 * Scaled checkbox size in pixels; isInCheckBox uses 1.8 times this value as the width of the
	 * tappable checkbox area.
	 */
	int mCheckSize;
    /**
     * Font size for the embedded parent and child TaskView rows: the default of 20 after the
     * "fontPreviewP" size preference is applied, but without Utils.scale.
     */
    public final float ITEM_FONT_SIZE;
    public static final int ITEM_FONT_SIZE_DEFAULT = 20;
    /**
     * Columns that ModelTask does not hold, plus the reminder and attachment sub-values read later
     * for alarms and attachments.
     */
    ParcelableEntity mExtraFields;

	public TaskPreviewAdapter(ItemPreviewList listView, ModelTask model) {
		super(listView);		

		mModel = model;
		mTags = new SparseArray<Drawable>();

		// Built once per adapter and bound to this model, so its submenus and default commands
		// always act on this task.
		mSetFieldMenu = new ActionMenu.SetFieldMenuListener(listView.mParent, mModel);
        
		Context ctx = listView.getContext();

		// The base size of 20 is scaled for the device, then adjusted by the "fontPreviewP"
		// preference. The result sizes the checkbox, the tag icons and, at 85 percent, the star.
		int iconSize = Utils.scale(ctx, ITEM_FONT_SIZE_DEFAULT);
        iconSize = (int) mPrefs.applySize("fontPreviewP", iconSize);
		mCheckSize = iconSize;
		ITEM_FONT_SIZE = mPrefs.applySize("fontPreviewP", ITEM_FONT_SIZE_DEFAULT);
        
        ContentResolver cr = ctx.getContentResolver();
        // Each column here is used later: progress in getStatusField, calendar_id for the title
        // colour, rrule and recType for recurrence, note for the note row and the copy command,
        // sensitivity for its row.
        mExtraFields = PIContractUtils.getTask(ctx, new String[] { 
        		"_id",
                "progress",
                "calendar_id",
                "rrule",
                "recType",
                "note",
				"sensitivity"
			}, mModel.mId);
        
        ThemePrefs theme = ThemePrefs.getInstance(ctx);
        
        // The star is drawn slightly smaller than the checkbox; for example, an iconSize of 40
        // gives 34 pixels square.
        int starredSize = (int)(iconSize * 0.85f);
        mStarred = ctx.getResources().getDrawable(R.drawable.icon_starred);
        mStarred.setBounds(0, 0, starredSize, starredSize);
        
        // -------------------- construct task date info -----------------------------------

        long dateStart = mModel.getStartMillis();
        long dateEnd = mModel.getEndMillis();
        int jdToday = UtilsDate.getTodayJulianDay();

        SpannableStringBuilder scsb_start = new SpannableStringBuilder();
        // The pieces are inserted at index 0, so the order of steps matters. The date comes first,
        // then the day name is put in front, then the text is wrapped in " (" and ")", then the
        // time is put in front. The result reads "<time> (<dayname>, <date>)". The time is
        // therefore at offset 0, which is why the 1.3x size span covers only its length.
        if (dateStart != 0) {
        	scsb_start.append(UtilsDate.dateToWeekDateMonth(ctx, dateStart));

	        String startdate_dayname = UtilsDate.getDayName(ctx, mModel.getStartDay(), jdToday);
	        if (!TextUtils.isEmpty(startdate_dayname)) {
	        	scsb_start.insert(0, startdate_dayname + ", ");
	        }
	        
	        if (mModel.getStartDateWithTime()) {
	            scsb_start.append(")");
	            scsb_start.insert(0, " (");
	            String time = UtilsDate.dateToHoursMinutesStr(ctx, dateStart);
	            scsb_start.insert(0, time);
	            scsb_start.setSpan(new RelativeSizeSpan(1.3f), 0, time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        }
        }
        
        // Builds the end date in the same way as the start, giving "<time> (<dayname>, <date>)"
        // when the task has a due time.
        SpannableStringBuilder scsb_end = new SpannableStringBuilder();
        if (dateEnd != 0) {
            scsb_end.append(UtilsDate.dateToWeekDateMonth(ctx, dateEnd));

	        String enddate_dayname = UtilsDate.getDayName(ctx, mModel.getEndDay(), jdToday);
	        if (!TextUtils.isEmpty(enddate_dayname)) {
	        	scsb_end.insert(0, enddate_dayname + ", ");
	        }
	        
	        if (mModel.getEndDateWithTime()) {
	            scsb_end.append(")");
	            scsb_end.insert(0, " (");
	            String time = UtilsDate.dateToHoursMinutesStr(ctx, dateEnd);
	            scsb_end.insert(0, time);
	            scsb_end.setSpan(new RelativeSizeSpan(1.3f), 0, time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        }
        }
        
        // -------------------- end construct task date info ---------------------------------
        
        SpannableStringBuilder scsb_title = new SpannableStringBuilder();
        
        // build checkbox with importance background
        int importanceColor = ModelTask.getImportanceColor(ThemePrefs.getInstance(ctx), model.getImportance());
        int checkmarkColor = theme.getColor(ThemePrefs.COLOR_NH_TEXT);
        TaskView.CheckBoxDrawable checkbox = new TaskView.CheckBoxDrawable(iconSize, model.isCompleted());
        checkbox.setImportanceColor(importanceColor);
        checkbox.setColor(checkmarkColor);
        
        // A single space carries the checkbox ImageSpan, so the checkbox always sits at the very
        // start of the title row. isInCheckBox relies on this to measure its hit area from the
        // left edge.
        scsb_title.append(" ");
        scsb_title.setSpan(new ImageSpan(checkbox, ImageSpan.ALIGN_BASELINE), 0, scsb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        
        // The star, when shown, is another space carrying an image span, placed right after the
        // checkbox.
        if (model.isStarred()) {
        	scsb_title.append(" ");
            scsb_title.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), scsb_title.length() - 1, scsb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        scsb_title.append(UtilsText.emojiToString(mModel.mIcon)); 
        scsb_title.append(UtilsText.emojiToString(mModel.mTagIcon)); 
        scsb_title.append(UtilsText.emojiToString(mModel.mContextIcon)); 

        // Bold starts here, so the checkbox, star and emoji icons before this offset stay out of
        // the bold span, while the bracketed priority and the title are bold.
        int subfield_start = scsb_title.length();
        if (!TextUtils.isEmpty(model.mFCPriority)) {
        	scsb_title.append("[").append(model.mFCPriority).append("]");
        }
        
        // The title is linkified in its own builder, so phone number detection scans only the
        // title text. Its link spans are carried into scsb_title when it is appended.
        SpannableStringBuilder scsb_title_links = new SpannableStringBuilder();
        scsb_title_links.append(mModel.getTitle());
        Linkify.addLinks(scsb_title_links, Linkify.PHONE_NUMBERS);
        scsb_title.append(scsb_title_links);
        
        scsb_title.setSpan(new RelativeSizeSpan(1.3f), 0, scsb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        scsb_title.setSpan(new StyleSpan(Typeface.BOLD), subfield_start, scsb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // -----------------------------------------------------------------
        // ------------------ Retrieve calendar information ----------------
        // -----------------------------------------------------------------
        
    	int calendarColor = appendCalendarInfo(cr, scsb_title, mExtraFields.getEntityValues().getAsLong("calendar_id"));

        // -----------------------------------------------------------------
        // ----------------- add title ----------------------------------
        // -----------------------------------------------------------------
        
        FieldInfo fi_title = new FieldInfo(theme, null, scsb_title, R.drawable.btn_menu_item, new ClickRunnable(){
			@Override
			public void onClick(View view) {
				// When the "taskImportance" preference is 1, the menu also gets the letter and
				// digit importance commands, 4030 and 4031, with extra 0 and 0 entries around that
				// group.
				boolean isSorting = mPrefs.getInt("taskImportance") == 1;
				
		        ArrayList<Integer> labels = new ArrayList<Integer>();
		        ArrayList<Integer> commands = new ArrayList<Integer>();
		        
		        labels.add(mModel.isCompleted() ?
        				R.string.menu_unmark_completed :
        					R.string.menu_mark_completed);
        			commands.add(7012);

        		labels.add(mModel.isStarred() ?
				R.string.menu_set_starred_off :
					R.string.menu_set_starred_on);
			commands.add(7014);

		        // A pair with label 0 and command 0 is added between groups; the same pattern
		        // appears throughout this menu.
		        labels.add(0);
		        commands.add(0);
		        labels.add(R.string.menu_edit_title);
		        commands.add(4000);
		        
		        if (isSorting) {
			        labels.add(0);
			        commands.add(0);
		        }
		        labels.add(R.string.menu_edit_importance);
		        commands.add(4008);
		        if (isSorting) {
			        labels.add(R.string.menu_edit_importance_letter);
			        commands.add(4030);
			        labels.add(R.string.menu_edit_importance_digit);
			        commands.add(4031);
			        labels.add(0);
			        commands.add(0);	        	
		        }
		        labels.add(R.string.menu_edit_account);
		        commands.add(4009);
		        labels.add(R.string.menu_set_tags);
		        commands.add(1507);
		        labels.add(0);
		        commands.add(0);
		        labels.add(R.string.menu_set_field);
		        commands.add(1517);
		        showMenu(
		        		view,
		        		Utils.toArrayInt(labels),
		        		Utils.toArrayInt(commands)
		        		);
			}
        });
        
     	// Text colour is derived from whichever background was chosen, so the title stays readable
     	// against either the calendar colour or the task colour.
     	if (calendarColor == 0) calendarColor = mModel.getColor();
		fi_title.mBgColor = calendarColor;
     	fi_title.mTextColor = Utils.getContrastColor(fi_title.mBgColor);
        mFields.add(fi_title);
       
        // -----------------------------------------------------------------
        // ----------------- add Task status -------------------------------
        // -----------------------------------------------------------------
        
        mFields.add(getStatusField(ctx));

        // Location rows come from the base adapter and use the same extra-field entity loaded
        // above.
        addLocations(ctx, null, mExtraFields);

        // -----------------------------------------------------------------
        // ----------------- add Date of task ----------------------------------
        // -----------------------------------------------------------------
        
        // start date only - "Start: #date#", due date only - "Due: #date#",
        // both dates - "Start/Due:" with both dates (one date if they are equal)
        ClickRunnable onDateClick = new ClickRunnable() {
			public void onClick(View view) {
				ActionTask.editDateTime(mRoot, mModel);
			}
        };

        // Exactly one of the three branches runs when at least one date string is non-empty; with
        // no start and no end, no date row is added.
        if (!TextUtils.isEmpty(scsb_start) && TextUtils.isEmpty(scsb_end)) {
            FieldInfo fi1 = new FieldInfo(
            		theme,
            		ctx.getString(R.string.label_start),
		            scsb_start,
		            R.drawable.btn_edit,
		            onDateClick);
            mFields.add(fi1);
        }
        else if (!TextUtils.isEmpty(scsb_end) && TextUtils.isEmpty(scsb_start)) {
            FieldInfo fi1 = new FieldInfo(
            		theme,
            		ctx.getString(R.string.label_due),
                    scsb_end,
                    R.drawable.btn_edit,
                    onDateClick);
            mFields.add(fi1);
        }
        else if (!TextUtils.isEmpty(scsb_end) && !TextUtils.isEmpty(scsb_start)) {
        	SpannableStringBuilder scsb_date = new SpannableStringBuilder();
        	scsb_date.append(scsb_start);
        	// The two dates are compared by their formatted text, so a start and end that read the
        	// same are shown once instead of on two lines.
        	if (!scsb_start.toString().equals(scsb_end.toString())) {
            	scsb_date.append("\n");
            	scsb_date.append(scsb_end);
        	}
            FieldInfo fi1 = new FieldInfo(
            		theme,
            		ctx.getString(R.string.label_start) + "/" + ctx.getString(R.string.label_due),
                    scsb_date,
                    R.drawable.btn_edit,
                    onDateClick);
            mFields.add(fi1);
        }

        // -----------------------------------------------------------------
		// ---------------------- Recurrence -------------------------------
        // -----------------------------------------------------------------
        
        if (mModel.isRepeating()) {
	        // The row is skipped when the stored rule text does not parse to an RRule, even for a
	        // repeating task.
	        RRule rrule = UtilsRRule.stringToRRule(mExtraFields.getEntityValues().getAsString("rrule"));
	        String rrule_pres = null;
	        // generate labels
	        if (rrule != null) {
	            rrule_pres = UtilsRRule.rruleToDesc(ctx, rrule);
	            String recTypeLabel;
	            // Any recType other than completed or start falls through to the due label, so the
	            // final text reads "<rule description>, <recType label>".
	            switch(mExtraFields.getEntityValues().getAsInteger("recType")) {
	                case PIContract.PITasks.REC_TYPE_COMPLETED:
	                    recTypeLabel = ctx.getString(R.string.label_task_recur_details_desc_completed);
	                    break;
	                case PIContract.PITasks.REC_TYPE_START:
	                    recTypeLabel = ctx.getString(R.string.label_task_recur_details_desc_start);
	                    break;
	                default:
	                    recTypeLabel = ctx.getString(R.string.label_task_recur_details_desc_due);
	            }
	            rrule_pres = rrule_pres + ", " + recTypeLabel;

	            FieldInfo fi_recur = new FieldInfo(
	            		theme,
	            		ctx.getString(R.string.label_recurrence),
	                    rrule_pres,
	                    R.drawable.btn_menu_item,
		    			new ClickRunnable(){
		    				public void onClick(View w){
		    	            	showMenu(w,
		    	            			new int[] {
	        	            			R.string.menu_edit_recurrence,
	        	            			R.string.menu_edit_recurrence_end,
		    	            			},
		    	            			new int[] { 
	        	            			4007,
	        	            			4010
		    	            			});
		    				}
		    			});
	            mFields.add(fi_recur);
	         }
        }
        
        // -----------------------------------------------------------------
		// ---------------------- Alarm information ----------------------------
        // -----------------------------------------------------------------
        
        CharSequence alarm_label = AlarmConfigureActivity.formatTaskAlarms(
        										ctx, 
        										mModel.getDate(), 
        										mExtraFields.getSubValues(PIContract.PIReminders.CONTENT_URI));
        if (!TextUtils.isEmpty(alarm_label)) {
            
            FieldInfo fi_alarm = new FieldInfo(
            		theme,
	                ctx.getString(R.string.label_alarms),
                    alarm_label,
                    R.drawable.btn_menu_item,
	    			new ClickRunnable(){
                        public void onClick(View view) {
                        	showMenu(view,
	            			new int[] {
    	            			R.string.menu_edit_alarms,
    	            			R.string.menu_remove_alarms,
                    			},
                    			new int[] { 
    	            			4011,
    	            			4012
                    			});
                        }
	    			});
            mFields.add(fi_alarm);
         }
        
        // -----------------------------------------------------------------
        // ------------------ add Task context if present ------------------
        // -----------------------------------------------------------------

        if (mModel.getContextId() != 0) {
	         FieldInfo fi_context = new FieldInfo(
	         		theme,
	                 ctx.getString(R.string.label_context),
	                mModel.getContextTitle(),
	                R.drawable.btn_edit,
	    			new ClickRunnable(){
						public void onClick(View view) {
			                ActionTask.editContext(mRoot, mModel);
							}
	    			});
	         fi_context.mLeftIcon = R.drawable.icon_context;
	         mFields.add(fi_context);
        }

        // -----------------------------------------------------------------
        // ------------------- add Task Folder if present ------------------
        // -----------------------------------------------------------------

        if (mModel.getFolderId() != 0) {
	         FieldInfo fi_folder = new FieldInfo(
	         		theme,
	                 ctx.getString(R.string.label_folder),
	                mModel.getFolderTitle(),
	                R.drawable.btn_edit,
	    			new ClickRunnable(){
						public void onClick(View view) {
			                ActionTask.editFolder(mRoot, mModel);
						}
	    			});
	         fi_folder.mLeftIcon = R.drawable.icon_folder;
	        mFields.add(fi_folder);
        }

        // -----------------------------------------------------------------
        // -------------------- add Task Parent if present -----------------
        // -----------------------------------------------------------------

        if (mModel.mParentId != 0) {
       		// Final copies captured by the parent row's click listener below.
       		final Context ctx1 = ctx;
       		final ItemPreviewList listView1 = listView;        	
       		
        	TaskView taskView = new TaskView(ctx1, null, false, ITEM_FONT_SIZE, 0, 0);
        	
        	// The parent is read with the full task projection and turned into a ModelTask, so it
        	// can be drawn by TaskView and passed to setModel.
        	final ModelTask parent = ModelTask.generateTaskFromCV(
        			PIContractUtils.getTask(ctx, ModelTask.TASK_PROJECTION, mModel.mParentId).getEntityValues());
        	
            HashMap<Long, ItemTagDetail.TagInfo> tagsMap = new HashMap<Long, ItemTagDetail.TagInfo>();
            ItemTagDetail.loadTaskTagDetails(ctx1, mModel.mParentId, tagsMap);

            taskView.setHighlightColor(theme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
            taskView.setTask(parent, 0, 
            		theme.getColor(ThemePrefs.COLOR_BG_MAIN), 
            		mPrefs.getInt("appTaskCellMode"), 
            		tagsMap.keySet(),
            		tagsMap);
            // The view remembers its last touch point. A tap inside its checkbox completes the
            // parent and toggles the drawn state once that action calls back; any other tap makes
            // the parent the previewed task.
            taskView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					Point lastCoordinates = ((TaskView)view).getLastCoordinates();
					if (((TaskView)view).isInCheckBox(lastCoordinates.x, lastCoordinates.y)) {
						ActionTask.completeFromMainView(
							ctx1,
							parent,
							new Runnable() {
								@Override
								public void run() {
									((TaskView)view).toggleCompleted();
								}
							}
							);
					} else {
						// set new task in preview
						listView1.setModel(parent);
					}
				} // onClick
            });        	
             // The row text is null because the embedded TaskView supplies the value; the row's
             // edit button changes the parent link.
             FieldInfo fi_parent = new FieldInfo(
             		theme,
                     ctx.getString(R.string.label_parent),
                    null,
                    R.drawable.btn_edit,
                    new ClickRunnable(){
    					public void onClick(View view) {
                            ActionTask.editParent(mRoot, mModel);
    					}
    				});
             fi_parent.setValueView(taskView);
             mFields.add(fi_parent);
        } else {
        	
        	// -----------------------------------------------------------------
            // -------------------- add Task Children if present ---------------
            // -----------------------------------------------------------------
        	
	        Cursor c = cr.query(
	        		PIContract.PITasks.CONTENT_URI, 
	        		ModelTask.TASK_PROJECTION, 
	        		"parentId=" + mModel.mId, 
	        		null, 
	        		null);
	
	        ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
	        ModelTask.buildTasksFromCursor(tasks, c, ctx, 0, 0);
	        
	        // The comparator uses the "appTaskSortOrder1" sort order, today's Julian day and the
	        // same "taskImportance" switch as the main list, so children appear in list order.
	        try {
	    	    // ----------------- sort task list ----------------------
	        	final ArrayList<TaskSortOrderInfo> sortOrder = TaskSortOrderInfo.stringToArray(mPrefs.getString("appTaskSortOrder1"));
	        	final boolean fcSort = mPrefs.getInt("taskImportance") == 1;
	
		        Collections.sort(tasks, new Comparator<BaseModel>(){
		        	public int compare(BaseModel item1, BaseModel item2) {
		        		ModelTask object1 = (ModelTask) item1;
		        		ModelTask object2 = (ModelTask) item2;
		        		return ModelComparators.compareTasks(object1, object2, sortOrder, jdToday, fcSort);
		        	}
		        });
	       } catch(Exception e) {
	    	   // sorting failures are ignored, children stay unsorted
	       }
	  		        
	       // The cursor is closed only after buildTasksFromCursor has read every row into the
	       // tasks list.
	       c.close();
	       
	       // With no children, no row is added. Otherwise each child gets its own TaskView with
	       // the same checkbox-or-open behaviour as the parent row.
	       if (tasks.size() != 0) {
	         
	         final LinearLayout childrenContainer = new LinearLayout(ctx);
	         childrenContainer.setOrientation(LinearLayout.VERTICAL);
	
	         for(BaseModel model1 : tasks) {
	    		   final ModelTask task1=(ModelTask)model1;
	        	   TaskView taskView = new TaskView(ctx, null, false, ITEM_FONT_SIZE, 0, 0);
	
		           HashMap<Long, ItemTagDetail.TagInfo> tagsMap = new HashMap<Long, ItemTagDetail.TagInfo>();
		           ItemTagDetail.loadTaskTagDetails(ctx, model1.mId, tagsMap);
		           taskView.setHighlightColor(theme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
		           taskView.setTask(task1, 
		        		   				0, 
		        		   				theme.getColor(ThemePrefs.COLOR_BG_MAIN), 
		        		   				mPrefs.getInt("appTaskCellMode"), 
		        		   				tagsMap.keySet(), 
		        		   				tagsMap);
		           taskView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							Point lastCoordinates = ((TaskView)view).getLastCoordinates();
							if (((TaskView)view).isInCheckBox(lastCoordinates.x, lastCoordinates.y)) {
								ActionTask.completeFromMainView(
									ctx,
									task1,
									new Runnable() {
										@Override
										public void run() {
											((TaskView)view).toggleCompleted();
										}
									}
									);
							} else {
								// set new task in preview
								listView.setModel(task1);
							}
						} // onClick
		            });
		           childrenContainer.addView(taskView);
	           }
	
	         // The row's button uses the delete icon and removes the children links from this
	         // task.
	         FieldInfo fi_children = new FieldInfo(
	         		theme,
	        		 ctx.getString(R.string.label_children),
                     null,
                     R.drawable.btn_delete,
                     new ClickRunnable(){
    					public void onClick(View v) {
		                    ActionTask.removeChildren(mRoot, mModel);
    					}
                     });
	         fi_children.setValueView(childrenContainer);
	         mFields.add(fi_children);
	       }
        }

        // -----------------------------------------------------------------
        // ---------------- add Task Action if present ------------------
        // -----------------------------------------------------------------

        if (mModel.getAction() != ModelTask.ACTION_NONE) {
        	FieldInfo fi_action = new FieldInfo(
	         		theme,
	         		ctx.getString(R.string.label_action),
                    ctx.getText(ModelTask.LABELS_ACTION[mModel.getAction()]),
                    R.drawable.btn_edit,
                    new ClickRunnable(){
					public void onClick(View v) {
			            ActionTask.editAction(mRoot, mModel);
					}
                });
        	fi_action.mLeftIcon = ModelTask.ICONS_ACTION[mModel.getAction()];
	        mFields.add(fi_action);
        }

        // -----------------------------------------------------------------
        // --------------- add Tags information if applicable ----------------
        // -----------------------------------------------------------------

        HashMap<Long, ItemTagDetail.TagInfo> tagsMap = new HashMap<Long, ItemTagDetail.TagInfo>();
        ItemTagDetail.loadTaskTagDetails(ctx, mModel.mId, tagsMap);
    	if (tagsMap.size() != 0) {
	         SpannableStringBuilder tagInfo = new SpannableStringBuilder();
	         for(ItemTagDetail.TagInfo tag : tagsMap.values()) {
	        	 int tagColor = tag.mColor;
	        	 // A tag coloured exactly like the main background would be invisible, so it gets
	        	 // the contrast colour instead. A contrast result of pure black becomes
	        	 // 0xffeeeeee, and pure white becomes 0xff222222.
	        	 if (tagColor == theme.getColor(ThemePrefs.COLOR_BG_MAIN)) {
	        		 tagColor = Utils.getContrastColor(tagColor);
	        		 if (tagColor == Color.BLACK) tagColor = 0xffeeeeee;
	        		 else if (tagColor == Color.WHITE) tagColor = 0xff222222;
	        	 }
	        	 // The drawable is fetched or created per final colour, and its bounds are reset
	        	 // on every use, because one cached instance can serve several tags.
	        	 Drawable dr = mTags.get(tagColor);
	        	 if (dr == null) {
	        		 dr = new FilteredDrawable(ctx, R.drawable.icon_tag);
	        		 dr.setColorFilter(tagColor, PorterDuff.Mode.SRC_IN);
		        	 mTags.put(tagColor, dr);
	        	 }

	        	 dr.setBounds(0, 0, iconSize, iconSize);
		         // Tags are placed one per line, each as an icon space followed by the title, with
		         // no newline before the first.
		         if (tagInfo.length() != 0) tagInfo.append("\n");
	        	 
	        	 tagInfo.append(" ");
	        	 tagInfo.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BASELINE), tagInfo.length() - 1, tagInfo.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        	 tagInfo.append(tag.mTitle);
	         }
	         
	         FieldInfo fi_tag = new FieldInfo(
	         		theme,
	                 ctx.getString(R.string.label_tags),
	                 tagInfo,
	                R.drawable.btn_menu_item,
	    			new ClickRunnable(){
	                    public void onClick(View view) {
	                    	showMenu(view,
	        	            			new int[] {
	        	            			R.string.menu_edit_tags,
	        	            			R.string.menu_remove_tags,
	                        			},
	                        			new int[] { 
	        		                    6003,
	        		                    4014
	    	            			});
	                    }
	    			});
	         
	         mFields.add(fi_tag);
        }
        
        // -----------------------------------------------------------------
        // --------------- add Attachments information if applicable ----------------
        // -----------------------------------------------------------------

        addAttachments(ctx, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));

		// -----------------------------------------------------------------
		// ------------------------- Sensitivity ---------------------------
		// -----------------------------------------------------------------

		int sensitivity = mExtraFields.getEntityValues().getAsInteger("sensitivity");
		if (sensitivity > 0 && sensitivity < BaseModel.SENS_LABELS.length) {
			FieldInfo fi1 = new FieldInfo(
					theme,
					ctx.getString(R.string.label_sensitivity),
					ctx.getString(BaseModel.SENS_LABELS[sensitivity]),
					0,
					null);
			mFields.add(fi1);
        }

        // -----------------------------------------------------------------
        // --------------- add Notes information if applicable ----------------
        // -----------------------------------------------------------------
        
        String note = mExtraFields.getEntityValues().getAsString("note");
        if (!TextUtils.isEmpty(note)) {
	         SpannableString ss = new SpannableString(UtilsText.formatCS(note));
	         Linkify.addLinks(ss, Linkify.ALL);
	         FieldInfo fi_note = new FieldInfo(
	         		theme,
	                 null,
	                ss,
	                R.drawable.btn_menu_item,
	    			new ClickRunnable(){
	                    public void onClick(View v) {
	                    	showMenu(v,
	        	            			new int[] {
	        	            			R.string.menu_edit_note,
	        	            			R.string.menu_copy_note,
	                        			},
	                        			new int[] { 
	        	            			4013,
	        	            			4027
	    	            			});
	                    }
	    			});
	        mFields.add(fi_note);
        }
        
        // -------------------------------------------------------------------------
        // Register as a handler for task change events
        // -------------------------------------------------------------------------

        CalendarController controller = CalendarController.getInstance(ctx);
        controller.registerEventHandler(9, this);

        // The gesture detector is created last; onTouch feeds it for the rows that use this
        // adapter as their touch listener.
        mGestureListener = new ModelGestureListener();
        mGestureDetector = new GestureDetector(ctx, mGestureListener);
	}

	Drawable mStarred;
	ModelGestureListener mGestureListener;
	GestureDetector mGestureDetector;
	
	/**
	 * Adds five toolbar buttons, each acting on this task through ActionTask.
	 */
	@Override
	public void configureToolbar(BiDirToolbar toolbar) {
		toolbar.addButton(R.drawable.btn_edit, R.string.button_edit, 
				new View.OnClickListener() {
			    	@Override
					public void onClick(View v) {
					    ActionTask.edit(mRoot, mModel.mId);
				 }});
		toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, 
				new View.OnClickListener() {
			    	@Override
					public void onClick(View v) {
						// Delete gets only the id and title; its callback closes the preview once
						// the deletion completes.
						ContentValues task = new ContentValues();
						task.put("_id", mModel.mId);
						task.put("title", mModel.mTitle);
				        ActionTask.delete(ItemPreviewContainer.getPopupWrapper(mRoot), task, new Runnable() {
							@Override
							public void run() {
								ItemPreviewContainer.exitPreview(mRoot);
							}
				        });
				 }});
		toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {
			    	@Override
					public void onClick(View v) {
					 	ActionTask.copy(mRoot, mModel);
				 }});
		toolbar.addButton(R.drawable.btn_move, R.string.button_move, new View.OnClickListener() {
			    	@Override
					public void onClick(View v) {
					 	ActionTask.move(mRoot, mModel);
				 }});
		toolbar.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener() {
			    	@Override
					public void onClick(View v) {
					 	ActionTask.send(mRoot, mModel);
				 }});
	}

	/**
	 * Builds the status row: status becomes the row title and price_label its value. Completed
	 * tasks show how long ago they were completed. Other tasks are undated, overdue, in progress
	 * or active. For example, a task without times that started yesterday and is due tomorrow
	 * gives "in progress" with "<started yesterday>, <due tomorrow>".
	 */
	private FieldInfo getStatusField(Context ctx) {
		String status = "";
		String price_label = "";
        
		if (mModel.isCompleted()) {
			status = ctx.getString(R.string.label_preview_completed);
			
			// The elapsed-time text is added only when a completion time exists and lies in the
			// past.
			if ((mModel.getDateCompleted() != 0) && (mModel.getDateCompleted() < System.currentTimeMillis())) {
				price_label = String.format(
						ctx.getString(R.string.label_preview_completed_template), 
							UtilsDate.formatInterval(ctx, Math.abs(System.currentTimeMillis() - mModel.getDateCompleted()), false)
							);
			}
		}
		else {
			int jdToday = UtilsDate.getTodayJulianDay();
			int jdStart = mModel.getStartDay();
			int jdEnd = mModel.getEndDay();
			
			if (mModel.isUndated()) {
				status = ctx.getString(R.string.label_preview_undated);
			} else
			if (mModel.isOverdue(jdToday)) {
				status = ctx.getString(R.string.label_preview_overdue);
				// Overdue tasks with a due time show the exact elapsed interval. Date-only tasks
				// count whole days, with a special text when the due day was yesterday.
				if (mModel.getEndDateWithTime() && (mModel.getEndMillis() < System.currentTimeMillis())) {
					price_label = String.format(
						ctx.getString(R.string.label_preview_overdue_template), 
							UtilsDate.formatInterval(ctx, Math.abs(System.currentTimeMillis() - mModel.getEndMillis()), false)
							);
				}
				else if (!mModel.getEndDateWithTime() && (jdEnd < jdToday)) {
					if (jdEnd == (jdToday - 1)) {
						price_label = ctx.getString(R.string.label_preview_due_yesterday);
					}
					else {
						price_label = String.format(
								ctx.getString(R.string.label_preview_overdue_template), 
								UtilsDate.formatIntervalDays(ctx, jdEnd, jdToday));
					}
				}
			} else {
				String price_label_start = "";
		        // In progress means a start time has passed, or a date-only start falls on or
		        // before today. The start text names today, yesterday, or the number of days since
		        // the start.
		        if (mModel.getStartMillis() != 0) {
		        	if (mModel.getStartDateWithTime() && (mModel.getStartMillis() < System.currentTimeMillis())) {
		        		status = ctx.getString(R.string.label_preview_in_progress);
				        price_label_start = String.format(
				        		ctx.getString(R.string.label_preview_started_template), 
				        		UtilsDate.formatInterval(ctx, Math.abs(System.currentTimeMillis() - mModel.getStartMillis()), false)
				        		);
		        	}
		        	else if (!mModel.getStartDateWithTime() && (jdStart <= jdToday)) {
		        		status = ctx.getString(R.string.label_preview_in_progress);
		        		if (jdStart == jdToday) {
				        	price_label_start = ctx.getString(R.string.label_preview_started_today);
		        		}
		        		else if (jdStart == (jdToday - 1)) {
		        			price_label_start = ctx.getString(R.string.label_preview_started_yesterday);
		        		}
		        		else {
				        	price_label_start = String.format(
						        	ctx.getString(R.string.label_preview_started_template),
				        			UtilsDate.formatIntervalDays(ctx, jdStart, jdToday)
				        			);
		        		}
		        	}
		        }
				
		        // A task with no status set so far, such as one with no start or a future start,
		        // is labelled active.
		        if (status.length() == 0) status = ctx.getString(R.string.label_preview_active);

				// The due text counts down to a due time still ahead, or, for date-only tasks,
				// names today, tomorrow or a number of days. A due time already passed adds
				// nothing here.
				if (mModel.getEndDateWithTime() && (mModel.getEndMillis() > System.currentTimeMillis())) {
					price_label = String.format(
						ctx.getString(R.string.label_preview_due_template), 
							UtilsDate.formatInterval(ctx, Math.abs(mModel.getEndMillis() - System.currentTimeMillis()), false)
							);
				}
				else if (!mModel.getEndDateWithTime() && (jdEnd >= jdToday)) {
					if (jdEnd == jdToday) {
						price_label = ctx.getString(R.string.label_preview_due_today);
					}
					else if (jdEnd == (jdToday + 1)) {
						price_label = ctx.getString(R.string.label_preview_due_tomorrow);
					}
					else {
						price_label = String.format(
								ctx.getString(R.string.label_preview_due_template),
								UtilsDate.formatIntervalDays(ctx, jdEnd, jdToday)
								);
					}
				}
				
				// The start and due texts are merged. Either one alone is used as it is, and both
				// together are joined as "<start text>, <due text>".
				if (price_label.length() == 0) {
					price_label = price_label_start;
				}
				else if (price_label_start.length() != 0) {
					price_label = price_label_start + ", " + price_label;
				}
			}
		}

		// Progress is appended only when strictly between 0 and 100; for example, 40 gives
		// "<status> (40%)".
		int progressPct = mExtraFields.getEntityValues().getAsInteger("progress");
		if (progressPct != 0 &&
			progressPct != 100) {
			status = status + " (" + progressPct + "%)";
		}

		return new FieldInfo(
				ThemePrefs.getInstance(ctx),
				status,
				price_label,
				0,
				null);
	}
	
    /**
     * The only event type this adapter reports; handleEvent checks for the same value.
     */
    @Override
    public long getSupportedEventTypes() {
        return 128L;
    }
    
    @Override
    public void handleEvent(CalendarController.EventInfo msg) {
        // The task is read again from the provider by id and given to the list, so the preview
        // shows the changed data instead of the model held since construction.
        if (msg.eventType == 128L) {
		     BaseModel model = ModelTask.loadTask(mListView.getContext(), mModel.mId);
	         mListView.setModel(model);
        }
    }

    /**
     * All three submenu queries are answered by mSetFieldMenu, which also runs the commands
     * itemSelected does not handle itself.
     */
    @Override
	public boolean hasSubmenu(int command) {
	    return mSetFieldMenu.hasSubmenu(command);
	}

	@Override
	public int[] getSubmenuValues(int command) {
	    return mSetFieldMenu.getSubmenuValues(command);
	}

	@Override
	public CharSequence[] getSubmenuLabels(int command) {
	    return mSetFieldMenu.getSubmenuLabels(command);
	}

    /**
     * Command codes come from the row menus. Each matched code calls one ActionTask method on this
     * task. 4027 copies the note as it was loaded at construction. Codes with no case, such as
     * 1507 and 1517 from the title menu, reach mSetFieldMenu.
     */
    @Override
	public void itemSelected(int command) {
		switch(command) {
        	case 4000:
                ActionTask.editTitle(mRoot, mModel);
                break;
	        case 4001:
	        	ActionTask.editLocations(mRoot, mModel);
	            break;
	        case 4005:
	        	ActionTask.editDateTime(mRoot, mModel);
	            break;
	        case 4006:
	        	ActionTask.showOnMap(mRoot, mModel.mId);
	            break;
	        case 4007:
	        	ActionTask.editRecurrence(mRoot, mModel);
	            break;
	        case 4030:
	            ActionTask.editImportanceLetter(mRoot, mModel);
	            break;
	        case 4031:
	            ActionTask.editImportanceDigit(mRoot, mModel);
	            break;
	        case 4008:
	        	ActionTask.editImportance(mRoot, mModel);
	            break;
	        case 4009:
	        	ActionTask.editAccount(mRoot, mModel);
	            break;
	        case 4010:
	            ActionTask.editRecurrenceEnd(mRoot, mModel);
	            break;
	        case 4011:
	            ActionTask.editAlarms(mRoot, mModel);
	            break;
	        case 4012:
	            ActionTask.deleteAlarms(mRoot, mModel);
	            break;
	        case 4013:
	            ActionTask.editNote(mRoot, mModel);
	            break;
	        case 4014:
	            ActionTask.deleteTags(mRoot, mModel);
	            break;
	        case 7012:
	        	ActionTask.completeFromMainView(mRoot, mModel, null);
	        	break;
	        case 7014:
	        	ActionTask.toggleStarred(mRoot, mModel);
	        	break;
	        case 4027:
	        	Utils.copyToClipboard(ItemPreviewContainer.getPopupWrapper(mRoot), mExtraFields.getEntityValues().getAsString("note"));
	        	break;
	        case 6003:
	        	ActionTask.editTags(mRoot, mModel);
	        	break;
			case 4018:
	        	ActionTask.editAttachments(mRoot, mModel);
	        	break;
	        case 4019:
	        	ActionTask.editFolder(mRoot, mModel);
	            break;
	        case 4020:
	        	ActionTask.editContext(mRoot, mModel);
	            break;
	        case 4021:
	        	ActionTask.editParent(mRoot, mModel);
	            break;
	        case 4022:
	        	ActionTask.removeChildren(mRoot, mModel);
	            break;
	        case 4023:
	            ActionTask.editAction(mRoot, mModel);
	            break;
	        default:
	            mSetFieldMenu.itemSelected(command);
	            break;
		}
	}
	
    /**
     * The touched view is stored before the detector runs, because the listener's callbacks read
     * it to find the row.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
        mGestureListener.setView(v);
        return mGestureDetector.onTouchEvent(event);
      }
	
      /**
       * Handles touches on preview rows; only the title row's checkbox area reacts.
       */
      protected class ModelGestureListener extends GestureDetector.SimpleOnGestureListener {

        View mV;

        /**
         * A touch may land on a child of the row, so the parent is used when it is a
         * TitleValueButtonItemView; the checkbox test needs the row and its FieldInfo cookie.
         */
        public void setView(View v) {
        	ViewParent vp = v.getParent();
        	if (vp != null && (vp instanceof TitleValueButtonItemView)) {
        		mV = (View)vp;
        	} else {
        		mV = v;
        	}
        }
        
        /**
         * Taps outside the checkbox do nothing here. A checkbox tap plays the click sound,
         * completes the task, and redraws the checkbox once the completion calls back.
         */
        private void modelTapped(MotionEvent e) {
        	if (mV instanceof TitleValueButtonItemView) {
	        	if (isInCheckBox((TitleValueButtonItemView)mV, (int)e.getX(), (int)e.getY())) {
	        		mV.playSoundEffect(SoundEffectConstants.CLICK);
					ActionTask.completeFromMainView(
							mV.getContext(),
							mModel,
							new Runnable() {
								@Override
								public void run() {
									toggleCompleted((TitleValueButtonItemView)mV);
								}
							}
					);
	  			}
      		}
      	}

        /**
         * Returning true for a down event inside the checkbox claims the gesture, so the matching
         * up event and onSingleTapUp arrive. Elsewhere the default result applies.
         */
        @Override
        public boolean onDown(final MotionEvent e) {
          boolean retval = super.onDown(e);
          if (mV instanceof TitleValueButtonItemView) {
            if (isInCheckBox((TitleValueButtonItemView)mV, (int)e.getX(), (int)e.getY())) {
              retval = true;
            }
          }
          return retval;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          	modelTapped(e);
            return true;
        }
      }
    

      /**
       * Only the first field, the title row, has a checkbox. The hit area is the left strip, 1.8
       * times mCheckSize wide and the full row height. For example, a mCheckSize of 40 accepts x
       * values 0 to 71 at any y inside the row.
       */
      private boolean isInCheckBox(TitleValueButtonItemView view, int xPos, int yPos) {
        boolean retVal = false;
        if (view.getCookie() instanceof FieldInfo) {
          FieldInfo fieldInfo = (FieldInfo)view.getCookie();
          int position = mFields.indexOf(fieldInfo);
          if (position==0) {
            Rect r = new Rect(0, 0, (int)(1.8*mCheckSize), view.getMeasuredHeight());

            if (r.contains(xPos, yPos)) {
              retVal = true;
            }
          }
        }
        return retVal;
      }

	/**
	 * The text is copied into a SpannableString, and the first ImageSpan holding a
	 * CheckBoxDrawable is replaced by a new drawable with the opposite checked state. The new
	 * drawable keeps the same size, importance colour and mark colour, and the span keeps the same
	 * range and flags. The text is then set back on the view.
	 */
	private void toggleCompleted(TitleValueButtonItemView view) {
		CharSequence text = view.getValue().getText();
		SpannableString scs = new SpannableString(text);
		for(ImageSpan span: scs.getSpans(0, text.length(), ImageSpan.class)) {
			Drawable drawable = span.getDrawable();
			if (drawable instanceof TaskView.CheckBoxDrawable) {
				TaskView.CheckBoxDrawable checkBoxDrawable = (TaskView.CheckBoxDrawable)drawable;
				TaskView.CheckBoxDrawable checkBoxDrawableNew = new TaskView.CheckBoxDrawable(checkBoxDrawable.getIntrinsicHeight(), !checkBoxDrawable.getChecked());
				checkBoxDrawableNew.setImportanceColor(checkBoxDrawable.getImportanceColor());
				checkBoxDrawableNew.setColor(checkBoxDrawable.getColor());
				ImageSpan spanNew = new ImageSpan(checkBoxDrawableNew, ImageSpan.ALIGN_BASELINE);
				scs.setSpan(spanNew, scs.getSpanStart(span), scs.getSpanEnd(span), scs.getSpanFlags(span));
				scs.removeSpan(span);
				break;
			}
		}
		view.getValue().setText(scs);
	}


}
