/*
 * Actions on context rows of the app's own provider: opening the context editor by row id, and
 * deleting a context after confirmation with a timed undo. Both the delete and the undo trigger a
 * sync with the selection "account_type!=0" and then call onDelete, so the caller can refresh
 * after either one.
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
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionContext
{
  public static void edit(Activity activity, ContentValues context)
  {
    // The editor gets the row's "_id" as "rowId" under request code 110.
    Intent i = new Intent(activity, ContextEditorActivity.class);
    i.putExtra("rowId", context.getAsLong("_id"));
    activity.startActivityForResult(i, 110);
  }

  public static void delete(final View rootView,
      final ContentValues context, final Runnable onDelete)
  {
    final Context ctx = rootView.getContext();
    final String title = ctx.getString(R.string.title_delete_context);
    final String message = String.format(ctx.getString(R.string.message_confirm_context_delete_template), context.getAsString("context_title"));
    ActionUtils.actionConfirmation(ctx, "confirmDelete", title,
        message, new Runnable()
        {
          @Override
          public void run()
          {
            final ContentResolver cr = ctx.getContentResolver();
            Uri uri = PIContract.PIContexts.CONTENT_URI.buildUpon()
                .appendPath(context.getAsString("_id")).build();
            // Runs only after ActionUtils.actionConfirmation accepts; the title used in the
            // message comes from the "context_title" value.
            cr.delete(uri, null, null);
            Sync.triggerSync(ctx, "account_type!=0");
            if (onDelete != null)
              onDelete.run();
            
            final String message = ctx.getString(R.string.toast_context_deleted);
            // The toast offers an undo button for 3000 ms. Undo does not insert the row again; it
            // sets the same row's deleted column back to 0, syncs again, and calls onDelete once
            // more.
            PopupEngine.showToast(rootView, message, R.drawable.btn_undo, new Runnable()
            {
              @Override
              public void run()
              {
                ContentValues cv =
                    new ContentValues();
                cv.put("deleted", 0);
                cr.update(PIContract.PIContexts.CONTENT_URI.buildUpon()
                    .appendPath(context.getAsString("_id")).build(), cv, null, null);
                Sync.triggerSync(ctx, "account_type!=0");
                if (onDelete != null)
                  onDelete.run();
              }
            }, 3000L);

          }
        });
  }
}
