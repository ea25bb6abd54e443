/*
 * Builds and runs a four-tab settings window (general, updates, proxy, support) whose widgets are
 * mostly placed with absolute bounds. The constructor copies current values from the configuration
 * manager into boolean fields, then createSShell builds the shell, the tab folder with every
 * panel, and the OK, Cancel and Apply buttons. Widget listeners update those fields or react to
 * radio choices, and enable Apply. OK and Apply run the same proxy checks and then
 * setConfiguration, which writes fields and widget states back and stores the configuration.
 * Callers construct the dialog and then call show to open it.
 */
package drarania.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import drarania.Constant;
import drarania.Drarania;
import drarania.SwtDiagnosticsFrame;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.util.Logger;
import drarania.util.lang.Language;

public class SwtPrefsDialog extends Constant
{	
	private static final Logger logger = Logger.getDefaultLogger();
	
	private Shell sShell = null;
	private TabFolder folder = null;
	
	// Main composites
	private Composite compositeGeneral = null;
	private Composite compositeUpdates = null;
	private Composite compositeProxy = null;
	
	// Buttons
	private Button okButton = null;
	private Button cancelButton = null;
	private Button applyButton = null;
	
	// General panel
	private Group generalGroup = null;
	private Button hideOnStartCheckBox = null;
	private Button showTrayNotificationsCheckBox = null;
	private Button warnOnExitCheckBox = null;
	private Button launchOnStartCheckBox = null;
	private Button connectOnLaunchCheckBox = null;
	private Label languageLabel = null;
	private Combo chooseUICombo = null;
	
	// Updates panel
	private Group updatesGroup = null;
	private Button autoUpdatesRadio = null;
	private Button alertUpdatesRadio = null;
	private Button disableUpdatesRadio = null;
	
	// General variables
	private boolean hideMainWindow = false;
	private boolean warnOnExit = true;
	private boolean showNotifications = true;
	private boolean connectOnLaunch = true;
	private boolean launchOnStart = true;
	/**
	 * Last launch-on-start value known to be in effect, used to roll the field and checkbox back
	 * when applying the new value throws.
	 */
	private boolean oldLaunchOnStart = true;
	
	// Proxy panel
	private Group proxyGroup = null;
	private Button proxyNoneRadio = null;
	private Button proxyAutoDetectRadio = null;
	private Button proxyCustomRadio = null;
	private Label proxyAddressLabel = null;
	private Text proxyServerAddressText = null;
	private Label proxyPortLabel = null;
	private Text proxyServerPortText = null;
	private Button proxyAuthCheckBox = null;
	private Label proxyUserLabel = null;
	private Text proxyUserText = null;
	private Label proxyPasswordLabel = null;
	private Text proxyServerPassword = null;
	
	// Support panel
	private Composite compositeSupport;
	private Button generateBundleButton;
	/**
	 * useTCP and disableDHCP are read in the constructor and written back by setConfiguration; no
	 * widget in this dialog changes them.
	 */
	private boolean useTCP = true;
	private boolean disableDHCP = true;
	/**
	 * Replaced with the configured value in createGeneralGroup, whether or not the configuration
	 * manager was initialized.
	 */
	private boolean openBrowserOnConnect = true;
	
