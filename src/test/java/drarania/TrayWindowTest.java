package drarania;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * A tray double-click hides and shows the main window, closing it hides it and the tray's
 * "Show main window" (enabled only while hidden) brings it back. The tray's About shows
 * the name and the version (--fake-version's), and its button closes it; an update balloon
 * (shown on the shell opened last) still shows after About has gone.
 */
public class TrayWindowTest {
    @Test
    public void trayShowsAndHidesWindowAndAboutShowsVersion() throws Throwable {
        Harness.fresh();
        File updates = new File(Harness.DRARANIA_HOME, "updates");
        try (UpdateServer server = new UpdateServer(null, null)) {
            Harness.write("drarania.conf", "sys.auto.connect=false\nsys.ipUrl=http://127.0.0.1:9/ip.php\nsys.updatesServer=" + server.url + "\n");
            Harness.runMain(new String[] { "--unbound-login", "--dont-open-startpage", "--fake-version", "1.2.3" }, () -> {
                shown(true);
                doubleClick();
                shown(false);
                doubleClick();
                shown(true);
                Harness.ui(() -> {
                    // Closing the shell hides the window, as the next check shows; it does not end
                    // the program.
                    Drarania.getSwtFrame().swtFrameShell.close();
                    return null;
                });
                shown(false);
                // Enabled at this point, since the window is hidden.
                Harness.selectTrayItem("Show main window");
                shown(true);

                Harness.selectTrayItem("About");
                Harness.waitForUi(() -> Harness.shell("About Drarania") != null, 10);
                Harness.ui(() -> {
                    Shell about = Harness.shell("About Drarania");
                    assertNotNull(Harness.find(about, Label.class, "Drarania"));
                    assertNotNull(Harness.find(about, Label.class, "Version 1.2.3"));
                    return null;
                });
                Harness.click("About Drarania", "Close");
                // The Close button disposes the About shell.
                Harness.waitForUi(() -> Harness.shell("About Drarania") == null, 10);

                // The update check follows a connect, and its balloon goes on the last opened
                // shell, which the About shell was before it closed.
                ConnectionManager.getInstance().onConnected(); // as OpenVPN's report does; the update follows
                Harness.waitForUi(() -> Drarania.getTrayItem().getToolTip() != null
                        && Drarania.getTrayItem().getToolTip().getText().equals("Update downloaded"), 10);
            });
        } finally {
            // a pending update left in HOME would replace lib and ui at the next start
            FileUtils.deleteQuietly(updates);
        }
    }

    /** Waits for the main window to be shown or hidden, with "Show main window" enabled only while it is hidden. */
    static void shown(boolean visible) throws InterruptedException {
        // Both conditions must hold together, so a window state reached before the menu item has
        // been updated does not pass.
        Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible() == visible
                && Harness.trayItem("Show main window").isEnabled() != visible, 10);
    }

    static void doubleClick() throws Exception {
        Harness.ui(() -> {
            // SWT sends DefaultSelection to a tray item on a double-click.
            Drarania.getTrayItem().notifyListeners(SWT.DefaultSelection, new Event());
            return null;
        });
    }
}
