package drarania.updates.util;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.commons.io.FileUtils;

/**
 * Checks downloaded files against the SHA-1 checksums of the update list.
 */
public class FileDigestVerifier {
	/**
	 * @param file path of the file to check
	 * @param checksum SHA-1 digest from the update list, in hex
	 * @return true when the file's digest equals the checksum
	 * @throws IOException when the file cannot be read
	 */
	public boolean verify(String file, String checksum) throws IOException {
		try {
			// The whole file is read into memory before hashing, so memory use grows with the file
			// size.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(FileUtils.readFileToByteArray(new File(file)));
			// HexFormat writes lower case and the comparison ignores case, so an upper-case
			// checksum matches too. A null checksum never matches.
			return HexFormat.of().formatHex(digest).equalsIgnoreCase(checksum);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}
}
