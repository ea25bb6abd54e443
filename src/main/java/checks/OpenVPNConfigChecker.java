package checks;

import java.io.File;

import drarania.Drarania;
import drarania.util.Environment;

/**
 * Checks that the OpenVPN configuration ConnectionManager.connect uses exists
 * in the Drarania home: the configured file, else the fallback one.
 */
public class OpenVPNConfigChecker implements Checker {
	public boolean check() {
		String cfg = Drarania.getConfigurationManager().getConfigFile();
		// Both names resolve against the Drarania home, and a configured file that is missing
		// still passes when the fallback file is there.
		if (cfg != null && new File(Environment.getDraraniaHome(), cfg).exists()) {
			return true;
		}
		return new File(Environment.getDraraniaHome(), "spotfluxm.ovpn.spf").exists();
	}

	public String getMessage() {
		return Drarania.getResources().getLanguage().getStringsText("check.config.missing");
	}
}
