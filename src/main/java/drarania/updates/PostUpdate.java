/*
 * Runs a set of one-time file fixes after a new program version starts. postUpdateStep looks in
 * deployDir for a flag file named after the current version. If the flag is missing, it runs
 * doPostUpdate and then writes the flag. doPostUpdate deletes two files from the home directory
 * and moves four files from the working directory into it, keeping any earlier copy as a .bak
 * file. On macOS it also makes two scripts under lib executable.
 */
package drarania.updates;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import drarania.Constant;
import drarania.Drarania;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.ProcessUtility;

public class PostUpdate {
	private static Logger logger = Logger.getDefaultLogger();
	
	private final File updatesDir;
	private final File deployDir;
	
	public PostUpdate(File updatesDir, File deployDir){
		this.updatesDir = updatesDir;
		this.deployDir = deployDir;
	}
	
	public PostUpdate(){
		this.updatesDir = new File(Environment.getDraraniaHome(), "updates");
		this.deployDir = new File(Environment.getCwd());
	}
	
	public void postUpdateStep() {
		String flag_file = "post-install-"+Drarania.getVersion();
		File flag = new File(deployDir,flag_file);
		if(!flag.exists()){
			logger.println("Will run post update step.");
			if(doPostUpdate()){
				logger.println("Post update step complete.");
			}else{
				logger.println("Post update step failed.");
			}

			// The flag is written even when the step failed, so a failed step is not retried on a
			// later launch of the same version.
			try{
				logger.println("Flagging for future launches.");
				flag.createNewFile();
			}catch(IOException e){
				logger.println("Error creating post upate flag:"+e.getMessage());
			}
		}
	}

	private void deleteFromHome(String fileName){
		File f = new File(Environment.getDraraniaHome(), fileName);
		if(f.exists()){
			f.delete();
		}
	}

	private void moveToHomeDir(String fileName){
		File source = new File(Environment.getCwd(), fileName);
		File destination = new File(Environment.getDraraniaHome(), fileName);
		if(source.exists()){
			// The existing copy is renamed to name.bak first, so a failed move can put it back
			// below. When there is no existing copy, renameTo just returns false.
			destination.renameTo(new File(Environment.getDraraniaHome(), fileName + ".bak"));
			destination = new File(Environment.getDraraniaHome(), fileName);
			try {
				FileUtils.moveFile(source, destination);
			} catch (Exception e) {
				logger.println("Exception moving "+source.getAbsolutePath()+" to "+destination.getAbsolutePath(), e);
				File backup = new File(Environment.getDraraniaHome(), fileName + ".bak");
				// Restores the earlier copy under its original name after the move threw.
				backup.renameTo(destination);
			}
		}
	}

	private boolean doPostUpdate(){
		deleteFromHome("spotfluxm.ovpn");
		deleteFromHome("drarania.ovpn.template");
		moveToHomeDir("spotfluxm.ovpn.spf");
		moveToHomeDir("servers.conf.spf");
		moveToHomeDir("drarania.conf.override");
		moveToHomeDir("ta.key");
		if(Environment.getEnv() == Constant.MACOS){
			try {
				// The commands run in deployDir, so the lib/ paths resolve there. If the first
				// chmod throws, the second is skipped.
				ProcessUtility.redirectOutput("chmod 755 lib/osx-down.sh", deployDir);
				ProcessUtility.redirectOutput("chmod 755 lib/osx-up.sh", deployDir);
			} catch (IOException e) {
				logger.println("Post update failed: " + e.getMessage());
				return false;
			} catch (InterruptedException e) {
				logger.println("Interrupted running post update step.");
				// Sets the interrupt flag again so callers can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
				return false;
			} catch (ProcessUtility.ProcessUtilityException e) {
				logger.println("Shell error running post update steps: " + e.getMessage());
				return false;
			}
		}
		return true;
	}

}
