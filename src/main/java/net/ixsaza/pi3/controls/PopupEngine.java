/*
 * Shows popup menus, toast messages and full-screen views in a PopupContainer layer that sits
 * above an app's content inside a FrameLayout wrapper. The static helpers find that container
 * through the wrapper, and constructMenu builds a scrollable column of buttons, icon rows and
 * separators from parallel label and value arrays. PopupContainer keeps at most one menu, one
 * toast and one full-screen view, places them by hand in onMeasure and onLayout, and fades each
 * one out before removing it. Menu clicks are routed to a MenuListener, which also decides which
 * items open submenus or show a check mark.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class PopupEngine {
	
	/**
	 * For DOWN_RIGHT the menu's top-left corner is placed at the given point, and for UP_LEFT its
	 * bottom-right corner is placed there, before clamping to the container.
	 */
	public enum MenuDirection {
		DOWN_RIGHT,
		UP_LEFT
	}
	
    /**
     * Callbacks keyed by the item ids from the values array; constructMenu asks hasSubmenu,
     * isCheckable and isChecked for each plain button while building the menu, and asks for
     * submenu labels and values only when such an item is clicked.
     */
    public static interface MenuListener {
        public void itemSelected(int id);
        public void menuDismissed();
        public boolean hasSubmenu(int id);
        public boolean isCheckable(int id);
        public boolean isChecked(int id);
		public CharSequence[] getSubmenuLabels(int id);
		public int[] getSubmenuValues(int id);
    }
    
    /**
     * No-op listener: nothing has a submenu or is checkable, so subclasses override only the
     * callbacks they need.
     */
    public static class BasicMenuListener implements PopupEngine.MenuListener {
        public void itemSelected(int id) {
        }
        
        public void menuDismissed() {
        }
        
        public boolean hasSubmenu(int id) {
        	return false;
        }
        
        public boolean isCheckable(int id) {
        	return false;
        }
        
        public boolean isChecked(int id) {
        	return false;
        }
        
        public CharSequence[] getSubmenuLabels(int id) {
        	return null;
        }
        
		public int[] getSubmenuValues(int id) {
        	return null;
        }
    }
    
    /**
     * Overlay that fills its parent and lays out its popup children at explicit positions instead
     * of through layout params.
     */
    public static class PopupContainer extends ViewGroup {
    	int MENU_PADDING;
    	
    	/**
    	 * Top-left corner of the open menu, computed and clamped in showPopupMenu and used as-is
    	 * by onLayout.
    	 */
    	Point mPosition;
    	ViewGroup mMenu;
    	MenuListener mListener;
    	
    	/**
    	 * Full-screen view and the margins kept free above and below it; the listener runs when
    	 * the view is dismissed.
    	 */
    	View mFullScreenView;
    	int mTopMargin;
    	int mBottomMargin;
    	Runnable mFullScreenDismissListener;
    	
    	ToastView mToast;
    	/**
    	 * Auto-hides the toast: any message on it dismisses the toast, and what is queued is
    	 * always what=0 delayed by the toast duration.
    	 */
    	Handler mToastHandler;
    	
    	ImageView mLogo;
    	int mLogoSize;
    	/**
    	 * Shared icons for submenu arrows and checked items, tinted once with the theme icon
    	 * colour and reused by every menu built for this container.
    	 */
    	ItemIconDrawable mSubmenuDrawable;
    	ItemIconDrawable mSelectedDrawable;
    	
        public PopupContainer(Context context) {
            super(context);
            setLayoutParams(new android.view.ViewGroup.LayoutParams(
            		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            		android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            
            mToastHandler = new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
					dismissToast();
				}
            };

            
            // SRC_IN keeps each icon's shape but paints it entirely in the theme icon colour.
            int iconColor = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_ICONS);
            mSubmenuDrawable = new ItemIconDrawable(context).setIcon(R.drawable.submenu);
            mSubmenuDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            
            mSelectedDrawable = new ItemIconDrawable(context).setIcon(R.drawable.selected);
            mSelectedDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	// With MATCH_PARENT this measures the container to the size offered by its parent,
        	// which the children below are then fitted into.
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	
        	if (mMenu != null) {
	        	int heightSize = getMeasuredHeight();
	        	
	        	// Capping the menu height at the container height keeps a long menu on screen,
	        	// where its ScrollView wrapper scrolls instead.
	        	mMenu.measure(
	        			MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST),
	        			MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
        	}
        	
        	if (mToast != null) {
	        	mToast.measure(
	        			MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST),
	        			MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        	}
        	
        	if (mLogo != null) {
        		mLogo.measure(
        				MeasureSpec.makeMeasureSpec(mLogoSize, MeasureSpec.EXACTLY),
        				MeasureSpec.makeMeasureSpec(mLogoSize, MeasureSpec.EXACTLY));
        	}
        	
        	// Fills the full width and the height left after both margins, e.g. 1920 high with
        	// margins 100 and 150 gives 1670.
        	if (mFullScreenView != null) {
        		int width = getMeasuredWidth();
        		int height = getMeasuredHeight() - mTopMargin - mBottomMargin;
        		
        		mFullScreenView.measure(
        				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        	}
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	if (mMenu != null) {
	        	int menuWidth = mMenu.getMeasuredWidth();
	        	int menuHeight = mMenu.getMeasuredHeight();
	
		        // Children are placed by hand, so the clamping in showPopupMenu is what keeps the
		        // menu inside the container.
		        mMenu.layout(mPosition.x, mPosition.y,
			    		mPosition.x + menuWidth,
			    		mPosition.y + menuHeight);
        	}
            
        	if (mFullScreenView != null) {
        		mFullScreenView.layout(
        				0, mTopMargin,
        				getMeasuredWidth(), getMeasuredHeight() - mBottomMargin);
        	}
        	
            if (mToast != null) {
            	int width = mToast.getMeasuredWidth();
            	int height = mToast.getMeasuredHeight();
            	int parentWidth = getMeasuredWidth();
            	int parentHeight = getMeasuredHeight();
            	
            	// Toast is centred horizontally and sits 48 scaled dp above the bottom, e.g.
            	// parent width 1080 and toast width 400 give left 340 and right 740.
            	int margin = Utils.scale(getContext(), 48);
            	
            	mToast.layout(
            			(parentWidth - width) / 2,
            			parentHeight - height - margin,
            			(parentWidth + width) / 2,
            			parentHeight - margin);
            }
            
            if (mLogo != null) {
            	mLogo.layout(
            			(getMeasuredWidth() - mLogoSize) / 2,
            			(getMeasuredHeight() - mLogoSize) / 2,
            			(getMeasuredWidth() + mLogoSize) / 2,
            			(getMeasuredHeight() + mLogoSize) / 2);
            }
        }
        
        public void showFullScreen(View view, int topMargin, int bottomMargin, Runnable listener) {
        	// Any earlier full-screen view is removed at once, without a fade, before the new one
        	// is added.
        	if (mFullScreenView != null) {
        		removeView(mFullScreenView);
        		mFullScreenView = null;
        	}
        	
        	mTopMargin = topMargin;
        	mBottomMargin = bottomMargin;
        	mFullScreenView = view;
        	mFullScreenDismissListener = listener;
        	addView(mFullScreenView);

            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(200);
            mFullScreenView.startAnimation(fade);
        }
        
        public boolean isToastVisible() {
        	return mToast != null;
        }
        
        public void updateToast(CharSequence text, int buttonImage, Runnable onClick, long duration) {
        	if (mToast == null) {
        		ToastView view = new ToastView(getContext(), text, buttonImage, onClick);
        		showToast(view, duration);
        	}
        	else {
        		mToast.setText(text);
        		mToast.setButton(buttonImage, onClick);
        		
        		// Reusing the visible toast restarts its timer: pending dismiss messages are
        		// dropped and a new one is queued for the full duration.
        		mToastHandler.removeMessages(0);
        		mToastHandler.sendEmptyMessageDelayed(0, duration);
        	}
        }
        
        public void showToast(ToastView view, long duration) {
        	boolean fadeIn = true;
            if (mToast != null) {
                removeView(mToast);
            	fadeIn = false;
            	mToast = null;
            }
            
            mToast = view;
            addView(mToast);
            
            // A toast that replaces another one appears at once (0 ms animation), so only a toast
            // shown on an empty container fades in.
            int duration2 = 200;
            if (!fadeIn)
            	duration2 = 0;
            AlphaAnimation fade = new AlphaAnimation(0.0f, 0.8f);
            fade.setDuration(duration2);
            mToast.startAnimation(fade);
            
            mToastHandler.sendEmptyMessageDelayed(0, duration);
        }

        public void dismissToastManual() {
    		// Dropping the timed message and queuing a zero-delay one makes the handler dismiss
    		// the toast on its next turn instead of at the original deadline.
    		mToastHandler.removeMessages(0);
    		mToastHandler.sendEmptyMessageDelayed(0, 0);
        }
        
        public void showPopupMenu(ViewGroup menu, Point point, MenuDirection direction, MenuListener listener, MenuEffect effect) {
            mMenu = menu;
            mListener = listener;
            // Measured here, before positioning, because the menu's size is needed to flip and
            // clamp it; the container must already be measured for the height limit to be
            // meaningful.
            mMenu.measure(
            		MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST),
            		MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            
            // pivotY is the fraction of the menu height the slide grows from: 0 grows downward
            // from the top edge, 1 grows upward from the bottom edge.
            float pivotY = 0;
	        if (direction == MenuDirection.DOWN_RIGHT) {
	        	mPosition = new Point(point.x, point.y);
	        }
	        else {
	        	// UP_LEFT anchors the bottom-right corner, e.g. point (800, 600) and a 300x400
	        	// menu give a top-left of (500, 200).
	        	mPosition = new Point(point.x - mMenu.getMeasuredWidth(),
	            		point.y - mMenu.getMeasuredHeight());
	        	
	        	pivotY = 1;
	        }
            
            if (mPosition.x < 0)
            	mPosition.x = 0;
            // For DOWN_RIGHT, if more than half the menu's height lies above the top it keeps
            // point.y and grows down, otherwise it is pinned to the top; UP_LEFT is always pinned
            // to 0.
            if (mPosition.y < 0) {
            	if (direction == MenuDirection.DOWN_RIGHT) {
            		if (-mPosition.y > mMenu.getMeasuredHeight() / 2) {
            			mPosition.y = point.y;
            			pivotY = 0;
            		}
            		else {
            			mPosition.y = 0;
            		}
            	}
            	else {
            		mPosition.y = 0;
            	}
            }
	            
            // Shift left so the right edge fits, e.g. container 1000 wide, x 800, menu 300 gives x
            // 700.
            if (mPosition.x + mMenu.getMeasuredWidth() > getMeasuredWidth())
            	mPosition.x = getMeasuredWidth() - mMenu.getMeasuredWidth();

	        // When the bottom overflows the menu is flipped above its position and grows upward,
	        // e.g. container 800 high, y 600, menu 400 gives y 200; if flipping would go above 0
	        // it is bottom-aligned instead.
	        if (mPosition.y + mMenu.getMeasuredHeight() > getMeasuredHeight()) {
	        	mPosition.y = mPosition.y - mMenu.getMeasuredHeight();
	        	
	        	if (mPosition.y < 0)
	        		mPosition.y = getMeasuredHeight() - mMenu.getMeasuredHeight();
	        	else
	        		pivotY = 1;
	        }
	            
            // The menu is added only after its position is final, because the layout pass that
            // follows reads mPosition.
            addView(menu);

            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(200);
            
            // SLIDE scales the height from 0 to full around pivotY while fading in, so the menu
            // appears to unfold from its anchored edge.
            if (effect == MenuEffect.SLIDE) {
            	AnimationSet anim = new AnimationSet(true);
            	Animation slide = new ScaleAnimation(
                    1.0f, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, pivotY);
            	slide.setDuration(200);
            
            	anim.addAnimation(fade);
            	anim.addAnimation(slide);
            	mMenu.startAnimation(anim);
            } else {
            	mMenu.startAnimation(fade);
            }
        }
        
        public void showSubmenu(ViewGroup subMenu, Point point, MenuDirection direction, MenuListener listener) {
        	// The old menu fades out and is removed later, while the submenu takes its place at
        	// once.
        	dismissView(mMenu, new Runnable() {
				public void run() {
				}
            });
        	
        	// Clearing the field first means the fading old menu is no longer treated as the open
        	// menu by touch handling or back presses.
        	mMenu = null;
        	showPopupMenu(subMenu, point, direction, listener, MenuEffect.FADE);
        }
            
        public boolean onBackPressed() {
        	boolean handled = true;
        	
        	// Back closes the menu first, otherwise the full-screen view, and reports false when
        	// neither is open so the caller can handle it.
        	if (mMenu != null) {
        		dismissMenu();
        		if (mListener != null)
        			mListener.menuDismissed();
        	}
        	else if (mFullScreenView != null) {
        		dismissFullScreenView();
        	}
        	else {
        		handled = false;
        	}
        	
        	return handled;
        }
        
        public boolean dismissMenu() {
        	if (mMenu != null) {
        		dismissView(mMenu);
        		mMenu = null;
        		return true;
        	}
        	
        	return false;
        }
        
        public void dismissFullScreenView() {
        	dismissView(mFullScreenView);
        	mFullScreenView = null;
        	mFullScreenDismissListener.run();
        }
        
        public void dismissToast() {
        	dismissView(mToast);
        	mToast = null;
        }
        
        private void dismissView(View view) {
        	dismissView(view, null);
        }
        
        private void dismissView(final View viewIn, final Runnable onDismiss) {
        	if (viewIn != null) {
            	final View view = viewIn;
	            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
	            fade.setDuration(200);
	            fade.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// Removal is posted so the child leaves the hierarchy outside the
						// animation callback; the field that referenced it has already been
						// cleared by the caller.
						post(new Runnable() {
							public void run() {
			            		removeView(view);
			            		if (onDismiss != null)
			            			onDismiss.run();
							}
						});
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
	            });
	            
	            view.startAnimation(fade);
        	}
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
        	// A press outside the open menu's bounds closes it and is swallowed, so it never
        	// reaches anything under the overlay.
        	if (ev.getAction() == MotionEvent.ACTION_DOWN && mMenu != null) {
                int x = (int)ev.getX();
                int y = (int)ev.getY();
                
                if (mMenu.getLeft() > x || mMenu.getRight() < x || mMenu.getTop() > y || mMenu.getBottom() < y) {
                	dismissMenu();
                	if (mListener != null)
                		mListener.menuDismissed();
                	
                	return true;
                }
        	}
        	
        	// With nothing open, this returns false for empty space, letting the wrapping
        	// FrameLayout pass the touch to the content beneath.
        	boolean consumed = super.dispatchTouchEvent(ev);
        	
			// A press inside the menu's bounds that no item consumed, such as on padding or a
			// separator, also closes the menu.
			if (!consumed && ev.getAction() == MotionEvent.ACTION_DOWN && mMenu != null) {
				dismissMenu();
            	if (mListener != null)
            		mListener.menuDismissed();
            	
            	consumed = true;
        	}
        	return consumed;
        }
    }
    
    /**
     * Horizontal bar with a centred text and an optional trailing icon button that runs the given
     * callback.
     */
    public static class ToastView extends LinearLayout {
		public ToastView(Context c, CharSequence text, int buttonImage, Runnable onClick) {
			super(c);
			
			setOrientation(LinearLayout.HORIZONTAL);
			
			int padding = Utils.scale(c, 8);
			setBackgroundResource(R.drawable.shadow);
			setBackgroundColor(0xFF666666);
			setGravity(Gravity.CENTER);
			
			mText = new TextView(c);
			mText.setTextColor(0xFFFFFFFF);
			mText.setText(text);
			mText.setGravity(Gravity.CENTER);
			mText.setPadding(padding, padding / 2, padding, padding / 2);
			addView(mText);
			
			ThemePrefs prefs = ThemePrefs.getInstance(c);
			
			mButton = new ImageButton(c);
			mButton.setBackgroundDrawable(prefs.getButtonBg());
			mButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mOnClick != null)
						mOnClick.run();
				}
			});
			addView(mButton);
			
			setButton(buttonImage, onClick);
		}
		
		public void setText(CharSequence text) {
			mText.setText(text);
		}
		
		public void setButton(int buttonImage, Runnable onClick) {
			// A button image of 0 hides the button; the callback is replaced only when an image is
			// given, so a hidden button keeps its earlier callback.
			mButton.setVisibility(buttonImage == 0 ? View.GONE : View.VISIBLE);
			
			if (buttonImage != 0) {
				Drawable icon = new FilteredDrawable(getContext(), buttonImage, Color.WHITE);
				mButton.setImageDrawable(icon);
				mOnClick = onClick;
			}
		}
		
		TextView mText;
		ImageButton mButton;
		
		Runnable mOnClick;
    };
    
    public enum MenuEffect {
    	SLIDE,
    	FADE
    }

	public final static int MAX_MENU_TITLE_LENGTH = 25;
	
    /**
     * Returns a FrameLayout that holds the view and a new PopupContainer added after it, so the
     * container draws and receives touches on top; pass this wrapper as the anchor to the static
     * helpers.
     */
    public static View wrapContentView(final View view) {
        final FrameLayout viewWrapper = new FrameLayout(view.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        viewWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        viewWrapper.addView(view);
        viewWrapper.addView(new PopupContainer(view.getContext()));
        
        return viewWrapper;
    }
    
    /**
     * Scans only the direct children of the given view and returns the first PopupContainer, or
     * null if the view is not a wrapper from wrapContentView.
     */
    public static PopupContainer getContainerFromWrapper(View wrapper) {
    	if (wrapper instanceof ViewGroup) {
    		ViewGroup parent = (ViewGroup) wrapper;
    		for (int i = 0; i < parent.getChildCount(); i++) {
    			View v = parent.getChildAt(i);
    			if (v instanceof PopupContainer) {
    				return (PopupContainer) v;
    			}
    		}
    	}
    	
    	return null;
    }
    
	public static void showPopupMenu(View anchor, CharSequence[] menuItems, int[] menuValues, Point p, MenuDirection direction, MenuListener listener) {
		showPopupMenu(anchor, null, menuItems, menuValues, p, direction, listener);
	}
    
    /**
     * Does nothing when the anchor is not a wrapper; constructMenu may shift p vertically before
     * the container positions the menu.
     */
    public static void showPopupMenu(View anchor, CharSequence menuTitle, CharSequence[] menuItems, int[] menuValues, Point p, MenuDirection direction, MenuListener listener) {
        PopupContainer container = getContainerFromWrapper(anchor);
        if (container != null) {
	        ViewGroup menu = constructMenu(container, menuTitle, menuItems, menuValues, p, direction, listener, false);
	        
	        container.showPopupMenu(menu, p, direction, listener, MenuEffect.SLIDE);
        }
    }
    
    public static void showToast(View anchor, CharSequence text, long duration) {
    	showToast(anchor, text, 0, null, duration);
    }
    
    public static void showToast(View anchor, CharSequence text, int buttonRes, Runnable onClick, long duration) {
        PopupContainer container = getContainerFromWrapper(anchor);
        if (container != null) {
        	// A visible toast is updated in place and its timer restarted rather than replaced.
        	if (container.isToastVisible()) {
        		container.updateToast(text, buttonRes, onClick, duration);
        	}
        	else {
        		ToastView view = new ToastView(anchor.getContext(), text, buttonRes, onClick);
        		container.showToast(view, duration);
        	}
        }
    }

    /**
     * Only acts while a toast is showing; the toast is then faded out on the handler's next turn.
     */
    public static void dismissToast(View anchor) {
        PopupContainer container = getContainerFromWrapper(anchor);
        if (container != null && container.isToastVisible()) {
        	container.dismissToastManual();
        }
    }
    
    public static ViewGroup constructMenu(final PopupContainer container, final CharSequence menuTitle, CharSequence[] menuItems, int[] menuValues,
    									     final Point p, final MenuDirection direction, final MenuListener listener, boolean isSubmenu) {
    	// Labels and values are parallel arrays, and differing lengths fail here with an assertion
    	// error before anything is built.
    	Assert.assertEquals(menuItems.length, menuValues.length);
    	
        Context c = container.getContext();
        ScrollView menuWrapper = new ScrollView(c);
        
        int padding = Utils.scale(c, 8);
        int paddingBig = Utils.scale(c, 8);
        int itemSpacing = Utils.scale(c, 1);
        menuWrapper.setBackgroundResource(R.drawable.shadow);
        menuWrapper.setFadingEdgeLength(0);
        
        // Only the top-level menu shifts its anchor by 8 scaled dp, against its growth direction;
        // this changes the caller's Point, which is then reused for positioning and for any
        // submenu, so a submenu skips the shift to avoid applying it twice.
        if (!isSubmenu) {
        	if (direction == MenuDirection.DOWN_RIGHT)
        		p.y -= paddingBig;
        	else
        		p.y += paddingBig;
        }
        
        ThemePrefs prefs = ThemePrefs.getInstance(c);
        
        // create menu content view
        final LinearLayout menu = new LinearLayout(c);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_MENU));

        if (menuTitle != null) {
	        SpannableStringBuilder str = new SpannableStringBuilder();
	        if (menuTitle.length() > MAX_MENU_TITLE_LENGTH) {
		        // Titles over 25 characters are cut at the last space found from index 25 down to
		        // 15, else at 25, then get "..."; e.g. a 30-character title with its last such
		        // space at 20 keeps 20 characters.
		        int finalLength = MAX_MENU_TITLE_LENGTH;
		        
		        // cut at the last space within the limit, if there is one
		        for (int i = MAX_MENU_TITLE_LENGTH; i >= MAX_MENU_TITLE_LENGTH / 2 + 3; i--) {
		        	if (menuTitle.charAt(i) == ' ') {
		        		finalLength = i;
		        		break;
		        	}
		        }
		        
		        str.append(menuTitle, 0, finalLength);
		        str.append("...");
	        }
	        else {
	        	str.append(menuTitle);
	        }
	        
	        TextView textView = new TextView(c);
	        textView.setText(str);
	        textView.setLayoutParams(Utils.fillLineLayout());
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	        textView.setGravity(Gravity.CENTER);
	        
	        textView.setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_ICONS));
	        textView.setTextColor(prefs.getColor(ThemePrefs.COLOR_BG_MENU));
	        textView.setPadding(padding / 2, padding / 4, padding / 2, padding / 4);
	        menu.addView(textView);
        }

        final View.OnClickListener itemListener = new View.OnClickListener() {
            public void onClick(View view) {
            	int id = view.getId();
            	
        		// Submenus reuse the parent's title, anchor and direction, and the container gets
        		// a copy of the point so the anchor is not changed by later positioning.
        		if (listener.hasSubmenu(id)) {
        			CharSequence[] submenuLabels = listener.getSubmenuLabels(id);
        			int[] submenuItems = listener.getSubmenuValues(id);
        			
        			ViewGroup subMenu = constructMenu(container, menuTitle, submenuLabels, submenuItems, p, direction, listener, true);
        			container.showSubmenu(subMenu, new Point(p.x, p.y), direction, listener);
        		}
        		else {
	                if (listener != null)
	                	listener.itemSelected(id);
	                
	                container.dismissMenu();
        		}
            }
        };
        
        int dividerColor = prefs.getColor(ThemePrefs.COLOR_NH_SEPARATORS);
        for (int i = 0; i < menuItems.length; i++) {
             // A null, empty or "-" label becomes a separator in the separator colour, itemSpacing
             // high, and gets no id or click handler.
             if (menuItems[i] == null || menuItems[i].length() == 0 || menuItems[i].equals("-")) {
                menu.addView(Utils.getSeparatorView(c, prefs.getColor(ThemePrefs.COLOR_SEPARATORS), itemSpacing));
            }
            // Create a LinearLayout for row of buttons on the menu
            else if (menuItems[i].toString().indexOf("~") != -1){
            	// A label containing "~" becomes a row of equal-width icon buttons, one per
            	// "~"-separated part, each part being parsed as a drawable resource id.
            	final String[] array = menuItems[i].toString().split("~");
              
                final LinearLayout temp = new LinearLayout(c);
                temp.setOrientation(LinearLayout.HORIZONTAL);
                temp.setLayoutParams(Utils.fillLineLayout());
            
                for (int j=0; j<array.length; j++){
                              	
                  final int iconColor = prefs.getColor(ThemePrefs.COLOR_ICONS);
                  final ImageButton btn = new ImageButton(c);
                  btn.setBackgroundDrawable(prefs.getButtonBg());  
                  btn.setMinimumHeight(0);
                  btn.setMinimumWidth(0);
                  // A part that is not a number makes parseInt throw, so such a label fails the
                  // whole menu build.
                  int drawable = Integer.parseInt(array[j]);
                  if (drawable == R.drawable.btn_calendar) {
                	  btn.setImageDrawable(new Utils.TodayDrawable(c));
                  }
                  else {
                	  btn.setImageResource(drawable);
                  }
                  btn.setColorFilter(iconColor);
                  // Row buttons get consecutive ids from the row's value, e.g. value 100 with
                  // three icons gives 100, 101 and 102, so those ids should not collide with other
                  // values.
                  btn.setId(menuValues[i] + j);
                  btn.setOnClickListener(itemListener);
                  LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
              			  LinearLayout.LayoutParams.FILL_PARENT,
              			  LinearLayout.LayoutParams.FILL_PARENT,
              			  1.0f);
                  btn.setLayoutParams(tempParams);
                  temp.addView(btn);
                }
                menu.addView(temp);
                  
                // Add divider between each row of buttons on the menu
                if (i < menuItems.length - 1){
                    menu.addView(Utils.getSeparatorView(c, dividerColor, 1));  
                } 
             }
            else {
                final Button button = new Button(c);
                button.setBackgroundDrawable(prefs.getButtonBg());
                button.setText(menuItems[i]);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setId(menuValues[i]);
                button.setTextColor(prefs.getColor(ThemePrefs.COLOR_ICONS));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                // Multi-line labels use half the vertical padding to keep the item compact.
                if (menuItems[i].toString().contains("\n")) {
                	button.setPadding(paddingBig, paddingBig / 2, paddingBig, paddingBig / 2);
                }
                else {
                    button.setPadding(paddingBig, paddingBig, paddingBig, paddingBig);
                }
                
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                
                // A submenu arrow takes precedence over the check mark: a checkable item that also
                // has a submenu shows only the arrow.
                if (listener.hasSubmenu(menuValues[i])) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, container.mSubmenuDrawable.setLeftAlign(false), null);
                }
                else if (listener.isCheckable(menuValues[i])){
                	if (listener.isChecked(menuValues[i])) {
                		button.setCompoundDrawablesWithIntrinsicBounds(container.mSelectedDrawable, null, null, null);
                	}
                	else {
                        // Unchecked items are indented by 21 scaled dp in place of the check icon
                        // that checked items draw on the left.
                        button.setPadding(button.getPaddingLeft() + Utils.scale(c, 21), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
                	}
                }
                
                button.setOnClickListener(itemListener);
                menu.addView(button);
                
                // separator between items, except after the last one
                if (i < menuItems.length - 1) {
                    menu.addView(Utils.getSeparatorView(c, dividerColor, 1));
                }
            }
        }
        // The column sits in a ScrollView so a menu taller than the container scrolls within the
        // height cap set when measuring.
        menuWrapper.addView(menu);

        return menuWrapper;
    }
}
