/*
 * Hosts the editor for one smart-group comparison predicate. It reads a "position" and a JSON
 * "rule" from the launching intent, or from saved state, builds a ComparisonPredicate, calls
 * editStart and hands it to SmartGroupPredicateAdapter, which edits it in place. Done calls
 * editFinish, serialises the predicate and returns it with the same position under RESULT_OK,
 * while Cancel returns RESULT_CANCELED with no data. Lifecycle, dialog and result callbacks are
 * also passed to Kiwi, which gets first claim on results and dialogs.
 */
package net.ixsaza.pi3.controls.sg;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.ModelSmartGroup;

import org.json.JSONObject;

/**
 * 
 * SmartGroupPredicateConfigureActivity
 * 
 * Smart-group predicate rule configuration. Fields can be modified to compose a rule.
 * 
 * Actions: Ok to commit the configuration, Cancel to cancel.
 */
public class SmartGroupPredicateConfigureActivity extends ActionBarListActivity {
	
	// ------------------------------------------------------------------------
	
	// Instance Members
	
	int mPosition;
	
	/**
	 * Edited in place by the adapter through this package-visible field; it stays null until init
	 * runs.
	 */
	ModelSmartGroup.ComparisonPredicate mPredicate;
	
	SmartGroupPredicateAdapter mAdapter;

	// ------------------------------------------------------------------------

	// Listeners + Menu Methods

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// A basic listener is enough because the menu button is hidden below.
		return new PopupEngine.BasicMenuListener();
	}

	// ------------------------------------------------------------------------
	
	// Construction
	
	private void onCreateSmartGroupPredicateConfigureActivity(Bundle savedInstanceState) {
		// Runs from onCreate, before Kiwi.onCreate is called.
		super.onCreate(savedInstanceState);
		
		// Letting list rows take focus is what allows the adapter's text box to receive keyboard
		// input.
		mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setItemsCanFocus(true);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, 
														new View.OnClickListener() {
															
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, 
														new View.OnClickListener() {
															
			public void onClick(View v) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				
				JSONObject json = null;
				
				// Pairs with editStart in init; the predicate is finished before it is turned into
				// JSON.
				mPredicate.editFinish();
				
				// A failed conversion is swallowed and leaves json null, so the caller receives a
				// null rule.
				try {
					json = mPredicate.toJson();
				} catch (Exception je) {}
				
				if (json != null) {
					b.putString("rule", json.toString());
				} else {
					b.putString("rule", null);
				}
				
				// The row position is echoed back unchanged so the caller can tell which row the
				// rule belongs to.
				b.putInt("position", mPosition);
				
				i.putExtras(b);
				
				setResult(RESULT_OK, i);
				finish();
			}
		}));
		
		// hide the menu button
		mActionBar.hideMenu();
		
		// On a fresh start, state comes from the intent; after a restart, onRestoreInstanceState
		// calls init with the saved bundle instead.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
		}
	}
	
	private void init(Bundle inState) {
		// Expects the keys written by SmartGroupRuleAdapter.onItemClick or by onSaveInstanceState;
		// rule is null when the editor was opened from a non-predicate row.
		mPosition = inState.getInt("position");
		String rule = inState.getString("rule");
		
		mPredicate = new ModelSmartGroup.ComparisonPredicate(rule);
		mPredicate.editStart();
		
		mAdapter = new SmartGroupPredicateAdapter(this);
		
		// The adapter is both the data source and the click listener, so row clicks change its
		// active field.
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// When the view restores after the app was killed, recreate all the data.
		init(savedInstanceState);
		
		// init runs before super, so the list already has its adapter when the view state is
		// restored.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys as the launch extras, so init reads either bundle the same way.
		outState.putInt("position", mPosition);

		JSONObject json = null;
		
		mPredicate.editFinish();
		
		// As with Done, a failed conversion stores a null rule.
		try {
			json = mPredicate.toJson();
		} catch (Exception je) {}
		
		if (json != null) {
			outState.putString("rule", json.toString());
		} else {
			outState.putString("rule", null);
		}

		super.onSaveInstanceState(outState);
	}

	// ------------------------------------------------------------------------
	
	// Result Listeners
	
	private void onActivityResultSmartGroupPredicateConfigureActivity(int requestCode,
																	   int resultCode,
																	   Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request 112 comes from the adapter's date picker; if the extra is missing, the
				// current time is used.
				case 112: {
					// date for field set, apply
					mPredicate.setRightAsDate(data.getLongExtra("date1", System.currentTimeMillis()));
					break;
				}
				default:
					break;
			}
		}
		
		// The list is refreshed even after a cancel or an unknown request code.
		mAdapter.refresh();

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// ------------------------------------------------------------------------

	// Class Overrides (Activity Methods)
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees the result first; only results it does not claim reach this activity's own
		// handler.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultSmartGroupPredicateConfigureActivity(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateSmartGroupPredicateConfigureActivity(savedInstanceState);
		
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may supply the dialog; otherwise the framework's dialog is built.
		Dialog retval = Kiwi.onCreateDialog(this, id);
		return retval != null ? retval : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Kiwi receives only the id here; args go only to the fallback.
		Dialog retval = Kiwi.onCreateDialog(this, id);
		return retval != null ? retval : super.onCreateDialog(id, args);
	}
	
	@Override
	public void onDestroy() {
		// Each lifecycle override runs the framework step first and then tells Kiwi.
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

}
