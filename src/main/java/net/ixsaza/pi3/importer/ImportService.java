/*
 * Runs an ImportEngine inside an unbound Android service: onCreate builds the engine with the
 * service as its context, and a start intent whose "serviceCommand" extra is 1 runs the engine's
 * import on a new thread, so the import does not block the main thread.
 */
package net.ixsaza.pi3.importer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImportService extends Service
{

	public static final String	ACTION_REPORT_PROGRESS	= "net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_PROGRESS";

	public static final String	ACTION_REPORT_ERROR		= "net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_ERROR";

	ImportEngine		mEngine;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		int retVal = super.onStartCommand(i, flags, startId);
		// Command 1 starts the import on a background thread
		if ((i != null) && (i.getIntExtra("serviceCommand", 0) == 1))
		{
			// Each command 1 starts its own new thread, and the return value from the superclass
			// is passed back unchanged.
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					mEngine.startImport();
				}
			};
			t.start();
		}
		return retVal;
	}

	@Override
	public void onCreate()
	{
		mEngine = new ImportEngine(this);
	}

}
