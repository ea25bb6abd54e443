package drarania.config.autolaunch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import drarania.util.Environment;

/**
 * Base class that handles calling set flags and such. To be extended by platform-specific
 * implementations that depend on the flag.
 *
 */
public abstract class FlagAssistedALM extends AutoLaunchMgr {

	public static final String FLAG_FILE = "autolaunch-flag";
	private File flagLocation;
	
	public FlagAssistedALM(File pathToResources, File applicationRoot)
			throws AutoLaunchException {
		super(pathToResources, applicationRoot);
		logger.println("Setting resourcePath to " + pathToResources);
		logger.println("Setting appRoot to " + applicationRoot);
		// Default flag directory is the Drarania home; setFlag writes nothing if that directory is
		// missing.
		this.flagLocation = new File(Environment.getDraraniaHome());
	}

	@Override
	public final boolean isAutoLaunch() throws AutoLaunchException {
		return doIsAutoLaunch();
	}
	
	/**
	 * Return the launch state, exclusive of flag file. Abstract
	 * @return
	 * @throws AutoLaunchException
	 */
	protected abstract boolean doIsAutoLaunch() throws AutoLaunchException;

	/**
	 * Writes the flag first, then the system setting. Flag write failures are logged and do not
	 * stop the system change.
	 */
	@Override
	public final void setAutoLaunch(boolean autoLaunch)	throws AutoLaunchException {
		try {
			setFlag(autoLaunch);
		} catch (FileNotFoundException e) {
			logger.println("Problem setting autolaunch flag.", e);
		} catch (IOException e) {
			logger.println("Problem setting autolaunch flag.", e);
		}
		doSetAutoLaunch(autoLaunch);
	}
	
	/**
	 * Sets the autolaunch property on the system, without concerning itself with the flag file.
	 * Abstract
	 * @param autoLaunch Whether to launch at login
	 * @throws AutoLaunchException
	 */
	protected abstract void doSetAutoLaunch(boolean autoLaunch) throws AutoLaunchException;

	/**
	 * Changes only the system setting and leaves the flag file untouched.
	 */
	@Override
	public void remove() throws AutoLaunchException {
		doSetAutoLaunch(false);
	}
	
	/**
	 * Enables auto-launch when no flag exists or the flag is true. A false flag records an earlier
	 * refusal and makes this a no-op.
	 */
	@Override
	public final void add() throws AutoLaunchException {
		boolean shouldSet = true; //set autolaunch unless...
		boolean flagExists = false;
		try {
			flagExists = isFlagExists();
			// A flag present but reading false means the user opted out before, so no change is
			// made.
			shouldSet = !flagExists || isFlagOn();
		}
		catch (FileNotFoundException e) {
			logger.println("Problem determining value of auto launch flag. Will re-set.", e);
			shouldSet = true;
			flagExists = false;
		}
		catch (IOException e) {
			logger.println("Problem determining value of auto launch flag. Will re-set.", e);
			shouldSet = true;
			flagExists = false;
		}
		
		if (shouldSet) {
			boolean confirmed = true;
			// The user is asked only on first run; once a flag exists its stored answer is
			// followed.
			if (!flagExists) {
				// Only need to confirm if the flag does not exist yet
				confirmed = doConfirm();
			}
			if (confirmed) {
				logger.println("Will set autolaunch");
				setAutoLaunch(true);
			}
			else {
				// Records the refusal so later add calls neither re-ask nor enable.
				logger.println("Setting flag to false as auto launch is not desired");
				try {
					setFlag(false);
				} catch (FileNotFoundException e) {
					logger.println("Problem setting autolaunch flag.", e);
				} catch (IOException e) {
					logger.println("Problem setting autolaunch flag.", e);
				}
			}
		}
	}
	
	/**
	 * Checks the file, not its contents; a flag holding false still counts as existing.
	 */
	protected boolean isFlagExists() {
		File flag = new File(flagLocation, FLAG_FILE);
		return flag.exists();
	}
	
	/**
	 * Stores one boolean via ObjectOutputStream; isFlagOn must read it with ObjectInputStream to
	 * match the stream header.
	 */
	protected void setFlag(boolean isOn) throws FileNotFoundException, IOException {
		if(!flagLocation.exists())
			return;

		File flag = new File(flagLocation, FLAG_FILE);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(flag));

		out.writeBoolean(isOn);
		out.close();
	}
	
	/**
	 * A missing flag reads as off. A corrupt or truncated file throws IOException, which add
	 * treats as no flag.
	 */
	protected boolean isFlagOn() throws FileNotFoundException, IOException {
		File flag = new File(flagLocation, FLAG_FILE);
		if(!flag.exists())
			return false;
			
		FileInputStream file = new FileInputStream(flag);
		try {
			ObjectInputStream in = new ObjectInputStream(file);
			boolean out = in.readBoolean();
			in.close();
			logger.println("Autolaunch flag state: " + out);
			return out;
		} finally {
			file.close();
		}
	}
	
	/**
	 * Sets the flag-file location to a specific directory. This
	 * method can be ignored (not called) to use the default location
	 * indicated by drarania.util.Environment.
	 * 
	 * For testing purposes, this can be set to e.g. , %TEMP%, where a 
	 * state will not be maintained between operations.
	 * @param location
	 */
	public void setFlagLocation(File location) throws AutoLaunchException {
		if(location == null || !location.exists()) {
			throw new AutoLaunchException("No location given or location does not exist.");
		}
		if (!location.isDirectory()) {
			throw new AutoLaunchException(location.getAbsolutePath() + " is not a directory");
		}
		flagLocation = location;
	}

}
