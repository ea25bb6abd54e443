package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * Jobs 3, 4 and 6 from the main window: Connect starts OpenVPN against the stand-in server and shows
 * the connected state (window, tray icon, tray menu); Quit while connected asks first, and No keeps
 * the connection; Disconnect stops OpenVPN.
 */
public class ConnectWindowTest {
    @Test
    public void connectAskOnQuitDisconnect() throws Throwable {
        Vpn.lay("");
        try {
            Harness.runMain(Vpn.ARGS, () -> {
                Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Vpn.control("Connect") != null, 20);
                Vpn.click("Connect");
                Vpn.waitStatus("Connected", 30);
                Process p = ConnectionManager.getInstance().getProcess();
                assertTrue(p.isAlive());
                Harness.waitForUi(() -> Drarania.menu.getItem(0).getText().equals("Disconnect")
                        && Drarania.getTrayItem().getImage() == Drarania.getResources().getImageResource("sf.connected"), 5);

                CompletableFuture<Boolean> quit = new CompletableFuture<>();
                Display.getDefault().asyncExec(() -> quit.complete(Drarania.getSwtFrame().exitFrame(true)));
                Thread.sleep(1000);
                Vpn.press(SWT.ESC, (char) 0);
                assertFalse(quit.get(10, java.util.concurrent.TimeUnit.SECONDS));
                assertTrue(ConnectionManager.getInstance().getConnectionAlive() && p.isAlive());

                Vpn.click("Disconnect");
                Vpn.waitStatus("Disconnected", 10);
                Harness.waitFor(() -> !p.isAlive(), 10);
                assertEquals("Connect", Harness.ui(() -> Drarania.menu.getItem(0).getText()));
            });
        } finally {
            Vpn.stop();
        }
    }
}
