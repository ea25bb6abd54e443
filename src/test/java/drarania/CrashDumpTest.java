package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * An uncaught exception writes diagnostic.dump and ends the program with status 2; the
 * next start shows the dump's dialog instead of the main window.
 */
public class CrashDumpTest {
    @Test
    public void crashWritesDumpShownAtNextStart() throws Throwable {
        // A delay that is no number: the main window's IP tick throws on the watchdog thread.
        File home = Harness.childHome("proc-crash");
        File dump = new File(home, ".drarania/diagnostic.dump");
        FileUtils.writeStringToFile(new File(home, ".drarania/drarania.conf"),
                "sys.auto.connect=false\nsys.ipUrl=http://127.0.0.1:9/ip.php\nsys.realIpDelay=soon\n", "UTF-8");
        // A child JVM, since the crash ends its whole process with status 2.
        Process p = Harness.child(home, new File("."), "drarania.Drarania", "--unbound-login", "--no-updates");
        // On any other status the child's output is the failure message.
        assertEquals(2, Harness.exitOf(p, 30), Harness.childOutput(home));
        String text = FileUtils.readFileToString(dump, "UTF-8");
        assertTrue(text.startsWith("java.lang.NumberFormatException") && text.contains("getRealIpDelay")
                && text.contains("Configuration dump:") && text.contains("sys.realIpDelay soon"), text);

        // An emptied home holding only the dump, so this start finds it and nothing else the child
        // left.
        Harness.fresh();
        FileUtils.copyFileToDirectory(dump, Harness.DRARANIA_HOME);
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            // The dialog is known by its check box; the main window has not been initialized while
            // it shows.
            Harness.waitForUi(() -> button(SWT.CHECK) != null, 20);
            assertFalse(Drarania.isSwtFrameInitialized());
            Harness.ui(() -> {
                // setSelection sends no Selection event, so the listeners are notified by hand.
                button(SWT.CHECK).setSelection(true);
                button(SWT.CHECK).notifyListeners(SWT.Selection, new Event());
                return null;
            });
            // The choice is saved as soon as the box is ticked, before the dialog closes.
            assertTrue(Harness.read("drarania.conf").contains("sys.showDiagnosticDump=false"));
            Harness.ui(() -> {
                // Closing the dialog goes on to the main window and removes the dump.
                button(SWT.PUSH).notifyListeners(SWT.Selection, new Event());
                return null;
            });
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
            assertFalse(new File(Harness.DRARANIA_HOME, "diagnostic.dump").exists());
        });
    }

    /** The button of the given style on the diagnostics dialog's own row, or null. */
    private static Button button(int style) {
        // Only the shell's direct children are searched.
        Shell s = Drarania.getOnDisplayShell();
        if (s == null || s.isDisposed()) return null;
        for (Control c : s.getChildren()) {
            if (c instanceof Button && (c.getStyle() & style) != 0) return (Button) c;
        }
        return null;
    }
}
