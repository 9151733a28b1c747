package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which tune files the app can take. A tune is read by SettingsProfile and written by
 * TuneUtil.buildMsqXml, whose header is {@code <msq ...>} with {@code <versionInfo fileFormat="5.0" .../>}.
 */
public abstract class TuneRules {

    /** The major fileFormat that TuneUtil.buildMsqXml writes; older ones lay their values out the same way. */
    public static final int NEWEST_MAJOR = 5;
    /** "5.0" gives major 5; a version that isn't dotted digits isn't one the app knows. */
    public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d{1,6})(?:\\.\\d+)*");

    /**
     * True unless the root element is {@code msq} and its fileFormat is a number whose major part
     * is no newer than {@link #NEWEST_MAJOR}. A missing fileFormat ("") is unsupported.
     */
    public static boolean isUnsupported(String formatVersion, String formatName) {
        if (!"msq".equals(formatName)) {
            return true;
        }
        Matcher m = VERSION_PATTERN.matcher(formatVersion == null ? "" : formatVersion.trim());
        return !m.matches() || Integer.parseInt(m.group(1)) > NEWEST_MAJOR;
    }
}
