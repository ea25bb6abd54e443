package drarania.connection.preflight;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import drarania.Drarania;
import drarania.config.ConfigurationManager;
import drarania.connection.ServerConfig;
import drarania.util.Logger;

/**
 * This class uses ServerConfig objects and determines if they can be used to connect successfully and 
 * actually works. If they can't you can use getDefaultConfig to obtain a working configuration.
 *
 */
public class ConfigValidator {
	private final static Logger log = Logger.getDefaultLogger();
	
	/**
	 * Shared cursor for getValidConfig and getDefaultConfig; each config examined is consumed, so
	 * a second call resumes after the last one returned or rejected.
	 */
	Iterator<ServerConfig> configs;
	/** If this is set to true, we can't use UDP */
	private boolean forceTCP() {
		// Either a TCP-only setting or any proxy mode other than "none" rules out UDP; a null
		// proxy mode counts as no proxy.
		if (ConfigurationManager.getInstance().isUseTCP()) return true;
		String prx = Drarania.getConfigurationManager().getProxyMode();
		return (prx != null && !prx.equals("none"));
	}
	public ConfigValidator(Iterator<ServerConfig> configs) {
		this.configs = configs;
	}
	/** This function will simply go through all the remaining list of configs and
	 *  return one that works, or throw an SFPreflightException if no more exist */
	public ServerConfig getValidConfig() throws SFPreflightException {
		while (configs.hasNext()) {
			ServerConfig c = configs.next();
			// Stops at the first config that passes; later entries stay in the iterator for a
			// later call.
			if (testConfig(c)) return c; 
		}
		// Reached when the iterator is empty from the start or every remaining config failed.
		throw new SFPreflightException();
		
	}
	/** This function will simply go through all the remaining list of configs and
	 *  return the first usable one whose hostname resolves, without testing the connection */
	public ServerConfig getDefaultConfig() throws SFPreflightException {
		while (configs.hasNext()) {
			ServerConfig c = configs.next();
			if (validateConfig(c) && testHostname(c)) return c; 
		}
		throw new SFPreflightException();
	}
	private boolean validateConfig(ServerConfig cfg) {
		// TCP configs always pass; a UDP config passes only when TCP is not forced.
		if (cfg.getProtocol() == ServerConfig.OVPNProtocol.UDP && forceTCP()) return false;
		return true;
	}
	private boolean testConfig(ServerConfig cfg) {
		if (!validateConfig(cfg)) return false;
		if (!testHostname(cfg)) return false;
		// Exactly one of the two protocol probes runs, chosen by the config's protocol.
		if (cfg.getProtocol() == ServerConfig.OVPNProtocol.UDP && !testConnectionUDP(cfg.getHost(), cfg.getPort())) return false;
		if (cfg.getProtocol() == ServerConfig.OVPNProtocol.TCP && !testConnectionTCP(cfg.getHost(), cfg.getPort())) return false;
		return true;
	}
	private boolean testHostname(ServerConfig cfg) {
		log.println("Testing hostname for: "+cfg.getHost());
		try {
			InetAddress inetAdd = InetAddress.getByName(cfg.getHost());
			log.println("IP Address is : " + inetAdd.getHostAddress());
			return true;
		} catch (UnknownHostException uhe) {
			log.println("Unknown host: "+cfg.getHost());
			return false;
		}
	}
	private boolean testConnectionTCP(String hostname, int port) {
		log.println("Running TCP test on "+hostname+":"+port);
		
		try {
			// Create a URL object
			// Probes the port over HTTPS, so the server is expected to answer with TLS; any other
			// reply surfaces as an IOException and fails the test.
			URL tcpURL = new URL("https://"+hostname+":"+port);

			// Construct URL connection object
	        URLConnection conn = tcpURL.openConnection();
	        // Create an input stream from the URL connection
	        InputStream input = conn.getInputStream();
	        
			// Connect to the url
			conn.connect();

			// Create reader object for input stream
			BufferedReader inFromServer = new BufferedReader(new InputStreamReader(input));
			// The line read is discarded; only whether the read completes without an IOException
			// matters.
			@SuppressWarnings("unused")
			String result = inFromServer.readLine();
			inFromServer.close();
		} catch (SSLHandshakeException e) {
			// This is acceptable
			log.println("Exception during handshake, acceptable as was able to connect.");
		} catch (UnknownHostException e1) {
			log.println("Could not find host "+hostname+":"+port);
			return false;
		} catch (IOException e1) {
			log.println("Exception testing "+hostname+":"+port, e1);
			return false;
		}

		// Reached after a full read or a handshake failure; both count as reachable.
		return true;
	}
	/**
	 * Parses pairs of hex digits, e.g. "4ff3" gives {0x4f, 0xf3}. An odd-length string throws
	 * StringIndexOutOfBoundsException on the last pair, and a non-hex digit yields -1 from
	 * Character.digit, producing a wrong byte instead of an error.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	private String getUDPHelloData() {
		return "38:76:cd:a4:be:7c:12:56:2c:c9:dc:0d:f7:ed:f9:45:7d:46:51:80:31:26:7c:e0:f2:6e:43:c3:07:00:00:00:01:4f:f3:35:c7:00:00:00:00:00";
		
	}
	private boolean testConnectionUDP(String hostname, int port) {
		log.println("Running UDP test on "+hostname+":"+port);
		DatagramSocket clientSocket = null;
        try
		{
		   //Create socket
		   log.println("Creating socket");
		   clientSocket = new DatagramSocket();

		   //Create message to send
		   InetAddress IPAddress = InetAddress.getByName(hostname);
		   byte[] receiveData = new byte[1024];
		   // The colons must be removed first, because hexStringToByteArray reads strictly two
		   // characters per byte.
		   byte[] sendData = hexStringToByteArray(getUDPHelloData().replace(":", ""));

           // Set before send and receive so receive waits at most one second instead of blocking
           // indefinitely.
           clientSocket.setSoTimeout(1000);
		   //Create datagram packet
		   DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);

		   //Send data
		   log.println("Sending packet ("+sendData.length+" bytes)");
           clientSocket.send(sendPacket);
           /*
            * A reply must arrive within the timeout; a timeout or an
            * ICMP port unreachable error counts as a failure.
            */

		   //Create Datagram packet for receiving response
           DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

		   //Listen for response (blocking)
           log.println("Receiving packet");
		   // SocketTimeoutException and PortUnreachableException are IOExceptions, so both end in
		   // the catch below and return false.
		   clientSocket.receive(receivePacket);

		   //Extract data from received packet
		   receivePacket.getData();
		}
		catch (IOException e)
		{
		   log.println("Problem testing UDP for "+hostname+":"+port, e);
		   return false;
		} finally {
			// The socket is closed on every path, including when the constructor or name lookup
			// threw after or before it was opened.
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
        return true;
	}
	/** This is a test function */
	public static void main(String[] args) throws SFPreflightException {
		ServerConfig udp = new ServerConfig("relay2.example", 443, ServerConfig.OVPNProtocol.UDP);
		ServerConfig tcp = new ServerConfig("relay.example", 443, ServerConfig.OVPNProtocol.TCP);
		
		List<ServerConfig> serverList = new LinkedList<ServerConfig>();
		// TCP is added first, so it is tested first; the UDP entry is reached only if the TCP one
		// fails.
		serverList.add(tcp);
		serverList.add(udp);
		
		ConfigValidator v = new ConfigValidator(serverList.iterator());
		
		System.out.println("Valid config: "+v.getValidConfig());

	}
	
}
