/*
 * Starts and runs the desktop client. main takes a single-instance lock, deploys any pending
 * update, and parses command-line options into static fields. It then creates the home folders and
 * lazily initializes resources, configuration, connection status and the GeoIP service, before
 * opening the welcome screen, the crash-dump dialog or the main window. A tray icon with a popup
 * menu mirrors connection state. Network-interface and wake-up watchdog listeners abort a live or
 * pending connection and trigger a reconnect on the SWT UI thread once the interface is up. State
 * is static and shared; showTray runs the event loop, after which resources and watchdogs are shut
 * down.
 */
package drarania;

import checks.Checker;
import checks.OpenVPNAvailableChecker;
import checks.OpenVPNConfigChecker;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatch;
import drarania.config.SwtPrefsDialog;
import drarania.config.autolaunch.AutoLaunchConfirmationListener;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchMgr;
import drarania.connection.ConnectionManager;
import drarania.connection.ConnectionStatus;
import drarania.geoip.GeoIPService;
import drarania.geoip.GeoIPServiceImpl;
import drarania.updates.PostUpdate;
import drarania.updates.UpdateDeploy;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.NetworkInterfaceListener;
import drarania.util.NetworkInterfaceWatchdog;
import drarania.util.ResourceContainer;
import drarania.util.SingletonLock;
import drarania.util.StateListener;
import drarania.util.TickListener;
import drarania.util.Watchdog;
import drarania.util.lang.TranslationEngine;

/**
 * Keeps the application state in static fields; the one instance made in main is needed only for
 * the instance methods showTray, rebuildTrayMenu and unmaskEvents.
 */
public class Drarania extends Constant {
    /**
     * Main window, created on first use by getSwtFrame; while it is null, quit and breakConnection
     * skip it instead of building a window just to close it.
     */
    private static SwtFrame swtf = null;
    
    ToolTip tip;
    static ConfigurationManager confMgr;
    static ResourceContainer resources;
    static TranslationEngine engine;
    static TrayItem item;
    /**
     * Final and assigned once in the static block below, so every static method can reach the same
     * display from any thread.
     */
    private static final Display display;
    static Shell shell;
    static Menu menu;
    /**
     * Set only at the very end of initialize, so a failure part-way through leaves it false and
     * the next call runs the whole setup again.
     */
    static boolean initialized = false;
    public static boolean showWindowItemEnabled;
    private static ConnectionStatus cs;
    /**
     * Table returned by getThreadPool; it is null until initialize creates it empty.
     */
    private static Hashtable<String, Object> threads;    
    private static GeoIPService geoipService;
    /**
     * Set by -L/--language; while null, initialize takes the language from the configuration
     * instead.
     */
    private static String language = null;
    private static boolean dontCheckUpdates = false;
    /**
     * Boxed so that null can mean the option was not given; parseCommandLine only ever sets it to
     * true, so the command line can force connecting at launch but cannot turn it off.
     */
    private static Boolean connectOnLaunch = null; 
    private static boolean unboundLogin = false;
    /**
     * Listener currently attached to the tray item; it is null until initTray runs, which makes
     * rebuildTrayMenu do nothing before the tray exists.
     */
    private static MenuDetectListener trayMenuDetectListener = null;
    private static Drarania instance = null;
    private static Shell onDisplayShell;
    private static boolean disableFluxing = false;
    private static boolean disableFDomChk = false;
    private static boolean dontCreateHome = false;
    private static boolean disableStartPage = false;
    /**
     * Set by -F/--debug-fdom; besides going to the configuration, a non-null value makes
     * initialize load the template patch even with --no-fluxing.
     */
    private static String fluxDom;
    /**
     * Values from --primary-openvpn-conf and --openvpn-home; main applies them after initialize,
     * so they replace the configured, guessed or macOS directory.
     */
    private static String openvpnPrimaryConfigFile = null;
    private static String openvpnDirectory = null;
    private static Logger logger = null;
    private static Watchdog watchdog = null;
    private static NetworkInterfaceWatchdog ifacewd = null;
    private static ConnectionManager connectionManager = null;
    
    static {
        // The application name must be set before the display is created
        Display.setAppName("drarania");
        // The single display that showTray's loop serves and disposes; creating it at class load
        // means it exists before main runs.
        display = new Display();
    }
    
    public static void setOnDisplayShell(Shell s) {
        onDisplayShell = s;
    }
    
    public static Shell getOnDisplayShell() {
        // A dialog that set itself here may be closed since; the tray's shell stands in for it.
        if(onDisplayShell == null || onDisplayShell.isDisposed()) return shell;
        return onDisplayShell;
    }
    
    /**
     * The command-line flag wins when given; otherwise the stored configuration decides, which
     * also triggers full initialization through ConfigurationManager.getInstance.
     */
    public static boolean getConnectOnLaunch() {
        if(connectOnLaunch != null) {
            return connectOnLaunch;
        }
        
        return ConfigurationManager.getInstance().isConnectOnLaunch();
    }
    
    public static final String getVersion() {
        return VersionUtil.getVersion();
    }
    
    /**
     * Returns the status table built by initialize; it is null if initialize has not run yet.
     */
    public static synchronized ConnectionStatus getConnection() {
        return cs;
    }
    
    /**
     * Binds the listener to one specific menu, which is why rebuildTrayMenu must replace the
     * listener whenever it replaces the menu.
     */
    private MenuDetectListener getMenuDetectListener(final Menu menu) {
        return new MenuDetectListener() {
            public void menuDetected(MenuDetectEvent event) {
                processEvent(display, menu);
            }
        };
    }
    
    public static TrayItem getTrayItem() {
        return item;
    }
    
    public static ResourceContainer getResources() {
        return resources;
    }
    
