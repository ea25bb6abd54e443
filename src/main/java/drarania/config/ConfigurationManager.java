package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import drarania.Constant;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchMgr;
import drarania.util.Environment;
import drarania.util.Logger;

public class ConfigurationManager extends Constant {

	private boolean initialized;
	private String configurationFile;
	private Properties confParams;
	private ConfigurationPatch patcher;

	private boolean disableFluxing = false;
	private boolean checkFluxDomain = true;

	private String debugFluxDomain = null;

	private static final Logger logger = Logger.getDefaultLogger();

	private String openvpnPrimaryConfigFile = null;
	private String openvpnDirectory = null;

	final static char CONFIG_DELIMITER = ' ';
	
	private AutoLaunchMgr autoLaunch;
	
	/** Creates a new instance of ConfigurationManager */
	private static final ConfigurationManager instance = new ConfigurationManager();
	
	/**
	 * Private constructor
	 */
	private ConfigurationManager() {
		// The starter file is moved into place before the config path is chosen, so a freshly
		// renamed starter is loaded below as the regular home config.
		applyStarterConfig();
		                
		// Legacy files in the working directory take precedence over the home config. If both
		// oast.conf and drarania.conf exist there, drarania.conf wins because its check runs
		// second. The file picked here is loaded once and removed at JVM exit once its settings
		// are stored in the home.
		File f = new File("oast.conf");
		String config = Environment.getDraraniaHome() + System.getProperty("file.separator") + "drarania.conf";
		// Delete deprecated oast.conf, if exists
		if (f.exists()) {
			if (new File("drarania.conf").exists()) {
				// New config file already exists, we won't do anything
			} else {
				config = "oast.conf";
			}
		}
		// Delete deprecated drarania.conf, if exists
		if ((f = new File("drarania.conf")).exists()) {
			config = "drarania.conf";
		}
		configurationFile = config;
		
		initialized = false;
		confParams = new Properties();
		
		try {
			autoLaunch = AutoLaunchMgr.getManager();
		} catch (AutoLaunchException e) {
			logger.println("Could not create auto launch manager: " + e.getMessage(), e);
			autoLaunch = null;
		}

		// Load from whichever file was chosen, then point at the home path and store. A legacy
		// config is thereby migrated to the home directory on first start, and the home file is
		// rewritten on every start.
		loadConfiguration();
		
		setConfigurationFile(Environment.getDraraniaHome() + System.getProperty("file.separator") + "drarania.conf");
		
		if (storeConfiguration() && !config.equals(configurationFile)) new File(config).deleteOnExit();
	}

	/**
	 * Override values are applied after the main file, so they replace any key with the same name.
	 * The file is deleted only after a successful load, which makes it a one-shot. If reading
	 * fails, it stays and is retried on the next load.
	 */
	private void loadOverrides() {
		File c = new File(Environment.getDraraniaHome(), "drarania.conf.override");
		if (c.exists()) {
			logger.println("Applying override configuration");
			try {
				InputStream in = new FileInputStream(c);
				Properties overrideParams = new Properties();
				try {
					overrideParams.load(in);
				} finally {
					in.close();
				}
				confParams.putAll(overrideParams);
				c.delete();
			} catch (FileNotFoundException e) {
				logger.println("Exception loading override config", e);
			} catch (IOException e) {
				logger.println("Exception loading override config", e);
			}
		}
	}
	
	/**
	 * A starter config is only ever used when no home config exists. Otherwise it is discarded, so
	 * it can never overwrite a user's settings.
	 */
	private void applyStarterConfig() {
		File cs = new File(Environment.getDraraniaHome(), "drarania.conf.starter");
		File c = new File(Environment.getDraraniaHome(), "drarania.conf");
		
		if (cs.exists()) {
			logger.println("Found starter config.");
			if (c.exists()) {
				logger.println("Found existing config, ignoring starter data.");
				cs.delete();
			} else {
				logger.println("No existing config, applying starter data.");
				cs.renameTo(c);
			}
		}
	}
	
	/**
	 * Singleton
	 * @return singleton reference;
	 */
	public static ConfigurationManager getInstance() {
		return instance;
		
	}
	
	public boolean isAutoLaunchAvailable() {
		return autoLaunch != null;
	}
		
	public void setConfigurationFile(String s) {
		configurationFile = s;
	}
	
