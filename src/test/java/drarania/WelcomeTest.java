package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

/**
 * With no account stored and no --unbound-login the welcome screen shows instead of the
 * main window; "get account" opens the account form, which warns about an empty field and stays
 * open, then stores the account, and the congratulations screen's Next shows the main window.
 */
public class WelcomeTest {
    static final String W = "drarania";

    @Test
    public void welcomeRegistersAccountThenShowsMainWindow() throws Throwable {
        Harness.fresh();
        // Without --unbound-login and with no stored account, the welcome screen comes up instead
        // of the main window.
        Harness.runMain(new String[] { "--no-updates" }, () -> {
            button("Get a free account");
            // The main window is not yet created while the welcome screen is showing.
            assertFalse(Harness.ui(() -> Drarania.isSwtFrameInitialized()));
            Harness.click(W, "Get a free account");
            button("Create account");
            // A username with an empty password must bring up the warning and keep the form open.
            Dialogs.texts(W, "alice", "");
            // clickAnswering returns the warning's text, so it can be compared with the language
            // string.
            assertEquals(Drarania.getResources().getLanguage().getStringsText("dialog.register.empty"),
                    Harness.clickAnswering(W, "Create account"));
            // Only the password is given now; the final check expects "alice" to have stayed from
            // the first attempt.
            Dialogs.texts(W, null, "secret");
            Harness.click(W, "Create account");
            button("Next");
            Harness.click(W, "Next");
            // The main window comes up after the welcome screen closes, so this waits for it
            // rather than checking once.
            Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 10);
            Properties c = Dialogs.conf();
            assertEquals("alice secret", c.getProperty("sys.confUname") + " " + c.getProperty("sys.confPwd"));
        });
    }

    /** Waits for the visible screen to offer the button. */
    static void button(String text) throws InterruptedException {
        Harness.waitForUi(() -> Harness.shell(W) != null && Harness.find(Harness.shell(W), Button.class, text) != null, 10);
    }
}
