package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Vector;

/**
 * Watches the default network interface and tells its listeners when it goes
 * down or comes up.
 */
public class NetworkInterfaceWatchdog {
	private static NetworkInterfaceWatchdog instance = null;
	private static long turnaround = 1000;
	private static final File routes = new File("/proc/net/route");
	private static final Logger log = Logger.getDefaultLogger();

	private final Vector<NetworkInterfaceListener> listeners = new Vector<NetworkInterfaceListener>();
	private final Thread runner;
	private volatile boolean stop = false;
	private volatile String name = null;
	private volatile boolean up = false;

	/**
	 * Reads the current state and starts polling it.
	 */
	private NetworkInterfaceWatchdog() {
		// Polling before the thread starts means the getters hold real values as soon as
		// getInstance returns. The first comparison in the loop then runs against the real state,
		// not the default false.
		poll();
		runner = new Thread("ifacewd") {
			@Override
			public void run() {
				while (!stop && !isInterrupted()) {
					try {
						// The loop sleeps first, because the constructor has just polled.
						Thread.sleep(turnaround);
					} catch (InterruptedException e) {
						// if stop was signaled, this is the process to stop
						if (stop) return;
					}

					// Only a change of up is reported. A new interface name that is up like the
					// old one produces no event.
					boolean was = up;
					poll();
					if (was != up) {
						// The array copy lets listeners be added during the callbacks. Listeners
						// run on this thread, so a slow one delays the next poll.
						for (NetworkInterfaceListener l : listeners.toArray(new NetworkInterfaceListener[0])) {
							l.handleEvent(up);
						}
					}
				}
			}
		};
		// As a daemon thread it never keeps the JVM alive.
		runner.setDaemon(true);
		runner.start();
	}

	/**
	 * Returns the singleton instance, started on first use.
	 * 
	 * @return the network interface watchdog
	 */
	public static synchronized NetworkInterfaceWatchdog getInstance() {
		if (instance == null) instance = new NetworkInterfaceWatchdog();
		return instance;
	}

	/**
	 * Adds a listener told of every change of the default interface state.
	 * 
	 * @param listener
	 */
	public void addListener(NetworkInterfaceListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the name of the default interface, the last one known while there is none
	 */
	public String getDefaultNetworkInterfaceName() {
		return name;
	}

	/**
	 * @return true when the default interface is up
	 */
	public boolean getDefaultNetworkInterfaceState() {
		return up;
	}

	/**
	 * Stops the watchdog.
	 */
	public synchronized void shutdown() {
		stop = true;
		// stop is set before the interrupt, so the sleeping thread sees it in its catch and
		// returns. getInstance keeps returning this stopped instance.
		runner.interrupt();
	}

	/**
	 * Reads the default interface and its state.
	 */
	private void poll() {
		String current = findDefaultInterface();
		if (current == null) {
			// name keeps its last known value while there is no default interface.
			up = false;
			return;
		}
		name = current;
		try {
			NetworkInterface iface = NetworkInterface.getByName(current);
			up = iface != null && iface.isUp();
		} catch (SocketException e) {
			up = false;
		}
	}

	/**
	 * The default interface is the one carrying the default route where the
	 * routing table can be read (Linux), else the first up, non-loopback one.
	 * 
	 * @return the interface name, null when there is none
	 */
	private static String findDefaultInterface() {
		if (routes.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(routes));
				try {
					// columns: Iface Destination Gateway Flags RefCnt Use Metric Mask ...
					String line = reader.readLine();
					// The first readLine skipped the header line. A default route has both
					// destination and mask zero.
					while ((line = reader.readLine()) != null) {
						String[] fields = line.trim().split("\\s+");
						if (fields.length > 7 && fields[1].equals("00000000") && fields[7].equals("00000000")) {
							return fields[0];
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				log.println("ifacewd: could not read " + routes + ": " + e.getMessage());
			}
			// When the routing table exists there is no fallback: with no default route the result
			// is null, so the state becomes down.
			return null;
		}

		try {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (iface.isUp() && !iface.isLoopback()) return iface.getName();
			}
		} catch (SocketException e) {
			log.println("ifacewd: could not list network interfaces: " + e.getMessage());
		}
		return null;
	}
}