	public String getConfigurationFile() {
		return configurationFile;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	private void debugOption(String opName, String op) {
		logger.println(opName + " = " + op);
	}
	
	public void dumpConfigurationToStdout() {
		if(isDebugConsole()) {
			// Only keys with string values are listed. Entries put with non-string values would be
			// skipped.
			for (String key : confParams.stringPropertyNames()) {
				// Keep the stored password out of the log
				if (key.equals("sys.confPwd")) {
					debugOption(key, "********");
					continue;
				}
				debugOption(key, confParams.getProperty(key));
			}
		}
	}
	
	/** Attempts loading given configuration file;
	 * if fails, will remain initialized as "false"
	 */
	public void loadConfiguration() {
		try {
			InputStream in = new FileInputStream(configurationFile);
			
			try {
				confParams.load(in);
			} finally {
				in.close();
			}
			
			// The default management port is only filled in when the file was read. If loading
			// fails, the key exists only if an override supplies it.
			if (confParams.getProperty("sys.managementPort") == null) {
				confParams.setProperty("sys.managementPort", "9000");
			}
			
			// Overrides are still applied below when loading fails, but initialized stays false.
			initialized = true;
			
		} catch (FileNotFoundException e) {
			initialized = false;
		} catch (IOException e) {
			initialized = false;
		}
				
		loadOverrides();
		dumpConfigurationToStdout();
	}
	
	/** Store/updates given parameters to file; false when that failed */
	public boolean storeConfiguration() {
		try {			
			// The whole property set is written out, replacing the file. Failures are logged.
			FileOutputStream out = new FileOutputStream(configurationFile);
			try {
				confParams.store(out, "Stored by ConfigurationManager");
			} finally {
				out.close();
			}
			return true;
		}
		catch (Exception e) {
			Logger.getDefaultLogger().println("Error saving new default configuration to " + configurationFile + " - " + e);
			return false;
		}
	}
	
	public int getManagementPort() {
		// Integer.valueOf throws NumberFormatException for a missing key or non-numeric text.
		return Integer.valueOf(confParams.getProperty("sys.managementPort"));
	}
	
	public void setManagementPort(short port) {
		confParams.put("sys.managementPort", String.valueOf(port));
	}
	
	public boolean isShowNotifications() {
		return retrieveBooleanParameter("ui.showTrayNotification", true);
	}
	
	public void setShowNotifications(boolean value) {
		confParams.put("ui.showTrayNotification", String.valueOf(value));
	}	
	
	public void setWarnOnExit(boolean warn) {
		confParams.put("ui.warnOnExit", String.valueOf(warn));
	}

	public void setLaunchOnStart(boolean launchOnStart) throws AutoLaunchException {
		if (autoLaunch != null) {
			autoLaunch.setAutoLaunch(launchOnStart);
		}
	}
	
	public boolean isLogFacility() {
		// Boolean.valueOf yields false for a missing key, so the log facility defaults to off.
		return	Boolean.valueOf(confParams.getProperty("sys.logFacility"));
	}
	
	public boolean isWarnOnExit() {
		return retrieveBooleanParameter("ui.warnOnExit", true);
	}
		
	/**
	 * Auto-launch state lives in the auto-launch manager, not in the properties. It reads as false
	 * whenever that manager could not be created.
	 */
	public boolean isLaunchOnStart() throws AutoLaunchException {
		if (autoLaunch != null) {
			return autoLaunch.isAutoLaunch();
		}
		return false;
	}
	
	public boolean isStoreLogData () {
		return retrieveBooleanParameter("sys.storeLogData", false);		
	}
	
	public void setStoreLogData(boolean flag) {
		confParams.put("sys.storeLogData", String.valueOf(flag));		
	}
	
	public boolean isStartOpen() {
		return retrieveBooleanParameter("ui.startOpen", false);
	}
	
	public void setStartOpen(boolean value) {
		confParams.put("ui.startOpen", String.valueOf(value));
	}	
		
	public boolean isDebugConsole() {
		return retrieveBooleanParameter("debug.debugConsole", false);
	}	
	
	public boolean isDebugOpenVPN() {
		return retrieveBooleanParameter("debug.debugOpenVPN", false);
	}	

	/** Sets the username for the configuration dowload. */
	public void setConfUname(String uname) {
		confParams.put("sys.confUname", uname);
	}
	
	/** Return the username for the configuration server. */
	public String getConfUname() {
		return confParams.getProperty("sys.confUname");
	}
	
	/** Sets the password for the configuration dowload. */
	public void setConfPwd(String pwd) {
		confParams.put("sys.confPwd", pwd);
	}
	
	/** Return the password for the configuration server. */
	public String getConfPwd() {
		return confParams.getProperty("sys.confPwd");
	}
	
	public String getServerFile() {
		return confParams.getProperty("sys.serverFile", "servers.conf.spf");
	}

	/** Gets the location of the primary configuration file. */ 
	public String getConfigFile() {
		// An override set through overrideOpenVPNPrimaryConfigFile takes precedence and is never
		// persisted. The stored sys.configFile stays unchanged.
		if (openvpnPrimaryConfigFile == null) {
			return confParams.getProperty("sys.configFile");
		} else {
			return openvpnPrimaryConfigFile;
		}
	}

	/** Sets the location for the primary configuration file. */	
	public void setConfigFile(String file) {
		confParams.put("sys.configFile", file);
	}
	
	/** Gets the openvpn directory */
	public String getOpenVPNDir() {
		// Same precedence rule as getConfigFile: an in-memory override beats the stored
		// sys.openVPNDir.
		if (openvpnDirectory == null) { 
			return confParams.getProperty("sys.openVPNDir");
		} else {
			return openvpnDirectory;
		}
	}
	
	public void setOpenVPNDir(String openvpnDir) {
		confParams.put("sys.openVPNDir", openvpnDir);
	}
	
	public String guessOpenVPNDir() {
		String result = null;
		
		// Only Unix is probed. Every other environment returns null.
		switch (Environment.getEnv()) {
			
			// Unix: ask the shell where openvpn lives
			case UNIX:
				Runtime runtime = Runtime.getRuntime();
				try {
					Process p = runtime.exec("which openvpn");
					InputStreamReader in = new InputStreamReader(p.getInputStream());
					BufferedReader r = new BufferedReader(in);
					// This is the first line of the "which" output, or null when it prints
					// nothing. It is a path to the executable; its folder is the result.
					result = r.readLine();
					if (result != null) result = new File(result).getParent();
					r.close();
					in.close();
					p.destroy();
				} catch (IOException e) {
					Logger.getDefaultLogger().println(
							"FATAL: An unix system lacks \"which\". There's going something terrible!\n"+
							"Bail out.");
					e.printStackTrace();
					// Failing to run "which" terminates the whole process with status 1.
					System.exit(1);
				}
				
				break;

			default:
				
				break;
		}
		
		return result;
	}
	
	/** Whether or not UI interactions will be logged */
	public boolean isTraceUIEvents() {
		return retrieveBooleanParameter("debug.traceUIEvents", false);
	}
	
	/** Return the url of the service to tell us our ip */
	public String getIpUrl() {
		return confParams.getProperty("sys.ipUrl", "http://update.vendor.example/ip.php");
	}
	
	/** Set the url of the service to tell us our ip */
	public void setIpUrl(String value) {
		confParams.put("sys.ipUrl", value);
	}	
	
	/** Get the delay between real ip status display updates */
	public int getRealIpDelay() {
		// Integer.valueOf throws NumberFormatException if the stored value is not a decimal
		// integer. The default applies only when the key is absent.
		return retrieveIntegerParameter("sys.realIpDelay", DEFAULT_DELAY);
	}

	/** Set the delay between real ip status display updates */
	public void setRealIpDelay(int defaultDelay) {
		confParams.put("sys.realIpDelay", String.valueOf(defaultDelay));
	}

	/** Set the delay between faked ip status display updates */
	public void setFakedIpDelay(int defaultDelay) {
		confParams.put("sys.fakedIpDelay", String.valueOf(defaultDelay));
	}

	/** Get the delay between faked ip status display updates */
	public int getFakedIpDelay() {
		return retrieveIntegerParameter("sys.fakedIpDelay", DEFAULT_DELAY);
	}

	public void setLanguage(String lang) {
		confParams.put("ui.language", lang);
	}
	
	public String getLanguage() {
		return confParams.getProperty("ui.language");
	}
	
	public String getUpdatesServer() {
		return confParams.getProperty("sys.updatesServer");
	}
	
	/** Enable or Disable Fluxing */
	public void enableFluxing(boolean enabled) {
		// The fluxing flag, debug domain, check flag and patcher are held in memory only and are
		// never written to the config file.
		disableFluxing = !enabled;
	}
	
	/** Is fluxing enabled ? */
	public boolean isFluxingEnabled() {
		return !disableFluxing;
	}
	
	public void setDebugFluxDomain(String d) {
		debugFluxDomain = d;
	}
	
	public String getDebugFluxDomain() {
		return debugFluxDomain;
	}

	public ConfigurationPatch getConfigurationPatcher() {
		return patcher;
	}
	
	public void setConfigurationPatcher(ConfigurationPatch p) {
		patcher = p;
	}
	
	public void setCheckFluxDomain(boolean c) {
		checkFluxDomain = c;
	}
	
	public boolean getCheckFluxDomain() {
		return checkFluxDomain;
	}

	public String getUpdatesMode() {
		return retrieveStringParameter("sys.updates", "auto");
	}
	
	public void setUpdatesMode(String mode) {
		confParams.put("sys.updates", mode);
	}
	
	public String getProxyAuth() {
		return retrieveStringParameter("sys.proxy.auth", "none");
	}
	
	public void setProxyAuth(String auth) {
		confParams.put("sys.proxy.auth", auth);
	}
	
	public String getProxyMode() {
		return retrieveStringParameter("sys.proxy", "none");
	}
	
	public void setProxyMode(String mode) {
		confParams.put("sys.proxy", mode);
	}
	
	public void setProxyPort(String p) {
		confParams.put("sys.proxy.port", p);
	}
	
	public void setProxyAddress(String a) {
		confParams.put("sys.proxy.address", a);
	}
	
	public String getProxyPort() {
		return confParams.getProperty("sys.proxy.port");
	}
	
	public String getProxyAddress() {
		return confParams.getProperty("sys.proxy.address");
	}
	
	public void setConnectOnLaunch(boolean value) {
		confParams.put("sys.auto.connect", String.valueOf(value));
	}
	
	public boolean isConnectOnLaunch() {
		return retrieveBooleanParameter("sys.auto.connect", true);
	}
	
	/**
	 * Any key is accepted without validation, and it is persisted on the next storeConfiguration
	 * call.
	 */
	public void setParamByName(String param, String value) {
		confParams.setProperty(param, value);
	}
	
	/**
	 * Returns each string key with its raw value, one "key value" pair per line, in no defined
	 * order.
	 */
	public String dumpConfig() {
		StringBuilder cfg = new StringBuilder("");		
		for (String key : confParams.stringPropertyNames()) {
			cfg.append(key + " " + confParams.getProperty(key) + "\n");
		}
		return cfg.toString();
	}
		
	/** 
	 * Override the OpenVPN primary configuration file.
	 * 
	 * @param name The primary configuration file name.
	 */
	public void overrideOpenVPNPrimaryConfigFile(String name) {
		openvpnPrimaryConfigFile = name;
	}
	
	/**
	 * Override the OpenVPN directory.
	 *
	 * @param name fully qualified OpenVPN directory.
	 */
	public void overrideOpenVPNDirectory(String name) {
		openvpnDirectory = name;
	}

	public void setShowDiagnosticDump(boolean value) {
		confParams.put("sys.showDiagnosticDump", String.valueOf(value));
	}
	
	public boolean getShowDiagnosticDump() {
		return retrieveBooleanParameter("sys.showDiagnosticDump", true);
	}	
	
	/** Retrieves a boolean parameter using a fall back default value
	 *  if the parameter is not present.
	 *  
	 * @param parameter The parameter to be obtained.
	 * @param defaultValue The parameter's fall back value.
	 * @return The parameter's value. 
	 */		
	private boolean retrieveBooleanParameter(String parameter, boolean defaultValue) {
		String value = confParams.getProperty(parameter); 
		if (value == null) {
			return defaultValue;
		}
		// Boolean.valueOf returns true only for "true" in any letter case. Any other stored text
		// reads as false, not as the default.
		return Boolean.valueOf(value);		
	}
	
	private int retrieveIntegerParameter(String parameter, int defaultValue) {
		String value = confParams.getProperty(parameter); 
		if (value == null) {
			return defaultValue;
		}
		// A present but non-numeric value throws NumberFormatException instead of falling back to
		// the default.
		return Integer.valueOf(value);	
	}

	private String retrieveStringParameter(String parameter, String defaultValue) {
		String value = confParams.getProperty(parameter); 
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public int getConnectRetryMax() {
		return retrieveIntegerParameter("sys.connectRetryMax", 5);
	}
	
	public int getOpenVPNVerbosityLevel() {
		return retrieveIntegerParameter("sys.verbosityLevel", 3);
	}
	
	public int getConnectRetry() {
		return retrieveIntegerParameter("sys.connectRetry", 3);
	}
	
	public boolean isDisableDhcp() {
		return retrieveBooleanParameter("sys.disabledhcp", true);
	}

	public void setDisableDhcp(boolean value) {
		confParams.put("sys.disabledhcp", String.valueOf(value));
	}
	
	public boolean isUseTCP() {
		return retrieveBooleanParameter("sys.usetcp", false);
	}
	
	public void setPreflightEnabled(boolean value) {
		confParams.put("sys.dopreflight", String.valueOf(value));
	}
	
	public boolean isPreflightEnabled() {
		return retrieveBooleanParameter("sys.dopreflight", true);
	}

	public void setUseTCP(boolean value) {
		confParams.put("sys.usetcp", String.valueOf(value));
	}
	
	public boolean getOpenBrowserOnConnect() {
		return retrieveBooleanParameter("ui.openBrowserOnConnect", true);
	}
	
	public void setOpenBrowserOnConnect(boolean v) {
		confParams.put("ui.openBrowserOnConnect", String.valueOf(v));
	}
}
