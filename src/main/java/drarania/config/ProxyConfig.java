package drarania.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import drarania.Drarania;
import drarania.util.CryptoUtil;

/**
 * Utility class for creating access to proxy configs
 *
 */


public class ProxyConfig {

	public String username,password;
	private static String overridePath = null;

	/** By setting the override path, the application will look for and save the proxy credentials
	 *  in the location at the path, rather than the default location of pa.pwd in the Drarania home directory
	 *
	 * @param path
	 */
	public static void setOverridePath(String path) {
		overridePath = path;
	}

	/**
	 * Returns the override path when one is set, else pa.pwd under the Drarania home; every load,
	 * save, delete and plaintext export goes through here.
	 */
	public static File getProxyFile() {
		if(overridePath != null)
			return new File(overridePath);
		return new File(Drarania.getDraraniaHome(),"pa.pwd");
	}

	/**
	 * Reads two lines from the decrypted file. An IOException is only printed, leaving username
	 * and password null; crypto failures are thrown instead.
	 */
	private ProxyConfig(File file) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidParameterSpecException, InvalidAlgorithmParameterException  {
		try {
			CryptoUtil crypt = getCryptUtil();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			crypt.decrypt(new FileInputStream(file), out);

			// First line is the user name, second line the password
			StringReader reader = new StringReader(new String(out.toByteArray()));
			BufferedReader buffer = new BufferedReader(reader);
			// A file holding only one line leaves password null; an empty file leaves both null.
			this.username = buffer.readLine();
			this.password = buffer.readLine();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static ProxyConfig getConfig() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidParameterSpecException, InvalidAlgorithmParameterException  {
		return new ProxyConfig(getProxyFile());
	}

	public static void deleteProxyAuth() {
		File f = getProxyFile();
		f.delete();
	}

	/**
	 * Writes username and password as two newline-terminated lines, the layout the constructor
	 * reads back. A newline inside either value would shift the lines on read.
	 */
	public static void saveProxyAuth(String username, String password) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidParameterSpecException, InvalidAlgorithmParameterException, FileNotFoundException, IOException {

		StringBuilder contents = new StringBuilder();
		contents.append(username).append("\n");
		contents.append(password).append("\n");
		// Uses the platform default charset, as does the String built when reading back, so both
		// sides must run with the same default.
		InputStream input = new ByteArrayInputStream(contents.toString().getBytes());
		CryptoUtil cu = getCryptUtil();
		cu.encrypt(input, new FileOutputStream(getProxyFile()));
	}

	/**
	 * Decrypts the stored credentials into a new temp file and returns it; the caller receives a
	 * plaintext copy that lasts until JVM exit unless deleted sooner.
	 */
	public static File getPlaintextAuthFile() throws IOException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
		File permFile = getProxyFile();
		File tempFile = File.createTempFile("sfpa", ".pxy");
		// Deletes the plaintext copy when the JVM exits normally.
		tempFile.deleteOnExit();
		CryptoUtil crypt = getCryptUtil();
		crypt.decrypt(permFile.getAbsolutePath(), tempFile.getAbsolutePath());
		return tempFile;
	}

	/**
	 * Encrypt and decrypt both build their CryptoUtil here with the same key string, so changing
	 * it leaves files saved earlier unreadable.
	 */
	private static CryptoUtil getCryptUtil() throws NoSuchAlgorithmException {
		return new CryptoUtil("PROXY_AUTH_KEY_PLACEHOLDER");
	}
}
