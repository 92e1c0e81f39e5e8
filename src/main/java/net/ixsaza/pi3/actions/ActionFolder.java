/*
 * Provides two folder actions: opening the editor for a folder row, and deleting one after the
 * user confirms. A delete removes the row through the content provider by its _id, starts a sync
 * limited to accounts whose type is non-zero, and runs the caller's callback. It then shows a
 * toast whose undo action restores the row, syncs again and reruns the same callback.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionFolder {
    public static void edit(Activity activity, ContentValues folder) {
        Intent i = new Intent(activity, FolderEditorActivity.class);
        // Only the folder's _id goes to the editor, under the key rowId.
        i.putExtra("rowId", folder.getAsLong("_id"));
        // 108 is the request code the calling activity gets back in onActivityResult.
        activity.startActivityForResult(i, 108);
    }

    public static void delete(final View rootView, final ContentValues folder, final Runnable onDelete) {
        final Context ctx = rootView.getContext();
        String title = ctx.getString(R.string.title_delete_folder);
        // The folder title fills the placeholder in the confirmation template.
        String message = String.format(ctx.getString(R.string.message_confirm_folder_delete_template), folder.getAsString("folder_title"));
        ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
            public void run() {
                final ContentResolver cr = ctx.getContentResolver();
                // The row URI is the folders content URI with the folder's _id appended as the
                // last path segment.
                cr.delete(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath( folder.getAsString("_id")).build(), null, null);
                Sync.triggerSync(ctx, "account_type!=0");
                // onDelete is optional and runs after both the delete and any undo, so a caller
                // can refresh either way.
                if (onDelete != null) onDelete.run();
                // Undo: clear the deleted flag on the folder row
                PopupEngine.showToast(rootView, ctx.getString(R.string.toast_folder_deleted), R.drawable.btn_undo, new Runnable() {
                    @Override
                    public void run() {
                        ContentValues cv = new ContentValues();
                        cv.put("deleted", 0);
                        cr.update(
                                PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(folder.getAsString("_id")).build(),
                                cv, null, null);
                        // The restore is synced with the same selection the delete used.
                        Sync.triggerSync(ctx, "account_type!=0");
                        if (onDelete != null) onDelete.run();
                    }
                }, 3000L);
            }
        });
    }
}
