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
	
	public static final int ICONS_PER_LINE = 3;

	Prefs mPrefs;
	ThemePrefs mTheme;
	
	LinearLayout mControlsContainer;
	PIRadioGroup mSelectorGroup;
	
	ListView mList;
	IconListAdapter mAdapter;
	
	String mCookie;
	String mIcon;
	
	static char[] emoji_group_1 = {};
	static char[] emoji_group_2 = {};
	static char[] emoji_group_3 = {};
	static char[] emoji_group_4 = {};
	static char[] emoji_group_5 = {};
	
	static char[][] emojiGroups = { emoji_group_1, emoji_group_2, emoji_group_3, emoji_group_4, emoji_group_5 };
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int menuId) {
			}
		};
	}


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

        mSelectorGroup = new PIRadioGroup(this) {
        	public void radioSelected(int controlId) {
        		super.radioSelected(controlId);
        		mAdapter.notifyDataSetChanged();
        	}
        };
        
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
        mList.setBackgroundColor(mTheme.getColor(1));
        mList.setFadingEdgeLength(0);
        mList.setSelector(mTheme.getButtonBg());
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mAdapter = new IconListAdapter();
        mList.setAdapter(mAdapter);
        
        mControlsContainer.addView(mList);
        
		if( savedInstanceState == null)
			init( getIntent().getExtras());
	}
	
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

        bundle.putString("icon", mIcon);
        bundle.putInt("group", mSelectorGroup.getCheckedControl());
        
        super.onSaveInstanceState(bundle);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (!Kiwi.onActivityResult(this, requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

	@Override
	public void onCreate(Bundle bundle) {
		onCreateIconSelectionActivity(bundle);
        Kiwi.onCreate(this, true);
	}

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = Kiwi.onCreateDialog(this, id);

        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy() {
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
			int selectedGroup = mSelectorGroup.getCheckedControl();
			
			if(selectedGroup < 1)
				selectedGroup = 1;
			
			return (int)((emojiGroups[selectedGroup - 1].length + ICONS_PER_LINE - 1) / ICONS_PER_LINE);
		}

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
			if( convertView == null) {
				convertView = new IconLineView(IconSelectionActivity.this);
				convertView.setClickable(true);
				convertView.setOnTouchListener(this);
			}
			
			int selectedGroup = mSelectorGroup.getCheckedControl();

			char[] chars = emojiGroups[selectedGroup - 1];
			
			int index = position * ICONS_PER_LINE;
			
			((IconLineView)convertView).setIcons(
					new char[] {	chars[index],
									(index + 1 < chars.length) ? chars[index + 1] : 0,
									(index + 2 < chars.length) ? chars[index + 2] : 0}); 
			
			return convertView;
		}
		
    	protected class IconGestureListener extends GestureDetector.SimpleOnGestureListener {
    		View mView;
    		
    		public void setView(View v) {
    			mView = v;
    		}
    		
    		private void iconTapped(MotionEvent e) {
    			
    			if(mView instanceof IconLineView) {
    				String icon = ((IconLineView)mView).getIconAt((int)e.getX());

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
				return true;
			}
    	};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureListener.setView(v);
			return mGestureDetector.onTouchEvent(event);
		}
    }
    
    private static class IconLineView extends LinearLayout {
    	
    	TextView[] mTextViews;
    	char[] mChars;
    	
    	public IconLineView(Context context) {
    		super(context);

    		setOrientation(LinearLayout.HORIZONTAL);
    		
    		mTextViews = new TextView[ICONS_PER_LINE];
    		
    		for(int i=0; i<mTextViews.length; i++) {
    			mTextViews[i] = new TextView(context);
    			
    			mTextViews[i].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    			mTextViews[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    			mTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
    			
    			addView(mTextViews[i]);
    		}
    	}
    	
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
