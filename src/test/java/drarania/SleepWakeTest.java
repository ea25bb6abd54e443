package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * Sleep and wake: when the machine (here this JVM, stopped for 4 s) wakes, the Watchdog's
 * state listener aborts the connection and connects again with a new OpenVPN.
 */
public class SleepWakeTest {
    @Test
    public void wakeRestoresConnection() throws Throwable {
        Vpn.lay("");
        try {
            Harness.runMain(Vpn.ON_LAUNCH, () -> {
                Vpn.waitStatus("Connected", 30);
                Process before = ConnectionManager.getInstance().getProcess();
                long pid = ProcessHandle.current().pid();
                // A separate shell stops and resumes this JVM, since a stopped JVM cannot resume
                // itself. The half-second start gives waitFor time to begin. Exit 0 means both
                // signals were delivered.
                assertEquals(0, new ProcessBuilder("sh", "-c", "sleep 0.5; kill -STOP " + pid + "; sleep 4; kill -CONT " + pid)
                        .start().waitFor());
                // The old OpenVPN ends when the abort runs.
                Harness.waitFor(() -> !before.isAlive(), 10);
                // The status shows the "Connected" of before the abort until the queued updates run:
                // wait for the new connect's own "alive", then for the last update it queues.
                Harness.waitLog("Mark connection 'alive'", 2, 30);
                Harness.waitForUi(() -> Drarania.getTrayItem().getToolTipText().equals(Drarania.getResources().getLanguage().getStringsText("connected")), 10);
                Vpn.waitStatus("Connected", 1);
                Process after = ConnectionManager.getInstance().getProcess();
                // A new process, and it runs.
                assertFalse(after == before || !after.isAlive());
            });
        } finally {
            Vpn.stop();
        }
    }
}
