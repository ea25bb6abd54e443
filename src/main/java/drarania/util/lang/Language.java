package drarania.util.lang;

import java.util.Properties;

/**
 * One language pack: its id (the pack's file base name, e.g. "en") and its texts, read from the
 * keys nativeName, strings.<key> and tray.<key>.
 */
public class Language {
    private final String langId;
    private final Properties texts;

    public Language(String langId, Properties texts) {
        this.langId = langId;
        this.texts = texts;
    }

    public String getLangId() {
        return langId;
    }

    /** The language's name in itself, as listed in the settings dialog. */
    public String getNativeName() {
        // This is null when the pack has no nativeName key.
        return texts.getProperty("nativeName");
    }

    /** A window or message text; a missing key gives the key itself. */
    public String getStringsText(String key) {
        return texts.getProperty("strings." + key, key);
    }

    /** A tray menu label; a missing key gives the key itself. */
    public String getTrayMenuText(String key) {
        return texts.getProperty("tray." + key, key);
    }
}
