package unnamed;

/**
 * Reduces an app versionName to its leading numeric part ("1.4.3-beta" gives "1.4.3").
 */
public class VersionParser {
    private final String version;

    public VersionParser(String version) {
        this.version = version;
    }

    public String parse() {
        if (version == null) {
            return "Unknown";
        }
        int end = 0;
        while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.')) {
            end++;
        }
        return end == 0 ? version : version.substring(0, end);
    }
}
