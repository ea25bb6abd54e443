package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import drarania.config.ConfigurationManager;
import drarania.config.ProxyConfig;

/**
 * With a proxy set, the tray's Connect skips the preflight tests and the OpenVPN config
 * it writes (connection block replaced) names the proxy: a custom one with its address, port and
 * credentials file; the auto mode with auto-proxy.
 * OpenVPN then stops at the missing keys, and the error box is answered.
 */
public class ProxyConnectTest {
    @Test
    public void proxyGoesIntoOpenVpnConfig() throws Throwable {
        Harness.fresh();
        // The stub client config, under the name sys.configFile gives.
        FileUtils.copyFile(new File("stubs/openvpn/client.ovpn"), new File(Harness.DRARANIA_HOME, "drarania.ovpn"));
        Harness.write("servers.conf.spf", "127.0.0.1 1194 tcp\n");
        Harness.write("drarania.conf", Harness.read("drarania.conf")
                + "sys.configFile=drarania.ovpn\nsys.proxy=custom\nsys.proxy.address=127.0.0.1\nsys.proxy.port=3128\nsys.proxy.auth=file\n");
        // Saved before main starts, so the credentials exist when Connect writes the config.
        ProxyConfig.saveProxyAuth("puser", "ppass");
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            String custom = connect(1);
            ConfigurationManager.getInstance().setProxyMode("auto");
            String auto = connect(2);
            // (?m) anchors at each line; group 1 is the credentials file named in quotes.
            Matcher m = Pattern.compile("(?m)^http-proxy 127\\.0\\.0\\.1 3128 \"(.+)\"$").matcher(custom);
            assertTrue(m.find() && custom.contains("remote 127.0.0.1 1194") && !custom.contains("proto udp"), custom);
            File auth = new File(m.group(1));
            assertEquals("puser\nppass\n", FileUtils.readFileToString(auth, "UTF-8"));
            assertTrue(Harness.log().contains("Bypassing connection tests"));
            assertTrue(auto.contains("auto-proxy\n") && !auto.contains("http-proxy"), auto);
        });
    }

    /** Selects the tray's Connect, waits for the n-th config written and answers the error box; returns the config. */
    static String connect(int n) throws Exception {
        Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
        Harness.selectTrayItem("Connect");
        String[] config = new String[1];
        Harness.waitFor(() -> {
            Matcher m = Pattern.compile("Trying configuration: (\\S+)").matcher(Harness.log());
            // The log keeps the earlier attempts, so the n-th line is this one: connect(2) passes
            // over the first.
            for (int i = 0; i < n; i++) if (!m.find()) return false;
            config[0] = m.group(1);
            return true;
        }, 20);
        // The error box holds the UI thread until answered; its message names OpenVPN.
        assertTrue(Harness.answerMessageBox(20).contains("OpenVPN"));
        assertTrue(new File(config[0]).exists(), "the config written is gone: " + config[0]);
        return FileUtils.readFileToString(new File(config[0]), "UTF-8");
    }
}
