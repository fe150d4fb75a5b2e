import java.util.Hashtable;

/**
 * Address helpers.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * Splits an address into {host, path}; the path is null when there is none.
     */
    public static String[] parseUrl(String url) {
        String rest = url;
        int scheme = rest.indexOf("://");
        if (scheme != -1) {
            rest = rest.substring(scheme + 3);
        }
        // The query and the fragment belong to neither the host nor the path.
        int end = 0;
        while (end < rest.length() && rest.charAt(end) != '?' && rest.charAt(end) != '#') {
            end++;
        }
        rest = rest.substring(0, end);
        int slash = rest.indexOf('/');
        String host = slash == -1 ? rest : rest.substring(0, slash);
        String path = slash == -1 ? null : rest.substring(slash);
        if (host.indexOf(':') != -1) {
            host = host.substring(0, host.indexOf(':'));
        }
        return new String[] { host, path };
    }

    /**
     * Replaces the page variables "$(name)" and "$name" in text by their values; an unknown
     * variable becomes empty. Returns null for null text.
     */
    public static String substitute(String text, Hashtable variables) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '$' || i + 1 >= text.length()) {
                sb.append(c);
                i++;
            } else if (text.charAt(i + 1) == '$') {
                sb.append('$');
                i += 2;
            } else {
                int end;
                String name;
                if (text.charAt(i + 1) == '(') {
                    end = text.indexOf(')', i);
                    if (end == -1) {
                        sb.append(c);
                        i++;
                        continue;
                    }
                    name = text.substring(i + 2, end);
                    end++;
                } else {
                    end = i + 1;
                    while (end < text.length() && (Character.isDigit(text.charAt(end)) || Character.isLowerCase(text.charAt(end))
                            || Character.isUpperCase(text.charAt(end)) || text.charAt(end) == '_')) {
                        end++;
                    }
                    name = text.substring(i + 1, end);
                }
                // "$(name:escape)" names the conversion after a colon; the value is used as is.
                if (name.indexOf(':') != -1) {
                    name = name.substring(0, name.indexOf(':'));
                }
                Object value = variables.get(name);
                if (value != null) {
                    sb.append(value);
                }
                i = end;
            }
        }
        return sb.toString();
    }
}
