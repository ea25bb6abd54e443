package drarania.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import drarania.Drarania;
import drarania.Harness;
import drarania.events.PlainEvent;
import drarania.util.Logger;

/**
 * Rules the connection rests on: the management port client's Auth answer, its event
 * dispatch, the temporary config files of connect. Without main: only the logger main sets is put in
 * place.
 */
public class ConnectionRulesTest {
    @BeforeAll
    static void logger() throws Exception {
        Harness.fresh();
        // main is not run here, so the private static logger is set by reflection.
        Field f = Drarania.class.getDeclaredField("logger");
        f.setAccessible(true);
        f.set(null, Logger.getDefaultLogger());
    }

    /** OpenVPN asks for the 'Auth' username/password; the stored account is sent, quoted and escaped. */
    @Test
    public void answersAuthRequestWithStoredAccount() throws Exception {
        // A quote and a backslash exercise escaping: o'brien must go out as 'o\'brien', and p\ss'
        // as 'p\\ss\''.
        Drarania.getConfigurationManager().setConfUname("o'brien");
        Drarania.getConfigurationManager().setConfPwd("p\\ss'");
        // A process that lives 30 s is handed over as openvpn, so the thread sees it running
        // throughout.
        Process openvpn = new ProcessBuilder("sleep", "30").start();
        // Port 0 picks a free port, and only loopback is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServiceThread st = new ServiceThread(openvpn, server.getLocalPort());
            // attach runs before accept; a backlog of 1 is enough for one pending connection.
            assertTrue(st.attach());
            st.start();
            try (Socket peer = server.accept()) {
                // A missing line then fails after 10 s instead of hanging the test.
                peer.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
                // The client first asks for the state, then turns on state notifications, before
                // anything else.
                assertEquals("state", in.readLine());
                assertEquals("state on", in.readLine());
                // Lines end in CRLF; only the PASSWORD prompt at the end should make the client
                // answer.
                out.print(">INFO:OpenVPN Management Interface Version 5\r\nEND\r\nSUCCESS: real-time state notification set to ON\r\n"
                        + ">PASSWORD:Need 'Auth' username/password\r\n");
                out.flush();
                assertEquals("username 'Auth' 'o\\'brien'", in.readLine());
                assertEquals("password 'Auth' 'p\\\\ss\\''", in.readLine());
            }
            // Once the peer socket closes, the thread must end within 5 s.
            st.join(5000);
            assertFalse(st.isAlive());
        } finally {
            openvpn.destroy();
        }
    }

    /** A stop asked for while the daemon never opens its management port returns once the thread gives up. */
    @Test
    public void stopWithoutManagementPortReturns() throws Exception {
        int port;
        // The port is bound and then released, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Process openvpn = new ProcessBuilder("sleep", "2").start();
        ServiceThread st = new ServiceThread(openvpn, port);
        st.start();
        // Run in a daemon thread so a hung shutdown fails the assertion instead of keeping the JVM
        // alive.
        Thread stop = new Thread(st::shutdown);
        stop.setDaemon(true);
        stop.start();
        stop.join(15000);
        assertFalse(stop.isAlive());
    }

    /** Each connect decrypts and then rewrites the OpenVPN config into temporary files, which must be distinct. */
    @Test
    public void configTempFilesAreDistinct() {
        ConnectionManager cm = ConnectionManager.getInstance();
        // Two calls in the same millisecond must still differ, so many pairs are tried.
        for (int i = 0; i < 1000; i++) { // some pair falls within one millisecond
            assertNotEquals(cm.getOpenVpnConfigTemp(), cm.getOpenVpnConfigTemp());
        }
    }
}
