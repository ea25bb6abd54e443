package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import drarania.config.ConfigurationManager;

/** Options that change what the running program uses, in one main run. */
public class OptionsTest {
    @Test
    public void optionsOverrideWhatTheyName() throws Throwable {
        Harness.fresh();
        // The conf names other values, so each assertion shows the option winning over
        // drarania.conf.
        Harness.write("drarania.conf", Harness.read("drarania.conf") + "sys.openVPNDir=/usr/sbin\nsys.configFile=stored.ovpn\n");
        String dir = new File(Harness.HOME, "ovpn").getPath();
        Harness.runMain(new String[] { "--unbound-login", "--fake-version", "0.0.7", "--no-updates",
                "--openvpn-home", dir, "--primary-openvpn-conf", "other.ovpn" }, () -> {
            ConfigurationManager c = Drarania.getConfigurationManager();
            assertEquals(dir, c.getOpenVPNDir());
            assertEquals("other.ovpn", c.getConfigFile());
            assertEquals("0.0.7", Drarania.getVersion());
            // Set by --no-updates.
            assertTrue(Drarania.updatesDisabled());
        });
    }
}
