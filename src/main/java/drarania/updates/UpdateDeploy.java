/*
 * Applies an update that was staged under updatesDir. runUpdateDist acts only while the
 * updates-pending marker exists. For each of bin, lib and ui that is present in dist/drarania, it
 * moves the deployed copy to dist/backup and moves the new one into deployDir. If a move fails, it
 * restores the backup and keeps the marker, so the next run tries again. runListedUpdates moves
 * each file named in config-list from dist into the home directory. runAll calls the two in that
 * order and ignores their results.
 */
package drarania.updates;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import drarania.util.Environment;
import drarania.util.Logger;

public class UpdateDeploy {
	private static final Logger logger = Logger.getDefaultLogger();
	public static final String[] directories = { "bin", "lib", "ui" };

	private final File updatesDir;
	private final File deployDir;
	private final File distDir;

	public UpdateDeploy(File updatesDir, File deployDir) {
		this.updatesDir = updatesDir;
		this.deployDir = deployDir;
		this.distDir = new File(updatesDir, "dist");
	}

	public UpdateDeploy() {
		this.updatesDir = new File(Environment.getDraraniaHome(), "updates");
		this.deployDir = new File(Environment.getCwd());
		this.distDir = new File(updatesDir, "dist");
	}

	public void runAll() {
		runUpdateDist();
		runListedUpdates();
	}

	public boolean runUpdateDist() {
		
		File f = new File(updatesDir, "updates-pending");
		if (f.exists()) {
			// move the currently deployed directories that the update replaces into dist/backup
			for (int i = 0; i < directories.length; i++) {
				// A directory that the update does not ship is left deployed and is not backed up.
				if (!new File(distDir, "drarania" + System.getProperty("file.separator") + directories[i]).exists()) continue;
				File source = new File(deployDir, directories[i]);
				File destination = new File(distDir, "backup" + System.getProperty("file.separator") + directories[i]);
				// An old backup is cleared first, because commons-io moveDirectory refuses a
				// destination that already exists.
				Environment.deleteDirectory(destination);
				
				try {
					FileUtils.moveDirectory(source, destination);
				} catch (IOException e) {
					// A failed backup is only logged; the second loop still replaces that
					// directory.
					logger.println("mv: "+source.getPath()+" > "+destination.getPath()+": failed for some reason");
				}
 			}
			
			boolean failed = false;
			for (int i = 0; i < directories.length; i++) {
				File source = new File(distDir, "drarania" + System.getProperty("file.separator") + directories[i]);
				File destination = new File(deployDir, directories[i]);
				if( source.exists()){
					Environment.deleteDirectory(destination);
					try {
						FileUtils.moveDirectory(source, destination);
					} catch (IOException e) {
						logger.println("mv: "+source.getPath()+" > "+destination.getPath()+": failed for some reason");
						// put the backup back; the pending flag stays, so the next start tries again
						failed = true;
						Environment.deleteDirectory(destination);
						try {
							FileUtils.moveDirectory(new File(distDir, "backup" + System.getProperty("file.separator") + directories[i]), destination);
						} catch (IOException e2) {
							logger.println("mv: backup > "+destination.getPath()+": failed for some reason");
						}
					}
				}
			}
			// The marker is deleted only when every directory moved in without error.
			if (failed) return false;
			f.delete();
			return true;
		}
		// Returns false both when no update is pending and when one failed.
		return false;
	}

	public boolean runListedUpdates() {
		File f = new File(updatesDir, "config-list");
		if (f.exists()) {
			logger.println("Running update of listed files.");

			try {
				FileReader reader = new FileReader(f);
				BufferedReader buffer = new BufferedReader(reader);
				String s;
				// Each line is a path relative to both folders. For example, conf/a.txt moves
				// dist/conf/a.txt to home/conf/a.txt.
				while ((s = buffer.readLine()) != null) {
					File source = new File(distDir, s);
					File home = new File(Environment.getDraraniaHome());
					File destination = new File(home, s);
					// A line such as ../x resolves outside the folders and is skipped.
					if (!isWithin(distDir, source) || !isWithin(home, destination)) {
						logger.println("Skipping listed file outside of update folders: " + s);
						continue;
					}
					// The old file is deleted because moveFile fails when the destination exists.
					destination.delete();
					try {
						FileUtils.moveFile(source, destination);
					} catch (IOException e) {
						logger.println("Could not move " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), e);
					}
				}
				reader.close();
				// Returns true even if some moves failed. Only an exception that escapes the loop,
				// such as a read error, gives false.
				return true;
			} catch (Exception e) {
				logger.println("Exception running updates from list: " + e.getMessage());
			} finally {
				// 'config-list' is removed whether or not the update succeeded
				if (f != null) {
					f.delete();
				}
			}
		}
		return false;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a base of /a/dist from matching /a/distx/f. Canonical paths
		// also resolve any .. segments before the prefix check.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
