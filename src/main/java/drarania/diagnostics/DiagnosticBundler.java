package drarania.diagnostics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import drarania.util.Environment;
import drarania.util.Logger;

/**
 * This is used to create diagnostic bundles (zip archives of logs and configuration)
 */
public class DiagnosticBundler {
	private static Logger logger = new Logger(Logger.LOGGER_CONSOLE);
	/**
	 * Collects every message passed to log for the bundle's own log entry; it is null until
	 * makeBundle runs, so log throws before then.
	 */
	private StringBuilder diagnosticLog;
	
	private ZipOutputStream openBundle(File out) throws FileNotFoundException {
	    FileOutputStream dest = new FileOutputStream(out);
	    return new ZipOutputStream(new
	      BufferedOutputStream(dest));
	}
	public void log(String msg) {
		logger.println(msg);
		diagnosticLog.append(msg);
		diagnosticLog.append("\n");
	}
	static final int BUFFER = 2048; 
	/** Adds an entire directory recursively, optionally you can opt to include subdirectories */
	private void addDir(File dirObj, ZipOutputStream out) throws IOException {
		addDir(null, dirObj, out, true, null);
	}
	private void addDir(File dirObj, ZipOutputStream out, boolean incSub) throws IOException {
		addDir(null, dirObj, out, incSub, null);
	}
	private void addDir(String parent, File dirObj, ZipOutputStream out, boolean incSub, List<String> patterns) throws IOException {
		if (dirObj == null) {
			log("addDir: Directory given is null. Ignoring.");
			return;
		}
		if (!dirObj.isDirectory()) {
			log("addDir: "+dirObj.getAbsolutePath()+" is not a directory. Ignoring.");
			return;
		}
		String[] files = dirObj.list();
		// Entry paths are built from the parent entry path, not the absolute path, so nested
		// directories keep their relative position in the archive.
		String dirname = (parent != null ? parent+"/" : "")+dirObj.getName();
		
		// Removes every dot in the name, not only the leading one, e.g. ".app.cfg" becomes
		// "appcfg".
		if (dirname.startsWith(".")) dirname = dirname.replace(".", "");
		
	    BufferedInputStream origin = null;
	    byte data[] = new byte[BUFFER];

	    // dirObj.list returns null on an I/O error, which the isDirectory check above does not rule
	    // out; then nothing of the directory is added.
	    for(int i = 0; files != null && i < files.length; i++) {
	    	File f = new File(dirObj, files[i]);
	        
	        // Exclude these file extensions
	        if (files[i].endsWith(".sh") || files[i].endsWith(".cmd") || files[i].endsWith(".exe") || files[i].endsWith(".bat") ||
	        		files[i].endsWith(".vbs")) {
	        	continue;
	        }
	        // Null patterns include every file; otherwise a name must fully match at least one
	        // regex, as String.matches anchors both ends.
	        if (patterns != null) {
	        	boolean match = false;
	        	for (String s : patterns) {
	        		if (files[i].matches(s)) {
	        			match = true;
	        			break;
	        		}
	        	}
	        	if (!match) continue;
	        }
	        
	        log("Adding: "+dirname+System.getProperty("file.separator")+files[i]);
	        if (f.isDirectory()) {
	        	// Subdirectory names face the same pattern check, so with patterns set a directory
	        	// is only walked if its own name matches.
	        	if (incSub) addDir(dirname, f, out, incSub, patterns);
	        	continue;
	        } else {
	        	FileInputStream fi = new
	            FileInputStream(f);
	        origin = new 
	          BufferedInputStream(fi, BUFFER);

	        try {
	        ZipEntry entry = new ZipEntry(dirname+"/"+files[i]);
	        out.putNextEntry(entry);
	        int count;

	        while((count = origin.read(data, 0, 
	          BUFFER)) != -1) {
	           out.write(data, 0, count);
	        }
	        } finally {
	        origin.close();
	        }
	        }
	      }
	}
	/** Adds the top level of the Drarania home directory */
	private void addDraraniaHome(ZipOutputStream out) throws IOException {
		// Subdirectories of the home directory are not included.
		addDir(new File(Environment.getDraraniaHome()), out, false);
	}
	private void writeLog(ZipOutputStream out, PrintWriter l) throws IOException {
		ZipEntry z = new ZipEntry("diagnostic_build.log");
		out.putNextEntry(z);
		// Writes through the PrintWriter that wraps the zip stream; flush pushes the text into the
		// current entry before another entry opens.
		l.write(diagnosticLog.toString());
		l.flush();
	}
	private void addDiagnosticDump(ZipOutputStream out, PrintWriter l) throws IOException {
		ZipEntry z = new ZipEntry("sysconfig.dump");
		out.putNextEntry(z);
		String dump = Environment.systemDump();
		l.write(dump);
		l.flush();
	}
	private void addInstallerLogs(ZipOutputStream out) throws IOException {
		List<String> patterns = new LinkedList<String>();
		// Installer related log files
		patterns.add("sf_\\.pid");
		patterns.add("sf_.*log");
		patterns.add("MSI.*LOG");
		
		patterns.add("sfovpn.*");

		
		addDir(null, new File(Environment.getTempFileLocation()), out, true, patterns);
	}
	/** This creates a diagnostic bundle and saves it to the present working directory */
	public File makeBundle() throws FileNotFoundException, IOException {
		return makeBundle(new File("."));
	}
	/** This creates a diagnostic bundle and saves it to the specified directory */
	public File makeBundle(File saveDirectory) throws FileNotFoundException, IOException {
		if (saveDirectory == null || !saveDirectory.exists() || !saveDirectory.isDirectory()) {
			throw new IOException("The diagnostic bundle save location ("+(saveDirectory != null ? saveDirectory.getAbsolutePath() : "null")+") must be an existing directory.");
		}
		
		diagnosticLog = new StringBuilder();
		// The millisecond timestamp keeps names distinct between runs; two bundles in the same
		// millisecond overwrite each other.
		File outFile =  new File(saveDirectory, "drarania_diag_"+System.currentTimeMillis()+".zip");
		ZipOutputStream output = openBundle(outFile);
		PrintWriter pw = new PrintWriter(output);
		try {
			log("Opened output bundle: "+outFile.getAbsolutePath());
			addInstallerLogs(output);
			addDraraniaHome(output);
			addDiagnosticDump(output, pw);
			// Written last so the log covers every file added before it.
			writeLog(output, pw);
		} finally {
			// Closing the PrintWriter also closes the zip stream, which finishes the archive; the
			// later close has nothing left to do.
			pw.close();
			output.close();
		}
		return outFile;
	}
	public static void main(String[] args) throws FileNotFoundException, IOException {
		DiagnosticBundler d = new DiagnosticBundler();
		File f = d.makeBundle();
		System.out.println("Bundle written to: "+f.getAbsolutePath());
	}
	
}
