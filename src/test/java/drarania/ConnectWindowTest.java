package drarania;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * Connect and Disconnect from the main window: Connect starts OpenVPN (from a folder with a space in its
 * name) against the stand-in server and shows the connected state in the window, the tray icon and
 * the tray menu; Disconnect stops OpenVPN and shows the disconnected state.
 */
public class ConnectWindowTest {
    @Test
    public void connectAndDisconnectFromWindow() throws Throwable {
        Vpn.lay("");
        // OpenVPN from a folder whose name has a space
        File dir = new File(Harness.HOME, "open vpn");
        dir.mkdirs();
        // A link left by an earlier run would make createSymbolicLink throw
        // FileAlreadyExistsException.
        Files.deleteIfExists(new File(dir, "openvpn").toPath());
        String override = Harness.read("drarania.conf.override");
        // The link targets openvpn in the folder the override's sys.openVPNDir names, taken up to
        // the first whitespace: "sys.openVPNDir=/x/bin\n" gives /x/bin/openvpn.
        Files.createSymbolicLink(new File(dir, "openvpn").toPath(), Paths.get(override.replaceAll("(?s).*sys.openVPNDir=(\\S+).*", "$1"), "openvpn"));
        // The override then names the folder with the space, so the program must start openvpn
        // from that path.
        Harness.write("drarania.conf.override", override.replaceAll("sys.openVPNDir=\\S+", "sys.openVPNDir=" + dir));
        try {
            Harness.runMain(Vpn.ARGS, () -> {
                Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Harness.find(Drarania.getSwtFrame().swtFrameShell, Button.class, "Connect") != null, 20);
                Harness.click("drarania", "Connect");
                Vpn.waitStatus("Connected", 30);
                // Kept so the same process can be checked after Disconnect.
                Process p = ConnectionManager.getInstance().getProcess();
                assertTrue(p.isAlive());
                Harness.waitForUi(() -> Drarania.menu.getItem(0).getText().equals("Disconnect")
                        && Drarania.getTrayItem().getImage() == Drarania.getResources().getImageResource("sf.connected"), 5);

                Harness.click("drarania", "Disconnect");
                Vpn.waitStatus("Disconnected", 10);
                Harness.waitFor(() -> !p.isAlive(), 10);
                Harness.waitForUi(() -> Harness.find(Drarania.getSwtFrame().swtFrameShell, Button.class, "Connect") != null && Drarania.menu.getItem(0).getText().equals("Connect")
                        && Drarania.getTrayItem().getImage() == Drarania.getResources().getImageResource("sf.disconnected"), 5);
            });
        } finally {
            Vpn.stop();
        }
    }
}
