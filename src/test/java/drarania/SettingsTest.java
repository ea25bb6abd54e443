package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.SetAutoLaunchCmd;

/**
 * Settings, opened from the main window, stores the general options, the update mode and
 * the language in drarania.conf on Apply and on OK. Auto-launch is refused on Linux.
 */
public class SettingsTest {
    /**
     * Title of the Settings shell, used to find it and click in it.
     */
    static final String S = "Settings";

    @Test
    public void settingsAreStoredOnApplyAndOk() throws Throwable {
        Harness.fresh();
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            Dialogs.settings();
            // The auto-launch box is disabled on this platform.
            assertFalse(Harness.ui(() -> Harness.find(Harness.shell(S), Button.class, "Start Drarania when I log in").isEnabled()));
            Harness.click(S, "Show notifications in the tray");
            Harness.click(S, "Connect when Drarania starts");
            Harness.click(S, "Never check for updates");
            Dialogs.language(S, "Deutsch");
            Harness.click(S, "Apply");
            // Apply is disabled once everything is stored, with nothing left to apply.
            assertFalse(Harness.ui(() -> Harness.find(Harness.shell(S), Button.class, "Apply").isEnabled()));
            // In stored()'s order: the two clicks turned notifications off and auto-connect on,
            // updates disabled, language de, warn on exit still set.
            assertEquals("false true disabled de true", stored());

            Harness.click(S, "Warn me before quitting");
            Harness.click(S, "Ask me before downloading");
            Harness.click(S, "OK");
            // The second click on the warning option turns it off, and "ask" replaces "disabled".
            assertEquals("false true ask de false", stored());
            // OK also closes the dialog.
            assertEquals(null, Harness.ui(() -> Harness.shell(S)));
        });
    }

    /** ui.showTrayNotification sys.auto.connect sys.updates ui.language ui.warnOnExit as stored. */
    static String stored() throws Exception {
        Properties p = Dialogs.conf();
        String s = "";
        for (String k : new String[] { "ui.showTrayNotification", "sys.auto.connect", "sys.updates", "ui.language", "ui.warnOnExit" }) {
            // A missing key shows up as "null".
            s += " " + p.getProperty(k);
        }
        // Drops the leading space before the first value.
        return s.trim();
    }

    @Test
    public void autoLaunchIsRefusedOnLinux() {
        assertThrows(AutoLaunchException.class, () -> SetAutoLaunchCmd.main(new String[] { "enable" }));
    }
}
