package drarania.config.autolaunch;

import java.io.File;

import drarania.util.Logger;

/**
 * OS-specific managers for toggling auto-launch
 * on the current operating system.
 * 
 *
 */
public abstract class AutoLaunchMgr {

    /**
     * Logs error messages and such
     */
	protected Logger logger;
	
	/**
	 * Contains OS-specific resources for this application, such as the xml template for Windows
	 */
	protected File pathToResources;
	
	/**
	 * The application root.
	 */
	protected File applicationRoot;
	
	/**
	 * Confirmation listener.
	 */
	protected AutoLaunchConfirmationListener confirm;

	public AutoLaunchMgr(File pathToResources, File applicationRoot) throws AutoLaunchException
	{
		logger = Logger.getDefaultLogger();
		this.pathToResources = pathToResources;
		this.applicationRoot = applicationRoot;
		this.confirm = null;
	}
	
	public void setConfirmationListener(AutoLaunchConfirmationListener confirm) {
		this.confirm = confirm;
	}
	
	/**
	 * With no listener set, confirmation is granted by default.
	 */
	public boolean doConfirm()
	{
		if (confirm != null) {
			return confirm.confirmEnable();
		}
		return true;
	}
	
	/**
	 * Returns true if the current user has enabled launching, false otherwise.
	 * @return
	 * @throws AutoLaunchException
	 */
	public abstract boolean isAutoLaunch() throws AutoLaunchException;
	
	/**
	 * Sets the autolaunching for the current user to the indicated value.
	 * @param autoLaunch
	 * @throws AutoLaunchException
	 */
	public abstract void setAutoLaunch(boolean autoLaunch)  throws AutoLaunchException;
	
	public abstract void remove()  throws AutoLaunchException;
	
	public abstract void add()  throws AutoLaunchException;
	
	/**
	 * Creates an AutoLaunchManager for the current system, with a working directory
	 * And Application Root of user.dir
	 * @return
	 */
	public static AutoLaunchMgr getManager() throws AutoLaunchException {
		// Uses user.dir both as resource path and as application root.
		return getManager(new File(System.getProperty("user.dir")), new File(System.getProperty("user.dir")));
	}
	
	
	/**
	 * Matches os.name exactly, so any other Windows version or OS name throws rather than falling
	 * back to DisabledALM.
	 */
	public static AutoLaunchMgr getManager(File pathToResources, File applicationRoot) throws AutoLaunchException {
		if(System.getProperty("os.name").equals("Mac OS X")) {
			return new MacALM(pathToResources, applicationRoot);
		}
		else if (System.getProperty("os.name").equals("Windows 7")) {
			return new Windows7ALM(pathToResources, applicationRoot);
		}
		else if (System.getProperty("os.name").equals("Windows XP")) {
			return new WindowsXPALM(pathToResources, applicationRoot);
		}
		else {
			throw new AutoLaunchException("Could not create an Auto Launch manager for: " + System.getProperty("os.name"));
		}
		
	}
}
