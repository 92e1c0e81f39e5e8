/*
 * Draws trigger widgets: each one shows its stored view's icon and, if chosen, its label, and a
 * tap opens MainActivity with that view's URI. onUpdate adds new widget ids to the stored list.
 * onReceive redraws every stored id after any broadcast, including UPDATE_ACTION from the
 * configure screen.
 */
package net.ixsaza.pi3.widget.trigger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;

public class TriggerWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
		ArrayList<Integer> allWidgetIds = prefs.getIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS);
		// The stored list is rewritten only when at least one incoming id was missing from it.
		boolean changes = false;
		for (int allWidgetId : appWidgetIds) {
			if (!allWidgetIds.contains(allWidgetId)) {
				changes = true;
				allWidgetIds.add(allWidgetId); }}
		if (changes) prefs.setIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS, allWidgetIds);
		performUpdate(context, appWidgetManager, appWidgetIds); }

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base sends standard widget broadcasts on to onUpdate and the other callbacks; the
		// redraw below then runs for every broadcast, whatever its action.
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		performUpdate(context, appWidgetManager, TriggerWidgetPrefs.getInstance(context).getIntArray(PITriggerWidget.KEY_ALL_WIDGET_IDS)); }

	private void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (final int appWidgetId : appWidgetIds) {
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.trigger_widget);
			TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
			final int id = prefs.getInt(TriggerWidgetPrefs.SELECTED_VIEW, appWidgetId);
			// Only widgets whose stored view id is positive are drawn; every id in VIEW_IDS is
			// positive.
			if (id > 0) {
				views.setOnClickPendingIntent(R.id.widget_layout, getPendingIntent(context, id));
				views.setImageViewResource(R.id.widget_imageview, getImageForId(id));
				views.setViewVisibility(R.id.widget_textview, prefs.getBoolean(TriggerWidgetPrefs.SHOW_LABEL, appWidgetId) ? View.VISIBLE : View.GONE);
				views.setTextViewText(R.id.widget_textview, getTextForId(context, id));
				appWidgetManager.updateAppWidget(appWidgetId, views); }}}
	
	/**
	 * Linear search for the position of id in VIEW_IDS; for example, 21 (NEW_TASK) gives 9. An id
	 * that is not in the array falls back to 0, the day entry.
	 */
	private int getIdIndex(int id) {
		for (int i = 0; i < PITriggerWidget.VIEW_IDS.length; i++) {
			if (PITriggerWidget.VIEW_IDS[i] == id) return i; }
		return 0; }
	
	private int getImageForId(int id) {
		return PITriggerWidget.VIEW_ICONS[getIdIndex(id)]; }
	
	private String getTextForId(Context ctx, int id) {
		return ctx.getString(PITriggerWidget.VIEW_LABELS[getIdIndex(id)]); }
	
	private PendingIntent getPendingIntent(Context context, int id) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of starting another;
		// the data URI tells it which view to open.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setData(PITriggerWidget.VIEW_URIS[getIdIndex(id)]);
		// Request code and flags are both 0. Pending intents that differ in data are distinct, so
		// widgets for different views get separate ones, while widgets for the same view share
		// one.
		return PendingIntent.getActivity(context, 0, intent, 0); }
}
