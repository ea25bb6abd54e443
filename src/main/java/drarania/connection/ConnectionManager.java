package drarania.connection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolTip;

import drarania.Constant;
import drarania.Drarania;
import drarania.config.ConfigurationManager;
import drarania.config.ProxyConfig;
import drarania.connection.preflight.ConfigValidator;
import drarania.connection.preflight.SFPreflightException;
import drarania.events.EventDispatcher;
import drarania.events.FinalizedEvent;
import drarania.events.FinalizedListener;
import drarania.updates.UpdateConfirmationListener;
import drarania.util.CryptoUtil;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.POSIX;
import drarania.util.ProcessUtility;
import drarania.util.Updater;

/**
 * This class is the manager of the OpenVPN process.
 */
public class ConnectionManager {
	
	private final static Logger logger = Logger.getDefaultLogger();
	private static ConnectionManager instance = new ConnectionManager();
	
	
	private ConnectionStatus connectionStatus = new ConnectionStatus();
	private Process process;
	private ConfigurationManager configMan;
	
	
	private EventDispatcher<FinalizedListener, FinalizedEvent> disp = new EventDispatcher<FinalizedListener, FinalizedEvent>();
	private ServiceThread ctldt = null; // The controlling thread attached to this connection
	private File processedConfig = null;
	public enum ConnectionState {SHOULD_STOP, ALIVE, HANDLED_ON_RESTART, ERROR, IN_PROGRESS, DISCONNECTED, SHUTTING_DOWN};
	private volatile ConnectionState state = ConnectionState.DISCONNECTED;

	
	
	
	private boolean connectionRestoringScheduled = false;	

	private String appDir = null; // Working directory, on Windows executed executable has to be in application directory - usually "program files"
	private ServerConfig config = null;
	
	//Will be used to synchronize using the graphical interface.
	static Label control;

	/**
	 * Instantiate a *new* 'connection manager'. Note: normally
	 * you would not be doing this; a single connection manager
	 * is enough, use {@link ConnectionManager#getInstance()}
	 * instead.
	 */
	private ConnectionManager() {
		appDir = Environment.getCwd();
		logger.println("Set application working directory to: " + appDir);
	}
	
	public synchronized boolean getConnectionInProgress() {
		return state == ConnectionState.IN_PROGRESS;
	}
	
	public synchronized boolean getConnectionAlive() {
		return state == ConnectionState.ALIVE;
	}

	protected synchronized void setConnectionAlive(boolean alive) {
		if(alive) {
			state = ConnectionState.ALIVE;
		}
	}

	public void notifyFinalizers(FinalizedEvent e) {
		disp.notifyListeners(e);
	}

	public void addFinalizedListener(FinalizedListener l) {
		// FIXME: debug remove
		if(Drarania.getConfigurationManager().isDebugConsole()) {
			Logger.backtrace(this);
		}
		disp.addListener(l);
	}
	public void removeFinalizedListener(FinalizedListener l) {
		// FIXME: debug remove
		if(Drarania.getConfigurationManager().isDebugConsole()) {
			Logger.backtrace(this);
		}
		disp.removeListener(l);
	}
	/**
	 * Set the control Label that we 'own' for this instance.
	 * 
	 * @param c the Label shared by all connection manager instances.
	 */
	public void setOwnedControl(Label c) {
		control = c;
	}
	public void setInstanceConfigurationManager(ConfigurationManager c) {
		configMan = c;
	}
	
	public static ConnectionManager getInstance() {
		return instance;
	}
	
	/**
	 * Returns a port in [min, max]; throws IllegalArgumentException when min > max. When max - min
	 * fits in a short, the result is min plus a uniform offset, e.g. 9000..20000 gives diff 11000
	 * and nextInt(11001), so the result spans 9000 to 20000 inclusive.
	 */
	private short pickRandomPort(short min, short max) {
		if(min > max) {
			throw new IllegalArgumentException("Invalid range " + min + ":" + max);
		}
		Random rng = new Random();
		short diff = (short)(max - min);
		// max - min can overflow a short for wide ranges (e.g. -30000..30000 wraps negative), and
		// diff == Short.MAX_VALUE would make diff + 1 leave the short range, so those cases fall
		// back to drawing full ints until one lands in range.
		if(diff < 0 || diff == Short.MAX_VALUE) {
			int i;
			do {
				i = rng.nextInt();
			} while(i < min || i > max);
			return (short)i;
		}
		// diff + 1 is computed as an int, so nextInt's bound stays positive; the cast back to
		// short is exact because the offset never exceeds diff.
		return (short)(min + (short)rng.nextInt(diff + 1));
	}
	
