package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/**
 * --language de shows the tray menu and the main window in German; choosing English in
 * Settings relabels the tray menu. Every text key the code asks for is in every language pack.
 */
public class LanguageTest {
    @Test
    public void languageOptionAndSettingsRelabel() throws Throwable {
        Harness.fresh();
        Harness.runMain(new String[] { "--unbound-login", "--no-updates", "--language", "de" }, () -> {
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
            // The disconnected menu, in German, with About.
            assertEquals("[Verbinden, Hauptfenster anzeigen, Über Drarania, Beenden]", tray());
            Harness.click("drarania", "Einstellungen");
            Harness.waitForUi(() -> Harness.shell("Einstellungen") != null, 10);
            Dialogs.language("Einstellungen", "English");
            Harness.click("Einstellungen", "OK");
            // The menu rebuilt after the change is the connected-state one, in English.
            assertEquals("[Disconnect, Show main window, Quit]", tray());
        });
    }

    /** The tray menu's item texts, separators left out. */
    static String tray() throws Exception {
        return Harness.ui(() -> {
            List<String> texts = new ArrayList<>();
            for (MenuItem i : Drarania.menu.getItems()) {
                if ((i.getStyle() & SWT.SEPARATOR) == 0) texts.add(i.getText());
            }
            return texts.toString();
        });
    }

    @Test
    public void everyPackHasEveryKeyTheCodeAsksFor() throws Exception {
        // Only literal first arguments are found: getTrayMenuText("about") gives tray.about. A key
        // built at run time is not checked.
        Matcher m = Pattern.compile("get(Strings|TrayMenu)Text\\(\\s*\"([^\"]+)\"").matcher("");
        TreeSet<String> keys = new TreeSet<>();
        for (File f : FileUtils.listFiles(new File("src/main/java"), new String[] { "java" }, true)) {
            m.reset(FileUtils.readFileToString(f, "UTF-8"));
            while (m.find()) keys.add((m.group(1).equals("Strings") ? "strings." : "tray.") + m.group(2));
        }
        // Guards the scan itself: with no keys found, every pack would pass.
        assertTrue(keys.contains("tray.about") && keys.contains("strings.dialog.about.version"));
        // Every file in lib/ui/lang is a pack; the paths are relative to the working folder.
        for (File pack : new File("lib/ui/lang").listFiles()) {
            Properties p = new Properties();
            // Read as UTF-8 text, since Properties.load on a stream reads ISO-8859-1.
            p.load(new StringReader(FileUtils.readFileToString(pack, "UTF-8")));
            TreeSet<String> missing = new TreeSet<>(keys);
            missing.removeAll(p.stringPropertyNames());
            // Comparing the set's text makes the failure list the missing keys.
            assertEquals("[]", missing.toString(), pack.getName() + " lacks keys");
        }
    }
}
