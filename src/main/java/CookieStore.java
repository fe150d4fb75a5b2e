import java.util.Vector;

/**
 * The cookies the gateway set for this client, sent back with every request.
 */
public final class CookieStore {
    private final Vector names = new Vector();
    private final Vector values = new Vector();

    /**
     * Takes the gateway's full list in place of the old one.
     */
    public final synchronized void replace(String[] newNames, String[] newValues) {
        this.clear();
        for (int i = 0; i < newNames.length; i++) {
            this.names.addElement(newNames[i]);
            this.values.addElement(newValues[i]);
        }
    }

    public final synchronized String[][] pairs() {
        String[][] pairs = new String[2][this.names.size()];
        this.names.copyInto(pairs[0]);
        this.values.copyInto(pairs[1]);
        return pairs;
    }

    public final synchronized void clear() {
        this.names.removeAllElements();
        this.values.removeAllElements();
    }
}
