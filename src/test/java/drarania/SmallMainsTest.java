package drarania;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import drarania.connection.preflight.ConfigValidator;
import drarania.connection.preflight.SFPreflightException;
import drarania.util.Environment;

/** The small mains. */
public class SmallMainsTest {
    @Test
    public void configValidatorFindsNoUsableServer() {
        // Neither of its two relays resolves here.
        assertThrows(SFPreflightException.class, () -> ConfigValidator.main(new String[0]));
    }

    @Test
    public void environmentPrintsTheDesktopFolder() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush, so all of main's output is in the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            Environment.main(new String[0]);
        } finally {
            // Restored in finally, so a throwing main does not leave later tests writing into the
            // buffer.
            System.setOut(old);
        }
        // The trailing newline makes the path match whole, not as the prefix of a longer one.
        assertTrue(out.toString().contains("User desktop: " + new File(Harness.HOME, "Desktop").getPath() + "\n"), out.toString());
    }
}
