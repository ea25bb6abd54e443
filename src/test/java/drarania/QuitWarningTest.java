package drarania;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * Quitting while connected with warn-on-exit set (the default) asks first, as the tray's Quit
 * does through exitFrame(true); answering No, or closing the box (ESC), keeps the connection.
 */
public class QuitWarningTest {
    @Test
    public void quitWhileConnectedAsksFirst() throws Throwable {
        Vpn.lay("");
        try {
            Harness.runMain(Vpn.ON_LAUNCH, () -> {
                Vpn.waitStatus("Connected", 30);
                Process p = ConnectionManager.getInstance().getProcess();
                for (int key : new int[] { SWT.CR, SWT.ESC }) { // CR answers the default button, No
                    CompletableFuture<Boolean> quit = new CompletableFuture<>();
                    // exitFrame runs on the SWT thread through asyncExec, so this thread stays
                    // free to answer its message box; the future carries the result back.
                    Display.getDefault().asyncExec(() -> quit.complete(Drarania.getSwtFrame().exitFrame(true)));
                    Harness.answerMessageBox(30, key);
                    // false means the quit was called off.
                    assertFalse(quit.get(10, TimeUnit.SECONDS), "quit goes on after key " + key);
                    // The same OpenVPN process must still run, so No or ESC left the connection as
                    // it was.
                    assertTrue(ConnectionManager.getInstance().getConnectionAlive() && p.isAlive());
                }
            });
        } finally {
            // Runs even when an assertion fails, so no OpenVPN outlives the test.
            Vpn.stop();
        }
    }
}