	public class ExceptionRestart extends Exception {
		
		private static final long serialVersionUID = 4403742399033241521L;
		
	}
	
	/**
	 * Returns candidate drarania server destinations.
	 * @return an iterator over the server configurations, host names first, then shuffled IP addresses
	 */
	public static Iterator<ServerConfig> getServerList() {
		List<ServerConfig> serverList = new LinkedList<ServerConfig>();
		List<ServerConfig> ipList = new LinkedList<ServerConfig>();
		BufferedReader br = null;
		try {
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			File f = new File(Environment.getDraraniaHome(),ConfigurationManager.getInstance().getServerFile());
			
			logger.println("Obtaining list of servers from: " + f.getAbsolutePath());
			InputStream in = new FileInputStream(f);
			try {
				// The server file is decrypted fully into memory before parsing; any decryption
				// failure is rethrown as IOException so it reaches the read-error handler below.
				CryptoUtil util = new CryptoUtil("changeme");
				util.decrypt(in,decrypted);
			} 
			catch(Exception e) { throw new IOException(e); }
			finally { in.close(); }
			
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decrypted.toByteArray())));
			String line;
            while ((line = br.readLine()) != null) {
            	if (line == null) continue;
            	String[] segments = line.split(" ");
            	if (segments.length == 3) {
            		ServerConfig cfg = new ServerConfig(segments[0], Integer.parseInt(segments[1]), ServerConfig.OVPNProtocol.valueOf(segments[2].toUpperCase()));
            		//we should randomize connections when they are IP addresses (so we don't overload same tunnel guy
            		//always).
            		if (segments[0].matches("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b")) {
            			ipList.add(cfg);
            		} else {
            			serverList.add(cfg);
            		}
            	}
            }
			br.close();
		} catch (FileNotFoundException e) {
			logger.println("Could not find server config file", e);
		} catch (IOException e) {
			logger.println("Could not read server config file", e);
			if (br != null)
				try {
					br.close();
				} catch (IOException e1) {
					logger.println("Could not close server config file");
				}			
		}
		// Shuffling happens after parsing and also on the error paths, so callers always get host
		// names followed by the shuffled IPs.
		Collections.shuffle(ipList);
        serverList.addAll(ipList);
        return serverList.iterator();
        
	}
	
	/**
	 * Try to fall to default agreed server configuration.
	 * Return it, even if validation is negative.
	 * 
	 * @return a drarania server configuration
	 */
	public ServerConfig getDefaultServerConfig() throws SFPreflightException {
		ConfigValidator v = new ConfigValidator(getServerList());
		return v.getDefaultConfig();
	}

	/**
	 * 	Get a drarania server configuration that validates correctly.
	 * @return a drarania server configuration
	 */
	public ServerConfig getServerConfig() throws SFPreflightException {
		ConfigValidator v = new ConfigValidator(getServerList());
		return v.getValidConfig();
	}
	
  	/**
  	 * Connect using openvpn 
	 * @throws SFPreflightException 
  	 */
	public void connect() throws SFPreflightException {
		Logger.backtrace(this);
		String ovx = "openvpn";
		// This guard only stops a second call once state is IN_PROGRESS, which is set after server
		// selection, so two calls racing through preflight can both pass.
		if(ConnectionState.IN_PROGRESS == state) {
			logger.println("Connection already in progress. Ignoring.");
			return;
		}
		// No proxy mode.
		if(ConfigurationManager.getInstance().isPreflightEnabled() && "none".equals(ConfigurationManager.getInstance().getProxyMode())) {
			logger.println("Testing connections");	
			try {
				config = getServerConfig();
			}
			catch(SFPreflightException e) {
				logger.println("Could not find a working server, will try default valid config.", e);
				config = getDefaultServerConfig();
			}
		}
		else {
			logger.println("Bypassing connection tests");
			config = getDefaultServerConfig();
		}
		
		// From here on state is IN_PROGRESS, and the output loop below reads this field to decide
		// when to stop.
		state = ConnectionState.IN_PROGRESS;
		String ovpnDir = Drarania.getConfigurationManager().getOpenVPNDir();
		if(ovpnDir != null && (new File(ovpnDir)).exists()) {
			// Avoid doubling the separator when the configured OpenVPN directory already ends with
			// one.
			if(!ovpnDir.endsWith(System.getProperty("file.separator"))) {
				ovx = ovpnDir + System.getProperty("file.separator") + ovx;
			}
			else {
				ovx = Drarania.getConfigurationManager().getOpenVPNDir() + ovx;
			}
		}
		else {
			// Windows
			if(Environment.getEnv() == Constant.WINDOWS) {
				ovx = appDir + System.getProperty("file.separator") + ovx;
			}
		}

		// FIXME: What if config file does not exist in case of linux?
		String cfg = Drarania.getConfigurationManager().getConfigFile();
		// Falls back to the bundled encrypted config when none is set or the named file is
		// missing, and stores that choice back into the configuration.
		if(cfg == null || !(new File(Environment.getDraraniaHome(), cfg)).exists()) {
			cfg = "spotfluxm.ovpn.spf";
			Drarania.getConfigurationManager().setConfigFile(cfg);
		}

		// We use decrypted config if file is encrypted.
		processedConfig = processConfigFile(new File(Environment.getDraraniaHome(), cfg));
		try {
			processedConfig = tweakConfigFile(processedConfig);
		} catch (IOException e) {
			Drarania.getLogger().println("Could not modify config file as required: " + e.getMessage());
			return;
		}
		Drarania.getLogger().println("Trying configuration: " + processedConfig.getAbsolutePath());
		// The command is a list of arguments, so a path with spaces stays one argument.
		// The retry options come before --config: OpenVPN ignores them after the config's
		// <connection> block, and would then retry a dead server for ever.
		List<String> command = new LinkedList<String>(Arrays.asList(ovx, "--connect-retry-max", String.valueOf(configMan.getConnectRetryMax()),
		"--connect-retry", String.valueOf(configMan.getConnectRetry()),
		"--config", "tmp" + System.getProperty("file.separator") + processedConfig.getName()));
		// A fresh management port is chosen on each connect and stored in configMan, since the
		// ServiceThread later attaches to the same port read back from configMan.
		configMan.setManagementPort(pickRandomPort((short)9000, (short)20000));
		// script-security 2 is needed so OpenVPN is allowed to run the --up and --down scripts
		// added below.
		command.addAll(Arrays.asList("--script-security", "2", "--verb", String.valueOf(configMan.getOpenVPNVerbosityLevel())));
		String prepare_script = null, up_script = null, down_script = null;
		if(ConfigurationManager.getInstance().isDisableDhcp()) {
			logger.println("Will disable DHCP.");
			prepare_script = getUpDownScript("prepare", appDir);
			up_script = getUpDownScript("up", appDir);
			down_script = getUpDownScript("down", appDir);
			if(up_script != null) command.addAll(Arrays.asList("--up", up_script));
			if(down_script != null) command.addAll(Arrays.asList("--down", down_script));
		}
		else logger.println("Not disabling dhcp");
		command.addAll(Arrays.asList("--management", "127.0.0.1", String.valueOf(configMan.getManagementPort()), "--management-query-passwords"));

		Drarania.getLogger().println("OpenVPN executable: " + ovx + " (" + Drarania.getConfigurationManager().getOpenVPNDir() + ")");
		if(Drarania.getConfigurationManager().isDebugOpenVPN()) {
			Drarania.getLogger().println("Trying out: " + command);
		}
		try {
			String cwd = POSIX.getcwd();
			Drarania.getLogger().println("POSIX.getcwd(): " + cwd);
			// chdir must happen before exec so OpenVPN sees the relative config path; the original
			// directory is restored right after the monitor thread starts.
			POSIX.chdir(Drarania.getDraraniaHome());
			if(prepare_script != null)
				ProcessUtility.redirectOutputAsync(prepare_script, null, "prep", "prep (ERR)");
			// Any previous process is cleared before destroy so that ovpnProcessEnded, which
			// compares against this field, treats the old process's exit as already discarded.
			if(process != null) {
				logger.println("Found an existing openvpn process, will destroy.");
				Process old  = process;
				process = null;
				if(old != null) {
					old.destroy();
				}
			}
			process = Runtime.getRuntime().exec(command.toArray(new String[0]));
			// The monitor thread watches for process exit and reports it through ovpnProcessEnded,
			// separately from the output loop below.
			OpenVPNProcessMonitor opm = new OpenVPNProcessMonitor(process, this);
			Thread t = new Thread(opm);
			t.setName("ovpnmon");
			t.start();

			Drarania.getLogger().println("Reverting back to " + cwd + " from " + POSIX.getcwd());
			POSIX.chdir(cwd);
			Drarania.getSwtFrame().setConnectionInProgress();
			if(process != null) {
				InputStreamReader isr = new InputStreamReader(process.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				try {
					String line = null;
					while (true) {
						// Checked before every read, so a stop request only takes effect once the
						// next line arrives or the stream ends.
						if(ConnectionState.SHOULD_STOP == state || ConnectionState.HANDLED_ON_RESTART == state) {
							// When the frame is recovering the connection, the process and streams
							// are left running for the restart path, and no finalizers are
							// notified.
							if(Drarania.getSwtFrame().shouldConnectionRecover()) {
								Drarania.getLogger().println("OpenVPN logging ended, but connection recovering, ignore.");
								return;
							}
							if(process != null) {
								process.destroy();
							}
							br.close();
							isr.close();
							state = ConnectionState.DISCONNECTED;
							this.notifyFinalizers(new FinalizedEvent("unconnected"));
							Drarania.getLogger().println("ConnectionManager: unmask watchdog events. Lost "
									+ Drarania.getInstance().unmaskEvents() + " events.");
							return;
						}
						line = br.readLine();
						if(line != null) {
							Drarania.getLogger().setTimeStamps(false);
							Drarania.getLogger().println(line);
							Drarania.getLogger().setTimeStamps(true);
							// The management interface is ready only once OpenVPN prints this
							// line, so the control thread cannot attach earlier.
							if(line.indexOf("MANAGEMENT: TCP Socket listening") != -1) {
								// Here we attach!
								ctldt = new ServiceThread(process, configMan.getManagementPort());
								ctldt.addEventListener(new ConnEventListener(this));
								if(ctldt.attach()) {
									ctldt.start();
								}
							}
							else if(line.indexOf("Initialization Sequence Completed") != -1) {
								Drarania.getLogger().println("ConnectionManager: Initialization sequence completed successfully.");
								break;
							}
							else if(line.indexOf("Options error") != -1) {
								Drarania.getLogger().println("ConnectionManager: unmask watchdog events. Lost "
										+ Drarania.getInstance().unmaskEvents() + " events.");
								break;
							}
							else if(line.indexOf("Exiting") != -1) {
								Drarania.getLogger().println("ConnectionManager: unmask watchdog events. Lost "
										+ Drarania.getInstance().unmaskEvents() + " events.");
								break;
							}
						}
						else break;
					}
				}
				catch (IOException ioe) {
					Drarania.getLogger().println("Caught IOException in IOStreams.start().");
				}
			}
		}
		catch (IOException e) {
			Drarania.getLogger().println("openvpn process died: " + e.getMessage(), e);
			Drarania.getDefaultExceptionHandler().uncaughtException(Thread.currentThread(), e);
			state = ConnectionState.ERROR;
			e.printStackTrace();
			Drarania.getConnection().setCurrentStatus(Constant.CONNECTION_ERROR);
			Drarania.getConnection().setStatusMessage(Constant.CONNECTION_ERROR, Drarania.getConnection().getStatusMessage(Constant.CONNECTION_ERROR) + ": " + e.getMessage());
			
			Drarania.enableTrayItemMenu(Drarania.getResources().getLanguage().getTrayMenuText("connect"), true);	
			Drarania.getLogger().println("ConnectionManager: unmask watchdog events. Lost "
					+ Drarania.getInstance().unmaskEvents() + " events.");
		}
	}
	
	public static void executeDownScript() throws InterruptedException {
		// This is a complementary method to above, which just runs the down script (used when OpenVPN is shut down)
		String downScript = getUpDownScript("down", Environment.getCwd());
		// Without a script for this platform there is nothing to run.
		if(downScript == null) return;
		try {
			ProcessUtility.redirectOutput(downScript, new File(Environment.getDraraniaHome()));
		} catch (IOException e) {
			logger.println("Error running down script " + downScript + " :" + e.getMessage());
		} catch (ProcessUtility.ProcessUtilityException e) {
			logger.println("Error running down script " + downScript + " :"  + e.getMessage());
		}
	}
	// Note we'll not run .sh script on Linux, but rather whole ovpn config,
	// and on MacOSX - sh, but whole ovpn config.
	private static String getUpDownScript(String action, String workingDir) {
		String prefix = null;
		String suffix = null;
		switch(Environment.getEnv()) {
		case Constant.WINDOWS:
			prefix = "win";
			suffix = "exe";
			break;
		
		case Constant.MACOS:
			prefix = "osx";
			suffix = "sh";
			break;
		// FIXME: linux?
		default:
			break;
		}
		File location = new File(Environment.getCwd() + System.getProperty("file.separator") + 
				  "lib" + System.getProperty("file.separator") );
		File script = new File(location, prefix + "-" + action + "." + suffix);
		if(script.exists()) {
			return escapeFilePath(script);
		}

		return null;
	}
	
	public void onOpenVPNExit() {
		// Only the first call changes state and notifies, so repeated exit reports do not send
		// duplicate "unconnected" events.
		if(ConnectionState.SHUTTING_DOWN != state) {
			state = ConnectionState.SHUTTING_DOWN;
	        this.notifyFinalizers(new FinalizedEvent("unconnected"));
			Drarania.getSwtFrame().setDisconnectedState(); 
		}
	}
	/**
	 * Method to be called when the OpenVPN process ends both by .ovpn error processing, or by user action.
	 * @param p process instance
	 * @param exitCode exit code returned by the OpenVPN
	 */
	public void ovpnProcessEnded(Process p, int exitCode) {
		
		// If it is not the last process we had, do nothing.
		if(this.process!= p) {
			logger.println("OpenVPN process exited, but already discarded");
			return;
		}
		// An exit during connection setup that no recovery expects is reported as an error; during
		// a live connection it is a normal disconnect.
		if(!Drarania.getSwtFrame().shouldConnectionRecover() && ConnectionState.IN_PROGRESS == state) {
			logger.println("Did not expect OpenVPN process to drop. Notify user");
			state = ConnectionState.ERROR;
			setConnectionAlive(false);
			this.notifyFinalizers(new FinalizedEvent("error"));
			Drarania.getSwtFrame().setErrorState("OpenVPN exited");
			logger.println("ConnectionManager: unmask watchdog events. Lost "
					+ Drarania.getInstance().unmaskEvents() + " events.");
		}
		// Expected disconnect case
		else if(ConnectionState.ALIVE == state) {
			shutdown();
			Drarania.getSwtFrame().setDisconnectedState();
		}
		// Otherwise check exit code.
		// If process exited with error, signal error.
		else if(exitCode != 0) {
			logger.println("OpenVPN exited with error code");
			state = ConnectionState.ERROR;
			this.notifyFinalizers(new FinalizedEvent("error"));
			Drarania.getSwtFrame().setErrorState("OpenVPN error (" + exitCode +")");
		}
		else {
			logger.println("OpenVPN exited as expected");
		}
	}
	
	/**
	 * Disconnect openvpn hard. Normally we should hit here only on exit
	 * (see shutdown()).
	 */
	public void disconnecthard() {
		// Throws NullPointerException if no process is attached; callers check
		// attachedProcessIsAlive first.
		process.destroy();
		process = null;
	}
	
	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}
	
	public Process getProcess() {
		return process;
	}
	
	public boolean getErrorStatus() {
		return ConnectionState.ERROR == state;
	}
	/**
	 * Writes a new temp config where the <connection>...</connection> block is replaced by the
	 * proxy line, if any, followed by the selected server config. The input file is deleted
	 * afterwards when it is a temporary one, not the user's own config.
	 */
	private File tweakConfigFile(File c) throws IOException {
		String prx = Drarania.getConfigurationManager().getProxyMode();
		// when not proxy return this.
		String configAdditions = null;
		
		if(prx != null) {
			if(prx.equals("none"))  /* skip */;
			else if(prx.equals("auto")) configAdditions = "auto-proxy";
			else if(prx.equals("custom")) {
				configAdditions = "http-proxy " + Drarania.getConfigurationManager().getProxyAddress() + 
					" " + Drarania.getConfigurationManager().getProxyPort();
				// Auth mode "file" appends the quoted path of a plaintext credentials file;
				// IOException is passed on, and other failures leave the proxy line without auth.
				if(Drarania.getConfigurationManager().getProxyAuth().equals("file")) {
					try {
						File proxyAuthFile = ProxyConfig.getPlaintextAuthFile();
						configAdditions += " \"" + proxyAuthFile.getAbsolutePath() + "\"";
					}
					catch(IOException e) {
						throw e;
					}
					catch(Exception e) {
						logger.println("Could not generate proxy config file: " +  e.getMessage());
						
					}
				}
			}
		}
		File f = getOpenVpnConfigTemp();
		BufferedReader in = new BufferedReader(new FileReader(c));
		BufferedWriter out = new BufferedWriter(new FileWriter(f));
		String strLine = null;
		// Replace the <connection> block with the proxy additions and the chosen server;
		// copy everything else as is.
		boolean skipping = false;
		// skipping stays true from the line holding <connection> through the line holding
		// </connection>, so neither tag nor anything between them is copied.
		while ((strLine = in.readLine()) != null){
			if(!skipping) {
				if(strLine.contains("<connection>")) {
					if(configAdditions != null) {
						out.write(configAdditions);
						if(!configAdditions.endsWith("\n")) {
							out.write("\n");
						}
					}
					out.write(config.toString());
					skipping= true;
					continue;
				}
				else {
					out.write(strLine +"\n");
				}
			}
			else {
				if(strLine.contains("</connection>")){
					skipping = false;
				}
			}
		}
		in.close();
		out.close();
		if(c.getParentFile().equals(f.getParentFile())) c.delete();
		f.deleteOnExit();
		return f;
	}


	private static int tempCounter = 0;

	public synchronized File getOpenVpnConfigTemp() {
		File tempDir = new File(Environment.getDraraniaHome(), "tmp");
		if(!tempDir.exists()) {
			tempDir.mkdir();
		}
		// Names are based on the millisecond clock and a counter, so two calls within the same
		// millisecond (the decrypted and the tweaked config) get files of their own.
		File f = new File(tempDir, "sfovpn" + System.currentTimeMillis() + "-" + (tempCounter++) + ".ovpn");

		f.deleteOnExit();
		return f;
	}
	/**
	 * This method handles the OVPN files transparently.
	 * It creates a temporary decrypted file in the
	 * temporary area, falling back to the original file.
	 */
	private File processConfigFile(File configFile) {
		logger.println("processConfigFile: " +configFile.getAbsolutePath());
		File decrypted =  getOpenVpnConfigTemp();
		// A config that cannot be decrypted is used as is; a missing config is also returned
		// unchanged, and OpenVPN then fails to open it.
		if(configFile.exists()) {
			try {
				CryptoUtil util = new CryptoUtil("changeme");
				util.decrypt(configFile.getAbsolutePath(), decrypted.getAbsolutePath());
				decrypted.deleteOnExit();
				return decrypted;
			} catch(Exception e) {
				logger.println("Problem decrypting openvpn config file, will attempt using original file: " + e.getMessage(), e);
				return configFile;
			}
		}
		else {
			return configFile;
		}
	}
	
	/**
	 * Unix and macOS are the POSIX platforms, where spaces are backslash-escaped.
	 * Elsewhere a path with spaces is quoted, and a path without spaces has its backslashes
	 * doubled.
	 */
	private static String escapeFilePath(String c) {
		if(c.indexOf(" ") != -1) {
			if(Drarania.getEnv() == Constant.UNIX || Drarania.getEnv() == Constant.MACOS) {
				return c.replace(" ", "\\ ");
			}
			return "\"" + c + "\"";
		}
		else {
			if(Drarania.getEnv() == Constant.UNIX || Drarania.getEnv() == Constant.MACOS) {
				return c;
			}
			return c.replace("\\", "\\\\");
		}
	}
	private static String escapeFilePath(File f) {
		String c = f.getAbsolutePath();
		return escapeFilePath(c);
	}

	public boolean isStopped() {
		return ConnectionState.SHOULD_STOP == state;
	}

	/**
	 * Shutdown sequence: asks the control thread to stop the daemon,
	 * terminating it hard if it is still alive.
	 */
	public void shutdown() {
		// SHUTTING_DOWN is set first so that onOpenVPNExit, called while the daemon stops, does
		// not notify a second time.
		state = ConnectionState.SHUTTING_DOWN;
		Drarania.getLogger().println("ConnectionManager: shutdown ()");
        Logger.backtrace(this);
		Drarania.getLogger().println("ConnectionManager: shutdown ()");
		
		// Redirect all output from the underlying process to log:
		OvpnOutputDrainer drainer = new OvpnOutputDrainer("output_drainer", process);
		drainer.setDaemon(true);
		drainer.start();
		// A graceful exit sequence
		if(ctldt != null) {
			ctldt.shutdown();
			try {
				drainer.join();
			} catch (InterruptedException e) {
				logger.println("Interrupted waiting for drainer");
				// Reset flag for the next action to proceed
				Thread.currentThread().interrupt();
			}
			// Hard termination only after a graceful stop was asked for and the output stream
			// ended; without a control thread nothing is stopped here.
			if(attachedProcessIsAlive()) {
				Drarania.getLogger().println("ConnectionManager: shutdown (): openvpn daemon is still alive. Doing hard termination.");
				disconnecthard();
			}
			
			ctldt.interrupt();
		}
		// SHOULD_STOP makes a connect() output loop that is still running destroy the process and
		// report "unconnected".
		state = ConnectionState.SHOULD_STOP;

	}
	/**
	 * Check if process is still alive. Note that you <b>must</b> use the
	 * returned information before anything else happens. The problem is
	 * that you might wait here, and get disrupted - and the disruptor might
	 * change state <b>during</b> that re-schedule window.
	 * 
	 * @return true if process is alive, false if it (obviously) is not.
	 */
	public boolean attachedProcessIsAlive() {
		// exitValue throws while the process is running, which is the only case reported as alive;
		// any exit code means not alive.
		if(process != null)
			try {
				process.exitValue();
				return false;
			} catch(IllegalThreadStateException ize) {
				return true;
			}
		else return false;
	}

	public void scheduleConnectionRestoring() {
		connectionRestoringScheduled = true;
	}
	public void unscheduleConnectionRestoring() {
		connectionRestoringScheduled = false;
	}
	public boolean connectionRestoringScheduled() {
		return connectionRestoringScheduled;
	}
	/**
	 * Reconnects through the running daemon: SIGHUP makes OpenVPN restart, and the drainer logs
	 * its output until initialization completes. Needs a control thread attached, or ctldt is null
	 * here.
	 */
	public void restart() {
		state = ConnectionState.IN_PROGRESS;
		// Thread to accumulate reconnect output
		Thread drainer = new Thread("output_drainer") {
			@Override
			public void run() {

				InputStreamReader isr = new InputStreamReader(process.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				String line = "";
				// HANDLED_ON_RESTART also makes a running connect() output loop end, unless the
				// frame is recovering the connection.
				state = ConnectionState.HANDLED_ON_RESTART;
				while (line != null) {
					try {
						// Polling with ready() and sleep keeps the thread interruptible; a
						// blocking readLine would not respond to interrupt.
						if (br.ready()) {
							line = br.readLine();
							Drarania.getLogger().println("restart(): " + line);
							if (line.indexOf("Initialization Sequence Completed") != -1) {
								Drarania.getThreadPool().remove("restart_drainer");
								break;
							}

						} else {
							Thread.sleep(100);
						}
					} catch (IOException e) {
						e.printStackTrace();
						state = ConnectionState.IN_PROGRESS;
						Drarania.getLogger().println("drainer has left on IOException");
						break;
					} catch (InterruptedException e) {
						state = ConnectionState.IN_PROGRESS;
						Drarania.getLogger().println("drainer has left on InterruptedException");
						break;
					}
				}
			}
		};
		drainer.setDaemon(true);
		drainer.start();
		Drarania.getThreadPool().put("restart_drainer", drainer);
		Drarania.getLogger().println("ConnectionManager: sending SIGHUP to daemon");
		ctldt.signal(ServiceThread.SIGHUP);
	}

	private int connectRetries = 0;
	private final static int MAX_CONNECT_RETRIES  = 2;

	/**
	 * Causes SwtFrame to retry a full connect
	 */
	public void onConnectError() {
		Thread noInterrupt = new Thread() {
			@Override
			public void run() {
				logger.println("onConnectError. Tries so far: " + connectRetries);
				if(connectRetries < ConnectionManager.MAX_CONNECT_RETRIES) {
					state = ConnectionState.ERROR;
					setConnectionAlive(false);
					notifyFinalizers(new FinalizedEvent("error"));
					shutdown();
					try {
						Thread.sleep(1000L);
					}
					catch(InterruptedException e) {
						logger.println("Interrupted waiting to retry.");
						// Pass flag to the next action.
						Thread.currentThread().interrupt();
						return;
					}
					connectRetries++;
					Drarania.getSwtFrame().doFullConnect();
				}
				else {
					state = ConnectionState.ERROR;
					setConnectionAlive(false);
					notifyFinalizers(new FinalizedEvent("error"));
					shutdown();
					Drarania.getSwtFrame().setErrorState("Connection Error.\nIt is possible the DHCP server has not come up.\nPlease try again.");
					connectRetries  = 0;
				}
			}
		};
		noInterrupt.start();
	}

	public void onConnected() {
		// A successful connection resets the retry budget used by onConnectError.
		connectRetries = 0;
		state = ConnectionState.ALIVE;
		Drarania.getLogger().println("ConnectionManager: Mark connection 'alive'.");
		setConnectionAlive(true);
		Drarania.getLogger().println("ConnectionManager: Notify finalizers.");
		this.notifyFinalizers(new FinalizedEvent("connected"));
		Drarania.getLogger().println("ConnectionManager: unmask watchdog events. Lost " + Drarania.getInstance().unmaskEvents() + " events.");

		if (!Drarania.updatesDisabled() && !Drarania.getConfigurationManager().getUpdatesMode().equals("disabled")) {
			// check for updates.
			Drarania.getLogger().println("ConnectionManager: starting update process.");	
			Updater updater = new Updater();
			updater.checkUpdates(new UpdateConfirmationListener() {
				protected boolean downloadUpdate = false;

				public boolean confirmUpdateDownload() {
					// syncExec blocks until the dialog closes, so downloadUpdate holds the user's
					// answer when it is returned.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageBox messageBox = new MessageBox(Drarania.getSwtFrame().getShell(), SWT.ICON_INFORMATION | SWT.YES | SWT.NO | SWT.APPLICATION_MODAL);
							messageBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.updates.title"));
							messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("dialog.updates.prompt"));
							downloadUpdate = messageBox.open() == SWT.YES;
						}
					});
					return downloadUpdate;
				}

				public void updateDownloaded() {

					try {
						Display.getDefault().asyncExec(new Runnable() {
							// Must be executed in SWT Display thread:
							public void run() {
								ToolTip tip = new ToolTip(Drarania.getOnDisplayShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
								tip.setText("Update downloaded");
								tip.setMessage("A new version of drarania is now available, please restart Drarania to install.");
								if (Drarania.getTrayItem() != null) Drarania.getTrayItem().setToolTip(tip);
								tip.setVisible(true);
								tip.setAutoHide(false);
							}
						});
					}
					catch(SWTException e) {
						logger.println("SWTException running async thread, expect display was disposed.", e);
					}


				}
			});
		}
	}
}
