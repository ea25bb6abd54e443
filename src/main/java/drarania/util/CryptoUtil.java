package drarania.util;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Password-based AES encryption of files and streams. Output starts with a marker, so decrypt can
 * also read unencrypted input.
 */
public class CryptoUtil {

	private final String skey;
	private final SecretKeyFactory factory;
	/*
	 * Cipher transformation used to encrypt and decrypt the data.
	 */
	private final static String transformation = "AES/CBC/PKCS5Padding";
	private final static String keyAlgorithm = "PBKDF2WithHmacSHA1";
	private final static String specAlgorithm = "AES";
	/*
	 * Key length, don't set less than 128.
	 */
	private final static int keyLength = 128;

	/**
	 * Written as the first bytes of encrypted output. decrypt treats input without it as
	 * plaintext.
	 */
	private final static String marker = "=SF_ENC=\n";

	/**
	 * Construct a new instance.
	 * 
	 * @param skey
	 *            The password the encryption keys are derived from.
	 */
	public CryptoUtil(String skey) throws NoSuchAlgorithmException {
		this.skey = skey;
		factory = SecretKeyFactory.getInstance(keyAlgorithm);
	}

	/**
	 * Holds the iv, salt and ciphertext of the last encrypt or decrypt call. It is static, so all
	 * instances share it.
	 */
	public static byte[][] content = new byte[3][];
	/**
	 * The index in {@link content} which corresponds to the 
	 * data for the initialization vector. 
	 */
	public static final int IV_POS = 0;
	/**
	 * The index in {@link content} which corresponds to the 
	 * data for the salt used to derive the key.
	 */
	public static final int SALT_POS = 1;
	/**
	 * The index in {@link content} which corresponds to the 
	 * data which was encrypted.
	 */
	public static final int DATA_POS = 2;

	/**
	 * Decrypt a file.
	 * 
	 * @param input
	 *            The file to be decrypted.
	 * @param output
	 *            The output of decryption, if decryption was successful and
	 *            input file existed.
	 * 
	 */
	public void decrypt(String input, String output)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException, InvalidKeySpecException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {
		File fi = new File(input);
		FileInputStream fr = new FileInputStream(fi);
		FileOutputStream fo = new FileOutputStream(output);
		try {
			decrypt(fr,fo);
		} finally {
			fr.close();
			fo.close();
		}
	}

	/**
	 * Decrypt a given input stream and write results to a given output stream.
	 * Input without the encryption marker is copied through unchanged.
	 * 
	 * @param input
	 *            The encrypted data to be decrypted.
	 * @param output
	 *            The {@link OutputStream} data should be decrypted into
	 * 
	 */
	public void decrypt(InputStream input, OutputStream output)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException, InvalidKeySpecException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {

		BufferedInputStream is = new BufferedInputStream(input);
		// The mark lets the stream rewind to the start if the marker does not match.
		is.mark(marker.length());
		boolean marked = true;
		byte[] markerBA = marker.getBytes();
		for (byte b:markerBA){
			if( is.read() != b) {
				marked = false;
				break;
			}
		}
		if(marked){
			// Each length is a single byte, so iv and salt are at most 255 bytes; encrypt writes
			// 16 and 20. Truncated input reads -1 here, and the array allocation then throws.
			long len = is.read();
			byte[] iv = new byte[(int) len];
			is.read(iv);
			len = is.read();
			byte[] salt = new byte[(int) len];
			is.read(salt);
			byte[] data = IOUtils.toByteArray(is);
			content[IV_POS] = iv;
			content[SALT_POS] = salt;
			content[DATA_POS] = data;
			is.close();
			// Must match encrypt: the same password, the stored salt, 65536 iterations and a
			// 128-bit key.
			KeySpec s = new PBEKeySpec(skey.toCharArray(), salt, 65536, keyLength);
			SecretKey tmp = factory.generateSecret(s);
			SecretKeySpec k = new SecretKeySpec(tmp.getEncoded(), specAlgorithm);
			Cipher c = Cipher.getInstance(transformation);
			c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
			// A wrong password or corrupted data usually shows up here as BadPaddingException.
			byte[] out = c.doFinal(data);
			output.write(out);
		}else{
			is.reset();
			IOUtils.copy(is, output);
			is.close();
		}
		// The caller's output stream is closed here in both branches.
		output.close();
	}

	/**
	 * Encrypt a file.
	 * 
	 * @param input
	 *            The file to be encrypted.
	 * @param output
	 *            Resulting encrypted file.
	 * 
	 */
	public void encrypt(String input, String output)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException, InvalidKeySpecException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {
		File fi = new File(input);
		InputStream is = new FileInputStream(fi);
		FileOutputStream fo = new FileOutputStream(output);
		try {
			encrypt(is, fo);
		} finally {
			is.close();
			fo.close();
		}
	}

	/**
	 * Encrypt an input stream, writing results to a given output stream.
	 * 
	 * @param input
	 *            The stream to encrypt.
	 * @param output
	 *            The stream to write encrypted data to.
	 * 
	 */
	public void encrypt(InputStream input, OutputStream output)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException, InvalidKeySpecException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {
		SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
		// The salt is the SHA-1 digest of a random int's decimal text, so it is always 20 bytes.
		String rn = Integer.toString(rng.nextInt());

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		BufferedInputStream fr = new BufferedInputStream(input);

		byte[] salt = sha.digest(rn.getBytes());

		KeySpec s = new PBEKeySpec(skey.toCharArray(), salt, 65536, keyLength);
		SecretKey tmp = factory.generateSecret(s);
		SecretKeySpec k = new SecretKeySpec(tmp.getEncoded(), specAlgorithm);

		Cipher c = Cipher.getInstance(transformation);
		// No IV is passed, so the cipher generates a random one. It is read back below so it can
		// be stored.
		c.init(Cipher.ENCRYPT_MODE, k);
		byte[] cbuf = IOUtils.toByteArray(fr);
		AlgorithmParameters params = c.getParameters();
		byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
		byte[] data = c.doFinal(cbuf);

		// layout: marker, iv length, iv, salt length, salt, ciphertext
		DataOutputStream os = new DataOutputStream(output);
		// Example: 9 marker bytes, a length byte of 16, 16 iv bytes, a length byte of 20, 20 salt
		// bytes, then ciphertext in 16-byte blocks.
		os.write(marker.getBytes());
		os.writeByte(iv.length);
		os.write(iv);
		os.writeByte(salt.length);
		os.write(salt);
		os.write(data);
		// Closing os also closes the caller's output stream.
		os.close();
		content[IV_POS] = iv;
		content[SALT_POS] = salt;
		content[DATA_POS] = data;
	}
}
