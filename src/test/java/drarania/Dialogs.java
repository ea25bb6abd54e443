package drarania;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/** Settings, drarania.conf and text fields, for the window and settings tests. */
class Dialogs {
    /** Opens Settings with the main window's button, once the window shows. */
    static void settings() throws Exception {
        Harness.waitForUi(() -> Drarania.isSwtFrameInitialized() && Drarania.getSwtFrame().isVisible(), 20);
        Harness.click("drarania", "Settings");
        Harness.waitForUi(() -> Harness.shell("Settings") != null, 10);
    }

    /** Chooses the language with the given name in the Settings dialog with the given title. */
    static void language(String title, String name) throws Exception {
        Harness.ui(() -> {
            Combo c = Harness.find(Harness.shell(title), Combo.class, null);
            // indexOf gives -1 for a name not listed, and Combo.select ignores an index out of
            // range.
            c.select(c.indexOf(name));
            // select sends no Selection event, so the listeners are notified by hand.
            c.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /**
     * The conf as last written to disk, parsed as properties.
     */
    static Properties conf() throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(Harness.read("drarania.conf")));
        return p;
    }

    /** Sets the text fields of the shell with the given title in order (null leaves one); returns their texts. */
    static List<String> texts(String title, String... values) throws Exception {
        return Harness.ui(() -> {
            List<String> shown = new ArrayList<>();
            texts(Harness.shell(title), values, shown);
            return shown;
        });
    }

    /**
     * Depth-first in child order, so values[i] goes to the i-th Text found and fields past the
     * values are only read. For example texts(S, null, "3128") keeps the first field and sets the
     * second.
     */
    static void texts(Composite root, String[] values, List<String> shown) {
        for (Control c : root.getChildren()) {
            if (c instanceof Text) {
                // shown.size() is the index of this field.
                if (shown.size() < values.length && values[shown.size()] != null) ((Text) c).setText(values[shown.size()]);
                shown.add(((Text) c).getText());
            } else if (c instanceof Composite) texts((Composite) c, values, shown);
        }
    }
}
