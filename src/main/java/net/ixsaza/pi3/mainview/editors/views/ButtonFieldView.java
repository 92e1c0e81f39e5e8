/*
 * Builds an editor row that shows a field title and a value inside a clickable, themed
 * RelativeLayout. On tablets the label is a child of this view and sits in a left column beside
 * the button; otherwise both label and value live inside the button. The constructor builds the
 * view tree once, and setFieldInfo binds it to a FieldInfo by resetting colors, padding,
 * orientation and font size, then handing the view to the info's initializer, whose onClick runs
 * when the button is pressed. onMeasure and onLayout give the tablet label a fifth of the width
 * and the button the rest, centered vertically and at least mMinHeight tall.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Generic button list element, for use with editors.
 */
public class ButtonFieldView extends ViewGroup implements BaseEditorAdapter.FieldView {
	/**
	 * Values for setButtonOrientation: horizontal keeps the value on the label's line and
	 * baseline, vertical places the value below the label.
	 */
	public static final int BUTTON_HORIZONTAL = 0;
	public static final int BUTTON_VERTICAL = 1;

	public static final int BUTTON_FONT_SIZE = 18;

	/**
	 * Ids used as RelativeLayout anchors: rules refer to the value container by ID_VALUE and to
	 * the label by ID_LABEL; MultiButtonFieldView reuses ID_VALUE.
	 */
	public static final int ID_VALUE = 1;
	public static final int ID_LABEL = 2;

	BaseEditorAdapter mParent;

	public BaseEditorAdapter.FieldInfo mInfo;

	public RelativeLayout mButton;
	public TextView mValue;
	public TextView mLabel;
	public int mPadding;
	int mMinHeight;

	LinearLayout mValueContainer;

	boolean mIsTablet;

