/*
 * Custom ViewGroup for an item preview. It shows a full-size "no item selected" label when there
 * is no model, and a scrolling ItemPreviewList above or beside a BiDirToolbar when there is one.
 * BoxLines is drawn over all of the children. Measuring decides the toolbar's side from the aspect
 * ratio and gives the list whatever space the toolbar leaves. setModel and reloadModel switch
 * which children are visible and pass the model to the list, which builds its rows and toolbar
 * buttons. Static helpers exit the preview or find a popup wrapper, depending on the host activity
 * type.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMultiselect;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ItemPreviewContainer extends ViewGroup {
	TextView mEmptyView;
	BoxLines mBoxLines;
	ItemPreviewList mList;
	BiDirToolbar mToolbar;
	BaseModel mModel;
	
	Activity mParent;
	/**
	 * Full-screen only affects the toolbar's large mode, and only when the toolbar lies
	 * horizontally.
	 */
	boolean mFullScreen;
	/**
	 * Static, so the re-entry guard in exitPreview is shared by every instance and host activity.
	 */
	static boolean exitPreviewInProgress;

	public BoxLines getBoxLines() { return mBoxLines; }
	
	public ItemPreviewContainer(Activity parent) {
		this(parent, null);
	}
	public ItemPreviewContainer(Activity parent, BaseModel model) {
		super(parent);
		mParent = parent;
		mBoxLines = new BoxLines(parent);
		
		// Create the empty view.
		final ThemePrefs theme = ThemePrefs.getInstance(parent);
		mEmptyView = new TextView(mParent) {
			@Override public boolean onTouchEvent(MotionEvent ev) {
				// A visible empty view consumes every touch, so taps on the placeholder are not
				// passed up to parent views.
				return (getVisibility() == View.VISIBLE);
			}
		};
		mEmptyView.setLayoutParams(Utils.fillLayout());
		mEmptyView.setText(R.string.label_no_item_selected_for_preview);
		mEmptyView.setGravity(Gravity.CENTER);
		mEmptyView.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEmptyView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		addView(mEmptyView);
		
		// Create the main list.
		mList = new ItemPreviewList(parent);
		addView(mList);
		
		// Create the toolbar.
		mToolbar = new BiDirToolbar(parent);
		addView(mToolbar);
		// Must come before setModel below, because ItemPreviewList.setModel configures this
		// toolbar.
		mList.setToolbar(mToolbar);
		
		mFullScreen = false;
		// Called last because updateControls touches the list, toolbar and empty view, which must
		// all exist.
		setModel(model);
	}
	public void setFullScreen(boolean f) {
		mFullScreen = f;
		invalidate();
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Wide layouts get a vertical toolbar on the right side.
		int orientation = (width > (1.2f * height) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mToolbar.setOrientation(orientation);
		mToolbar.setLargeMode(mFullScreen && (mToolbar.getOrientation() == LinearLayout.HORIZONTAL));
		// AT_MOST lets the toolbar choose its own size within the area; the list is then sized
		// from the result.
		mToolbar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						 MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		
		// Example: 480x800 with a horizontal toolbar measured 96 high leaves the list 480x704.
		int cWidth = width;
		int cHeight = height;
		if (mToolbar.getOrientation() == LinearLayout.HORIZONTAL) {
			cHeight -= mToolbar.getMeasuredHeight();
		} else {
			cWidth -= mToolbar.getMeasuredWidth();
		}
		// The empty view covers the whole area, including the toolbar's space, since the toolbar
		// is hidden whenever the empty view shows.
		mEmptyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						   MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mList.measure(MeasureSpec.makeMeasureSpec(cWidth, MeasureSpec.EXACTLY),
					  MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mEmptyView.layout(0, 0, mEmptyView.getMeasuredWidth(), mEmptyView.getMeasuredHeight());
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mToolbar.getOrientation() == LinearLayout.HORIZONTAL) {
			mToolbar.layout(0, height - mToolbar.getMeasuredHeight(), width, height);
		} else {
			// A vertical toolbar sits on the right edge at full height, beside the list, which
			// keeps its top-left origin.
			mToolbar.layout(width - mToolbar.getMeasuredWidth(), 0, width, height);
		}
		mList.layout(0, 0, mList.getMeasuredWidth(), mList.getMeasuredHeight());
	}
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines is re-sized on every size change so its drawing matches the current bounds.
		mBoxLines.init(w, h);
	}
	@Override protected void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);
		// Drawn after the children, so the lines appear on top of the list and toolbar.
		mBoxLines.draw(c);
	}
	
	public void setModel(BaseModel model) {
		mModel = model;
		updateControls();
	}
	public BaseModel getModel() {
		return mModel;
	}
	
	public void reloadModel() {
		if (mModel != null) {
			// Fetches a fresh object by class name and unique id. A new object makes
			// ItemPreviewList rebuild, because that list compares models by reference.
			mModel = ActionMultiselect.getModel(getContext(), mModel.getClass().getName(), mModel.getUniqueId());
			updateControls();
		}
	}
	public void updateControls() {
		// A null model shows only the empty view; the list still receives null so it clears its
		// rows and toolbar buttons.
		if (mModel == null) {
			mList.setVisibility(View.GONE);
			mToolbar.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.VISIBLE);
			mToolbar.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		mList.setModel(mModel);
	}
	
	// Statics
	public static void exitPreview(Activity parent) {
		// Guard against re-entrant calls; failures are ignored.
		if (!exitPreviewInProgress) {
			// Set before the exit call, so calls made while exiting return at once. Because any
			// Exception is swallowed, the flag is cleared again on those paths.
			exitPreviewInProgress = true;
			try {
				if (parent instanceof MainActivity) {
					((MainActivity)parent).exitPreview();
				} else {
					parent.finish();
				}
			} catch (Exception e) {
			}
			exitPreviewInProgress = false;
		}
	}
	
	public static View getPopupWrapper(Activity parent) {
		// The first matching activity type answers; any other activity yields null.
		if (parent instanceof MainActivity) {
			return ((MainActivity)parent).getPopupWrapper();
		}
		if (parent instanceof ItemPreviewActivity) {
			return ((ItemPreviewActivity)parent).getPopupWrapper();
		}
		if (parent instanceof ActionBarFrameActivity) {
			return ((ActionBarFrameActivity)parent).getPopupWrapper();
		}
		return null;
	}
}
