/*
 * Builds an editor row holding an EditText, a title label and two image buttons that start hidden.
 * Each text change is written straight into the parent adapter's entity values under the field
 * key. setFieldInfo loads the current value from there, resets the input settings and buttons, and
 * then lets the field's initializer adjust the view, for instance by showing the side buttons.
 * onMeasure and onLayout place the label, left button, edit and right button in one row on
 * tablets; on phones a visible label sits above that row.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Generic text edit element, for use with editors
 */
public class EditFieldView extends ViewGroup implements BaseEditorAdapter.FieldView {
	BaseEditorAdapter.FieldInfo mInfo;
	int mPosition;

	public TextView mLabel;
	public EditText mEdit;
	public ImageButton mLeftButton;
	public ImageButton mRightButton;

	BaseEditorAdapter mParent;
	int mPadding;

	/**
	 * Construct
	 * @param parent
	 */
	public EditFieldView(BaseEditorAdapter parent)
	{
		super(parent.mCtx);
		mParent = parent;

		mPadding = Utils.scale(mParent.mCtx, 8f);
		mLabel = new TextView(mParent.mCtx);
		mLabel.setPadding(mPadding, 0, 0, 0);
		addView(mLabel);

		ThemePrefs theme = ThemePrefs.getInstance(mParent.mCtx);
		mEdit = new EditText(mParent.mCtx);
		mEdit.setFocusable(true);
		// Theme text and background colors are forced on the edit only when the "appDarkBgFix"
		// preference is true; otherwise the platform defaults stay.
		if (Prefs.getInstance(mParent.mCtx).getBoolean("appDarkBgFix")) {
			mEdit.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
			mEdit.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		}

		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// This also fires when setFieldInfo calls setText, writing the loaded value back;
			// mInfo must already be set before any text change, since the key comes from it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mParent.getEntity().getEntityValues().put((String) mInfo.mKey, mEdit.getText().toString());
			}
		});
		addView(mEdit);

		mLeftButton = new ImageButton(mParent.mCtx);
		mLeftButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mLeftButton);
		// Both buttons stay hidden unless an initializer makes them visible; measure and layout
		// skip them while they are GONE.
		mLeftButton.setVisibility(GONE);

		mRightButton = new ImageButton(mParent.mCtx);
		mRightButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mRightButton);
		mRightButton.setVisibility(GONE);
	}

	/**
	 * Set FieldInfo
	 * @param info
	 * @param position
	 */
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position)
	{
		mInfo = info;
		mPosition = position;

		// On phones the label is hidden and the title appears only as the edit's hint.
		mLabel.setVisibility(mParent.mIsTablet ? VISIBLE : GONE);
		mLabel.setText(info.mTitle);

		mEdit.setHint(info.mTitle);
		String newText = mParent.getEntity().getEntityValues().getAsString((String) info.mKey);
		// setText runs only when the stored value differs, so rebinding the same text fires no
		// change event; a null stored value with shown text differs, so the edit is set to null.
		if(mEdit.getText() != null && !mEdit.getText().toString().equals(newText))
			mEdit.setText(newText);
		// Places the cursor at the end of the current text.
		mEdit.setSelection(mEdit.getText().length());
		mEdit.setSingleLine(true);
		mEdit.setMinLines(1);

		mLeftButton.setVisibility(GONE);
		mRightButton.setVisibility(GONE);

		// The input type is reset on each bind to plain text with sentence capitalisation; an
		// initializer can override it afterwards.
		mEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT |
				EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

		if (info.mInitializer != null) {
			info.mInitializer.init(this, info);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		int controlWidth = width;
		if (mParent.mIsTablet) {
			mLabel.measure(MeasureSpec.makeMeasureSpec(width/5, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			controlWidth -= width/5;
			height = mLabel.getMeasuredHeight();
		} else if (mLabel.getVisibility() == VISIBLE) {
			mLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			height = mLabel.getMeasuredHeight();
		}

		// Each visible button is a square of Utils.scale(36f), and its size comes out of the
		// edit's width. For example, a tablet width of 500 with both buttons at size s leaves 500
		// - 100 - 2s for the edit.
		int buttonSize = Utils.scale(mParent.mCtx, 36f);
		if (mLeftButton.getVisibility() != GONE) {
			mLeftButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			controlWidth -= buttonSize;
		}
		if (mRightButton.getVisibility() != GONE) {
			mRightButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			controlWidth -= buttonSize;
		}

		mEdit.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

		// On tablets the height is the taller of the label and the edit plus half the padding; on
		// phones the label height and the edit are stacked.
		setMeasuredDimension(width, mParent.mIsTablet ?
				Math.max(height, mEdit.getMeasuredHeight()+mPadding/2) :
				mEdit.getMeasuredHeight()+height+mPadding/2);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int x = 0;
		int y = 0;
		int height = getMeasuredHeight();
		if (mParent.mIsTablet) {
			mLabel.layout(x, (height-mLabel.getMeasuredHeight())/2,
					x+mLabel.getMeasuredWidth(), (height + mLabel.getMeasuredHeight())/2);
			x += mLabel.getMeasuredWidth();
		} else if (mLabel.getVisibility() == VISIBLE) {
			mLabel.layout(x, 0,
					x+mLabel.getMeasuredWidth(), mLabel.getMeasuredHeight());
			y += mLabel.getMeasuredHeight();
			height -= mLabel.getMeasuredHeight();
		}
		if (mLeftButton.getVisibility() != GONE) {
			mLeftButton.layout(x, (height-mLeftButton.getMeasuredHeight())/2+y,
					x+mLeftButton.getMeasuredWidth(), (height + mLeftButton.getMeasuredHeight())/2+y);
			x += mLeftButton.getMeasuredWidth();
		}
		mEdit.layout(x, (height-mEdit.getMeasuredHeight())/2+y,
				x+mEdit.getMeasuredWidth(), (height + mEdit.getMeasuredHeight())/2+y);
		x += mEdit.getMeasuredWidth();
		if (mRightButton.getVisibility() != GONE)
			mRightButton.layout(x, (height-mRightButton.getMeasuredHeight())/2+y,
					x+mRightButton.getMeasuredWidth(), (height + mRightButton.getMeasuredHeight())/2+y);
	}
}
