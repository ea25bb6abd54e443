/*
 * Runs external commands and routes their standard output and error either into the default
 * logger, line by line with a prefix, or into a string returned to the caller. Each stream is
 * drained on its own thread, StreamRedirector or StreamConsumer, so neither pipe fills while the
 * caller waits on the process. The synchronous redirectOutput and getOutput variants wait for exit
 * and throw ProcessUtilityException with the exit code when it is non-zero, while
 * redirectOutputAsync returns the running Process at once. String commands are split on whitespace
 * by Runtime.exec, whereas array forms pass arguments as given.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Various internal API to have nice interface with system processes
 * 
 */
public class ProcessUtility {
	/**
	 * The shared default logger receives both the "Executing command" messages and all redirected
	 * process output.
	 */
	static final Logger logger = Logger.getDefaultLogger();

  /**
   * Consume all output from stream
   * 
   * 
   */

  static class StreamConsumer extends Thread {
    InputStream is;
    /**
     * Appended by the run thread; callers read it only after join so that every line is present.
     */
    private StringBuilder output = new StringBuilder();

    StreamConsumer(InputStream is) {
      this.is = is;
    }

    public String getOutput() {
      return output.toString();
    }

    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        // readLine drops the original line endings, and each line gets a plain "\n" regardless of
        // platform.
        while ((line = br.readLine()) != null) {
          output.append(line).append("\n");
        }
        br.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }  



  /**
   * Copies each line from is to os with the type as prefix, e.g. type "ERROR" and line "x" gives
   * "ERROR>x".
   */
  static class StreamRedirector extends Thread {
    InputStream is;

    PrintStream os;

    String type;

    StreamRedirector(InputStream is, PrintStream os, String type) {
      // getId here is the new thread's own id, giving names like "strmredir/12[OUTPUT]".
      setName("strmredir/" + getId() + "[" + type + "]");
      this.is = is;
      this.os = os;
      this.type = type;
    }

    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null) {
          // When os wraps a logger stream, the '\n' of println's line separator is what makes the
          // logger emit the buffered line.
          os.println(type + ">" + line);
        }
        br.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  static void RedirectOutput() {

  }

  public static void redirectOutput(String[] cmd) throws IOException,
      InterruptedException, ProcessUtilityException {
    // A null working directory makes Runtime.exec use the JVM's current directory.
    redirectOutput(cmd, null);
  }
  public static void redirectOutput(String cmd) throws IOException,
      InterruptedException, ProcessUtilityException {
    redirectOutput(cmd, null);
  }

  public static Process redirectOutputAsync(String cmd, File pwd) throws IOException {
  	return redirectOutputAsync(cmd,pwd,"out","err");
  }

  /**
   * A null pwd is replaced by the current directory, so the log message can print its path. The
   * exit code is never checked here and the two redirector threads are not joined; the caller gets
   * the Process to wait on.
   */
  public static Process redirectOutputAsync(String cmd,File pwd,String outPrefix, String errPrefix) throws IOException {
  	if (pwd==null) pwd = new File(Environment.getCwd());
  	
  	logger.println("Executing command '"+cmd+"' in folder "+pwd.getAbsolutePath());
  	Process p = Runtime.getRuntime().exec(cmd, null, pwd);
    StreamRedirector sc = new StreamRedirector(p.getInputStream(), new PrintStream(logger.getOutputStream()),
        outPrefix);
    StreamRedirector er = new StreamRedirector(p.getErrorStream(), new PrintStream(logger.getOutputStream()),
        errPrefix);
    sc.start();
    er.start();

    return p;
  }
  
  

