/*
 * Edits an attachment list that arrives in the launching intent's extras under "list", with an
 * optional "cookie" string that is handed back unchanged. Cancel ends with RESULT_CANCELED, and
 * Done returns the current list and the cookie with RESULT_OK. The list lives in mAttachments and
 * is shared with AttachmentListAdapter, which reads and changes it directly. Across restarts the
 * list and cookie are carried under the same two keys. Lifecycle, dialog and result callbacks are
 * also passed to Kiwi, and the static formatAttachments builds a short text summary of an entity's
 * attachments.
 */
package net.ixsaza.pi3.controls.attachment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class AttachmentConfigureActivity extends ActionBarListActivity 
{
    /**
     * Contacts are listed by vCard name, one per line, followed by one counted line for images.
     * For two contacts and three images, that is two names and then the interval text for 3.
     * Returns null when there are no attachments, but an empty text when none are contacts or
     * images.
     */
    public static CharSequence formatAttachments(Context ctx, ParcelableEntity entity) 
    {
    	ArrayList<ContentValues> attachments = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
    	if(attachments.size() == 0) return null;
    	
    	SpannableStringBuilder text = new SpannableStringBuilder();
    	int image_count = 0;
    	
    	for(ContentValues v : attachments) {
    		String vcard = v.getAsString("virtualContactVCard");
    		if(TextUtils.isEmpty(vcard)) {
    			// Entries without a vCard must carry "type", since it is unboxed to int here.
    			int type = v.getAsInteger("type");
    			if(type == PIContract.PIAttachments.TYPE_IMAGE) image_count++;
    			continue;
    		}
    		
    		if(text.length() != 0) text.append("\n");
    		text.append(UtilsVCard.getName(vcard));
    	}

    	if(image_count != 0) {
    		if(text.length() != 0) text.append("\n");
    		text.append(UtilsDate.formatInterval(ctx, image_count, R.string.label_image, R.string.label_images));
    	}
    	
    	return text;
	}

    
    
	AttachmentListAdapter mAdapter;
	ArrayList<ContentValues> mAttachments;
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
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
				Intent ret = new Intent();
				Bundle bundle = new Bundle();
				// Returns the same list object the adapter has been editing, so its additions and
				// deletions are included.
				bundle.putParcelableArrayList("list", mAttachments);
				if(mCookie != null) bundle.putString("cookie", mCookie);
				ret.putExtras(bundle);
				setResult(RESULT_OK, ret);
				finish();
			}
		}));

		// After a restart, init runs in onRestoreInstanceState instead, from the saved bundle.
		if(savedInstanceState == null) {
			init(getIntent().getExtras());
			if(mAttachments.size() == 0) {
				//Nothing attached yet: ask for a first attachment once the list is ready
				mListView.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.addNewAttachment();
					}
				});
			}
		}

		Kiwi.onCreate(this, true);
	}
	
	/**
	 * Must run before the list is shown: the adapter reads mParent.mAttachments, so the bundle has
	 * to carry "list".
	 */
	private void init(Bundle bundle)
	{
		if(bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		mAttachments = bundle.getParcelableArrayList("list");
		mAdapter = new AttachmentListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// init goes before super so the adapter is in place when the view hierarchy state,
		// including the list's, is restored.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(mCookie != null) outState.putString("cookie", mCookie);
		outState.putParcelableArrayList("list", mAttachments);
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Kiwi gets the result first; results it does not consume go to the adapter, which handles
		// the contact, drawing and image request codes.
		if(Kiwi.onActivityResult(this, requestCode, resultCode, data)) return;
		mAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Dialogs that Kiwi does not create fall back to the default implementation.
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
