package drarania.connection;

import drarania.util.Logger;

/** The Class OpenVPNProcessMonitor is made to monitor whenever a Drarania process exits */
public class OpenVPNProcessMonitor implements Runnable {
	private final Process ovpnProcess;
	private final ConnectionManager cm;
	private static final Logger log = Logger.getDefaultLogger();
	
	/** Instantiates a new OpenVPN process monitor.
	 *
	 * @param p the process to wait for
	 * @param cm the connection manager notified when the process exits
	 */
	public OpenVPNProcessMonitor(Process p, ConnectionManager cm) {
		this.ovpnProcess = p;
		this.cm = cm;
	}

	/**
	 * Blocks this thread until the process exits, then reports the exit code once; a null process
	 * ends the thread at once with no callback.
	 */
	public void run() {
		if (ovpnProcess == null)
			return;
		try {
			ovpnProcess.waitFor();
			// waitFor has returned, so exitValue cannot throw here.
			int code = ovpnProcess.exitValue();
			log.println("OpenVPN process exited with the code: " + code);
			cm.ovpnProcessEnded(ovpnProcess, code);
		} catch (InterruptedException e) {
			log.println("Interrupted waiting for Drarania process");
			// The interrupt flag is restored so the caller can see it, and ovpnProcessEnded is not
			// called.
			Thread.currentThread().interrupt();
		}

	}
}
