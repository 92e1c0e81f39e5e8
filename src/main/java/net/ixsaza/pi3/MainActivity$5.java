/*
 * Runnable that asks the Audio helper to resume recording for the activity if that is needed.
 */
package net.ixsaza.pi3;

import net.ixsaza.pi3.audio.Audio;

class MainActivity$5 implements Runnable
{

	final MainActivity mainActivity;

	public void run()
	{
		Audio.resumeRecordingIfNeeded(mainActivity);
	}

	MainActivity$5(MainActivity activity)
	{
		super();
		mainActivity = activity;
	}
}
