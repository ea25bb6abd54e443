package drarania.config.autolaunch;

/**
 * Implement this to confirm whether startup on login should take place.
 *
 */
public interface AutoLaunchConfirmationListener {
	/**
	 * Return true to let auto-launch be enabled, false to decline.
	 */
	boolean confirmEnable();
}
