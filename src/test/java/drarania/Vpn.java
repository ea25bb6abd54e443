package drarania;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import drarania.connection.ConnectionManager;

/** The OpenVPN stand-in (stubs/openvpn/setup.sh) and the main window's controls, for the connection tests. */
class Vpn {
    /**
     * Same flags as ON_LAUNCH but without --connect-on-launch, so the program starts without
     * connecting.
     */
    static final String[] ARGS = { "--unbound-login", "--no-updates", "--dont-open-startpage" };
    static final String[] ON_LAUNCH = { "--unbound-login", "--no-updates", "--dont-open-startpage", "--connect-on-launch" };

    /** Fresh home, the stand-in server up with its client files laid in, then the given conf lines. */
    static void lay(String conf) throws Exception {
        Harness.fresh();
        sh("stubs/openvpn/setup.sh", Harness.DRARANIA_HOME.getPath());
        // Appends rather than overwrites, so anything already in drarania.conf is kept and the
        // given lines come last.
        FileUtils.writeStringToFile(new File(Harness.DRARANIA_HOME, "drarania.conf"), conf, "UTF-8", true);
    }

    /** Stops the stand-in server and any openvpn the program left running. */
    static void stop() throws Exception {
        // Null when the program never started openvpn.
        Process p = ConnectionManager.getInstance().getProcess();
        if (p != null) p.destroy();
        sh("stubs/openvpn/setup.sh", "stop");
    }

    static void sh(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "sh";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Merged output goes to the test's own output, and a non-zero exit fails the caller, so a
        // broken setup shows at once.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed");
    }

    /** Waits for the main window's status line to read "Status: " + status. */
    static void waitStatus(String status, int seconds) throws InterruptedException {
        Harness.waitForUi(() -> {
            // Only the shell's direct children are searched, so the status label must sit at that
            // level.
            for (Control c : Drarania.getSwtFrame().swtFrameShell.getChildren()) {
                if (c instanceof Label && ((Label) c).getText().equals("Status: " + status)) return true;
            }
            return false;
        }, seconds);
    }
}
