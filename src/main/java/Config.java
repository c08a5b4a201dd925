/**
 * Shared static state: a clip height and fixed-size label and message arrays.
 */
public final class Config{
    public static int clipHeight;
    static String[] labels;
    static String[] messages;

    static{
        labels = new String[15];
        messages = new String[65];
    }
}
