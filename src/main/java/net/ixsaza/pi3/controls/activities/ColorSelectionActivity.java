/*
 * Lets the user pick an opaque color and returns it to the caller as an activity result, either
 * from a grid of palette swatches or from a custom hue strip, saturation/value square and hex
 * entry field. The caller passes "color", "cookie" and "allowEmpty" extras. The result carries
 * "color", with 0 meaning none, and echoes "cookie" back. Custom mode keeps its state in the
 * shared mHsv array: touch handlers and the hex field write it, and updateControls/updatePicker
 * push it to the badge, the text and the indicators, while palette mode works through mColor. The
 * chosen mode is stored in the "appColorSelector" preference, and lifecycle callbacks run the base
 * class and then notify Kiwi.
 */
package net.ixsaza.pi3.controls.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ColorSelectionActivity extends ActionBarFrameActivity {

	/**
	 * Swatch colors as 24-bit RGB with no alpha byte; getView and the grid click handler OR in
	 * 0xff000000 before use, and array order is the order cells appear in the grid.
	 */
	static final int[] msPalette = new int[] {
		0xFFFFFF,
		0xCCCCCC,
		0x999999,
		0x666666,
		0x333333,
		0xFFCCCC,
		0xCC9999,
		0x996666,
		0x663333,
		0x330000,
		0xFF9999,
		0xCC6666,
		0xCC3333,
		0x993333,
		0x660000,
		0xFF6666,
		0xFF3333,
		0xFF0000,
		0xCC0000,
		0x990000,
		0xFF9966,
		0xFF6633,
		0xFF3300,
		0xCC3300,
		0x993300,
		0xFFCC99,
		0xCC9966,
		0xCC6633,
		0x996633,
		0x663300,
		0xFF9933,
		0xFF6600,
		0xFF9900,
		0xCC6600,
		0xCC9933,
		0xFFCC66,
		0xFFCC33,
		0xFFCC00,
		0xCC9900,
		0x996600,
		0xFFFFCC,
		0xCCCC99,
		0x999966,
		0x666633,
		0x333300,
		0xFFFF99,
		0xCCCC66,
		0xCCCC33,
		0x999933,
		0x666600,
		0xFFFF66,
		0xFFFF33,
		0xFFFF00,
		0xCCCC00,
		0x999900,
		0xCCFF66,
		0xCCFF33,
		0xCCFF00,
		0x99CC00,
		0x669900,
		0xCCFF99,
		0x99CC66,
		0x99CC33,
		0x669933,
		0x336600,
		0x99FF33,
		0x99FF00,
		0x66FF00,
		0x66CC00,
		0x66CC33,
		0x99FF66,
		0x66FF33,
		0x33FF00,
		0x33CC00,
		0x339900,
		0xCCFFCC,
		0x99CC99,
		0x669966,
		0x336633,
		0x003300,
		0x99FF99,
		0x66CC66,
		0x33CC33,
		0x339933,
		0x006600,
		0x66FF66,
		0x33FF33,
		0x00FF00,
		0x00CC00,
		0x009900,
		0x66FF99,
		0x33FF66,
		0x00FF33,
		0x00CC33,
		0x009933,
		0x99FFCC,
		0x66CC99,
		0x33CC66,
		0x339966,
		0x006633,
		0x33FF99,
		0x00FF66,
		0x00FF99,
		0x00CC66,
		0x33CC99,
		0x66FFCC,
		0x33FFCC,
		0x00FFCC,
		0x00CC99,
		0x009966,
		0xCCFFFF,
		0x99CCCC,
		0x669999,
		0x336666,
		0x003333,
		0x99FFFF,
		0x66CCCC,
		0x33CCCC,
		0x339999,
		0x006666,
		0x66FFFF,
		0x33FFFF,
		0x00FFFF,
		0x00CCCC,
		0x009999,
		0x66CCFF,
		0x33CCFF,
		0x00CCFF,
		0x0099CC,
		0x006699,
		0x99CCFF,
		0x6699CC,
		0x3399CC,
		0x336699,
		0x003366,
		0x3399FF,
		0x0099FF,
		0x0066FF,
		0x0066CC,
		0x3366CC,
		0x6699FF,
		0x3366FF,
		0x0033FF,
		0x0033CC,
		0x003399,
		0xCCCCFF,
		0x9999CC,
		0x666699,
		0x333366,
		0x000033,
		0x9999FF,
		0x6666CC,
		0x3333CC,
		0x333399,
		0x000066,
		0x6666FF,
		0x3333FF,
		0x0000FF,
		0x0000CC,
		0x000099,
		0x9966FF,
		0x6633FF,
		0x3300FF,
		0x3300CC,
		0x330099,
		0xCC99FF,
		0x9966CC,
		0x6633CC,
		0x663399,
		0x330066,
		0x9933FF,
		0x6600FF,
		0x9900FF,
		0x6600CC,
		0x9933CC,
		0xCC66FF,
		0xCC33FF,
		0xCC00FF,
		0x9900CC,
		0x660099,
		0xFFCCFF,
		0xCC99CC,
		0x996699,
		0x663366,
		0x330033,
		0xFF99FF,
		0xCC66CC,
		0xCC33CC,
		0x993399,
		0x660066,
		0xFF66FF,
		0xFF33FF,
		0xFF00FF,
		0xCC00CC,
		0x990099,
		0xFF66CC,
		0xFF33CC,
		0xFF00CC,
		0xCC0099,
		0x990066,
		0xFF99CC,
		0xCC6699,
		0xCC3399,
		0x993366,
		0x660033,
		0xFF3399,
		0xFF0099,
		0xFF0066,
		0xCC0066,
		0xCC3366,
		0xFF6699,
		0xFF3366,
		0xFF0033,
		0xCC0033,
		0x990033,
	};
	
	/**
	 * Feeds the palette grid: each position maps straight to msPalette, and each cell is a
	 * ColorView of a single view type, so recycled views can be cast back and recolored.
	 */
	public class PaletteAdapter extends BaseAdapter {
		Context mCtx;
		Paint mItemPaint;
		Paint mSelectionPaint;
		int mCellSize;
		int mMargin;
		
		public PaletteAdapter(Context ctx) {
			mCtx = ctx.getApplicationContext();
			mSelectionPaint = new Paint();
			mSelectionPaint.setStyle(Style.STROKE);
			mSelectionPaint.setStrokeWidth(Utils.scale(ctx, 6.0f));
			mSelectionPaint.setColor(0xFFCC6600);
			mItemPaint = new Paint();
			mCellSize = Utils.scale(ctx, 40.0f);
			mMargin = Utils.scale(ctx, 4.0f);
		}
		@Override
		public int getCount() {
			return msPalette.length;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return msPalette[position];
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The RGB value doubles as the item id, so ids are distinct only as long as the
			// palette holds no duplicate colors.
			return msPalette[position];
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ListAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; the cast holds because getItemViewType reports one
			// type, so every recycled view came from this method. Alpha is forced opaque so the
			// value compares directly with the activity's mColor in onDraw.
			ColorView v;
			if (convertView == null) {
				v = new ColorView(ColorSelectionActivity.this);
			} else {
				v = (ColorView)convertView;
			}
			v.setColor(0xff000000 | msPalette[position]);
			return v;
		}
		
		private class ColorView extends View {
			int mColor;
			
			public void setColor(int c) {
				mColor = c;
			}

			public ColorView(Context context) {
				super(context);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Takes the full width offered by the grid column and a fixed mCellSize height, so
				// swatches stretch horizontally with the column count.
				int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
				int desiredHeight = mCellSize;
				setMeasuredDimension(desiredWidth, desiredHeight);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				mItemPaint.setColor(mColor);
				
				// The swatch equal to the activity's current mColor fills the whole cell, while
				// the others are inset by mMargin on every side; the larger square marks the
				// selection. With mMargin 4 and a cell 60 wide, an unselected swatch spans x 4 to
				// 56.
				if (mColor == ColorSelectionActivity.this.mColor) {
					canvas.drawRect(0, 0, getWidth(), getHeight(), mItemPaint);
				} else {
					canvas.drawRect(mMargin, mMargin, getWidth() - mMargin, getHeight() - mMargin, mItemPaint);
				}
			}			
		}
	}
	
	PaletteAdapter mAdapter;

	LinearLayout mRoot;
	LinearLayout mCustomSelector;
	LinearLayout mPickerContainer;
	PIRadioGroup mSelectorType;
	GridView mColorGrid;
	EditText mHex;
	View mBadge;
	View mHue;		
	View mSatValue;
	Drawable mHueIndicator;
	Button mNoneButton;
	
	/**
	 * Current custom color as hue (0..360), saturation and value (0..1), read and written by the
	 * touch handlers, the hex field, the indicators and the result.
	 */
	final float[] mHsv = { 1, 1, 1 };
	/**
	 * Only the hue slot is updated, by updatePicker; saturation and value stay 1 so the square's
	 * right edge shows the pure hue.
	 */
	final float[] mSvColor = { 1, 1, 1 };
	String mCookie;
	/**
	 * Palette selection, stored opaque; an incoming 0 becomes 0xFF000000 through initControls.
	 */
	int mColor;
	boolean mAllowNone;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return null;
	}

	/**
	 * Calls super.onCreate itself, so onCreate must not call it again. The whole view tree is
	 * built before the extras are read, because initControls writes into mHex, mBadge and
	 * mNoneButton.
	 */
	private void onCreateColorSelectionActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Prefs.getInstance(this).getInt("appColorSelector") == 2) {
			// for custom colour, show the input method and resize the content area
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			// as we don't use the input method by default, prevent it from
			// appearing to save space
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		final ThemePrefs theme = ThemePrefs.getInstance(this);
					
		// Seeds a dark grey starting point; initControls replaces it when the extras are read, and
		// onRestoreInstanceState does so on recreation.
		Color.colorToHSV(0xff333333, mHsv);

		mRoot = new LinearLayout(this);
		mRoot.setLayoutParams(Utils.fillLayout());
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(mRoot);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
	
		final OnClickListener finishClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// In custom mode (control 2) the result comes from mHsv, otherwise from the
				// palette's mColor. A mColor of -1 is opaque white 0xFFFFFFFF, the same as the
				// default extra, and when mAllowNone is set it is returned as 0.
				if (mSelectorType.getCheckedControl() == 2) {
					data.putExtra("color", Color.HSVToColor(mHsv));
				} else {					
					if (mColor == -1 && mAllowNone) {
						data.putExtra("color", 0);
					} else {
						data.putExtra("color", mColor);
					}
				}
				data.putExtra("cookie", mCookie);
				setResult(RESULT_OK, data);
				finish();
			}
		};
		mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_done, R.drawable.btn_finish, finishClick));

		mSelectorType = new PIRadioGroup(this) {
			@Override
			public void radioSelected(int id) {
				super.radioSelected(id);
				// Persists the mode so the next launch opens on the same selector, then swaps
				// which panel is shown.
				Prefs.getInstance(ColorSelectionActivity.this).setInt("appColorSelector", id);
				updateVisibility();
			}
		};
		mSelectorType.addControl(1).setText(R.string.label_recurrence_simple);
		mSelectorType.addControl(2).setText(R.string.label_recurrence_custom);
		mRoot.addView(mSelectorType);
		mRoot.addView(Utils.getSeparatorView(this, theme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));
		
		int extraSpace = mActionBar.enableLandscapePadding(true);
		mActionBar.enableMenuLandscapePadding(true);
		// Side padding is three times the landscape padding the action bar reports.
		mContainer.setPadding(extraSpace * 3, 0, extraSpace * 3, 0);
		
		// build the color picker
		LinearLayout hexLayout = new LinearLayout(this);
		hexLayout.setOrientation(LinearLayout.HORIZONTAL);
		hexLayout.setGravity(Gravity.CENTER_VERTICAL);
		hexLayout.setLayoutParams(Utils.wrapLayout());
		hexLayout.setPadding(0, 0, 0, Utils.scale(this, 5));
		
		mHueIndicator = new FilteredDrawable(this, R.drawable.indicator_hue, theme.getColor(ThemePrefs.COLOR_ICONS));
		
		final Paint indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Style.STROKE);
		indicatorPaint.setStrokeWidth(Utils.mScale * 1.0f);
		indicatorPaint.setColor(theme.getColor(ThemePrefs.COLOR_ICONS));
		
		final int indicatorRadius = Utils.scale(this, 6);
		
		mCustomSelector = new LinearLayout(this) {
			/* (non-Javadoc)
			 * @see android.widget.LinearLayout#dispatchDraw(android.graphics.Canvas)
			 */
			@Override
			protected void dispatchDraw(Canvas canvas) {
				super.dispatchDraw(canvas);
				int x = mHue.getLeft() + mPickerContainer.getLeft();
				int y = mHue.getTop() + mPickerContainer.getTop();
				
				// Hue 360 is at the top of the strip and 0 at the bottom: on a 200-pixel strip,
				// hue 90 gives an offset of 200 * 270 / 360 = 150.
				if (mHsv[0] != 360.0f) {
					y += (int)(mHue.getMeasuredHeight() * (360.0f - mHsv[0]) / 360.0f);
				}
				// The indicator's right edge touches the strip's left edge and it is centred
				// vertically on y, so it points at the strip from the side facing the
				// saturation/value square.
				mHueIndicator.setBounds(x - mHueIndicator.getIntrinsicWidth(), //
						y - (mHueIndicator.getIntrinsicHeight() / 2), //
						x, y + (mHueIndicator.getIntrinsicHeight() / 2));
				mHueIndicator.draw(canvas);

				// Saturation runs left to right and value top to bottom, so s 0.5 and v 0.25 on a
				// 200-pixel square puts the circle 100 across and 150 down from its corner.
				x = (int) (mSatValue.getLeft() + mPickerContainer.getLeft() + mSatValue.getMeasuredWidth() * mHsv[1]);
				y = (int) (mSatValue.getTop() + mPickerContainer.getTop() + mSatValue.getMeasuredHeight() * (1 - mHsv[2]));
				canvas.drawCircle(x, y, indicatorRadius, indicatorPaint);
			}
		};
		mCustomSelector.setOrientation(LinearLayout.VERTICAL);
		mCustomSelector.setLayoutParams(Utils.fillLayout());
		mCustomSelector.setGravity(Gravity.CENTER);

		// build a badge 
		mBadge = new View(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				Context ctx = getContext();
				setMeasuredDimension(Utils.scale(ctx, 80), Utils.scale(ctx, 30));
			}			
		};
		hexLayout.addView(mBadge);
		// label to give a # designation
		TextView text = new TextView(this);
		text.setText("   #");
		text.setLayoutParams(Utils.wrapLayout());
		hexLayout.addView(text);
		// entry field for hexadecimal input
		mHex = new EditText(this);
		mHex.setWidth(Utils.scale(this, 100));
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mHex.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mHex.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));			
		}
		InputFilter whitelistFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Keeps only digits and a-f/A-F, dropping everything else from the inserted text.
				// Length is not limited here; afterTextChanged parses the field only when it has
				// exactly six characters.
				final String whiteList = "abcdefABCDEF";
				SpannableStringBuilder filteredStringBuilder = new SpannableStringBuilder();
				for (int i = start; i < end; i++) {
					char currentChar = source.charAt(i);
					if (Character.isDigit(currentChar) || (whiteList.indexOf(currentChar) != -1)) {
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder;
			}
		};
		mHex.setFilters(new InputFilter[] { whitelistFilter });
		mHex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
		mHex.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only a full six-digit value is applied, so "ff8000" becomes 0xFFFF8000. The
				// comparison with the current HSV color ends the loop when updateText writes the
				// field. updatePicker, not updateControls, is called so the text being typed is
				// not rewritten.
				if (s.length() == 6) {
					int c = 0xff000000 | Integer.parseInt(s.toString(), 16);
					if (c != Color.HSVToColor(mHsv)) {
						Color.colorToHSV(c, mHsv);
						updatePicker();
					}
				}
			}
		});
		hexLayout.addView(mHex);
		mNoneButton = new Button(this);
		mNoneButton.setText(R.string.label_none);
		mNoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns 0 directly, whichever mode is selected; initControls shows this button
				// only when allowEmpty was requested.
				Intent data = new Intent();
				data.putExtra("color", 0);
				data.putExtra("cookie", mCookie);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		hexLayout.addView(mNoneButton);
		mCustomSelector.addView(hexLayout);
		
		mPickerContainer = new LinearLayout(this);
		mPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		mPickerContainer.setGravity(Gravity.CENTER_VERTICAL);
		mPickerContainer.setLayoutParams(Utils.wrapLayout());
		mPickerContainer.setPadding(0, 0, 0, Utils.scale(this, 10));
		mHue = new View(this);		
		mHue.setBackgroundResource(R.drawable.hue);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.scale(this, 30), Utils.scale(this, 200));
		params.leftMargin = Utils.scale(this, 20);
		mHue.setLayoutParams(params);
		mHue.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_MOVE //
						|| event.getAction() == MotionEvent.ACTION_DOWN //
						|| event.getAction() == MotionEvent.ACTION_UP) {
					// The touch y is clamped to the strip and mapped so the top gives 360 and the
					// bottom 0: with height 200, y 50 gives 360 - 1.8 * 50 = 270. ACTION_UP is
					// handled as well, so a tap without movement still selects.
					float y = event.getY();
					if (y < 0) y = 0;
					if (y > mHue.getMeasuredHeight()) y = mHue.getMeasuredHeight();
					float h = 360f - (360f / mHue.getMeasuredHeight()) * y;
					mHsv[0] = h;
					updateControls();
					handled = true;
				}
				return handled;
			}
		});
		
		final Paint svPaint = new Paint();
		mSatValue = new View(this) {
			LinearGradient mSvGradient;
			/* (non-Javadoc)
			 * @see android.view.View#onMeasure(int, int)
			 */
			@SuppressLint("DrawAllocation")
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The square is 200 scaled pixels whatever the measure spec says, and the vertical
				// white-to-black gradient is rebuilt here to match that height.
				int size = Utils.scale(getContext(), 200);
				mSvGradient =  new LinearGradient(0, 0, 0, size, 0xffffffff, 0xff000000, TileMode.CLAMP);
				setMeasuredDimension(size, size);
			}

			/* (non-Javadoc)
			 * @see android.view.View#onDraw(android.graphics.Canvas)
			 */
			@SuppressLint("DrawAllocation")
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				// Multiplying the vertical white-to-black gradient by a horizontal white-to-hue
				// gradient gives white at top-left, the pure hue at top-right and black along the
				// bottom; only mSvColor's hue changes between draws.
				int rgb = Color.HSVToColor(mSvColor);
				Shader svGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xffffffff, rgb, TileMode.CLAMP);
				ComposeShader s = new ComposeShader(mSvGradient, svGradient, PorterDuff.Mode.MULTIPLY);
				svPaint.setShader(s);
				canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), svPaint);				
			}			
		};
		mSatValue.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_MOVE //
						|| event.getAction() == MotionEvent.ACTION_DOWN //
						|| event.getAction() == MotionEvent.ACTION_UP) {
					// Coordinates are clamped to the square, then saturation is x/width and value
					// is 1 - y/height, keeping both within 0..1; for example x 50 on a 200-wide
					// square gives saturation 0.25.
					float x = event.getX();
					float y = event.getY();
					if (x < 0) x = 0;
					if (x > mSatValue.getMeasuredWidth()) x = mSatValue.getMeasuredWidth();

					if (y < 0) y = 0;
					if (y > mSatValue.getMeasuredHeight()) y = mSatValue.getMeasuredHeight();
					
					mHsv[1] = (1f / mSatValue.getMeasuredWidth()) * x;
					mHsv[2] = 1f - (1f / mSatValue.getMeasuredHeight()) * y;
					
					handled = true;
					updateControls();
				};
				return handled;
			}
		});
		
		// On API 11 and later this view gets a software layer, so its ComposeShader is drawn by
		// the software renderer.
		if (Utils.isAPI(11)) {
			mSatValue.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mPickerContainer.addView(mSatValue);		
		mPickerContainer.addView(mHue);
		mCustomSelector.addView(mPickerContainer);
		mRoot.addView(mCustomSelector);
				
		mColorGrid = new GridView(this);
		// Ten columns in landscape, five otherwise.
		mColorGrid.setNumColumns(Utils.isLandscape(this) ? 10 : 5);
		mAdapter = new PaletteAdapter(this);
		mColorGrid.setAdapter(mAdapter);
		mColorGrid.setLayoutParams(Utils.fillLayout());
		mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The palette choice also seeds mHsv, so switching to custom mode later starts
				// from it. The grid is refreshed so the chosen cell is drawn full-size, and the
				// result is sent 100 ms later so that highlight can appear before the activity
				// finishes. finishClick does not read its view argument, so null is passed.
				mColor = 0xff000000 | msPalette[position];
				Color.colorToHSV(mColor, mHsv);
				mAdapter.notifyDataSetChanged();
				
				mColorGrid.postDelayed(new Runnable() {
					public void run() {
						finishClick.onClick(null);
					}					
				}, 100);
			}			
		});
	
		mRoot.addView(mColorGrid);
		
		// On first launch the extras seed the state; on recreation onRestoreInstanceState does it
		// from the saved bundle instead. A missing color extra defaults to opaque white.
		if (savedInstanceState == null) {
			mCookie = getIntent().getStringExtra("cookie");
			mAllowNone = getIntent().getBooleanExtra("allowEmpty", false);
			initControls(getIntent().getIntExtra("color", 0xFFFFFFFF));
		}
		
		// The stored mode picks the checked control, and updateVisibility then shows the matching
		// panel.
		mSelectorType.checkControl(Prefs.getInstance(this).getInt("appColorSelector"));
		updateVisibility();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		// Saves the color of whichever mode is active, so after recreation initControls rebuilds
		// both mHsv and mColor from that one value.
		if (mSelectorType.getCheckedControl() == 2) {
			outState.putInt("color", Color.HSVToColor(mHsv));
		} else {
			outState.putInt("color", mColor);
		}
		outState.putBoolean("allowEmpty", mAllowNone);
		outState.putString("cookie", mCookie);
		super.onSaveInstanceState(outState);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate on recreation, when the controls already exist, so initControls can
		// refresh them before the base class restores view state.
		mCookie = savedInstanceState.getString("cookie");
		mAllowNone = savedInstanceState.getBoolean("allowEmpty");
		initControls(savedInstanceState.getInt("color"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	final void updateVisibility() {
		// Control 1 shows only the palette grid and control 2 only the custom picker; any other
		// value leaves visibility unchanged.
		switch(mSelectorType.getCheckedControl()) {
		case 1:
			mCustomSelector.setVisibility(View.GONE);
			mColorGrid.setVisibility(View.VISIBLE);
			break;
		case 2:
			mCustomSelector.setVisibility(View.VISIBLE);
			mColorGrid.setVisibility(View.GONE);
			break;
		}
	}
	
	protected void initControls(int color) {
		// colorToHSV ignores the color's alpha, and mColor is forced opaque, so a 0 ("none") input
		// shows as black in both modes.
		mNoneButton.setVisibility(mAllowNone ? View.VISIBLE : View.GONE);
		Color.colorToHSV(color,  mHsv);
		mColor = 0xFF000000 | color;
		updateControls();
	}

	final void updateControls() {
		updateText();
		updatePicker();
	}
	
	private void updateText() {	
		int color = Color.HSVToColor(mHsv);
		// Writes six lower-case hex digits without alpha and selects them all so the next
		// keystroke replaces the value. This re-enters afterTextChanged, which sees an unchanged
		// color and does nothing.
		mHex.setText(String.format("%06x", 0xFFFFFF & color));
		mHex.setSelection(0, 6);
	}
	
	final void updatePicker() {
		// update the badge
		mBadge.setBackgroundColor(Color.HSVToColor(mHsv));		
		
		// update the satValue control
		mSvColor[0] = mHsv[0];
		// mCustomSelector is invalidated because its dispatchDraw paints both indicators;
		// mSatValue redraws its gradient with the new hue.
		mCustomSelector.invalidate();
		mSatValue.invalidate();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the result first; the base class sees it only when Kiwi reports it did not
		// handle it.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The UI is built, including super.onCreate, before Kiwi.onCreate runs.
		onCreateColorSelectionActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi takes precedence; the base class builds one only when Kiwi returns
		// null.
		Dialog d = Kiwi.onCreateDialog(this, id);
		return d != null ? d : super.onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Kiwi is asked with the id alone; args reach only the base class fallback.
		Dialog d = Kiwi.onCreateDialog(this, id);
		return d != null ? d : super.onCreateDialog(id, args);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// This and the remaining lifecycle callbacks run the base class first and then notify
		// Kiwi.
		super.onDestroy();
		Kiwi.onDestroy(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}
