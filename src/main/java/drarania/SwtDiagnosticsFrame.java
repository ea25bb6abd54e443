/*
 * Shows a modal "please wait" shell, builds a diagnostic bundle on a background thread into the
 * desktop directory, then replaces the progress shell with a result dialog on the UI thread. Every
 * constructor calls setup(), which creates and registers the progress shell, and show() opens it
 * and starts the worker thread. When the worker finishes it calls bundleBuilt(), which posts the
 * building and opening of the result dialog to the display thread. The flags isOnStartup,
 * isUserRequested and bundleBuilt are all set before that dialog is built and decide its texts and
 * controls. Closing the dialog runs done(), which deletes the crash dump, launches the main shell
 * when shown on startup, and disposes the dialog.
 */
package drarania;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import drarania.diagnostics.DiagnosticBundler;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.ProcessUtility;
import drarania.util.lang.Language;

/**
 * UI component that builds a diagnostic bundle and shows its location
 *
 */

public class SwtDiagnosticsFrame extends Constant {
    private static final Logger log = Logger.getDefaultLogger();

    private Shell sShell = null;
    private Button checkBox = null;
    private Button button = null;

    /**
     * Selects the dialog variant: isOnStartup adds the "don't show again" checkbox and relaunches
     * the main shell in done(); isUserRequested picks the thank-you header and drops the apology.
     */
    private boolean isOnStartup = false;
    private boolean isUserRequested = false;
    /**
     * Set to true by the worker thread only when makeBundle returns without an IOException; read
     * when the result dialog is built.
     */
    private boolean bundleBuilt = false;

    /**
     * Stays null until makeBundle succeeds, and it is read only in the bundleBuilt branch of the
     * result dialog.
     */
    private File diagnosticFile;


