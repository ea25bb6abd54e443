package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import checks.Checker;
import checks.OpenVPNAvailableChecker;
import checks.OpenVPNConfigChecker;
import drarania.config.ConfigurationManager;

/** The checks run before a connect fail, with their message, on a missing OpenVPN or config, and pass when present. */
public class ChecksTest {
    @TempDir
    File openvpnDir;

    @Test
    public void checksFailOnMissingOpenVpnOrConfig() throws Exception {
        Harness.fresh();
        Drarania.initialize();
        ConfigurationManager conf = Drarania.getConfigurationManager();
        // An empty temporary folder as the OpenVPN folder makes the availability check fail.
        conf.setOpenVPNDir(openvpnDir.getPath());
        conf.setConfigFile("missing.ovpn");
        Checker openvpn = new OpenVPNAvailableChecker(), config = new OpenVPNConfigChecker();

        assertFalse(openvpn.check());
        // These asserted messages are the English texts, so changing those texts fails this test.
        assertEquals("OpenVPN was not found. Install OpenVPN or set its folder in the settings.", openvpn.getMessage());
        assertFalse(config.check());
        assertEquals("The OpenVPN configuration file was not found in the Drarania folder.", config.getMessage());

        // An empty file named openvpn is enough for the availability check to pass.
        new File(openvpnDir, "openvpn").createNewFile();
        Harness.write("missing.ovpn", "client\n");
        assertTrue(openvpn.check());
        assertTrue(config.check());
    }
}
