package drarania.connection.preflight;

/**
 * Thrown when no remaining server config passes the preflight checks.
 */
public class SFPreflightException extends Exception {
	private static final long serialVersionUID = 1L;
}
