package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A start while an instance runs shows its message and ends; the running one goes on. */
public class SecondInstanceTest {
    /**
     * Loaded into the child by its AWT toolkit (javax.accessibility.assistive_technologies): prints
     * the message of each option pane as it opens, then presses its default button, as Enter does.
     */
    public static class DialogSpy {
        /**
         * The toolkit creates this class by name from the property, so it needs to stay a public
         * static class with a public no-argument constructor.
         */
        public DialogSpy() {
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof JDialog)) return;
                JDialog d = (JDialog) e.getSource();
                System.out.println("SPY " + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
                // The click is queued rather than made inside the listener, so it runs after the
                // open event has been delivered.
                SwingUtilities.invokeLater(() -> d.getRootPane().getDefaultButton().doClick());
            }, AWTEvent.WINDOW_EVENT_MASK);
        }
    }

    @Test
    public void secondStartIsRefused() throws Throwable {
        Harness.fresh();
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
            // The same user starts it again, with an update waiting to be installed at a start.
            Harness.write("updates/config-list", "probe.txt\n");
            Harness.write("updates/dist/probe.txt", "probe\n");
            Process p = Harness.child(Harness.HOME, new File("."), "-Djavax.accessibility.assistive_technologies="
                    + DialogSpy.class.getName(), "drarania.Drarania", "--unbound-login", "--no-updates");
            // A refused start counts as a normal end, so exit code 0.
            assertEquals(0, Harness.exitOf(p, 30));
            String out = Harness.childOutput(Harness.HOME);
            assertTrue(out.contains("SPY Another instance of Drarania is running."), out);
            // No "Platform:" line shows that the child ended before that part of a normal start.
            assertFalse(out.contains("Platform:"), out);
            // The first instance keeps its shell and window.
            assertTrue(Harness.ui(() -> !Drarania.shell.isDisposed() && Drarania.getSwtFrame().isVisible()));
            // A refused start installs nothing under the running instance.
            assertFalse(new File(Harness.DRARANIA_HOME, "probe.txt").exists());
        });
    }
}
