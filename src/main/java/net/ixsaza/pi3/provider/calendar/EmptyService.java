/*
 * Android service with no behaviour of its own; onBind returns null, so no client can bind to it.
 */
package net.ixsaza.pi3.provider.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
