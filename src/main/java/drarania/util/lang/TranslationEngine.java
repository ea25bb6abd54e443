package drarania.util.lang;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import drarania.Constant;

/**
 * Holds the language packs: every <id>.properties file in Constant.DEFAULT_LANG_PACKS (relative
 * to the working folder), read as UTF-8.
 */
public class TranslationEngine {
    private final List<Language> languages = new ArrayList<Language>();

    /** Loads every pack, in file name order. */
    public void initialize() {
        // The folder must exist, because listFiles gives null otherwise and the sort then fails.
        File[] files = new File(Constant.DEFAULT_LANG_PACKS).listFiles();
        // Sorting by path keeps the load order, and so the list order, the same on every run.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".properties")) continue;
            Properties texts = new Properties();
            try {
                Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
                try {
                    texts.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // One unreadable pack stops the load, and packs read before it stay added.
                throw new RuntimeException("Cannot read language pack " + f, e);
            }
            // The id is the file name without its extension, for example "de.properties" gives
            // "de". Calling initialize twice adds every pack again; getLanguage returns the first
            // match.
            languages.add(new Language(name.substring(0, name.length() - ".properties".length()), texts));
        }
    }

    /** The loaded languages, each a Language. */
    public Object[] getLanguages() {
        return languages.toArray();
    }

    /** The language with the given id, or null if none was loaded. */
    public Language getLanguage(String id) {
        for (Language l : languages) {
            if (l.getLangId().equals(id)) return l;
        }
        return null;
    }
}
