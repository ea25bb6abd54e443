/*
 * Adds encryption to Properties. load decrypts the whole input into memory with CryptoUtil and
 * then parses it as ordinary properties. Input without the encryption marker passes through
 * unchanged, so plain files still load. store writes the properties to a buffer and then encrypts
 * that buffer into out. CryptoUtil closes the streams it is given, so both methods close the
 * caller's stream. Any crypto failure is rethrown as an IOException that wraps it.
 */
package drarania.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Subclass of {@link java.util.Properties} which encrypts data on store and decrypts it on load.
 *
 */
public class EncryptedProperties extends Properties {

	private static final long serialVersionUID = 1L;
	private static String key = "blahblah";

	@Override
	public void load(InputStream in) throws IOException {
			
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			try{
				CryptoUtil util = new CryptoUtil(key);
				util.decrypt(in, decrypted);
			}catch(Exception e){
				throw new IOException(e);
			}
			
			super.load(new ByteArrayInputStream(decrypted.toByteArray()));
	}
	
	@Override
	public void store(OutputStream out, String comments) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		super.store(buffer, comments);
		
		ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());
		
		try{
			CryptoUtil util = new CryptoUtil(key);
			util.encrypt(in, out);
		}catch(Exception e){
			throw new IOException(e);
		}
		
	}

}