	/**
	 * This method returns the contained shell used for this class.
	 * 
	 * @return Returns the contained Shell
	 */
	public Shell getContainedShell()
	{
		return this.sShell;
	}
	
	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		// Close-only trim and a fixed size; the null layout means every child must be given
		// explicit bounds, as below.
		sShell = new Shell(SWT.CLOSE);
		sShell.setSize(new Point(474, 430));
		sShell.setImage(Drarania.getResources().getImageResource("main16x16"));
		sShell.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings"));
		sShell.setLayout(null);
		// The folder and all panels are built before the buttons, so applyButton is still null
		// while the proxy panel fills its text fields.
		createFolder();
		okButton = new Button(sShell, SWT.NONE);
		okButton.setBounds(new Rectangle(100, 360, 114, 30));
		okButton.setText("OK");
		okButton.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// The address and port are checked only in custom mode, but the credential
						// check runs whenever the auth box is ticked, even if another proxy radio
						// is selected.
						if (proxyCustomRadio.getSelection() && !validateProxyAddress())
						{
							MessageBox messageBox = new MessageBox(sShell, SWT.ICON_WARNING | SWT.OK);
							messageBox.setText("Warning");
							messageBox.setMessage(Drarania.getResources().getLanguage().
									getStringsText("msg.invalidproxy"));
							messageBox.open();
							return;
						}
						else if (proxyAuthCheckBox.getSelection() && (proxyUserText.getText().isEmpty() || proxyServerPassword.getText().isEmpty()))
						{
							MessageBox messageBox = new MessageBox(sShell, SWT.ICON_WARNING | SWT.OK);
							messageBox.setText("Warning");
							messageBox.setMessage(Drarania.getResources().getLanguage().
									getStringsText("msg.missingproxycreds"));
							messageBox.open();
							return;
						}
						// Saving comes before dispose because setConfiguration still reads the
						// widgets.
						setConfiguration();
						sShell.dispose();
					}
				});
		
		// Cancel only disposes the shell; the changed fields live in this instance, so nothing
		// reaches the configuration.
		cancelButton = new Button(sShell, SWT.NONE);
		cancelButton.setBounds(new Rectangle(222, 360, 114, 30));
		cancelButton.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						sShell.dispose();
					}
				});
		
		applyButton = new Button(sShell, SWT.NONE);
		applyButton.setBounds(new Rectangle(342, 360, 114, 30));
		applyButton.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.apply"));
		// Apply starts disabled; any edit listener enables it, and a successful apply disables it
		// again.
		applyButton.setEnabled(false);
		applyButton.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// Same checks as OK, but on success the window stays open.
						if (proxyCustomRadio.getSelection() && !validateProxyAddress())
						{
							MessageBox messageBox = new MessageBox(sShell, SWT.ICON_WARNING | SWT.OK);
							messageBox.setText("Warning");
							messageBox.setMessage(Drarania.getResources().getLanguage().
									getStringsText("msg.invalidproxy"));
							messageBox.open();
							return;
						}
						else if (proxyAuthCheckBox.getSelection() && (proxyUserText.getText().isEmpty() || proxyServerPassword.getText().isEmpty()))
						{
							MessageBox messageBox = new MessageBox(sShell, SWT.ICON_WARNING | SWT.OK);
							messageBox.setText("Warning");
							messageBox.setMessage(Drarania.getResources().getLanguage().
									getStringsText("msg.missingproxycreds"));
							messageBox.open();
							return;
						}
						setConfiguration();
						applyButton.setEnabled(false);
					}
				});
	}
	
	/**
	 * This method initializes folder	
	 * 
	 */
	private void createFolder() {
		folder = new TabFolder(sShell, SWT.NONE);
		
		createCompositeGeneral();
		createCompositeUpdates();
		createCompositeSupport();
		// The proxy composite is built last. Its initial state code reads the proxy radios, the
		// text fields and proxyAuthCheckBox, and all of them are created inside createCompositeProxy.
		createCompositeProxy();
		
		// The folder ends at y 354 and the buttons sit at y 360, inside the 430-pixel-high shell.
		folder.setBounds(new Rectangle(5, 2, 455, 352));
		
		// Tabs are added in the order general, updates, proxy, support, which differs from the
		// build order above.
		TabItem generalTab = new TabItem(folder, SWT.NONE);
		generalTab.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.tab.general"));
		generalTab.setControl(compositeGeneral);
		
		TabItem updatesTab = new TabItem(folder, SWT.NONE);
		updatesTab.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.tab.updates"));
		updatesTab.setControl(compositeUpdates);
		
		TabItem proxyTab = new TabItem(folder, SWT.NONE);
		proxyTab.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.tab.proxy"));
		proxyTab.setControl(compositeProxy);
	
		TabItem supportTab = new TabItem(folder, SWT.NONE);
		supportTab.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.tab.support"));
		supportTab.setControl(compositeSupport);
	}

	/**
	 * This method initializes compositeGeneral	
	 * 
	 */
	private void createCompositeGeneral() {
		compositeGeneral = new Composite(folder, SWT.NONE);
		compositeGeneral.setLayout(null);
		// The group's height places the controls below it: with a height of 125, the label sits at
		// y 4 + 125 + 20 = 149 and the combo at 149 + 24 = 173.
		int generalGroupHeight = createGeneralGroup();
		
		// spacer
		int yPos = 4 + generalGroupHeight + 20;
		languageLabel = new Label(compositeGeneral, SWT.NONE);
		languageLabel.setBounds(new Rectangle(13, yPos, 424, 24));
		languageLabel.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.lang") + ":");
		
		yPos += 24;
		createCombo(yPos);
	}
	
	/**
	 * This method initializes compositeProxy	
	 * 
	 */
	private void createCompositeProxy()
	{
		compositeProxy = new Composite(folder, SWT.NONE);
		compositeProxy.setLayout(null);
		// createProxyGroup must run first, because the initial-state code at the end of this
		// method selects its radios.
		createProxyGroup();
		proxyAddressLabel = new Label(compositeProxy, SWT.NONE);
		proxyAddressLabel.setBounds(new Rectangle(20, 153, 122, 22));
		proxyAddressLabel.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.proxy.address"));
		proxyServerAddressText = new Text(compositeProxy, SWT.BORDER);
		proxyServerAddressText.setBounds(new Rectangle(147, 153, 144, 22));
		proxyServerAddressText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// setText in the initial-state code below fires this listener before applyButton
				// exists, so the null check lets construction finish.
				if (applyButton != null)
				{
					applyButton.setEnabled(true);
				}
			}
		});
		proxyPortLabel = new Label(compositeProxy, SWT.NONE);
		proxyPortLabel.setBounds(new Rectangle(312, 153, 45, 22));
		proxyPortLabel.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.proxy.port"));
		proxyServerPortText = new Text(compositeProxy, SWT.BORDER);
		proxyServerPortText.setBounds(new Rectangle(361, 153, 67, 22));
		// Checks every piece of text being inserted: any character other than a digit or '.'
		// cancels the whole insertion through e.doit. Example: pasting "80a" is rejected, "8080"
		// goes in. Deletions carry empty text and always pass.
		proxyServerPortText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				char [] chars = new char [string.length ()];
				string.getChars (0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!(('0' <= chars [i] && chars [i] <= '9') || chars [i] == '.')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		proxyServerPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (applyButton != null)
				{
					applyButton.setEnabled(true);
				}
			}
		});
		proxyAuthCheckBox = new Button(compositeProxy, SWT.CHECK);
		proxyAuthCheckBox.setBounds(new Rectangle(39, 182, 383, 22));
		proxyAuthCheckBox.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.proxy.auth"));
		// Ticking or unticking only switches whether the user and password fields can be edited;
		// their text is kept.
		proxyAuthCheckBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyButton.setEnabled(true);
				if (proxyAuthCheckBox.getSelection()) {
					proxyUserText.setEnabled(true);
					proxyServerPassword.setEnabled(true);
				} else {
					// The stored proxy credentials are removed only when the settings are saved.
					proxyUserText.setEnabled(false);
					proxyServerPassword.setEnabled(false);
				}
			}
		});
		proxyUserLabel = new Label(compositeProxy, SWT.NONE);
		proxyUserLabel.setBounds(new Rectangle(20, 207, 190, 22));
		proxyUserLabel.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.proxy.user"));
		proxyUserText = new Text(compositeProxy, SWT.BORDER);
		proxyUserText.setBounds(new Rectangle(20, 230, 380, 22));
		proxyUserText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (applyButton != null)
				{
					applyButton.setEnabled(true);
				}
			}
		});
		proxyPasswordLabel = new Label(compositeProxy, SWT.NONE);
		proxyPasswordLabel.setBounds(new Rectangle(20, 254, 190, 22));
		proxyPasswordLabel.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.proxy.password"));
		proxyServerPassword = new Text(compositeProxy, SWT.BORDER);
		proxyServerPassword.setBounds(new Rectangle(20, 278, 380, 22));
		proxyServerPassword.setEchoChar('*');
		proxyServerPassword.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (applyButton != null)
				{
					applyButton.setEnabled(true);
				}
			}
		});
		
		// Setup the initial state
		String mode = Drarania.getConfigurationManager().getProxyMode();
		// A null mode and "none" give the same state. Any other unknown string selects no radio
		// and leaves the fields enabled.
		if (mode == null) {
			proxyNoneRadio.setSelection(true);
			
			proxyAuthCheckBox.setEnabled(false);
			proxyServerAddressText.setEnabled(false);
			proxyServerPortText.setEnabled(false);
			proxyUserText.setEnabled(false);
			proxyServerPassword.setEnabled(false);
		} else {
			if (mode.equals("none")) {
				proxyNoneRadio.setSelection(true);
				
				proxyAuthCheckBox.setEnabled(false);
				proxyServerAddressText.setEnabled(false);
				proxyServerPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyServerPassword.setEnabled(false);
			}else if (mode.equals("auto")) {
				proxyAutoDetectRadio.setSelection(true);
				
				proxyAuthCheckBox.setEnabled(false);
				proxyServerAddressText.setEnabled(false);
				proxyServerPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyServerPassword.setEnabled(false);
			}else if (mode.equals("custom")) {
				// Custom mode fills the address and port from the configuration, so their modify
				// listeners fire while applyButton is still null.
				proxyCustomRadio.setSelection(true);
				
				proxyAuthCheckBox.setEnabled(true);
				proxyServerAddressText.setEnabled(true);
				proxyServerPortText.setEnabled(true);
				proxyServerAddressText.setText(Drarania.getConfigurationManager().getProxyAddress());
				proxyServerPortText.setText(Drarania.getConfigurationManager().getProxyPort());
				// getProxyAuth must return a non-null value in custom mode, since equals is called
				// on it directly.
				if (Drarania.getConfigurationManager().getProxyAuth().equals("file")) {
					proxyAuthCheckBox.setSelection(true);
					try {
						// If the credentials cannot be read, the error is logged and the box stays
						// ticked with empty fields, so OK will then ask for credentials.
						ProxyConfig cfg = ProxyConfig.getConfig();
						proxyUserText.setText(cfg.username);
						proxyServerPassword.setText(cfg.password);
					} catch (Exception e1) {
						logger.println("Could not retrieve proxy config: " + e1.getMessage());
					}
				}
			}
		}
	}

	/**
	 * This method initializes compositeUpdates	
	 * 
	 */
	private void createCompositeUpdates() {
		compositeUpdates = new Composite(folder, SWT.NONE);
		compositeUpdates.setLayout(null);
		createUpdatesGroup();
	}
	
	/**
	 * This method initializes compositeSupport
	 * 
	 */
	private void createCompositeSupport() {
		compositeSupport = new Composite(folder, SWT.NONE);
		// A width hint of 410 makes the wrapping labels break inside the tab instead of widening
		// the grid.
		int width = 410;
		
		GridLayout layout = new GridLayout();
		compositeSupport.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 20;

		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 5;
		layout.marginRight = 5;
		
		GridData gd = new GridData();
		gd.widthHint = width;
		Label l = new Label(compositeSupport, SWT.WRAP);
		l.setText("Having trouble with Drarania? Please contact us at support@helpdesk.example.");
		l.setLayoutData(gd);
		
		gd = new GridData();
		gd.widthHint = width;
		Label l2 = new Label(compositeSupport, SWT.WRAP);
		l2.setText("To better help us diagnose your problem, click the button below to generate a support bundle on your Desktop.");
		l2.setLayoutData(gd);
		
		// The button only opens a diagnostics frame; this dialog does not track what that frame
		// does.
		generateBundleButton = new Button(compositeSupport, SWT.NONE);
		generateBundleButton.setText("Generate Support Bundle");
		generateBundleButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SwtDiagnosticsFrame df = new SwtDiagnosticsFrame(false, true);
				df.show();
			}
 		});
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		generateBundleButton.setLayoutData(gd);
	}
	
	/**
	 * This method initializes generalGroup	
	 * 
	 */
	private int createGeneralGroup() {
		// figure out how many components are in the group
		int componentHeight = 20; // ? use font height
		// With five stacked 20-pixel checkboxes, the height is 25 + 40 + 20 + 20 + 20 = 125. The
		// rows start at y 10, so the last one ends at y 110, leaving a margin at the bottom.
		int groupHeight = 25; // constraint
		groupHeight += componentHeight * 2; //connectOnLaunchCheckBox, open browser checkbox
		groupHeight += componentHeight; //showTrayNotificationsCheckBox
		groupHeight += componentHeight; //warnOnExitCheckBox
		groupHeight += componentHeight; //launchOnStartCheckBox
		
		generalGroup = new Group(compositeGeneral, SWT.NONE);
		generalGroup.setBounds(new Rectangle(5, 4, 420, groupHeight));
		
		int yPos = 10;
		
		showTrayNotificationsCheckBox = new Button(generalGroup, SWT.CHECK);
		showTrayNotificationsCheckBox.setBounds(new Rectangle(18, yPos, 400,
				componentHeight));
		showTrayNotificationsCheckBox.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.traynotify"));
		showTrayNotificationsCheckBox.setSelection(showNotifications);
		showTrayNotificationsCheckBox.addListener(SWT.Selection,
				new Listener()
					{
						public void handleEvent(Event e)
						{
							// Flipping the field instead of reading the widget stays in step only
							// because the field set the initial selection just above.
							showNotifications = !showNotifications;
							applyButton.setEnabled(true);
						}
					});
		yPos += componentHeight;
		
		warnOnExitCheckBox = new Button(generalGroup, SWT.CHECK);
		warnOnExitCheckBox.setBounds(new Rectangle(18, yPos, 400, componentHeight));
		warnOnExitCheckBox.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.exitwarn"));
		warnOnExitCheckBox.setSelection(warnOnExit);
		warnOnExitCheckBox.addListener(SWT.Selection,
				new Listener()
					{
						public void handleEvent(Event e)
						{
							warnOnExit = !warnOnExit;
							applyButton.setEnabled(true);
						}
					});
		yPos += componentHeight;
		
		launchOnStartCheckBox = new Button(generalGroup, SWT.CHECK);
		launchOnStartCheckBox.setBounds(new Rectangle(18, yPos, 400, 
				componentHeight));
		launchOnStartCheckBox.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.launchonstart"));
		launchOnStartCheckBox.setSelection(launchOnStart);

		// When auto-launch is unavailable, the box is disabled and gets no listener, so
		// launchOnStart keeps its loaded value and is still passed to setLaunchOnStart on save.
		if (ConfigurationManager.getInstance().isAutoLaunchAvailable()) {
			launchOnStartCheckBox.addListener(SWT.Selection,
				new Listener()
					{
						public void handleEvent(Event e)
						{
							launchOnStart = !launchOnStart;
							applyButton.setEnabled(true);
						}
					});
		} else { 
			launchOnStartCheckBox.setEnabled(false);
		}
		yPos += componentHeight;
		
		connectOnLaunchCheckBox = new Button(generalGroup, SWT.CHECK);
		connectOnLaunchCheckBox.setBounds(new Rectangle(18, yPos, 400, 
				componentHeight));
		connectOnLaunchCheckBox.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.connectonlaunch"));
		connectOnLaunchCheckBox.setSelection(connectOnLaunch);
		connectOnLaunchCheckBox.addListener(SWT.Selection,
				new Listener()
					{
						public void handleEvent(Event e)
						{
							connectOnLaunch = !connectOnLaunch;
							applyButton.setEnabled(true);
						}
					});
		yPos += componentHeight;
		
		// Declared final so the listener can read the box's own selection, instead of flipping the
		// field as the other boxes do.
		final Button openBrowserOnConnectCheckBox = new Button(generalGroup, SWT.CHECK);
		openBrowserOnConnectCheckBox.setBounds(new Rectangle(18, yPos, 400, componentHeight));
		openBrowserOnConnectCheckBox.setText("Open browser on connect");
		// The box and the openBrowserOnConnect field both start from the configuration, so saving
		// without a click keeps what the box shows.
		openBrowserOnConnect = Drarania.getConfigurationManager().getOpenBrowserOnConnect();
		openBrowserOnConnectCheckBox.setSelection(openBrowserOnConnect);
		openBrowserOnConnectCheckBox.addListener(SWT.Selection,
				new Listener()
					{
						public void handleEvent(Event e)
						{
							openBrowserOnConnect = openBrowserOnConnectCheckBox.getSelection();
							applyButton.setEnabled(true);
						}
					});
		return groupHeight;
	}

	/**
	 * This method initializes chooseUICombo	
	 * 
	 */
	private void createCombo(int yPos) {
		chooseUICombo = new Combo(compositeGeneral, SWT.READ_ONLY);
		chooseUICombo.setBounds(new Rectangle(14, yPos, 413, 28));
		// Lists every language by native name and preselects the one whose name matches the
		// current language. Index 0 is used when none match, and the last match wins if names
		// repeat.
		Object lng[] = Drarania.getResources().getLanguages();
		int idx = 0;
		for (int i=0;i<lng.length;i++) {
			Language l = (Language)lng[i];
			if (l.getNativeName().equals(
					Drarania.getResources().getLanguage().getNativeName()))
			{ idx = i; }
			chooseUICombo.add(l.getNativeName());
		}
		chooseUICombo.select(idx);
		chooseUICombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyButton.setEnabled(true);
			}
		});
	}

	/**
	 * This method initializes updatesGroup	
	 * 
	 */
	private void createUpdatesGroup() {
		updatesGroup = new Group(compositeUpdates, SWT.NONE);
		updatesGroup.setBounds(new Rectangle(5, 5, 420, 194));
		
		// One listener is shared by the three radios; it only enables Apply, and the chosen mode
		// is read from the radios when saving.
		Listener l = new Listener()
		{
			public void handleEvent(Event event)
			{
				applyButton.setEnabled(true);
			}
		};

		autoUpdatesRadio = new Button(updatesGroup, SWT.RADIO | SWT.WRAP);
		autoUpdatesRadio.setBounds(new Rectangle(25, 25, 392, 50));
		autoUpdatesRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.updates.opt.auto"));
		autoUpdatesRadio.addListener(SWT.Selection, l);
		
		alertUpdatesRadio = new Button(updatesGroup, SWT.RADIO);
		alertUpdatesRadio.setBounds(new Rectangle(25, 77, 392, 50));
		alertUpdatesRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.updates.opt.ask"));
		alertUpdatesRadio.addListener(SWT.Selection, l);
		
		disableUpdatesRadio = new Button(updatesGroup, SWT.RADIO);
		disableUpdatesRadio.setBounds(new Rectangle(25, 125, 392, 50));
		disableUpdatesRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.updates.opt.disable"));
		disableUpdatesRadio.addListener(SWT.Selection, l);
		
		// A null mode writes "auto" into the configuration manager while the dialog is being
		// built, even if the user later cancels. An unknown mode selects no radio, and
		// setConfiguration then leaves it unchanged.
		String mode = Drarania.getConfigurationManager().getUpdatesMode();
		
		if (mode == null) {
			Drarania.getConfigurationManager().setUpdatesMode("auto"); //Default to auto update enabled
			autoUpdatesRadio.setSelection(true);
		} else {
			if (mode.equals("auto")) {
				autoUpdatesRadio.setSelection(true);
			} else if (mode.equals("disabled")) {
				disableUpdatesRadio.setSelection(true);
			} else if (mode.equals("ask")) {
				alertUpdatesRadio.setSelection(true);
			}
		}
	}

	public SwtPrefsDialog(Display swtFrameDisplay)
	{
		// When the configuration is not initialized, every field keeps its declared default.
		if (Drarania.getConfigurationManager().isInitialized())
		{
			//get initial values
			showNotifications = Drarania.getConfigurationManager().isShowNotifications();
			hideMainWindow = !Drarania.getConfigurationManager().isStartOpen();
			warnOnExit = Drarania.getConfigurationManager().isWarnOnExit();
			connectOnLaunch = Drarania.getConfigurationManager().isConnectOnLaunch();
			useTCP = Drarania.getConfigurationManager().isUseTCP();
			disableDHCP = Drarania.getConfigurationManager().isDisableDhcp();
			// A failed read sets launchOnStart to false, while oldLaunchOnStart keeps its default
			// of true, which is the value restored if a later apply fails.
			try {
				launchOnStart = Drarania.getConfigurationManager().isLaunchOnStart();
				oldLaunchOnStart = launchOnStart;
			} catch (AutoLaunchException e) {
				logger.println("Exception while retrieving launchOnStart setting: " + e.getMessage());
				launchOnStart = false;
				if (launchOnStartCheckBox != null)
					launchOnStartCheckBox.setEnabled(false);
			}
		}
		
			
		// The widgets are built after the fields are loaded, because the checkbox selections are
		// taken from those fields.
		createSShell();
	}
	
	// Constructs a button that will launch a file browser and set the value of the given input
	Button constructBrowseButton(Composite c, final Text input)
	{
		// Fixed bounds at (346, 170) on a null-layout parent. Choosing a file copies its path into
		// input; cancelling the dialog returns null and leaves input as it was.
		Button t = new Button(c, SWT.NONE);
		t.setBounds(new Rectangle(346, 170, 90, 24));		
		t.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.settings.browse") + "...");
		t.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e)
				{
					FileDialog f = new FileDialog(sShell);
					String file = f.open();
					if (file != null)
					{
						input.setText(file);
					}
				}
			});
		return t;
	}
	
	
	
	/**
	 * This method will open the preferences dialog
	 * 
	 */
	public void show() 
	{
		// Shell.open returns at once; the caller's event loop keeps the window running until OK or
		// Cancel disposes it.
		if (sShell != null)
		{
			sShell.open();
		}
	}
	/**
	 * Writes the simple flags, then launch-on-start, language, tray menu, update mode, proxy
	 * settings and the browser flag. storeConfiguration comes last so every setter above is
	 * included in the single store.
	 */
	private void setConfiguration()
	{
		Drarania.getConfigurationManager().setStartOpen(!hideMainWindow);
		Drarania.getConfigurationManager().setShowNotifications(showNotifications);
		Drarania.getConfigurationManager().setWarnOnExit(warnOnExit);
		Drarania.getConfigurationManager().setConnectOnLaunch(connectOnLaunch);
		Drarania.getConfigurationManager().setUseTCP(useTCP);
		Drarania.getConfigurationManager().setDisableDhcp(disableDHCP);
		// On failure an error is shown and the field and checkbox are restored to the last applied
		// value; the remaining settings are still written and stored.
		try {
			Drarania.getConfigurationManager().setLaunchOnStart(launchOnStart);
			oldLaunchOnStart = launchOnStart;
		} catch (AutoLaunchException e1) {
			logger.println("Error setting launch on start setting: " + e1.getMessage());
			MessageBox mb = new MessageBox(sShell,SWT.APPLICATION_MODAL);
			mb.setMessage("Could not " + (launchOnStart?"enable":"disable") + " launch on start setting. See logs for details.");
			mb.setText("Error");
			mb.open();
			launchOnStart = oldLaunchOnStart; //reset
			launchOnStartCheckBox.setSelection(oldLaunchOnStart);
		}
		// Maps the selected native name back to its Language, stores its id, reloads resources
		// from the configured language and rebuilds the tray menu so its labels use that language.
		if (chooseUICombo.getSelectionIndex() != -1) {
			Object lng[] = Drarania.getResources().getLanguages();
			Language ln = null;
			for (int i=0;i<lng.length;i++) {
				Language l = (Language)lng[i];
				if (l.getNativeName().equals(chooseUICombo.getItem(
						chooseUICombo.getSelectionIndex())))
				{ ln = l; }
			}
			Drarania.getConfigurationManager().setLanguage(ln.getLangId());
			Drarania.getResources().setLanguage(
					Drarania.getConfigurationManager().getLanguage());
			Drarania.getInstance().rebuildTrayMenu();
		}
		// Tray entries are found by their text in the current language, so this has to run after
		// the language switch above.
		if (!Drarania.getConnectionManager().getConnectionAlive()) {
			Drarania.enableTrayItemMenu(Drarania.getResources().getLanguage().
					getTrayMenuText("disconnect"),false);
		}
		Drarania.enableTrayItemMenu(
				Drarania.getResources().getLanguage().
				getTrayMenuText("showmainwindow"),false);
		
		// Update checker.
		if (autoUpdatesRadio.getSelection()) {
			Drarania.getConfigurationManager().setUpdatesMode("auto");
		} else if (disableUpdatesRadio.getSelection()) {
			Drarania.getConfigurationManager().setUpdatesMode("disabled");
		} else if (alertUpdatesRadio.getSelection()) {
			Drarania.getConfigurationManager().setUpdatesMode("ask");
		}
		
		// Proxy config.
		if (proxyNoneRadio.getSelection()) {
			Drarania.getConfigurationManager().setProxyMode("none");
		} else if (proxyAutoDetectRadio.getSelection()) {
			Drarania.getConfigurationManager().setProxyMode("auto");
		} else if (proxyCustomRadio.getSelection()) {
			Drarania.getConfigurationManager().setProxyMode("custom");
			Drarania.getConfigurationManager().setProxyAddress(proxyServerAddressText.getText());
			Drarania.getConfigurationManager().setProxyPort(proxyServerPortText.getText());
			// If saving fails, the auth mode is left as it was and an error is shown, but the rest
			// of the configuration is still stored.
			if (proxyAuthCheckBox.getSelection()) {
				try {
					ProxyConfig.saveProxyAuth(proxyUserText.getText(), proxyServerPassword.getText());
					// The auth mode is set to "file" only once the credentials are saved.
					Drarania.getConfigurationManager().setProxyAuth("file");
				} catch (Exception e) {
					logger.println("Could not save proxy settings: " + e.getMessage());
					MessageBox mb = new MessageBox(sShell,SWT.APPLICATION_MODAL);
					mb.setMessage("Could not save the proxy user name and password. See logs for details.");
					mb.setText("Error");
					mb.open();
				}
			} else if (!proxyAuthCheckBox.getSelection()) {
				ProxyConfig.deleteProxyAuth();
				Drarania.getConfigurationManager().setProxyAuth("none");
			}
		}
		
		Drarania.getConfigurationManager().setOpenBrowserOnConnect(openBrowserOnConnect);
		
		Drarania.getConfigurationManager().storeConfiguration();
	}

	/**
	 * This method initializes proxyGroup	
	 * 
	 */
	private void createProxyGroup() {
		proxyGroup = new Group(compositeProxy, SWT.NONE);
		proxyGroup.setLayout(null);
		proxyGroup.setBounds(new Rectangle(4, 7, 420, 132));
		
		proxyNoneRadio = new Button(proxyGroup, SWT.RADIO);
		proxyNoneRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.proxy.opt.noproxy"));
		proxyNoneRadio.setBounds(new Rectangle(32, 20, 377, 20));
		proxyNoneRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				proxyAuthCheckBox.setEnabled(false);
				proxyServerAddressText.setEnabled(false);
				proxyServerPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyServerPassword.setEnabled(false);
				applyButton.setEnabled(true);
			}
		});
		proxyAutoDetectRadio = new Button(proxyGroup, SWT.RADIO);
		proxyAutoDetectRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.proxy.opt.auto"));
		proxyAutoDetectRadio.setBounds(new Rectangle(32, 56, 379, 20));
		proxyAutoDetectRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				proxyAuthCheckBox.setEnabled(false);
				proxyServerAddressText.setEnabled(false);
				proxyServerPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyServerPassword.setEnabled(false);
				applyButton.setEnabled(true);
			}
		});
		proxyCustomRadio = new Button(proxyGroup, SWT.RADIO);
		proxyCustomRadio.setText(Drarania.getResources().getLanguage().
				getStringsText("dialog.proxy.opt.manual"));
		proxyCustomRadio.setBounds(new Rectangle(32, 89, 378, 20));
		proxyCustomRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				proxyAuthCheckBox.setEnabled(true);
				proxyServerAddressText.setEnabled(true);
				proxyServerPortText.setEnabled(true);
				applyButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * @param ip The address to check validity of
	 * @return True if this is a valid address
	 */
	private boolean validateIPAddress(String ip)
	{
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
		{
			return false;
		}
		for (String s : parts)
		{
			int i = -1;
			try
			{
				i = Integer.parseInt(s);
			}
			catch (NumberFormatException n)
			{
				return false;
			}
			if ((i < 0) || (i > 255))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param url String to be validated.
	 * @return true if url is a valid URL otherwise false.
	 */
	private boolean validateURL(String url) {
		if (url == null) {
			return false;
		}

		String urlPattern = "^http[s]?://[-a-zA-Z0-9_.:]+[-a-zA-Z0-9_:@&?=+,.!/~*'%$]*$";
		return(url.matches(urlPattern));
	}
	
	/**
	 * Ensure that the proxy details that have been entered are correct.
	 */
	private boolean validateProxyAddress() {
		// The address is accepted if it is either a matching URL or a dotted IPv4 address. The
		// port must then parse to a value from 1 to 65535: "8080" passes, "0" and "70000" fall
		// through to false, and "" or "8.0" throw and return false.
		if ((!validateURL(proxyServerAddressText.getText())) &&
			(!validateIPAddress(proxyServerAddressText.getText()))) {
			return false;
		}

		try {
			int port = Integer.parseInt(proxyServerPortText.getText());
			if ((port > 0) && (port <= 65535)) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}
}
