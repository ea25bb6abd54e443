package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Job 8's proxy rules: Settings refuses a custom proxy with a bad address or port and empty
 * credentials, saving nothing; it keeps the credentials encrypted in pa.pwd, shows them again,
 * and drops them when they are unticked.
 */
public class ProxySettingsTest {
    static final String S = "Settings", AUTH = "The proxy needs a user name and password";

    @Test
    public void proxyIsValidatedAndCredentialsKeptEncrypted() throws Throwable {
        Harness.fresh();
        File pa = new File(Harness.DRARANIA_HOME, "pa.pwd");
        Harness.runMain(new String[] { "--unbound-login", "--no-updates" }, () -> {
            String invalid = Drarania.getResources().getLanguage().getStringsText("msg.invalidproxy");
            open();
            Harness.click(S, "Use this proxy:");
            texts("proxy.local", "8080");
            assertEquals(invalid, Harness.clickAnswering(S, "OK"));
            texts("127.0.0.1", "70000");
            assertEquals(invalid, Harness.clickAnswering(S, "OK"));
            texts(null, "3128", "puser", "");
            Harness.click(S, AUTH);
            assertEquals(Drarania.getResources().getLanguage().getStringsText("msg.missingproxycreds"), Harness.clickAnswering(S, "OK"));
            assertNull(conf().getProperty("sys.proxy"));
            assertFalse(pa.exists());

            texts(null, null, null, "ppass");
            Harness.click(S, "OK");
            Properties c = conf();
            assertEquals("custom 127.0.0.1 3128 file", c.getProperty("sys.proxy") + " " + c.getProperty("sys.proxy.address")
                    + " " + c.getProperty("sys.proxy.port") + " " + c.getProperty("sys.proxy.auth"));
            assertFalse(new String(Files.readAllBytes(pa.toPath()), "ISO-8859-1").contains("ppass"));

            open();
            assertEquals("[127.0.0.1, 3128, puser, ppass]", texts().toString());
            Harness.click(S, AUTH);
            Harness.click(S, "Cancel");
            assertTrue(pa.exists() || !"file".equals(conf().getProperty("sys.proxy.auth")), "Cancel left sys.proxy.auth=file without pa.pwd");
            open();
            Harness.click(S, AUTH);
            Harness.click(S, "OK");
            assertFalse(pa.exists());
            assertEquals("none", conf().getProperty("sys.proxy.auth"));
        });
    }

    static void open() throws Exception {
        Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
        Harness.click("drarania", "Settings");
        Harness.waitForUi(() -> Harness.shell(S) != null, 10);
    }

    static Properties conf() throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(Harness.read("drarania.conf")));
        return p;
    }

    /** Sets the dialog's text fields (address, port, user, password) in order, null leaving one; returns their texts. */
    static List<String> texts(String... values) throws Exception {
        return Harness.ui(() -> {
            List<Text> all = new ArrayList<>();
            collect(Harness.shell(S), all);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                if (i < values.length && values[i] != null) all.get(i).setText(values[i]);
                shown.add(all.get(i).getText());
            }
            return shown;
        });
    }

    static void collect(Composite root, List<Text> into) {
        for (Control c : root.getChildren()) {
            if (c instanceof Text) into.add((Text) c);
            else if (c instanceof Composite) collect((Composite) c, into);
        }
    }
}
