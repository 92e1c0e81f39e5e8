/*
 * Shows the current choice as button text and lets the user change it, either by cycling to the
 * next option on each click or by picking from a single-choice dialog. Both paths store the new
 * index, rebuild the text through updateLabels and call the listener with a null parent view and
 * this button. Options must be set before a click, and the text stays unset until setSelectedIndex
 * or a selection.
 */
package net.ixsaza.pi3.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Custom implementation which uses button instead of spinner to select values.
 * Allows greater flexibility in terms of theme support
 *
 */
public class ButtonSpinner extends Button {
	/**
	 * Index into mOptions; it is not range-checked when set, so updateLabels shows empty text for
	 * out-of-range values.
	 */
	protected int mIndex;
	CharSequence mPrefix;
	CharSequence [] mOptions;
	boolean mTriggerMode;
	String mOverrideLabel;
	public AdapterView.OnItemSelectedListener mListener;
	
	public ButtonSpinner(Context context, int [] aOptions)
	{
		super(context);
		setOptions(aOptions);
		mOverrideLabel = null;
		mPrefix = "";
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mTriggerMode) {
					// Wraps to the first option after the last, e.g. index 2 of three options
					// becomes 0.
					mIndex++;
					mIndex%=mOptions.length;
					updateLabels();
					if(mListener!=null) {
						mListener.onItemSelected(null, ButtonSpinner.this, mIndex, 0L);
					}
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setInverseBackgroundForced(true);
					builder.setTitle(R.string.title_value_selector);
					builder.setSingleChoiceItems(mOptions, mIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mIndex = which;
								updateLabels();
								if(mListener!=null) {
									mListener.onItemSelected(null, ButtonSpinner.this, which, 0L);
								}
								dialog.dismiss();
							}
						}
					);
					configureBuilder(builder);
					builder.show();
				}
			}
		});
	}
	/**
	 * Empty hook for subclasses to adjust the dialog builder; it runs after the title and items
	 * are set and just before show.
	 */
	public void configureBuilder(AlertDialog.Builder builder) { } 
	// if true, clicking on the button moves to the next position immediately
	public void setTriggerMode(boolean value) {
		mTriggerMode = value;
	}
	public void setOverrideLabel(String text) {
		mOverrideLabel = text;
	}
	public void setPrefix(String prefix) {
		mPrefix = prefix;
	}
    public void setOnItemSelectedListener (AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }
	public void setOptions(int [] aOptions) {
		// A null array leaves the current options unchanged.
		if(aOptions!=null) {
			mOptions = new CharSequence[aOptions.length];
			int i=0;
			for(int iOption : aOptions)
				mOptions[i++] = getContext().getString(iOption);
		}
	}
	public void setOptions(ArrayList<CharSequence> vOptions) {
		mOptions = new CharSequence[vOptions.size()];
		int i=0;
		for(CharSequence szOption : vOptions) {
			mOptions[i++] = szOption;
		}
	}
	protected void updateLabels() {
		// The override label replaces the first option's text only.
		if(mIndex==0 && mOverrideLabel!=null) {
			setText(mOverrideLabel);
		} else if (mIndex>=0 && mIndex < mOptions.length) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(); 
			ssb.append(mPrefix);
			// The span covers only the prefix: with INCLUSIVE_EXCLUSIVE, text appended at its end
			// stays outside it, so the prefix is drawn at 75% and the option at full size.
			ssb.setSpan(new RelativeSizeSpan(0.75f), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.append(mOptions[mIndex]);
			setText(ssb);
		}
		else
		{
			setText("");
		}
	}
	public void setSelectedIndex(int index) {
		mIndex = index;
		updateLabels();
	}
	public int getSelectedIndex() {
		return mIndex;
	}
	public String getSelectedItem() {
		return mOptions[mIndex].toString();
	}
	public void setReadOnly() {
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		int iPadding = Utils.scale(getContext(), 5f);
		setBackgroundDrawable(theme.getButtonBg());
		setPadding(iPadding, iPadding, iPadding, iPadding);

		// same text color whether enabled or disabled
		ColorStateList colors = new ColorStateList(
			new int [][] {
				new int[] { android.R.attr.state_enabled},
				new int[] {-android.R.attr.state_enabled}
			},
			new int[] {
				theme.getColor(ThemePrefs.COLOR_TEXT),
				theme.getColor(ThemePrefs.COLOR_TEXT)
			}
		);
		setTextColor(colors);
		// Disabling blocks clicks; the colour list above keeps the text looking the same as when
		// enabled.
		setEnabled(false);
	}

}
