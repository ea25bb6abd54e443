/*
 * Copies the contents of a URL into a local file in 1024-byte chunks. The constructors only store
 * the address and target. download() uses the stored values, while the other download overloads
 * take them as arguments. When no file is given, the name is the text after the last '/', so
 * a/b/app.zip gives app.zip. A relative target resolves against the working directory.
 */
package drarania.updates.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import drarania.util.Logger;

public class FileDownloader {
	private String address = null;
	private String dest    = null;
	private BufferedInputStream in;
	private URL fileURL;
	private FileOutputStream fo;
	private BufferedOutputStream out;
	private byte data[];
	private static final Logger log = Logger.getDefaultLogger();
	
	private void doDownload(String destFile, String url) throws IOException {
		log.println("Downloading file from " + url + " to " + destFile);
		fileURL = new URL(url);
		in   = new BufferedInputStream(fileURL.openStream());
		try {
			fo = new FileOutputStream(destFile);
			out  = new BufferedOutputStream(fo, 1024);
			try {
				data = new byte[1024]; 
				int i;
				// read returns -1 at end of stream, which ends the loop. A zero-byte read writes
				// nothing.
				while((i = in.read(data, 0, 1024)) >= 0)
					out.write(data, 0, i);
			} finally {
				// Closing the buffered stream flushes the last partial chunk and closes the
				// underlying file stream.
				out.close();
			}
		} finally {
			// The input stream is closed even when the output file could not be opened.
			in.close();
		}
	}
	
	private String extractFileName(String url) {
		return url.substring(url.lastIndexOf('/')+1);
	}
	
	public FileDownloader() {
	}
	
	public FileDownloader(String url) {
    	address = url;
    	dest    = extractFileName(url);
    }
    
    public FileDownloader (String file, String url) {
    	address = url;
    	dest = file;
    }
    
    public void download() throws IOException {
    	doDownload(dest, address);
    }
    
    public void download(String url) throws IOException {
    	doDownload(extractFileName(url), url);
    }
    
    public void download(String file, String url) throws IOException {
    	doDownload(file, url);
    }
}
