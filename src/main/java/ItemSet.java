/*
 * Holds one page's received bytes and turns them into parallel element tables and line tables,
 * plus the texts, images and form fields they refer to. load stores a new body and runs layout,
 * and ensureLoaded runs it again when release has freed the tables or the content width has
 * changed. layout walks the records of rawData and hands each one to place, either directly or
 * through addText, addImage or addField. place puts the element on the current line, or starts a
 * new one through newLine, finishLine and startLine. writeInt and writeEntry append each element's
 * extra bytes to a buffer that becomes elementData. The private layout fields carry state only
 * within one layout call.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page: its data as received (rawData), the request that loaded it, and the layout of its
 * elements and lines that ItemMenu draws.
 */
public final class ItemSet {
    // Colours meaning "none" and "highlighted line" in backgroundColor and lineColors.
    static final int NO_COLOR = -1140850689;
    /**
     * Colour written into the element data of link text by addText; plain text gets 0.
     */
    static final int LINK_COLOR = 13260;

    String title;
    String url;
    // 0 HTML, 1 WAP, 2 start page, 4 built by the program.
    byte pageType;
    // 0x10: never reloaded (the start page).
    int flags;
    // 1 opened from a form's choice, 8 pans sideways (a zoomed image).
    int options;
    int layoutFlags;
    // 1 skipped by back and forward, 4 refuses shortcuts, 8 uses page variables.
    int pageFlags;
    // 8 wraps the focus from one end of the page to the other.
    int navFlags;
    // 1 paused, 2 released for memory, 4 kept (shared pages are never released).
    byte stateFlags;
    // 2 full redraw, 8 left and right keys pan.
    byte renderFlags;

    // The request that loaded the page, replayed by reload.
    String requestUrl;
    byte requestType;
    byte requestMode;
    String[] postNames;
    String[] postValues;
    String[] headerNames;
    String[] headerValues;
    String[] extraKeys;
    Hashtable fragments;

    /**
     * Layout: an int that becomes fontSpec, a centring byte at offset 4, then records from offset
     * 5. Each record has a 7-byte header (type, subtype, an int body length, and a flag byte whose
     * bit 1 sets bit 4 of the font spec) followed by its body.
     */
    byte[] rawData;
    /**
     * Used as the page font only when Settings.getFont returns a font for it; otherwise layout
     * falls back to Settings.baseFont.
     */
    int fontSpec;
    int backgroundColor = NO_COLOR;

    /**
     * Each record places at most one element, so this never exceeds the record count that sizes
     * the element arrays.
     */
    short elementCount;
    byte[] elementTypes;
    byte[] elementSubtypes;
    // Negative bounds mark an element over several lines: (-x, -y) is where it starts and
    // (-width, -height) the x where it ends and the top of its last line.
    short[] elementX;
    int[] elementY;
    short[] elementWidth;
    int[] elementHeight;
    byte[] elementData;
    /**
     * Start of element i's bytes in elementData. Plain text holds colour, 0, font spec and text
     * index; a link's text or image is preceded by its record start; an image holds its slot and
     * alt text.
     */
    int[] elementDataOffset;
    /**
     * Index of the line on which the element starts.
     */
    short[] elementLine;
    /**
     * Index into formFields; only meaningful for elements of type 12, since the other entries stay
     * 0.
     */
    short[] formFieldIndex;
    Vector formFields = new Vector();
    Vector texts;
    Vector images;
    Vector imageData;
    Vector imageSources;
    short[] imageIndex;
    /**
     * Anchor name to the top y of the line where the anchor record appeared.
     */
    Hashtable anchors = new Hashtable();

    int lineCount;
    int[] lineY;
    /**
     * Every line starts as NO_COLOR.
     */
    int[] lineColors;
    /**
     * First element of each line; after layout, lines without one point at a later or the last
     * element.
     */
    short[] lineFirstElement;
    short firstVisibleLine;
    short lastVisibleLine;

    /**
     * -1 means no focus; layout resets it when the element it points at no longer exists.
     */
    short focusIndex = -1;
    short lastFocusIndex = -1;
    int scrollY;
    int paintedScrollY = -1;
    int contentHeight;
    /**
     * {top, bottom} of the title bar, as titleHeight and viewHeight read them.
     */
    int[] titleBounds = { 0, 0 };
    short[] scrollOffset;

