package drarania;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Runs Drarania.main on the test thread, which owns the display since loading Drarania created it,
 * while a script drives the program from a thread of its own; the script ends the program by
 * disposing the tray shell. Surefire starts a JVM for each test class (reuseForks false), so each
 * class may run main once. Tests share HOME (target/test-home); fresh() empties its .drarania.
 */
public class Harness {
    public interface Script {
        void run() throws Exception;
    }

    public static final File HOME = new File(System.getenv("HOME"));
    public static final File DRARANIA_HOME = new File(HOME, ".drarania");

    /**
     * Empties the Drarania home and creates it, so the logger writes its file there, with a
     * drarania.conf that turns connecting at start off (an error box would hold the UI thread) and
     * points the IP check at a closed port of this machine.
     */
    public static void fresh() throws IOException {
        FileUtils.deleteDirectory(DRARANIA_HOME);
        DRARANIA_HOME.mkdirs();
        write("drarania.conf", "sys.auto.connect=false\nsys.ipUrl=http://127.0.0.1:9/ip.php\n");
    }

    public static void write(String name, String text) throws IOException {
        FileUtils.writeStringToFile(new File(DRARANIA_HOME, name), text, "UTF-8");
    }

    public static String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(DRARANIA_HOME, name), "UTF-8");
    }

    /** Runs main with args while script runs; rethrows what the script threw. */
    public static void runMain(String[] args, final Script script) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread("test-script") {
            public void run() {
                try {
                    waitFor(() -> Drarania.shell != null, 20);
                    script.run();
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    try {
                        ui(() -> { Drarania.shell.dispose(); return null; });
                    } catch (Exception ignore) {
                        // the display is already gone
                    }
                }
            }
        };
        t.start();
        Drarania.main(args);
        t.join();
        if (failure[0] != null) throw failure[0];
    }

    /** Runs code on the UI thread and returns its result. */
    public static <T> T ui(final Callable<T> code) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        Display.getDefault().syncExec(() -> {
            try {
                result[0] = code.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Waits up to the given seconds for the condition; fails when it never holds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + seconds + " s");
            Thread.sleep(100);
        }
    }

    /** Like waitFor, for a condition read on the UI thread. */
    public static void waitForUi(final Callable<Boolean> condition, int seconds) throws InterruptedException {
        waitFor(() -> {
            try {
                return ui(condition);
            } catch (Exception e) {
                return false;
            }
        }, seconds);
    }

    /** The tray menu item whose text starts with the given text, as Drarania finds them. */
    public static MenuItem trayItem(String text) {
        for (MenuItem i : Drarania.menu.getItems()) {
            if (i.getText().startsWith(text)) return i;
        }
        return null;
    }

    /** Selects a tray menu item, as a click does. */
    public static void selectTrayItem(final String text) throws Exception {
        ui(() -> {
            trayItem(text).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
            return null;
        });
    }
}
