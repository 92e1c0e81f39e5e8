/*
 * Full-screen search panel: every edit of the search field starts a search, and each non-empty
 * text is queued on the activity's ModelLoader as a SearchLoadRequest. That request queries tasks,
 * events, contacts and notes, builds one collapsible group for each kind with hits, and posts the
 * groups to the adapter through the activity's handler. The request and the UI share mAllModels,
 * mLastSearchString, mContactAccounts and mSearchInProgress. When the new text extends the last
 * completed search, the ids of the earlier hits are passed along to narrow the query.
 * refreshVisibility then shows the hint, the "nothing found" label or the list.
 */
package net.ixsaza.pi3.controls;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.listitems.BaseModelView;
import net.ixsaza.pi3.mainview.listitems.ContactView;
import net.ixsaza.pi3.mainview.listitems.EventView;
import net.ixsaza.pi3.mainview.listitems.NoteView;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.mainview.preview.ItemPreviewActivity;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsUri;

/**
 * Acts as its own click and long-click listener for the result list. The rows themselves are drawn
 * by the inner adapter, which picks a view type from each row's model class.
 */
public class SearchControls extends FrameLayout implements AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener {
	MainActivity mActivity;
	EditText mSearch;
	FrameLayout mContainer;
	ListView mListView;
	SearchListAdapter mAdapter;
	/**
	 * Flat list of every model found by the last completed search, in group order: tasks, events,
	 * contacts, notes. It is cleared in place by each request and replaced by a new empty list
	 * when the text is cleared. processRequest reads it to build the id lists used for narrowing.
	 */
	private ArrayList<BaseModel> mAllModels = new ArrayList<BaseModel>();
	public ArrayList<BaseModel> getAllModels() { return mAllModels; }
	/**
	 * Maps contact id to its account; the whole map is rebuilt and swapped in by each request, and
	 * the contact rows read it to pick an account colour.
	 */
	HashMap<Long, Account> mContactAccounts;
	/**
	 * True from the moment a search is queued until its results are posted, so the "nothing found"
	 * label stays hidden while a query is still running.
	 */
	boolean mSearchInProgress;
	TextView mTypeToSearch;
	TextView mNothingFound;
	/**
	 * Text of the last completed search; null until one finishes or after the text is cleared,
	 * which turns narrowing off.
	 */
	String mLastSearchString;
	/**
	 * Agenda time-position preference, passed to every EventView this panel creates.
	 */
	int mEventTimePos;
	AccountColorPrefs mAccountColors;

	public SearchControls(MainActivity activity) {
		this(activity, null);
	}

