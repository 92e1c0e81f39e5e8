/*
 * Lets the user edit a smart-group rule. init parses the "rule" string into mRules,
 * SmartGroupRuleAdapter lists it and opens the predicate editor with request 120, and confirmed
 * predicate results come back through onActivityResult to the adapter's updateRules. The rule
 * travels as a JSON string both ways: getRule serialises mRules for Done and for the saved state,
 * and init parses it back on recreation. The cookie is only kept and echoed on Done.
 */
package net.ixsaza.pi3.controls.sg;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.ModelSmartGroup;

import org.json.JSONObject;

/**
 * 
 * SmartGroupRuleConfigureActivity
 * 
 * Smart-group rule configuration: the "rule" extra is shown as AND lists joined by OR, each row
 * opening SmartGroupPredicateConfigureActivity (request 120).
 * 
 * Actions: Done returns the edited "rule" and echoes "cookie", Cancel to cancel.
 */
public class SmartGroupRuleConfigureActivity extends ActionBarListActivity {

	// ------------------------------------------------------------------------

	// Instance Members

	/**
	 * The rule being edited. SmartGroupRuleAdapter reads and changes it directly through this
	 * field.
	 */
	public ModelSmartGroup.PredicateOrList mRules;

	/**
	 * Built anew by each init, so it always wraps the current mRules.
	 */
	SmartGroupRuleAdapter mAdapter;

	/**
	 * Value from the caller, only stored, saved and returned with the result.
	 */
	String mCookie;

	// ------------------------------------------------------------------------

	// Listeners + Menu Methods

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	// ------------------------------------------------------------------------

	// Construction

	private void onCreateSmartGroupRuleConfigureActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
				// getRule gives null for an empty rule, and then the "rule" extra is null.
				i.putExtra("rule", getRule());
				if (mCookie != null) {
					i.putExtra("cookie", mCookie);
				}

				setResult(RESULT_OK, i);
				finish();
			}
		}));

		// hide the menu button
		mActionBar.hideMenu();

		// After recreation, onRestoreInstanceState calls init from the saved state instead.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
		}
	}

	private void init(Bundle inState) {
		// A missing bundle becomes an empty one, so the reads below get null for cookie and rule
		// instead of failing on the bundle.
		if (inState == null) {
			inState = new Bundle();
		}

		mCookie = inState.getString("cookie");
		// mRules is set before the adapter is built, since the adapter reads it through this
		// activity.
		mRules = ModelSmartGroup.parseRule(inState.getString("rule"));

		mAdapter = new SmartGroupRuleAdapter(this);

		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	// the rule as the server-format JSON string, or null when it is empty
	private String getRule() {
		JSONObject json = mRules.toJson();
		return json != null ? json.toString() : null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// init runs before the superclass so the list view state is restored onto the new adapter.
		init(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the current rule as JSON means a recreated screen shows the edits made so far,
		// not the original extra.
		outState.putString("rule", getRule());
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}

		super.onSaveInstanceState(outState);
	}

	// ------------------------------------------------------------------------

	// Result Listeners

	private void onActivityResultSmartGroupRuleConfigureActivity(int requestCode, int resultCode, Intent data) {
		// Only confirmed predicate-editor results that carry extras reach updateRules; cancelled
		// or empty results leave mRules as it was.
		if (resultCode == RESULT_OK && requestCode == 120 && data != null && data.getExtras() != null) {
			mAdapter.updateRules(data.getExtras());
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------------------------------------

	// Class Overrides (Activity Methods)

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees each result first; only unconsumed ones reach the predicate handling.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultSmartGroupRuleConfigureActivity(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateSmartGroupRuleConfigureActivity(savedInstanceState);

		// Kiwi.onCreate runs after the activity's own setup.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog retval = Kiwi.onCreateDialog(this, id);
		return retval != null ? retval : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog retval = Kiwi.onCreateDialog(this, id);
		return retval != null ? retval : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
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
