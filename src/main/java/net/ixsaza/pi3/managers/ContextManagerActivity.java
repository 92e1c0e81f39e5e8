/*
 * Shows the contexts from the PIContract provider, sorted by title without regard to case, with an
 * icon for the account type. Each row offers edit and delete through ActionContext. The action bar
 * offers a new-context entry that opens ContextEditorActivity with request 108. Setup runs in
 * restoreFromBundle, fed either by the launch extras on first creation or by the saved state on
 * re-creation. Any OK result reloads the list.
 */
package net.ixsaza.pi3.managers;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ContextManagerActivity extends ActionBarListActivity {

	/**
	 * Key for the mode in both the launch extras and the saved state. MODE_MANAGE is the only mode
	 * with its own branch.
	 */
	private static final String BUNDLE_MODE = "mode";
	
	public static final int MODE_MANAGE = 0;

	int mMode;
	
	ContextListAdapter mAdapter;	
	
	Drawable mMenuDrawable;	
	
    /**
     * Only these columns are read into each entity; setContext uses account_type, context_icon and
     * context_title.
     */
    public static final String[] PROJECTION_FOLDER = {
    	"_id", 	
    	"context_title", 
    	"account_type",
    	"context_icon"
    };

    
    protected PopupEngine.MenuListener prepareMenuListener() {
    	return new PopupEngine.BasicMenuListener() {
    		@Override
    		public void itemSelected(int id) {
    			
    			Intent i;
    			
    			switch(id){
    			// 6000 is paired with menu_new_context in setMenu. The result comes back through
    			// onActivityResult, where any OK result reloads the list.
    			case 6000:
    				i = new Intent(ContextManagerActivity.this, ContextEditorActivity.class);
    				startActivityForResult(i, 108);
    				break;
    			}
     			
    		}
     	};
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	onCreateContextManagerActivity(savedInstanceState);
        Kiwi.onCreate(this, true);
    }
    
    private void onCreateContextManagerActivity(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

    	// With saved state, onRestoreInstanceState calls restoreFromBundle instead, so the action
    	// bar and adapter are built once on either path.
    	if (savedInstanceState == null) restoreFromBundle(getIntent().getExtras());
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The mode is saved so the restore path rebuilds the same screen.
		outState.putInt(BUNDLE_MODE, mMode);
		super.onSaveInstanceState(outState);
	}

	private void restoreFromBundle(Bundle bundle) {
		// Bundle.getInt returns 0 when the key is missing, which is MODE_MANAGE.
		mMode = bundle.getInt(BUNDLE_MODE);
		
		mActionBar.setCompactMode(true);
		
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}					
		});
		
		// Only MODE_MANAGE adds a title; any other mode leaves the bar without one.
		switch (mMode) {
		case MODE_MANAGE:
			mActionBar.addTitleButton(R.string.title_context_manager);
			break;
		}

		mActionBar.setMenu(
				new int[] { R.string.menu_new_context },
				new int[] { 6000 }
		);
		
		int pad = mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(pad * 3, 0, pad * 3, 0);

		mAdapter = new ContextListAdapter();
    	mListView.setAdapter(mAdapter);
    	// Tapping a row does the same as the row's edit command, 7004.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				ParcelableEntity model = (ParcelableEntity)mAdapter.getItem(position);
				ActionContext.edit(
						ContextManagerActivity.this, 
						model.getEntityValues()
				);
			}
    	});
	}   
    
	/**
	 * An OK result from any request re-queries the provider, so new or edited contexts appear.
	 */
	private void onActivityResultContextManagerActivity(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			mAdapter.updateList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
        	onActivityResultContextManagerActivity(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog result = Kiwi.onCreateDialog(this, id);
    	return result != null ? result : super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
    	Dialog result = Kiwi.onCreateDialog(this, id);
    	return result != null ? result : super.onCreateDialog(id, args);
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
    
    private class ContextListAdapter extends BaseAdapter {
    	
    	ArrayList<ParcelableEntity> mContexts;
    	
    	public ContextListAdapter() {
    		updateList();
    	}

    	public void updateList() {

    		ContentResolver cr = getContentResolver();

    		// COLLATE NOCASE sorts the titles without regard to case, so "home" and "Home" sort
    		// together.
    		Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI, 
    				PROJECTION_FOLDER, 
    				null, 
    				null, 
    				"context_title COLLATE NOCASE"
    		);

    		ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();    			
    		// A null cursor leaves the list empty, so getCount returns 0 and nothing is shown.
    		if (c != null) {
    			ParcelableEntityIterator i = PIContract.PIContextEntity.newEntityIterator(c);
    			while (i.hasNext()) {
    				ParcelableEntity entity = i.next();
    				folders.add(entity);
    			}
    			i.close();
    		}
    		mContexts = folders;
    		notifyDataSetChanged();
    	}
    	
		public int getCount() { return mContexts.size(); }
		public Object getItem(int position) { return mContexts.get(position); }
		public long getItemId(int position) { return position; }
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ContextView view;
			if (convertView == null) view = new ContextView(ContextManagerActivity.this);
			else view = (ContextView)convertView;
			
			view.setContext((ParcelableEntity) getItem(position));
            return view;
		}
		
    }

    private class ContextView extends IconMenuListItem {
    	
    	Drawable mDrawablePio;
    	/**
    	 * Both icons are built once per row view and reused on each bind, padded to 32 scaled
    	 * units.
    	 */
    	Drawable mDrawableTdld;
    	
		ParcelableEntity mContext;
    	
		public ContextView(Context ctx) {
			super(ctx, mMenuDrawable, mContentView);			
			
	    	int size = Utils.scale(ctx, 32.0f);
	    	
	    	mDrawablePio = new PaddedDrawable(ctx.getResources().getDrawable(R.drawable.icon_pi_online), size);
	    	mDrawableTdld = new PaddedDrawable(ctx.getResources().getDrawable(R.drawable.icon_toodledo), size);

	    	// A focusable child inside a list row keeps the list from getting item clicks, so the
	    	// menu button is made non-focusable to keep the row click working.
	    	mMenu.setFocusable(false);
		}

		@Override
		public int[] getMenuLabels() {	
			return new int[] { R.string.menu_edit, R.string.menu_delete };
		}
		
		@Override
		public int[] getMenuCommands() { return new int[] { 7004, 7005 }; }
		
		@Override
		public PopupEngine.MenuListener getMenuListener() {
       		return new PopupEngine.BasicMenuListener() {
	    		@Override
				public void itemSelected(int id) {						
					switch(id) {

					case 7004:
						ActionContext.edit(
								ContextManagerActivity.this, 
								mContext.getEntityValues()
						);
						break;

					// Delete gets a callback that reloads the list, so the row disappears once
					// ActionContext.delete runs it.
					case 7005:
						ActionContext.delete(
								mContentView,
								mContext.getEntityValues(), 
								new Runnable() {
									public void run() {
										mAdapter.updateList();
									}
								}
						);
						break;
					}	
				}				    		
    		};
		}
		
		public void setContext(ParcelableEntity context) {
		
			ContentValues cv = context.getEntityValues();
			
			// account type 1 is PI online, 2 is Toodledo
			switch(cv.getAsInteger("account_type")) {
			case 1: 
				mIcon.setImageDrawable(mDrawablePio); 
				break;
			case 2: 
				mIcon.setImageDrawable(mDrawableTdld); 
				break;
			default:
				mIcon.setImageDrawable(null);
				break;
			}

			// mBuilder is reused across binds, so its text and spans are cleared before the new
			// label is built.
			mBuilder.clear();
			mBuilder.clearSpans();
			
			// The label is the context's icon, converted by emojiToString, followed straight after
			// by the title.
			mBuilder.append(UtilsText.emojiToString(cv.getAsString("context_icon")));
			mBuilder.append(cv.getAsString("context_title"));
			
			mName.setText(mBuilder);
			
			// The menu listener reads mContext when an item is chosen, so edit and delete act on
			// the context last bound to this row.
			mContext = context;
		}
		
		
    }

}
