/*
 * Edits one part of a smart-group ComparisonPredicate with spinners. setField picks position 0
 * (the left field), 1 (the operator, whose choices depend on the left field) or 2 (the right
 * value, plus a second spinner when extra values exist), builds parallel value and label lists for
 * it and preselects the predicate's current value. Each spinner change writes the chosen value
 * into the shared predicate, notifies the listener only when a setter reports a change, and
 * rebuilds the title label. With an empty list the spinners are hidden behind a no-values message,
 * and onDraw paints separator lines at the top and bottom edges.
 */
package net.ixsaza.pi3.controls.sg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.data.model.ModelSmartGroup.ComparisonPredicate;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class CurrentPredicateFieldListItemView extends LinearLayout {

	private final TextView mLabel;
	private final ICSNumberPicker mValueSpinner;
	private final ICSNumberPicker mValueExtraSpinner;
	private final TextView mNoValuesLabel;

	PredicateFieldChangeListener mListener;
	
	ComparisonPredicate mPredicate;
	/**
	 * Which predicate part is edited: 0 left, 1 operator, 2 right; any other number leaves all
	 * lists empty and shows the no-values label.
	 */
	int mIndex;
	/**
	 * mValues and mLabels are parallel by position, as are mValuesExtra and mLabelsExtra; a
	 * spinner position indexes both lists of its pair.
	 */
	ArrayList<String> mValues;
	ArrayList<CharSequence> mLabels;
	ArrayList<String> mValuesExtra;
	ArrayList<CharSequence> mLabelsExtra;

	Paint mPaint;
	
	public interface PredicateFieldChangeListener {
		public void onFieldChanged(CurrentPredicateFieldListItemView field);
	}
	
	public CurrentPredicateFieldListItemView(Context ctx, PredicateFieldChangeListener listener) {
		super(ctx);
		
		mListener = listener;
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_SEPARATORS));
		
		int margin = Utils.scale(ctx, 4);
		int height = Utils.scale(ctx, 150);
		
		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setPadding(0, margin, 0, margin);
		addView(mLabel);

		LinearLayout spinContainer = new LinearLayout(ctx);
		spinContainer.setOrientation(LinearLayout.HORIZONTAL);
		spinContainer.setGravity(Gravity.CENTER);
		addView(spinContainer);
		
		mValueSpinner = new ICSNumberPicker(ctx, height) {
			@Override
			protected void showSoftInput() {

			}
		};
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																		 LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = margin;
		layout.rightMargin = margin;
		layout.topMargin = margin;
		layout.bottomMargin = margin;
		mValueSpinner.setLayoutParams(layout);
		spinContainer.addView(mValueSpinner);
		
		mValueExtraSpinner = new ICSNumberPicker(ctx, height) {
			@Override
			protected void showSoftInput() {
				
			}
		};
		// Reuses the LayoutParams object of mValueSpinner, so both spinners get the same margins.
		mValueExtraSpinner.setLayoutParams(layout);
		spinContainer.addView(mValueExtraSpinner);
		
		mNoValuesLabel = new TextView(ctx);
		mNoValuesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mNoValuesLabel.setGravity(Gravity.CENTER);
		mNoValuesLabel.setText(R.string.label_no_values);
		mNoValuesLabel.setPadding(0, margin, 0, margin);
		addView(mNoValuesLabel);
		
		// LinearLayout skips onDraw by default; clearing this flag lets the separator lines be
		// painted.
		setWillNotDraw(false);
	}
	
	public void setField(ComparisonPredicate predicate, int index) {

		// The same predicate object at the same position means lists and spinners already match,
		// so nothing is rebuilt; this compares identity, not content.
		if (mPredicate == predicate && mIndex == index) return;
		mPredicate = predicate;
		mIndex = index;
		mValues = new ArrayList<String>();
		mLabels = new ArrayList<CharSequence>();
		mValuesExtra = new ArrayList<String>();
		mLabelsExtra = new ArrayList<CharSequence>();
		
		String curValue = null;
		String curValueExtra = null;
		
		final Context ctx = getContext();
		
		if (index == 0) {
			mValues = Utils.toArrayList(ModelSmartGroup.FIELDS);
			mLabels = Utils.getStrings(ctx, Utils.toArrayList(ModelSmartGroup.FIELD_LABELS));
			// Values and labels are sorted separately, each by label text ignoring case, so both
			// end up in the same order and stay parallel; the comparator maps each value to its
			// FIELDS position to reach its label.
			Collections.sort(mValues, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					int left = -1;
					int right = -1;
					for (int i = 0; i < ModelSmartGroup.FIELDS.length; i++) {
						if (ModelSmartGroup.FIELDS[i].equals(lhs)) {
							left = i;
						} else if (ModelSmartGroup.FIELDS[i].equals(rhs)) {
							right = i;
						}
						if (left != -1 && right != -1) {
							break;
						}
					}
					
					// Both compared values must come from FIELDS, otherwise this assertion fails.
					Assert.assertTrue("Field not found", left != -1 && right != -1);
					
					return ctx.getString(ModelSmartGroup.FIELD_LABELS[left])
								.compareToIgnoreCase(ctx.getString(ModelSmartGroup.FIELD_LABELS[right]));
				}
			});

			Collections.sort(mLabels, new Comparator<CharSequence>() {
				@Override
				public int compare(CharSequence lhs, CharSequence rhs) {
					return lhs.toString().compareToIgnoreCase(rhs.toString());
				}
			});

			curValue = mPredicate.getLeft();
		} else if (index == 1) {
			mValues = new ArrayList<String>();
			ArrayList<Integer> labels = new ArrayList<Integer>();
			// Fills mValues and the label resource ids with the operators allowed for the current
			// left field.
			ModelSmartGroup.getPossibleOperators(mPredicate.getLeft(), mValues, labels);
			mLabels = Utils.getStrings(ctx, labels);
			curValue = mPredicate.getOperator();
		} else if (index == 2) {
			// Fills all four lists; the extra lists may stay empty, which later hides the second
			// spinner.
			ModelSmartGroup.getPossibleValues(ctx, mPredicate.getLeft(), mValues, mLabels, mValuesExtra, mLabelsExtra);
			curValue = mPredicate.getRight();
			curValueExtra = mPredicate.getRightExtra();
		}

		ICSNumberPicker.ICSOnValueChangeListener listener = new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				boolean changed = false;

				// Reads mIndex when the event fires rather than the index in force when the
				// listener was built.
				switch (mIndex) {
				case 0:
					// Each setter's boolean result decides whether the listener hears about the
					// change; the title is refreshed either way.
					changed = mPredicate.setLeft(mValues.get(newVal));
					break;
				case 1:
					changed = mPredicate.setOperator(mValues.get(newVal));
					break;
				case 2:
					if (picker == mValueSpinner) {
						changed = mPredicate.setRight(mValues.get(newVal));
					} else {
						changed = mPredicate.setRightExtra(mValuesExtra.get(newVal));
					}
				}

				if (changed) {
					mListener.onFieldChanged(CurrentPredicateFieldListItemView.this);
				}

				refreshLabel();
			}
		};
		
		if (mValues.size() != 0) {
			mValueSpinner.setVisibility(View.VISIBLE);
			mValueExtraSpinner.setVisibility(mValuesExtra.size() == 0 ? View.GONE : View.VISIBLE);
			mNoValuesLabel.setVisibility(View.GONE);
			
			boolean spannable = false;
			int curIndex = 0;
			
			// Displayed values are cleared before the range changes so the previous field's labels
			// are never applied to the new range.
			mValueSpinner.setDisplayedValues(null);
			mValueSpinner.setMinValue(0);
			mValueSpinner.setMaxValue(mValues.size() - 1);
			CharSequence[] labels = new CharSequence[mLabels.size()];
			for (int i = 0; i < mLabels.size(); i++) {
				labels[i] = mLabels.get(i);
				// One SpannedString label is enough to switch the picker to spanned rendering for
				// the whole list.
				if (!spannable && labels[i] instanceof SpannedString) {
					spannable = true;
				}
				// If curValue is not in the list, null included, position 0 stays selected.
				if (mValues.get(i).equals(curValue)) {
					curIndex = i;
				}
			}

			mValueSpinner.setSpannedText(spannable);
			mValueSpinner.setDisplayedValues(labels);
			mValueSpinner.setOnValueChangedListener(listener);
			mValueSpinner.setValue(curIndex);
			// Fired by hand with oldVal -1 so the predicate takes the shown value and the title is
			// built; a stored operator not offered for the current left field is thus replaced by
			// the first one, and the listener is told.
			listener.onValueChange(mValueSpinner, -1, curIndex);
				
			if (mValuesExtra.size() != 0) {
				spannable = false;
				curIndex = 0;
				
				mValueExtraSpinner.setDisplayedValues(null);
				mValueExtraSpinner.setMinValue(0);
				mValueExtraSpinner.setMaxValue(mValuesExtra.size() - 1);
				CharSequence[] labelsExtra = new CharSequence[mLabelsExtra.size()];
				for (int i = 0; i < mLabelsExtra.size(); i++) {
					labelsExtra[i] = mLabelsExtra.get(i);
					if (!spannable && labelsExtra[i] instanceof SpannedString) {
						spannable = true;
					}
					if (mValuesExtra.get(i).equals(curValueExtra)) {
						curIndex = i;
					}
				}

				mValueExtraSpinner.setSpannedText(spannable);
				mValueExtraSpinner.setDisplayedValues(labelsExtra);
				mValueExtraSpinner.setOnValueChangedListener(listener);
				mValueExtraSpinner.setValue(curIndex);
				// Same step for the extra spinner; it runs after the main one, so the title ends
				// with the final extra label.
				listener.onValueChange(mValueExtraSpinner, -1, curIndex);
			}
		} else {
			mValueSpinner.setVisibility(View.GONE);
			mValueExtraSpinner.setVisibility(View.GONE);
			mNoValuesLabel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads labels at the spinners' current positions, so it assumes setField has filled non-empty
	 * lists; the extra label is added only while its spinner is visible.
	 */
	public void refreshLabel() {
		SpannableStringBuilder buf = new SpannableStringBuilder();
		buf.append(mLabels.get(mValueSpinner.getValue()));
		if (mValueExtraSpinner.getVisibility() == View.VISIBLE) {
			buf.append(" ");
			buf.append(mLabelsExtra.get(mValueExtraSpinner.getValue()));
		}
		mLabel.setText(buf);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
				
		// Top and bottom separator lines across the full width; height - 1 keeps the bottom line
		// inside the view.
		c.drawLine(0, 0, width, 0, mPaint);
		c.drawLine(0, height - 1, width, height - 1, mPaint);
	}
	
}
