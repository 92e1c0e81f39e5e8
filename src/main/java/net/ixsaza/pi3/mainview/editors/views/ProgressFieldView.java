/*
 * Edits a whole percentage from 0 to 100 that is kept in the parent adapter's entity values under
 * the field's key. The row holds a label (tablets only), a seek bar, a percent text and an edit
 * button. Dragging the bar and picking from the dialog follow one path: store the value, update
 * the percent text, then call the field's initializer, if any. setFieldInfo supplies the key, so
 * it is expected to run before the user touches the row. onMeasure splits the width among the
 * children, and onLayout places them left to right, each centred vertically.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ProgressFieldView extends ViewGroup implements BaseEditorAdapter.FieldView
{
	/**
	 * Set by setFieldInfo: its mKey names the stored value, and its optional mInitializer is told
	 * about every change.
	 */
	BaseEditorAdapter.FieldInfo			mInfo;
	BaseEditorAdapter					mParent;
	TextView							mLabel, mProgressValue;
	SeekBar								mBar;
	ImageButton							mEditButton;
	/**
	 * Gap of 8 scaled units: it is the label's left padding and the space before the bar, and half
	 * of it is added to the bar's height.
	 */
	int									mPadding;

	public ProgressFieldView(BaseEditorAdapter parent)
	{
		super(parent.mCtx);

		mParent = parent;
		mPadding = Utils.scale(mParent.mCtx, 8);

		// Label
		mLabel = new TextView(mParent.mCtx);
		// Only tablets show the label, and onMeasure and onLayout skip it unless mIsTablet, so on
		// phones the bar gets that width.
		mLabel.setVisibility(mParent.mIsTablet ? VISIBLE : GONE);
		mLabel.setPadding(mPadding, 0, 0, 0);
		addView(mLabel);

		// Progress bar
		mBar = new SeekBar(mParent.mCtx);
		mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// This runs for user drags and also for setProgress calls, including the one in
				// setFieldInfo, but only when the value actually changes.
				mParent.getEntity().getEntityValues().put((String)mInfo.mKey, progress);
				mProgressValue.setText(progress + "%");
				if(mInfo.mInitializer != null) mInfo.mInitializer.onValueChange();
			}
		});
		// With a cap of 100, progress maps one to one onto percent.
		mBar.setMax(100);
		addView(mBar);

		// Progress value
		mProgressValue = new TextView(mParent.mCtx);
		mProgressValue.setGravity(Gravity.CENTER);
		addView(mProgressValue);

		// Button
		ThemePrefs theme = ThemePrefs.getInstance(mParent.mCtx);
		mEditButton = new ImageButton(mParent.mCtx);
		mEditButton.setBackgroundDrawable(theme.getButtonBg());
		mEditButton.setImageDrawable(Utils.getColoredIcon(mParent.mCtx, R.drawable.btn_edit, ThemePrefs.COLOR_ICONS));
		mEditButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setInverseBackgroundForced(true);
				// There are 101 entries, 0% to 100%, so the chosen index equals the percent and
				// can go straight to setProgress; the current progress is preselected.
				CharSequence[] items = new CharSequence[101];
				for(int i = 0; i <= 100; i++) items[i] = Integer.toString(i) + "%";
				alert.setTitle(R.string.title_select_progress);
				alert.setSingleChoiceItems(items, mBar.getProgress(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// If `which` differs from the current progress, setProgress also runs the
						// bar listener. When the same value is picked, the writes below make the
						// store and the notification happen.
						if(which != mBar.getProgress()) mBar.setProgress(which);
						else
						{
							mParent.getEntity().getEntityValues().put((String)mInfo.mKey, which);
							mProgressValue.setText(which + "%");
							if(mInfo.mInitializer != null) mInfo.mInitializer.onValueChange();
						}
					}
				});
				alert.show();
			}
		});
		addView(mEditButton);
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position)
	{
		mInfo = info;
		mLabel.setText(info.mTitle); // Label
		int progress = mParent.getEntity().getEntityValues().getAsInteger((String)info.mKey); // Progress value
		mBar.setProgress(progress); // Progress bar
		// Needed even though the listener sets this text, because setProgress gives no callback
		// when the stored value equals the bar's current position.
		mProgressValue.setText(progress + "%"); // Progress value
		// Called last, so the initializer sees a view already filled with title and value.
		if(info.mInitializer != null) info.mInitializer.init(this, info); // Initialize
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int spaceLeft = w;
		int h = 0;

		// Label
		if(mParent.mIsTablet)
		{
			// On tablets the label takes a fixed fifth of the width; for example, a 500 px row
			// gives a 100 px label.
			int labelWidth = w / 5;
			mLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			spaceLeft -= labelWidth;
			h = mLabel.getMeasuredHeight();
		}

		int iconSize = Utils.scale(mParent.mCtx, 36);
		if(mEditButton.getVisibility() != GONE)
		{
			mEditButton.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
			spaceLeft -= iconSize;
		}

		// The percent text is 1.2 times the button size; a 72 px button gives 86 px (86.4
		// truncated).
		int progressValueWidth = (int)(iconSize * 1.2f);
		mProgressValue.measure(MeasureSpec.makeMeasureSpec(progressValueWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		spaceLeft -= progressValueWidth;

		// Height starts from the label on tablets, otherwise from the percent text.
		if(h == 0) h = mProgressValue.getMeasuredHeight();

		// Bar
		spaceLeft -= mPadding;
		mBar.measure(MeasureSpec.makeMeasureSpec(spaceLeft, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

		// Keeps at least half a padding of extra height around the centred bar.
		h = Math.max(h, mBar.getMeasuredHeight() + mPadding / 2);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Each child's top is (row height − child height) / 2, which centres it vertically.
		int x = 0, cy = getMeasuredHeight();

		// Label
		if(mParent.mIsTablet)
		{
			mLabel.layout(x, (cy - mLabel.getMeasuredHeight()) / 2, x + mLabel.getMeasuredWidth(), (cy + mLabel.getMeasuredHeight()) / 2);
			x += mLabel.getMeasuredWidth();
		}

		// Bar
		x += mPadding;
		mBar.layout(x, (cy - mBar.getMeasuredHeight()) / 2, x + mBar.getMeasuredWidth(), (cy + mBar.getMeasuredHeight()) / 2);
		x += mBar.getMeasuredWidth();

		// Progress value
		mProgressValue.layout(x, (cy - mProgressValue.getMeasuredHeight()) / 2, x + mProgressValue.getMeasuredWidth(), (cy + mProgressValue.getMeasuredHeight()) / 2);
		x += mProgressValue.getMeasuredWidth();

		// Button
		if(mEditButton.getVisibility() != GONE)
			mEditButton.layout(x, (cy - mEditButton.getMeasuredHeight()) / 2, x + mEditButton.getMeasuredWidth(), (cy + mEditButton.getMeasuredHeight()) / 2);
	}
}
