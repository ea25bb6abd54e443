/*
 * Detects the host platform from the exact os.name value and derives per-platform paths (desktop,
 * temp directory, application home) from environment variables, and also offers a recursive delete
 * and a diagnostic text report. getEnv is the single branch point: every path method and
 * networkDump switch on its result, and runExternalToolAndGetOutput uses it to pick line endings.
 * systemDump assembles thread stacks, the configuration manager's dump, system properties, version
 * data and networkDump's command output into one string. No state is kept, so each call re-reads
 * properties and environment variables.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import drarania.Constant;
import drarania.VersionUtil;
import drarania.config.ConfigurationManager;

public class Environment extends Constant {

  /**
   * @return MACOS for Mac OS X, UNIX for Linux or SunOS, WINDOWS for anything else
   */
  public static final int getEnv() {
    // Compares the exact os.name string, so any other value, including every Windows variant and
    // null-free unknowns, falls through to WINDOWS; a null os.name would throw here.
    if (System.getProperty("os.name").equals("Mac OS X"))
      return MACOS;
    else if (System.getProperty("os.name").equals("Linux") || System.getProperty("os.name").equals("SunOS"))
      return UNIX;
    else
      return WINDOWS;
  }

  /**
   * Joins the profile directory and "Desktop": USERPROFILE on Windows, HOME otherwise, e.g.
   * HOME=/home/u gives /home/u/Desktop. An unset variable becomes the literal text "null" through
   * string concatenation.
   */
  public static String getDesktopDir() {
    switch (getEnv()) {
    case WINDOWS:
      return System.getenv("USERPROFILE") + System.getProperty("file.separator") + "Desktop";
    case UNIX:
    case MACOS:
      return System.getenv("HOME") + System.getProperty("file.separator") + "Desktop";
    }
    // Unreachable for the current getEnv values, which are only WINDOWS, UNIX or MACOS.
    return null;
  }

  /**
   * getAbsolutePath does not normalize, so the result keeps the trailing "." segment, e.g.
   * /home/u/app/. when started in /home/u/app.
   */
  public static String getCwd() {
    return new File(".").getAbsolutePath();
  }

  public static String getTempFileLocation() {
    switch (getEnv()) {
    case WINDOWS:
      // new String throws NullPointerException if TMP is unset; Unix-like systems instead get the
      // fixed path /tmp.
      return new String(System.getenv("TMP"));
    case UNIX:
    case MACOS:
      return "/tmp";
    }
    return null;
  }

  public static String getDraraniaHome() {
    switch (getEnv()) {
    case WINDOWS:
      // Windows keeps the home under APPDATA, Unix-like systems under HOME; both end in
      // ".drarania", e.g. HOME=/home/u gives /home/u/.drarania.
      return System.getenv("APPDATA") + System.getProperty("file.separator") + ".drarania";
    case UNIX:
    case MACOS:
      return System.getenv("HOME") + System.getProperty("file.separator") + ".drarania";
    }
    return null;
  }

  /**
   * Deletes depth-first, because File.delete fails on a non-empty directory. Failures on children
   * are ignored; the result is only that of deleting path itself, so a missing path returns false.
   */
  public static boolean deleteDirectory(File path) {
    if (path.exists()) {
      // listFiles returns null when path is a plain file or unreadable; then only path itself is
      // deleted.
      File[] files = path.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        if (files[i].isDirectory()) {
          deleteDirectory(files[i]);
        } else {
          files[i].delete();
        }
      }
    }
    return (path.delete());
  }

  public static String systemDump() {
    String log = "\nActive threads : " + Thread.activeCount() + "\n\n";
    for (Thread x : Thread.getAllStackTraces().keySet()) {
      log += "thread : " + x.getName() + ", id : " + x.getId() + "\n";
      // The map is fetched again for each thread, so a thread that ended since the key set was
      // taken gives null here; its name line is kept but its stack and blank line are skipped.
      StackTraceElement _stack[] = Thread.getAllStackTraces().get(x);
      if (_stack != null) {
        if (_stack.length == 0) {
          log += "\t<empty>\n";
        } else {
          for (int i = 0; i < _stack.length; i++)
            log += "\tat " + _stack[i].toString() + "\n";
        }
        log += "\n";
      }
    }
    // Sections follow in a fixed order: threads, configuration, host properties, client
    // information, then network state.
    log += "Configuration dump:\n\n";
    log += ConfigurationManager.getInstance().dumpConfig();

    log += "\nHost and environment information:\n\n";
    log += "os.name: " + System.getProperty("os.name") + "\n";
    log += "os.arch: " + System.getProperty("os.arch") + "\n";
    log += "os.version: " + System.getProperty("os.version") + "\n";
    log += "user.name: " + System.getProperty("user.name") + "\n";
    log += "user.region: " + System.getProperty("user.region") + "\n";
    log += "user.timezone: " + System.getProperty("user.timezone") + "\n";
    log += "java.class.path: " + System.getProperty("java.class.path") + "\n";
    log += "java.class.version: " + System.getProperty("java.class.version") + "\n";
    log += "java.compiler: " + System.getProperty("java.compiler") + "\n";
    log += "java.home: " + System.getProperty("java.home") + "\n";
    log += "java.io.tmpdir: " + System.getProperty("java.io.tmpdir") + "\n";
    log += "java.version: " + System.getProperty("java.version") + "\n";
    log += "java.vendor: " + System.getProperty("java.vendor") + "\n";
    log += "java.vendor.url: " + System.getProperty("java.vendor.url") + "\n";

    log += "\nClient information:\n\n";
    // The override line appears only while a version override is active; the real version is
    // always printed after it.
    if (VersionUtil.isVersionOverriden()) {
      log += "fakeVersion: " + VersionUtil.getVersion() + "\n";
    }
    log += "Version: " + VersionUtil.getRealVersion() + "\n";
    log += "homePath: " + getDraraniaHome()+"\n";
    log += "pwd: " + getCwd();
    // No separator is added after pwd because networkDump's banner begins with line breaks.
    log += networkDump();
    return log;
  }

  /**
   * Windows sections use "\r\n" and macOS sections "\n", matching the line endings
   * runExternalToolAndGetOutput adds on each platform.
   */
  public static String networkDump() {
    String log = "\r\n\r\n====== Network State =====";
    // Unix has no case, so it gets only the banner lines with no tool output.
    switch (getEnv()) {
    case WINDOWS:
      log += "\r\n\r\nipconfig /all: {\r\n";
      log += runExternalToolAndGetOutput("ipconfig /all");
      log += "}\r\n";
      log += "\r\nroute print: {\r\n";
      log += runExternalToolAndGetOutput("route print");
      log += "}\r\n";
      log += "\r\nnslookup vpnhost.example: {\r\n";
      log += runExternalToolAndGetOutput("nslookup vpnhost.example");
      log += "}\r\n";
      break;

    case MACOS:
      log += "\n\nifconfig -a: {\n";
      log += runExternalToolAndGetOutput("ifconfig -a");
      log += "}\n";
      log += "\nnetstat -nr: {\n";
      log += runExternalToolAndGetOutput("netstat -nr");
      log += "}\n";
      log += "\nnslookup vpnhost.example: {\n";
      log += runExternalToolAndGetOutput("nslookup vpnhost.example");
      log += "}\n";
    }
    log += "\r\n====================\r\n";
    return log;
  }

  /**
   * Runtime.exec splits the command on whitespace; only standard output is read, one line at a
   * time, with the platform line ending re-added. On either exception the text gathered so far is
   * returned: null if exec itself failed, so the caller's concatenation then shows "null".
   */
  private static String runExternalToolAndGetOutput(String toolName) {
    String out = null;
    Runtime r = Runtime.getRuntime();
    try {
      Process p = r.exec(toolName);
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      out = "";
      while ((line = input.readLine()) != null) {
        out += line;
        if (Environment.getEnv() == WINDOWS) {
          out += "\r\n";
        } else {
          out += "\n";
        }
      }
      // Waits for exit only after standard output reaches end of stream, then closes all three
      // process streams.
      p.waitFor();
      input.close();
      p.getErrorStream().close();
      p.getOutputStream().close();
    } catch (IOException ioEx) {
    } catch (InterruptedException iex) {
    }
    return out;
  }

  /**
   * Prints the computed desktop path to standard output for a quick manual check.
   */
  public static void main(String[] args) {
    System.out.println("User desktop: " + Environment.getDesktopDir());
  }
}
