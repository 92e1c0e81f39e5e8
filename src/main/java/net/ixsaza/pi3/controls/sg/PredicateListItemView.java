/*
 * List row showing one ComparisonPredicate's text, whose inherited delete button reports that
 * predicate to the listener.
 */
package net.ixsaza.pi3.controls.sg;

import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.data.model.ModelSmartGroup.ComparisonPredicate;

public class PredicateListItemView extends RemovableListItem {

	public interface OnDeleteListener {
		public void onDelete(ComparisonPredicate predicate);
	}
	
	ComparisonPredicate mPredicate;

	public PredicateListItemView(Context ctx, final OnDeleteListener listener) {
		super(ctx);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the predicate most recently given to setPredicate, or null if none was
				// set yet.
				listener.onDelete(mPredicate);
			}
		});
	}
	
	public void setPredicate(ComparisonPredicate predicate) {
		mPredicate = predicate;
		mLabel.setText(predicate.toCS(getContext()));
	}

}
