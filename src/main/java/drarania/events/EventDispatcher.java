/*
 * Keeps an ordered list of listeners and sends events to each of them, guarded by one reentrant
 * lock. notifyListeners holds the lock for the whole pass: it calls each listener's handleEvent,
 * then applies queued removals, then queued adds. addListener and removeListener change the list
 * at once only when nobody holds the lock, including the calling thread. Otherwise they queue the
 * change, and it takes effect at the end of the next notifyListeners call.
 */
package drarania.events;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import drarania.Drarania;
import drarania.util.LighweightQueue;

public class EventDispatcher <ListenerType extends Listener, EventType> {

	private LinkedList<ListenerType> listeners = new LinkedList<ListenerType>();
	private LighweightQueue<ListenerType> deferredRemovals = new LighweightQueue<ListenerType>();
	private LighweightQueue<ListenerType> deferredAdds = new LighweightQueue<ListenerType>();
	/**
	 * Held for the whole notify pass and for each direct add or remove, so the list is not changed
	 * while it is being iterated.
	 */
	final ReentrantLock lock = new ReentrantLock();

	public void addListenerDeferred(ListenerType l) {
		deferredAdds.enqueue(l);
		Drarania.getLogger().println("ed: deferred add");
	}

	public void removeListenerDeferred(ListenerType l) {
		deferredRemovals.enqueue(l);
		Drarania.getLogger().println("ed: defer removal");
	}

	public void addListener(ListenerType l) {
		Drarania.getLogger().println("ed: add listener");
		// the lock is reentrant, so a listener adding from inside notifyListeners
		// must be detected via isLocked() and deferred
		if (lock.isLocked() || !lock.tryLock()) {
			Drarania.getLogger().println("ed: failed to acquire lock, defer adding listener");
			addListenerDeferred(l);
		} else {
			Drarania.getLogger().println("ed: add listener: lock acuired");
			try {
				listeners.add(l);
			} finally {
				Drarania.getLogger().println("ed: add listener: lock released");
				lock.unlock();
			}
		}
	}

	public void removeListener(ListenerType l) {
		Drarania.getLogger().println("ed: remove listener");
		if (lock.isLocked() || !lock.tryLock()) {
			Drarania.getLogger().println("ed: failed to acquire lock, defer listener removal");
			removeListenerDeferred(l);
		} else {
			Drarania.getLogger().println("ed: remove listener: lock acuired");
			try {
				listeners.remove(l);
			} finally {
				Drarania.getLogger().println("ed: remove listener: lock released");
				lock.unlock();
			}
		}
	}

	public void notifyListeners() {
		notifyListeners(null);
	}

	public void notifyListeners(EventType event) {
		Drarania.getLogger().println("ed: notify listeners: lock acquired");
		// lock() blocks while another thread is adding, removing or notifying. Because the lock is
		// reentrant, a call from inside a listener on the same thread does not block.
		lock.lock();
		try {
			for (ListenerType l : listeners) {
				l.handleEvent(event);
				Drarania.getLogger().println("ed: notify listeners: event " + event);
			}
			Drarania.getLogger().println("ed: serving deferred requests for removal");
			// Removals run before adds. A listener that asks to be both removed and added during
			// one pass ends up registered exactly once, whichever request came first.
			while (!this.deferredRemovals.isEmpty()) {
				listeners.remove(deferredRemovals.dequeue());
				Drarania.getLogger().println("ed: remove listener...");
			}
			Drarania.getLogger().println("ed: serving deferred requests for adds");
			while (!this.deferredAdds.isEmpty()) {
				listeners.add(deferredAdds.dequeue());
				Drarania.getLogger().println("ed: add listener...");
			}
		} finally {
			lock.unlock();
		}
		Drarania.getLogger().println("ed: notify listeners: lock released");
	}

	/**
	 * The count leaves out changes still waiting in the deferred queues.
	 */
	public int getListenersCount() {
		return listeners.size();

	}
}
