package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import drarania.config.ConfigurationManager;

/**
 * The configuration files as the configuration manager takes them up at a start. It is one
 * per JVM, so each start is a child running main below with a HOME of its own.
 */
public class ConfigFilesTest {
    /** A start as far as the configuration goes. */
    public static void main(String[] args) {
        // Getting the instance is enough to read, apply and store the configuration files, after
        // which the child exits.
        ConfigurationManager.getInstance();
    }

    private static File start(File home, File dir) throws Exception {
        dir.mkdirs();
        // A non-zero exit fails with the child's output as the message.
        assertEquals(0, Harness.exitOf(Harness.child(home, dir, ConfigFilesTest.class.getName()), 30), Harness.childOutput(home));
        return new File(home, ".drarania");
    }

    private static void write(File f, String text) throws IOException {
        FileUtils.writeStringToFile(f, text, "UTF-8");
    }

    private static String stored(File drarania, String key) throws IOException {
        Properties p = new Properties();
        try (FileReader r = new FileReader(new File(drarania, "drarania.conf"))) {
            p.load(r);
        }
        return p.getProperty(key);
    }

    @Test
    public void starterIsUsedOnlyWithoutAConfiguration() throws Exception {
        File home = Harness.childHome("proc-starter");
        File d = new File(home, ".drarania");
        write(new File(d, "drarania.conf.starter"), "ui.language=de\n");
        start(home, home);
        assertEquals("de", stored(d, "ui.language"));
        // The starter file is used and then deleted.
        assertFalse(new File(d, "drarania.conf.starter").exists());

        // With a configuration already present, the starter is ignored but still deleted.
        write(new File(d, "drarania.conf.starter"), "ui.language=en\n");
        start(home, home);
        assertEquals("de", stored(d, "ui.language"));
        assertFalse(new File(d, "drarania.conf.starter").exists());
    }

    @Test
    public void overrideIsAppliedOnceAndStored() throws Exception {
        File home = Harness.childHome("proc-override");
        File d = new File(home, ".drarania");
        write(new File(d, "drarania.conf"), "ui.language=de\nsys.updates=ask\n");
        // The override changes only its own key, is stored, and is then deleted. Other keys keep
        // their values.
        write(new File(d, "drarania.conf.override"), "sys.updates=disabled\n");
        start(home, home);
        assertEquals("de", stored(d, "ui.language"));
        assertEquals("disabled", stored(d, "sys.updates"));
        assertFalse(new File(d, "drarania.conf.override").exists());
    }

    @Test
    public void legacyConfigurationIsMigratedToTheHome() throws Exception {
        File home = Harness.childHome("proc-legacy");
        File d = new File(home, ".drarania");
        File work = new File(home, "work");
        write(new File(work, "drarania.conf"), "ui.language=de\n");
        // A folder in the configuration's place makes storing fail, and the legacy file in the
        // working folder must then not be lost.
        new File(d, "drarania.conf").mkdirs(); // the home's config cannot be written: the legacy file stays
        start(home, work);
        assertTrue(new File(work, "drarania.conf").exists());

        // Once the home's file can be written, the legacy value "de" replaces the stored "en", and
        // the legacy file is removed.
        new File(d, "drarania.conf").delete();
        write(new File(d, "drarania.conf"), "ui.language=en\n");
        start(home, work);
        assertEquals("de", stored(d, "ui.language"));
        assertFalse(new File(work, "drarania.conf").exists());
    }
}
