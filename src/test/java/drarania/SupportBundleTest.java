package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import drarania.diagnostics.DiagnosticBundler;

/**
 * Settings' Support tab writes a support bundle (the home's top-level files, the system
 * dump and the bundler's log) to the Desktop and shows its path, or the failure text when there
 * is no Desktop; DiagnosticBundler.main writes one into the working folder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SupportBundleTest {
    @Test
    @Order(1)
    public void supportTabWritesBundleToDesktop() throws Throwable {
        Harness.fresh();
        File desktop = new File(Harness.HOME, "Desktop");
        // With no Desktop the first bundle fails and shows the failure text.
        FileUtils.deleteDirectory(desktop);
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            Dialogs.settings();
            shown(Drarania.getResources().getLanguage().getStringsText("dialog.diagnostic.bundlefailed"));
            // Created again so the next bundle succeeds.
            desktop.mkdirs();
            String path = shown(desktop.getPath());
            // The bundle is the only file on the Desktop, and the dialog shows its full path.
            assertEquals(desktop.listFiles()[0].getPath(), path);
            List<String> names = entries(new File(path));
            assertTrue(names.contains("drarania/drarania.conf") && names.contains("sysconfig.dump")
                    && names.contains("diagnostic_build.log") && names.stream().anyMatch(n -> n.matches("drarania/drarania-.*\\.log")), names.toString());

            // The progress window closed by the user before the bundle is done: the result still shows.
            Harness.ui(() -> {
                // Click and close share one UI runnable, so the progress window closes before the
                // bundle can be done.
                Harness.click(Harness.find(Harness.shell("Settings"), org.eclipse.swt.widgets.Button.class, "Generate Support Bundle"));
                Harness.shell("Drarania").close();
                return null;
            });
            // The result dialog still appears, with the Desktop path.
            Harness.waitForUi(() -> Harness.shell("Drarania") != null && Harness.find(Harness.shell("Drarania"), Label.class, desktop.getPath()) != null, 20);
        });
    }

    /** Generates a bundle, waits for the result dialog's text that starts with text, closes the dialog and returns the text. */
    static String shown(String text) throws Exception {
        Harness.click("Settings", "Generate Support Bundle");
        Harness.waitForUi(() -> Harness.shell("Drarania") != null && Harness.find(Harness.shell("Drarania"), Label.class, text) != null, 20);
        // find matches by starting text; getText gives the whole of it.
        String shown = Harness.ui(() -> Harness.find(Harness.shell("Drarania"), Label.class, text).getText());
        Harness.click("Drarania", "Close");
        return shown;
    }

    @Test
    @Order(2)
    public void bundlerMainWritesIntoWorkingFolder() throws Exception {
        // Order(2): this runs after the Settings test.
        DiagnosticBundler.main(new String[0]);
        File[] zips = new File(".").listFiles((d, n) -> n.startsWith("drarania_diag_") && n.endsWith(".zip"));
        try {
            assertEquals(1, zips.length);
            assertTrue(entries(zips[0]).contains("sysconfig.dump"));
        } finally {
            // Deleted in finally, so a failed assertion leaves no zip for the next run to count.
            for (File z : zips) z.delete();
        }
    }

    static List<String> entries(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // The list is made inside the try, while the ZipFile is still open; its entry stream
            // cannot be read after close.
            return z.stream().map(e -> e.getName()).toList();
        }
    }
}