	/**
	 * Construct
	 * @param parent
	 */
	public ButtonFieldView(BaseEditorAdapter parent)
	{
		super(parent.mCtx);
		mParent = parent;
		mIsTablet = mParent.mIsTablet;

		Context ctx = mParent.mCtx;
		mPadding = Utils.scale(ctx, 8f);
		mMinHeight = Utils.scale(ctx, 40f);
		mLabel = new TextView(ctx);
		mLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		// A view can have only one parent, so the label is added here on tablets and inside
		// mButton otherwise.
		if (mIsTablet) {
			addView(mLabel);
		}

		mButton = new RelativeLayout(ctx);
		mButton.setGravity(Gravity.CENTER_VERTICAL);
		mValue = new TextView(ctx);
		// The label's ALIGN_BASELINE rule aligns to this container's baseline. For example, with
		// value text larger than the label and a measured value height of 40, the baseline is
		// (40/2)*1.3 = 26.
		mValueContainer = new LinearLayout(ctx) {
			@Override
			public int getBaseline()
			{
				if (mValue.getTextSize() > mLabel.getTextSize()) {
					// if the value text is larger than the label, place the
					// baseline somewhat below the value's center
					return (int) ((mValue.getMeasuredHeight()/2) * 1.3f);
				} else if (mValue.getLineCount() == 1 && mLabel.getLineCount() == 1) {
					// if just one line each, align baselines
					return mValue.getBaseline();
				} else {
					// if multiline, then just center
					return mValueContainer.getMeasuredHeight()/2;
				}
			}
		};
		mValueContainer.setId(ID_VALUE);
		// On phones the label needs an id so the value's RIGHT_OF, BELOW and ALIGN_LEFT rules can
		// reference it.
		if (!mIsTablet) {
			mLabel.setTextSize(BUTTON_FONT_SIZE);
			mLabel.setId(ID_LABEL);
		}
		mValue.setLayoutParams(Utils.wrapLayout());
		mValueContainer.addView(mValue);

		if (!mIsTablet)
			mButton.addView(mLabel);
		mButton.addView(mValueContainer);

		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		mButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mButton);
	}

	/**
	 * Set button orientation
	 * @param orientation: BUTTON_HORIZONTAL or BUTTON_VERTICAL
	 */
	public void setButtonOrientation(int orientation)
	{
		// Label layout params only matter when the label is inside the RelativeLayout, which is
		// the phone case.
		if (!mIsTablet) {
			RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (orientation == BUTTON_HORIZONTAL)
				labelLayout.addRule(RelativeLayout.ALIGN_BASELINE, ID_VALUE);
			mLabel.setLayoutParams(labelLayout);
		}

		RelativeLayout.LayoutParams valueLayout;
		// Vertical gives the value container the full width so its text starts under the label and
		// can wrap.
		if (orientation == BUTTON_VERTICAL)
			valueLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		else
			valueLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value goes to the left edge on tablets or in vertical mode, otherwise to the right
		// edge.
		valueLayout.addRule(mIsTablet || orientation == BUTTON_VERTICAL ?
				RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

		if (!mIsTablet) {
			if (orientation == BUTTON_VERTICAL) {
				valueLayout.addRule(RelativeLayout.ALIGN_LEFT, ID_LABEL);
				mValue.setPadding(mPadding,0,mPadding,0);
				mLabel.setPadding(mPadding,0,0,mPadding/2);
				mButton.setPadding(0, mPadding/2,0, mPadding);
			}
			if (orientation == BUTTON_HORIZONTAL)
				valueLayout.addRule(RelativeLayout.RIGHT_OF, ID_LABEL);
			else
				valueLayout.addRule(RelativeLayout.BELOW, ID_LABEL);
		}

		mValueContainer.setLayoutParams(valueLayout);
		mValueContainer.setGravity(mIsTablet || orientation == BUTTON_VERTICAL ?
			Gravity.LEFT : Gravity.RIGHT);
		mValue.setGravity((mIsTablet || orientation == BUTTON_VERTICAL ?
			Gravity.LEFT : Gravity.RIGHT)|Gravity.CENTER_VERTICAL);
	}

	/**
	 * Set FieldInfo
	 * @param info
	 * @param position
	 */
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position)
	{
		// Every property an initializer might change is reset to defaults before init runs, so
		// binding again to another field does not keep settings from an earlier initializer.
		mInfo = info;

		mLabel.setText(info.mTitle);

		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		setBackgroundColor(Color.TRANSPARENT);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mValue.setBackgroundColor(Color.TRANSPARENT);
		int textColor = theme.getColor(ThemePrefs.COLOR_TEXT);
		mLabel.setTextColor(textColor);
		mValue.setTextColor(textColor);
		mValue.setCompoundDrawables(null, null, null, null);
		mButton.setPadding(0, 0, 0, 0);
		mLabel.setPadding(mPadding,0,0,0);
		if (mIsTablet)
			mValue.setPadding(mPadding,0,0,0);
		else
			mValue.setPadding(0,0,mPadding,0);
		// The orientation is reset to horizontal on each bind; an initializer can switch it,
		// because init runs last.
		setButtonOrientation(BUTTON_HORIZONTAL);
		if (!mIsTablet) {
			mLabel.setTextSize(BUTTON_FONT_SIZE);
		}
		mValue.setTextSize(BUTTON_FONT_SIZE);

		// The listener reads mInfo at click time, so it follows the most recently bound info.
		mButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mInfo.mInitializer != null)
					mInfo.mInitializer.onClick(ButtonFieldView.this);
			}
		});

		if (mInfo.mInitializer != null) {
			mInfo.mInitializer.init(this, mInfo);
		}
	}

	/**
	 * @return the current min height
	 */
	public int getMinHeight()
	{
		return mMinHeight;
	}

	/**
	 * Returns the value map of the parent adapter's entity, the same map other field views of that
	 * adapter reach through getEntity.
	 */
	public ContentValues getModel()
	{
		return mParent.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity()
	{
		return mParent.getEntity();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int labelHeight = 0;
		int controlWidth = width;
		// On tablets the label gets exactly width/5. For example, a width of 500 gives a 100-wide
		// label and a 400-wide button.
		if (mIsTablet) {
			mLabel.measure(MeasureSpec.makeMeasureSpec(width/5, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			controlWidth -= width/5;
			labelHeight = mLabel.getMeasuredHeight();
		}
		mButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
		MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		// A second pass forces exactly mMinHeight when the content is shorter, so the button
		// background covers at least that height.
		if (mButton.getMeasuredHeight() < mMinHeight) {
			mButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, Math.max(labelHeight, mButton.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The children are centered vertically; the button starts after the label's width on
		// tablets, or at 0 otherwise.
		int height = getMeasuredHeight();
		int x = 0;
		if (mIsTablet) {
			mLabel.layout(x, (height-mLabel.getMeasuredHeight())/2,
			x+mLabel.getMeasuredWidth(), (height + mLabel.getMeasuredHeight())/2);
			x += mLabel.getMeasuredWidth();
		}
		mButton.layout(x, (height-mButton.getMeasuredHeight())/2,
		x+mButton.getMeasuredWidth(), (height + mButton.getMeasuredHeight())/2);
	}
}
