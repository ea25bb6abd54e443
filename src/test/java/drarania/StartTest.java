package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The start lays out the home, opens its log, builds the tray menu and shows the main
 * window.
 */
public class StartTest {
    @Test
    public void startShowsTrayAndMainWindow() throws Throwable {
        Harness.fresh();
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
            // Counts the entries found; 4 means all four exist.
            assertEquals(4, (int) Harness.ui(() -> {
                int n = 0;
                for (String t : new String[] { "Connect", "Show main window", "About", "Quit" }) {
                    if (Harness.trayItem(t) != null) n++;
                }
                return n;
            }));
        });
        // Checked after runMain returns, once the start has finished.
        assertTrue(new File(Harness.DRARANIA_HOME, "updates/dist/backup").isDirectory());
        File[] logs = Harness.DRARANIA_HOME.listFiles((d, n) -> n.startsWith("drarania-") && n.endsWith(".log"));
        // A fresh home started once holds exactly one log.
        assertEquals(1, logs.length);
    }
}
