/*
 * ScrollView listing the fields of one model as stacked rows. The rows come from a preview adapter
 * chosen by the model's class. setModel picks the adapter, rebuilds every row and lets the adapter
 * refill the toolbar, so setToolbar must be called before any model change.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;

public class ItemPreviewList extends ScrollView {
	LinearLayout mLayout;
	Activity mParent;
	BaseModel mModel;
	BasePreviewAdapter mAdapter;
	BiDirToolbar mToolbar;
	
	public void setToolbar(BiDirToolbar toolbar) { mToolbar = toolbar; }
	
	public ItemPreviewList(Activity parent) {
		super(parent);
		mParent = parent;
		mLayout = new LinearLayout(parent);

		int backColor = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_BG_MAIN);
		mLayout.setFadingEdgeLength(0);
		mLayout.setBackgroundColor(backColor);
		mLayout.setOrientation(LinearLayout.VERTICAL);

		setBackgroundColor(backColor);
		addView(mLayout);
	}
	
	public void setModel(BaseModel model) {
		// Only a different object triggers a rebuild; passing the same reference, or null again,
		// leaves rows and toolbar untouched.
		if (mModel != model) {
			mModel = model;
			if (mModel instanceof ModelInstance) {
				mAdapter = InstancePreviewAdapter.getInstance(this, (ModelInstance)mModel);
			} else if (mModel instanceof ModelTask) {
				mAdapter = TaskPreviewAdapter.getInstance(this, (ModelTask)mModel);
			} else if (mModel instanceof ModelNote) {
				mAdapter = NotePreviewAdapter.getInstance(this, (ModelNote)mModel);
			} else if (mModel instanceof ModelContact) {
				mAdapter = ContactPreviewAdapter.getInstance(this, (ModelContact)mModel);
			} else {
				// For null or an unlisted model type the adapter is cleared, so initViews adds no
				// rows and the toolbar ends up empty.
				mAdapter = null;
			}
			initViews();
			configureToolbar(mToolbar);
		}
	}
	
	protected void initViews() {
		mLayout.removeAllViews();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.mFields.size(); i++) {
				// Each field gets a fresh view, with no view to reuse and no parent passed to the
				// adapter.
				mLayout.addView(mAdapter.getView(i, null, null));
			}
		}
	}
	
	private void configureToolbar(BiDirToolbar toolbar) {
		// Existing buttons are removed first so each model change starts from an empty toolbar
		// instead of piling up buttons.
		toolbar.removeAllButtons();
		if (mAdapter != null) {
			mAdapter.configureToolbar(toolbar);
		}
	}
}
