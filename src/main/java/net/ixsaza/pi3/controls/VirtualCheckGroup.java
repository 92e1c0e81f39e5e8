/*
 * Tracks checked state by object id for a set of CompoundButtons held in the parallel lists
 * mControls and mControlIds, matched by index. addControl records an unchecked entry and installs
 * a listener that stores the new state and then reports the whole selection. setSelection pushes a
 * selection into every control while the listener is detached, so those setChecked calls cause no
 * notifications.
 */
package net.ixsaza.pi3.controls;

import android.util.SparseArray;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class VirtualCheckGroup {

    SparseArray<Boolean> mSelection;
    ArrayList<CompoundButton> mControls;
    ArrayList<Integer> mControlIds;
    SelectionListener mListener;
    
    public interface SelectionListener {
        void selectionChanged(SparseArray<Boolean> selection);
    }

    public VirtualCheckGroup(SelectionListener listener) {
        super();
        
        mListener = listener;
        mSelection = new SparseArray<Boolean>();
        mControls = new ArrayList<CompoundButton>();
        mControlIds = new ArrayList<Integer>();
    }
    
    public void addControl(CompoundButton control, int objectId) {
    	control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controlChecked(buttonView, isChecked);
				if (mListener != null) {
				    mListener.selectionChanged(mSelection);
				}
			}
		});
    	
    	mControls.add(control);
    	mSelection.put(objectId, false);
    	mControlIds.add(objectId);
    }
    
    public void removeControl(int objectId) {
    	// Removes the control from both parallel lists at the same index.
    	int i = mControlIds.indexOf(objectId);
    	mControls.remove(i);
    	mControlIds.remove(i);
    }
    
    private void controlChecked(CompoundButton control, boolean checked) {
    	// Finds the control by identity; a button not registered here leaves the selection
    	// unchanged.
    	for (int i = 0; i < mControls.size(); ++i) {
    		if (mControls.get(i) == control) {
    			mSelection.put(mControlIds.get(i), checked);
    			break;
    		}
    	}
    }
    
    public void setSelection(SparseArray<Boolean> selection) {
    	// Ids missing from the given selection become unchecked. The checked callbacks still
    	// update mSelection, but with mListener temporarily null they notify nobody.
    	SelectionListener tmp = mListener;
    	mListener = null;
    	
    	mSelection.clear();
        for (int i = 0; i < mControls.size(); ++i) {
        	int objectId = mControlIds.get(i);
        	boolean checked = selection.get(objectId, false);
        	mControls.get(i).setChecked(checked);
        	mSelection.put(objectId, checked);
        }
    	mListener = tmp;
    }
    
    /**
     * Returns the live array rather than a copy, so later checks change what the caller holds.
     */
    public SparseArray<Boolean> getSelection() {
        return mSelection;
    }
}
