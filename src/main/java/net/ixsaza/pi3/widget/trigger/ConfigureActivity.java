/*
 * Configuration screen for a trigger widget that reads the widget id and shows an info text and a
 * Continue button. It then leads the user through two dialogs: which view or action the widget
 * opens, and whether its label is shown. finishConfiguration writes both choices to
 * TriggerWidgetPrefs under the widget id and adds the id to the stored list of all widget ids. It
 * returns RESULT_OK with the id and broadcasts UPDATE_ACTION so the provider redraws. Cancelling
 * either dialog finishes with no result set.
 */
package net.ixsaza.pi3.widget.trigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;

public class ConfigureActivity extends Activity {
	/**
	 * Taken from the launch intent on first start and from the saved bundle after recreation.
	 */
	int mAppWidgetId;
	/**
	 * Vertical container for the screen's views; it is wrapped in a ScrollView, which takes only
	 * one direct child.
	 */
	LinearLayout mParent;
	
	/**
	 * Called from onCreate and runs super.onCreate itself, so the base setup happens before
	 * anything else here.
	 */
	private void onCreateConfigureActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFinishOnTouchOutside exists from API 11 on, hence the check; with false, a touch
		// outside the window does not close the screen.
		if (Utils.isAPI(11)) setFinishOnTouchOutside(false); // API >= 11
		if (savedInstanceState == null) {
			Intent i = getIntent();
			// INVALID_APPWIDGET_ID is the fallback when the intent has no widget id extra.
			mAppWidgetId = i.getExtras().getInt(
				   	AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); }
		else mAppWidgetId = savedInstanceState.getInt(PITriggerWidget.KEY_APP_WIDGET_ID);
		mParent = new LinearLayout(this);
		mParent.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollParent = new ScrollView(this);
		scrollParent.addView(mParent);
		filldata();
		setContentView(scrollParent); }
	
	private void filldata() {
		// Cleared first so a repeat call rebuilds the content instead of adding a second copy.
		mParent.removeAllViews();
		mParent.addView(Utils.getTextView(this, getString(R.string.label_trigger_widget_info)));
		mParent.addView(Utils.getSeparatorView(this));
		Button done = new Button(this);
		done.setText(R.string.button_continue);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ConfigureActivity.this);
				alert.setTitle(R.string.title_select_view);
				// The list follows VIEW_LABELS order, so the picked position is also an index into
				// the parallel VIEW_IDS array.
				CharSequence[] items = new CharSequence[PITriggerWidget.VIEW_LABELS.length];
				for (int i = 0; i < PITriggerWidget.VIEW_LABELS.length; i++) {
					items[i] = getString(PITriggerWidget.VIEW_LABELS[i]); }
				alert.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list dialog closes before the yes/no label dialog opens; which is
						// copied to a final local so the nested listeners can use it.
						dialog.dismiss();
						final int view = which;
						AlertDialog.Builder alert = new AlertDialog.Builder(ConfigureActivity.this);
						alert.setTitle(R.string.title_show_label);
						alert.setMessage(R.string.message_show_label);
						alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishConfiguration(true, view); }});
						alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishConfiguration(false, view); }});
						// Cancelling either dialog finishes without calling setResult, so the
						// widget host gets no RESULT_OK.
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { finish(); }});
						alert.show(); }});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) { finish(); }});
				alert.show(); }});
		mParent.addView(done); }
	
	/**
	 * For example, picking the fourth list item and answering yes stores SELECTED_VIEW as
	 * VIEW_IDS[3], which is AGENDA (4), and SHOW_LABEL as true for this widget id.
	 */
	private void finishConfiguration(boolean showLabel, int view) {
		TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(this);
		prefs.setInt(TriggerWidgetPrefs.SELECTED_VIEW, mAppWidgetId, PITriggerWidget.VIEW_IDS[view]);
		prefs.setBoolean(TriggerWidgetPrefs.SHOW_LABEL, mAppWidgetId, showLabel);
		// The provider redraws the widgets of this stored list on the update broadcast below.
		ArrayList<Integer> allWidgetIds = prefs.getIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS);
		// The contains check keeps each widget id in the list at most once, so configuring a
		// widget again adds no duplicate.
		if (!allWidgetIds.contains(mAppWidgetId)) {
			allWidgetIds.add(mAppWidgetId);
			prefs.setIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS, allWidgetIds); }
		// The host needs RESULT_OK together with EXTRA_APPWIDGET_ID to accept the configured
		// widget.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
		// finish() does not end this method, so the update broadcast is still sent afterwards.
		Intent updateIntent = new Intent(PITriggerWidget.UPDATE_ACTION);
		sendBroadcast(updateIntent); }
	
	/**
	 * Saves the widget id so a recreated activity reads it from the bundle instead of the launch
	 * intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PITriggerWidget.KEY_APP_WIDGET_ID, mAppWidgetId); }

	
	// Amazon Appstore (Kiwi) lifecycle hooks
	@Override
	public void onActivityResult(int requestCode,int responseCode,android.content.Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, responseCode, data)) {
			super.onActivityResult(requestCode, responseCode, data); }}
	@Override
	public void onCreate(Bundle arg0) {
		// onCreateConfigureActivity already calls super.onCreate, so it is not called again here;
		// Kiwi is told only after the screen is built.
		onCreateConfigureActivity(arg0);
		Kiwi.onCreate(this, true); }
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins; the base builds one only when Kiwi returns null.
		Dialog returned = Kiwi.onCreateDialog(this, id);
		return (returned != null ? returned : super.onCreateDialog(id)); }
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog returned = Kiwi.onCreateDialog(this, id);
		return (returned != null ? returned : super.onCreateDialog(id, args)); }
	@Override
	public void onDestroy() {
		// The remaining hooks call the base method first and then pass the same lifecycle step to
		// Kiwi.
		super.onDestroy();
		Kiwi.onDestroy(this); }
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this); }
	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this); }
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this); }
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this); }

}
