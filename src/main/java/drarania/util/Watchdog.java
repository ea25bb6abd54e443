package drarania.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class to monitor the overall health of the application.
 */
public class Watchdog {
	
	/**
	 * Watchdog event type
	 */
	public static final int Tick = 1;
	
	/**
	 * Watchdog event type
	 */
	public static final int State = 2;
	
	/**
	 * Both watchdog threads start when this class loads, before getInstance is first called.
	 */
	private static Watchdog instance = new Watchdog();
	/**
	 * Both threads read this value on every loop, so a change takes effect at their next sleep.
	 */
	private static long turnaround = 1000;
	private static Thread runner, ticker;
	
	private static Vector<TickListener> tickListeners = new Vector<TickListener>();
	private static Vector<StateListener> stateListeners = new Vector<StateListener>();
	private static volatile boolean stop = false;
	
	/**
	 * Listener changes wait on these locks. The tick and state threads use tryLock instead and
	 * skip a round rather than wait.
	 */
	private static Lock statelock = null, ticklock = null;
	private static volatile boolean ignore = false;
	private static final AtomicInteger ignored_events = new AtomicInteger();
	private static final Logger log = Logger.getDefaultLogger();
	/** Listener adds and removals run on one thread of their own, in the order they were asked for. */
	private static final Executor changes = Executors.newSingleThreadExecutor(new ThreadFactory() {
		// A daemon thread, so pending listener changes never keep the JVM alive.
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "watchdog-listeners");
			t.setDaemon(true);
			return t;
		}
	});
	
	static {
		statelock = new ReentrantLock();
		ticklock = new ReentrantLock();
		
		ticker = new Thread("watchdog-tick") {
			@Override
			public synchronized void run() {
				while (!Watchdog.stop && !isInterrupted()) {
					try {
						Thread.sleep(Watchdog.turnaround);
					} catch (InterruptedException e) {
						// if stop was signaled, this is the process to stop
						if (Watchdog.stop) return;
						e.printStackTrace();
					}
					
					// call all the listeners
					try {
						// While an add or remove holds the lock, this tick is skipped, not
						// delayed.
						if (!Watchdog.tickListeners.isEmpty() &&
								ticklock.tryLock()) {
							
							try {
								Iterator<TickListener> i = tickListeners.iterator();
								while (i.hasNext()) i.next().handleEvent();
							} finally {
								ticklock.unlock();
							}
						}						
					} catch (ConcurrentModificationException e) {
						e.printStackTrace();
					}
				}
			}
		};
		ticker.setDaemon(true);
		ticker.start();
		
		runner = new Thread("watchdog-state") {
			@Override
			public synchronized void run() {
				while (!Watchdog.stop && !isInterrupted()) {
					// mark time, to see how much we spend sleeping
					long time = System.currentTimeMillis();
					
					try {
						Thread.sleep(Watchdog.turnaround);
					} catch (InterruptedException e) {
						// if stop was signaled, this is the process to stop
						if (Watchdog.stop) return;
						e.printStackTrace();
					}
					
					// call the listeners only when the sleep overran by more than two seconds
					try {
						// Fires only when the sleep overran by more than 2000 ms. For example,
						// with a turnaround of 1000, an elapsed time of 3500 fires because 3500 >
						// 3000.
						if (System.currentTimeMillis() - time > Watchdog.turnaround + 2000
								&& !Watchdog.stateListeners.isEmpty() && statelock.tryLock()) {
							try {
								Iterator<StateListener> i = stateListeners.iterator();
								while (i.hasNext()) {
									// While masked, the iterator still advances. With 3 listeners,
									// 2 overruns add 6 to the count.
									if (!ignore)
										i.next().handleEvent();
									else {
										i.next();
										ignored_events.incrementAndGet();
									}
								}
							} finally {
								statelock.unlock();
							}
						}
					} catch (ConcurrentModificationException e) {
						e.printStackTrace();
					}
				}
			}
		};
		runner.setDaemon(true);
		runner.start();
	}
	
	/**
	 * Sets the turnaround (in milliseconds)
	 * for the checks the watchdog should do;
	 * 1000 milliseconds = 1 second
	 * 
	 * @param millis
	 */
	public synchronized void setTurnaround(long millis) {
		turnaround = millis;
	}
	
	/**
	 * Stops the watchdog.
	 */
	public synchronized void shutdown() {
		// set stop flag
		stop = true;
		
		// interrupt both threads
		runner.interrupt();
		// stop is set first, so each interrupted sleep returns instead of printing a trace. The
		// threads cannot be started again.
		ticker.interrupt();
	}
	
	/**
	 * Adds a (tick, state) watchdog listener.
	 * @param type
	 * @param listener
	 */
	public synchronized void addListener(final int type, final WatchdogListener listener) {
		// Returns before the listener is actually added. The single executor thread keeps adds and
		// removes in call order, so an add followed by a remove leaves the listener removed.
		changes.execute(new Runnable() {
			public void run() {
				switch (type) {
				// A listener whose class does not match type throws ClassCastException on the
				// executor thread. An unknown type is ignored.
				case (Tick):
					try {
						log.println("Waiting for lock to add ticklistener");
						ticklock.lock();
						log.println("Obtained lock to add ticklistener");
						// add to list
						tickListeners.add((TickListener)listener);
					} finally {
						ticklock.unlock();
					}
					break;
				case (State):
					try {
						log.println("Waiting for lock to add statelistener");
						statelock.lock();
						log.println("Obtained lock to add state listener");
						// add to list
						stateListeners.add((StateListener)listener);
					} finally {
						statelock.unlock();
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Adds a watchdog state event listener.
	 * 
	 * @param listener
	 */
	public synchronized void addStateListener(StateListener listener) {
		addListener(State, listener);
	}
	
	/**
	 * Adds a watchdog tick event listener.
	 * @param tickListener
	 */
	public synchronized void addTickListener(TickListener tickListener) {
		addListener(Tick, tickListener);
	}
	
	/**
	 * Removes a (tick, state) watchdog listener.
	 * 
	 * @param type
	 * @param listener
	 */
	public synchronized void removeListener(final int type, final WatchdogListener listener) {
		changes.execute(new Runnable() {
			public void run() {
				switch (type) {
				case (Tick):
				try {
					log.println("Waiting for lock to remove tick listener");
					ticklock.lock();
					log.println("Obtained lock to remove tick listener");
					// remove from list
					tickListeners.remove(listener);
				} finally {
					ticklock.unlock();
				}
					break;
				case (State):
					try {
						log.println("Waiting for lock to remove state listener");
						statelock.lock();
						log.println("Obtained lock to remove state listener");
						// remove from list
						stateListeners.remove(listener);
					} finally {
						statelock.unlock();
					}
				}
			}
		});
	}
	
	/**
	 * Ignores all state listener events.
	 */
	public void mask() {
		ignore = true;
	}
	
	/**
	 * Unmasks the watchdog.
	 * 
	 * @return The number of ignored events.
	 */
	public int unmask() {
		ignore = false;
		
		// Reading and resetting happen in one step, so events counted in between are not lost.
		return ignored_events.getAndSet(0);
	}
	
	/**
	 * Removes a watchdog state event listener.
	 * 
	 * @param listener
	 */
	public synchronized void removeStateListener(StateListener listener) {
		removeListener(State, listener);
	}
	
	/**
	 * Removes a tick event listener.
	 * @param tickListener
	 */
	public synchronized void removeTickListener(TickListener tickListener) {
		removeListener(Tick, tickListener);
	}
	
	/**
	 * Disallows construction by other objects.
	 */
	private Watchdog() {}
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return the watchdog instance
	 */
	public static Watchdog getInstance() {
		return instance;
	}
}
