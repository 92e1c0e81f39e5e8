/*
 * Inline editor for the selected contact data entry: a type picker, a value text box and a delete
 * button, with lines drawn along its top and bottom edges. setData loads an entry's "data2" type
 * id and "data1" text into the widgets. Each change in either widget calls the DataChangeListener,
 * which calls updateData to copy both values back into the entry. Subclasses change or replace the
 * widgets inside mSpinContainer.
 */
package net.ixsaza.pi3.controls.contact;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;

public class CurrentDataItemView extends RelativeLayout {

	DataChangeListener mListener;
	String mMimetype;
	Paint mPaint;
	SparseIntArray mMap;
	/**
	 * Horizontal row that holds the pickers and text box; subclasses add to it or remove from it.
	 */
	protected LinearLayout mSpinContainer;
	private final ICSNumberPicker mTypeSpinner;
	EditText mDataEdit;
	ImageButton mDeleteButton;
	
	public CurrentDataItemView(Context ctx, String mimetype, DataChangeListener listener) {
		super(ctx);
		mMimetype = mimetype;
		mListener = listener;
		
		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_SEPARATORS));
		
		int pad = Utils.scale(ctx, 4);
		int spinHeight = Utils.scale(ctx, 150);
		mSpinContainer = new LinearLayout(ctx);
		mSpinContainer.setLayoutParams(Utils.fillLayout());
		mSpinContainer.setOrientation(LinearLayout.HORIZONTAL);
		mSpinContainer.setGravity(Gravity.CENTER);
		addView(mSpinContainer);
		
		mTypeSpinner = new ICSNumberPicker(ctx, spinHeight);
		LinearLayout.LayoutParams pUp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pUp.leftMargin = pad;
		pUp.topMargin = pad;
		pUp.bottomMargin = pad;
		mTypeSpinner.setLayoutParams(pUp);
		CharSequence[] types = PIContactsContractUtils.getAllTypes(ctx, mMimetype);
		// Maps spinner position to contact type id
		mMap = new SparseIntArray();
		for (Integer i : PIContactsContractUtils.getAllTypeIds(ctx, mMimetype)) {
			// Keys are assigned 0, 1, 2… in iteration order, so picker positions line up with the
			// labels from getAllTypes only when both lists use the same order.
			mMap.put(mMap.size(), i);
		}
		
		mTypeSpinner.setMinValue(0);
		// Picker positions run from 0 to types.length - 1.
		mTypeSpinner.setMaxValue(types.length - 1);
		mTypeSpinner.setDisplayedValues(types);
		mTypeSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mListener.onDataChanged(CurrentDataItemView.this);
			}
		});
		mSpinContainer.addView(mTypeSpinner);
		
		mDataEdit = new EditText(ctx);
		mDataEdit.setInputType(PIContactsContractUtils.getInputFlags(mMimetype));
		
		// When this preference is on, the text box takes the theme's text and main background
		// colors.
		if (Prefs.getInstance(ctx).getBoolean("appDarkBgFix")) {
			mDataEdit.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_TEXT));
			mDataEdit.setBackgroundColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		
		mDataEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mListener.onDataChanged(CurrentDataItemView.this);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	}
			
			@Override
			public void afterTextChanged(Editable s) {	}
		});
		mDataEdit.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mSpinContainer.addView(mDataEdit);
		
		mDeleteButton = new ImageButton(ctx);
		mDeleteButton.setBackgroundDrawable(ThemePrefs.getInstance(ctx).getButtonBg());
		mDeleteButton.setImageDrawable(Utils.getColoredIcon(ctx, R.drawable.btn_delete, ThemePrefs.COLOR_ICONS));
		mDeleteButton.setFocusable(false);
		mDeleteButton.setMinimumHeight(0);
		mDeleteButton.setMinimumWidth(0);
		mDeleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onDeleteCurrent(CurrentDataItemView.this);
			}
		});
		// The delete button is pinned to the top right and stretches to the row's full height.
		LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		p2.addRule(ALIGN_PARENT_RIGHT);
		p2.addRule(ALIGN_PARENT_TOP);
		mDeleteButton.setLayoutParams(p2);
		addView(mDeleteButton);
		
		// RelativeLayout skips onDraw by default; this enables the edge lines drawn there.
		setWillNotDraw(false);
	}
	
	public void setData(ContentValues cv) {
		if (cv.get("data2") != null) {
			// Reverse lookup from type id to picker position. With ids [1, 2, 3] and data2 = 3,
			// the id sits in slot 2, so the picker moves to position 2. A missing or unknown type
			// falls back to position 0.
			int idx = mMap.indexOfValue(cv.getAsInteger("data2"));
			if (idx != -1) {
				mTypeSpinner.setValue(mMap.keyAt(idx));
			}
			else {
				mTypeSpinner.setValue(0);
			}
		}
		else {
			mTypeSpinner.setValue(0);
		}
		mDataEdit.setText(cv.getAsString("data1"));
		// Puts the cursor after the last character.
		mDataEdit.setSelection(mDataEdit.getText().length());
		// The listener's round trip through updateData stores the shown values right away, so an
		// unknown type becomes position 0's id.
		mListener.onDataChanged(this);
	}
	
	public void updateData(ContentValues cv) {
		// Picker position is turned back into a type id through mMap. SparseIntArray.get returns 0
		// for a position that has no key.
		cv.put("data2", mMap.get(mTypeSpinner.getValue()));
		cv.put("data1", mDataEdit.getText().toString());
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
	    
	    // One line along y = 0 and one along y = h - 1, across the full measured width.
	    canvas.drawLine(0, 0, w, 
	    		0, mPaint);
	    
	    canvas.drawLine(0, h-1, w, 
	    		h-1, mPaint);
	    
	}
	
	/**
	 * The adapter implements this interface; onDeleteCurrent removes the entry being edited.
	 */
	public interface DataChangeListener {
		void onDataChanged(CurrentDataItemView item);
		void onDeleteCurrent(CurrentDataItemView item);
	}
}
