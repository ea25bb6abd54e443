package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarania.updates.UpdateDeploy;

/**
 * Updates at the next start: a downloaded update is put in place. Through main only the listed
 * config files (a pending archive would replace the working folder's lib and ui, the repository's).
 */
public class UpdateInstallTest {
    @TempDir
    File tmp;

    static void write(File f, String text) throws IOException { FileUtils.writeStringToFile(f, text, "UTF-8"); }
    static String read(File f) throws IOException { return FileUtils.readFileToString(f, "UTF-8"); }

    @Test
    public void startMovesListedConfigIntoHome() throws Throwable {
        Harness.fresh();
        // The file sits in the update folder and the list names it; both are needed for the move.
        write(new File(Harness.DRARANIA_HOME, "updates/dist/servers.conf.spf"), "new list");
        Harness.write("updates/config-list", "servers.conf.spf\n");
        // An empty body: the start alone does the move.
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> { });
        assertEquals("new list", Harness.read("servers.conf.spf"));
        // The list is removed once it has been applied.
        assertFalse(new File(Harness.DRARANIA_HOME, "updates/config-list").exists());
    }

    /**
     * runAll puts the update's folders in place, the old ones into dist/backup, and leaves a
     * folder the update does not bring; listed files move into the home, names outside the
     * update folders are skipped; the flag and the list are cleared.
     */
    @Test
    public void deployReplacesFoldersAndMovesListedFiles() throws Exception {
        // Under tmp, so the real working folder's bin, lib and ui stay untouched.
        File updates = new File(tmp, "updates"), app = new File(tmp, "app");
        for (String d : UpdateServer.UPDATED) write(new File(app, d + "/" + d + ".txt"), "old " + d);
        // The update brings only bin and lib, so ui must keep its old file.
        String[] brought = { "bin", "lib" };
        for (String d : brought) write(new File(updates, "dist/drarania/" + d + "/" + d + ".txt"), "new " + d);
        // The pending flag, which runAll must clear.
        write(new File(updates, "updates-pending"), "");
        write(new File(updates, "dist/deployed.conf"), "conf");
        write(new File(updates, "outside.conf"), "outside");
        // The second name climbs out of dist and must be skipped.
        write(new File(updates, "config-list"), "deployed.conf\n../outside.conf\n");
        File home = Harness.DRARANIA_HOME;
        home.mkdirs();
        try {
            new UpdateDeploy(updates, app).runAll();
            for (String d : brought) {
                assertEquals("new " + d, read(new File(app, d + "/" + d + ".txt")));
                assertEquals("old " + d, read(new File(updates, "dist/backup/" + d + "/" + d + ".txt")));
            }
            assertEquals("old ui", read(new File(app, "ui/ui.txt")));
            assertFalse(new File(updates, "updates-pending").exists());
            assertFalse(new File(updates, "config-list").exists());
            assertEquals("conf", read(new File(home, "deployed.conf")));
            // The skipped name reached neither the home nor the folder above it.
            assertFalse(new File(home.getParentFile(), "outside.conf").exists());
        } finally {
            // deployed.conf lands in the real home, so it is removed even when an assertion fails.
            new File(home, "deployed.conf").delete();
        }
    }
}
