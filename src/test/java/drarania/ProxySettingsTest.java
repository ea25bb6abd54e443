package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The proxy rules of Settings: Settings refuses a custom proxy with a bad address or port and empty
 * credentials, saving nothing; it keeps the credentials encrypted in pa.pwd and shows them again;
 * unticking them and Cancel keeps them, OK drops them.
 */
public class ProxySettingsTest {
    static final String S = "Settings", AUTH = "The proxy needs a user name and password";

    @Test
    public void proxyIsValidatedAndCredentialsKeptEncrypted() throws Throwable {
        Harness.fresh();
        File pa = new File(Harness.DRARANIA_HOME, "pa.pwd");
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            String invalid = Drarania.getResources().getLanguage().getStringsText("msg.invalidproxy");
            Dialogs.settings();
            Harness.click(S, "Use this proxy:");
            // The fields run address, port, user name, password.
            Dialogs.texts(S, "proxy.local", "8080");
            assertEquals(invalid, Harness.clickAnswering(S, "OK"));
            // 70000 is above 65535, the largest port.
            Dialogs.texts(S, "127.0.0.1", "70000");
            assertEquals(invalid, Harness.clickAnswering(S, "OK"));
            // null keeps the address; the password is left empty.
            Dialogs.texts(S, null, "3128", "puser", "");
            // Ticks the credentials box.
            Harness.click(S, AUTH);
            assertEquals(Drarania.getResources().getLanguage().getStringsText("msg.missingproxycreds"), Harness.clickAnswering(S, "OK"));
            // Each refusal saved nothing.
            assertNull(Dialogs.conf().getProperty("sys.proxy"));
            assertFalse(pa.exists());

            Dialogs.texts(S, null, null, null, "ppass");
            Harness.click(S, "OK");
            Properties c = Dialogs.conf();
            assertEquals("custom 127.0.0.1 3128 file", c.getProperty("sys.proxy") + " " + c.getProperty("sys.proxy.address")
                    + " " + c.getProperty("sys.proxy.port") + " " + c.getProperty("sys.proxy.auth"));
            // ISO-8859-1 maps every byte to a character, so the search works on any file content.
            assertFalse(new String(Files.readAllBytes(pa.toPath()), "ISO-8859-1").contains("ppass"));

            Dialogs.settings();
            // Unticked, then Cancel: the credentials must survive.
            Harness.click(S, AUTH);
            Harness.click(S, "Cancel");
            Dialogs.settings();
            assertEquals("[127.0.0.1, 3128, puser, ppass]", Dialogs.texts(S).toString());
            // Unticked, then OK: pa.pwd goes and auth becomes none.
            Harness.click(S, AUTH);
            Harness.click(S, "OK");
            assertFalse(pa.exists());
            assertEquals("none", Dialogs.conf().getProperty("sys.proxy.auth"));
        });
    }
}
