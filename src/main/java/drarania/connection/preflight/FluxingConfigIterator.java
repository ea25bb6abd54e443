package drarania.connection.preflight;

import java.util.Iterator;

import drarania.config.ConfigurationManager;
import drarania.connection.ServerConfig;
import drarania.util.net.FluxUtil;

/**
 * This iterator goes through the fluxing process to obtain a configuration
 * string and patches it into the configuration.
 *
 */
public class FluxingConfigIterator implements Iterator<ServerConfig> {
	public class ExceptionRestart extends Exception {
		private static final long serialVersionUID = 1L;
	}
	public FluxingConfigIterator() throws ExceptionRestart {
		ConfigurationManager configMan = ConfigurationManager.getInstance();

		// Runs only when fluxing is enabled or a debug flux domain overrides it; otherwise
		// construction does nothing.
		if (configMan.isFluxingEnabled() || configMan.getDebugFluxDomain() != null) {
			
			// A debug domain skips domain generation; without one, failing to generate a ".net"
			// domain aborts with ExceptionRestart.
			if (configMan.getDebugFluxDomain() == null) {
				FluxUtil.initializePhoneticTables(true);
				FluxUtil.setSuffix(".net");

				if (FluxUtil.generateDomainName(true) == null) {
					throw new ExceptionRestart();
				}
			}

			// With no debug domain this passes null, and the generated domain is used.
			String cfg = FluxUtil.getConfigurationString(configMan.getDebugFluxDomain(), true);

			if (configMan.getCheckFluxDomain()) {
				boolean chk;
				if (configMan.getDebugFluxDomain() != null) {
					chk = FluxUtil.validateDomainName(configMan.getDebugFluxDomain());	
				} else {
					// Null selects the generated domain, mirroring the call above.
					chk = FluxUtil.validateDomainName(null);
				}
				if (!chk) {
					throw new ExceptionRestart();
				}
			}

			// The string must be set before processTemplate, which works on it.
			configMan.getConfigurationPatcher().setConfigurationString(cfg);
			
			configMan.getConfigurationPatcher().processTemplate();
			
			// OVPN Config Parsing
			String authString = "";
			// Each option is appended only when its file name is set, so authString stays empty
			// when none are.
			if (configMan.getConfigurationPatcher().getCAFileName() != null) {
				authString += " --ca "+configMan.getConfigurationPatcher().getCAFileName();
			}
			if (configMan.getConfigurationPatcher().getCertFileName() != null) {
				authString += " --cert "+configMan.getConfigurationPatcher().getCertFileName();
			}

			if (configMan.getConfigurationPatcher().getKeyFileName() != null) {
				authString += " --key "+configMan.getConfigurationPatcher().getKeyFileName();
			}
			String ovx = " "+configMan.getConfigurationPatcher().buildCommandLineParametersString();
			if (!authString.isEmpty()) ovx += authString;

			// The assembled command is kept only in a local and not handed on from here.
			String command = ovx;
			// OVPN Config Parsing, end

		}
	}

	@Override
	public boolean hasNext() {
		// Yields no configs, so a ConfigValidator built on this iterator always throws
		// SFPreflightException.
		return false;
	}

	@Override
	public ServerConfig next() {
		return null;
	}

	@Override
	public void remove() {
		
	}

}
