/*
 * Builds the same kind of editor row as ButtonFieldView, but the value area is a FlowLayout that
 * receives no children here; other code can fill it through the public field, and mButton is a
 * custom ViewGroup. Inside mButton the phone label is measured at its natural width, the flow
 * container gets the remaining width, and both are centered vertically. The outer view gives the
 * tablet label a fifth of the width and the button the rest, with a minimum height. setFieldInfo
 * resets the colors and padding, sets the click listener and then calls the field's initializer.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.controls.FlowLayout;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Generic button list element, for use with editors,
 * whose values are laid out in a flowing container.
 */
public class MultiButtonFieldView extends ViewGroup implements BaseEditorAdapter.FieldView {
	public static final int BUTTON_FONT_SIZE = 18;

	public BaseEditorAdapter.FieldInfo mInfo;

	public ViewGroup mButton;
	TextView mLabel;
	public FlowLayout mValueContainer;
	public int mPadding;

	BaseEditorAdapter mParent;

	int mMinHeight;
	boolean mIsTablet;

	/**
	 * Construct
	 * @param parent
	 */
	public MultiButtonFieldView(BaseEditorAdapter parent)
	{
		super(parent.mCtx);
		mParent = parent;
		mIsTablet = mParent.mIsTablet;

		Context ctx = mParent.mCtx;
		mPadding = Utils.scale(ctx, 8f);
		mMinHeight = Utils.scale(ctx, 40f);

		mLabel = new TextView(ctx);
		mLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		if (mIsTablet) {
			addView(mLabel);
		}

		// On phones the label is measured at most the full width and the container gets exactly
		// the rest. For example, a width of 400 and a 120-wide label leave 280; the height is the
		// largest of mMinHeight, the label and the container.
		mButton = new ViewGroup(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int contentWidth = width;
				if (!mIsTablet) {
					mLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					contentWidth -= mLabel.getMeasuredWidth();
				}
				mValueContainer.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
				setMeasuredDimension(width, Math.max(mMinHeight,
						Math.max(mLabel.getMeasuredHeight(), mValueContainer.getMeasuredHeight())));
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				int x = 0;
				// Height comes from the assigned bounds, so the children are centered in the
				// height the outer view gave the button.
				int height = b-t;
				if (!mIsTablet) {
					mLabel.layout(x, (height-mLabel.getMeasuredHeight())/2,
							x+mLabel.getMeasuredWidth(), (height + mLabel.getMeasuredHeight())/2);
					x += mLabel.getMeasuredWidth();
				}
				mValueContainer.layout(x, (height-mValueContainer.getMeasuredHeight())/2,
						x+mValueContainer.getMeasuredWidth(), (height + mValueContainer.getMeasuredHeight())/2);
			}
		};
		// Reports the first child's baseline, or the default FlowLayout baseline when it has no
		// children.
		mValueContainer = new FlowLayout(ctx) {
			@Override
		    public int getBaseline()
		    {
		        if(getChildCount() == 0) {
		            return super.getBaseline();
		        }
                return getChildAt(0).getBaseline();
		    }
		};
		// Values align right on phones, beside the label, and left on tablets, where the label is
		// outside.
		mValueContainer.setGravity((mIsTablet ? Gravity.LEFT : Gravity.RIGHT)|Gravity.CENTER_VERTICAL);
		mValueContainer.setId(ButtonFieldView.ID_VALUE);

		if (!mIsTablet) {
			RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			labelLayout.addRule(RelativeLayout.ALIGN_BASELINE, ButtonFieldView.ID_VALUE);
			mLabel.setLayoutParams(labelLayout);
			mLabel.setTextSize(BUTTON_FONT_SIZE);
		}
		RelativeLayout.LayoutParams valueLayout = new RelativeLayout.LayoutParams
			(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		valueLayout.addRule(mIsTablet ?
				RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		mValueContainer.setLayoutParams(valueLayout);

		if (!mIsTablet)
			mButton.addView(mLabel);
		mButton.addView(mValueContainer);

		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		mButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mButton);
	}

	/**
	 * Set FieldInfo
	 * @param info
	 * @param position
	 */
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position)
	{
		// Colors and padding are reset before the initializer runs, so a new binding does not keep
		// an earlier initializer's changes.
		mInfo = info;

		mLabel.setText(info.mTitle);

		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		setBackgroundColor(Color.TRANSPARENT);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		int textColor = theme.getColor(ThemePrefs.COLOR_TEXT);
		mLabel.setTextColor(textColor);
		mLabel.setPadding(mPadding,0,0,0);
		// The padding sits on the side away from the label: left on tablets, right on phones.
		if (mIsTablet)
			mValueContainer.setPadding(mPadding,0,0,0);
		else
			mValueContainer.setPadding(0,0,mPadding,0);

		// The listener reads mInfo at click time, so it uses the most recently bound info.
		mButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mInfo.mInitializer != null) {
					mInfo.mInitializer.onClick(MultiButtonFieldView.this);
				}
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

	public ParcelableEntity getEntity()
	{
		return mParent.getEntity();
	}

	public ContentValues getModel()
	{
		return mParent.getEntity().getEntityValues();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int labelHeight = 0;
		int controlWidth = width;
		// On tablets the label takes exactly width/5, and the button gets the remainder.
		if (mIsTablet) {
			mLabel.measure(MeasureSpec.makeMeasureSpec(width/5, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			controlWidth -= width/5;
			labelHeight = mLabel.getMeasuredHeight();
		}
		mButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		// The button is measured again at exactly mMinHeight when its content is shorter.
		if (mButton.getMeasuredHeight() < mMinHeight) {
			mButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, Math.max(labelHeight, mButton.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Both children are centered vertically; the button starts after the tablet label.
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
