package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the macOS application menu's Quit, About and Preferences entries through SWT's system
 * menu. A Quit listener that sets event.doit to false cancels the quit.
 */

public class CocoaUIEnhancer {

    /** Name of the application; SWT labels the menu from Display.setAppName. */
    final String appName;

    /**
     * Constructor
     *
     * @param appName name of the application
     */
    public CocoaUIEnhancer(String appName) {
        this.appName = appName;
    }

    /**
     * Adds the listeners for SWT.Selection to the system menu's Quit, About and Preferences
     * items. Does nothing where the platform has no system menu.
     */
    public void hookApplicationMenu(Display display, Listener quitListener,
            Listener aboutListener, Listener preferencesListener) {
        // SWT returns null where the platform has no application menu, so no listener is added
        // there.
        Menu systemMenu = display.getSystemMenu();
        if (systemMenu == null) return;

        // Items with other IDs get no listener, and a null listener argument is passed to
        // addListener unchecked.
        for (MenuItem item : systemMenu.getItems()) {
            switch (item.getID()) {
            case SWT.ID_QUIT:
                item.addListener(SWT.Selection, quitListener);
                break;
            case SWT.ID_ABOUT:
                item.addListener(SWT.Selection, aboutListener);
                break;
            case SWT.ID_PREFERENCES:
                item.addListener(SWT.Selection, preferencesListener);
                break;
            }
        }
    }
}
