/*
 * Static settings: the download server base, its subfolder, and the local manifest path.
 */
package torlenor.oscgre.brain.core;

public class ConfigServer {
    public static String SERVER_ADDRESS = "http://downloads.acme-life.example/";
    public static String SERVER_DOMAIN = SERVER_ADDRESS + "BMIQuote/";
    public static String Manifiest_Path = System.getProperty("user.home");

}
