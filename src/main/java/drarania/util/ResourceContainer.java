package drarania.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import drarania.util.lang.Language;
import drarania.util.lang.TranslationEngine;

/**
 * The UI's images and texts: images are the PNG files found in the added folders, texts come from
 * the current language of the translation engine.
 */
public class ResourceContainer {
    private static final String DEFAULT_LANGUAGE = "en";

    private final Display display;
    private final boolean cacheImages;
    private final List<String> locations = new ArrayList<String>();
    private final Map<String, Image> cache = new HashMap<String, Image>();
    private final List<Image> loaded = new ArrayList<Image>();
    private TranslationEngine engine;
    private Language language;

    /**
     * With cacheImages every name is loaded once and the same Image is returned on later calls;
     * without it each call loads a new Image. Either way clearAllResources disposes them.
     */
    public ResourceContainer(Display display, boolean cacheImages) {
        this.display = display;
        this.cacheImages = cacheImages;
    }

    /** Adds a folder to search for images, after those added before. */
    public void addLocation(String folder) {
        locations.add(folder);
    }

    public void setupTranslationEngine(TranslationEngine engine) {
        this.engine = engine;
    }

    /** Selects the language with the given id; null or an unknown id selects English. */
    public void setLanguage(String id) {
        // setupTranslationEngine must be called first. If "en" was not loaded either, the language
        // becomes null.
        language = engine.getLanguage(id);
        if (language == null) language = engine.getLanguage(DEFAULT_LANGUAGE);
    }

    public Language getLanguage() {
        return language;
    }

    /** The loaded languages, each a Language. */
    public Object[] getLanguages() {
        return engine.getLanguages();
    }

    /** The image name + ".png" from the first added folder that has it, or null if none has. */
    public Image getImageResource(String name) {
        // The cache is filled only when cacheImages is set; otherwise this always misses and a new
        // Image is loaded.
        Image image = cache.get(name);
        if (image != null) return image;
        for (String folder : locations) {
            File f = new File(folder, name + ".png");
            if (f.exists()) {
                image = new Image(display, f.getPath());
                // Every Image is recorded here, cached or not, so clearAllResources can dispose
                // it. Images handed out earlier must not be used after that call.
                loaded.add(image);
                if (cacheImages) cache.put(name, image);
                return image;
            }
        }
        // A miss is not cached, so the next call searches the folders again.
        return null;
    }

    /** Disposes every image loaded so far. */
    public void clearAllResources() {
        for (Image image : loaded) image.dispose();
        loaded.clear();
        cache.clear();
    }
}
