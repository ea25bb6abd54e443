package drarania.util;

/**
 * Called by the Watchdog when the system seems to have woken from sleep.
 */
public interface StateListener extends WatchdogListener {
}
