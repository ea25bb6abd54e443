package drarania.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import drarania.Drarania;

/**
 * The Class OvpnOutputDrainer is made to drain all output from a spun off
 * Drarania process to the logger
 */
public class OvpnOutputDrainer extends Thread {
	private final Process p;
	private final String name;

	/**
	 * Instantiates a new async stdout drainer thread.
	 *
	 * @param name
	 *            child's process name for later identification
	 * @param p
	 *            Process from which the output needs to be drained
	 */
	public OvpnOutputDrainer(String name, Process p) {
		super(name);
		this.name = name;
		this.p = p;
	}

	/**
	 * Reads the child's stdout line by line until end of stream, prefixing each line with the
	 * name.
	 */
	public void run() {
		if (p == null)
			return;
		InputStreamReader isr = new InputStreamReader(p.getInputStream());
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		// The loop runs once more after the last line, when readLine returns null, logging "output
		// drained." before stopping.
		while (line != null) {
			try {
				line = br.readLine();
				Drarania.getLogger().println(
						name + ": "
								+ (line != null ? line : "output drained."));
			} catch (IOException e) {
				e.printStackTrace();
				// A read failure stops draining instead of retrying on a broken stream.
				break;
			}
		}
	}
}
