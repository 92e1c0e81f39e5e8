/*
 * Makes a set of separate CompoundButtons behave as one radio group. Each added button gets a
 * checked-change listener: when it turns on, that listener unchecks every other registered button
 * and reports the id paired with it. Buttons and ids sit in two parallel lists, so index i in one
 * always matches index i in the other. checkControl checks a button from code with the listener
 * detached, so no callbacks fire.
 */
package net.ixsaza.pi3.controls;

import android.widget.CompoundButton;

import java.util.ArrayList;

public class VirtualRadioGroup {

	public static interface SelectionListener {
		public void radioSelected(int buttonId);
		
		public void beforeRadioSelected();
	}
	
	SelectionListener mListener;
	ArrayList<CompoundButton> mControls;
	ArrayList<Integer> mControlIds;
	/**
	 * Id of the current selection; it stays 0 until a button is checked or checkControl runs.
	 */
	int mChecked;
	
	public VirtualRadioGroup(SelectionListener listener) {
		mListener = listener;
		mControls = new ArrayList<CompoundButton>();
		mControlIds = new ArrayList<Integer>();
	}
	
	public void addControl(final CompoundButton control, int id) {
		control.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							if (mListener != null)
								mListener.beforeRadioSelected();
							
							// The result is 0 when buttonView is no longer in the list, such as a
							// removed button whose listener is still attached. In that case no
							// selection is reported.
							int id = controlChecked(buttonView);
							if (mListener != null && id != 0)
								mListener.radioSelected(id);
						}
					}
					
				});
		mControls.add(control);
		mControlIds.add(id);
	}
	
	public void removeControl(int id) {
		// The same index is removed from both lists so that they stay aligned.
		int i = mControlIds.indexOf(id);
		mControls.remove(i);
		mControlIds.remove(i);
	}
	
	private int controlChecked(CompoundButton control) {
		int checkedId = 0;
		
		for (int i = 0; i < mControls.size(); i++) {
			if (mControls.get(i) != control)
				mControls.get(i).setChecked(false);
			else
				checkedId = mControlIds.get(i);
		}
		
		return mChecked = checkedId;
	}
	
	public void checkControl(int id) {
		// Setting the listener to null stops the callbacks. setChecked below re-enters
		// onCheckedChanged, which still unchecks the other buttons but reports nothing; the
		// listener is restored afterwards.
		SelectionListener tempListener = mListener;
		mListener = null;
		
		for (int i = 0; i < mControls.size(); i++) {
			if (mControlIds.get(i) == id) {
				mControls.get(i).setChecked(true);
				break;
			}
		}
		
		// This is set even when no registered button has this id.
		mChecked = id;
		mListener = tempListener;
	}
	
	public int getCheckedControl() {
		return mChecked;
	}
}
