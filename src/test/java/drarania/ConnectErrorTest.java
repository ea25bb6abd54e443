package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

/**
 * Connect's error paths: with the VPN server down and one connect try allowed, with a server list
 * naming no server, and with a config that does not decrypt, Connect ends in the error state (told
 * in a box, Connect offered again) instead of hanging or crashing.
 */
public class ConnectErrorTest {
    @Test
    public void deadServerAndEmptyServerListEndInError() throws Throwable {
        // A single connect try lets a failure reach the error state without retrying.
        Vpn.lay("sys.connectRetryMax=1\nsys.connectRetry=1\n");
        // With the stub server stopped, no handshake can complete.
        Vpn.sh("stubs/openvpn/setup.sh", "stop");
        // the client gives up a try after hand-window seconds
        Harness.write("drarania.ovpn", Harness.read("drarania.ovpn").replace("hand-window 10", "hand-window 2"));
        try {
            Harness.runMain(Vpn.ARGS, () -> {
                Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Harness.find(Drarania.getSwtFrame().swtFrameShell, Button.class, "Connect") != null, 20);
                Harness.click("drarania", "Connect");
                assertTrue(Harness.answerMessageBox(30).startsWith("Connection failed: "));
                Vpn.waitStatus("Error", 5);
                // Both the window button and the tray menu's first item must offer Connect again.
                Harness.waitForUi(() -> Harness.find(Drarania.getSwtFrame().swtFrameShell, Button.class, "Connect") != null && Drarania.menu.getItem(0).getText().equals("Connect"), 5);

                // An empty server list fails with its own message instead of a timeout.
                Harness.write("servers.conf.spf", "");
                Harness.click("drarania", "Connect");
                assertEquals("Connection failed: No working server was found", Harness.answerMessageBox(10));
                Vpn.waitStatus("Error", 5);
                Harness.waitForUi(() -> Harness.find(Drarania.getSwtFrame().swtFrameShell, Button.class, "Connect") != null, 5);

                // a config that does not decrypt is tried as it is, and stays
                FileUtils.copyFile(new File("stubs/openvpn/servers.conf.spf"), new File(Harness.DRARANIA_HOME, "servers.conf.spf"));
                Harness.write("drarania.ovpn", "=SF_ENC=\nnot encrypted with this key\n");
                Harness.click("drarania", "Connect");
                assertTrue(Harness.answerMessageBox(30).startsWith("Connection failed: "));
                // The configuration that does not decrypt must not be deleted.
                assertTrue(new File(Harness.DRARANIA_HOME, "drarania.ovpn").exists());
            });
        } finally {
            // The stub server is stopped in finally, so it does not outlive a failing test.
            Vpn.stop();
        }
        // None of these errors may write diagnostic.dump.
        assertFalse(new File(Harness.DRARANIA_HOME, "diagnostic.dump").exists());
    }
}
