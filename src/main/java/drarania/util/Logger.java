/*
 * Writes text lines to standard error, to a file, or both, chosen by bit flags at construction,
 * each line prefixed by an optional timestamp and the calling thread's name and id. A shared
 * default logger, built when the class loads, writes to a new timestamped file in the application
 * home when that directory exists, otherwise to the console only; a shutdown hook then writes a
 * closing line and closes the file. getOutputStream adapts a logger to a byte stream that emits
 * one println per newline. The static trace helpers report their caller's location through the
 * default logger.
 */
package drarania.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import drarania.Constant;

public class Logger {
 /** Flags for creating logger instance */
 private boolean  timeStamp = false;
 private boolean  logToConsole = false;
 private boolean  logToFile = false;

 /**
  * Stays null until setLogFile succeeds; logToFile is set only after this is assigned, since
  * printToFile dereferences it.
  */
 private FileWriter logWriter = null;

 /**
  * Flags combine by addition or OR, e.g. LOGGER_HOMELOG+LOGGER_TIMESTAMP+LOGGER_CONSOLE is 0x0B.
  */
 public static final int LOGGER_CONSOLE = 0x01;
 public static final int LOGGER_TIMESTAMP = 0x02;
 public static final int LOGGER_LOGFILE = 0x04;
 public static final int LOGGER_HOMELOG = 0x08;

 /**
  * Replaced by "\r\n" in the constructor on Windows; println appends it to every message.
  */
 private String LINE_END = "\n";
  

 private static Logger defaultLogger = new Logger(LOGGER_HOMELOG+LOGGER_TIMESTAMP+LOGGER_CONSOLE);
 
 public static Logger getDefaultLogger() {
   return defaultLogger;
 }
 
 public Logger() {
   this(0);
 }

 /**
  * Each call returns a new stream with its own buffer. Every byte is appended as one char, so
  * multi-byte characters are not decoded. Text after the last '\n' stays buffered, as flush and
  * close are not overridden.
  */
 public OutputStream getOutputStream() {
   return new OutputStream() {
     StringBuilder b = new StringBuilder();
     @Override
     public void write(int arg0) throws IOException {
       if (arg0=='\n') {
         Logger.this.println(b.toString());
         b = new StringBuilder();
       } else {
         b.append((char)arg0);
       }
     }
     
   };
 }
 
 /**
  * With both LOGGER_LOGFILE and LOGGER_HOMELOG set, setLogFile runs twice and the second call
  * closes the drarania.log writer, leaving the home log file as the target.
  */
 public Logger(int flags) {
   System.out.println("Creating logger + "+flags);
   if (Environment.getEnv() == Constant.WINDOWS) {
     LINE_END="\r\n";
   }
   if((flags&LOGGER_CONSOLE)!=0) logToConsole = true;
   if((flags&LOGGER_TIMESTAMP)!=0) timeStamp = true;
  
   /** If log file is requested; use file "drarania.log"*/
   if((flags&LOGGER_LOGFILE)!=0) {
     try {
       setLogFile("drarania.log");
     } catch (IOException e) {
       e.printStackTrace();
     }
   }
   
   /** If logfile is written to homefolder;create a new logfile every time 
    * program starts and name it "drarania-DATE_TIME.log" */
   if((flags&LOGGER_HOMELOG)!=0) {
     System.out.println("Generating logfile");
     
     try {
       String logFileName =
         Environment.getDraraniaHome() 
         + System.getProperty("file.separator") 
         + "drarania-"
         + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
         + ".log";
       
       // The home directory is only checked, never created; console output is forced on so that
       // messages still appear somewhere.
       if (!new File(Environment.getDraraniaHome()).exists()) {
         logToConsole=true;
         println("Drarania home directory does not exist, will log to standard output.");
       } else {
         setLogFile(logFileName);
        
         // The hook is registered only once a home log file is open, so the closing line and close
         // happen at JVM shutdown.
         Runtime.getRuntime().addShutdownHook(new Thread() {
           @Override
           public void run() {
             Logger.this.println("end of log.");
             try {
               Logger.this.close();
             } catch (IOException e) {
               e.printStackTrace();
             }
           };
         });
      }
     } catch (IOException e) {      
       e.printStackTrace();
     }
 }
} 
 /**
  * Adds no line ending itself; with a timestamp the prefix is the bracketed date followed by,
  * e.g., "<main 1> ". Console output goes to System.err, and a file write failure is printed
  * rather than thrown.
  */
 public void print(String m) {
   StringBuilder mb = new StringBuilder();
   
   if (timeStamp) {
     mb.append(dateStamp());
   }
   mb.append("<").append(Thread.currentThread().getName()).append(" ").append(Thread.currentThread().getId()).append("> ");
   mb.append(m);
   
   if (logToConsole) {
     System.err.print(mb.toString());
   }
   if (logToFile) {
     try {
       printToFile(mb.toString());
     } catch (IOException e) {
       e.printStackTrace();
     }
   }
 }
 
