package drarania.util;

import java.io.IOException;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * Working directory of the process itself, through the C library. Unlike the
 * "user.dir" property, this is the directory child processes start in.
 */
public class POSIX {
	private interface CLibrary extends Library {
		Pointer getcwd(byte[] buf, NativeLong size);
		int chdir(String path);
	}

	private static final CLibrary libc = Native.load(Platform.C_LIBRARY_NAME, CLibrary.class);

	/**
	 * @return the current working directory of the process, null if it cannot be read
	 */
	public static String getcwd() {
		// A path longer than the buffer makes getcwd fail, and null is returned.
		byte[] buf = new byte[4096];
		if (libc.getcwd(buf, new NativeLong(buf.length)) == null) return null;
		// This reads up to the first zero byte that getcwd wrote.
		return Native.toString(buf);
	}

	/**
	 * Changes the working directory of the process.
	 * 
	 * @param path the new working directory
	 * @throws IOException when the directory cannot be entered
	 */
	public static void chdir(String path) throws IOException {
		// This changes the process directory only. Relative java.io.File paths still resolve
		// against "user.dir".
		if (libc.chdir(path) != 0) {
			throw new IOException("chdir to " + path + " failed, errno " + Native.getLastError());
		}
	}
}
