/*
 * Drives the editor list for one comparison predicate held by the parent activity, with a row for
 * the left field, one for the operator and, when the predicate is binary, one for the right value.
 * The single active row is drawn as an editable field view, or as one shared text box when the
 * right value is a string; the other rows are labels that act as buttons. Clicking a row makes it
 * active, except a date right value, which opens a date picker whose result the activity applies.
 * A field change clears the fields that depend on it and redraws the list.
 */
package net.ixsaza.pi3.controls.sg;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class SmartGroupPredicateAdapter extends BaseAdapter
									 implements AdapterView.OnItemClickListener,
									 			CurrentPredicateFieldListItemView.PredicateFieldChangeListener {

	// ------------------------------------------------------------------------
	
	// Static Constants
	
	public static final int POS_LEFT 		= 0;
	/**
	 * Row positions double as field indexes: they are passed to
	 * CurrentPredicateFieldListItemView.setField and read back from its mIndex in onFieldChanged.
	 */
	public static final int POS_OPERATOR 	= 1;
	public static final int POS_RIGHT  		= 2;

	/**
	 * View types returned by getItemViewType; _TYPES counts them so the list keeps a separate
	 * recycle pool for each.
	 */
	public static final int TYPE_REGULAR 	= 0;
	public static final int TYPE_ACTIVE 	= 1;
	public static final int TYPE_EDIT_TEXT 	= 2;
	public static final int _TYPES 			= 3;
	
	// ------------------------------------------------------------------------
	
	// Instance Members

	int mActivePosition;
	
	/**
	 * Owner of the predicate being edited; every row reads and writes mParent.mPredicate directly,
	 * so the activity sees each change without any copy step.
	 */
	SmartGroupPredicateConfigureActivity mParent;
	
	/**
	 * One text box kept for the adapter's lifetime and returned for the string right value, so
	 * typed text and focus survive each redraw rather than living in a recycled view.
	 */
	FieldEditText mEditText;

	
	// ------------------------------------------------------------------------
	
	// Construction
	
	public SmartGroupPredicateAdapter(SmartGroupPredicateConfigureActivity parent) {
		mParent = parent;
		// Editing begins on the left field.
		mActivePosition = POS_LEFT;
		mEditText = new FieldEditText(mParent);
	}
	
	// ------------------------------------------------------------------------
	
	// Public Methods
	
	/**
	 * Force an update, but attempt to retain scroll position.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
	
	// ------------------------------------------------------------------------
	
	// Base Adapter Overrides
	
	@Override
	public boolean isEnabled(int position) {
		// The active row is disabled, so clicks only reach the other rows, which then become
		// active.
		return position != mActivePosition;
	}
	
	public int getCount() {
		// Without a right value only the left and operator rows exist, so POS_RIGHT is never
		// requested.
		return mParent.mPredicate.isBinary() ? 3 : 2;
	}
	
	public int getViewTypeCount() {
		return _TYPES;
	}
	
	public int getItemViewType(int position) {
		// Mirrors the branches of getView so a recycled convertView is always of the class getView
		// casts to: active row 2 with a string predicate gives TYPE_EDIT_TEXT, active row 2
		// otherwise gives TYPE_ACTIVE, and any inactive position gives TYPE_REGULAR.
		return position == mActivePosition ? position == POS_RIGHT && mParent.mPredicate.isString() ? TYPE_EDIT_TEXT : TYPE_ACTIVE : TYPE_REGULAR;
	}	
	
	public Object getItem(int position) {
		// The position itself is the item; rows carry no separate data, and every id is 0.
		return position;
	}
		
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (position == mActivePosition) {
			// The shared text box ignores convertView, and focus is requested so typing can begin
			// at once.
			if (position == POS_RIGHT && mParent.mPredicate.isString()) {
				// special treatment for text editing
				v = mEditText;
				mEditText.requestFocus();
			} else {
				if (v == null) {
					// Created only when there is no recycled view of the active type; the field
					// view reports edits back through onFieldChanged because this adapter is its
					// listener.
					v = new CurrentPredicateFieldListItemView(mParent, this);
				}
				
				((CurrentPredicateFieldListItemView) v).setField(mParent.mPredicate, mActivePosition);			
			}
		} else {
			if (v == null) {
				v = new FieldLabelView(mParent);
			}
			
			// A null label means the field is still unset; the row then shows a faded placeholder
			// naming the field instead.
			CharSequence label = null;
			switch (position) {
				case POS_LEFT:
					label = mParent.mPredicate.getDisplayLeft(mParent);
					break;
				case POS_OPERATOR:
					label = mParent.mPredicate.getDisplayOperator(mParent);
					break;
				case POS_RIGHT:
					label = mParent.mPredicate.getEditDisplayRight(mParent);
					break;
			}
			
			ThemePrefs prefs = ThemePrefs.getInstance(mParent);
			
			((FieldLabelView) v).setTextColor(prefs.getColor(label == null ? ThemePrefs.COLOR_TEXT_FADED : ThemePrefs.COLOR_TEXT));
			
			if (label == null) {
				int id;
				
				// Placeholder text per row; for example, an unset operator row shows
				// label_sg_comparison_type.
				switch (position) {
					case POS_LEFT:
						id = R.string.label_sg_property;
						break;
					case POS_RIGHT:
						id = R.string.label_sg_value;
						break;
					case POS_OPERATOR:
					default:
						id = R.string.label_sg_comparison_type;
						break;
				}
				
				((FieldLabelView) v).setText(id);
			} else {
				((FieldLabelView) v).setText(label);
			}
		}
		
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a non-interval date right value uses a picker; every other click, including the
		// right row of other predicates, makes that row active.
		if (position == POS_RIGHT && mParent.mPredicate.isDate() && !mParent.mPredicate.isEditDateInterval()) {	// these field types need a picker

			Intent i = new Intent(mParent, DateTimeSelectionActivity.class);
			i.putExtra("mode", 3);
			
			long val = mParent.mPredicate.getRightAsDate();
			
			// A stored date of 0 is treated as unset, so the picker opens at the current time.
			if (val == 0){
				val = System.currentTimeMillis();
			}
			i.putExtra("date1", val);
			// Request code 112 is the one the activity's result handler turns into setRightAsDate
			// before it refreshes this list.
			mParent.startActivityForResult(i, 112);
			
		} else {
			// Nothing to do if the clicked row is already the active one.
			if (mActivePosition != position) {
				// change is needed
				mActivePosition = position;
				
				// update edit text rep in case that's the case
				mEditText.setText(mParent.mPredicate.getRight());
				
				// this forces getView() to be called again for all views, rebuilding this UI
				notifyDataSetChanged();
			}
		}
	}
	
	// ------------------------------------------------------------------------
	
	// Predicate Field Change Listener Methods
	
	public void onFieldChanged(CurrentPredicateFieldListItemView view) {
		// subordinate fields need to be cleared on change
		switch (view.mIndex) {
			// A left change clears both operator and right; an operator change clears only right
			// and then falls through to the break shared with POS_RIGHT and default, which clear
			// nothing.
			case POS_LEFT:
				mParent.mPredicate.setOperator(null);
				mParent.mPredicate.setRight(null);
				break;
			case POS_OPERATOR:
				mParent.mPredicate.setRight(null);
			case POS_RIGHT:
			default:
				break;
		}
	
		// getCount is read again on redraw, so the third row appears or disappears if isBinary now
		// answers differently after the clearing.
		notifyDataSetChanged();
	}
	
	// ------------------------------------------------------------------------
	
	// Nested Types
	
	private class FieldLabelView extends TextView {
		
		// ----------------------------------------
		
		// Construction
		
		public FieldLabelView(Context ctx) {
			super(ctx);
			// The padding of Utils.scale(ctx, 4) and the 20dip centred text match FieldEditText,
			// so a row keeps the same look when a label turns into the text box.
			int margin = Utils.scale(ctx, 4);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			setGravity(Gravity.CENTER);
			setPadding(0, margin, 0, margin);
		}
	}

	private class FieldEditText extends EditText {
		
		// ----------------------------------------
		
		// Construction
		
		public FieldEditText(Context ctx) {
			super(ctx);
			int margin = Utils.scale(ctx, 4);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			setGravity(Gravity.CENTER);
			setPadding(0, margin, 0, margin);
		}
		
		// ----------------------------------------
		
		// View Overrides
		
		@Override
		protected void onTextChanged(CharSequence s, int start, int before, int count) {
			// on text change, eagerly update the rule!
			super.onTextChanged(s, start, before, count);
			// Writes only while the predicate is a string and the box is attached and visible; the
			// setText in onItemClick also fires this, and a detached box then leaves the predicate
			// alone.
			if (SmartGroupPredicateAdapter.this.mParent.mPredicate.isString() && getParent() != null && getVisibility() == VISIBLE) {
				// TextUtils.isEmpty is true for both null and zero-length text, and both cases
				// store "" rather than null.
				if (!TextUtils.isEmpty(s)) {
					SmartGroupPredicateAdapter.this.mParent.mPredicate.setRight(s.toString());				
				} else 	{
					// empty text stores an empty value
					SmartGroupPredicateAdapter.this.mParent.mPredicate.setRight("");
				}
			}
		}
	}

}
