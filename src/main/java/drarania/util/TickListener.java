package drarania.util;

/**
 * Called by the Watchdog on every tick.
 */
public interface TickListener extends WatchdogListener {
}
