package checks;

/**
 * A check of something the connection needs, run by the main window.
 */
public interface Checker {
	/**
	 * @return true when everything is fine
	 */
	boolean check();

	/**
	 * @return the translated message to show when the check failed
	 */
	String getMessage();
}
