/*
 * Runs calendar data loads on one background thread fed by a blocking queue, and posts results
 * through a Handler made on the constructing thread. The thread takes a request, drops any older
 * queued requests of the same class in favour of the newest one, calling skipRequest on each one
 * it drops, and then processes the one left. An atomic sequence number lets a model load tell
 * whether a newer load was queued while it ran, which picks either the success callback or the
 * cancel callback. Queued work is handled only once startBackgroundThread has run, and
 * stopBackgroundThread ends the loop by queueing a shutdown request.
 */
package net.ixsaza.pi3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class ModelLoader
{
    /**
     * Marks, in an array the caller supplies, which days of a window have at least one event, then
     * posts uiCallback.
     */
    private static class LoadEventDaysRequest
        implements LoadRequest
    {

        private static final String PROJECTION[] = {
            "startDay", "endDay"
        };
        /**
         * Owned by the caller and filled on the loader thread; index 0 stands for startDay.
         */
        public boolean eventDays[];
        public int numDays;
        public int startDay;
        public Runnable uiCallback;

        /**
         * The array is cleared first so that days with no events end up false, and the cursor is
         * closed in finally whatever happens inside the loop.
         */
        public void processRequest(ModelLoader eventLoader)
        {
            Handler handler = eventLoader.mHandler;
            ContentResolver resolver = eventLoader.mResolver;
            Arrays.fill(eventDays, false);
            Cursor cursor = PIOwnCalendarContract.EventDays.query(resolver, startDay, numDays, PROJECTION);
            int startDayColumnIndex;
            int endDayColumnIndex;
            int firstDay;
            int lastDay;
            int firstIndex;
            try
            {
                startDayColumnIndex = cursor.getColumnIndexOrThrow("startDay");
                endDayColumnIndex = cursor.getColumnIndexOrThrow("endDay");
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    firstDay = cursor.getInt(startDayColumnIndex);
                    lastDay = cursor.getInt(endDayColumnIndex);
                    // Clamp the event's day span to the requested window
                    firstIndex = Math.max(firstDay - startDay, 0);
                    // The upper index is capped at 30 no matter what numDays is, so the array
                    // needs 31 entries. Example: startDay 100 and an event spanning days 98 to 140
                    // mark indices 0 through 30.
                    int lastIndex = Math.min(lastDay - startDay, 30);
                    for(int day = firstIndex; day <= lastIndex; day++)
                        eventDays[day] = true;

                } while(true);
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
            // uiCallback runs on the Handler's thread after the array has been filled.
            handler.post(uiCallback);
        }

        /**
         * When a newer event-days request replaces this one there is nothing to undo; this
         * request's uiCallback is simply never posted.
         */
        public void skipRequest(ModelLoader eventLoader)
        {
        }

        public LoadEventDaysRequest(int startDay, int numDays, boolean eventDays[], Runnable uiCallback)
        {
            this.startDay = startDay;
            this.numDays = numDays;
            this.eventDays = eventDays;
            this.uiCallback = uiCallback;
        }
    }

    /**
     * processRequest does the work on the loader thread. skipRequest is called instead when a
     * newer queued request of the same class replaces this one.
     */
    public static interface LoadRequest
    {

        public abstract void processRequest(ModelLoader eventLoader);

        public abstract void skipRequest(ModelLoader eventLoader);
    }

    /**
     * Fills a model list the caller supplies with events, plus tasks and notes if asked, for a
     * range of days, tagged with this request's sequence id.
     */
    private static class LoadModelsRequest
        implements LoadRequest
    {

        public Runnable cancelCallback;
        public boolean mIncludeNotes;
        public boolean mIncludeTasks;
        public ArrayList<BaseModel> mModels;
        public int numDays;
        public Runnable successCallback;
        /**
         * The sequence number taken when the request was queued. After loading it is compared with
         * the loader's current number.
         */
        public int id;
        public int startDay;

        public void processRequest(ModelLoader eventLoader)
        {
            // Events are loaded every time; tasks and notes are loaded only when their flags are
            // set, all into the same list.
            ModelInstance.loadEvents(eventLoader.mContext, mModels, startDay, numDays, id, eventLoader.mSequenceNumber);
            if(mIncludeTasks)
                ModelTask.loadTasks(eventLoader.mContext, mModels, startDay, numDays, id, eventLoader.mSequenceNumber);
            if(mIncludeNotes)
                ModelNote.loadNotes(eventLoader.mContext, mModels, startDay, numDays, id, eventLoader.mSequenceNumber);
            // A newer request was queued meanwhile, so this result is stale
            if(id == eventLoader.mSequenceNumber.get())
                eventLoader.mHandler.post(successCallback);
            else
                eventLoader.mHandler.post(cancelCallback);
        }

        /**
         * A replaced model load posts its cancel callback, so the caller gets a callback either
         * way.
         */
        public void skipRequest(ModelLoader eventLoader)
        {
            eventLoader.mHandler.post(cancelCallback);
        }

        public LoadModelsRequest(int id, int startDay, int numDays, ArrayList<BaseModel> models, boolean includeTasks, boolean includeNotes, Runnable successCallback, Runnable cancelCallback)
        {
            this.id = id;
            this.startDay = startDay;
            this.numDays = numDays;
            mModels = models;
            this.successCallback = successCallback;
            this.cancelCallback = cancelCallback;
            mIncludeTasks = includeTasks;
            mIncludeNotes = includeNotes;
        }
    }

    private static class LoaderThread extends Thread
    {

        ModelLoader mEventLoader;
        LinkedBlockingQueue<LoadRequest> mQueue;

        public void run()
        {
            // Priority 10 is Android's background thread priority.
            android.os.Process.setThreadPriority(10);
            do
            {
                try
                {
                    // Blocks until a request arrives.
                    LoadRequest request = mQueue.take();
                    String className = request.getClass().getName();
                    // Skip older requests of the same type and keep only the latest one queued
                    while(!mQueue.isEmpty()) 
                    {
                        // Each pass takes the first queued request of the same class, skips the
                        // current one and removes the match. Example: after taking A0 with A1, B,
                        // A2 queued, A0 is skipped, then A1 is skipped, and A2 is processed while
                        // B stays queued.
                        Iterator<LoadRequest> iterator = mQueue.iterator();
                        boolean hasMoreRequests = false;
                        do
                        {
                            if(!iterator.hasNext())
                                break;
                            LoadRequest next = iterator.next();
                            if(!next.getClass().getName().equals(className))
                                continue;
                            request.skipRequest(mEventLoader);
                            request = next;
                            hasMoreRequests = true;
                            break;
                        } while(true);
                        if(hasMoreRequests)
                            mQueue.remove(request);
                        else
                            break;
                    }
                    LoadRequest current = request;
                    // A shutdown request ends run, which stops the thread; it is recognised by its
                    // type and never processed.
                    if(!(current instanceof ShutdownRequest))
                        current.processRequest(mEventLoader);
                    else
                        return;
                }
                catch(InterruptedException e)
                {
                    // An interrupt is only logged and the loop goes back to waiting, so an
                    // interrupt does not stop the thread.
                    Log.e("Cal", "background LoaderThread interrupted!");
                }
            } while(true);
        }

        /**
         * Queued like any other request, so requests already ahead of it are handled before the
         * thread exits.
         */
        public void shutdown()
        {
            try
            {
                mQueue.put(new ShutdownRequest());
            }
            catch(InterruptedException e)
            {
                Log.e("Cal", "LoaderThread.shutdown() interrupted!");
            }
        }

        public LoaderThread(LinkedBlockingQueue<LoadRequest> queue, ModelLoader eventLoader)
        {
            mQueue = queue;
            mEventLoader = eventLoader;
            // This is the Java thread priority, separate from the Android priority set in run.
            setPriority(4);
        }
    }

    private static class ShutdownRequest
        implements LoadRequest
    {

        public void processRequest(ModelLoader eventLoader)
        {
        }

        public void skipRequest(ModelLoader eventLoader)
        {
        }
    }


    private ContentResolver mResolver;
    /**
     * Tied to the looper of the thread that built the loader; every callback is posted here.
     */
    public Handler mHandler;
    private LoaderThread mLoaderThread;
    private LinkedBlockingQueue<LoadRequest> mLoaderQueue;
    /**
     * Increased once for each model load, so its current value is the id of the newest model
     * request.
     */
    private AtomicInteger mSequenceNumber;
    private Context mContext;

    public ModelLoader(Context context)
    {
        mHandler = new Handler();
        mSequenceNumber = new AtomicInteger();
        // The application context, not the one passed in, is kept for the model loaders.
        mContext = context.getApplicationContext();
        mLoaderQueue = new LinkedBlockingQueue<>();
        mResolver = context.getContentResolver();
    }

    /**
     * Queues a request built by the caller; it is merged with queued requests of the same class
     * just like the built-in ones.
     */
    public void loadCustomRequest(LoadRequest request)
    {
        try
        {
            mLoaderQueue.put(request);
        }
        catch(InterruptedException e)
        {
            Log.e("Cal", "loadEventDaysInBackground() interrupted!");
        }
    }

    /**
     * Event-days requests take no sequence number; only merging in the queue drops older ones.
     */
    void loadEventDaysInBackground(int startDay, int numDays, boolean eventDays[], Runnable uiCallback)
    {
        LoadEventDaysRequest request = new LoadEventDaysRequest(startDay, numDays, eventDays, uiCallback);
        try
        {
            mLoaderQueue.put(request);
        }
        catch(InterruptedException e)
        {
            Log.e("Cal", "loadEventDaysInBackground() interrupted!");
        }
    }

    public void loadModelsInBackground(int numDays, ArrayList<BaseModel> events, int startDay, boolean includeTasks, boolean includeNotes, Runnable successCallback, Runnable cancelCallback)
    {
        // The number goes up before queueing, so any older model request, queued or running, ends
        // with its cancel callback.
        int id = mSequenceNumber.incrementAndGet();
        LoadModelsRequest request = new LoadModelsRequest(id, startDay, numDays, events, includeTasks, includeNotes, successCallback, cancelCallback);
        try
        {
            mLoaderQueue.put(request);
        }
        catch(InterruptedException e)
        {
            Log.e("Cal", "loadEventsInBackground() interrupted!");
        }
    }

    /**
     * Requests queued before this call wait in the queue until the thread starts.
     */
    public void startBackgroundThread()
    {
        mLoaderThread = new LoaderThread(mLoaderQueue, this);
        mLoaderThread.start();
    }

    /**
     * Only queues a shutdown request and does not wait for the thread to finish.
     */
    public void stopBackgroundThread()
    {
        mLoaderThread.shutdown();
    }
}
