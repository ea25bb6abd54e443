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

/** Job 2: a start while an instance runs shows its message and ends; the running one goes on. */
public class SecondInstanceTest {
    /**
     * Loaded into the child by its AWT toolkit (javax.accessibility.assistive_technologies): prints
     * the message of each option pane as it opens, then presses its default button, as Enter does.
     */
    public static class DialogSpy {
        public DialogSpy() {
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof JDialog)) return;
                JDialog d = (JDialog) e.getSource();
                System.out.println("SPY " + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
                SwingUtilities.invokeLater(() -> d.getRootPane().getDefaultButton().doClick());
            }, AWTEvent.WINDOW_EVENT_MASK);
        }
    }

    @Test
    public void secondStartIsRefused() throws Throwable {
        Harness.fresh();
        File home = Harness.childHome("proc-second");
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
            Process p = Harness.child(home, new File("."), "-Djavax.accessibility.assistive_technologies="
                    + DialogSpy.class.getName(), "drarania.Drarania", "--unbound-login", "--no-updates");
            assertEquals(0, Harness.exitOf(p, 30));
            String out = Harness.childOutput(home);
            assertTrue(out.contains("SPY Another instance of Drarania is running."), out);
            assertFalse(out.contains("Platform:"), out);
            assertTrue(Harness.ui(() -> !Drarania.shell.isDisposed() && Drarania.getSwtFrame().isVisible()));
        });
    }
}
