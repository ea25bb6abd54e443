/*
 * Keeps launch at login on Windows 7 as a scheduled task with a fixed name, driving the schtasks
 * command through ProcessUtility. The constructor reads the user name and domain from the shell;
 * they fill the template only when a new task is created. Setting the state compares it with the
 * current one, then enables or disables an existing task in place, or builds task XML from the
 * resource template and creates the task only when turning on. Removing deletes the task outright
 * instead of disabling it.
 */
package drarania.config.autolaunch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import drarania.util.ProcessUtility;

/**
 * Auto launch support for Windows 7
 * 
 * 
 *
 */

public class Windows7ALM extends FlagAssistedALM {

	/**
	 * Only the create command uses this constant; the query, change and delete commands spell the
	 * same name inline, so a rename must touch all of them.
	 */
	private static final String taskName = "launchspotflux";
	/**
	 * Joined to the application root to fill $(COMMAND): a root of C:\App gives
	 * C:\App\drarania.exe.
	 */
	private static final String applicationName = "drarania.exe";
	

	private String username;
	private String userdomain;
	
	protected Windows7ALM(File pathToResources, File applicationRoot)
			throws AutoLaunchException {
		super(pathToResources, applicationRoot);
		try {
			// Trimming drops the line break echo prints after the value, so the template gets the
			// bare name.
			username = ProcessUtility.getOutput("cmd /c \"echo %USERNAME%\"").trim();
			userdomain = ProcessUtility.getOutput("cmd /c \"echo %USERDOMAIN%\"").trim();
		} catch (IOException e) {
			throw new AutoLaunchException("IOException retrieving user credentials: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.println("Interrupted retrieving user credentials.");
			Thread.currentThread().interrupt();
		} catch (ProcessUtility.ProcessUtilityException e) {
			throw new AutoLaunchException("Could not retrieve user credentials, command returned error code " + e.errorCode, e);
		}
	}
	
	@Override
	public boolean doIsAutoLaunch() throws AutoLaunchException {
		try {
			// A nonzero exit from the query arrives as ProcessUtilityException and is read as no
			// task, not as an error.
			String taskInfo = ProcessUtility.getOutput("schtasks /Query /TN launchspotflux");

			// A task that exists but is disabled shows neither word, so it counts as off; that is
			// why doSetAutoLaunch checks taskExists separately.
			return (taskInfo.contains("Ready") || taskInfo.contains("Running")); 
			// If the client was started from the scheduled task, it may be running
			// when this method is called. In that case, it should still be considered
			// auto-launch enabled.
		} catch (IOException e) {
			throw new AutoLaunchException("Error when testing for scheduled task: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.println("Interrupted testing for scheduled task.");
			Thread.currentThread().interrupt();
			return false;
		} catch (ProcessUtility.ProcessUtilityException e) {
			logger.println("Scheduled task was not found, error code " + e.errorCode + ", reporting !isAutoLaunch.");
			return false; // If not found, obviously, not auto-launch.
		}		
	}
	
	/**
	 * Only the exit status counts here, so unlike doIsAutoLaunch a disabled task still counts as
	 * existing.
	 */
	private boolean taskExists() throws AutoLaunchException {
		try {
			@SuppressWarnings("unused")
			String taskInfo = ProcessUtility.getOutput("schtasks /Query /TN launchspotflux");
			return true; 
			// If this does not throw an exception, task exists
		} catch (IOException e) {
			throw new AutoLaunchException("IOException testing for scheduled task: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.println("Interrupted testing for scheduled task.");
			Thread.currentThread().interrupt();
			return false;
		} catch (ProcessUtility.ProcessUtilityException e) {
			logger.println("Scheduled task was not found, error code " + e.errorCode + ", reporting !taskExists.");
			return false; // If not found, does not exist
		}		
	}
	
	/**
	 * Every placeholder in a line is replaced, line by line, so a placeholder split across two
	 * lines stays unfilled; the filled text is also logged.
	 */
	private void createXMLFromTemplate(File templateFile, File outputFile) throws IOException {
		BufferedReader in = new BufferedReader( new FileReader(templateFile));
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		String strLine=null;
		StringBuilder logging = new StringBuilder("");
		while ( (strLine = in.readLine()) != null )
		{
			// Fill in user, domain and launch paths
			strLine = strLine
					.replace("$(USERDOMAIN)", userdomain)
					.replace("$(USERNAME)", username)
					.replace("$(COMMAND)", applicationRoot.getAbsolutePath() + File.separator + applicationName)
					.replace("$(STARTIN)", applicationRoot.getAbsolutePath());
			logging.append(strLine + "\n");
			out.write(strLine + "\n");
		}
		in.close();
		out.close();
		logger.println("Scheduled task XML Template:\n==========\n" + logging.toString());
	}
	
	@Override
	public void doSetAutoLaunch(boolean autoLaunch) throws AutoLaunchException {
		// isAutoLaunch runs a schtasks query on each call, so this method queries twice before
		// acting.
		logger.println("Setting autolaunch to " + autoLaunch + " on Win7, currently " + isAutoLaunch());
		if ( isAutoLaunch() == autoLaunch ) {
			return;
		}
		
		// Toggling an existing task keeps the settings it was created with; the template is read
		// again only when the task is missing.
		if ( taskExists()) {
			try {
				if (autoLaunch) {
					ProcessUtility.redirectOutput("schtasks /Change /Enable /TN launchspotflux");
				}
				else {
					ProcessUtility.redirectOutput("schtasks /Change /Disable /TN launchspotflux");
				}
			} catch (IOException e) {
				throw new AutoLaunchException("IOException updating scheduled task: " + e.getMessage(), e);
			} catch (InterruptedException e) {
				logger.println("Interrupted updating scheduled task.");
				Thread.currentThread().interrupt();
			} catch (ProcessUtility.ProcessUtilityException e) {
				throw new AutoLaunchException("Update of scheduled task returned error " + e.errorCode, e);
			}
		}
		else if ( autoLaunch ) {
			// With no task and autoLaunch false nothing happens, since there is nothing to
			// disable.
			logger.println("Setting up autolaunch task");
			File spec = null;
			try {
				// The temp XML is deleted in the finally block whether creation succeeds or fails.
				spec = File.createTempFile("spotfluxtask", ".xml");
				createXMLFromTemplate(new File(pathToResources, "windowstask.xml.template"), spec);
				// An argument list keeps a temp path with spaces in one argument.
				ProcessUtility.redirectOutput(new String[] { "schtasks", "/Create", "/XML", spec.getAbsolutePath(), "/TN", taskName });
			} catch (IOException e) {
				throw new AutoLaunchException("IOException creating scheduled task: " + e.getMessage(), e);
			} catch (InterruptedException e) {
				logger.println("Interrupted creating scheduled task.");
				Thread.currentThread().interrupt();
			} catch (ProcessUtility.ProcessUtilityException e) {
				throw new AutoLaunchException("Creation of scheduled task returned error " + e.errorCode, e);
			}
			finally {
				if(spec != null) {
					spec.delete();
				}
			}
		}
	}
	
	/**
	 * Overrides the base remove, which would only disable, so the task is deleted; a nonzero exit
	 * here is thrown instead of read as absent.
	 */
	@Override
	public void remove() throws AutoLaunchException {
		try {
			ProcessUtility.redirectOutput("schtasks /Delete /F /TN launchspotflux");
		} catch (IOException e) {
			throw new AutoLaunchException("IOException deleting scheduled task: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.println("Interrupted deleting scheduled task");
			Thread.currentThread().interrupt();
		} catch (ProcessUtility.ProcessUtilityException e) {
			throw new AutoLaunchException("Deleting scheduled task returned error code " + e.errorCode, e);
		}
	}
}
