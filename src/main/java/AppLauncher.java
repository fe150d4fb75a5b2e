import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Hands requests to the platform. launch() is a stand-in: the main-menu entry of action 127
 * (whose label is hidden) opens the platform's content-handler menu, which a plain MIDP 2.0
 * runtime does not offer, so it only shows which requests the program hands to the platform.
 */
public final class AppLauncher {
    // The request schemes that reach MIDlet.platformRequest: calls from "tel:", "ext:tel/" and
    // "wtai://wp/mc;" links, and pages from "ext:dwbywap:" links.
    private static final String[] SCHEMES = { "tel:", "wtai://wp/mc;", "http:" };

    /**
     * Shows the request schemes in an alert over the current screen.
     */
    static void launch() {
        Display display = WebClient.display;
        if (display == null) {
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < SCHEMES.length; i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(SCHEMES[i]);
        }
        Alert alert = new Alert("platformRequest", text.toString(), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // With an alert, setCurrent returns to the screen shown before once it is dismissed.
        display.setCurrent(alert);
    }

    /**
     * The URL handed to MIDlet.platformRequest for s: trimmed; a "tel:" number keeps only the
     * characters a phone can dial; an address without a scheme gets "http://". Null stays null.
     */
    static String buildUrl(String s) {
        if (s == null) {
            return null;
        }
        String url = s.trim();
        if (url.length() == 0) {
            return url;
        }
        if (url.startsWith("tel:")) {
            StringBuffer sb = new StringBuffer("tel:");
            for (int i = 4; i < url.length(); i++) {
                char c = Character.toLowerCase(url.charAt(i));
                // p and w are the pause and wait-for-tone marks of a dial string.
                if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#' || c == 'p' || c == 'w') {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        if (!AppLauncher.hasScheme(url)) {
            return new StringBuffer().append("http://").append(url).toString();
        }
        return url;
    }

    /**
     * True when url starts with a scheme: a letter, then letters, digits, '+', '-' or '.', then
     * ':'. "host:8080/path" has a port after its colon, not a scheme before it.
     */
    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            boolean other = c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.';
            if (!letter && !(i > 0 && other)) {
                return false;
            }
        }
        int end = colon + 1;
        while (end < url.length() && url.charAt(end) >= '0' && url.charAt(end) <= '9') {
            end++;
        }
        if (end > colon + 1 && (end == url.length() || "/?#".indexOf(url.charAt(end)) != -1)) {
            return false;
        }
        return true;
    }
}