    /**
     * Builds the main window with the display, the GeoIP service and a fresh list of checkers, so
     * initialize must have run first or the GeoIP service is still null.
     */
    private static void initSwtFrame() {
        swtf = new SwtFrame(display, geoipService, Drarania.getCheckersForSwtFrame());
    }
    
    static boolean isSwtFrameInitialized() {
        return swtf != null;
    }
    
    public static SwtFrame getSwtFrame() {
        if(swtf == null) {
            initSwtFrame();
        }
        
        return swtf;
    }
    
    /**
     * Brings the window to the front only if it is hidden, then disables the tray's Show entry,
     * because the window is already on screen.
     */
    public static void handleShowCommand() {
        SwtFrame swtFrame = getSwtFrame();
        
        if(!swtFrame.isVisible()) {
            swtFrame.setVisible(true);
            swtFrame.swtFrameShell.setMinimized(false);
            swtFrame.swtFrameShell.forceActive();
            swtFrame.swtFrameShell.forceFocus();                        
        }
        
        // The double-click handler in initTray enables this entry again when it hides the window.
        enableTrayItemMenu(getResources().getLanguage().getTrayMenuText("showmainwindow"), false);
    }

    /**
     * Builds the tray icon and its first popup menu: Connect, Show main window, About and Quit,
     * separated by separators. Later updates find entries by the start of their translated text,
     * not by position.
     */
    private void initTray(Shell shell, Tray tray) {
        item = new TrayItem(tray, 0);
        setTrayImageDisconnected();
        menu = new Menu(shell, SWT.POP_UP);

        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(getResources().getLanguage().getTrayMenuText("connect"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {            
                // The same entry serves both directions: with a live connection it disconnects,
                // shows the window and resets its own label to the Connect text; otherwise it
                // starts a connection through the main window.
                if(getConnectionManager().getConnectionAlive()) {
                    breakConnection();                    
                    if(!getSwtFrame().isVisible()) handleShowCommand();                                            
                    MenuItem i = (MenuItem) e.getSource();
                    i.setText(getResources().getLanguage().getTrayMenuText("connect"));
                } else {
                    getSwtFrame().onButtonConnectPressed(display);
                }
            }
        });
        
        menuItem = new MenuItem(menu, SWT.SEPARATOR);
        menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(getResources().getLanguage().getTrayMenuText("showmainwindow"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {              
                handleShowCommand();                                
            }
        });
        
        menuItem = new MenuItem(menu, SWT.SEPARATOR);
        menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(resources.getLanguage().getTrayMenuText("about"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                getLogger().println("About handler called");

                SwtAboutDialog aboutDialog = new SwtAboutDialog(getSwtFrame().swtFrameShell);
                aboutDialog.getContainedShell().update();
            }
        });

        
        menuItem = new MenuItem(menu, SWT.SEPARATOR);
        menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(resources.getLanguage().getTrayMenuText("quit"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                // If the window was ever created, it may veto the quit: exitFrame returning false
                // leaves the application running; otherwise its shell is disposed before the tray
                // item and the process exit.
                if(isSwtFrameInitialized()) {                   
                    SwtFrame swtFrame = getSwtFrame();
                    if(!swtFrame.exitFrame(true)) return;
                    swtFrame.swtFrameShell.dispose();
                }
                
                item.dispose();
                System.exit(0);
            }
        });

        
        // A double-click on the icon toggles the window: a visible window is hidden and the Show
        // entry is enabled again; otherwise the window is shown.
        item.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {                
                if(isSwtFrameInitialized() && getSwtFrame().isVisible()) {
                    getSwtFrame().hideShell();
                    enableTrayItemMenu(getResources().getLanguage().getTrayMenuText("showmainwindow"), true);
                } else {
                    handleShowCommand();                                  
                }                
            }
        });
        trayMenuDetectListener = getMenuDetectListener(menu);
        item.addMenuDetectListener(trayMenuDetectListener);

        // A plain click on the icon re-sends MenuDetect, so it opens the same popup as a
        // right-click, placed at the cursor by processEvent.
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                item.notifyListeners(SWT.MenuDetect, null);
            }
        });
        
        // The window is not open yet, but the entry starts disabled; this call is queued with
        // asyncExec and runs once the event loop starts.
        enableTrayItemMenu(getResources().getLanguage().getTrayMenuText("showmainwindow"), false);
    }

    /**
     * Replaces the popup with its connected form: Disconnect, Show main window and Quit, with no
     * About entry. The old listener is removed and the old menu disposed before a new listener
     * bound to the new menu is attached.
     */
    public void rebuildTrayMenu() {
        if(trayMenuDetectListener == null) return;
        item.removeMenuDetectListener(trayMenuDetectListener);

        // The new menu is created on the tray's shell, so showTray must already have assigned
        // shell.
        menu.dispose();
        
        menu = new Menu(shell, SWT.POP_UP);
        
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(getResources().getLanguage().getTrayMenuText("disconnect"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                breakConnection();
            }
        });


        menuItem = new MenuItem(menu, SWT.SEPARATOR);
        menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(getResources().getLanguage().getTrayMenuText("showmainwindow"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                handleShowCommand();
            }
        });

        menuItem = new MenuItem(menu, SWT.SEPARATOR);
        menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(resources.getLanguage().getTrayMenuText("quit"));
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                if(isSwtFrameInitialized()) {                   
                    SwtFrame swtFrame = getSwtFrame();
                    if(!swtFrame.exitFrame(true)) return;
                    swtFrame.swtFrameShell.dispose();
                }
                
                item.dispose();
                System.exit(0);
            }
        });
        
        trayMenuDetectListener = getMenuDetectListener(menu);
        item.addMenuDetectListener(trayMenuDetectListener);
    }
    
    /**
     * Creates the hidden shell that owns the tray menu, builds the tray if the platform has one,
     * and then blocks in the SWT event loop until that shell is disposed.
     */
    public void showTray() {
        shell = new Shell(display);

        Tray tray = display.getSystemTray();

        // Without a system tray no item or menu is created; the item and menu null checks in the
        // queued helpers then skip their work.
        if (tray != null) initTray(shell, tray);
        
        // The Show entry is disabled unless the configuration says the window starts open; the
        // request is queued and applied on the first pass of the loop.
        if(!confMgr.isStartOpen())
        	enableTrayItemMenu(getResources().getLanguage().getTrayMenuText("showmainwindow"), false);

        if (tray != null) getTrayItem().setToolTipText(getResources().getLanguage().getStringsText("disconnected"));

        // Sleeps when no event is waiting; an SWTException, such as one raised while the display
        // shuts down, ends the loop instead of propagating out of main.
        while(!shell.isDisposed()) {
        	try {	            
	            if (!display.readAndDispatch()) display.sleep();
        	} catch(SWTException e) {
        		logger.println("Exception dispatching tray messages, likely shutting down.", e);
        		
        		break;
        	}
        }
        
        // The loop can end through an exception with the display still alive, so it is disposed
        // here if needed.
        if(! display.isDisposed()) {
        	display.dispose();
        }
    }
        
    /**
     * Does nothing if the window was never created, since then no connection could have been
     * started through it.
     */
    public static synchronized void breakConnection() {
    	if(!isSwtFrameInitialized()) return;
        SwtFrame swtFrame = getSwtFrame();
        
        swtFrame.abortConnection();
    }
        
    /**
     * Places the popup at the current cursor position before showing it, so it appears where the
     * tray icon was clicked.
     */
    private void processEvent(Display display, Menu menu) {
        Point cursorLocation = display.getCursorLocation();
        menu.setLocation(cursorLocation.x, cursorLocation.y);
        menu.setVisible(true);
    }
    
    public static final int getEnv() {
        return Environment.getEnv();
    }
    
    /**
     * Calls initialize first, so any caller, even before main has initialized, gets a
     * configuration that is fully set up.
     */
    public static ConfigurationManager getConfigurationManager() {
    	Drarania.initialize();
    	
    	return confMgr;
    }
    
    /**
     * Resources are looked up under the "ui" location; the translation engine must be initialized
     * before it is attached, because setLanguage in initialize depends on it.
     */
    private static void loadResources() {
        resources = new ResourceContainer(display, true);
        
        resources.addLocation("ui");

        engine = new TranslationEngine();

        engine.initialize();
        
        resources.setupTranslationEngine(engine);
    }
    
    /**
     * Queued on the UI thread, so any thread may call it; the null check covers a missing tray or
     * a call made before initTray. asyncExec throws SWTException once the display is disposed, and
     * that is only logged.
     */
    public static void setTrayImageConnected() {
    	try {
	        display.asyncExec(new Runnable() {
	            public void run() {
	                if (item != null) item.setImage(resources.getImageResource("sf.connected"));
	            }
	        });
    	} catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}
    }

    public static void setTrayImageDisconnected() {
    	try {
	        display.asyncExec(new Runnable() {
	            public void run() {
	                if (item != null) item.setImage(resources.getImageResource("sf.disconnected"));
	            }
	        });
        } catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}    	
    }
    
    public static void setTrayImageLimited() {
    	try {
	        display.asyncExec(new Runnable() {
	            public void run() {
	                if (item != null) item.setImage(resources.getImageResource("sf.limited"));
	            }
	        });
        } catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}    	
    }
    
    /**
     * Queues the connecting icon like its siblings, with the same null check for a missing tray
     * item.
     */
    public static void setTrayImageConnectionInProgress() {
        display.asyncExec(new Runnable() {
            public void run() {
                if (item != null) item.setImage(resources.getImageResource("sf.connecting"));
            }
        });
    }
    
    /**
     * Shows a modal error box over the main window on the UI thread; getSwtFrame creates the
     * window if it does not exist yet.
     */
    public static synchronized void showErrorMessage(final String message) {
    	try {
	        getSwtFrame().swtFrameShell.getDisplay().asyncExec(new Runnable() {
	            public void run() {
	                MessageBox messageBox = new MessageBox(getSwtFrame().swtFrameShell, SWT.ICON_ERROR | SWT.OK
					        | SWT.APPLICATION_MODAL);
	                messageBox.setText("Error");
	                messageBox.setMessage(message);
	                messageBox.open();
	            }
	        });
    	} catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}    	
    }

    /**
     * Queued on the UI thread; it changes only the first entry whose text starts with itemName and
     * whose state differs from the one requested, then stops.
     */
    public static void enableTrayItemMenu(final String itemName, final boolean enabled) {
    	try {
	        display.asyncExec(new Runnable() {
	            public void run() {
	            	if(menu == null) return;
	            	
	                for(int i = 0; i < menu.getItemCount(); i++) {
	                    // The second test is true when the entry's enabled state is the opposite
	                    // of the target: for enabled=false it matches an entry that is currently
	                    // enabled. An entry already in the wanted state is skipped, and the search
	                    // moves on to later entries with the same prefix.
	                    if(menu.getItem(i).getText().indexOf(itemName) == 0
	                            && !menu.getItem(i).isEnabled() == enabled) {
	                        menu.getItem(i).setEnabled(enabled);
	                        break;
	                    }
	                }
	            }
	        });
        } catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}
    }
    
    /**
     * Renames the first entry whose text starts with itemName; if none matches, nothing changes,
     * and the loop does not compare the old and new text.
     */
    public static void setTrayItemMenuText(final String itemName, final String newText) {
    	try {
	        display.asyncExec(new Runnable() {
	            public void run() {
	            	if(menu == null) return;
	            	for(int i = 0; i < menu.getItemCount(); i++) {
	                    if(menu.getItem(i).getText().indexOf(itemName) == 0) {
	                        menu.getItem(i).setText(newText);
	                        break;
	                    }
	                }
	            }
	        });
        } catch(SWTException e) {
    		logger.println("SWTException running async thread, expect display was disposed.", e);
    	}
    }
        
    /**
     * Runs only once, and later calls return at once. Order matters: resources before language,
     * language before the status strings, and configuration before the OpenVPN directory and the
     * flux settings.
     */
    static void initialize() {
        if(initialized) return;
        
        if( getEnv() == UNIX ) {
            try {
            	System.out.println("Cleanup previous OpenVPN instances");
            	
                // The script path is relative to the working directory; the process is started
                // without waiting for it, so cleanup may still run while startup goes on.
                Runtime.getRuntime().exec("sh ./cleanup");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        loadResources();
        
        confMgr = ConfigurationManager.getInstance();
        
        // A language given on the command line overrides the configured one for this run only.
        if(language == null) {
        	resources.setLanguage(confMgr.getLanguage());
        }
        else {
        	resources.setLanguage(language);
        }
        
        
        // On macOS the OpenVPN directory is always set to ../Resources relative to the
        // working directory, ignoring any configured value; elsewhere a guess is used only when
        // nothing is configured, and a failed guess leaves it null.
        if(getEnv() == MACOS) {
        	// getCwd ends in "/." (for example "/opt/app/."), so the result here is
        	// "/opt/app/./../Resources".
        	confMgr.setOpenVPNDir(getCwd() + System.getProperty("file.separator") + ".."  + System.getProperty("file.separator") + "Resources");
        } else {        
	        if(confMgr.getOpenVPNDir() == null) {
	            if(confMgr.isDebugConsole()) getLogger().println("openvpn folder was not set explicitly. Trying to guess for platform " + getEnv());
	            
	            String guessedDir = confMgr.guessOpenVPNDir();
	            
	            if(guessedDir != null) {
		            confMgr.setOpenVPNDir(guessedDir);
		            
		            if(confMgr.isDebugConsole()) getLogger().println("It seems, that openvpn executable resides here: " + confMgr.getOpenVPNDir());		         	            	            	
	            }
	        }
        }
        
        // The three icons and six translated strings form the connection status table; the
        // status then starts as CONNECTION_INFO.
        cs = new ConnectionStatus(SWT.ICON_WORKING, SWT.ICON_ERROR, SWT.ICON_INFORMATION, 
                getResources().getLanguage().getStringsText("connection.established"), getResources().getLanguage().getStringsText("connection.failed"), 
                getResources().getLanguage().getStringsText("unconnected"),  getResources().getLanguage().getStringsText("connected"),
                getResources().getLanguage().getStringsText("error"), getResources().getLanguage().getStringsText("disconnected"));
        
        cs.setCurrentStatus(CONNECTION_INFO);
        
        // Created fresh on each successful initialization; callers reach it only through
        // getThreadPool.
        threads = new Hashtable<String, Object>();
        
        // An IOException here is rethrown unchecked, so startup stops in the default exception
        // handler, which writes a diagnostic dump and exits.
        try {
            geoipService = new GeoIPServiceImpl();
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // The command-line flags are copied into the configuration on every initialization;
        // fluxing is on and the domain check is enabled unless their options were given.
        confMgr.enableFluxing(!disableFluxing);
        confMgr.setDebugFluxDomain(fluxDom);
        confMgr.setCheckFluxDomain(!disableFDomChk);
        // The configuration patch template is used only when fluxing is on or a debug flux domain
        // was given, and only if the template file exists in the drarania home.
        if(!disableFluxing || fluxDom != null) {
            if(new File(getDraraniaHome() + System.getProperty("file.separator") + "drarania.ovpn.template").exists())
                confMgr.setConfigurationPatcher(new ConfigurationPatch(getDraraniaHome() + System.getProperty("file.separator") + "drarania.ovpn.template"));
        }

        // Console logging and timestamps follow the configured debug flag, so main's later
        // debug-only logging of the arguments goes to the console as well.
        if(confMgr.isDebugConsole()) {
            getLogger().setConsoleLogging(true);
           
            getLogger().setTimeStamps(true);
           
            getLogger().println("Debug mode on");
        }
        
        initialized = true;
    }
    
    public static synchronized Hashtable<String, Object> getThreadPool() {
    	return threads;
    }
        
    private static List<Checker> getCheckersForSwtFrame() {
        List<Checker> checkers = new ArrayList<Checker>();
        
        checkers.add(new OpenVPNAvailableChecker());
        checkers.add(new OpenVPNConfigChecker());
        
        return checkers;
    }
    
    /**
     * Stores each recognized option in a static field; main must call it before initialize,
     * because initialize reads language, disableFluxing, fluxDom and disableFDomChk.
     */
    private static void parseCommandLine(String args[]) {
        // Options 0x80-0xff
        final int NO_FLUXING_OPT = 0xff;
        // Long-only options get codes above the ASCII letters so that no switch case collides with
        // a short option letter.
        final int FAKE_VERSION_OPT = 0xfd;
        final int NO_CHECK_FLUX_DOM_OPT = 0xfe;
        final int DONT_CREATE_HOME = 0xfc;
        final int DONT_OPEN_START_PAGE = 0xfb;
        
        // Thirteen entries, each matched with a case below; the array size must grow with any new
        // option.
        LongOpt[] longopts = new LongOpt[13];
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        longopts[1] = new LongOpt("language", LongOpt.REQUIRED_ARGUMENT, null, 'L');
        longopts[2] = new LongOpt("no-updates", LongOpt.NO_ARGUMENT, null, 'N');
        longopts[3] = new LongOpt("unbound-login", LongOpt.NO_ARGUMENT, null, 'U');
        longopts[4] = new LongOpt("no-fluxing", LongOpt.NO_ARGUMENT, null, NO_FLUXING_OPT);
        longopts[5] = new LongOpt("debug-fdom", LongOpt.REQUIRED_ARGUMENT, null, 'F');
        longopts[6] = new LongOpt("openvpn-home", LongOpt.REQUIRED_ARGUMENT, null, 'O');
        longopts[7] = new LongOpt("primary-openvpn-conf", LongOpt.REQUIRED_ARGUMENT, null, 'C');
        longopts[8] = new LongOpt("dont-open-startpage", LongOpt.NO_ARGUMENT, null, DONT_OPEN_START_PAGE);
        // This option requires an argument, but its value is never read: only the presence of the
        // option counts.
        longopts[9] = new LongOpt("dont-create-home", LongOpt.REQUIRED_ARGUMENT, null, DONT_CREATE_HOME);
        longopts[10] = new LongOpt("fake-version", LongOpt.REQUIRED_ARGUMENT, null, FAKE_VERSION_OPT);
        longopts[11] = new LongOpt("no-check-fdom", LongOpt.NO_ARGUMENT, null, NO_CHECK_FLUX_DOM_OPT);
        longopts[12] = new LongOpt("connect-on-launch", LongOpt.NO_ARGUMENT, null, 'A');
        
        // Short forms exist only for h, L, N, U and F; 'A', 'C' and 'O' are returned only for
        // their long forms.
        Getopt getopt = new Getopt("drarania", args, ":hL:NUF:", longopts);
        // Getopt prints no messages of its own; unknown options are skipped silently. The leading
        // ':' of the option string makes getopt return ':' for a missing argument, reported below.
        getopt.setOpterr(false);
        int opt;
        
        // Options are handled in command-line order, so a later -L overrides an earlier one;
        // unknown options come back as '?', which no case handles, so they are ignored.
        while((opt = getopt.getopt()) != -1) {
            switch(opt) {
                case 'h':
                    System.out.println("Usage: drarania [options]\n"
                            + "  -h, --help                    show this help and exit\n"
                            + "  -L, --language ID             user interface language (en, de)\n"
                            + "  -N, --no-updates              do not check for updates\n"
                            + "  -U, --unbound-login           start without a stored account\n"
                            + "  -F, --debug-fdom DOMAIN       use this fluxing domain\n"
                            + "      --no-fluxing              disable fluxing\n"
                            + "      --no-check-fdom           do not check the fluxing domain\n"
                            + "      --openvpn-home DIR        folder of the openvpn executable\n"
                            + "      --primary-openvpn-conf F  OpenVPN configuration file in the home\n"
                            + "      --dont-open-startpage     do not open the start page on connect\n"
                            + "      --dont-create-home ARG    do not create the home folders\n"
                            + "      --fake-version VERSION    report this version\n"
                            + "      --connect-on-launch       connect at start");
                    // Exits before any home folder, tray or configuration is created, since
                    // parsing happens before those steps in main.
                    System.exit(0);
                    break;
                case 'L':
                    language = getopt.getOptarg();
                    break;
                case 'N':
                    dontCheckUpdates = true;
                    break;
                case 'A':
                    connectOnLaunch = true;
                    break;
                case 'U':
                    unboundLogin = true;
                    break;
                case 'F':
                    fluxDom = getopt.getOptarg();
                    break;
                case NO_FLUXING_OPT:
                    disableFluxing = true;
                    break;
                case NO_CHECK_FLUX_DOM_OPT:
                    disableFDomChk = true;
                    break;
                case FAKE_VERSION_OPT:
                    VersionUtil.setOverrideVersion(getopt.getOptarg());                    
                    break;
                case DONT_CREATE_HOME:
                    dontCreateHome = true;
                    break;
                case DONT_OPEN_START_PAGE:
                    disableStartPage = true;
                    break;
                case 'C':
                    openvpnPrimaryConfigFile = getopt.getOptarg();
                    break;
                case 'O':
                    openvpnDirectory = getopt.getOptarg();
                    break;
                case ':':
                    System.out.println("You need an argument for option " + (char)getopt.getOptopt());
                    break;
            }            
        }        
    }
    
    /**
     * Null until main has created the instance, just before the watchdogs are obtained.
     */
    public static Drarania getInstance() {
        return instance;
    }
    
    public static boolean isUnboundLoginAllowed() {
        return unboundLogin;
    }
    
    public static boolean startPageDisabled() {
        return disableStartPage;
    }

    public static String getTempFileLocation() {
        return Environment.getTempFileLocation();
    }
    
    public static String getDraraniaHome() {
        return Environment.getDraraniaHome();
    }
        
    public static String getCwd() {
        return new File(".").getAbsolutePath();
    }
    
    public static Logger getLogger() {
        return logger;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionManager;
    }
    
    /**
     * Reads diagnostic.dump, the file that the default exception handler writes. If it exists and
     * the configuration allows it, the dump frame is shown and true is returned; otherwise an
     * existing dump is deleted and false is returned.
     */
    private static boolean showDiagnostics() {
        SwtDiagnosticsFrame df = null;
        File f = new File(getDraraniaHome(), "diagnostic.dump");
        
        if(f.exists()) {
            if(confMgr.getShowDiagnosticDump()) {
                df = new SwtDiagnosticsFrame();
                df.show();
                
                return true;
            } else {
                f.delete();
            }
        } 
        
        return false;
    }
    
    /**
     * Registers the application to start with the system, first asking the user through a yes/no
     * dialog on the display created at class load. It runs before initialize, so the tray and main
     * window do not exist yet.
     */
    private static void initAutoLaunch() {
        try {
            AutoLaunchMgr alm = AutoLaunchMgr.getManager();
            
            alm.setConfirmationListener(new AutoLaunchConfirmationListener() {
                public boolean confirmEnable() {
                    // An ON_TOP shell of its own parents the question, because no other window
                    // exists this early; it is disposed right after the answer.
                    Shell shell = new Shell(display, SWT.ON_TOP);
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO
                            | SWT.APPLICATION_MODAL); 
                    messageBox.setText("Autolaunch Drarania");
                    messageBox.setMessage("Would you like Drarania to launch automatically when you start your computer?");
                    
                    int response = messageBox.open();
                    shell.dispose();
                    return (response == SWT.YES);
                }
            });
            alm.add();
        } catch (AutoLaunchException e1) {
            // A failure only logs and startup continues without auto launch.
            logger.println("Could not configure auto launch");            
        }
        
    }
    
    /**
     * Startup order: exception handler, logger, single-instance check, update deploy, option
     * parsing, home folders, auto launch, initialize, overrides, watchdog listeners, first screen,
     * then the blocking tray loop and shutdown.
     */
    public static void main(String[] args) {
    	// Installed before anything else so a crash anywhere in startup still leaves a dump; until
    	// the logger line below runs, the handler treats SWTException like any other error.
    	setDefaultExceptionHandler(Thread.currentThread());    
        
        logger = Logger.getDefaultLogger();
        logger.println("Drarania Client version " + Drarania.getVersion());
        
        // A second instance shows a message and exits without touching OpenVPN, the tray or a
        // pending update.
        // JOptionPane is used because the SWT UI is not built yet.
        if(!SingletonLock.isSingleton()) {
            String message = "Another instance of Drarania is running.\nCheck your ";
            if (Environment.getEnv() == WINDOWS) message += " system tray ";
            else message += " status bar ";

            message += " for the Drarania logo.\nRight-click it to open.";
            JOptionPane.showConfirmDialog(null, message, "Drarania", JOptionPane.DEFAULT_OPTION);
            System.exit(0);
        }
        
        // An update downloaded in an earlier run is put in place before the post-update step.
        new UpdateDeploy().runAll();
        
        // Runs after the deploy above and before option parsing, so none of the command-line
        // options affect these steps.
        PostUpdate p = new PostUpdate();
        p.postUpdateStep();
        
        parseCommandLine(args);
        
        /*
         * Initialize the drarania home directory now  
         */
        if(!dontCreateHome) {
            // Creates home, updates, dist and backup in turn with mkdir, each level under the one
            // before, so a failed parent also makes its children fail quietly.
            File home = new File(getDraraniaHome());
            if(!home.exists()) home.mkdir();
            
            File updates = new File(home, "updates");
            if(!updates.exists()) updates.mkdir();
            
            File dist = new File(updates, "dist");
            if(!dist.exists()) dist.mkdir();
            
            File backup = new File(dist, "backup");
            if(!backup.exists()) backup.mkdir();
        }
        
        // Runs before initialize, so the confirmation dialog appears before resources and
        // configuration are loaded.
        Drarania.initAutoLaunch();
        Drarania.initialize();        
        
        // Without a stored account (and no --unbound-login) the welcome screen is shown instead of
        // the crash-dump dialog and the main window.
        boolean welcome = !isUnboundLoginAllowed() && confMgr.getConfUname() == null;
        boolean diagnosticsShown = !welcome && showDiagnostics();
        
        // Applied after initialize, so these command-line values replace whatever initialize set
        // from configuration, guessing or the macOS rule.
        if(openvpnDirectory != null) {
            Drarania.getLogger().println("Override sys.openVPNDir (" + Drarania.getConfigurationManager().getOpenVPNDir() + ") with new value: " + openvpnDirectory);
            Drarania.getConfigurationManager().overrideOpenVPNDirectory(openvpnDirectory);
        }
        
        if(openvpnPrimaryConfigFile != null) {
            Drarania.getLogger().println("Override sys.configFile (" + Drarania.getConfigurationManager().getConfigFile() + ") with new value: " + openvpnPrimaryConfigFile);
            Drarania.getConfigurationManager().overrideOpenVPNPrimaryConfigFile(openvpnPrimaryConfigFile);
        }
        
        if(getConfigurationManager().isDebugConsole()) {
            // Arguments are joined with a trailing space, for example "-N -L de ".
            if(args.length != 0) {
                String joined = "";
                for(int i = 0; i < args.length; i++) joined += args[i] + " ";
                
                logger.println("Invoked with following arguments: " + joined);
            }            
        }
        
        logger.println("Platform: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        
        // The instance is created only after initialization and is kept for getInstance and for
        // rebuildTrayMenu callers.
        Drarania sf = new Drarania();
        instance = sf;
        
        watchdog = Watchdog.getInstance();
        ifacewd = NetworkInterfaceWatchdog.getInstance();
        connectionManager = ConnectionManager.getInstance();
        // The connection manager gets the configuration before the down script runs, so the script
        // can use the configured paths.
        connectionManager.setInstanceConfigurationManager(getConfigurationManager());
        
        
        // The down script runs before any listener is registered; if it is interrupted, main
        // returns without a tray, so no event loop ever starts.
        try {
            /*
             * Execute the down script first    
             */
            
            ConnectionManager.executeDownScript();
        } catch (InterruptedException e1) {
            logger.println("Interrupted executing down script on start. Will exit.");
            
            return;
        }
        
        // When the interface goes down with a live connection, the connection is aborted on the UI
        // thread and a restore is scheduled. When it comes back up, a scheduled restore becomes a
        // reconnect, and the flag is cleared.
        ifacewd.addListener(new NetworkInterfaceListener() {
            public void handleEvent(final boolean up) {
                Drarania.getLogger().println("iface: " + ifacewd.getDefaultNetworkInterfaceName() + " has changed state: " + (up ? "UP" : "DOWN"));        
                
                // Watchdog events are masked while this handler reacts, so a wake-up event does
                // not start a second abort or reconnect for the same change.
                watchdog.mask();
                Drarania.getLogger().println("ifacewd: masking watchdog events");
                
                if(!up) {
                    if(getConnectionManager().getConnectionAlive()) {
                        try {
                            Display.getDefault().asyncExec(new Runnable() {
                                public void run() {
                                    getSwtFrame().abortConnection();
                                }
                            });
                        } catch(SWTException e) {
                            logger.println("SWTException running async thread, expect display was disposed.", e);
                        }
                        // Scheduled right after the abort is queued; the UP branch below, or a
                        // later UP event, acts on this flag.
                        getConnectionManager().scheduleConnectionRestoring();
                    }

                    Drarania.getLogger().println("ifacewd: unmasking watchdog events. Lost " + watchdog.unmask() + " events.");
                    return;
                }

                
                if(up) {
                    // Only logs: a connection in progress is left for the wake-up handler, yet a
                    // scheduled restore below still runs.
                    if(getConnectionManager().getConnectionInProgress()) {
                        Drarania.getLogger().println("Connection was in progress. Do nothing. Leaving this to watchdog.");
                    }

                    if(getConnectionManager().connectionRestoringScheduled()) {
                        Drarania.getLogger().println("Restoring connection...");
                        // The reconnect runs on the UI thread; the recover flag is set first so
                        // the main window treats this as a restore rather than a fresh user
                        // connect.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                getSwtFrame().setConnectionShouldRecover();
                                getSwtFrame().onButtonConnectPressed(display);                                
                            }
                        });

                        getConnectionManager().unscheduleConnectionRestoring();
                    }
                }
            }
            
        });
        
        // Runs when the watchdog detects a wake-up from sleep: it aborts whatever connection
        // exists and then, depending on the state saved before the abort, reconnects or schedules
        // a restore.
        watchdog.addStateListener(new StateListener() {
            public void handleEvent() {
                Drarania.getLogger().println("The system seems to have just got woken up.");
                Drarania.getLogger().println("iface state: " + ifacewd.getDefaultNetworkInterfaceName() + " " + (ifacewd.getDefaultNetworkInterfaceState() ? "UP" : "DOWN"));

                watchdog.mask();
                Drarania.getLogger().println("watchdog: masking events");
                
                // This Thread object is handed to asyncExec only as a Runnable, so its run
                // executes on the UI thread.
                Thread abortThread = new Thread() {
                    public void run() {
                           getSwtFrame().abortConnection();
                    }
                };
                
                // What to restore is read before the abort, which may run at once on the UI thread.
                final boolean wasInProgress = getConnectionManager().getConnectionInProgress();
                final boolean wasAlive = getConnectionManager().getConnectionAlive();
                Display.getDefault().asyncExec(abortThread);
                try {
                    abortThread.join();
                } catch (InterruptedException e) {                   
                    logger.println("Interrupeted waiting for abort");
                    Thread.currentThread().interrupt();
                }
                
                
                // A pending connection is restarted from scratch; with the interface down, it only
                // schedules a restore and unmasks, and the interface listener reconnects on UP.
                if(wasInProgress) {
                    Drarania.getLogger().println("Connection was in progress. Can't proceed. Resetting it and initiating connection process again.");

                    if(!ifacewd.getDefaultNetworkInterfaceState()) {
                        Drarania.getLogger().println("Network interface is down. Do nothing. Leave it to ifacewd.");
                        getConnectionManager().scheduleConnectionRestoring();
                        
                        Drarania.getLogger().println("watchdog: unmasking events. Lost " + watchdog.unmask() + " events.");

                        return;
                    }

                    
                    try {
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                getSwtFrame().setConnectionShouldRecover();
                                getSwtFrame().onButtonConnectPressed(display);                                
                            }
                        });
                    } catch(SWTException e) {
                        logger.println("SWTException running async thread, expect display was disposed.", e);
                    }
                    
                    return;
                }

                // A live connection is restored in the same way; if neither state held, the
                // handler ends after the abort and nothing reconnects.
                if(wasAlive) {
                    Drarania.getLogger().println("Connection was alive. Need to reestablish it.");

                    Drarania.getLogger().println(ifacewd.getDefaultNetworkInterfaceName() + " is " + (ifacewd.getDefaultNetworkInterfaceState() ? "ready" : "not ready"));

                    if(!ifacewd.getDefaultNetworkInterfaceState()) {
                        Drarania.getLogger().println("Network interface is down. Do nothing. Leave it to ifacewd.");
                        getConnectionManager().scheduleConnectionRestoring();
                        
                        Drarania.getLogger().println("watchdog: unmasking events. Lost " + watchdog.unmask() + " events.");

                        return;
                    }
                    
                    // Same reconnect sequence as above: set the recover flag, then press connect,
                    // both on the UI thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            getSwtFrame().setConnectionShouldRecover();
                            getSwtFrame().onButtonConnectPressed(display);                                
                        }
                    });
                    
                }
            }
        });
        
        // Both screens open before the tray exists; showTray below creates the tray and runs the
        // event loop that serves them.
        if(welcome) new SwtWelcomeScreen().show();
        else if(!diagnosticsShown) launchShell();

        // On macOS the application menu's Quit, About and Preferences entries are hooked.
        // Quit sets doit to false when the main window refuses to close, which cancels the system
        // quit.
        if(Environment.getEnv() == MACOS) {
            CocoaUIEnhancer enh = new CocoaUIEnhancer("drarania");
            getLogger().println("CocoaUIEnhancer initialized");
            
            // The three listeners are the Quit, About and Preferences handlers, in that order.
            enh.hookApplicationMenu(display, new Listener() {
                public void handleEvent(Event event) {
                    getLogger().println("Quit handler called");
                    if(isSwtFrameInitialized()) {                   
                        SwtFrame swtFrame = getSwtFrame();
                        // A refusal from the main window cancels the system quit through doit; on
                        // success the same teardown as the tray's Quit entry runs.
                        if(!swtFrame.exitFrame(true)) {
                            event.doit = false;
                            return;
                        }
                        swtFrame.swtFrameShell.dispose();
                    }
                    
                    item.dispose();
                    System.exit(0);

                }
            }, new Listener() {
                public void handleEvent(Event event) {
                    getLogger().println("About handler called");
                    
                    SwtFrame swtf = getSwtFrame();
                    // Notifications are paused while the About dialog is open and resumed when it
                    // closes, but only if the configuration has them enabled.
                    swtf.enableNotifications(false);

                    SwtAboutDialog aboutDialog = new SwtAboutDialog(getSwtFrame().swtFrameShell);
                    
                    aboutDialog.getContainedShell().addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            if(getConfigurationManager().isShowNotifications()) {
                                getSwtFrame().enableNotifications(true);
                            }
                        }
                    });                    
                    aboutDialog.getContainedShell().update();
                }
            }, new Listener() {
                public void handleEvent(Event event) {
                    getLogger().println("Preferences handler called");

                    getSwtFrame().enableNotifications(false);

                    // The Preferences dialog follows the same pattern, pausing notifications until
                    // its shell is disposed.
                    final SwtPrefsDialog swti = new SwtPrefsDialog(display);
                    swti.getContainedShell().addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            if(getConfigurationManager().isShowNotifications()) {
                                getSwtFrame().enableNotifications(true);
                            }
                        }                    
                    });
                    swti.getContainedShell().update();
                    swti.show();
                }                
            });
        }
                
        // Blocks here for the life of the UI; the lines below run only after the tray shell is
        // disposed or the loop broke on an SWTException.
        sf.showTray();
        
        // Resources are released only after the loop ends, since queued tray-icon updates still
        // look up images.
        resources.clearAllResources();
        
        watchdog.shutdown();
        ifacewd.shutdown();
    }
    
    /**
     * Returns the count of watchdog events lost while masked, the same number the listeners log as
     * "Lost N events".
     */
    public int unmaskEvents() {
        return watchdog.unmask();
    }

    /**
     * Returns whatever handler is installed process-wide; after main starts, that is the one set
     * by setDefaultExceptionHandler.
     */
    public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
    	return Thread.getDefaultUncaughtExceptionHandler();
    }

	/**
	 * Shows the main window, creating it on first use, and connects right away when the command
	 * line or the configuration asks for it.
	 */
	public static void launchShell() {
		handleShowCommand();        

        if(getConnectOnLaunch()) {
            getSwtFrame().onButtonConnectPressed(display);
        }
	}
	
	/**
	 * Installed process-wide. A crash writes a diagnostic.dump (stack trace, system dump, log file
	 * name) into the drarania home and exits with status 2; the next start offers to show that
	 * dump. SWTExceptions are only logged, and only when a logger exists; without one they also
	 * produce a dump and exit.
	 */
	static void setDefaultExceptionHandler(Thread t) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    		public void uncaughtException(Thread t, Throwable e) {
    			// Same file that showDiagnostics checks at the next start, in the drarania home.
    			File dump = new File(getDraraniaHome() + System.getProperty("file.separator") + "diagnostic.dump");    

        		if(logger != null) {
        			logger.println("Handling uncaught exception in thread " + t.getName() +
        					", exception of type " + e.getClass().getCanonicalName()+    
        					" with message: " + e.getMessage(), e);
        			
        			// The SWTException return sits inside the logger check, so with no logger this
        			// case falls through and writes a dump like any other error.
        			if (e instanceof SWTException) {
        				logger.println("SWTException, ignoring but should be cleaned up.");
        				return;
        			}
        		}
        		        		
        		try {
	        		// FileWriter replaces any earlier dump's contents; the stack trace is written
	        		// first, then the system dump and, if a logger exists, the log file name.
	        		dump.createNewFile();
	        	
	        		FileWriter w = new FileWriter(dump);
	        	
	        		w.write(stackTraceToString(e));
	        	
	        		String log = Environment.systemDump();
	        		if(logger != null) log += "\n\nLog name:\n\n" + logger.getLogFilename();
	        		w.write(log);
	        	
	        		w.close();
	        				        		
        		} catch(IOException ioe) {
        			ioe.printStackTrace();
        		}
        		
        		// Exits even when writing the dump failed, so a crash always ends the process with
        		// status 2.
        		System.exit(2);
    		}
    		
    		// Prints the trace into an in-memory writer and returns it as text; closing both
    		// writers in finally keeps failed prints from leaking them.
    		private String stackTraceToString(Throwable e) {
    	        String retValue = null;
    	        StringWriter sw = null;
    	        PrintWriter pw = null;
    	        try {
    	            sw = new StringWriter();
    	            pw = new PrintWriter(sw);
    	            e.printStackTrace(pw);
    	            retValue = sw.toString();

    	        } finally {
    	            try {
    	                if(pw != null) pw.close();
    	                if(sw != null) sw.close();
    	            } catch (IOException ignore) {}
    	        }
    	        return retValue;
    	    }
    	});
    	
	}
	
	/**
	 * Passed straight to the watchdog, which is assigned in main, so calls made before that point
	 * have no watchdog to reach.
	 */
	public static void addTickListener(TickListener tickListener) {
	    watchdog.addTickListener(tickListener);
	}
	
	public static void removeTickListener(TickListener tickListener) {
	    watchdog.removeTickListener(tickListener);
	}
	
	public static NetworkInterfaceWatchdog getNetworkInterfaceWatchdog() {
	    return ifacewd;
	}

	/**
	 * True only when -N/--no-updates was given.
	 */
	public static boolean updatesDisabled() {
		return dontCheckUpdates;
	}

}
