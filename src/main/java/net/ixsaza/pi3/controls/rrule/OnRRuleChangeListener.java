package net.ixsaza.pi3.controls.rrule;

import com.google.ical.values.RRule;

/**
 * Told by the recurrence controls each time the user changes the rule they edit.
 */
public interface OnRRuleChangeListener {
	public void onRRuleChanged(RRule rrule);
}
