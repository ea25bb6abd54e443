package drarania.connection.preflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatch;

/**
 * The fluxing steps read the debug flux domain's TXT record (from a DNS responder on
 * 127.0.0.1, the only server JNDI is pointed at) and patch the OpenVPN template with it; the
 * template's ca block goes into a file of its own.
 */
public class FluxingConfigIteratorTest {
    private static DatagramSocket dns;
    /** The TXT record served for every name, none when null. */
    private static volatile String txt;

    @TempDir
    File tmp;

    @BeforeAll
    public static void startDns() throws IOException {
        dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // JNDI's DNS lookups go to this responder only.
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dns.getLocalPort());
        Thread t = new Thread(() -> {
            // 512 bytes is the classic limit of a DNS message over UDP.
            byte[] q = new byte[512];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(q, q.length);
                    dns.receive(p);
                    // The question name starts after the 12-byte header as length-prefixed labels
                    // ending in a zero byte; for "localhost" that is 9, the nine letters, 0, so
                    // end = 22.
                    int end = 12;
                    while (q[end] != 0) end += q[end] + 1;
                    // Read once so a single reply uses one value even if a test changes it
                    // meanwhile.
                    String record = txt;
                    ByteArrayOutputStream a = new ByteArrayOutputStream();
                    a.write(q, 0, 2); // the query's id, then: an answer, one question, one or no record
                    a.write(new byte[] { (byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (record == null ? 0 : 1), 0, 0, 0, 0 });
                    // end + 5 takes the zero byte plus the 2-byte type and 2-byte class.
                    a.write(q, 12, end + 5 - 12); // the question
                    if (record != null) { // name (pointer to the question's), TXT, IN, TTL, length, string
                        // The data length is one more than the string for its length byte:
                        // "a44300u.x" is 9 characters, so 10.
                        a.write(new byte[] { (byte) 0xc0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, (byte) (record.length() + 1), (byte) record.length() });
                        a.write(record.getBytes("US-ASCII"));
                    }
                    dns.send(new DatagramPacket(a.toByteArray(), a.size(), p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // the socket is closed
            }
        });
        // Daemon, so the responder never keeps the JVM alive; stopDns closing the socket ends the
        // loop.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    public static void stopDns() {
        dns.close();
    }

    private ConfigurationPatch flux(String domain) throws IOException {
        File template = new File(tmp, "drarania.ovpn.template");
        FileUtils.writeStringToFile(template, "client\ndev tap\nproto udp\nremote 127.0.0.1 1194\n<ca>\nLINE1\nLINE2\n</ca>\n", "UTF-8");
        ConfigurationManager conf = ConfigurationManager.getInstance();
        conf.setDebugFluxDomain(domain);
        conf.setCheckFluxDomain(true);
        conf.setConfigurationPatcher(new ConfigurationPatch(template.getPath()));
        return conf.getConfigurationPatcher();
    }

    @Test
    public void patchesTemplateFromTxtRecord() throws Exception {
        txt = "a44300u.x"; // vowel first: tun; port 44300; vowel before the dot: tcp
        ConfigurationPatch patch = flux("localhost");
        // Constructing the iterator runs the fluxing steps; the instance itself is not needed.
        new FluxingConfigIterator();
        String cmd = patch.buildCommandLineParametersString();
        // Trailing spaces make each option match a whole value, so 44300 cannot match as part of a
        // longer port.
        for (String option : new String[] { "--dev tun ", "--proto tcp ", "--remote 127.0.0.1 44300 ", "--client " }) {
            assertTrue(cmd.contains(option), cmd);
        }
        assertEquals("LINE1\nLINE2\n", FileUtils.readFileToString(new File(patch.getCAFileName()), "UTF-8"));
    }

    /** A domain that does not resolve ends in ExceptionRestart. */
    @Test
    public void failedValidationRestarts() throws Exception {
        txt = "a4430u.x";
        flux("nosuch.invalid");
        // The constructor itself throws.
        assertThrows(FluxingConfigIterator.ExceptionRestart.class, FluxingConfigIterator::new);
    }
}
