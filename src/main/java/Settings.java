import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The user's settings and the stored state, plus the text, font and byte helpers that the page
 * code shares.
 */
public final class Settings {
    // Record stores: one for the setting values, one for the state that startApp reads back.
    private static final String SETTINGS_STORE = "pwset";
    private static final String STATE_STORE = "pwstate";

    // 0 is a plain MIDP device; -1 and 4 are platforms without reliable key repeat, and 4 also
    // has small text boxes.
    public static int deviceType = 0;
    public static boolean touchEnabled = false;
    public static boolean nightMode = false;
    // Alert tone on (1) or off (0).
    public static byte soundSetting = 1;
    // Vibration on alerts in tenths of a second; toggleSound switches it between 0 and 3.
    public static byte vibrateSetting = 0;
    // 0 or 1 flips with each "ext:change:" link; 2 locks it.
    public static byte changeSetting = 0;
    // 0 loads images, 2 does not.
    public static byte displaySetting = 0;
    // Font size: 0 small, 1 medium, 2 large.
    public static byte userSetting = 1;
    public static byte backlightSetting = 0;
    // Off sends every request as an HTML page, without the WAP guess.
    public static boolean showHeaders = true;
    public static long lastUpdateCheck = 0L;
    // Font specs (see getFont) of page text and of small captions.
    public static int baseFont = 2;
    public static int lineSpacing = 1;

    private static Font[] fonts = new Font[8];
    private static Image[] icons = new Image[4];

    static {
        reload();
    }

    private Settings() {
    }

    // ---- stored settings and state ----

