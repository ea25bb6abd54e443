package drarania;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

import checks.Checker;
import drarania.config.SwtPrefsDialog;
import drarania.connection.ConnectionManager;
import drarania.connection.ConnectionStatus;
import drarania.connection.preflight.SFPreflightException;
import drarania.events.FinalizedEvent;
import drarania.events.FinalizedListener;
import drarania.geoip.GeoIPService;
import drarania.util.TickListener;
import drarania.util.lang.Language;

/**
 * Drarania main window: the connection status, the current IP address with its country, and the
 * Connect/Disconnect and Settings buttons. It drives ConnectionManager's connect and shutdown and
 * follows how each attempt ends. Most state changes arrive from other threads, so widget work is
 * posted to the display with asyncExec.
 */
public class SwtFrame extends Constant {

    public Shell swtFrameShell = null;

    private final Display display;
    private final GeoIPService geoipService;
    private final List<Checker> checkers;

    private Label statusIcon = null;
    private Label statusLabel = null;
    private Label statusMessage = null;
    private Label ipLabel = null;
    private Button buttonConnect = null;
    private Button buttonSettings = null;

    /**
     * volatile because these are written and read from threads other than the UI thread.
     */
    private volatile boolean connectionShouldRecover = false;
    private volatile boolean notificationsEnabled = true;

    /**
     * Counts watchdog ticks (one a second) and refreshes the IP line once the delay for the
     * current state has passed.
     */
    private final TickListener ipTickListener = new TickListener() {
        // Touched only by the tick callback; it goes back to 0 on every refresh.
        private int seconds = 0;

        public void handleEvent() {
            seconds++;
            // The delay is chosen again on every tick, so a state change takes effect at once:
            // with 40 ticks counted, a switch from a delay of 60 to 30 refreshes on the next tick,
            // and a delay of 0 or less refreshes on every tick.
            int delay = ConnectionManager.getInstance().getConnectionAlive()
                    ? Drarania.getConfigurationManager().getFakedIpDelay()
                    : Drarania.getConfigurationManager().getRealIpDelay();
            if (seconds >= delay) {
                seconds = 0;
                refreshIp();
            }
        }
    };

    private final FinalizedListener finalizedListener = new FinalizedListener() {
        public void actionFinalized(FinalizedEvent event) {
            // Compared from the constant side so null event data matches no branch; any other
            // value is ignored.
            if ("connected".equals(event.getEventData())) {
                setConnectedState();
            } else if ("unconnected".equals(event.getEventData())) {
                setDisconnectedState();
            } else if ("error".equals(event.getEventData())) {
                // Whoever reports the reason calls setErrorState, which also tells the user; a
                // retry that follows shows itself as in progress again.
                showStatus(CONNECTION_ERROR, null);
            }
        }
    };

