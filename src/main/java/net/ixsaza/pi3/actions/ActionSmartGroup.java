/*
 * Offers edit and delete actions for one smart group row held in ContentValues. Delete asks for
 * confirmation, then deletes the row's URI, triggers a sync and calls onDelete. It then shows a
 * toast whose undo button writes deleted=0 to the same URI, syncs again and calls onDelete once
 * more.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionSmartGroup
{
	public static void edit(final Activity activity,

				final ContentValues smartGroup)
	{
		Intent editTagIntent = new Intent(activity, SmartGroupEditorActivity.class);
		// Only the row's _id goes to the editor, under the "rowId" extra.
		editTagIntent.putExtra("rowId", smartGroup.getAsLong("_id"));

		// Request code 117 lets the activity's onActivityResult tell this editor's result apart
		// from others.
		activity.startActivityForResult(editTagIntent, 117);
	}

	public static void delete(final View rootView,
				final ContentValues smartGroup,
				final Runnable onDelete)
	{
		final Context ctx = rootView.getContext();

		String title = ctx.getString(R.string.title_delete_smart_group);
		// The row's "title" value fills the template's placeholder.
		String text = String.format(ctx.getString(R.string.message_confirm_smart_group_delete_template), smartGroup.getAsString("title"));

		ActionUtils.actionConfirmation(ctx, "confirmDelete", title, text, new Runnable()
		{
			@Override
			public void run()
			{
				final ContentResolver cr = ctx.getContentResolver();

				// The item URI is the smart groups content URI with the _id string appended; undo
				// rebuilds the same URI.
				Uri smartGroupUri = PIContract.PISmartGroups.CONTENT_URI
					.buildUpon()
					.appendPath(smartGroup.getAsString("_id"))
					.build();

				cr.delete(smartGroupUri, null, null);

				Sync.triggerSync(ctx, "account_type=1");

				// onDelete is optional and also runs after an undo, so the caller can refresh in
				// both cases.
				if (onDelete != null)
				{
					onDelete.run();
				}

				PopupEngine.showToast(rootView,
					ctx.getString(R.string.toast_smart_group_deleted),
					R.drawable.btn_undo, new Runnable()
				{
					@Override
					public void run()
					{
						ContentValues cv = new ContentValues();
						cv.put("deleted", 0);

						Uri tagUri = PIContract.PISmartGroups.CONTENT_URI
								.buildUpon()
								.appendPath(smartGroup.getAsString("_id"))
								.build();

						cr.update(tagUri, cv, null, null);
						Sync.triggerSync(ctx, "account_type=1");

						if (onDelete != null)
						{
							onDelete.run();
						}
					}
				}, 3000L);
			}
		});
	}
}
