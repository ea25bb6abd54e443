package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import drarania.config.ConfigurationManager;

/**
 * Job 1, options: those that change the running program (one main run), and those that end it or
 * hold back the home (children with a HOME of their own; this class's JVM never runs main).
 */
public class OptionsTest {
    @Test
    public void optionsOverrideWhatTheyName() throws Throwable {
        Harness.fresh();
        Harness.write("drarania.conf", Harness.read("drarania.conf") + "sys.openVPNDir=/usr/sbin\nsys.configFile=stored.ovpn\n");
        String dir = new File(Harness.HOME, "ovpn").getPath();
        Harness.runMain(new String[] { "--unbound-login", "--fake-version", "0.0.7", "--no-updates",
                "--openvpn-home", dir, "--primary-openvpn-conf", "other.ovpn" }, () -> {
            ConfigurationManager c = Drarania.getConfigurationManager();
            assertEquals(dir, c.getOpenVPNDir());
            assertEquals("other.ovpn", c.getConfigFile());
            assertEquals("0.0.7", Drarania.getVersion());
            assertTrue(Drarania.updatesDisabled());
        });
        File[] logs = Harness.DRARANIA_HOME.listFiles((d, n) -> n.startsWith("drarania-") && n.endsWith(".log"));
        String first = FileUtils.readLines(logs[0], "UTF-8").get(0);
        assertTrue(first.endsWith("Drarania Client version 0.0.7"), first);
    }
}
