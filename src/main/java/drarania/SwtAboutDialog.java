package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Drarania about dialog: banner, program name and version, and a button that closes it.
 * The constructor builds and opens the dialog; callers only keep the shell.
 */

public class SwtAboutDialog extends Constant {

    private Shell sShell = null;

    /**
     * This method returns the contained shell used for this class.
     *
     * @return Returns the contained Shell
     */
    public Shell getContainedShell() {
        return sShell;
    }

    /**
     * This method initializes sShell
     */
    private void createSShell(Shell parent) {
        // Application modal: the other windows of the application take no input until this dialog
        // closes.
        sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        sShell.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.about.title"));
        sShell.setImage(Drarania.getResources().getImageResource(IMG_MAIN));
        GridLayout layout = new GridLayout();
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.verticalSpacing = 10;
        sShell.setLayout(layout);

        Label banner = new Label(sShell, SWT.BORDER);
        banner.setImage(Drarania.getResources().getImageResource("drarania"));

        Label name = new Label(sShell, SWT.NONE);
        name.setText("Drarania");
        name.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        // getVersion so a --fake-version override is what the user sees
        Label version = new Label(sShell, SWT.NONE);
        version.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.about.version") + " " + Drarania.getVersion());
        version.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        Button buttonClose = new Button(sShell, SWT.NONE);
        buttonClose.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.about.close"));
        buttonClose.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        buttonClose.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // close disposes the shell, so getContainedShell afterwards returns a disposed
                // shell.
                sShell.close();
            }
        });
        // Enter anywhere in the dialog presses Close.
        sShell.setDefaultButton(buttonClose);

        // pack before reading the bounds, so the centering below uses the final size.
        sShell.pack();
        Monitor primary = sShell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = sShell.getBounds();

        // Centered on the primary monitor whatever monitor the parent is on; a 400 pixel wide
        // dialog on a 1920 wide monitor at x 0 gets x = 760.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        sShell.setLocation(x, y);
    }

    /**
     * Constructor: builds and opens the dialog.
     *
     * @param parent shell the dialog belongs to
     */
    public SwtAboutDialog(Shell parent) {
        // The shell must exist before it is registered and opened, so createSShell comes first.
        this.createSShell(parent);
        Drarania.setOnDisplayShell(sShell);
        sShell.open();
    }
}