    // The content width and margin of the last layout; drawParagraph wraps text within them.
    int layoutWidth;
    int layoutMargin;

    public final void setMode(int mode) {
        // Mode 1 sets state bit 4 (kept), so release(false) leaves the layout in place; any other
        // mode clears it.
        this.stateFlags = (byte) (mode == 1 ? this.stateFlags | 4 : this.stateFlags & ~4);
    }

    public final void setUrl(String url) {
        this.url = url;
        this.requestUrl = url;
    }

    /**
     * The height of the page area below the title bar.
     */
    public final int viewHeight() {
        // bottomBar[0] is taken as the top of the bottom bar and titleBounds[1] as the bottom of
        // the title.
        return BrowserCanvas.bottomBar[0] - this.titleBounds[1];
    }

    public final int titleHeight() {
        return this.titleBounds[1] - this.titleBounds[0];
    }

    /**
     * Empties the page for new data; all also forgets the title.
     */
    public final void resetItems(boolean all) {
        // Frees the data as well, so ensureLoaded does nothing until load supplies a new body.
        this.release(true);
        // New vectors, so form values from the old page are not carried over by the next layout.
        this.formFields = new Vector();
        this.anchors = new Hashtable();
        this.focusIndex = -1;
        this.lastFocusIndex = -1;
        this.scrollY = 0;
        if (all) {
            this.title = null;
        }
    }

    /**
     * Takes a page body and lays it out.
     */
    final void load(byte[] body) {
        // The fresh formFields vector makes layout's oldFields empty, so a new body never inherits
        // form values; only a relayout through ensureLoaded does.
        this.release(true);
        this.formFields = new Vector();
        this.rawData = body;
        // New data: a page released for memory (state 2) is back and not reopened again.
        this.stateFlags &= ~2;
        this.layout();
    }

    /**
     * Lays the page out again from its data when it was released or the screen width changed.
     */
    public final void ensureLoaded() {
        // elementTypes is null after release, which is how a freed layout is detected.
        if (this.rawData != null && (this.elementTypes == null || this.layoutWidth != BrowserCanvas.contentWidth)) {
            this.layout();
        }
    }

    /**
     * Frees the layout; the data stays, so ensureLoaded can lay it out again. all frees the data
     * too. Kept pages are only freed with all.
     */
    public final void release(boolean all) {
        // Kept pages (state bit 4) survive a partial release, which holds back only layout
        // freeing.
        if (!all && Settings.hasFlag(this.stateFlags, 4)) {
            return;
        }
        this.elementTypes = null;
        this.elementSubtypes = null;
        this.elementX = null;
        this.elementY = null;
        this.elementWidth = null;
        this.elementHeight = null;
        this.elementData = null;
        this.elementDataOffset = null;
        this.elementLine = null;
        this.formFieldIndex = null;
        this.elementCount = 0;
        this.texts = null;
        this.images = null;
        this.imageData = null;
        this.imageSources = null;
        this.lineCount = 0;
        if (all) {
            // Only rawData goes; formFields, anchors and focus survive so that a relayout can
            // restore them.
            this.rawData = null;
        }
    }

    /**
     * Drops the decoded images while the page is in the background; they decode again when shown.
     */
    public final void pause() {
        this.stateFlags |= 1;
        if (this.images != null) {
            for (int i = 0; i < this.images.size(); i++) {
                // Slots are nulled rather than removed, so slot indices in elementData stay valid
                // and decodeImage can refill them.
                this.images.setElementAt(null, i);
            }
        }
    }

    public final void resume() {
        this.stateFlags &= ~1;
    }

