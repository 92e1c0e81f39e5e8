/*
 * Shows one of five fixed character groups as rows of three glyphs and returns the tapped
 * character to the calling activity. A radio strip across the top picks the group, and its checked
 * control id, counting from 1, indexes emojiGroups. Each change makes the adapter rebuild its
 * rows. Each row view maps a touch x to one of its cells, and the gesture listener turns a single
 * tap on a filled cell into a RESULT_OK intent carrying "icon" and, when one was supplied, the
 * caller's "cookie". Cookie, icon and group survive recreation through the instance-state bundle,
 * and every lifecycle callback is also forwarded to Kiwi.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CompactCompoundButton;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsText;

public class IconSelectionActivity extends ActionBarFrameActivity {
	
	/**
	 * Row width, used both to count rows by ceiling division in getCount and to size each
	 * IconLineView; for example, 53 characters give (53 + 3 - 1) / 3 = 18 rows, and the last row
	 * holds two glyphs and one blank cell.
	 */
	public static final int ICONS_PER_LINE = 3;

	Prefs mPrefs;
	ThemePrefs mTheme;
	
	LinearLayout mControlsContainer;
	PIRadioGroup mSelectorGroup;
	
	ListView mList;
	IconListAdapter mAdapter;
	
	/**
	 * Opaque value taken from the caller's extras and echoed back unchanged in every OK result
	 * when present; it is never interpreted here.
	 */
	String mCookie;
	String mIcon;
	
	/**
	 * One glyph per entry. The first entry of each group also labels that group's selector button.
	 */
	static char[] emoji_group_1 = {
		'\uE415', '\uE056', '\uE057', '\uE414', '\uE405', '\uE106', '\uE418', '\uE417', '\uE40D', '\uE40A',
		'\uE404', '\uE105', '\uE409', '\uE40E', '\uE402', '\uE108', '\uE403', '\uE058', '\uE407', '\uE401',
		'\uE40F', '\uE40B', '\uE406', '\uE413', '\uE411', '\uE412', '\uE410', '\uE107', '\uE059', '\uE416',
		'\uE408', '\uE40C', '\uE11A', '\uE10C', '\uE32C', '\uE32A', '\uE32D', '\uE328', '\uE32B', '\uE022',
		'\uE023', '\uE327', '\uE329', '\uE32E', '\uE32F', '\uE335', '\uE334', '\uE021', '\uE337', '\uE020',
		'\uE336', '\uE13C', '\uE330', '\uE331', '\uE326', '\uE03E', '\uE11D', '\uE05A', '\uE00E', '\uE421',
		'\uE420', '\uE00D', '\uE010', '\uE011', '\uE41E', '\uE012', '\uE422', '\uE22E', '\uE22F', '\uE231',
		'\uE230', '\uE427', '\uE41D', '\uE00F', '\uE41F', '\uE14C', '\uE201', '\uE115', '\uE428', '\uE51F',
		'\uE429', '\uE424', '\uE423', '\uE253', '\uE426', '\uE111', '\uE425', '\uE31E', '\uE31F', '\uE31D',
		'\uE001', '\uE002', '\uE005', '\uE004', '\uE51A', '\uE519', '\uE518', '\uE515', '\uE516', '\uE517',
		'\uE51B', '\uE152', '\uE04E', '\uE51C', '\uE51E', '\uE11C', '\uE536', '\uE003', '\uE41C', '\uE41B',
		'\uE419', '\uE41A',
	};
	static char[] emoji_group_2 = {
		'\uE04A', '\uE04B', '\uE049', '\uE048', '\uE04C', '\uE13D', '\uE443', '\uE43E', '\uE04F', '\uE052',
		'\uE053', '\uE524', '\uE52C', '\uE52A', '\uE531', '\uE050', '\uE527', '\uE051', '\uE10B', '\uE52B',
		'\uE52F', '\uE528', '\uE01A', '\uE134', '\uE530', '\uE529', '\uE526', '\uE52D', '\uE521', '\uE523',
		'\uE52E', '\uE055', '\uE525', '\uE10A', '\uE109', '\uE522', '\uE019', '\uE054', '\uE520', '\uE306',
		'\uE030', '\uE304', '\uE110', '\uE032', '\uE305', '\uE303', '\uE118', '\uE447', '\uE119', '\uE307',
		'\uE308', '\uE444', '\uE441',
	};
	static char[] emoji_group_3 = {
		'\uE436', '\uE437', '\uE438', '\uE43A', '\uE439', '\uE43B', '\uE117', '\uE440', '\uE442', '\uE446',
		'\uE445', '\uE11B', '\uE448', '\uE033', '\uE112', '\uE325', '\uE312', '\uE310', '\uE126', '\uE127',
		'\uE008', '\uE03D', '\uE00C', '\uE12A', '\uE00A', '\uE00B', '\uE009', '\uE316', '\uE129', '\uE141',
		'\uE142', '\uE317', '\uE128', '\uE14B', '\uE211', '\uE114', '\uE145', '\uE144', '\uE03F', '\uE313',
		'\uE116', '\uE10F', '\uE104', '\uE103', '\uE101', '\uE102', '\uE13F', '\uE140', '\uE11F', '\uE12F',
		'\uE031', '\uE30E', '\uE311', '\uE113', '\uE30F', '\uE13B', '\uE42B', '\uE42A', '\uE018', '\uE016',
		'\uE015', '\uE014', '\uE42C', '\uE42D', '\uE017', '\uE013', '\uE20E', '\uE20C', '\uE20F', '\uE20D',
		'\uE131', '\uE12B', '\uE130', '\uE12D', '\uE324', '\uE301', '\uE148', '\uE502', '\uE03C', '\uE30A',
		'\uE042', '\uE040', '\uE041', '\uE12C', '\uE007', '\uE31A', '\uE13E', '\uE31B', '\uE006', '\uE302',
		'\uE319', '\uE321', '\uE322', '\uE314', '\uE503', '\uE10E', '\uE318', '\uE43C', '\uE11E', '\uE323',
		'\uE31C', '\uE034', '\uE035', '\uE045', '\uE338', '\uE047', '\uE30C', '\uE044', '\uE30B', '\uE043',
		'\uE120', '\uE33B', '\uE33F', '\uE341', '\uE34C', '\uE344', '\uE342', '\uE33D', '\uE33E', '\uE340',
		'\uE34D', '\uE339', '\uE147', '\uE343', '\uE33C', '\uE33A', '\uE43F', '\uE34B', '\uE046', '\uE345',
		'\uE346', '\uE348', '\uE347', '\uE34A', '\uE349',
	};
	static char[] emoji_group_4 = {
		'\uE036', '\uE157', '\uE038', '\uE153', '\uE155', '\uE14D', '\uE156', '\uE501', '\uE158', '\uE43D',
		'\uE037', '\uE504', '\uE44A', '\uE146', '\uE50A', '\uE505', '\uE506', '\uE122', '\uE508', '\uE509',
		'\uE03B', '\uE04D', '\uE449', '\uE44B', '\uE51D', '\uE44C', '\uE124', '\uE121', '\uE433', '\uE202',
		'\uE135', '\uE01C', '\uE01D', '\uE10D', '\uE136', '\uE42E', '\uE01B', '\uE15A', '\uE159', '\uE432',
		'\uE430', '\uE431', '\uE42F', '\uE01E', '\uE039', '\uE435', '\uE01F', '\uE125', '\uE03A', '\uE14E',
		'\uE252', '\uE137', '\uE209', '\uE154', '\uE133', '\uE150', '\uE320', '\uE123', '\uE132', '\uE143',
		'\uE50B', '\uE514', '\uE513', '\uE50C', '\uE50D', '\uE511', '\uE50F', '\uE512', '\uE510', '\uE50E',
	};
	static char[] emoji_group_5 = {
		'\uE21C', '\uE21D', '\uE21E', '\uE21F', '\uE220', '\uE221', '\uE222', '\uE223', '\uE224', '\uE225',
		'\uE210', '\uE232', '\uE233', '\uE235', '\uE234', '\uE236', '\uE237', '\uE238', '\uE239', '\uE23B',
		'\uE23A', '\uE23D', '\uE23C', '\uE24D', '\uE212', '\uE24C', '\uE213', '\uE214', '\uE507', '\uE203',
		'\uE20B', '\uE22A', '\uE22B', '\uE226', '\uE227', '\uE22C', '\uE22D', '\uE215', '\uE216', '\uE217',
		'\uE218', '\uE228', '\uE151', '\uE138', '\uE139', '\uE13A', '\uE208', '\uE14F', '\uE20A', '\uE434',
		'\uE309', '\uE315', '\uE30D', '\uE207', '\uE229', '\uE206', '\uE205', '\uE204', '\uE12E', '\uE250',
		'\uE251', '\uE14A', '\uE149', '\uE23F', '\uE240', '\uE241', '\uE242', '\uE243', '\uE244', '\uE245',
		'\uE246', '\uE247', '\uE248', '\uE249', '\uE24A', '\uE24B', '\uE23E', '\uE532', '\uE533', '\uE534',
		'\uE535', '\uE21A', '\uE219', '\uE21B', '\uE02F', '\uE024', '\uE025', '\uE026', '\uE027', '\uE028',
		'\uE029', '\uE02A', '\uE02B', '\uE02C', '\uE02D', '\uE02E', '\uE332', '\uE333', '\uE24E', '\uE24F',
		'\uE537',
	};
	
	/**
	 * Position matters: emojiGroups[i] belongs to the selector control with id i + 1, so control 1
	 * maps to emojiGroups[0].
	 */
	static char[][] emojiGroups = { emoji_group_1, emoji_group_2, emoji_group_3, emoji_group_4, emoji_group_5 };
	
	/**
	 * The listener ignores every menu id; the activity's actions come only from the action-bar
	 * buttons.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int menuId) {
			}
		};
	}


	/**
	 * Builds the full layout on every creation, including recreation, but reads intent extras only
	 * on a first launch. super.onCreate runs before the inherited mActionBar and mContainer are
	 * used.
	 */
	private void onCreateIconSelectionActivity( Bundle savedInstanceState) {

		super.onCreate( savedInstanceState);

		// pull prefs
		mPrefs = Prefs.getInstance( this);
		mTheme = ThemePrefs.getInstance( this);

		mControlsContainer = new LinearLayout(this);
		mControlsContainer.setOrientation(LinearLayout.VERTICAL);

		// add buttons
        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
            public void onClick(View v) {
            	setResult(Activity.RESULT_CANCELED);
            	finish();
            }
		}));

        // The remove result is RESULT_OK with an explicit null "icon" extra, which sets it apart
        // from cancel, whose RESULT_CANCELED carries no intent.
        mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_remove, R.drawable.btn_delete, new View.OnClickListener() {
        	public void onClick(View v) {
        		
                Intent intent = new Intent();
            	if( mCookie != null)
            		intent.putExtra( "cookie", mCookie);
                intent.putExtra( "icon", (String)null);		// remove
            	setResult(Activity.RESULT_OK, intent);
            	finish();
        	}
        }));

        // Refreshing on each radio change makes getCount and getView reread the checked group;
        // without it the list would keep the previous group's rows.
        mSelectorGroup = new PIRadioGroup(this) {
        	public void radioSelected(int controlId) {
        		super.radioSelected(controlId);
        		mAdapter.notifyDataSetChanged();
        	}
        };
        
        // Control ids start at 1, not 0, to match the selectedGroup - 1 indexing in the adapter.
        for(int i=0; i<emojiGroups.length; i++) {
            CompactCompoundButton ccb = mSelectorGroup.addControl( i + 1 );
            ccb.setText(UtilsText.emojiToString(new String(new char[] {emojiGroups[i][0]})));
            ccb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
        }
        
        mControlsContainer.addView(mSelectorGroup);
        
        mContainer.addView(mControlsContainer);

        mList = new ListView(this);
        mList.setCacheColorHint(0);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setDivider(null);
        mList.setDividerHeight(0);
        mList.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
        mList.setFadingEdgeLength(0);
        // The list's pressed and selected highlight comes from the theme's button background.
        mList.setSelector(mTheme.getButtonBg());
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mAdapter = new IconListAdapter();
        mList.setAdapter(mAdapter);
        
        mControlsContainer.addView(mList);
        
		// On recreation the saved bundle reaches init through onRestoreInstanceState instead, so
		// the intent extras are not applied a second time.
		if( savedInstanceState == null)
			init( getIntent().getExtras());
	}
	
	/**
	 * Shared by first launch (intent extras) and restore (saved bundle). A null bundle is replaced
	 * by an empty one, so the defaults apply: no cookie, null icon and group 1.
	 */
	private void init( Bundle bundle) {
		if( bundle == null)
			bundle = new Bundle();
		
		// restore state
    	if( bundle.containsKey( "cookie"))
    		mCookie = bundle.getString( "cookie");

    	mIcon = bundle.getString("icon");
		
    	int group = 1;
    	if(bundle.containsKey("group"))
    		group = bundle.getInt("group");
    	
    	mSelectorGroup.checkControl(group);
    	
    	// Refresh so the row count and glyphs follow the group just checked.
    	mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// since our layout does not depend on instance state we can set our state in instance state
		init(savedInstanceState);

		// continue on our way now
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
        if( mCookie != null)
        	bundle.putString("cookie", mCookie);

        // mIcon may be null; the null is stored and comes back as null from getString in init.
        bundle.putString("icon", mIcon);
        // Saves the checked control id, which counts from 1; init passes it straight back to
        // checkControl.
        bundle.putInt("group", mSelectorGroup.getCheckedControl());
        
        super.onSaveInstanceState(bundle);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Kiwi gets the first chance at every result, and only when it returns false does the base
        // class handle it.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

	@Override
	public void onCreate(Bundle bundle) {
		onCreateIconSelectionActivity(bundle);
        // Kiwi.onCreate runs only after the layout and the initial state are in place.
        Kiwi.onCreate(this, true);
	}

    @Override
    public Dialog onCreateDialog(int id) {
        // A Kiwi dialog takes precedence; a null falls through to the base implementation.
        Dialog dialog = Kiwi.onCreateDialog(this, id);

        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {

        // Kiwi is asked with the id only, and args are passed on only to the base class.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy() {
        // This and the other lifecycle hooks below call super first, then the matching Kiwi hook.
        super.onDestroy();
        Kiwi.onDestroy(this);
    }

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

    @Override
    public void onStart() {
        super.onStart();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Kiwi.onStop(this);
    }
    
    /**
     * Supplies the rows and acts as the touch listener of every row view. One gesture detector
     * serves all rows, so onTouch records the touched row before feeding it the event.
     */
    class IconListAdapter extends BaseAdapter implements View.OnTouchListener
    {
    	IconGestureListener mGestureListener;
    	GestureDetector mGestureDetector;
    	
    	public IconListAdapter() {
    		
    		mGestureListener = new IconGestureListener();
    		mGestureDetector = new GestureDetector(IconSelectionActivity.this, mGestureListener);
    	}
    	
		@Override
		public int getCount() {
			// A checked id below 1 is treated as group 1, so the count never indexes before the
			// array.
			int selectedGroup = mSelectorGroup.getCheckedControl();
			
			if(selectedGroup < 1)
				selectedGroup = 1;
			
			// Ceiling division: a group of 112 gives (112 + 2) / 3 = 38 rows, and the last row
			// holds one glyph.
			return (emojiGroups[selectedGroup - 1].length + ICONS_PER_LINE - 1) / ICONS_PER_LINE;
		}

		/**
		 * Rows carry no item objects or ids; each row is built from its position alone.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Clickable and the touch listener are set once, when a row view is created, and
			// recycled views keep them. Being clickable lets the row consume ACTION_DOWN when the
			// detector returns false, so the rest of the gesture still reaches onTouch.
			if( convertView == null) {
				convertView = new IconLineView(IconSelectionActivity.this);
				convertView.setClickable(true);
				convertView.setOnTouchListener(this);
			}
			
			int selectedGroup = mSelectorGroup.getCheckedControl();

			char[] chars = emojiGroups[selectedGroup - 1];
			
			// Index of the row's first character. In a group of 53 characters, position 17 gives
			// index 51: cells take chars 51 and 52, and index 53 is past the end, so the third
			// cell gets 0, shown blank and not tappable.
			int index = position * ICONS_PER_LINE;
			
			((IconLineView)convertView).setIcons(
					new char[] {	chars[index],
									(index + 1 < chars.length) ? chars[index + 1] : 0,
									(index + 2 < chars.length) ? chars[index + 2] : 0}); 
			
			return convertView;
		}
		
    	/**
    	 * mView is the row last passed to setView; onTouch updates it before each event, so a tap
    	 * resolves against the row that received the touch.
    	 */
    	protected class IconGestureListener extends GestureDetector.SimpleOnGestureListener {
    		View mView;
    		
    		public void setView(View v) {
    			mView = v;
    		}
    		
    		private void iconTapped(MotionEvent e) {
    			
    			if(mView instanceof IconLineView) {
    				// The event x is in the row's own coordinates, which is the same frame as each
    				// cell's getLeft and getRight inside the row.
    				String icon = ((IconLineView)mView).getIconAt((int)e.getX());

    				// A null icon means the tap hit a cell edge, fell outside every cell or landed
    				// on a blank slot; such taps leave the activity open.
    				if (!TextUtils.isEmpty(icon)) {
	                    Intent intent = new Intent();
                    	if(mCookie != null)
                    		intent.putExtra("cookie", mCookie);
	                    intent.putExtra("icon", icon);
    	            	setResult(Activity.RESULT_OK, intent);
    	            	finish();
    				}
    			}
    		}
    		
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				iconTapped(e);
				// Returning true marks the tap as handled.
				return true;
			}
    	};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureListener.setView(v);
			// Returns the detector's verdict, so the row's own click handling runs only when the
			// detector does not consume the event.
			return mGestureDetector.onTouchEvent(event);
		}
    }
    
    /**
     * mChars keeps the array last passed to setIcons, so getIconAt can map a cell back to its raw
     * character.
     */
    private static class IconLineView extends LinearLayout {
    	
    	TextView[] mTextViews;
    	char[] mChars;
    	
    	public IconLineView(Context context) {
    		super(context);

    		setOrientation(LinearLayout.HORIZONTAL);
    		
    		mTextViews = new TextView[ICONS_PER_LINE];
    		
    		for(int i=0; i<mTextViews.length; i++) {
    			mTextViews[i] = new TextView(context);
    			
    			// Each cell takes weight 1, so the row's width is split into three equal shares.
    			mTextViews[i].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    			mTextViews[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    			mTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
    			
    			addView(mTextViews[i]);
    		}
    	}
    	
    	/**
    	 * Bounds are strict, so an x exactly on a cell edge matches no cell. The string returned
    	 * is the raw character, while the cell shows the emojiToString form; setIcons must run
    	 * before this is called.
    	 */
    	public String getIconAt(int x) {
    		String icon = null;
    		
    		for( int i=0; i<mTextViews.length; i++) {
    			if((mTextViews[i].getLeft() < x) && (mTextViews[i].getRight() > x)) {
    				
    				if (mChars[i] != 0)
    					icon = new String(new char[] {mChars[i]});
    				break;
    			}
    		}
    		
    		return icon;
    	}
    	
    	/**
    	 * chars must hold at least ICONS_PER_LINE entries, with 0 marking a blank cell. The array
    	 * is kept by reference for getIconAt.
    	 */
    	public void setIcons(char[] chars) {
    		mChars = chars;
    		
    		for( int i=0; i<mTextViews.length; i++) {

    			if(chars[i] == 0)
    				mTextViews[i].setText("");
    			else {
    				String icon = new String( new char[] {chars[i]});		
    				mTextViews[i].setText(UtilsText.emojiToString(icon));
    			}
    		}
    	}
    }
}
