package drarania.util;

/**
 * A listener the Watchdog calls; it is a TickListener or a StateListener.
 */
public interface WatchdogListener {
	/**
	 * Takes no arguments; the subinterface a listener implements tells which event is meant.
	 */
	void handleEvent();
}
