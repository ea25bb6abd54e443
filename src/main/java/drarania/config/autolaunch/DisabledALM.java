/*
 * Reports auto-launch as always off and turns every set, add and remove request into a log line,
 * so nothing on the system changes; it extends AutoLaunchMgr directly, so no flag file is read or
 * written.
 */
package drarania.config.autolaunch;

import java.io.File;

public class DisabledALM extends AutoLaunchMgr {

	public DisabledALM(File pathToResources, File applicationRoot) throws AutoLaunchException
	{
		super(pathToResources, applicationRoot);
	}

	@Override
	public boolean isAutoLaunch() throws AutoLaunchException
	{
		return false;
	}

	@Override
	public void setAutoLaunch(boolean autoLaunch) throws AutoLaunchException {
		logger.println("Auto launch is disabled");
	}

	@Override
	public void remove() throws AutoLaunchException
	{
		logger.println("Auto launch is disabled");
	}

	@Override
	public void add() throws AutoLaunchException
	{
		logger.println("Auto launch is disabled");
	}
}
