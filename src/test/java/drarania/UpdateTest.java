package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.ToolTip;
import org.junit.jupiter.api.Test;

import drarania.connection.ConnectionManager;

/**
 * After a connect the program fetches the update list, downloads and checks the archive
 * and the config file, unpacks the archive into updates/dist flagged pending, lists the config
 * file, stores the pushed setting and shows the "Update downloaded" balloon.
 */
public class UpdateTest {
    @Test
    public void connectDownloadsUpdate() throws Throwable {
        Harness.fresh();
        File updates = new File(Harness.DRARANIA_HOME, "updates");
        try (UpdateServer server = new UpdateServer(null, null)) {
            Harness.write("drarania.conf", "sys.auto.connect=false\nsys.ipUrl=http://127.0.0.1:9/ip.php\n"
                    + "sys.updatesServer=" + server.url + "\n");
            Harness.runMain(new String[] { "--unbound-login", "--dont-open-startpage" }, () -> {
                // what ConnEventListener calls when OpenVPN reports the connection
                ConnectionManager.getInstance().onConnected();
                // The balloon is the last step, so once it shows, the files below are in place.
                Harness.waitForUi(() -> {
                    ToolTip tip = Drarania.getTrayItem().getToolTip();
                    return tip != null && tip.getText().equals("Update downloaded");
                }, 20);
            });
            // Checked after runMain returns.
            assertTrue(new File(updates, "updates-pending").exists());
            for (String d : UpdateServer.UPDATED) {
                assertEquals("new " + d, FileUtils.readFileToString(new File(updates, "dist/drarania/" + d + "/" + d + ".txt"), "UTF-8"));
            }
            // The config file is listed for the next start, not yet moved into the home.
            assertEquals("servers.conf.spf\n", Harness.read("updates/config-list"));
            assertEquals("127.0.0.1 1194 udp\n", Harness.read("updates/dist/servers.conf.spf"));
            // The pushed setting is written into drarania.conf.
            assertTrue(Harness.read("drarania.conf").contains("sys.realIpDelay=30"));
        } finally {
            // a pending update left in HOME would replace the working folder's lib and ui at the
            // next start of any test
            FileUtils.deleteQuietly(updates);
        }
    }
}
