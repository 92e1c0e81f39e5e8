/*
 * Edits a note as rich HTML, with bold, italic and underline toggles, or as plain text, and
 * returns the text to the caller. init reads the note, mode and flags from the intent extras or
 * saved state and hides the buttons that do not apply to the mode. The back key compares the
 * current text with mInitialNote to decide whether to ask about saving, and saveAndClose
 * normalises and checks the text before returning it. Each lifecycle callback also forwards to
 * Kiwi.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.RichEditText;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

public class NoteEditActivity extends ActionBarActivity {
	/**
	 * Echoed back in the result intent unchanged.
	 */
	String mCookie;
	RichEditText mEdit;
	Prefs mPrefs;
	ThemePrefs mTheme;
	ActionBarEx.BarButton mBoldBtn;
	ActionBarEx.BarButton mItalicBtn;
	ActionBarEx.BarButton mUnderlinedBtn;
	ActionBarEx.BarButton mCancelBtn;
	
	/**
	 * When false, saveAndClose refuses empty text; defaults to true.
	 */
	boolean mAllowEmpty;
	boolean mRichEdit;
	/**
	 * Baseline for change detection; saved as "initialModel" so a restore keeps the original text,
	 * not the edited one.
	 */
	String mInitialNote;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(final int id) {
			}
		};
	}
		
	private void onCreateNoteEditActivity(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		
		// Format buttons get no click listener here; RichEditText is handed them below via the
		// toggle setters.
		mBoldBtn = mActionBar.getIconButton(R.drawable.icon_text_bold, null);

		mItalicBtn = mActionBar.getIconButton(R.drawable.icon_text_italic, null);
		
		mUnderlinedBtn = mActionBar.getIconButton(R.drawable.icon_text_underline, null);
		
		mCancelBtn = mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mBoldBtn.setSelectable(true);
		mItalicBtn.setSelectable(true);
		mUnderlinedBtn.setSelectable(true);
		
		mBoldBtn.setActive(false);
		mItalicBtn.setActive(false);
		mUnderlinedBtn.setActive(false);
		
		mActionBar.addButton(mBoldBtn);
		mActionBar.addButton(mItalicBtn);
		mActionBar.addButton(mUnderlinedBtn);
		mActionBar.addButton(mCancelBtn);
		
		mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_finish, R.drawable.btn_finish, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndClose();
			}
		}));
		
		mEdit = new RichEditText(this);
		// With the appDarkBgFix preference, theme text and background colours are applied to the
		// editor.
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mEdit.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			mEdit.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		mEdit.setBackgroundDrawable(null);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES 
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
		mEdit.setLayoutParams(
				Utils.fillLineLayout());
		mEdit.setGravity(Gravity.TOP);
		mEdit.setSingleLine(false);
		mEdit.setMinLines(10);
		mContainer.addView(mEdit);
		
		mEdit.setBoldToggleButton(mBoldBtn);
		mEdit.setItalicsToggleButton(mItalicBtn);
		mEdit.setUnderlineToggleButton(mUnderlinedBtn);
		
		// On a fresh start the intent extras must be present, since getString is called on them
		// directly.
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			init(bundle);
			if (!TextUtils.isEmpty(bundle.getString("note"))) {
				// With an existing note, phones start with the keyboard hidden while tablets
				// resize the window for it.
				if (!Utils.isTablet(this)) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} else {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		}
	}
	
	@Override
	protected void onScrollerTap() {
		// Places the cursor at the end of the text.
		mEdit.setSelection(mEdit.getText().length());
	}

	private void init(final Bundle bundle) {
		if (bundle.containsKey("cookie")) {
			mCookie = bundle.getString("cookie");
		}
		// Both flags default to true when absent.
		mAllowEmpty = bundle.getBoolean("allowEmpty", true);
		mRichEdit = bundle.getBoolean("richEdit", true);
		// initialModel, present only in saved state, wins over note so the baseline stays the text
		// first opened.
		if (bundle.containsKey("initialModel")) {
			mInitialNote = bundle.getString("initialModel");
		} else {
			mInitialNote = bundle.getString("note");
		}
		// Rich mode hides Cancel; plain mode hides the three format buttons.
		if (mRichEdit) {
			mEdit.setTextHTML(bundle.getString("note"));
			mCancelBtn.setVisibility(View.GONE);
		} else {
			mEdit.setStringText(bundle.getString("note"));
			mBoldBtn.setVisibility(View.GONE);
			mItalicBtn.setVisibility(View.GONE);
			mUnderlinedBtn.setVisibility(View.GONE);
		}
	}
			
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Rebuilds state from the saved bundle before super restores view state.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}
		// The text is saved in the format matching mRichEdit so init reads it back the same way.
		if (mRichEdit) {
			outState.putString("note", mEdit.getTextHTML());
		} else {
			outState.putString("note", mEdit.getStringText());
		}
		outState.putBoolean("allowEmpty", mAllowEmpty);
		outState.putBoolean("richEdit", mRichEdit);
		outState.putString("initialModel", mInitialNote);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// The current text is read in the same format as mInitialNote; equal text cancels without
		// a prompt.
		if (Utils.equals(mInitialNote, mRichEdit ? mEdit.getTextHTML() : mEdit.getStringText())) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_save_changes);
			alert.setMessage(R.string.message_save_changes);
			alert.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alert.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int which) {
					saveAndClose();
				}
			});
			alert.setNeutralButton(R.string.button_cancel, null);
			alert.show();			
		}
	}
	
	/**
	 * Shared by the Finish button and the Yes answer of the back dialog.
	 */
	final void saveAndClose() {
		String text;
		if (mRichEdit) {
			text = mEdit.getTextHTML();
		} else {
			text = mEdit.getStringText();
		}
		// The entity string is replaced with TAG_SEPARATOR before the empty check and the return.
		text = text.replace("&#65292;", PICalendarContractUtils.TAG_SEPARATOR);
		 
		if (!mAllowEmpty && TextUtils.isEmpty(text)) {
			// Empty text with mAllowEmpty false shows a dialog and keeps the editor open.
			Utils.showOkDialog(this, R.string.title_empty_value, R.string.message_empty_value);
		} else {
			Intent intent = new Intent();
			if (mCookie != null) {
				intent.putExtra("cookie", mCookie);
			}
			intent.putExtra("note", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, 
			final int resultCode, 
			final Intent data) {
		// Kiwi gets the result first; the superclass sees it only when Kiwi returns false.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		onCreateNoteEditActivity(savedInstanceState);
		// Runs after the editor setup is complete.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		// A Kiwi dialog takes precedence; otherwise the superclass builds it.
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result != null) {
			return result;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result != null) {
			return result;
		}
		return super.onCreateDialog(id, args);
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
