package drarania;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarania.config.ConfigurationManager;
import drarania.updates.UpdateConfirmationListener;
import drarania.util.Updater;

/**
 * Updater's rules: when nothing is downloaded, the checksum check, the version comparison. The
 * updates mode is "ask" throughout, so being asked shows that the list was fetched and read.
 */
public class UpdaterTest {
    /**
     * Static so that the static check() can use it.
     */
    @TempDir
    static File tmp;

    /**
     * Records what the updater asked and reported. The fields are volatile because the updater
     * thread sets them and the test thread reads them.
     */
    static class Answer implements UpdateConfirmationListener {
        final boolean yes;
        volatile boolean asked, downloaded;
        Answer(boolean yes) { this.yes = yes; }
        public boolean confirmUpdateDownload() { asked = true; return yes; }
        public void updateDownloaded() { downloaded = true; }
    }

    /** Runs a check into a new folder (with the given timestamp, if any) and waits for its thread. */
    static File check(UpdateServer server, String timestamp, Answer answer) throws Exception {
        File dir = Files.createTempDirectory(tmp.toPath(), "updates").toFile();
        if (timestamp != null) FileUtils.writeStringToFile(new File(dir, "timestamp"), timestamp, "UTF-8");
        // checkUpdates returns before the work is done; the thread named "updater" is joined, for
        // up to 20 s.
        new Updater(dir, "2.9.1", server.url).checkUpdates(answer);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("updater")) t.join(20000);
        }
        return dir;
    }

    static void assertNothingPending(File dir, Answer answer) {
        assertFalse(new File(dir, "updates-pending").exists());
        assertFalse(new File(dir, "dist/drarania").exists());
        assertFalse(new File(dir, "config-list").exists());
        assertFalse(answer.downloaded);
    }

    /**
     * With mode "ask" every fetched list leads to a question, which the tests use as proof of a
     * fetch.
     */
    @BeforeAll
    public static void ask() {
        ConfigurationManager.getInstance().setUpdatesMode("ask");
    }

    @Test
    public void nothingDownloadedWithinTwelveHoursOrWhenDeclined() throws Exception {
        try (UpdateServer server = new UpdateServer(null, null)) {
            Answer answer = new Answer(true);
            // A timestamp in seconds, 11 hours ago: inside the twelve hours, so no check and no
            // question.
            check(server, String.valueOf(System.currentTimeMillis() / 1000 - 11 * 3600), answer);
            assertFalse(answer.asked);

            answer = new Answer(false);
            // No timestamp, so the list is fetched; declining leaves nothing behind.
            File dir = check(server, null, answer);
            assertTrue(answer.asked);
            assertNothingPending(dir, answer);
        }
    }

    @Test
    public void wrongChecksumStopsTheRun() throws Exception {
        String wrong = "0000000000000000000000000000000000000000";
        try (UpdateServer server = new UpdateServer(wrong, null)) {
            Answer answer = new Answer(true);
            // Asked, but the archive's checksum does not match, so nothing is unpacked or flagged.
            assertNothingPending(check(server, null, answer), answer);
            assertTrue(answer.asked);
        }
        try (UpdateServer server = new UpdateServer(null, wrong)) {
            Answer answer = new Answer(true);
            // With only the config checksum wrong, the config file is not listed and no download
            // is reported.
            File dir = check(server, null, answer);
            assertFalse(new File(dir, "config-list").exists());
            assertTrue(answer.asked);
            assertFalse(answer.downloaded);
        }
    }

    @Test
    public void checkVersionsTakesOnlyNewerDottedNumbers() {
        assertTrue(Updater.checkVersions("2.9.1", "2.9.2"));
        // Parts compare as numbers: 10 > 9, so "2.10" is newer.
        assertTrue(Updater.checkVersions("2.9.1", "2.10"));
        // Equal up to the shorter one, the longer version is newer; "2.9" is older than "2.9.1".
        assertTrue(Updater.checkVersions("2.9", "2.9.1"));
        assertFalse(Updater.checkVersions("2.9.1", "2.9.0"));
        assertFalse(Updater.checkVersions("2.9.1", "2.9"));
        assertFalse(Updater.checkVersions("2.9.1", "2.9.1"));
        // A null on either side is never newer.
        assertFalse(Updater.checkVersions(null, "2.9.2"));
        assertFalse(Updater.checkVersions("2.9.1", null));
    }
}
