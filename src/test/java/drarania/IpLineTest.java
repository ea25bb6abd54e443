package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

/**
 * The main window shows the address the IP service answers, with its country, and asks
 * again after the delay.
 */
public class IpLineTest {
    @Test
    public void ipLineShowsTheServiceAnswerAndRefreshes() throws Throwable {
        Harness.fresh();
        int port;
        // Port 0 picks a free port; the socket is closed at once so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A delay of 1 makes the program ask again soon, which the two requests awaited below
        // show.
        Harness.write("drarania.conf", "sys.auto.connect=false\nsys.realIpDelay=1\nsys.ipUrl=http://127.0.0.1:" + port + "/ip.php\n");
        Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), Harness.HOME.getPath())
                .redirectErrorStream(true).start();
        final AtomicInteger asked = new AtomicInteger();
        // Drains the server's output, which also keeps a full pipe from blocking it, and counts
        // the IP requests it logs.
        Thread counter = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String l; (l = r.readLine()) != null;) {
                    if (l.contains("GET /ip.php")) asked.incrementAndGet();
                }
            } catch (Exception ignore) {
                // the server was stopped
            }
        });
        counter.start();
        try {
            Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
                Harness.waitFor(() -> asked.get() >= 2, 20);
                Harness.waitForUi(() -> ipLine().startsWith("IP: 127.0.0.1"), 10);
                assertEquals("IP: 127.0.0.1 (unknown)", Harness.ui(IpLineTest::ipLine));
            });
        } finally {
            // Ending the server closes its output, which ends the counter thread.
            server.destroy();
        }
    }

    private static String ipLine() {
        for (Control c : Drarania.getSwtFrame().swtFrameShell.getChildren()) {
            if (c instanceof Label && ((Label) c).getText().startsWith("IP")) return ((Label) c).getText();
        }
        // Empty when no label shows yet, so the wait's startsWith keeps failing.
        return "";
    }
}
