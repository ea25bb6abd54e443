package drarania;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

import drarania.connection.ConnectionManager;

/** The OpenVPN stand-in (stubs/openvpn/setup.sh) and the main window's controls, for the connection tests. */
class Vpn {
    static final String[] ARGS = { "--unbound-login", "--no-updates", "--dont-open-startpage" };

    /** Fresh home, the stand-in server up with its client files laid in, then the given conf lines. */
    static void lay(String conf) throws Exception {
        Harness.fresh();
        sh("stubs/openvpn/setup.sh", Harness.DRARANIA_HOME.getPath());
        FileUtils.writeStringToFile(new File(Harness.DRARANIA_HOME, "drarania.conf"), conf, "UTF-8", true);
    }

    /** Stops the stand-in server and any openvpn the program left running. */
    static void stop() throws Exception {
        Process p = ConnectionManager.getInstance().getProcess();
        if (p != null) p.destroy();
        sh("stubs/openvpn/setup.sh", "stop");
    }

    static void sh(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "sh";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed");
    }

    /** The main window's control whose text starts with the given text (UI thread). */
    static Control control(String text) {
        for (Control c : Drarania.getSwtFrame().swtFrameShell.getChildren()) {
            String t = c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : "";
            if (t.startsWith(text)) return c;
        }
        return null;
    }

    /** Clicks the main window's button with the given text. */
    static void click(String text) throws Exception {
        Harness.ui(() -> {
            control(text).notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    static void waitStatus(String status, int seconds) throws InterruptedException {
        Harness.waitForUi(() -> control("Status: " + status) != null, seconds);
    }

    /** Presses a key on the display (answers a modal box): keyCode, or character when keyCode is 0. */
    static void press(int keyCode, char character) {
        for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
            Event e = new Event();
            e.type = type;
            e.keyCode = keyCode;
            e.character = character;
            Display.getDefault().post(e);
        }
    }
}
