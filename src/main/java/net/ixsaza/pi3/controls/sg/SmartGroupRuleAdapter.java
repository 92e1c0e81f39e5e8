/*
 * Lays out the rule set in mParent.mRules, a list of AND lists, as one flat list. Each AND list
 * shows its predicate rows and then a trigger row for adding to it; a non-empty list is then
 * followed by an OR header, and if the last list is non-empty a final trigger row follows.
 * getCount, getItem and updateRules walk this same layout to turn a position into a list and an
 * index, so a change to one must be made to all three. Any click opens
 * SmartGroupPredicateConfigureActivity for that row, and updateRules takes a bundle with the same
 * position and rule keys and places the rule back.
 */
package net.ixsaza.pi3.controls.sg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

import org.json.JSONException;

public class SmartGroupRuleAdapter extends BaseAdapter 
								   implements AdapterView.OnItemClickListener,
								   			  PredicateListItemView.OnDeleteListener {

	// ------------------------------------------------------------------------
	
	// Static Constants
	
	private static final int TYPE_TRIGGER 		= 0;
	/**
	 * The TYPE_TRIGGER values say what an Integer item means in getView: 1 adds to an AND list and
	 * 2 starts an OR. TYPE_HEADER, TYPE_REGULAR and TYPE_HEADER_OR are the markers getItem
	 * returns, and the shared values 1 and 2 make the two sets line up.
	 */
	private static final int TYPE_TRIGGER_AND 	= 1;
	private static final int TYPE_TRIGGER_OR 	= 2;
	
	private static final int TYPE_HEADER 		= 1;
	private static final int TYPE_REGULAR 		= 2;
	private static final int TYPE_HEADER_OR 	= 3;
	/**
	 * View types run from 0 to 2, giving three recycle pools.
	 */
	private static final int _TYPES 			= 3;
	
	
	// ------------------------------------------------------------------------
	
	// Instance Members
	
	SmartGroupRuleConfigureActivity mParent;
		
	
	// ------------------------------------------------------------------------
	
	// Construction
	
	public SmartGroupRuleAdapter(SmartGroupRuleConfigureActivity parent) {
		mParent = parent;
	}
	
	// ------------------------------------------------------------------------
	
	// Public Methods
	
	/**
	 * Force an update, but attempt to retain scroll position.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
	
	// ------------------------------------------------------------------------
	
	// Base Adapter Overrides
	
	public int getCount() {
		// For rules [[a,b],[c]]: the first list gives 2+1+1, the second gives 1+1+1, and 1 more is
		// added because the last list is non-empty, for 8 rows. Empty rules give 0 rows, and [[]]
		// gives 1.
		int retval = 0;
		
		boolean hasList = false;
		
		for (ModelSmartGroup.PredicateAndList and : mParent.mRules) {
			// hasList is reset for each list, so only the last list decides whether the trailing
			// row exists.
			hasList = false;
			retval += and.size() + 1;
			
			if (and.size() > 0){
				retval += 1;
				hasList = true;
			}
		}
		
		if (hasList) {
			// had OR at end, add last OR-addition 
			retval += 1;
		}
		
		return retval;
	}
	
	public Object getItem(int position) {
		// With the getCount example the rows are: 0 a, 1 b, 2 TYPE_HEADER, 3 TYPE_HEADER_OR, 4 c,
		// 5 TYPE_HEADER, 6 TYPE_HEADER_OR, 7 TYPE_REGULAR.
		int total = 0;
		
		Object retval = null;
		
		for (ModelSmartGroup.PredicateAndList and : mParent.mRules) {
			if (position - total < and.size()) {
				retval = and.get(position - total);
				break;
			}
			
			if (position - total == and.size()) {
				// type of AND is last position in rule part, highlighted +
				retval = TYPE_HEADER;
				break;
			}
			
			total += and.size() + 1;
			
			
			// An empty list has no OR header after it, so total advances only past its trigger
			// row.
			if (and.size() > 0) {
				// contains at least one OR position
				
				if (position - total == 0) {
					// position of the (highlighted) per-rule-orer
					retval = TYPE_HEADER_OR;
					break;
				}
				
				total += 1;
			}
		}
		
		// Only the trailing row, or a position past the end, reaches this point.
		if (retval == null) {
			// see if this is at the end
			retval = TYPE_REGULAR;
		}
		
		return retval;
	}
	
	public int getViewTypeCount() {
		return _TYPES;
	}
	
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// Predicates map to TYPE_REGULAR, OR headers to TYPE_HEADER, and trigger markers 1 and 2
		// to TYPE_TRIGGER, so each recycled view is of the class getView casts to.
		return item instanceof ModelSmartGroup.ComparisonPredicate ? TYPE_REGULAR : (item instanceof Integer && ((Integer) item) == TYPE_HEADER_OR ? TYPE_HEADER : TYPE_TRIGGER); 
	}	
	
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;		
		
		Object item = getItem(position);
		
		if (item instanceof ModelSmartGroup.ComparisonPredicate) {
			// predicate item
			if (v == null) {
				// Created with this adapter as its delete listener, so the row's delete action
				// reaches onDelete.
				v = new PredicateListItemView(mParent, this);
			}
			
			((PredicateListItemView) v).setPredicate((ModelSmartGroup.ComparisonPredicate) item);
		} else if (item instanceof Integer) {
			if (((Integer) item).intValue() == TYPE_HEADER_OR) {
				// "or"
				if (v == null) {
					// The header text is fixed at construction, so a recycled header needs no
					// update.
					v = new HeaderView(mParent);
				}
			} else {
				// simple text view with function label showing
				if (v == null) {
					// Marker 1 reads as and... and marker 2, the trailing row, as or...; the label
					// is set every time because the view may be recycled from the other kind.
					v = new TriggerView(mParent);
				}
				
				((TriggerView) v).mLabel.setText(mParent.getText(((Integer) item).intValue() == TYPE_TRIGGER_AND ? R.string.label_and : R.string.label_or) + "...");
			}
		}
		
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row opens the editor, including headers and triggers; for those rows rule stays
		// null, so the editor starts without a rule.
		Object item = getItem(position);
		
		String rule = null;
		
		// A predicate that fails to serialise is also sent with a null rule.
		try {
			if (item instanceof ModelSmartGroup.ComparisonPredicate) {
				rule = ((ModelSmartGroup.ComparisonPredicate) item).toJson().toString();
			}
		} catch (JSONException je) {}
		
		Intent i = new Intent(mParent, SmartGroupPredicateConfigureActivity.class);
		// The row position goes along so updateRules can later place the result at the right spot.
		i.putExtra("position", position);
		i.putExtra("rule", rule);
		
		mParent.startActivityForResult(i, 120);
	}
	
	public void onDelete(ModelSmartGroup.ComparisonPredicate predicate) {
		boolean matched = false;
		
		// remove the predicate from the first list containing it
		for (ModelSmartGroup.PredicateAndList and : mParent.mRules) {
			for (ModelSmartGroup.ComparisonPredicate test : and) {
				// Matched by identity, not equals, so only that exact object is removed.
				if (test == predicate) {
					and.remove(test);
					matched = true;
					// The loop stops right after the removal, before the iterator would step over
					// the changed list.
					break;
				}
			}
			
			if (matched) {
				break;
			}
		}
		
		notifyDataSetChanged();
	}

	// ------------------------------------------------------------------------
	
	// Misc Methods
	
	public void updateRules(Bundle data) {
		int position = data.getInt("position");
		String rule = data.getString("rule");
		
		// A null rule leaves the rules unchanged.
		if (rule != null) {
			ModelSmartGroup.ComparisonPredicate item = new ModelSmartGroup.ComparisonPredicate(rule);
			
			int total = 0;			
			boolean matched = false;
			
			// Walks the layout as getItem does. With [[a,b],[c]], position 1 replaces b and
			// position 2 appends to the first list. Position 3, the OR header, ends the walk
			// unmatched, so a new list [x] is added at the end, and position 7 does the same.
			for (ModelSmartGroup.PredicateAndList and : mParent.mRules) {
				if (position - total < and.size()) {
					and.set(position - total, item);
					matched = true;
					break;
				}
				
				if (position - total == and.size()) {
					matched = true;
					and.add(item);
					break;
				}
				total += and.size() + 1;
				
				if (and.size() > 0) {
					// contains at least one OR position
					
					if (position - total == 0) {
						// the OR header row, which starts a new AND list below
						break;
					}
					
					total += 1;
				}
			}
			
			if (!matched) {
				ModelSmartGroup.PredicateAndList list = new ModelSmartGroup.PredicateAndList();
				list.add(item);
				mParent.mRules.add(list);
			}
			
			notifyDataSetChanged();
		}
	}
	
	// ------------------------------------------------------------------------
	
	// Nested Types

	public class HeaderView extends BaseItemView {
	
		protected SpannableStringBuilder mTextBuilder;
		protected Paint mLinePaint;
		protected int mLineStroke;
		
		// ----------------------------------------
		
		// Construction
	
		public HeaderView(Context ctx) {
			super(ctx, SmartGroupRuleAdapter.this.mParent.mListView, true, 20.0f, 0, false);
			
			ThemePrefs prefs = ThemePrefs.getInstance(ctx);
			
			// mLeft comes from BaseItemView; the header always reads label_or in the icon colour
			// on the header background.
			mLeft.setTextColor(prefs.getColor(ThemePrefs.COLOR_ICONS));
			mLeft.setText(R.string.label_or);
			
			int color = prefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
			setBackgroundColor(color);
			
			// load the decoration line paint
			mLineStroke = 1;
			mLinePaint = new Paint();
			mLinePaint.setColor(prefs.getColor(ThemePrefs.COLOR_SEPARATORS));
			// The stroke width equals mLineStroke, which onDraw uses to keep the bottom line
			// inside the view.
			mLinePaint.setStrokeWidth(mLineStroke);
			mLinePaint.setStyle(Paint.Style.STROKE);
		}
		
		// ----------------------------------------
		
		// View Overrides
		@Override
		protected void onDraw(Canvas c) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			
			c.drawLine(0, 0, w, 0, mLinePaint);
			// With a stroke of 1 and height h, the bottom line sits at h - 1 so it stays within
			// the view; both lines are drawn before super.onDraw, so the text paints over them.
			c.drawLine(0, h - mLineStroke, w, h - mLineStroke, mLinePaint);
						
			super.onDraw(c);
		}

		
	}

	public class TriggerView extends RelativeLayout {
		
		// ----------------------------------------
		
		// Instance Members
		
		TextView mLabel;
		
		// ----------------------------------------
		
		// Construction
		
		public TriggerView(Context ctx) {
			super(ctx);
			setGravity(Gravity.CENTER);
			int medMargin = Utils.scale(ctx, 4);
			
			mLabel = new TextView(ctx);
			mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			mLabel.setGravity(Gravity.CENTER);
			mLabel.setPadding(0, medMargin, 0, medMargin);

			// The label fills the whole row and centres its text, so the entire row reads as one
			// button.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mLabel.setLayoutParams(lp);
			
			addView(mLabel);
		}
		
	}

}
