/*
 * Edits the parts of a person's name in a form and hands the result back to the caller instead of
 * writing it anywhere. The model arrives as the "model" Parcelable extra and leaves through
 * setOkResult in the RESULT_OK intent. doSave does nothing, and verify accepts any input. An
 * optional "cookie" string from the launching intent is returned unchanged with the result and
 * kept across recreation through onSaveInstanceState.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ContactNameEditorActivity extends BaseEditorActivity {
    
    // #) ADAPTER CLASS ----------------------------------------------------------------------------
    
    class ContactNameEditorAdapter extends BaseEditorAdapter {
        /**
         * Five text rows, each capitalizing words, bound in display order to data4 (prefix), data2
         * (given name), data5 (middle name), data3 (family name) and data6 (suffix).
         */
        public ContactNameEditorAdapter(ParcelableEntity model) {
            super(ContactNameEditorActivity.this, model);
            
            mFields.add(new FieldInfo(
            		getString(R.string.label_prefix), 
                    "data4", 0)
                    .setCustomInitializer(new LabelEditTextInitializer().
            		setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));

            mFields.add(new FieldInfo(
            		getString(R.string.label_given_name), 
                    "data2", 0)
                    .setCustomInitializer(new LabelEditTextInitializer().
            		setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));

            mFields.add(new FieldInfo(
            		getString(R.string.label_middle_name), 
                    "data5", 0)
                    .setCustomInitializer(new LabelEditTextInitializer().
            		setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));

            mFields.add(new FieldInfo(
            		getString(R.string.label_family_name), 
                    "data3", 0)
                    .setCustomInitializer(new LabelEditTextInitializer().
            		setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));

            mFields.add(new FieldInfo(
            		getString(R.string.label_suffix), 
                    "data6", 0)
                    .setCustomInitializer(new LabelEditTextInitializer().
            		setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));

        }
    }

    
    // #) MEMBER VARIABLES -------------------------------------------------------------------------
    
    String mCookie;
    ScrollView mScroller;
    LinearLayout mParent;

    
    // #) INITIALIZATION ---------------------------------------------------------------------------
    
    @Override
    protected void initAdapter(ParcelableEntity model) {
        mAdapter = new ContactNameEditorAdapter(model);
        initViews();
    }

    
    @Override
    protected int verify(ParcelableEntity model) {
        // Always 0, so no input blocks saving.
        return 0;
    }

    
    // #) EDITOR LOGIC -----------------------------------------------------------------------------
    
    @Override
    protected void setOkResult(ParcelableEntity model) {
        // The edited model goes back under "model", and the caller's own cookie goes back under
        // "cookie" only when one was received.
        Intent intent = new Intent();

        if (mCookie != null) {
            intent.putExtra("cookie", mCookie);
        }
        
        intent.putExtra("model", model);
        setResult(RESULT_OK, intent);
    }

    
    @Override
    protected void doSave(ParcelableEntity model) {
        // nothing to save here; the model is handed back in the result.
    }

    
    // #) LIFECYCLE HANDLERS -----------------------------------------------------------------------
    
    private void onCreateContactNameEditorActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemePrefs.getInstance(this);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            
            // On first creation the cookie and model are read from the intent. On recreation the
            // cookie comes from the saved state instead, and no model is loaded here.
            if (intent.hasExtra("cookie")) {
                mCookie = intent.getStringExtra("cookie");
            }

            // An absent extra gives null, which is passed on to initAdapter as is.
            ParcelableEntity model = 
            		(ParcelableEntity)intent.getParcelableExtra("model");

            // build the UI for editing.
            initAdapter(model);
            // copy the initial model out for later comparision.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        } else {
            if (savedInstanceState.containsKey("cookie")) {
                mCookie = savedInstanceState.getString("cookie");
            }
        }

        mActionBar.hideMenu();
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-null cookie is stored, which matches the containsKey check in onCreate.
        if (mCookie != null) {
            outState.putString("cookie", mCookie);
        }

        super.onSaveInstanceState(outState);
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kiwi.onCreate runs after the editor setup. The remaining lifecycle callbacks forward to
		// Kiwi in the same way.
		onCreateContactNameEditorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// A plain BasicMenuListener is enough here, since onCreate hides this editor's menu.
		return new PopupEngine.BasicMenuListener();
	}	
	
	
	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}
		

	@Override
	public void onPause() {
 		super.onPause();
		Kiwi.onPause(this);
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
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Kiwi gets the result first; the base class only sees it when Kiwi returns false.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, intent)) return;
		super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins. A null return falls back to the base class.
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id);
	}
	
	
	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		// The Bundle is not passed to Kiwi, only to the base fallback.
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id, bundle);
	}

}