  /**
   * Only the process is awaited, not the redirector threads, so some output lines may be logged
   * after this returns or throws.
   */
  public static void redirectOutput(String[] cmd, File pwd) throws IOException,
      InterruptedException, ProcessUtilityException {
    logger.println("Executing command: " + Arrays.toString(cmd));
    Process p = Runtime.getRuntime().exec(cmd, null, pwd);
    StreamRedirector sc = new StreamRedirector(p.getInputStream(), new PrintStream(logger.getOutputStream()),
        "OUTPUT");
    StreamRedirector er = new StreamRedirector(p.getErrorStream(), new PrintStream(logger.getOutputStream()),
        "ERROR");
    sc.start();
    er.start();
    int rc = p.waitFor();
    p.getOutputStream().close();
    if (rc != 0) {
      // The message uses Arrays.toString, e.g. "'[ls, -l]' returned error code 2".
      throw new ProcessUtilityException(Arrays.toString(cmd), rc);
    }
  }

  public static void redirectOutput(String cmd, File pwd) throws IOException,
      InterruptedException, ProcessUtilityException {
    logger.println("Executing command: " + cmd);
    Process p = Runtime.getRuntime().exec(cmd, null, pwd);
    StreamRedirector sc = new StreamRedirector(p.getInputStream(), new PrintStream(logger.getOutputStream()),
        "OUTPUT");
    StreamRedirector er = new StreamRedirector(p.getErrorStream(), new PrintStream(logger.getOutputStream()),
        "ERROR");
    sc.start();
    er.start();
    int rc = p.waitFor();
    p.getOutputStream().close();
    if (rc != 0) {
      throw new ProcessUtilityException(cmd, rc);
    }
  }

  public static String getOutput(String cmd) throws IOException,
      InterruptedException, ProcessUtilityException {
    return getOutput(cmd, null);
  }

  public static String getOutput(String[] cmd) throws IOException,
      InterruptedException, ProcessUtilityException {
    return getOutput(cmd, null);
  }

  /**
   * Standard output is captured by a StreamConsumer while standard error is logged with the
   * "ERROR" prefix. On a zero exit code the text is returned with "\n" after each line, or empty
   * if nothing was written.
   */
  public static String getOutput(String[] cmd, File pwd) throws IOException,
      InterruptedException, ProcessUtilityException {
    logger.println("Executing command: " + Arrays.toString(cmd));
    Process p = Runtime.getRuntime().exec(cmd, null, pwd);
    StreamConsumer sc = new StreamConsumer(p.getInputStream());
    StreamRedirector er = new StreamRedirector(p.getErrorStream(), new PrintStream(logger.getOutputStream()),
        "ERROR");
    sc.start();
    er.start();
    // The consumer thread is joined, so the output read below holds every line the process wrote.
    int rc = p.waitFor();
    sc.join();
    p.getOutputStream().close();
    if (rc != 0) {
      throw new ProcessUtilityException(Arrays.toString(cmd), rc);
    }
    // The full captured output is also logged before it is returned.
    logger.println("Output for: '" + Arrays.toString(cmd) + "' was: "
        + sc.getOutput());
    return sc.getOutput();
  }

  public static String getOutput(String cmd, File pwd) throws IOException,
      InterruptedException, ProcessUtilityException {
    logger.println("Executing command: " + cmd);
    Process p = Runtime.getRuntime().exec(cmd, null, pwd);
    StreamConsumer sc = new StreamConsumer(p.getInputStream());
    StreamRedirector er = new StreamRedirector(p.getErrorStream(), new PrintStream(logger.getOutputStream()),
        "ERROR");
    sc.start();
    er.start();
    int rc = p.waitFor();
    sc.join();
    p.getOutputStream().close();
    if (rc != 0) {
      throw new ProcessUtilityException(cmd, rc);
    }
    logger.println("Output for: '" + cmd + "' was: "
        + sc.getOutput());
    return sc.getOutput();
  }

  /**
   * Carries the failing command text and the process exit code; errorCode is public for callers
   * that branch on it.
   */
  public static class ProcessUtilityException extends Exception {

    private static final long serialVersionUID = 1L;

    String cmd;
    public int errorCode;

    public ProcessUtilityException(String cmd, int errorCode) {
      // Builds the message from both values, e.g. "'make' returned error code 2".
      super("'" + cmd + "' returned error code " + errorCode);
      this.cmd = cmd;
      this.errorCode = errorCode;
    }

  }

}
