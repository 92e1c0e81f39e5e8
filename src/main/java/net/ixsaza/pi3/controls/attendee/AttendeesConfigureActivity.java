/*
 * Hosts the attendee list editor: it takes the list, templateEdit, optional cookie and
 * closeOnReturn from the intent extras or the saved state, shows them through AttendeeListAdapter,
 * and returns the edited list with saveAndClose. Results go first to Kiwi and the rest to the
 * adapter; when mCloseOnReturn is set, a confirmed editor result also finishes the screen at once.
 * The adapter reads and changes mAttendees and mTemplateEdit and sets the activity's result
 * directly, so these fields are state shared between the two classes.
 */
package net.ixsaza.pi3.controls.attendee;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Edits the attendee list passed in the "list" extra and returns it under the same key with
 * RESULT_OK. "templateEdit" is handed on to the attendee editor; the optional "cookie" comes back
 * unchanged.
 */
public class AttendeesConfigureActivity extends ActionBarListActivity {
	/**
	 * True when the screen should return as soon as an editor result is confirmed; set on an empty
	 * start or passed in as "closeOnReturn", and kept across recreation.
	 */
	boolean mCloseOnReturn;
	boolean mTemplateEdit;
	/**
	 * The same list object is edited by the adapter and returned by saveAndClose, so changes need
	 * no copying back.
	 */
	ArrayList<ContentValues> mAttendees;
	AttendeeListAdapter mAdapter;
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	private void onCreateAttendeesConfigureActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			public void onClick(View v) {
				saveAndClose();
			}
		}));

		// On recreation, onRestoreInstanceState rebuilds the state through the same init.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());

			// with no attendees yet, open the editor for the first one right away
			if (mAttendees.size() == 0) {
				// Posted through the list view so the editor starts after onCreate has finished;
				// mCloseOnReturn is set only then, so confirming that first attendee returns a
				// one-item list straight away.
				mListView.post(new Runnable() {
					public void run() {
						mCloseOnReturn = true;
						mAdapter.addNewAttendee();
					}
				});
			}
		}
	}

	private void init(Bundle bundle) {
		// Read only when present, so a caller that sent no cookie gets none back.
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");

		mTemplateEdit = bundle.getBoolean("templateEdit", false);
		mAttendees = bundle.getParcelableArrayList("list");
		if (mAttendees == null)
			mAttendees = new ArrayList<ContentValues>();

		// When the key is absent, mCloseOnReturn stays false on a fresh start.
		if (bundle.containsKey("closeOnReturn"))
			mCloseOnReturn = bundle.getBoolean("closeOnReturn");

		// A new adapter on each init, so after recreation the list view is wired to the restored
		// list.
		mAdapter = new AttendeeListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	protected void saveAndClose() {
		Intent data = new Intent();
		data.putParcelableArrayListExtra("list", mAttendees);
		if (mCookie != null)
			data.putExtra("cookie", mCookie);

		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// init runs before the superclass so the list view has its adapter when its saved view
		// state is applied.
		init(state);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match the ones init reads, which is why restore can go through init.
		if (mCookie != null)
			outState.putString("cookie", mCookie);

		outState.putParcelableArrayList("list", mAttendees);
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putBoolean("closeOnReturn", mCloseOnReturn);

		super.onSaveInstanceState(outState);
	}

	private void onActivityResultAttendeesConfigureActivity(int requestCode, int resultCode, Intent data) {
		// The adapter applies the result to mAttendees first (or finishes on a cancelled first
		// attendee), so saveAndClose below returns the updated list.
		mAdapter.onActivityResult(requestCode, resultCode, data);

		// the first attendee of an empty list returns straight to the caller
		if (resultCode == RESULT_OK && mCloseOnReturn)
			saveAndClose();

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One attendee as "name <email>", or whichever of the two it has.
	 */
	public static String formatAttendee(ContentValues cv) {
		// Example: name "Ann" with email "e" gives "Ann <e>"; no name gives the email alone, or ""
		// when that is empty too; a name equal to the email is shown once.
		String name = cv.getAsString("attendeeName");
		String email = cv.getAsString("attendeeEmail");

		if (TextUtils.isEmpty(name))
			return TextUtils.isEmpty(email) ? "" : email;
		if (TextUtils.isEmpty(email) || name.equals(email))
			return name;
		return name + " <" + email + ">";
	}

	/**
	 * The event's (or template's) attendees one a line, or null when it has none.
	 */
	public static CharSequence formatEventAttendees(ParcelableEntity model, boolean templateEdit) {
		// templateEdit chooses the sub-value key: template attendees sit under PIAttendees, event
		// attendees under the calendar Attendees.
		ArrayList<ContentValues> attendees = model.getSubValues(templateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);

		SpannableStringBuilder persp = new SpannableStringBuilder();
		for (ContentValues cv : attendees) {
			String attendee = formatAttendee(cv);
			// Attendees with neither name nor email format to "" and are skipped, and a newline
			// goes only between kept entries, so no blank lines appear.
			if (!TextUtils.isEmpty(attendee)) {
				if (persp.length() != 0)
					persp.append("\n");
				persp.append(attendee);
			}
		}

		// Null, not an empty text, when there were no attendees or all were skipped.
		return persp.length() == 0 ? null : persp;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees each result first; only results it does not consume reach the attendee
		// handling.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultAttendeesConfigureActivity(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateAttendeesConfigureActivity(savedInstanceState);
		// Kiwi.onCreate runs after the activity's own setup.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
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
