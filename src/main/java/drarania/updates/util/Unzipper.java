package drarania.updates.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks downloaded update archives.
 */
public class Unzipper {
	/**
	 * Unpacks every entry of the archive below the destination folder, keeping
	 * the folders of the archive.
	 * 
	 * @param destinationFolder folder to unpack into
	 * @param zipFile path of the zip archive
	 * @throws IOException when the archive cannot be read or a file written
	 */
	public void unpack(String destinationFolder, String zipFile) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// An entry that resolves outside the destination, such as "../x", is skipped
				// without an error. An entry that resolves to the destination itself is skipped
				// too, because its path lacks the trailing separator.
				File target = new File(destinationFolder, entry.getName());
				// Like the names of the update list, an entry must stay inside the destination.
				if (!target.getCanonicalPath().startsWith(new File(destinationFolder).getCanonicalPath() + File.separator)) continue;
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Missing parent folders are created here, so a file entry may come before its
					// folder entry.
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), target);
				}
			}
		} finally {
			zip.close();
		}
	}
}
