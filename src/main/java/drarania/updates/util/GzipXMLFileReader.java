package drarania.updates.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a gzipped XML file, such as the update list.
 */
public class GzipXMLFileReader {
	private final String file;

	/**
	 * @param file path of the gzipped XML file
	 */
	public GzipXMLFileReader(String file) {
		this.file = file;
	}

	/**
	 * @return the DOM document of the file
	 */
	public Document parse() throws IOException, SAXException, ParserConfigurationException {
		// The gzip header is read here, so a file that is not gzipped fails with an IOException
		// before any parsing.
		InputStream in = new GZIPInputStream(new FileInputStream(file));
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// Closing the gzip stream also closes the file stream beneath it.
			in.close();
		}
	}
}
