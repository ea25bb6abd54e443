package drarania.config.autolaunch;

import java.io.File;

/**
 * Main java program to manage autolaunching.
 *
 */
public class SetAutoLaunchCmd {

	private static final String CMD_ADD = "add";
	private static final String CMD_REMOVE = "remove";
	private static final String CMD_ENABLE = "enable";
	private static final String CMD_DISABLE = "disable";
	
	/**
	 * Pass in a command to control auto-launching, optionally followed by
	 * the application root (defaults to user.dir):
	 * add : add auto launching, confirming first if no flag was set yet
	 * remove : remove auto-launching
	 * enable : enable auto-launching
	 * disable : disable auto-launching
	 * 
	 * If no command is supplied the program exits with an error.
	 * If the command used is not one of the above, do nothing.
	 * In other words, the command used must be lowercased exactly as in the list above.
	 * 
	 * 
	 * @param args
	 * @throws AutoLaunchException
	 */
	public static void main(String[] args) throws AutoLaunchException {
		// A missing command exits with status 1.
		if( args.length <= 0 ) {
			System.err.println("Missing argument");
			System.exit(1);
		}
		String cmd = args[0];
		// Optional second argument overrides user.dir as both resource path and application root.
		String root = args.length <= 1 ? System.getProperty("user.dir") : args[1];
		AutoLaunchMgr alm = AutoLaunchMgr.getManager(new File(root), new File(root));
		// Unrecognised commands fall through and do nothing.
		if(CMD_ENABLE.equals(cmd)) {
			alm.setAutoLaunch(true);
		}
		else if (CMD_DISABLE.equals(cmd)) {
			alm.setAutoLaunch(false);
		}
		else if(CMD_ADD.equals(cmd)) {
			alm.add();
		}
		else if (CMD_REMOVE.equals(cmd)) {
			alm.remove();
		}
	}
}