    /**
     * Reads the setting values from the record store; missing values keep their defaults.
     */
    public static void reload() {
        soundSetting = 1;
        vibrateSetting = 0;
        changeSetting = 0;
        displaySetting = 0;
        userSetting = 1;
        backlightSetting = 0;
        nightMode = false;
        showHeaders = true;
        BrowserCanvas.darkMode = false;
        try {
            byte[] data = readRecord(SETTINGS_STORE);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readByte();
                soundSetting = in.readByte();
                vibrateSetting = in.readByte();
                changeSetting = in.readByte();
                displaySetting = in.readByte();
                userSetting = in.readByte();
                backlightSetting = in.readByte();
                nightMode = in.readBoolean();
                showHeaders = in.readBoolean();
                touchEnabled = in.readBoolean();
                BrowserCanvas.darkMode = in.readBoolean();
                lastUpdateCheck = in.readLong();
            }
        } catch (Throwable t) {
            /* the defaults stay */
        }
        // The theme colour follows darkMode, as the dark and day mode actions set it.
        BrowserCanvas.progressColor = BrowserCanvas.darkMode ? 725003 : 16318456;
        baseFont = userSetting + 1;
    }

    /**
     * Prepares the icons that pages draw.
     */
    public static void initialize() {
        for (byte i = 1; i < icons.length; i++) {
            getIcon(i);
        }
    }

    /**
     * Returns the number of stored setting records: 0 until the first save.
     */
    public static int settingCount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SETTINGS_STORE, false);
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns the stored state in the layout BrowserCanvas.startApp reads, or no bytes.
     */
    public static byte[] loadData() {
        byte[] data = readRecord(STATE_STORE);
        return data == null ? new byte[0] : data;
    }

    /**
     * Writes the settings and the state: entries, session id, input history, typed inputs and
     * the visit log.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(soundSetting);
            out.writeByte(vibrateSetting);
            out.writeByte(changeSetting);
            out.writeByte(displaySetting);
            out.writeByte(userSetting);
            out.writeByte(backlightSetting);
            out.writeBoolean(nightMode);
            out.writeBoolean(showHeaders);
            out.writeBoolean(touchEnabled);
            out.writeBoolean(BrowserCanvas.darkMode);
            out.writeLong(lastUpdateCheck);
            writeRecord(SETTINGS_STORE, bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeByte(1);
            // Counts are stored as bytes, so at most the newest 127 entries are kept.
            Vector entries = GraphicsUtil.historyEntries;
            int first = entries.size() > 127 ? entries.size() - 127 : 0;
            out.writeByte(entries.size() - first);
            for (int i = first; i < entries.size(); i++) {
                HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
                out.writeByte(entry.kind);
                out.writeUTF(entry.key == null ? "" : entry.key);
                out.writeUTF(entry.value == null ? "" : entry.value);
            }
            out.writeInt(BrowserCanvas.sessionId);
            writeStrings(out, BrowserCanvas.inputHistory);
            writeStrings(out, GraphicsUtil.historyStrings);
            Overlay.writeState(out);
            writeRecord(STATE_STORE, bytes.toByteArray());
        } catch (Throwable t) {
            /* nothing is stored this time */
        }
    }

    private static void writeStrings(DataOutputStream out, Vector strings) throws Exception {
        int count = strings.size() > 127 ? 127 : strings.size();
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF((String) strings.elementAt(i));
        }
    }

    /**
     * Drops the stored setting values, so the next reload gives the defaults.
     */
    public static void clearHistory() {
        try {
            RecordStore.deleteRecordStore(SETTINGS_STORE);
        } catch (Exception e) {
            /* nothing was stored */
        }
    }

    /**
     * Forgets when updates were last checked, so the next check that is not forced
     * (checkForUpdate) asks the gateway again for the start page entry that clearing data may
     * have removed.
     */
    public static void reset() {
        lastUpdateCheck = 0L;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            /* already closed */
        }
    }

    /**
     * Returns the stored gateway entry (kind 1 data or kind 2 text) with this key, or null. A data
     * entry's bytes are kept one char per byte in its value and unpacked on first use.
     */
    public static HistoryEntry getEntry(String key) {
        Vector entries = GraphicsUtil.historyEntries;
        for (int i = entries.size() - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
            if ((entry.kind == 1 || entry.kind == 2) && key.equals(entry.key)) {
                if (entry.kind == 1 && entry.data == null && entry.value != null) {
                    byte[] data = new byte[entry.value.length()];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = (byte) entry.value.charAt(j);
                    }
                    entry.data = data;
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * Pages kept in a tab's history besides the current one.
     */
    public static int maxPages() {
        return 8;
    }

    public static void showAlert(Display display, String text, Displayable next) {
        try {
            Alert alert = new Alert(null, text, null, soundSetting != 0 ? AlertType.INFO : null);
            alert.setTimeout(2000);
            // An alert cannot return to another alert.
            if (next == null || next instanceof Alert) {
                next = display.getCurrent() instanceof Alert ? null : display.getCurrent();
            }
            if (next == null) {
                display.setCurrent(alert);
            } else {
                display.setCurrent(alert, next);
            }
            if (vibrateSetting > 0) {
                display.vibrate(vibrateSetting * 100);
            }
        } catch (Exception e) {
            /* no alert */
        }
    }

    // ---- the request helpers ----

    /**
     * Parses the zoom percent typed into the zoom box; -1 when it is not a number.
     */
    public static int parseZoom(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sets the parameter key to value in the query of url, replacing an earlier value. The value
     * keeps its own terminator, so "t:arf" with "120;" gives "t:arf=120;".
     */
    public static String getEntryUrl(String key, String value, String url) {
        String base = url == null ? "" : url;
        int start = base.indexOf(key + "=");
        if (start > 0 && (base.charAt(start - 1) == '?' || base.charAt(start - 1) == '&')) {
            int end = base.indexOf('&', start);
            base = base.substring(0, start - 1) + (end == -1 ? "" : base.substring(end));
            if (base.indexOf('?') == -1 && base.indexOf('&') != -1) {
                base = base.substring(0, base.indexOf('&')) + "?" + base.substring(base.indexOf('&') + 1);
            }
        }
        return new StringBuffer(base).append(base.indexOf('?') == -1 ? '?' : '&').append(key).append('=')
                .append(value).toString();
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Pages flagged 8 use page variables: "$(name)" in their links and posts.
     */
    public static boolean isEnabled(int pageFlags) {
        return hasFlag(pageFlags, 8);
    }

    /**
     * The request headers the page was loaded with, sent again with requests made from it.
     */
    public static void fillPairs(String[][] pairs, ItemSet set) {
        pairs[0] = set.headerNames;
        pairs[1] = set.headerValues;
    }

    /**
     * The name and value pairs of the form that holds the focused field: text fields, checked
     * boxes and radios, selected options, and the pressed submit button.
     */
    public static void fillPairs2(String[][] pairs, ItemSet set) {
        Vector names = new Vector();
        Vector values = new Vector();
        FormField focused = (FormField) set.formFields.elementAt(set.formFieldIndex[set.focusIndex]);
        for (int i = 0; i < set.formFields.size(); i++) {
            FormField field = (FormField) set.formFields.elementAt(i);
            if (field.type != 12 || field.formId != focused.formId || isEmpty(decodeString(field.name))) {
                continue;
            }
            String name = decodeString(field.name);
            switch (field.subtype) {
            case 2:
            case 3:
                if (field.checked) {
                    names.addElement(name);
                    values.addElement(field.value);
                }
                break;
            case 14:
                for (int j = 0; j < field.options.size(); j++) {
                    boolean chosen = hasFlag(field.attributes[0], 1) ? field.selection[j] == 1 : field.selection[0] == j;
                    if (chosen) {
                        names.addElement(name);
                        values.addElement(((Object[]) field.options.elementAt(j))[1]);
                    }
                }
                break;
            case 4:
            case 5:
            case 8:
            case 9:
            case 28:
                if (field == focused) {
                    names.addElement(name);
                    values.addElement(field.value);
                }
                break;
            default:
                names.addElement(name);
                values.addElement(field.value == null ? "" : field.value);
                break;
            }
        }
        addPairs(pairs, names, values);
    }

    /**
     * Adds the page variables to the pairs.
     */
    public static void fillPairs4(String[][] pairs, ItemSet set) {
        addPairs(pairs, getEntryParams(set, null, -2));
    }

    /**
     * The parameters a WAP link carries, their "$(name)" placeholders filled from the page.
     */
    public static void fillPairs5(String[][] pairs, ItemSet set) {
        FormField focused = (FormField) set.formFields.elementAt(set.formFieldIndex[set.focusIndex]);
        FormField link = focused.linkIndex == -1 ? null : (FormField) set.formFields.elementAt(focused.linkIndex);
        addPairs(pairs, getEntryParams(set, link == null ? null : link.params, focused.linkIndex));
    }

    private static void addPairs(String[][] pairs, Hashtable table) {
        Vector names = new Vector();
        Vector values = new Vector();
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            names.addElement(key);
            values.addElement(table.get(key));
        }
        addPairs(pairs, names, values);
    }

    private static void addPairs(String[][] pairs, Vector names, Vector values) {
        int old = pairs[0] == null ? 0 : pairs[0].length;
        String[] allNames = new String[old + names.size()];
        String[] allValues = new String[old + names.size()];
        for (int i = 0; i < old; i++) {
            allNames[i] = pairs[0][i];
            allValues[i] = pairs[1][i];
        }
        for (int i = 0; i < names.size(); i++) {
            allNames[old + i] = (String) names.elementAt(i);
            allValues[old + i] = (String) values.elementAt(i);
        }
        pairs[0] = allNames;
        pairs[1] = allValues;
    }

    /**
     * Returns the page variables: every named field's value (index -2), or, given a link's
     * parameters (String[] name, value pairs), those parameters with their placeholders filled.
     */
    public static Hashtable getEntryParams(ItemSet set, Vector params, int index) {
        Hashtable variables = new Hashtable();
        if (set != null && set.formFields != null) {
            for (int i = 0; i < set.formFields.size(); i++) {
                FormField field = (FormField) set.formFields.elementAt(i);
                String name = decodeString(field.name);
                String value = field.value;
                if (field.subtype == 14) {
                    // A select's value is that of its chosen options (joined by ';', as WML does),
                    // not the one it came with.
                    StringBuffer chosen = new StringBuffer();
                    for (int j = 0; j < field.options.size(); j++) {
                        if (hasFlag(field.attributes[0], 1) ? field.selection[j] == 1 : field.selection[0] == j) {
                            chosen.append(chosen.length() > 0 ? ";" : "").append(((Object[]) field.options.elementAt(j))[1]);
                        }
                    }
                    value = chosen.toString();
                }
                if (field.type == 12 && notEmpty(name) && value != null && (field.subtype < 2 || field.subtype > 5 || field.checked)) {
                    variables.put(name, value);
                }
            }
        }
        if (params == null) {
            return variables;
        }
        Hashtable result = new Hashtable();
        for (int i = 0; i < params.size(); i++) {
            String[] pair = (String[]) params.elementAt(i);
            String value = UrlUtil.substitute(pair[1], variables);
            result.put(pair[0], value == null ? pair[1] : value);
        }
        return result;
    }

    // ---- elements ----

    public static boolean isAnchor(byte type, byte subtype) {
        return type == 4;
    }

    public static boolean isPlainText(byte type) {
        return type == 0;
    }

    public static boolean isText(byte type, byte subtype) {
        return type == 0 || type == 4 && subtype == 0;
    }

    public static boolean isTextInput(int type, int subtype) {
        return type == 12 && (subtype == 0 || subtype == 1 || subtype == 18 || subtype == -120);
    }

    public static boolean isFocusable(byte type, byte subtype) {
        return type == 4 || type == -120 || type == 12 && subtype != 7;
    }

    public static boolean isItemClickable(byte type, byte subtype) {
        return isFocusable(type, subtype);
    }

    /**
     * True for the elements that carry an image address: image links, images and image buttons.
     */
    public static boolean isEditable(byte type, byte subtype) {
        return type == 4 && subtype == 6 || type == 6 || type == 12 && subtype == 8;
    }

    public static boolean hasSize(int width, int height) {
        return width != 0 && height != 0;
    }

    /**
     * Where element i lies against the view: 0 visible, -1 above, 1 below (nothing after it is
     * visible either), 2 without size. Negative bounds mark an element over several lines.
     */
    public static int elementVisibility(ItemSet ls, int i, int fontHeight, int viewHeight) {
        if (!hasSize(ls.elementWidth[i], ls.elementHeight[i])) {
            return 2;
        }
        int top = Math.abs(ls.elementY[i]);
        int bottom = ls.elementY[i] >= 0 && ls.elementHeight[i] > 0 ? top + ls.elementHeight[i]
                : Math.abs(ls.elementHeight[i]) + fontHeight;
        if (top >= ls.scrollY + viewHeight) {
            return 1;
        }
        if (bottom <= ls.scrollY) {
            return -1;
        }
        return 0;
    }

    // ---- flags and text ----

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int clearFlag(int value, int flag) {
        return value & ~flag;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean notEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * The text without its leading blanks; wrapped lines start with a word, trailing blanks stay.
     */
    public static String skipBlanks(String text) {
        int i = 0;
        while (i < text.length() && text.charAt(i) == ' ') {
            i++;
        }
        return text.substring(i);
    }

    public static String concat(String first, String second) {
        return new StringBuffer(first).append(second).toString();
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Data bytes (UTF-8) to text.
     */
    public static String decodeString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    public static byte[] encodeString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    public static void writeInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 24);
        b[off + 1] = (byte) (value >> 16);
        b[off + 2] = (byte) (value >> 8);
        b[off + 3] = (byte) value;
    }

    public static int readShort(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    /**
     * Appends count chars of two bytes each, high byte first.
     */
    public static void readChars(byte[] b, int off, int count, StringBuffer sb) {
        for (int i = 0; i < count; i++, off += 2) {
            sb.append((char) readShort(b, off));
        }
    }

    /**
     * Reads a stored text (a char count and the chars) at off; returns it and the offset after it.
     */
    public static Object[] readEntry(byte[] b, int off) {
        int length = readShort(b, off);
        StringBuffer sb = new StringBuffer(length);
        readChars(b, off + 2, length, sb);
        return new Object[] { sb.toString(), new Integer(off + 2 + length * 2) };
    }

    // ---- fonts ----

    /**
     * Font spec: 1 small, 2 medium, 3 large, plus 4 for bold; 0 gives null so that callers fall
     * back to the base font.
     */
    public static Font getFont(int spec) {
        int size = spec & 3;
        if (size == 0) {
            return null;
        }
        int index = spec & 7;
        if (fonts[index] == null) {
            fonts[index] = Font.getFont(Font.FACE_SYSTEM, hasFlag(spec, 4) ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    size == 1 ? Font.SIZE_SMALL : size == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        }
        return fonts[index];
    }

    private static Font fontOrBase(int spec) {
        Font font = getFont(spec);
        return font != null ? font : getFont(2);
    }

    public static int fontFor(int style, int size) {
        return (size == Font.SIZE_SMALL ? 1 : size == Font.SIZE_LARGE ? 3 : 2) | (hasFlag(style, Font.STYLE_BOLD) ? 4 : 0);
    }

    public static int fontHeight(int spec) {
        return fontOrBase(spec).getHeight();
    }

    public static int stringWidth(int spec, String text) {
        return fontOrBase(spec).stringWidth(text);
    }

    /**
     * How many leading chars of text fit in width.
     */
    public static int fitChars(String text, int width, int spec) {
        Font font = fontOrBase(spec);
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            used += font.charWidth(text.charAt(i));
            if (used > width) {
                return i;
            }
        }
        return text.length();
    }

    /**
     * The end of the first line of text within width: after the last space that fits when
     * atWords is set and there is one, else after the last char that fits (at least one char).
     */
    public static int wrapIndex(String text, int width, int spec, boolean atWords) {
        int fit = fitChars(text, width, spec);
        if (fit >= text.length()) {
            return text.length();
        }
        if (atWords) {
            int space = text.lastIndexOf(' ', fit);
            if (space > 0) {
                return space + 1;
            }
        }
        return fit > 0 ? fit : 1;
    }

    public static String truncate(String text, int width, int spec, String ellipsis) {
        if (stringWidth(spec, text) <= width) {
            return text;
        }
        int fit = fitChars(text, width - stringWidth(spec, ellipsis), spec);
        return concat(text.substring(0, fit < 0 ? 0 : fit), ellipsis);
    }

    /**
     * Icons drawn in pages: 1 the address field's arrow, 2 a checked radio, 3 an unchecked radio.
     */
    public static Image getIcon(byte kind) {
        if (kind < 1 || kind >= icons.length) {
            return null;
        }
        if (icons[kind] == null) {
            try {
                Image image = Image.createImage(12, 12);
                Graphics g = image.getGraphics();
                g.setColor(16777215);
                g.fillRect(0, 0, 12, 12);
                g.setColor(3355443);
                if (kind == 1) {
                    g.fillTriangle(3, 2, 3, 10, 9, 6);
                } else {
                    g.drawArc(0, 0, 11, 11, 0, 360);
                    if (kind == 2) {
                        g.fillArc(3, 3, 6, 6, 0, 360);
                    }
                }
                icons[kind] = image;
            } catch (Throwable t) {
                return null;
            }
        }
        return icons[kind];
    }

    // ---- threads ----

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            /* woken early */
        }
    }

    public static void tick() {
        Thread.yield();
    }

    public static void collectGarbage() {
        System.gc();
    }
}
