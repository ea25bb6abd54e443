/*
 * Builds a fixed-layout modal window, centred on the primary monitor, with a banner image, a
 * localized welcome text and three buttons. The constructor builds the shell and registers it
 * through Drarania.setOnDisplayShell, and show() opens it. Quit tears down the main frame and tray
 * icon and then ends the process. Log in closes the window and calls Drarania.handleShowCommand.
 * The free-account button closes the window and opens a SwtRegisterForm.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Drarania welcome dialog screen offering to quit, log in or get a free account
 */

public class SwtWelcomeScreen extends Constant {


    private Shell sShell = null;

    private Label label = null;
    private Button buttonQuit = null;
    private Button buttonLogin = null;
    private Button buttonGetFreeAccount = null;
    private Label banner = null;


    /**
     * This method initializes sShell
     */
    private void createSShell() {
        // DIALOG_TRIM includes the close box and no close listener is added, so the window can
        // also be dismissed from the title bar without any button action running.
        sShell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        sShell.setText("drarania");
        sShell.setLayout(null);
        sShell.setSize(new Point(526, 307));
        sShell.setImage(Drarania.getResources()
                .getImageResource(IMG_MAIN));
        Monitor primary = sShell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = sShell.getBounds();

        // Centring example: on a monitor at x 0 with width 1920, a 526-wide shell gets x = (1920 -
        // 526) / 2 = 697.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        sShell.setLocation(x, y);

        // The banner height comes from the "drarania" image itself, so the fixed layout below
        // assumes an image of roughly that height.
        banner = new Label(sShell, SWT.BORDER);
        banner.setBounds(new Rectangle(16, 15, 483, Drarania.getResources()
                        .getImageResource("drarania").getBounds().height));
        banner.setImage(Drarania.getResources().getImageResource("drarania"));

        label = new Label(sShell, SWT.WRAP);
        label.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.welcome.text")
        );
        label.setBounds(new org.eclipse.swt.graphics.
                Rectangle(44, 164, 425, 47));

        // Positions here are absolute pixel bounds because the shell has a null layout, so moving
        // or resizing a control means editing these rectangles.
        buttonQuit = new Button(sShell, SWT.NONE);
        buttonQuit.setBounds(new Rectangle(17, 232, 90, 28));
        buttonQuit.setText(Drarania.getResources().getLanguage()
                .getTrayMenuText("quit"));
        buttonQuit.addSelectionListener(
                new org.eclipse.swt.events.SelectionAdapter() {
                    public void widgetSelected(
                            org.eclipse.swt.events.SelectionEvent e) {
                        // If the main frame exists, exitFrame(true) decides the quit: false
                        // abandons it and leaves the welcome window open, otherwise the frame's
                        // shell is disposed before exit.
                        if (Drarania.isSwtFrameInitialized()) {
                            SwtFrame swtFrame = Drarania.getSwtFrame();
                            if (!swtFrame.exitFrame(true)) {
                                return;
                            }
                            swtFrame.swtFrameShell.dispose();
                        }
                        // The tray item is disposed only if one exists, before the process ends.
                        if (Drarania.getTrayItem() != null) Drarania.getTrayItem().dispose();
                        // Ends the JVM with status 0 whatever shells are still open.
                        System.exit(0);

                    }
                });

        buttonLogin = new Button(sShell, SWT.NONE);
        buttonLogin.setBounds(new org.eclipse.swt.graphics.Rectangle(180, 235, 93, 28));
        buttonLogin.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.welcome.login"));
        buttonLogin
                .addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
                    public void widgetSelected(
                            org.eclipse.swt.events.SelectionEvent e) {

                        // The welcome window closes before control passes to
                        // Drarania.handleShowCommand.
                        sShell.close();
                        Drarania.handleShowCommand();
                    }
                });

        buttonGetFreeAccount = new Button(sShell, SWT.NONE);
        buttonGetFreeAccount.setBounds(new org.eclipse.swt.graphics.Rectangle(290, 235, 206, 28));
        buttonGetFreeAccount.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.welcome.getaccount"));
        buttonGetFreeAccount
                .addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
                    public void widgetSelected(
                            org.eclipse.swt.events.SelectionEvent e) {
                        sShell.close();
                        // The registration form is created and shown only after this window has
                        // closed.
                        SwtRegisterForm registerForm = new SwtRegisterForm();
                        registerForm.show();
                    }
                });

    }

    /**
     * Constructor
     */
    public SwtWelcomeScreen() {
        this.createSShell();
        Drarania.setOnDisplayShell(sShell);
    }

    /**
     * Show screen
     */
    public void show() {
        if (sShell != null) {
            sShell.open();
        }
    }


}
