package drarania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * The update server stand-in (stubs/server.py) on a free port, serving a temp folder with
 * upd-list.xml.gz, drarania-2.9.2.zip (drarania/bin, lib and ui files) and servers.conf.spf, and
 * a push of sys.realIpDelay=30. A checksum given as null is the file's real SHA-1.
 */
class UpdateServer implements AutoCloseable {
    final File folder;
    final String url;
    private final Process process;

    UpdateServer(String zipChecksum, String configChecksum) throws Exception {
        folder = Files.createTempDirectory("upd").toFile();
        File zip = new File(folder, "drarania-2.9.2.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String d : UPDATED) {
                z.putNextEntry(new ZipEntry("drarania/" + d + "/" + d + ".txt"));
                z.write(("new " + d).getBytes());
            }
        }
        File config = new File(folder, "servers.conf.spf");
        FileUtils.writeStringToFile(config, "127.0.0.1 1194 udp\n", "UTF-8");
        int port;
        // Binding to port 0 picks a free port; the socket is closed at once so the server process
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        // The archive is offered to every target, the config file to linux only, both at 2.9.2
        // with the given checksum or the real one.
        String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><updates>"
                + "<dist type=\"archive\" source=\"" + url + "\"><item target=\"*\" version=\"2.9.2\" checksum=\""
                + (zipChecksum != null ? zipChecksum : sha1(zip)) + "\">drarania-2.9.2.zip</item></dist>"
                + "<config source=\"" + url + "\"><item target=\"linux\" version=\"2.9.2\" checksum=\""
                + (configChecksum != null ? configChecksum : sha1(config)) + "\">servers.conf.spf</item></config>"
                + "<rtconfig><push target=\"*\" parameter=\"sys.realIpDelay\">30</push></rtconfig></updates>";
        // The list is served gzipped, under the name the client fetches.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(folder, "upd-list.xml.gz")))) {
            out.write(list.getBytes("UTF-8"));
        }
        // Output is discarded, so nothing has to read it.
        process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), folder.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect every 100 ms; after 101 failed tries, about 10 s, the last failure is
        // thrown.
        for (int i = 0;; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The folders the archive brings; tests check these same names after an install.
     */
    static final String[] UPDATED = { "bin", "lib", "ui" };

    static String sha1(File f) throws Exception {
        // Lowercase hex of the SHA-1, 40 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(FileUtils.readFileToByteArray(f)));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the exit before the folder it serves is deleted.
        process.waitFor();
        FileUtils.deleteQuietly(folder);
    }
}
