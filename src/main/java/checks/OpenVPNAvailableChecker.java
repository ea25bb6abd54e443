package checks;

import java.io.File;

import drarania.Constant;
import drarania.Drarania;
import drarania.util.Environment;

/**
 * Checks that the OpenVPN executable ConnectionManager.connect starts exists:
 * in the configured OpenVPN folder, else in the application folder on Windows
 * and on the PATH elsewhere.
 */
public class OpenVPNAvailableChecker implements Checker {
	public boolean check() {
		String name = Environment.getEnv() == Constant.WINDOWS ? "openvpn.exe" : "openvpn";
		String dir = Drarania.getConfigurationManager().getOpenVPNDir();
		// A configured folder that exists is the only place searched; the application folder or
		// the PATH is tried only when the setting is unset or names a missing folder.
		if (dir != null && new File(dir).exists()) {
			return new File(dir, name).isFile();
		}
		if (Environment.getEnv() == Constant.WINDOWS) {
			return new File(Environment.getCwd(), name).isFile();
		}
		// Without a PATH variable there is nowhere left to look, so the check fails.
		String path = System.getenv("PATH");
		if (path == null) return false;
		for (String entry : path.split(File.pathSeparator)) {
			if (new File(entry, name).isFile()) return true;
		}
		return false;
	}

	public String getMessage() {
		return Drarania.getResources().getLanguage().getStringsText("check.openvpn.missing");
	}
}