    /**
     * Lays out the result dialog on a two-column grid, where full-width rows span both columns
     * with a width hint of 550 so wrapped labels break at that width.
     */
    private void createDiagnosticOutputShell() {
        int width = 550;
        Composite cmp;

        sShell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        sShell.setText("Drarania");
        sShell.setImage(Drarania.getResources().getImageResource(IMG_MAIN));
        GridLayout layout = new GridLayout();
        sShell.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing  = 20;
        layout.marginBottom     = 10;
        layout.marginTop        = 10;
        layout.marginLeft       = 5;
        layout.marginRight      = 5;

        Language lang = Drarania.getResources().getLanguage();

        Label header = new Label(sShell, SWT.WRAP);
        // A user-requested run gets the thank-you header, and every other run gets the generic
        // heading.
        if (!isUserRequested) {
            header.setText(lang.getStringsText(
                    "dialog.diagnostic.heading"));
        } else {
            header.setText(lang.getStringsText(
                    "dialog.diagnostic.thankyou"));
        }

        // The Font created here is disposed with the header.
        final Font headerFont = new Font(sShell.getDisplay(), "Arial", 12, SWT.BOLD);
        header.setFont(headerFont);
        header.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                headerFont.dispose();
            }
        });
        GridData gd = new GridData();
        gd.widthHint = width;
        gd.horizontalSpan = 2;
        header.setLayoutData(gd);

        // On success the dialog shows the bundle's absolute path next to a Show File button; on
        // failure it shows only the bundle-failed text.
        if (bundleBuilt) {
            Label bundleInfo = new Label(sShell, SWT.WRAP);
            bundleInfo.setText(lang.getStringsText("dialog.diagnostic.text"));
            gd = new GridData();
            gd.widthHint = width;
            gd.horizontalSpan = 2;
            bundleInfo.setLayoutData(gd);

            cmp = new Composite(sShell, SWT.NULL);
            GridLayout cLayout = new GridLayout();
            cLayout.numColumns = 2;
            cmp.setLayout(cLayout);
            gd = new GridData();
            gd.horizontalAlignment = SWT.CENTER;
            gd.horizontalSpan = 2;
            cmp.setLayoutData(gd);

            Label diagnosticLocation = new Label(cmp, SWT.WRAP);
            diagnosticLocation.setText(diagnosticFile.getAbsolutePath());
            gd = new GridData();
            gd.verticalAlignment = SWT.CENTER;
            diagnosticLocation.setLayoutData(gd);

            Button showFile = new Button(cmp,SWT.NONE );
            showFile.setText("Show File");
            gd = new GridData();
            gd.verticalAlignment = SWT.CENTER;
            showFile.setLayoutData(gd);

            showFile.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    showFile(diagnosticFile);
                }
            });

        } else {
            Label bundleInfo = new Label(sShell, SWT.WRAP);
            bundleInfo.setText(lang.getStringsText(
                    "dialog.diagnostic.bundlefailed"));
            gd = new GridData();
            gd.widthHint = width;
            gd.horizontalSpan = 2;
            bundleInfo.setLayoutData(gd);
        }

        // The apology line is added only when the user did not ask for the diagnostics.
        if (!isUserRequested) {
            Label apology = new Label(sShell, SWT.WRAP);
            apology.setText(lang.getStringsText("dialog.diagnostic.apologies"));
            gd = new GridData();
            gd.horizontalSpan = 2;
            apology.setLayoutData(gd);
        }

        Label separator = new Label(sShell, SWT.SEPARATOR
                | SWT.HORIZONTAL | SWT.SHADOW_IN);
        gd = new GridData();
        gd.widthHint = width;
        gd.horizontalSpan = 2;
        separator.setLayoutData(gd);

        // The checkbox sits in the same last row as the dismiss button, which is why the button
        // spans both columns only when there is no checkbox.
        if (isOnStartup) {
            checkBox = new Button(sShell, SWT.CHECK);
            checkBox.setText(Drarania.getResources().getLanguage()
                    .getStringsText("dialog.diagnostic.dontshowagain"));
            checkBox.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Only checking the box writes the setting and stores the configuration right
                    // away; unchecking it afterwards writes nothing.
                    if (checkBox.getSelection()) {
                        // dont show diagnostic
                        Drarania.getConfigurationManager()
                                .setShowDiagnosticDump(false);
                        Drarania.getConfigurationManager().storeConfiguration();
                    }
                }
            });
        }

        button = new Button(sShell, SWT.NONE);
        button.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.diagnostic.dismiss"));
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        if (!isOnStartup) {
            gd.horizontalSpan = 2;
        }
        button.setLayoutData(gd);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // close() fires shellClosed, so the dismiss button goes through done() in the same
                // way as closing from the title bar.
                sShell.close();
            }
        });

        sShell.addShellListener(new ShellListener() {

            public void shellActivated(ShellEvent e) {
            }

            public void shellClosed(ShellEvent e) {
                // Runs for every close of the result dialog, whichever way it is triggered.
                done();
            }

            public void shellDeactivated(ShellEvent e) {
            }

            public void shellDeiconified(ShellEvent e) {

            }

            public void shellIconified(ShellEvent e) {
            }
        });

        // pack() sizes the shell from the width hints and contents instead of from a fixed size.
        sShell.pack();
    }

    /**
     * Builds a separate, always-on-top modal shell with a fixed English message; the local sShell
     * shadows the field, and setup() stores the result in bundling.
     */
    private Shell createDiagnosticInProgressShell() {
        Shell sShell = new Shell(SWT.DIALOG_TRIM | SWT.ON_TOP | SWT.APPLICATION_MODAL);
        sShell.setText("Drarania");
        sShell.setImage(Drarania.getResources().getImageResource(IMG_MAIN));
        GridLayout layout = new GridLayout();
        sShell.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing  = 20;
        layout.marginBottom     = 10;
        layout.marginTop        = 10;
        layout.marginLeft       = 5;
        layout.marginRight      = 5;

        Label header = new Label(sShell, SWT.WRAP);
        header.setText("Generating diagnostic bundle, please wait...");

        sShell.pack();
        return sShell;
    }


    /**
     * Cleanup called when diagnostic window is closed
     */
    public void done() {
        // The dump name is resolved against the Drarania home directory, and the file is deleted
        // only if it exists.
        File dump = new File(Drarania.getDraraniaHome(), CRASH_STACKTRACE);

        log.println("Dump file:" + dump.getAbsolutePath());

        if (dump.exists()) {
            log.println("Deleting dump:" + dump.getAbsolutePath());
            dump.delete();
        }

        // When the dialog appeared on startup, the main shell is launched only after the dialog
        // closes.
        if (isOnStartup) {
            Drarania.launchShell();
        }

        sShell.dispose();
    }

    /**
     * Constructor
     */
    public SwtDiagnosticsFrame() {
        // The no-argument form behaves as a startup run; isUserRequested keeps its default of
        // false.
        isOnStartup = true;
        setup();
    }

    /**
     * Constructor
     *
     * @param isOnStartup when set to true sets diagnostics window to
     *                    appear on startup
     */
    public SwtDiagnosticsFrame(boolean isOnStartup) {
        this.isOnStartup = isOnStartup;
        isUserRequested = false;
        setup();
    }

    /**
     * Constructor
     *
     * @param isOnStartup     when set to true sets diagnostics window
     *                        to appear on startup
     * @param isUserRequested true when the diagnostics were requested by the user
     */
    public SwtDiagnosticsFrame(boolean isOnStartup, boolean isUserRequested) {
        this.isOnStartup = isOnStartup;
        this.isUserRequested = isUserRequested;
        setup();
    }

    /**
     * The progress shell, created by setup() and closed by bundleBuilt() unless it is already
     * disposed.
     */
    Shell bundling = null;


    /**
     * Called from the bundling thread; all widget work is handed to the UI thread through
     * asyncExec, since SWT widgets may only be touched on the display thread. The user may have
     * closed the progress shell already.
     */
    private void bundleBuilt(){
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {

                // The result dialog is built before the progress shell goes away, and then it
                // replaces the progress shell as the registered on-display shell.
                createDiagnosticOutputShell();
                if(!bundling.isDisposed()){
                    bundling.close();
                    bundling.dispose();
                }
                Drarania.setOnDisplayShell(sShell);
                sShell.open();

            }
        });
    }

    /**
     * Common constructor
     */
    private void setup() {
        // Resets the flag so that it becomes true only after the worker succeeds.
        bundleBuilt = false;
        bundling = createDiagnosticInProgressShell();
        Drarania.setOnDisplayShell(bundling);
    }

    /**
     * Show progress dialog and build the diagnostic bundle in background
     */
    public void show() {
        // The progress shell opens on the calling thread, which must be the display thread, and
        // the bundle is then built on a new thread so the UI stays responsive.
        bundling.open();
        Thread t = new Thread(new Runnable(){
            public void run() {
                log.println("Creating diagnostic bundle");
                DiagnosticBundler db = new DiagnosticBundler();
                try {
                    diagnosticFile = db.makeBundle(
                            new File(Environment.getDesktopDir()));
                    bundleBuilt=true;
                } catch (FileNotFoundException e) {
                    log.println("Could not create diagnostic bundle", e);
                } catch (IOException e) {
                    log.println("Could not create diagnostic bundle", e);
                }
                bundleBuilt();
            }
        });
        t.start();

    }

    /**
     * Builds a platform command that reveals the file in the system file browser. Windows gets
     * explorer /select with the path in quotes, and macOS gets open -R. On any other platform the
     * command stays null and nothing runs.
     */
    private static void showFile(File fName){
        String command = null;
        log.println("Show file: " + fName.getAbsolutePath());
        switch(Environment.getEnv()){
            case Constant.WINDOWS:{
                // explorer /select,"file"
                command= "explorer /select,\"" + fName.getAbsolutePath() + "\"";
                break;
            }
            case Constant.MACOS:{
                command= "open -R " + fName.getAbsolutePath() + "";
                break;
            }
            default:
                break;
        }
        if(command!=null){
            try {
                // Starts the command without waiting for it; an IOException from launching it is
                // only logged.
                ProcessUtility.redirectOutputAsync(command, null);
            } catch (IOException e) {
                log.println("Could not show file.", e);
            }
        }
    }

}
