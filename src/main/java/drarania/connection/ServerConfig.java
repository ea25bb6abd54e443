package drarania.connection;

/**
 * The Class ServerConfig is a model class, used to store a specific ovpn
 * configuration
 */
public class ServerConfig {
	/**
	 * Fields are final, so a config never changes after construction.
	 */
	private final String host;
	private final int port;
	private final OVPNProtocol protocol;

	/** The Enum OVPNProtocol, possible usable protocols */
	public enum OVPNProtocol {

		/** Transmission Control Protocol - TCP */
		TCP,
		/** User Datagram Protocol - UDP */
		UDP
	};

	/**
	 * Instantiates a new server config with the given parameters
	 *
	 * @param host
	 *            Server's IPv4 address or DNS name
	 * @param port
	 *            OVPN server port
	 * @param protocol
	 *            OVPN protocol
	 */
	public ServerConfig(String host, int port, OVPNProtocol protocol) {
		super();
		this.host = host;
		this.port = port;
		this.protocol = protocol;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the protocol
	 */
	public OVPNProtocol getProtocol() {
		return protocol;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Converts this config model to a valid ovpn config string
	 *
	 * @return the formatted config string
	 */
	@Override
	public String toString() {
		StringBuilder config = new StringBuilder("<connection>\n");
		config.append("proto ");
		// The enum name is lowercased because the config expects "tcp" or "udp"; a null protocol
		// throws NullPointerException here.
		config.append(this.protocol.toString().toLowerCase());
		config.append("\n");
		config.append("remote ");
		// Host and port are written as given, with no validation of the host text or the port
		// range.
		config.append(this.host);
		config.append(" ");
		config.append(this.port);
		config.append("\n");
		config.append("</connection>\n");
		return config.toString();
	}
}
