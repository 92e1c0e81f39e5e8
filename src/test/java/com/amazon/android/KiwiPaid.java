package com.amazon.android;

/** Test code only: sets the app-store stand-in's answer to paid, so tests start behind the check. */
public class KiwiPaid {
	public static void set(boolean paid) {
		Kiwi.msPaid = paid;
	}
}
