/*
 * Handles launch at login on Windows XP by keeping a shortcut in the user's Startup folder. Its
 * presence is the state: turning on copies a template shortcut from the resources directory, and
 * turning off deletes it.
 */
package drarania.config.autolaunch;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Auto launch support for Windows XP. This implementation uses the
 * Startup menu approach to start the client.
 * 
 * 
 *
 */
public class WindowsXPALM extends FlagAssistedALM {

	private static final String shortcutName = "drarania.lnk";
	private static final String startupRel = "\\" + "Start Menu" + "\\" + "Programs" + "\\" + "Startup";
	private String userProfile = System.getenv("USERPROFILE");
	private String startupItems = userProfile + startupRel;
	
	protected WindowsXPALM(File pathToResources, File applicationRoot)
			throws AutoLaunchException {
		super(pathToResources, applicationRoot);
		logger.println("Startup items in: " + startupItems);
	}

	/**
	 * The expected location of the shortcut link
	 * @return
	 */
	private File getStartSCLocation() {
		return new File(startupItems, shortcutName);
	}
	
	@Override
	public boolean doIsAutoLaunch() throws AutoLaunchException {
		return (getStartSCLocation().exists());
	}

	@Override
	public void doSetAutoLaunch(boolean autoLaunch) throws AutoLaunchException {
		// Confirmation only required upon "add"
		if (!autoLaunch) {
			File shortcut = getStartSCLocation();
			if (shortcut.exists()) {
				shortcut.delete();
			}
		}
		else {
			File source = new File(pathToResources, shortcutName);
			File target = getStartSCLocation();
			logger.println("Copying template from " + source + " to: " + target.getAbsolutePath());
			// A shortcut already present is left as is, so a changed template does not replace it.
			if (!target.exists()) {
				try {
					FileUtils.copyFile(source, target);
				} catch (IOException e) {
					throw new AutoLaunchException("IOException creating startup shortcut: " + e.getMessage(), e);
				}
			}
		}
		
	}
}
