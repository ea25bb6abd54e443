package drarania.util;

/**
 * Told when the default network interface goes down or comes up.
 */
public interface NetworkInterfaceListener {
	/**
	 * Called on the watchdog's own thread, and only when the state changes; up is the new state.
	 */
	void handleEvent(boolean up);
}
