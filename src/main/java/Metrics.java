import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a page in the page format that the gateway sends, for the pages the program builds
 * itself; finish lays it out into its page. Also holds the layout metrics.
 */
public final class Metrics {
    // Extra room around scroll bar taps, choice rows and text; raised to 4 on wide screens.
    public static int iconSize = 2;
    public static int rowHeight = 2;
    public static int padding = 2;

    private final ItemSet set;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(this.bytes);

    private Metrics(ItemSet set) {
        this.set = set;
    }

    public static Metrics forItems(ItemSet set) {
        return new Metrics(set);
    }

    /**
     * Begins the page with its font spec (0 for the user's font); an alignment byte follows.
     */
    public final void writeStart(int fontSpec) throws IOException {
        this.out.writeInt(fontSpec);
    }

    public final void writeByte(byte value) throws IOException {
        this.out.writeByte(value);
    }

    public final void writeString(String text) throws IOException {
        this.writeRecord(0, 0, new String[] { text }, null);
    }

    public final void writeBreak() throws IOException {
        this.writeRecord(1, 0, new String[0], null);
    }

    /**
     * A link on a line of its own.
     */
    public final void writeEntry(String label, String url) throws IOException {
        this.writeRecord(4, 0, new String[] { url, label }, new byte[] { 0 });
        this.writeBreak();
    }

    /**
     * Entries of a list start on a new line and text after the list too.
     */
    public final void startList() throws IOException {
        this.writeBreak();
    }

    public final void endList() throws IOException {
        this.writeBreak();
    }

    /**
     * A row of the choice page: entry is {text, Boolean checked}; multiple rows have a checkbox.
     */
    public final void addOption(Object[] entry, boolean multiple) throws IOException {
        this.writeField((byte) (multiple ? 31 : 30), "", (String) entry[0], "",
                ((Boolean) entry[1]).booleanValue() ? 1 : 0, null, 0);
    }

    /**
     * A form field; options are the texts of a select, with selected the chosen index.
     */
    public final void writeField(byte subtype, String name, String value, String label, int flags, String[] options,
            int selected) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream field = new DataOutputStream(payload);
        field.writeShort(-1);
        writeText(field, name);
        writeText(field, value);
        writeText(field, label);
        field.writeByte(flags);
        field.writeShort(0);
        int count = options == null ? 0 : options.length;
        field.writeShort(count);
        for (int i = 0; i < count; i++) {
            writeText(field, options[i]);
            writeText(field, String.valueOf(i));
            field.writeByte(i == selected ? 1 : 0);
        }
        this.writeRaw(12, subtype, payload.toByteArray());
    }

    public final void writeRule() throws IOException {
        this.writeRaw(27, 0, new byte[] { 1, 1 });
    }

    /**
     * A favourite's row: its title and address.
     */
    public final void writeRow(String title, String url) throws IOException {
        this.writeRecord(-120, 0, new String[] { title, url }, null);
    }

    private void writeRecord(int type, int subtype, String[] texts, byte[] head) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(payload);
        if (head != null) {
            record.write(head);
        }
        for (int i = 0; i < texts.length; i++) {
            writeText(record, texts[i]);
        }
        this.writeRaw(type, subtype, payload.toByteArray());
    }

    private void writeRaw(int type, int subtype, byte[] payload) throws IOException {
        this.out.writeByte(type);
        this.out.writeByte(subtype);
        this.out.writeInt(payload.length);
        this.out.writeByte(0);
        this.out.write(payload);
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        String value = text == null ? "" : text;
        out.writeShort(value.length());
        out.writeChars(value);
    }

    /**
     * Lays the written page out into its page.
     */
    public final void finish() throws IOException {
        this.out.flush();
        this.set.load(this.bytes.toByteArray());
    }

    public final void close() throws IOException {
        this.out.close();
    }
}
