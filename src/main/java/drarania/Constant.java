package drarania;

/**
 * Constant's declaration - default configuration values for Drarania client
 */

public class Constant {
    // Release version of drarania-client application
    public static final String Version = "2.9.1";

    // OpenVPN key
    public static final String OVPN_KEY =
            "<OVPN_KEY>"
    ;

    // Names of UI icon's resources
    public static final String IMG_CONNECTED = "sf.connected";
    /**
     * Each IMG_ value is a resource name looked up through the resources getImageResource call;
     * IMG_MAIN is the window icon every dialog here sets.
     */
    public static final String IMG_LIMITED = "sf.limited";
    public static final String IMG_DISCONNECTED = "sf.disconnected";
    public static final String IMG_CONNECTING = "sf.connecting";
    public static final String IMG_MAIN = "main16x16";

    // Drarania user's home directory name
    public static final String DRARANIA_HOME = ".drarania";

    // File names for diagnostic dump, user configuration and default override
    // configuration files
    public static final String CRASH_STACKTRACE = "diagnostic.dump";
    /**
     * These are bare file names; callers resolve them against a base directory such as the
     * Drarania home directory.
     */
    public static final String DEFAULT_CONFIG_FILE = "drarania.conf";
    public static final String STARTER_CONFIG_FILE = "drarania.conf.starter";
    public static final String OVERRIDE_CONFIG_FILE = "drarania.conf.override";
    public static final String DEFAULT_OPENVPN_CFG_TEMPLATE = "drarania.ovpn.template";
    public static final String DEFAULT_UI_RESOURCES = "ui";
    public static final String DEFAULT_LANG_PACKS = "lib/ui/lang";

    // Proxy authentication file
    public static final String PROXY_AUTH_FILE = "pa.pwd";
    public static final String PROXY_AUTH_KEY = "<PROXY_AUTH_KEY>";

    // File names and parameters for updates
    public static final String UPDATES_LIST_FILE = "upd-list.xml.gz";
    public static final String UPDATES_TS_FILE = "timestamp";
    public static final String UPDATES_DIR = "updates";
    public static final String UPDATES_CONF_LIST = "config-list";
    public static final String UPDATES_FLAG = "updates-pending";
    public static final String UPDATES_COMMAND = "updates-command";
    public static final String UPDATES_SCRIPT_DIR = "script";
    public static final String UPDATES_DIST_DIR = "dist";
    /**
     * Measured in seconds: 3600 * 12 = 43200.
     */
    public static final long UPDATES_PERIOD = 43200L; // 12 hrs = 3600 * 12

    // Determines app's behavior on start-up
    public static final boolean LAUNCH_ON_START_AVAILABLE = true;
    public static final boolean HIDE_ON_START_AVAILABLE = false;

    // Supported platforms
    public static final int WINDOWS = 0;
    public static final int UNIX = 1;
    public static final int MACOS = 2;

    // Various state values
    public static final int CONNECTION_OK = 0;
    public static final int CONNECTION_ERROR = 1;
    public static final int CONNECTION_INFO = 2;
    /**
     * Sentinel for "not set"; -17 is outside the other codes here, so it can't be mistaken for a
     * real state.
     */
    public static final int UNDEFINED_VALUE = -17;
    public static final int DEFAULT_DELAY = 60;

    // Fluxdns Suffix
    public static final String FLUXDNS_SUFFIX = ".net";

    // Drarania start page
    public static final String START_PAGE = "http://welcome.example";

}
