package drarania.updates.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unzipper writes only below the destination folder, whatever the archive's entry names say. */
public class UnzipperTest {
    @TempDir
    File tmp;

    @Test
    public void entryOutsideDestinationIsNotWritten() throws Exception {
        File zip = new File(tmp, "update.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level out of dist into tmp.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write("x".getBytes());
        }
        File dist = new File(tmp, "dist");
        dist.mkdir();
        try {
            // Either skipping the entry or throwing is accepted; only a file written outside dist
            // fails.
            new Unzipper().unpack(dist.getPath(), zip.getPath());
        } catch (IOException refused) {
            // refusing the archive is as good as skipping the entry
        }
        // tmp is where ../escaped.txt would land relative to dist.
        assertFalse(new File(tmp, "escaped.txt").exists());
    }
}
