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
    /**
     * Unlike Runnable, a script may throw checked exceptions.
     */
    public interface Script {
        void run() throws Exception;
    }

    /**
     * HOME must be set: without it new File throws NullPointerException when the class loads.
     */
    public static final File HOME = new File(System.getenv("HOME"));
    public static final File DRARANIA_HOME = new File(HOME, ".drarania");

    /**
     * Empties the Drarania home and creates it, so the logger writes its file there, with a
     * drarania.conf that turns connecting at start off (an error box would hold the UI thread) and
     * points the IP check at a closed port of this machine.
     */
    public static void fresh() throws IOException {
        // An absent folder is no error here.
        FileUtils.deleteDirectory(DRARANIA_HOME);
        DRARANIA_HOME.mkdirs();
        // Replaces any drarania.conf an earlier test wrote.
        write("drarania.conf", "sys.auto.connect=false\nsys.ipUrl=http://127.0.0.1:9/ip.php\n");
    }

    public static void write(String name, String text) throws IOException {
        FileUtils.writeStringToFile(new File(DRARANIA_HOME, name), text, "UTF-8");
    }

    public static String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(DRARANIA_HOME, name), "UTF-8");
    }

    /** The program's logs so far, of each start with this HOME (drarania-*.log in the Drarania home). */
    public static String log() {
        String log = "";
        // The Drarania home must exist, since listFiles returns null otherwise.
        for (File f : DRARANIA_HOME.listFiles((d, n) -> n.startsWith("drarania-") && n.endsWith(".log"))) {
            try {
                log += FileUtils.readFileToString(f, "UTF-8");
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return log;
    }

    /** Waits until the log holds the text the given number of times. */
    public static void waitLog(String text, int times, int seconds) throws InterruptedException {
        // Pattern.quote makes characters such as ' or . match literally. Limit -1 keeps trailing
        // empty parts, so n occurrences give n + 1 parts: "aXbX" split on X is [a, b, ""], three
        // parts for two.
        waitFor(() -> log().split(java.util.regex.Pattern.quote(text), -1).length > times, seconds);
    }

    /** Runs main with args while script runs; rethrows what the script threw. */
    public static void runMain(String[] args, final Script script) throws Throwable {
        // An array, since the thread can write to a captured effectively final variable only
        // through one.
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread("test-script") {
            public void run() {
                try {
                    // The tray shell must exist before the script runs, since disposing it is how
                    // the program is ended.
                    waitFor(() -> Drarania.shell != null, 20);
                    script.run();
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    // Runs even when the script failed, so main always returns and join does not
                    // hang.
                    try {
                        // Work already posted to the display runs first: it may use the tray menu.
                        ui(() -> null);
                        ui(() -> { Drarania.shell.dispose(); return null; });
                    } catch (Exception ignore) {
                        // the display is already gone
                    }
                }
            }
        };
        Drarania.getInstance(); // loads Drarania, and so its display, on this thread
        // Started only once the display exists: Display.getDefault() in the script would otherwise
        // create it on the script thread.
        t.start();
        // Returns once the tray shell is disposed.
        Drarania.main(args);
        t.join();
        // Rethrown on the test thread, so JUnit sees the script's own failure.
        if (failure[0] != null) throw failure[0];
    }

    /** Runs code on the UI thread and returns its result. */
    public static <T> T ui(final Callable<T> code) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        // syncExec blocks until the code has run on the UI thread; the exception is kept and
        // rethrown afterwards, so the caller sees its own type.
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
        // Long arithmetic keeps large timeouts from overflowing int: 20 s ends 20000 ms from now.
        // The condition is checked at least once, so a condition already true passes at once.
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
                // An exception, such as a null shell before a dialog opens, counts as not yet.
                return ui(condition);
            } catch (Exception e) {
                return false;
            }
        }, seconds);
    }

    /** The tray menu item whose text starts with the given text, as Drarania finds them. */
    public static MenuItem trayItem(String text) {
        // The first item by prefix; null when none, and selectTrayItem then fails with a
        // NullPointerException thrown from ui.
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

    /**
     * Starts a JVM with the test JVM's class path and hosts file, HOME set to home (created) and
     * the working folder dir; javaArgs are JVM options, then the main class and its arguments.
     * Both output streams go to home/out.txt (see childOutput). The test JVM's DISPLAY is passed on.
     */
    public static Process child(File home, File dir, String... javaArgs) throws IOException {
        home.mkdirs();
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file")));
        cmd.addAll(java.util.Arrays.asList(javaArgs));
        // Output goes to a file, so no unread pipe can fill and stall the child; each start
        // overwrites out.txt.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt"));
        // Only HOME changes; the rest of the environment, DISPLAY among it, is inherited.
        pb.environment().put("HOME", home.getAbsolutePath());
        return pb.start();
    }

    /** An empty HOME for a child: the folder name beside the tests' HOME, emptied. */
    public static File childHome(String name) throws IOException {
        File home = new File(HOME.getParentFile(), name);
        FileUtils.deleteDirectory(home);
        return home;
    }

    /** What a child started with the given home has printed so far. */
    public static String childOutput(File home) throws IOException {
        return FileUtils.readFileToString(new File(home, "out.txt"), "UTF-8");
    }

    /** Waits up to the given seconds for the child to end, kills it if it does not, and returns its exit status. */
    public static int exitOf(Process p, int seconds) throws InterruptedException {
        boolean ended = p.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
        // No effect on an ended child; one still running is killed before the failure, so none is
        // left behind.
        p.destroyForcibly();
        if (!ended) throw new AssertionError("the child did not end in " + seconds + " s");
        return p.exitValue();
    }

    /** The visible shell with the given title, or null (UI thread). */
    public static org.eclipse.swt.widgets.Shell shell(String title) {
        for (org.eclipse.swt.widgets.Shell s : Display.getDefault().getShells()) {
            // Hidden shells are skipped, so a closed dialog's shell does not match; the title must
            // match exactly.
            if (s.isVisible() && s.getText().equals(title)) return s;
        }
        return null;
    }

    /** The first control under root of the given type whose text starts with text (any when null), or null (UI thread). */
    public static <T extends org.eclipse.swt.widgets.Control> T find(org.eclipse.swt.widgets.Composite root, Class<T> type, String text) throws Exception {
        for (org.eclipse.swt.widgets.Control c : root.getChildren()) {
            // Control has no getText, so it is looked up by reflection, and only when text is
            // given; a null text reads as "null". A control is tested before its children.
            if (type.isInstance(c) && (text == null || String.valueOf(c.getClass().getMethod("getText").invoke(c)).startsWith(text))) return type.cast(c);
            T t = c instanceof org.eclipse.swt.widgets.Composite ? find((org.eclipse.swt.widgets.Composite) c, type, text) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks an enabled button as the user does: a check box toggles, a radio button becomes its group's only selected one (UI thread). */
    public static void click(org.eclipse.swt.widgets.Button b) {
        if (!b.isEnabled()) throw new AssertionError("disabled: " + b.getText());
        if ((b.getStyle() & org.eclipse.swt.SWT.RADIO) != 0) {
            // The parent's radio buttons count as the group. All are cleared and the toggle below
            // selects b, even when b was selected already.
            for (org.eclipse.swt.widgets.Control c : b.getParent().getChildren()) {
                if (c instanceof org.eclipse.swt.widgets.Button && (c.getStyle() & org.eclipse.swt.SWT.RADIO) != 0) ((org.eclipse.swt.widgets.Button) c).setSelection(false);
            }
        }
        // setSelection sends no event; the Selection listeners run on the next line.
        if ((b.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0) b.setSelection(!b.getSelection());
        b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
    }

    /** Clicks the button with the given text in the shell with the given title (from the script). */
    public static void click(String title, String text) throws Exception {
        ui(() -> {
            click(find(shell(title), org.eclipse.swt.widgets.Button.class, text));
            return null;
        });
    }

    /** Clicks like click(title, text) but without waiting, then answers the MessageBox the click opens and returns its message. */
    public static String clickAnswering(String title, String text) throws Exception {
        // The button is found on the UI thread, but the click is posted: the box it opens holds
        // the UI thread, so a syncExec would not return until the box closed.
        org.eclipse.swt.widgets.Button b = ui(() -> find(shell(title), org.eclipse.swt.widgets.Button.class, text));
        Display.getDefault().asyncExec(() -> click(b));
        return answerMessageBox(10);
    }

    /** Waits for a modal MessageBox (its native dialog holds the UI thread), closes it with Escape and returns its message. */
    public static String answerMessageBox(int seconds) throws Exception {
        return answerMessageBox(seconds, org.eclipse.swt.SWT.ESC);
    }

    /** Like answerMessageBox(seconds), with the given key: SWT.ESC closes the box, SWT.CR presses its default button. */
    public static String answerMessageBox(int seconds, int keyCode) throws Exception {
        // getModalDialog is not public, hence setAccessible.
        java.lang.reflect.Method modal = Display.class.getDeclaredMethod("getModalDialog");
        modal.setAccessible(true);
        Display d = Display.getDefault();
        Object box;
        // Polls every 100 ms, seconds * 10 times: 10 s allows 100 tries.
        for (int i = 0; !((box = modal.invoke(d)) instanceof org.eclipse.swt.widgets.MessageBox); i++) {
            if (i == seconds * 10) throw new AssertionError("no message box in " + seconds + " s");
            Thread.sleep(100);
        }
        // The native box has no SWT controls to notify, so keys are posted until it is no longer
        // the modal dialog: up to 50 tries 200 ms apart, 10 s.
        for (int i = 0; modal.invoke(d) == box; i++) {
            if (i == 50) throw new AssertionError("the message box did not close");
            org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
            e.keyCode = keyCode;
            e.type = org.eclipse.swt.SWT.KeyDown;
            d.post(e);
            // The same event serves as KeyUp, its type changed after posting it as KeyDown.
            e.type = org.eclipse.swt.SWT.KeyUp;
            d.post(e);
            Thread.sleep(200);
        }
        return ((org.eclipse.swt.widgets.MessageBox) box).getMessage();
    }
}
