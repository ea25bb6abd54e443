package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Options that end the start or hold back the home, and a missing option argument: children
 * with a HOME of their own. This class's JVM never runs main, so it never holds the instance lock.
 */
public class CommandLineTest {
    @Test
    public void helpPrintsTheOptionsAndEnds() throws Exception {
        File home = Harness.childHome("proc-help");
        Process p = Harness.child(home, new File("."), "drarania.Drarania", "--help");
        // Help must exit with 0 within 30 seconds.
        assertEquals(0, Harness.exitOf(p, 30));
        String out = Harness.childOutput(home);
        assertTrue(out.contains("Usage: drarania [options]") && out.contains("--dont-create-home ARG"), out);
        // Help ends the start before "Platform:" is printed.
        assertFalse(out.contains("Platform:"), out);
    }

    @Test
    public void dontCreateHomeAndAMissingArgument() throws Exception {
        File home = Harness.childHome("proc-nohome");
        // "--language" comes last with no argument. The start must report the missing argument and
        // go on instead of exiting.
        Process p = Harness.child(home, new File("."), "drarania.Drarania", "--dont-create-home", "yes", "--language");
        try {
            Harness.waitFor(() -> {
                try {
                    return Harness.childOutput(home).contains("Platform:");
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            // The pause gives the child time to exit if the missing argument had ended it.
            Thread.sleep(2000);
            assertTrue(p.isAlive(), Harness.childOutput(home));
        } finally {
            // The child is destroyed in finally, so a failing assertion leaves no process behind.
            p.destroy();
            Harness.exitOf(p, 10);
        }
        // "--dont-create-home yes" must keep .drarania from being created in the child's HOME.
        assertFalse(new File(home, ".drarania").exists());
        assertTrue(Harness.childOutput(home).contains("You need an argument for option"));
    }
}
