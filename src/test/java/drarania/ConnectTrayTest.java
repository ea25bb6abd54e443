package drarania;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * Connect and Disconnect from the tray: --connect-on-launch connects at start, and the tray menu's first item,
 * Disconnect once connected, stops OpenVPN.
 */
public class ConnectTrayTest {
    @Test
    public void connectOnLaunchDisconnectFromTray() throws Throwable {
        Vpn.lay("");
        try {
            Harness.runMain(Vpn.ON_LAUNCH, () -> {
                Harness.waitForUi(() -> Drarania.menu.getItem(0).getText().equals("Disconnect"), 30);
                // The process is taken before disconnecting, so its end can be awaited afterwards.
                Process p = ConnectionManager.getInstance().getProcess();
                assertTrue(p.isAlive());
                Harness.selectTrayItem("Disconnect");
                Vpn.waitStatus("Disconnected", 10);
                Harness.waitFor(() -> !p.isAlive(), 10);
                // The icon is compared by identity with getImageResource, which holds only when
                // the resource container caches images.
                Harness.waitForUi(() -> Drarania.menu.getItem(0).getText().equals("Connect")
                        && Drarania.getTrayItem().getImage() == Drarania.getResources().getImageResource("sf.disconnected"), 5);
            });
        } finally {
            Vpn.stop();
        }
    }
}
