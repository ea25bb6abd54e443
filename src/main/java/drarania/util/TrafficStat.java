package drarania.util;

import java.util.List;

/**
 * Bytes read from and written to the tunnel, as reported by the OpenVPN
 * management interface.
 */
public class TrafficStat {
	private long in = 0;
	private long out = 0;

	/**
	 * Sets the totals from a real-time ">BYTECOUNT:in,out" notification.
	 * 
	 * @param in bytes received
	 * @param out bytes sent
	 */
	public void setStats(long in, long out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * Sets the totals from the lines of the "status" reply, which holds them as
	 * "TCP/UDP read bytes,N" and "TCP/UDP write bytes,N".
	 * 
	 * @param lines lines of the status reply
	 */
	public void setStats(List<String> lines) {
		for (String line : lines) {
			// Other lines are ignored, and a total missing from the reply keeps its previous
			// value. For example, "TCP/UDP read bytes,1024" sets in to 1024; text that is not a
			// number throws NumberFormatException.
			if (line.startsWith("TCP/UDP read bytes,")) {
				in = Long.parseLong(line.substring(line.indexOf(',') + 1).trim());
			} else if (line.startsWith("TCP/UDP write bytes,")) {
				out = Long.parseLong(line.substring(line.indexOf(',') + 1).trim());
			}
		}
	}
}
