/*
 * Lets the user choose Evernote notebooks to sync and stores them as a new sync account.
 * createAccount chains two asynchronous Evernote calls: listNotebooks fills a multi-select dialog,
 * and Save calls getUser. Then it inserts a note calendar row, adds a SyncAccount holding the
 * token and notebook JSON, and posts onCreate through a Handler made on the calling thread. A
 * final yes/no prompt can switch tag syncing on and update the account. The static progress fields
 * are shared by every call, so only the most recently shown dialog is tracked and dismissed.
 */
package net.ixsaza.pi3.sync.ui.evernote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvernoteAuth {
	
	protected static ProgressDialog mCurrentDialog = null;
	protected static ProgressDialog mProgressDialog = null;
	
	public static void createAccount(final Context ctx, final Runnable onCreate) {

		final EvernoteSession session = PI.getEvernoteSession(ctx);
		// The session's token is captured now and later saved as the account's password.
		final String authToken = session.getAuthToken();
		final Handler handler = new Handler();

		try {
			showProgress(ctx, R.string.label_receiving_notebooks);
			session.getClientFactory().createNoteStoreClient().listNotebooks(new OnClientCallback<List<Notebook>>() {
				@Override
				public void onSuccess(final List<Notebook> data) {
					hideProgress();
					// Sorts case-insensitively so the list and every index used below refer to the
					// same order; for example "work", "Inbox" and "archive" become "archive",
					// "Inbox" and "work".
					Collections.sort(data, new Comparator<Notebook>(){
						public int compare(Notebook o1, Notebook o2) {
							return o1.getName().compareToIgnoreCase(o2.getName());
						}});
					
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
					alert.setInverseBackgroundForced(true);
					alert.setTitle(R.string.label_notebooks);
					
					int length = data.size();
					
					// Holds indices into the sorted list, not notebook ids; every notebook starts
					// selected.
					final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
					
					if (length == 0) {
						alert.setMessage(R.string.message_no_notebooks);
						alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					} else {
						int size = Utils.scale(ctx, 40);
						Drawable icon = new PaddedDrawable(Utils.getColoredIcon(ctx, R.drawable.icon_folder, ThemePrefs.COLOR_TEXT), size);
						// Stays -1 when no notebook reports being the default, and then no
						// defaultNotebook key is written.
						int defaultNb = -1;
						CharSequence[] strResults = new CharSequence[length];
						Drawable[] imgResults = new Drawable[length];
						Long[] checkedResults = new Long[length];
						for (int i = 0; i < data.size(); i++) {
							Notebook notebook = data.get(i);
							checkedResults[i] = Long.valueOf(i);
							strResults[i] = notebook.getName();
							imgResults[i] = icon;
							if (notebook.isDefaultNotebook()) {
								defaultNb = i;
							}
							selectedItems.add(i);
						}
						final int finalDefault = defaultNb;
						final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, strResults, imgResults);
						adapter.setSelectedItems(selectedItems);
						alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	// the default notebook always stays selected
						    	if (which == finalDefault) {
						    		return;
						    	}
						    	if (selectedItems.contains(which)) {
						    		// The Object cast makes this remove the matching value;
						    		// without it, remove(int) would drop whatever sits at position
						    		// which.
						    		selectedItems.remove((Object)Integer.valueOf(which));
						    	} else {
						    		selectedItems.add(which);
						    	}
						    	// Redrawing lets the adapter show the new selection state from the
						    	// shared list.
						    	adapter.notifyDataSetChanged();
						    }
						});
						alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
					        	// Saving with nothing selected shows a notice and keeps going no
					        	// further.
					        	if (selectedItems.size() == 0)	{
					    			Utils.showOkDialog(ctx, R.string.label_notebooks, R.string.message_select_notebook);
					    			return;
					        	}
					        	dialog.dismiss();
							    
								final JSONObject notebooksToSync = new JSONObject();
								JSONArray array = new JSONArray();
								// The GUID array follows the order of the selection list, so
								// re-selected notebooks come last.
								for (Integer index : selectedItems) {
									array.put(data.get(index).getGuid());
								}
					        	try {
									notebooksToSync.put("notebooks", array);
									if (finalDefault != -1) {
										notebooksToSync.put("defaultNotebook", data.get(finalDefault).getGuid());
									}
					        		showProgress(ctx, R.string.label_receiving_user_info);
									session.getClientFactory().createUserStoreClient().getUser(new OnClientCallback<User>(){
										 @Override
										 public void onSuccess(final User user) {
											 hideProgress();
												int colorBg = 0xFF7AC142;
												ContentResolver cr = ctx.getContentResolver();
												ContentValues cv = new ContentValues();
												cv.put("calendar_displayName", ctx.getString(R.string.label_evernote));
												cv.put("calendar_color", colorBg);
												cv.put("owner_account", user.getUsername());
												// A random UUID gives each new Evernote calendar row
												// its own sync id.
												cv.put("_sync_id", UUID.randomUUID().toString());
												cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_NOTE);
												cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_EVERNOTE);
												Uri uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
												Assert.assertNotNull(uri);
												// The new calendar's id is parsed from the last
												// segment of the returned URI and linked to the
												// account.
												long calId = Long.parseLong(uri.getLastPathSegment());
												final SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_EVERNOTE, 0, calId); 
												account.mUsername = user.getUsername();
												// A null or empty Evernote user name is stored as an
												// empty string.
												if (TextUtils.isEmpty(account.mUsername)) {
													account.mUsername = "";
												}
												account.mColor = colorBg;
												account.mPassword = authToken;
												// The account keeps the same JSON object, so later
												// puts such as syncTags change the stored extra
												// parameters directly.
												account.mExtraParams = notebooksToSync;
												try {
													account.mExtraParams.put("syncTags", false);
												} catch (JSONException ex) {
													ex.printStackTrace();
												}
												SyncPrefs sp = SyncPrefs.getInstance(ctx);
												sp.addAccount(account);
												// onCreate is posted to the Handler built in
												// createAccount, so it runs on that thread once the
												// account has been added.
												handler.post(onCreate);
												Utils.showYesNoDialog(ctx, R.string.title_evernote_sync, R.string.message_evernote_sync_tags, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															// Only the listener given to the yes/no dialog
															// switches tag syncing on; the account was already
															// saved with syncTags false, so this updates it.
															account.mExtraParams.put("syncTags", true);
														} catch (JSONException ex) {
															ex.printStackTrace();
														}
														SyncPrefs.getInstance(ctx).updateAccount(account);
													}
												});
										 }
										 public void onException(Exception exception) {
											 hideProgress();
		 									Log.e("PIA3", exception.toString());
		 									showError(ctx, R.string.title_evernote_sync, exception);
		 								 }
									});
								} catch (Exception ex) {
									hideProgress();
									Log.e("PIA3", ex.toString());
								}
							}
						});
					}
					
					alert.show();
				}
				
				public void onException(Exception exception) {
					hideProgress();
					Log.e("PIA3", exception.toString());
					showError(ctx, R.string.label_notebooks, exception);
				}
			});
		} catch (Exception ex) {
			hideProgress();
			Log.e("PIA3", ex.toString());
		}
	}
	protected static void showProgress(Context ctx, int strResId) {
		try {
			ProgressDialog dlg = new ProgressDialog(ctx);
			dlg.setMessage(ctx.getText(strResId));
			dlg.setIndeterminate(true);
			// These progress dialogs cannot be cancelled by the user; they close only through
			// hideProgress.
			dlg.setCancelable(false);
			mProgressDialog = dlg;
			mProgressDialog.show();
			mCurrentDialog = mProgressDialog;
		} catch (Exception ex) { }
	}
	protected static void hideProgress() {
		// Both references are cleared, and dismiss errors are ignored, so repeated calls are
		// harmless.
		mProgressDialog = null;
		try {
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		} catch (Exception ex) { }
	}
	private static void showError(Context ctx, int titleResId, Exception exception) {
		try {
			// The dialog shows the exception's toString text; any failure while building or
			// showing it is ignored.
			new AlertDialog.Builder(ctx).setTitle(titleResId).setMessage(exception.toString())
				.setPositiveButton(R.string.button_ok, null).show();
		} catch (Exception ex) { }
	}
}
