package net.ixsaza.pi3;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes events between the parts of one screen. Each context has its own controller; views and
 * adapters register a handler under a fixed key (a later handler under the same key replaces the
 * earlier one), and sendEvent hands an event to every handler whose supported types include its
 * type. Event type 128 means the data changed and must be reloaded, 4096 that the display must
 * be redrawn.
 */
public class CalendarController {
	public interface EventHandler {
		/** The event types (a bit mask) this handler wants. */
		long getSupportedEventTypes();

		void handleEvent(EventInfo event);
	}

	public static class EventInfo {
		public long eventType;
	}

	private static final WeakHashMap<Context, CalendarController> msInstances = new WeakHashMap<Context, CalendarController>();

	private final LinkedHashMap<Integer, EventHandler> mEventHandlers = new LinkedHashMap<Integer, EventHandler>();
	private Integer mFirstKey;
	private EventHandler mFirstHandler;

	public static CalendarController getInstance(Context context) {
		synchronized (msInstances) {
			CalendarController controller = msInstances.get(context);
			if (controller == null) {
				controller = new CalendarController();
				msInstances.put(context, controller);
			}
			return controller;
		}
	}

	public static void removeInstance(Context context) {
		synchronized (msInstances) {
			msInstances.remove(context);
		}
	}

	public void registerEventHandler(int key, EventHandler handler) {
		synchronized (this) {
			mEventHandlers.put(key, handler);
		}
	}

	/** The first handler gets each event before all others. */
	public void registerFirstEventHandler(int key, EventHandler handler) {
		synchronized (this) {
			mFirstKey = key;
			mFirstHandler = handler;
			mEventHandlers.remove(key);
		}
	}

	public void deregisterEventHandler(int key) {
		synchronized (this) {
			if (mFirstKey != null && mFirstKey == key) {
				mFirstKey = null;
				mFirstHandler = null;
			}
			mEventHandlers.remove(key);
		}
	}

	public void deregisterAllEventHandlers() {
		synchronized (this) {
			mFirstKey = null;
			mFirstHandler = null;
			mEventHandlers.clear();
		}
	}

	public void sendEvent(Object sender, long eventType) {
		EventInfo event = new EventInfo();
		event.eventType = eventType;

		// Handlers may register or drop others while they handle the event, so it goes to the
		// ones registered now that are still registered when their turn comes.
		ArrayList<Map.Entry<Integer, EventHandler>> handlers;
		EventHandler first;
		synchronized (this) {
			first = mFirstHandler;
			handlers = new ArrayList<Map.Entry<Integer, EventHandler>>(mEventHandlers.entrySet());
		}

		if (first != null && (first.getSupportedEventTypes() & eventType) != 0) {
			first.handleEvent(event);
		}
		for (Map.Entry<Integer, EventHandler> entry : handlers) {
			EventHandler handler = entry.getValue();
			boolean registered;
			synchronized (this) {
				registered = mEventHandlers.get(entry.getKey()) == handler;
			}
			if (registered && (handler.getSupportedEventTypes() & eventType) != 0) {
				handler.handleEvent(event);
			}
		}
	}
}
