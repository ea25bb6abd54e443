package drarania.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Tells whether this is the only running instance, through an OS lock on a file
 * in the temporary folder. The lock is held for the life of the process.
 */
public class SingletonLock {
	/**
	 * A static field keeps the lock referenced for the life of the process.
	 */
	private static FileLock lock = null;

	/**
	 * @return true in the first running instance, false while another one runs
	 */
	public static boolean isSingleton() {
		try {
			File file = new File(Environment.getTempFileLocation(), "drarania.lock");
			lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
			// tryLock gives null while another process holds the lock. A second call in this JVM
			// throws OverlappingFileLockException instead.
			return lock != null;
		} catch (IOException e) {
			// The lock cannot be taken at all; let this instance run.
			Logger.getDefaultLogger().println("Could not lock the instance file: " + e.getMessage());
			return true;
		}
	}
}