    /**
     * Decodes the bytes stored for this image slot and caches the Image back into the same slot of
     * images.
     */
    public final Image decodeImage(short index) {
        try {
            byte[] data = (byte[]) this.imageData.elementAt(index);
            if (data == null) {
                return null;
            }
            Image image = Image.createImage(data, 0, data.length);
            this.images.setElementAt(image, index);
            return image;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- layout ----

    // Layout state, used only while layout runs.
    private int x;
    /**
     * Top y of the line being filled.
     */
    private int lineTop;
    /**
     * Height of the tallest element so far on the current line, which sets the next line's top.
     */
    private int lineHeight;
    /**
     * Index of the first element on the current line, where the centring shift starts.
     */
    private int lineStart;
    /**
     * Set by addText when text wraps, so finishLine does not centre that line.
     */
    private boolean lineWrapped;
    private boolean centre;
    /**
     * Per-element byte buffer; it exists only during layout and then becomes elementData.
     */
    private java.io.ByteArrayOutputStream data;

    /**
     * Places the elements of rawData in lines within the content width and fills the element,
     * line and text tables.
     */
    private void layout() {
        byte[] raw = this.rawData;
        Vector oldFields = this.formFields;
        int width = BrowserCanvas.contentWidth;
        this.layoutWidth = width;
        this.layoutMargin = Metrics.padding;
        int margin = this.layoutMargin;
        int right = width - margin;
        this.fontSpec = Settings.readInt(raw, 0);
        // Falls back to the global base font when the page's font spec has no font.
        int base = Settings.getFont(this.fontSpec) != null ? this.fontSpec : Settings.baseFont;
        int fontHeight = Settings.fontHeight(base);
        this.centre = raw[4] == 1;
        int records = 0;
        // First pass only counts records to size the arrays. Example: a record at 5 with body
        // length 10 ends at 5 + 7 + 10 = 22, where the next one starts. A tail shorter than a
        // 7-byte header is ignored, with the same test as the main loop.
        for (int p = 5; p + 7 <= raw.length; p += 7 + Settings.readInt(raw, p + 2)) {
            records++;
        }
        this.elementTypes = new byte[records];
        this.elementSubtypes = new byte[records];
        this.elementX = new short[records];
        this.elementY = new int[records];
        this.elementWidth = new short[records];
        this.elementHeight = new int[records];
        this.elementDataOffset = new int[records];
        this.elementLine = new short[records];
        this.formFieldIndex = new short[records];
        this.elementCount = 0;
        this.texts = new Vector();
        this.images = new Vector();
        this.imageData = new Vector();
        this.imageSources = new Vector();
        this.imageIndex = new short[records];
        this.anchors = new Hashtable();
        this.formFields = new Vector();
        this.data = new java.io.ByteArrayOutputStream();
        // Line arrays start at 8 entries and are doubled by startLine as needed.
        this.lineY = new int[8];
        this.lineColors = new int[8];
        this.lineFirstElement = new short[8];
        this.lineCount = 0;
        // The first line's top is the margin, so content starts one margin down.
        this.startLine(margin);
        // Form id to index in formFields, filled by type 13 records so that later fields can find
        // their form.
        Hashtable forms = new Hashtable();
        int pos = 5;
        while (pos + 7 <= raw.length) {
            int start = pos;
            byte type = raw[pos];
            byte subtype = raw[pos + 1];
            // The record's end comes from its header, and pos is set to it after the switch, so
            // unknown types and partly read bodies are skipped whole.
            int end = pos + 7 + Settings.readInt(raw, pos + 2);
            int spec = Settings.hasFlag(raw[pos + 6], 1) ? base | 4 : base;
            pos += 7;
            Object[] text;
            switch (type) {
            case 0:
                text = Settings.readEntry(raw, pos);
                this.addText(type, subtype, -1, (String) text[0], spec, 0, right);
                break;
            case 1:
                this.newLine(fontHeight, right);
                break;
            case 2:
                // The anchor records the current line's top y, not an element.
                this.anchors.put(Settings.readEntry(raw, pos)[0], new Integer(this.lineTop));
                break;
            case 4:
                // The mode byte sits at the record start + 7, as readPair expects.
                Object[] target = Settings.readEntry(raw, pos + 1);
                // pos now points past the link target, at the link's image or text entry.
                pos = ((Integer) target[1]).intValue();
                if (subtype == 6) {
                    // start, the offset of the record header, is stored in the element data so the
                    // link record can be found again.
                    this.addImage(type, subtype, start, raw, pos, right, fontHeight);
                } else {
                    text = Settings.readEntry(raw, pos);
                    this.addText(type, subtype, start, (String) text[0], spec, LINK_COLOR, right);
                }
                break;
            case 6:
                this.addImage(type, subtype, -1, raw, pos, right, fontHeight);
                break;
            case 13: {
                // A form itself places no element; it only joins formFields and the forms table.
                FormField form = new FormField();
                form.type = 13;
                form.formId = (short) Settings.readShort(raw, pos);
                form.attributes = new byte[8];
                form.attributes[0] = raw[pos + 2];
                form.options = new Vector();
                form.options.addElement(Settings.encodeString((String) Settings.readEntry(raw, pos + 3)[0]));
                form.options.addElement(Settings.encodeString(""));
                form.options.addElement(Settings.encodeString(""));
                // Fields whose form record comes later in the data find nothing here and get
                // linkIndex -1.
                forms.put(new Integer(form.formId), new Integer(this.formFields.size()));
                this.formFields.addElement(form);
                break;
            }
            case 12:
                this.addField(subtype, raw, pos, forms, right, fontHeight);
                break;
            case 27:
                // This element takes a line of its own: a break before it if the line is not
                // empty, and one after.
                if (this.x > margin) {
                    this.newLine(fontHeight, right);
                }
                // Full content width, and height from the first body byte plus 2; for example, a
                // byte of 3 gives height 5.
                this.place(type, subtype, right - margin, raw[pos] + 2, right);
                this.writeInt(raw[pos]);
                this.writeInt(raw[pos + 1]);
                this.newLine(fontHeight, right);
                break;
            case -120: {
                if (this.x > margin) {
                    this.newLine(fontHeight, right);
                }
                Object[] name = Settings.readEntry(raw, pos);
                Object[] address = Settings.readEntry(raw, ((Integer) name[1]).intValue());
                // Two text rows, one in the line-spacing font, plus two row heights.
                this.place(type, subtype, right - margin, fontHeight + Settings.fontHeight(Settings.lineSpacing) + 2 * Metrics.rowHeight, right);
                this.writeEntry((String) name[0]);
                this.writeEntry((String) address[0]);
                this.newLine(fontHeight, right);
                break;
            }
            default:
                break;
            }
            pos = end;
        }
        // Closes the last line so that its height and centring are applied like the others.
        this.finishLine(fontHeight, right);
        this.contentHeight = this.lineTop + margin;
        // Lines where no element starts take the next element, trailing ones the last, so that
        // every visible line leads to an element.
        int next = this.elementCount - 1;
        for (int line = this.lineCount - 1; line >= 0; line--) {
            if (this.lineFirstElement[line] == -1) {
                this.lineFirstElement[line] = (short) next;
            } else {
                next = this.lineFirstElement[line];
            }
        }
        // Form values the user entered survive a new layout of the same page.
        if (oldFields != null && oldFields.size() == this.formFields.size() && oldFields.size() > 0) {
            this.formFields = oldFields;
        }
        this.elementData = this.data.toByteArray();
        this.data = null;
        // A relayout, such as one at a new width, can produce fewer elements than before.
        if (this.focusIndex >= this.elementCount) {
            this.focusIndex = -1;
            this.lastFocusIndex = -1;
        }
    }

    private void startLine(int top) {
        // When all slots are used, the three parallel line arrays are doubled together, so they
        // always have equal lengths.
        if (this.lineCount == this.lineY.length) {
            int[] ys = new int[this.lineCount * 2];
            int[] colors = new int[this.lineCount * 2];
            short[] firsts = new short[this.lineCount * 2];
            System.arraycopy(this.lineY, 0, ys, 0, this.lineCount);
            System.arraycopy(this.lineColors, 0, colors, 0, this.lineCount);
            System.arraycopy(this.lineFirstElement, 0, firsts, 0, this.lineCount);
            this.lineY = ys;
            this.lineColors = colors;
            this.lineFirstElement = firsts;
        }
        this.lineY[this.lineCount] = top;
        // Lines start uncoloured and with no first element; place fills in the first element.
        this.lineColors[this.lineCount] = NO_COLOR;
        this.lineFirstElement[this.lineCount] = -1;
        this.lineCount++;
        this.lineTop = top;
        this.lineHeight = 0;
        this.lineStart = this.elementCount;
        this.lineWrapped = false;
        this.x = this.layoutMargin;
    }

    /**
     * Ends the current line: an empty one is half a text line high, and a centred page moves the
     * line's elements to the middle unless one of them wraps.
     */
    private void finishLine(int fontHeight, int right) {
        // Example: with a font height of 14, a line with nothing on it is 7 high.
        if (this.lineHeight == 0) {
            this.lineHeight = fontHeight / 2;
        }
        if (this.centre && !this.lineWrapped) {
            // Half the free width. Example: right 200 and x 120 shift every element on the line by
            // 40.
            int shift = (right - this.x) / 2;
            for (int i = this.lineStart; i < this.elementCount; i++) {
                this.elementX[i] += shift;
            }
        }
    }

    private void newLine(int fontHeight, int right) {
        this.finishLine(fontHeight, right);
        // One pixel of gap between lines: a line at 10 that is 14 high is followed by one at 25.
        this.startLine(this.lineTop + this.lineHeight + 1);
    }

    /**
     * Adds an element of the given size at the current position, on a new line if it does not fit.
     */
    private int place(byte type, byte subtype, int width, int height, int right) {
        // An element never wraps at the start of a line, even when it is wider than the room left.
        if (this.x > this.layoutMargin && this.x + width > right) {
            this.newLine(height, right);
        }
        int i = this.elementCount++;
        this.elementTypes[i] = type;
        this.elementSubtypes[i] = subtype;
        this.elementX[i] = (short) this.x;
        this.elementY[i] = this.lineTop;
        this.elementWidth[i] = (short) width;
        this.elementHeight[i] = height;
        this.elementLine[i] = (short) (this.lineCount - 1);
        // Bytes written after this call belong to the new element.
        this.elementDataOffset[i] = this.data.size();
        // Only the first element placed on a line is recorded as its first.
        if (this.lineFirstElement[this.lineCount - 1] == -1) {
            this.lineFirstElement[this.lineCount - 1] = (short) i;
        }
        this.x += width;
        if (height > this.lineHeight) {
            this.lineHeight = height;
        }
        return i;
    }

    /**
     * A text or a link's text, wrapped at words over as many lines as it needs.
     */
    private void addText(byte type, byte subtype, int rawPos, String text, int spec, int color, int right) {
        Font font = Settings.getFont(spec);
        int height = font.getHeight();
        // The search starts at index 1, so a leading space does not end the first word.
        int firstWord = text.indexOf(' ', 1);
        // Moves to a new line only if the first word does not fit in the remaining space.
        if (this.x > this.layoutMargin && font.stringWidth(firstWord > 0 ? text.substring(0, firstWord) : text) > right - this.x) {
            this.newLine(height, right);
        }
        int startX = this.x;
        int startLine = this.lineCount - 1;
        // Width 0 reserves the element slot; its real width or multi-line bounds are set after
        // wrapping.
        int i = this.place(type, subtype, 0, height, right);
        this.x = startX;
        String rest = text;
        while (true) {
            // Takes end as the number of characters of rest that fit in the room left; reaching
            // the length means all of it fits on this line.
            int end = Settings.wrapIndex(rest, right - this.x, spec, true);
            if (end >= rest.length()) {
                this.x += font.stringWidth(rest);
                break;
            }
            rest = Settings.skipBlanks(rest.substring(end));
            // Marks the line being closed as wrapped; the second assignment marks the new line,
            // because startLine clears the flag.
            this.lineWrapped = true;
            this.newLine(height, right);
            this.lineWrapped = true;
            // Continuation lines point back at this same text element.
            this.lineFirstElement[this.lineCount - 1] = (short) i;
            if (height > this.lineHeight) {
                this.lineHeight = height;
            }
            if (rest.length() == 0) {
                break;
            }
        }
        // A text that stayed on one line gets a plain width; otherwise the bounds are stored
        // negated, as described at elementX.
        if (this.lineCount - 1 == startLine) {
            this.elementWidth[i] = (short) (this.x - startX);
        } else {
            this.elementX[i] = (short) -startX;
            this.elementY[i] = -this.elementY[i];
            this.elementWidth[i] = (short) -this.x;
            this.elementHeight[i] = -this.lineTop;
        }
        // Only link text (rawPos other than -1) gets the leading record offset, so the data layout
        // differs by element type.
        if (rawPos != -1) {
            this.writeInt(rawPos);
        }
        this.writeInt(color);
        this.writeInt(0);
        this.writeInt(spec);
        this.writeInt(this.texts.size());
        this.texts.addElement(text.toCharArray());
    }

    private void addImage(byte type, byte subtype, int rawPos, byte[] raw, int pos, int right, int fontHeight) {
        Object[] src = Settings.readEntry(raw, pos);
        Object[] alt = Settings.readEntry(raw, ((Integer) src[1]).intValue());
        pos = ((Integer) alt[1]).intValue();
        // Header after the alt entry: a short width, a short height, an int byte count, then the
        // image bytes from pos + 8.
        int width = Settings.readShort(raw, pos);
        int height = Settings.readShort(raw, pos + 2);
        int length = Settings.readInt(raw, pos + 4);
        byte[] bytes = null;
        if (length > 0) {
            bytes = new byte[length];
            System.arraycopy(raw, pos + 8, bytes, 0, length);
        }
        // With no usable size, the box is sized to the alt text: its width plus 8, and the font
        // height plus 4.
        if (width <= 0 || height <= 0) {
            width = Settings.stringWidth(Settings.lineSpacing, (String) alt[0]) + 8;
            height = fontHeight + 4;
        }
        // An image wider than the page is cut at its right edge.
        int room = right - this.layoutMargin;
        this.place(type, subtype, width > room ? room : width, height, right);
        // Each image gets the next slot, and sources, data and images grow in step so one index
        // serves all three.
        int slot = this.imageSources.size();
        this.imageSources.addElement(src[0]);
        this.imageData.addElement(bytes);
        this.images.addElement(null);
        this.imageIndex[slot] = (short) slot;
        if (rawPos != -1) {
            this.writeInt(rawPos);
        }
        this.writeInt(slot);
        this.writeEntry((String) alt[0]);
    }

    private void addField(byte subtype, byte[] raw, int pos, Hashtable forms, int right, int fontHeight) {
        FormField field = new FormField();
        field.type = 12;
        field.subtype = subtype;
        // Body: form id, then name, value and label entries, a flag byte, a short size and a short
        // option count, then options.
        field.formId = (short) Settings.readShort(raw, pos);
        Object[] name = Settings.readEntry(raw, pos + 2);
        Object[] value = Settings.readEntry(raw, ((Integer) name[1]).intValue());
        Object[] label = Settings.readEntry(raw, ((Integer) value[1]).intValue());
        pos = ((Integer) label[1]).intValue();
        byte fieldFlags = raw[pos];
        int size = Settings.readShort(raw, pos + 1);
        int optionCount = Settings.readShort(raw, pos + 3);
        pos += 5;
        field.name = Settings.encodeString((String) name[0]);
        field.value = (String) value[0];
        field.defaultValue = Settings.encodeString(field.value);
        field.label = (String) label[0];
        // Flag bits: 1 checked, 2 read-only, 4 submit on change (also marks the field as a link),
        // 8 multiple selection for subtypes other than 18.
        field.checked = Settings.hasFlag(fieldFlags, 1);
        field.defaultChecked = field.checked;
        field.readOnly = Settings.hasFlag(fieldFlags, 2);
        field.submitOnChange = Settings.hasFlag(fieldFlags, 4);
        field.isLink = field.submitOnChange;
        field.attributes = new byte[8];
        // For subtype 18, attributes[0] is the row count (size, or 3 when size is 0); for the
        // others it is 1 for multiple selection, else 0.
        field.attributes[0] = (byte) (subtype == 18 ? (size > 0 ? size : 3) : Settings.hasFlag(fieldFlags, 8) ? 1 : 0);
        if (subtype != 18) {
            // Size stored big-endian in attributes[2] and attributes[3].
            field.attributes[2] = (byte) (size >> 8);
            field.attributes[3] = (byte) size;
        }
        field.options = new Vector();
        // At least one entry, so selection[0] exists even without options.
        field.selection = new byte[optionCount > 0 ? optionCount : 1];
        int widest = 0;
        for (int i = 0; i < optionCount; i++) {
            Object[] text = Settings.readEntry(raw, pos);
            Object[] optionValue = Settings.readEntry(raw, ((Integer) text[1]).intValue());
            pos = ((Integer) optionValue[1]).intValue();
            boolean selected = raw[pos++] != 0;
            field.options.addElement(new Object[] { text[0], optionValue[0], null, new Boolean(selected) });
            // With multiple selection each option gets its own 0 or 1; otherwise selection[0] ends
            // as the index of the last selected option.
            if (field.attributes[0] == 1) {
                field.selection[i] = (byte) (selected ? 1 : 0);
            } else if (selected) {
                field.selection[0] = (byte) i;
            }
            int width = Settings.stringWidth(Settings.baseFont, (String) text[0]);
            widest = width > widest ? width : widest;
        }
        if (subtype == 30 || subtype == 31) {
            // Subtypes 30 and 31 add one more option: the field's own value and checked state.
            field.options.addElement(new Object[] { field.value, new Boolean(field.checked) });
        }
        if (subtype == -120) {
            field.attributes = Settings.encodeString(field.label);
        }
        // Copy of the initial selection, kept apart so that changes to selection do not touch it.
        field.defaultSelection = new byte[field.selection.length];
        System.arraycopy(field.selection, 0, field.defaultSelection, 0, field.selection.length);
        Integer form = (Integer) forms.get(new Integer(field.formId));
        field.linkIndex = form == null ? -1 : form.intValue();
        int index = this.formFields.size();
        this.formFields.addElement(field);
        // Subtype 7 joins formFields but places no element, so it takes no space on the page.
        if (subtype == 7) {
            return;
        }
        int room = right - this.layoutMargin;
        int charWidth = Settings.stringWidth(Settings.baseFont, "x");
        int width;
        int height = fontHeight + 6;
        boolean ownLine = false;
        switch (subtype) {
        case 0:
        case 1:
            // Sizes up to 19 characters are used as given; 0 or 20 and above give 20. Example:
            // size 8 with a 6-pixel x gives 8 * 6 + 12 = 60.
            width = (size > 0 && size < 20 ? size : 20) * charWidth + 12;
            height = fontHeight + Metrics.padding / 2 + 7;
            break;
        case 2:
        case 3:
            // Square box, at least 14 pixels.
            width = fontHeight > 14 ? fontHeight : 14;
            height = width;
            break;
        case 14:
            width = widest + 34;
            break;
        case 18:
            width = room;
            // Example: 3 rows with a 12-pixel font give 3 * 14 + 4 = 46.
            height = field.attributes[0] * (fontHeight + 2) + 4;
            ownLine = true;
            break;
        case 30:
        case 31:
            width = room;
            height = fontHeight + 2 * Metrics.rowHeight;
            ownLine = true;
            break;
        case -120:
            width = room;
            height = fontHeight + Metrics.padding / 2 + 7;
            ownLine = true;
            break;
        default:
            // Buttons and the rest are sized to their label, or to their value when the label is
            // empty.
            width = Settings.stringWidth(Settings.baseFont, Settings.isEmpty(field.label) ? field.value : field.label) + 12;
            break;
        }
        if (ownLine && this.x > this.layoutMargin) {
            this.newLine(fontHeight, right);
        }
        int element = this.place((byte) 12, subtype, width > room ? room : width, height, right);
        this.formFieldIndex[element] = (short) index;
        if (ownLine) {
            this.newLine(fontHeight, right);
        } else {
            // A 2-pixel gap after inline fields.
            this.x += 2;
        }
    }

    private void writeInt(int value) {
        // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value.
        this.data.write(value >> 24);
        this.data.write(value >> 16);
        this.data.write(value >> 8);
        this.data.write(value);
    }

    private void writeEntry(String text) {
        // A 16-bit length, then each char as two big-endian bytes.
        this.data.write(text.length() >> 8);
        this.data.write(text.length());
        for (int i = 0; i < text.length(); i++) {
            this.data.write(text.charAt(i) >> 8);
            this.data.write(text.charAt(i));
        }
    }
}