 public void println(String m) {
   print(m + LINE_END);
 }

 public void println(String m,Throwable t) {
   println(m);
   printTrace(t);
 }
 
 /**
  * Uses print, not println, because the captured stack trace text already ends with a line break.
  */
 public void printTrace(Throwable t) {
   StringWriter sw = new StringWriter();
   t.printStackTrace(new PrintWriter(sw));
   print(sw.toString());
 }



 public void setTimeStamps(boolean on) {
   timeStamp = on;
 }

 public void setConsoleLogging(boolean on) {
   logToConsole = on;
 }

 /**
  * Flushes after every write so the file is current even if the process stops abruptly; requires
  * an earlier setLogFile, since logWriter is otherwise null.
  */
 public void printToFile(String s) throws IOException {
   logWriter.write(s);
   logWriter.flush();
 }

 private String dateStamp() {
   Date dateNow = new Date();
   SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss]: ");
   StringBuilder now = new StringBuilder(dateFormat.format(dateNow));
   return now.toString();
 }

 String logFileName=null;
 public String getLogFilename() {
 	return logFileName;
 }
 
 /**
  * A relative name resolves against the working directory.
  */
 public void setLogFile(String s) throws IOException {
 	System.out.println("Set logfile to:"+s);
 	logFileName=s;
   // Closes any previous writer and truncates an existing file of that name.
   if (logWriter != null) logWriter.close();
   logWriter = new FileWriter(new File(s));
   logToFile = true;
 }
 
 public void close() throws IOException {
	   if (logToFile&& logWriter!=null) logWriter.close();
 }
 /**
  * Starts at index 1 to skip frame 0, the method where the Throwable was created, and puts each
  * remaining frame on its own "at" line.
  */
 static private String splitToStrings(StackTraceElement[] track) {
  String result ="";

        for (int i = 1; i <= track.length - 1; i++)
                    result += "\n\t at " + track[i].toString();
        return result;
    }


 /**
  * Frame 0 is this method, frame 1 is trace or backtrace, and frame 2 is their caller, so the
  * result reads like "pkg.Foo.bar(42) | ".
  */
 static private String _trace() {
    Throwable t = new Throwable();
  return t.getStackTrace()[2].getClassName()+"."+
  		   t.getStackTrace()[2].getMethodName()+"("+
  		   t.getStackTrace()[2].getLineNumber()+") | ";
 }

 /**
  * A null argument prints a placeholder; otherwise the object's toString follows the caller
  * location, then the full stack.
  */
 static public void backtrace(Object o) {
     Logger l = Logger.getDefaultLogger();
     l.println("Backtrace>>"+
         _trace()+
           (o==null?"<?static context?>":o)+" "+
          splitToStrings(new Throwable().getStackTrace()));
 }

 static public void trace(Object o) {
   Logger l = Logger.getDefaultLogger();
   l.println("Trace>>"+ _trace()+
   (o==null?"<?static context?>":o));
 }

}
