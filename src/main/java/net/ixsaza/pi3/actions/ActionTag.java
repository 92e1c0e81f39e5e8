/*
 * Offers edit and delete actions for one tag row held in ContentValues. Delete asks for
 * confirmation, then deletes the tag's URI, triggers a sync and calls onDelete. It then shows a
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
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionTag
{
	public static void edit(final Activity activity, final ContentValues tag)
	{
		Intent editTagIntent = new Intent(activity, TagEditorActivity.class);
		editTagIntent.putExtra("rowId", tag.getAsLong("_id"));

		// Request code 105 lets onActivityResult tell the tag editor's result apart from the smart
		// group editor's 117.
		activity.startActivityForResult(editTagIntent, 105);
	}

	public static void delete(final View rootView,
							final ContentValues tag, final Runnable onDelete)
	{
		final Context ctx = rootView.getContext();

		String title = ctx.getString(R.string.title_delete_tag);
		// Tags take their display name from "tag_title", not "title" as smart groups do.
		String text = String.format(ctx.getString(R.string.message_confirm_tag_delete_template), tag.getAsString("tag_title"));

		ActionUtils.actionConfirmation(ctx, "confirmDelete", title, text, new Runnable()
		{
			@Override
			public void run()
			{
				final ContentResolver cr = ctx.getContentResolver();

				Uri tagUri = PIContract.PITags.CONTENT_URI
						.buildUpon()
						.appendPath(tag.getAsString("_id"))
						.build();

				cr.delete(tagUri, null, null);

				// This sync selection is "account_type!=0", where smart group changes use
				// "account_type=1"; undo passes the same selection.
				Sync.triggerSync(ctx, "account_type!=0");

				if (onDelete != null)
				{
					onDelete.run();
				}

				PopupEngine.showToast(rootView,
					ctx.getString(R.string.toast_tag_deleted),
					R.drawable.btn_undo,
					new Runnable()
					{
						@Override
						public void run()
						{
							ContentValues cv = new ContentValues();
							cv.put("deleted", 0);

							Uri tagUri = PIContract.PITags.CONTENT_URI
									.buildUpon()
									.appendPath(tag.getAsString("_id"))
									.build();

							cr.update(tagUri, cv, null, null);
							Sync.triggerSync(ctx, "account_type!=0");

							// onDelete runs both after the delete and after an undo, so a null
							// check guards each call.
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
