package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import drarania.config.ConfigurationManager;

/**
 * Drarania account form: asks for an account name and a password, stores them as the account
 * and moves on to the congratulation screen
 */

public class SwtRegisterForm extends Constant {

    private Shell sShell = null;
    private Text textUname = null;
    private Text textPwd = null;
    private Button buttonOk = null;

    /**
     * This method initializes sShell
     */
    private void createSShell() {
        // A top-level shell with no parent; application modal, so other windows take no input
        // while it is open.
        sShell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        sShell.setText("drarania");
        sShell.setImage(Drarania.getResources()
                .getImageResource(IMG_MAIN));
        GridLayout layout = new GridLayout();
        // Two columns: each label shares a row with its field, while the intro text and the OK
        // button span both.
        layout.numColumns = 2;
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.verticalSpacing = 10;
        sShell.setLayout(layout);

        Label label = new Label(sShell, SWT.WRAP);
        label.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.register.text"));
        GridData gd = new GridData();
        // The width hint makes the wrapping text break into lines instead of widening the form.
        gd.widthHint = 400;
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        Label labelUname = new Label(sShell, SWT.NONE);
        labelUname.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.register.username"));
        textUname = new Text(sShell, SWT.BORDER);
        textUname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label labelPwd = new Label(sShell, SWT.NONE);
        labelPwd.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.register.password"));
        textPwd = new Text(sShell, SWT.BORDER | SWT.PASSWORD);
        textPwd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        buttonOk = new Button(sShell, SWT.NONE);
        buttonOk.setText(Drarania.getResources().getLanguage()
                .getStringsText("dialog.register.ok"));
        gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        gd.horizontalSpan = 2;
        buttonOk.setLayoutData(gd);
        buttonOk.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // With either field empty the form warns and stays open.
                if (textUname.getText().isEmpty() || textPwd.getText().isEmpty()) {
                    MessageBox messageBox = new MessageBox(sShell, SWT.ICON_WARNING | SWT.OK);
                    messageBox.setText("Warning");
                    messageBox.setMessage(Drarania.getResources().getLanguage()
                            .getStringsText("dialog.register.empty"));
                    messageBox.open();
                    return;
                }

                ConfigurationManager confMgr = Drarania.getConfigurationManager();
                // Both values are set before a single storeConfiguration writes them.
                confMgr.setConfUname(textUname.getText());
                confMgr.setConfPwd(textPwd.getText());
                confMgr.storeConfiguration();

                // Closed before the next screen opens; both are application modal.
                sShell.close();
                new SwtCongratsScreen().show();
            }
        });
        // Enter in either field presses OK.
        sShell.setDefaultButton(buttonOk);

        // pack before reading the bounds, so the centering below uses the final size.
        sShell.pack();
        Monitor primary = sShell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = sShell.getBounds();

        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        sShell.setLocation(x, y);
    }

    /**
     * Constructor
     */
    public SwtRegisterForm() {
        // Builds and registers the form without opening it; show opens it.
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