    /**
     * This method initializes swtFrameShell
     */
    private void createSShell() {
        Language lang = Drarania.getResources().getLanguage();

        // No SWT.RESIZE, as the widgets below sit at fixed pixel bounds with no layout.
        swtFrameShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        swtFrameShell.setText("drarania");
        swtFrameShell.setLayout(null);
        swtFrameShell.setSize(new Point(400, 220));
        swtFrameShell.setImage(Drarania.getResources().getImageResource(IMG_MAIN));
        Monitor primary = swtFrameShell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = swtFrameShell.getBounds();

        // A 400 by 220 window on a 1920 by 1080 monitor at 0,0 lands at 760,430.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        swtFrameShell.setLocation(x, y);

        // Closing only hides the window; the program lives on in the tray.
        swtFrameShell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                // doit false keeps SWT from disposing the shell.
                e.doit = false;
                hideShell();
            }
        });
        // Unhooks what the constructor registered, so ticks and connection outcomes no longer
        // reach this window's widgets.
        swtFrameShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                Drarania.removeTickListener(ipTickListener);
                ConnectionManager.getInstance().removeFinalizedListener(finalizedListener);
            }
        });

        statusIcon = new Label(swtFrameShell, SWT.NONE);
        statusIcon.setBounds(new Rectangle(16, 16, 32, 32));

        statusLabel = new Label(swtFrameShell, SWT.NONE);
        statusLabel.setBounds(new Rectangle(60, 16, 320, 20));

        statusMessage = new Label(swtFrameShell, SWT.WRAP);
        statusMessage.setBounds(new Rectangle(60, 38, 320, 52));

        ipLabel = new Label(swtFrameShell, SWT.NONE);
        ipLabel.setBounds(new Rectangle(16, 100, 364, 20));
        ipLabel.setText(lang.getStringsText("frame.ip") + ": ...");

        buttonConnect = new Button(swtFrameShell, SWT.NONE);
        buttonConnect.setBounds(new Rectangle(16, 140, 150, 30));
        buttonConnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // While connecting the button offers Disconnect, which aborts the pending connect.
                if (ConnectionManager.getInstance().getConnectionInProgress()) {
                    abortConnection();
                } else {
                    onButtonConnectPressed(display);
                }
            }
        });

        buttonSettings = new Button(swtFrameShell, SWT.NONE);
        buttonSettings.setBounds(new Rectangle(230, 140, 150, 30));
        buttonSettings.setText(lang.getStringsText("frame.settings"));
        buttonSettings.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // As the macOS Preferences handler: no balloons while the dialog is open.
                enableNotifications(false);

                SwtPrefsDialog prefs = new SwtPrefsDialog(display);
                prefs.getContainedShell().addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        // Notifications resume only if the setting is on when the dialog closes;
                        // otherwise they stay paused.
                        if (Drarania.getConfigurationManager().isShowNotifications()) {
                            enableNotifications(true);
                        }
                    }
                });
                prefs.show();
            }
        });

        // The first view follows the shared current status.
        ConnectionStatus cs = Drarania.getConnection();
        int status = cs.getCurrentStatus();
        statusIcon.setImage(display.getSystemImage(cs.getStatusIcon(status)));
        statusLabel.setText(lang.getStringsText("frame.status") + ": " + cs.getStatusLabel(status));
        statusMessage.setText(cs.getStatusMessage(status));
        buttonConnect.setText(lang.getTrayMenuText("connect"));
    }

    /**
     * Constructor
     */
    public SwtFrame(Display display, GeoIPService geoipService, List<Checker> checkers) {
        this.display = display;
        this.geoipService = geoipService;
        this.checkers = checkers;

        // The shell and its widgets must exist before the listeners and refreshIp below can touch
        // them.
        this.createSShell();
        Drarania.setOnDisplayShell(swtFrameShell);

        ConnectionManager.getInstance().addFinalizedListener(finalizedListener);
        // One lookup right away; after that the tick listener repeats it.
        refreshIp();
        Drarania.addTickListener(ipTickListener);
    }

    public Shell getShell() {
        return swtFrameShell;
    }

    public boolean isVisible() {
        return swtFrameShell.isVisible();
    }

    public void setVisible(boolean visible) {
        swtFrameShell.setVisible(visible);
    }

    /**
     * Hides the window and offers "Show main window" in the tray again.
     */
    public void hideShell() {
        swtFrameShell.setVisible(false);
        Drarania.enableTrayItemMenu(Drarania.getResources().getLanguage().getTrayMenuText("showmainwindow"), true);
    }

    /**
     * Disconnects a live connection; otherwise runs the checkers, stopping at the first that
     * fails with its message as an error, and connects when all pass.
     */
    public void onButtonConnectPressed(Display display) {
        // A live connection turns this press into Disconnect.
        if (ConnectionManager.getInstance().getConnectionAlive()) {
            abortConnection();
            return;
        }

        // Checkers run in list order on the calling thread; an empty list connects straight away.
        for (Checker checker : checkers) {
            if (!checker.check()) {
                setErrorState(checker.getMessage());
                return;
            }
        }

        doFullConnect();
    }

    /**
     * Runs ConnectionManager.connect on a thread of its own, as it blocks until OpenVPN has
     * initialized; the outcome arrives through the finalized listener.
     */
    public void doFullConnect() {
        Thread t = new Thread("connect") {
            public void run() {
                try {
                    ConnectionManager.getInstance().connect();
                } catch (SFPreflightException e) {
                    Drarania.getLogger().println("No server configuration to connect with.", e);
                    setErrorState(Drarania.getResources().getLanguage().getStringsText("frame.noserver"));
                }
            }
        };
        t.start();
    }

    /**
     * Stops a live or pending connection and shows the disconnected state.
     */
    public void abortConnection() {
        ConnectionManager cm = ConnectionManager.getInstance();
        // shutdown is called only when something is running, and the disconnected state is shown
        // either way.
        if (cm.getConnectionAlive() || cm.getConnectionInProgress()) {
            cm.shutdown();
        }
        setDisconnectedState();
    }

    public void setConnectionInProgress() {
        // The tray image is set on the calling thread; the widgets change later on the UI thread.
        Drarania.setTrayImageConnectionInProgress();
        display.asyncExec(new Runnable() {
            public void run() {
                Language lang = Drarania.getResources().getLanguage();
                statusIcon.setImage(display.getSystemImage(SWT.ICON_WORKING));
                statusLabel.setText(lang.getStringsText("frame.status") + ": " + lang.getStringsText("frame.connecting"));
                statusMessage.setText("");
                buttonConnect.setText(lang.getTrayMenuText("disconnect"));
            }
        });
    }

    public void setDisconnectedState() {
        // The info state with no reason added.
        showStatus(CONNECTION_INFO, null);
    }

    /**
     * Shows the error status with the given reason added to its message, and tells the user.
     */
    public void setErrorState(String message) {
        // The reason follows the error message in both the status line and the dialog, e.g.
        // "Connection failed: No server".
        showStatus(CONNECTION_ERROR, message);
        Drarania.showErrorMessage(Drarania.getConnection().getStatusMessage(CONNECTION_ERROR) + ": " + message);
    }

    /**
     * Set before reconnecting after sleep or a network change, so that ConnectionManager does not
     * treat the old OpenVPN ending as an error; cleared once connected.
     */
    public void setConnectionShouldRecover() {
        connectionShouldRecover = true;
    }

    public boolean shouldConnectionRecover() {
        return connectionShouldRecover;
    }

    /**
     * Pauses (false) or resumes (true) the balloon shown on connect.
     */
    public void enableNotifications(boolean enabled) {
        notificationsEnabled = enabled;
    }

    /**
     * Prepares for quitting: when warn is set, the user asked for warnings and a connection is
     * alive, asks first and returns false on No. Otherwise stops any live or pending connection
     * and returns true.
     */
    public boolean exitFrame(boolean warn) {
        ConnectionManager cm = ConnectionManager.getInstance();
        // The question is asked only when warn is set, the option is on and a connection is alive;
        // a pending connect is stopped without asking.
        if (warn && Drarania.getConfigurationManager().isWarnOnExit() && cm.getConnectionAlive()) {
            MessageBox messageBox = new MessageBox(swtFrameShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO
                    | SWT.APPLICATION_MODAL);
            messageBox.setText("drarania");
            messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("frame.quitwarning"));
            // Closing the box without Yes counts as No and keeps the program running.
            if (messageBox.open() != SWT.YES) {
                return false;
            }
        }

        if (cm.getConnectionAlive() || cm.getConnectionInProgress()) {
            cm.shutdown();
        }
        return true;
    }

    /**
     * Connected: status, tray icon, tooltip and menu, the balloon, the start page.
     */
    private void setConnectedState() {
        // Cleared first, so a later drop is handled as a normal ending again.
        connectionShouldRecover = false;
        showStatus(CONNECTION_OK, null);
        Drarania.setTrayImageConnected();

        Language lang = Drarania.getResources().getLanguage();
        // Swaps the tray item label from Connect to Disconnect; showStatus swaps it back.
        Drarania.setTrayItemMenuText(lang.getTrayMenuText("connect"), lang.getTrayMenuText("disconnect"));
        // The menu rebuilt after a language change keeps a Disconnect item, disabled while not
        // connected.
        Drarania.enableTrayItemMenu(lang.getTrayMenuText("disconnect"), true);

        display.asyncExec(new Runnable() {
            public void run() {
                ConnectionStatus cs = Drarania.getConnection();
                // The tray item may be null, so each use checks it.
                if (Drarania.getTrayItem() != null) Drarania.getTrayItem().setToolTipText(Drarania.getResources().getLanguage().getStringsText("connected"));

                // The balloon needs both the setting and the pause flag on.
                if (Drarania.getConfigurationManager().isShowNotifications() && notificationsEnabled) {
                    ToolTip tip = new ToolTip(swtFrameShell, SWT.BALLOON | cs.getStatusIcon(CONNECTION_OK));
                    tip.setText(cs.getStatusLabel(CONNECTION_OK));
                    tip.setMessage(cs.getStatusMessage(CONNECTION_OK));
                    if (Drarania.getTrayItem() != null) Drarania.getTrayItem().setToolTip(tip);
                    tip.setVisible(true);
                }

                if (Drarania.getConfigurationManager().getOpenBrowserOnConnect() && !Drarania.startPageDisabled()) {
                    Program.launch(START_PAGE);
                }
            }
        });
    }

    /**
     * Shows one of the status table's states in the window, with reason (may be null) added to its
     * message. For the disconnected and error states it also resets the tray and offers Connect.
     */
    private void showStatus(final int status, final String reason) {
        // Recorded at once on the caller's thread, so getCurrentStatus reflects it before the
        // widgets repaint.
        Drarania.getConnection().setCurrentStatus(status);

        // For CONNECTION_OK the tray is left to setConnectedState.
        if (status != CONNECTION_OK) {
            Language lang = Drarania.getResources().getLanguage();
            Drarania.setTrayImageDisconnected();
            Drarania.setTrayItemMenuText(lang.getTrayMenuText("disconnect"), lang.getTrayMenuText("connect"));
        }

        display.asyncExec(new Runnable() {
            public void run() {
                Language lang = Drarania.getResources().getLanguage();
                ConnectionStatus cs = Drarania.getConnection();
                statusIcon.setImage(display.getSystemImage(cs.getStatusIcon(status)));
                statusLabel.setText(lang.getStringsText("frame.status") + ": " + cs.getStatusLabel(status));
                // A null reason shows the status message alone; "timeout" turns it into
                // "<message>: timeout".
                statusMessage.setText(cs.getStatusMessage(status) + (reason != null ? ": " + reason : ""));
                if (status == CONNECTION_OK) {
                    buttonConnect.setText(lang.getTrayMenuText("disconnect"));
                } else {
                    buttonConnect.setText(lang.getTrayMenuText("connect"));
                    if (Drarania.getTrayItem() != null) Drarania.getTrayItem().setToolTipText(lang.getStringsText("disconnected"));
                }
            }
        });
    }

    /**
     * Asks the IP service for the address the world sees, off the UI thread, and shows it with its
     * country as "IP: address (country)".
     */
    private void refreshIp() {
        Thread t = new Thread("ipcheck") {
            public void run() {
                String text;
                try {
                    URLConnection connection = new URL(Drarania.getConfigurationManager().getIpUrl()).openConnection();
                    // Ten seconds each for connect and read; URLConnection's default of 0 would
                    // wait without limit.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    // trim drops the line break the reply may end with.
                    String address = IOUtils.toString(in, "UTF-8").trim();
                    in.close();

                    // The trimmed reply is passed on as is; an address the database doesn't know
                    // comes back as null.
                    String country = geoipService.getCountryName(address);
                    if (country == null) {
                        country = Drarania.getResources().getLanguage().getStringsText("frame.ip.unknown");
                    }
                    text = address + " (" + country + ")";
                } catch (IOException e) {
                    Drarania.getLogger().println("Could not obtain the current IP address: " + e.getMessage());
                    text = Drarania.getResources().getLanguage().getStringsText("frame.ip.unknown");
                }

                final String line = Drarania.getResources().getLanguage().getStringsText("frame.ip") + ": " + text;
                display.asyncExec(new Runnable() {
                    public void run() {
                        // The window may have been disposed while the request ran.
                        if (!ipLabel.isDisposed()) {
                            ipLabel.setText(line);
                        }
                    }
                });
            }
        };
        // Daemon, so a lookup still in progress doesn't keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }
}