	/**
	 * The start text is set before the text watcher is attached, so setText does not trigger a
	 * search. The explicit doSearch at the end of this constructor runs it instead, after the
	 * adapter exists, because doSearch returns early while mAdapter is null.
	 */
	public SearchControls(MainActivity activity, String startString) {
		super(activity);
		mActivity = activity;
		// Opening the panel always leaves multiselect mode, so initActionBar below takes the
		// compact search branch.
		mActivity.multiselectMode(false);
		Context context = activity;
		mEventTimePos = activity.getPrefs().getInt("timePosAgenda");
		mAccountColors = AccountColorPrefs.getInstance(context);
		mSearch = new EditText(context);
		if (startString != null) {
			mSearch.setText(startString);
			// Puts the cursor after the prefilled text so typing continues it.
			mSearch.setSelection(mSearch.getText().length());
		}
		mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (Prefs.getInstance(context).getBoolean("appDarkBgFix")) {
			mSearch.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT));
			mSearch.setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		// There is no delay or batching: each character typed queues a full SearchLoadRequest.
		mSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch();
			}
		});
		mSearch.setSingleLine(true);

		initActionBar();

		// Focus the search box and show the keyboard once the view is laid out
		postDelayed(new Runnable() {
			public void run() {
				mSearch.requestFocus();
				InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(mSearch, 0);
			}
		}, 100);

		ThemePrefs theme = ThemePrefs.getInstance(context);
		// Returning true from onTouchEvent consumes every touch on empty areas, so nothing falls
		// through to the views behind this full-screen panel.
		mContainer = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return true;
			}
		};
		mContainer.setLayoutParams(Utils.fillLayout());
		mContainer.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		addView(mContainer);

		mTypeToSearch = new TextView(context);
		mTypeToSearch.setLayoutParams(Utils.fillLayout());
		mTypeToSearch.setText(R.string.label_type_to_search);
		mTypeToSearch.setGravity(Gravity.CENTER);
		mTypeToSearch.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mTypeToSearch.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mNothingFound = new TextView(context);
		mNothingFound.setLayoutParams(Utils.fillLayout());
		mNothingFound.setText(R.string.label_nothing_found);
		mNothingFound.setGravity(Gravity.CENTER);
		mNothingFound.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mNothingFound.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mListView = new ListView(context);
		mListView.setCacheColorHint(0);
		mListView.setLayoutParams(Utils.fillLayout());
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(ThemePrefs.getInstance(mActivity).getButtonBg());
		mAdapter = new SearchListAdapter();
		mListView.setAdapter(mAdapter);

		// The list is added last so it sits on top. The two labels lie beneath it, and
		// refreshVisibility shows at most one of the three.
		mContainer.addView(mTypeToSearch);
		mContainer.addView(mNothingFound);
		mContainer.addView(mListView);

		refreshVisibility();
		// The shadow is added after the container so it is drawn over the top edge of the results.
		ShadowView shadow = new ShadowView(context, ShadowView.Direction.TOP_TO_BOTTOM);
		LayoutParams lp = new LayoutParams(shadow.getPreferredWidth(), shadow.getPreferredHeight());
		shadow.setLayoutParams(lp);
		addView(shadow);

		if (startString != null) {
			doSearch();
		}
	}

	/**
	 * In multiselect mode the activity's own view buttons fill the bar. Otherwise the bar turns
	 * compact, with a back button and the search field filling the remaining width, and
	 * mSyncButton is cleared.
	 */
	public void initActionBar() {
		ActionBarEx actionBar = mActivity.getActionBarEx();
		actionBar.clear();
		if (mActivity.isMultiselect()) {
			mActivity.initViewButtons();
			mActivity.updateViewButtons();
		} else {
			mActivity.mSyncButton = null;
			actionBar.setCompactMode(true);
			// Back hides the keyboard first, then dismisses this full-screen view through the
			// popup container that wraps the content view. If no container is found, only the
			// keyboard is hidden.
			actionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
					PopupEngine.PopupContainer view = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
					if (view != null) {
						view.dismissFullScreenView();
					}
				}
			});
			actionBar.setFillerControl(mSearch);	
		}
	}

	/**
	 * Menu id 1505 is the contract with itemSelected, which switches on the same number.
	 */
	public void prepareMenu(ArrayList<CharSequence> titles, ArrayList<Integer> ids) {
		titles.add(mActivity.getText(R.string.menu_multiselect));
		ids.add(1505);
	}
	
	public void itemSelected(int id) {
		switch (id) {
		case 1505:
			mActivity.multiselectMode(true);
			break;
		}
	}

	/**
	 * Only GroupedListItems whose cookie is a BaseModel react, so taps on any other row are
	 * ignored. In multiselect mode a tap toggles the mark and redraws; otherwise it opens the
	 * preview, identified by model class name and unique id.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object item = mAdapter.getItem(position);
		if (item instanceof GroupedListAdapter.GroupedListItem) {
			Object cookie = ((GroupedListAdapter.GroupedListItem) item).mCookie;
			if (cookie instanceof BaseModel) {
				BaseModel model = (BaseModel) cookie;
				if (mActivity.isMultiselect()) {
					mActivity.toggleMultiselect(model);
					mAdapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent(mActivity, ItemPreviewActivity.class);
					intent.putExtra("type", model.getClass().getName());
					intent.putExtra("rowId", model.getUniqueId());
					mActivity.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * The long-click result comes from the shared context menu, so it reports whether the menu
	 * consumed the event.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		Object item = mAdapter.getItem(position);
		return ActionMenu.showMainViewContextMenu(mActivity, v, item);
	}

	/**
	 * Re-runs the search for the current text. Since that text equals mLastSearchString, the
	 * request narrows to ids already found.
	 */
	public void refresh() {
		doSearch();
	}
	
	public String getSearchText() {
		return mSearch.getText().toString();
	}

	/**
	 * Empty text clears the groups and the model list at once, without queuing a request. It also
	 * nulls mLastSearchString so the next typed text starts a full search. Non-empty text only
	 * queues a request; the groups change later, when it posts.
	 */
	private void doSearch() {
		if (mAdapter == null) {
			return;
		}
		String searchText = mSearch.getText().toString();
		if (TextUtils.isEmpty(searchText)) {
			mAdapter.mGroups.clear();
			mAllModels = new ArrayList<BaseModel>();
			mLastSearchString = null;
			mAdapter.notifyDataSetChanged();
		} else {
			mSearchInProgress = true;
			mActivity.getLoader().loadCustomRequest(new SearchLoadRequest(searchText));
		}
		refreshVisibility();
	}

	/**
	 * Example: with empty text only the hint shows. With text and groups, only the list shows.
	 * With text, no groups and no search running, "nothing found" shows. With text, no groups and
	 * a search running, the container stays blank. The null check covers calls made before the
	 * labels exist.
	 */
	private void refreshVisibility() {
		if (mTypeToSearch == null) return;
		boolean typeToSearch = TextUtils.isEmpty(mSearch.getText());
		mTypeToSearch.setVisibility(typeToSearch ? View.VISIBLE : View.GONE);
		boolean nothingFound = mAdapter.mGroups.isEmpty();
		mListView.setVisibility(!typeToSearch && !nothingFound ? View.VISIBLE : View.GONE);
		mNothingFound.setVisibility(!typeToSearch && !mSearchInProgress && nothingFound ? View.VISIBLE : View.GONE);
	}

	/**
	 * Four field initializers, one each for tasks, events, contacts and notes, are chosen by the
	 * class of the row's cookie. mListView is already created when this constructor runs, so the
	 * views receive it.
	 */
	private class SearchListAdapter extends GroupedListAdapter {
		public SearchListAdapter() {
			super(SearchControls.this.mActivity, SearchControls.this.mListView, "fontSearchP");
			mCustomFields = new CustomFieldInitializer[] {
					// Tasks
					new CustomFieldInitializer() {
						public boolean isTypeOf(GroupedListItem item) {
							return item.mCookie instanceof ModelTask;
						}
						public View createView() {
							return new TaskView(SearchControls.this.mActivity, mListView, false, ITEM_FONT_SIZE, 0, 0);
						}
						public void configureView(View view, GroupedListAdapter.GroupedListItem item, int flags) {
							ModelTask model = (ModelTask) item.mCookie;
							((TaskView) view).setItem(item);
							((TaskView) view).setTask(model, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 2, null, null);
							// Only task rows get the adapter as their touch listener. The checkbox
							// handling in onItemDown and onItemTap tests for TaskView.
							view.setOnTouchListener(SearchControls.this.mAdapter);
							updateMultiselect(view, model);
						}
					},

					// Events
					new CustomFieldInitializer() {
						public boolean isTypeOf(GroupedListItem item) {
							return item.mCookie instanceof ModelInstance;
						}
						public View createView() {
							return new EventView(SearchControls.this.mActivity, mListView, false, ITEM_FONT_SIZE, 0, mEventTimePos);
						}
						public void configureView(View view, GroupedListAdapter.GroupedListItem item, int flags) {
							ModelInstance event = (ModelInstance) item.mCookie;
							((EventView) view).setItem(item);
							((EventView) view).setEvent(event, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
							updateMultiselect(view, event);
						}
					},

					// Contacts
					new CustomFieldInitializer() {
						public boolean isTypeOf(GroupedListItem item) {
							return item.mCookie instanceof ModelContact;
						}
						public View createView() {
							return new ContactView(SearchControls.this.mActivity, mListView, false, ITEM_FONT_SIZE, 0);
						}
						public void configureView(View view, GroupedListAdapter.GroupedListItem item, int flags) {
							ModelContact contact = (ModelContact) item.mCookie;
							// Contacts with no account entry keep colour 0.
							int accountColor = 0;
							if (mContactAccounts.containsKey(contact.mId)) {
								Account account = mContactAccounts.get(contact.mId);
								accountColor = mAccountColors.getColor(account.name, account.type);
							}
							((ContactView) view).setItem(item);
							((ContactView) view).setContact(contact, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 0, SearchControls.this.mActivity.getPrefs().getInt("displayOrder"), accountColor);
							updateMultiselect(view, contact);
						}
					},

					// Notes
					new CustomFieldInitializer() {
						public boolean isTypeOf(GroupedListItem item) {
							return item.mCookie instanceof ModelNote;
						}
						public View createView() {
							return new NoteView(SearchControls.this.mActivity, null, mListView, false, ITEM_FONT_SIZE, 0);
						}
						public void configureView(View view, GroupedListAdapter.GroupedListItem item, int flags) {
							ModelNote model = (ModelNote) item.mCookie;
							((NoteView) view).setItem(item);
							((NoteView) view).setNote(model, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 2, null, null);
							updateMultiselect(view, model);
						}
					},
			};
		}

		/**
		 * Recycled views may still carry an earlier mark, so the mark is reset to false whenever
		 * multiselect mode is off.
		 */
		private void updateMultiselect(View view, BaseModel model) {
			if (SearchControls.this.mActivity.isMultiselect()) {
				((BaseModelView) view).setMarked(SearchControls.this.mActivity.isMultiselected(model));
			} else {
				((BaseModelView) view).setMarked(false);
			}
		}

		/**
		 * Claims the press only when it lands inside a task row's checkbox.
		 */
		@Override
		protected boolean onItemDown(final View v, MotionEvent event) {
			return (v instanceof TaskView) && ((TaskView) v).isInCheckBox((int) event.getX(), (int) event.getY());
		}

		/**
		 * A tap in the checkbox completes the task. The view's checkbox flips only when
		 * completeFromMainView runs the callback.
		 */
		@Override
		protected void onItemTap(final View v, MotionEvent event) {
			if (v instanceof TaskView && ((TaskView) v).isInCheckBox((int) event.getX(), (int) event.getY())) {
				v.playSoundEffect(SoundEffectConstants.CLICK);
				ActionTask.completeFromMainView(v.getContext(), ((TaskView) v).getModel(), new Runnable() {
					public void run() {
						((TaskView) v).toggleCompleted();
					}
				});
			}
		}
	}
	
	/**
	 * One search pass for a fixed text. Its results replace the adapter's groups in a single
	 * posted step.
	 */
	private class SearchLoadRequest implements ModelLoader.LoadRequest {

		String mSearchString;

		public SearchLoadRequest(String searchString) {
			mSearchString = searchString;
		}

		public void processRequest(ModelLoader eventLoader) {
			mSearchInProgress = true;
			String taskIdsString = null;
			String eventIdsString = null;
			String contactIdsString = null;
			String noteIdsString = null;
			// Narrowing example: after "me" completes, typing "mee" passes "me"'s hits as
			// comma-joined id lists such as "12,40". Deleting back to "m", or typing "ma", fails
			// startsWith and runs a full search.
			if (mLastSearchString != null && mSearchString.startsWith(mLastSearchString)) {
				// Narrow the search to already found items if the new search string starts with the old one
				StringBuffer taskIds = new StringBuffer();
				StringBuffer eventIds = new StringBuffer();
				StringBuffer contactIds = new StringBuffer();
				StringBuffer noteIds = new StringBuffer();
				for (BaseModel model : mAllModels) {
	                if (model instanceof ModelTask) {
	                	if (taskIds.length() != 0) taskIds.append(",");
	                	taskIds.append(model.mId);
	                } else if (model instanceof ModelInstance) {
	                	if (eventIds.length() != 0) eventIds.append(",");
	                	eventIds.append(model.mId);
	                } else if (model instanceof ModelContact) {
	                	if (contactIds.length() != 0) contactIds.append(",");
	                	contactIds.append(model.mId);
	                } else if (model instanceof ModelNote) {
	                	if (noteIds.length() != 0) noteIds.append(",");
	                	noteIds.append(model.mId);
	                }
				}
                taskIdsString = taskIds.toString();
                eventIdsString = eventIds.toString();
                contactIdsString = contactIds.toString();
                noteIdsString = noteIds.toString();
			}

			// The list is cleared in place, so a list obtained earlier from getAllModels sees the
			// same change.
			mAllModels.clear();

			// Tasks
			ArrayList<BaseModel> allSearchItems = new ArrayList<BaseModel>();
			ModelTask.searchTasks(mActivity, allSearchItems, mSearchString, taskIdsString);
			// Newest start time first: starts 200 and 100 give the order 200, 100. Equal start
			// times fall back to ordering by compare title.
			Collections.sort(allSearchItems, new Comparator<BaseModel>() {
				public int compare(BaseModel item1, BaseModel item2) {
					if (item1.getStartMillis() == item2.getStartMillis())
						return item1.getCompareTitle().compareTo(item2.getCompareTitle());
					return ((item1.getStartMillis() > item2.getStartMillis()) ? -1 : 1);
				}
			});

			TreeGroupPrefs treeGroupPrefs = TreeGroupPrefs.getInstance(mActivity);
			// With no hits the group is null, and the loop below never runs, so the null is never
			// dereferenced.
			GroupedListAdapter.GroupedListGroup taskGroup = allSearchItems.size() == 0 ? null :
				new GroupedListAdapter.GroupedListGroup(
						mAdapter,
						mActivity.getString(R.string.label_tasks),
						null, false, true, treeGroupPrefs, "appSearchTasksCollapsed");
			for (BaseModel item : allSearchItems) {
				taskGroup.add(new GroupedListAdapter.GroupedListItem(0, null, item));
			}
			mAllModels.addAll(allSearchItems);

			// Events
			allSearchItems.clear();
			ModelInstance.searchEvents(mActivity, allSearchItems, mSearchString, eventIdsString);
			Collections.sort(allSearchItems, new Comparator<BaseModel>() {
				public int compare(BaseModel item1, BaseModel item2) {
					if (item1.getStartMillis() == item2.getStartMillis())
						return item1.getCompareTitle().compareTo(item2.getCompareTitle());
					return ((item1.getStartMillis() > item2.getStartMillis()) ? -1 : 1);
				}
			});

			GroupedListAdapter.GroupedListGroup eventGroup = allSearchItems.size() == 0 ? null :
				new GroupedListAdapter.GroupedListGroup(
						mAdapter,
						mActivity.getString(R.string.label_events),
						null, false, true, treeGroupPrefs, "appSearchEventsCollapsed");
			for (BaseModel item : allSearchItems) {
				eventGroup.add(new GroupedListAdapter.GroupedListItem(0, null, item));
			}
			mAllModels.addAll(allSearchItems);

			// Contacts
			// Load contact accounts
			HashMap<Long, Account> contactAccounts = new HashMap<Long, Account>();
			// Accounts are loaded before the contact query, so every contact row drawn from these
			// results finds the fresh map.
			ModelContact.loadContactAccounts(mActivity, contactAccounts, null);
			mContactAccounts = contactAccounts;
			allSearchItems.clear();
			// Contacts alone get the text lowercased and URI-encoded. Contacts and notes keep the
			// order the search returns and are not sorted.
			ModelContact.searchContacts(mActivity, allSearchItems, UtilsUri.encode(mSearchString.toLowerCase()), contactIdsString);
			GroupedListAdapter.GroupedListGroup contactGroup = allSearchItems.size() == 0 ? null :
				new GroupedListAdapter.GroupedListGroup(
						mAdapter,
						mActivity.getString(R.string.label_contacts),
						null, false, true, treeGroupPrefs, "appSearchContactsCollapsed");
			for (BaseModel item : allSearchItems) {
				contactGroup.add(new GroupedListAdapter.GroupedListItem(0, null, item));
			}
			mAllModels.addAll(allSearchItems);

			// Notes
			allSearchItems.clear();
			ModelNote.searchNotes(mActivity, allSearchItems, mSearchString, noteIdsString);
			GroupedListAdapter.GroupedListGroup noteGroup = allSearchItems.size() == 0 ? null :
				new GroupedListAdapter.GroupedListGroup(
						mAdapter,
						mActivity.getString(R.string.label_notes),
						null, false, true, treeGroupPrefs, "appSearchNotesCollapsed");
			for (BaseModel item : allSearchItems) {
				noteGroup.add(new GroupedListAdapter.GroupedListItem(0, null, item));
			}
			mAllModels.addAll(allSearchItems);
			// Recorded only after all four queries finish, so narrowing always uses the ids of a
			// completed search.
			mLastSearchString = mSearchString;
			
			// The groups are handed to the posted runnable, so the adapter's group list changes in
			// one step, right before notifyDataSetChanged.
			GroupedListAdapter.GroupedListGroup group = taskGroup;
			GroupedListAdapter.GroupedListGroup group1 = eventGroup;
			GroupedListAdapter.GroupedListGroup group2 = contactGroup;
			GroupedListAdapter.GroupedListGroup group3 = noteGroup;
			mActivity.mHandler.post(new Runnable() {
					public void run() {
						// Groups are added in the order tasks, events, contacts, notes, and empty
						// kinds are left out. The in-progress flag is cleared before
						// refreshVisibility, so "nothing found" can appear.
						mAdapter.mGroups.clear();
						if (group != null) mAdapter.mGroups.add(group);
						if (group1 != null) mAdapter.mGroups.add(group1);
						if (group2 != null) mAdapter.mGroups.add(group2);
						if (group3 != null) mAdapter.mGroups.add(group3);
						mAdapter.notifyDataSetChanged();
						mSearchInProgress = false;
						refreshVisibility();
					}
				});
		}

		/**
		 * Leaves every field unchanged when the loader skips this request.
		 */
		public void skipRequest(ModelLoader eventLoader) {
		}
	}
}
