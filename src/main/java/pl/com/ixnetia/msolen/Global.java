package pl.com.ixnetia.msolen;

/**
 * Static, so the name outlives any one screen and lasts as long as the process.
 */
public class Global {
    // name of the attached optical head, shown on the Read screen
    public static String optoName;
}
