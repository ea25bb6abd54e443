/*
 * Returns the application version, letting a set override take precedence over Constant.Version
 * while still exposing the real value.
 */
package drarania;

public class VersionUtil extends Constant {

    private static String fakeVersion = null;

    /**
     * Passing null clears the override.
     */
    public static void setOverrideVersion(String newVersion){
        fakeVersion = newVersion;
    }

    public static String getVersion(){
        if(fakeVersion!=null)
            return fakeVersion;
        return Version;
    }

    public static String getRealVersion(){
        return Version;
    }

    public static boolean isVersionOverriden(){
        return fakeVersion!=null;
    }

}
