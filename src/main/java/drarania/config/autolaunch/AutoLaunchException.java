/*
 * Checked exception the auto-launch managers throw for failures, carrying a message, a cause, or
 * both.
 */
package drarania.config.autolaunch;

/**
 * AutoLaunch manager trouble.
 *
 */
public class AutoLaunchException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutoLaunchException(String msg) {
		super(msg);
	}
	
	public AutoLaunchException(String msg, Exception e) {
		super(msg, e);
	}
	
	public AutoLaunchException(Exception e) {
		super(e);
	}
}
