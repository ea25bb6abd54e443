/*
 * Builds a fixed-layout window, centred on the primary monitor, that shows a localized
 * congratulation text and a Next button. The constructor builds the shell and registers it through
 * Drarania.setOnDisplayShell, and show() opens it. Any close request is vetoed until Next sets
 * shouldClose, after which the shell closes and Drarania.handleShowCommand takes over.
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
 * Drarania congratulation dialog screen
 */

public class SwtCongratsScreen extends Constant {


    private Shell sShell = null;
    private Label label = null;
    private Button buttonNext = null;
    /**
     * Read by the shell listener to allow or cancel a close; only the Next button sets it to true.
     */
    private boolean shouldClose;

    /**
     * This method initializes sShell
     */
    private void createSShell() {
        // The style has TITLE and MIN but no SWT.CLOSE, and the close listener below vetoes closes
        // anyway.
        sShell = new Shell(SWT.TITLE | SWT.MIN);
        sShell.setText("drarania");
        sShell.setSize(new Point(509, 336));
        sShell.setImage(Drarania.getResources()
                .getImageResource(IMG_MAIN));
        Monitor primary = sShell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = sShell.getBounds();

        // Centres the shell: on a monitor at x 0 with width 1920, a 509-wide shell gets x = 0 +
        // (1920 - 509) / 2 = 705 by integer division.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        sShell.setLocation(x, y);

        sShell.setLayout(null);
        // the window may only be closed through the Next button
        sShell.addShellListener(new org.eclipse.swt.events.ShellAdapter() {
            public void shellClosed(org.eclipse.swt.events.ShellEvent e) {
                if (!SwtCongratsScreen.this.shouldClose) {
                    e.doit = false;
                }
            }
        });
        label = new Label(sShell, SWT.WRAP);
        label.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.congrats.text")
        );
        label.setBounds(new Rectangle(17, 31, 462, 212));
        buttonNext = new Button(sShell, SWT.NONE);
        buttonNext.setBounds(new Rectangle(349, 255, 121, 31));
        buttonNext.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.button.next"));
        buttonNext.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // The flag must be set before close(), otherwise the shellClosed listener would
                // set doit to false and cancel this close too.
                SwtCongratsScreen.this.shouldClose = true;
                SwtCongratsScreen.this.sShell.close();
                Drarania.handleShowCommand();
            }
        });

    }

    /**
     * Constructor
     */
    public SwtCongratsScreen() {
        this.createSShell();
        shouldClose = false;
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
