package extra.chan.audio.extrahz.utils;

/**
 * Colours of the lists and titles; dark enough for white text.
 */
public class Theme {
    public static int contentBgColor = 0xff3c3c3c;
    public static int listLineColor = 0xff666666;
    public static int titleBgColor = 0xff1e5a78;
}
