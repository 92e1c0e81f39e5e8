/*
 * Shows one task, event, note or contact full-screen, rebuilding the preview whenever the
 * underlying data changes. The item is named by a model class name under "type" and an id under
 * "rowId", read from the launch extras on first creation or from saved state after recreation;
 * saveToBundle writes the same two keys back. While resumed, content observers on calendar and
 * contact URIs and a receiver for the app's data-changed action all lead to dataChanged.
 * dataChanged tears down the action bar and container and reruns restoreFromBundle, so the model
 * is reloaded from storage. The overrides at the end run this class's own lifecycle code first and
 * then the matching Kiwi call.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class ItemPreviewActivity extends ActionBarFrameActivity {
	ItemPreviewContainer mPreview;
	/**
	 * Shown model. It stays null if restoreFromBundle could not load one, and dataChanged then
	 * does nothing.
	 */
	BaseModel mModel;

    /**
     * What value marks the pending debounced reload in mBroadcastHandler, so observer bursts can
     * be collapsed into one message.
     */
    public static final int UPDATE_BROADCAST_MSG	= 1;
    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, so
     * dataChanged runs on the UI thread.
     */
    private final Handler mBroadcastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_BROADCAST_MSG:
					dataChanged();
					break;
			}
		}
	};
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		// Returning true makes changes written by this app's own process trigger a refresh as
		// well.
		@Override public boolean deliverSelfNotifications() {
	        return true;
	    }
		@Override public void onChange(boolean selfChange) {
			// Any pending reload is dropped before a new one is queued, so a burst becomes one
			// reload. Example: changes at 0, 100 and 200 ms give a single dataChanged at about 550
			// ms.
			if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
				mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
			}
	        Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
	        mBroadcastHandler.sendMessageDelayed(msg, 350);
	    }
	};
	/**
	 * Unlike the observer, the broadcast reloads at once with no 350 ms delay.
	 */
	BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dataChanged();
		}
	};
	
	// Activity cycle
    private void onCreateItemPreviewActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation onRestoreInstanceState supplies the saved
        // bundle instead, so the views are built once.
        if (savedInstanceState == null) {
        	restoreFromBundle(getIntent().getExtras());
        }
    }
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		saveToBundle(outState);
		super.onSaveInstanceState(outState);
	}
	/**
	 * The bundle and its "type" string must be non-null. Task, note and contact ids are parsed as
	 * long, so a non-numeric id throws NumberFormatException; event instances take the id string
	 * as is. Each call adds its buttons to the action bar and a new preview to the container,
	 * which is why dataChanged clears both first.
	 */
	private void restoreFromBundle(Bundle bundle) {
		String type = bundle.getString("type");
		String id = bundle.getString("rowId");
		
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		// Matching on full class names pairs with saveToBundle, which stores getClass().getName(),
		// so a save and restore cycle picks the same branch.
		if (type.equals(ModelTask.class.getName())) {
			mModel = ModelTask.loadTask(this, Long.parseLong(id));
			mActionBar.addTitleButton(R.string.title_task_view);
		} else if (type.equals(ModelInstance.class.getName())) {
			mModel = ModelInstance.getInstanceById(this, id);
			mActionBar.addTitleButton(R.string.title_event_view);
		} else if (type.equals(ModelNote.class.getName())) {
			mModel = ModelNote.loadNote(this, Long.parseLong(id));
			mActionBar.addTitleButton(R.string.title_note_view);
		} else if (type.equals(ModelContact.class.getName())) {
			mModel = ModelContact.loadContact(this, Long.parseLong(id));
			mActionBar.addTitleButton(R.string.title_contact_view);
		}
		// Reached for an unknown type or when the loader yields no model.
		if (mModel == null) {
			finish();
		}
		mPreview = new ItemPreviewContainer(this, mModel);
		mContainer.addView(mPreview);
		mActionBar.hideMenu();
	}
	private void saveToBundle(Bundle bundle) {
		// With no model nothing is written, so the bundle lacks both keys.
		if (mModel != null) {
			bundle.putString("type", mModel.getClass().getName());
			bundle.putString("rowId", mModel.getUniqueId());
		}
	}
	private void onResumeItemPreviewActivity() {
		super.onResume();
		
        ContentResolver cr = getContentResolver();
        // Passing true for the descendants flag also reports changes to any URI below these roots.
        cr.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
        cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
		
		this.registerReceiver(mPIDataChangeReceiver, new IntentFilter("net.ixsaza.pi3.provider.ACTION_DATA_CHANGED"));
	}
    private void onPauseItemPreviewActivity() {
        super.onPause();
        
        // Each unregister has its own try, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. A failure in the first
        // must not skip the second.
        ContentResolver cr = getContentResolver();
        try {
        	cr.unregisterContentObserver(mObserver);
        } catch (Exception e) {
        	Log.e("PIA3", "", e);
        }
        
        try {
        	this.unregisterReceiver(mPIDataChangeReceiver);
        } catch (Exception e) {
        	Log.e("PIA3", "", e);
        }
    }
	@Override protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}
	private void onActivityResultItemPreviewActivity(int requestCode, int resultCode, Intent data) {
		boolean processed = false;
        // Edit results are tried only on RESULT_OK; anything not handled there goes to the
        // superclass.
        if (resultCode == RESULT_OK) {
        	// Try edit results.
        	processed = ActionUtils.processEdits(this, data, requestCode, resultCode);
        }
        if (!processed) {
	        super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	private void dataChanged() {
		if (mModel == null) {
			return;
		}
		Bundle bundle = new Bundle();
		// Type and id are captured before clearing, since restoreFromBundle needs them to reload a
		// fresh copy of the same item into mModel.
		saveToBundle(bundle);
		mActionBar.clear();
		mContainer.removeAllViews();
		restoreFromBundle(bundle);
	}
	
	/*
	 * Kiwi lifecycle management code below.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the first chance at every result; only results it does not claim reach the
		// activity's own handling.
		boolean processed = Kiwi.onActivityResult(this, requestCode, resultCode, data);
        if (!processed) {
        	onActivityResultItemPreviewActivity(requestCode, resultCode, data);
        }
        return;
	}
	/**
	 * onCreateItemPreviewActivity itself calls super.onCreate, so Kiwi.onCreate runs after the
	 * activity is set up.
	 */
	@Override public void onCreate(Bundle bundle) { onCreateItemPreviewActivity(bundle); Kiwi.onCreate(this, true); }
	@Override public Dialog onCreateDialog(int i) {
		// Kiwi may supply a dialog for this id; a null return falls back to the default dialog
		// creation.
		Dialog dlg = Kiwi.onCreateDialog(this, i);
		return (dlg != null ? dlg : super.onCreateDialog(i));
	}
	@Override public Dialog onCreateDialog(int i, Bundle args) {
		// The Bundle form passes only the id to Kiwi; args reach the superclass alone.
		Dialog dlg = Kiwi.onCreateDialog(this, i);
		return (dlg != null ? dlg : super.onCreateDialog(i, args));
	}
	@Override public void onDestroy() { super.onDestroy(); Kiwi.onDestroy(this); }
	/**
	 * The private pause and resume methods call super themselves, so observers are unregistered
	 * before Kiwi.onPause and registered before Kiwi.onResume.
	 */
	@Override public void onPause() { onPauseItemPreviewActivity(); Kiwi.onPause(this); }
	@Override public void onResume() { onResumeItemPreviewActivity(); Kiwi.onResume(this); }
	@Override public void onStart() { super.onStart(); Kiwi.onStart(this); }
	@Override public void onStop() { super.onStop(); Kiwi.onStop(this); }
}
