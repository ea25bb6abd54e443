/*
 * Manages launch at login on Mac OS X through System Events login items, running AppleScript with
 * osascript via ProcessUtility. The constructor moves the application root two directories up and
 * rejects a missing result; that directory is the path added as a login item. Detection and
 * removal go by item name, not by path.
 */
package drarania.config.autolaunch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import drarania.util.ProcessUtility;

/** Auto Launch Manager for managing auto launch on Mac OS X
* through the login items of System Events.
*
*/
public class MacALM extends FlagAssistedALM {
	/**
	 * Used twice: detection matches it as a substring of the listed names, and deletion names it
	 * exactly.
	 */
	private final String itemName = "drarania";

	protected MacALM(File pathToResources, File appRoot) throws AutoLaunchException
	{
		super(pathToResources, appRoot);
		// Two parent steps: a root of a/b/c becomes a, and a root with fewer than two parents
		// throws.
		applicationRoot = applicationRoot.getParentFile();
		if (applicationRoot != null)
		{
			applicationRoot = applicationRoot.getParentFile();
			logger.println("MacALM ApplicationRoot = " + applicationRoot);
			if (applicationRoot == null || !applicationRoot.exists()) {
				throw new AutoLaunchException("Application root " + applicationRoot + " was not found");
			}
		}
		else {
			throw new AutoLaunchException("Could not get parent of application root.");
		}

	}
	@Override
	public boolean doIsAutoLaunch() throws AutoLaunchException
	{
		String[] cmd = new String[] {
			"osascript",
			"-e",
			"tell application \"System Events\" to get the name of every login item"
		};

		try {
			String output = ProcessUtility.getOutput(cmd);
			logger.println("Current login items: " + output);
			// Substring match on the listed names, so any login item whose name contains
			// "drarania" counts.
			return output.contains(itemName);
		} catch (InterruptedException e) {
			// An interrupted query reports auto-launch off and restores the thread's interrupt
			// flag for callers.
			logger.print("Interrupted calling " + Arrays.toString(cmd));
			Thread.currentThread().interrupt();
			return false;
		} catch (IOException e) {
			throw new AutoLaunchException("Error calling '" + Arrays.toString(cmd) + "': " + e.getMessage(), e);
		} catch (ProcessUtility.ProcessUtilityException e) {
			throw new AutoLaunchException("'" + Arrays.toString(cmd) + "' exited with error code " + e.errorCode, e);
		}
	}

	@Override
	public void doSetAutoLaunch(boolean autoLaunch) throws AutoLaunchException {
		String[] cmd = null;

		// Skipping when the state already matches avoids adding a second login item or deleting
		// one that is not there.
		if(doIsAutoLaunch() == autoLaunch) {
			logger.println("Autolaunch already set to " + autoLaunch + ", ignoring");
			return;
		}
		
		try {
			if (autoLaunch) {	
				// Escape the path so it stays a single AppleScript string literal
				String escapedPath = applicationRoot.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"");
				cmd = new String[] {
					"osascript",
					"-e",
					"tell application \"System Events\" to make login item at end with properties {path:\"" + escapedPath + "\", hidden:false}",
				};
			}
			else {
				cmd = new String[] {
					"osascript",
					"-e",
					"tell application \"System Events\" to delete login item \"" + itemName + "\"",
				};
			}
			ProcessUtility.redirectOutput(cmd);
		} catch (InterruptedException e) {
			logger.println("Interrupted calling " + Arrays.toString(cmd));
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			throw new AutoLaunchException("Error calling '" + Arrays.toString(cmd) + "': " + e.getMessage(), e);
		} catch (ProcessUtility.ProcessUtilityException e) {
			throw new AutoLaunchException("'" + Arrays.toString(cmd) + "' exited with error code " + e.errorCode, e);
		}
	}
}
