import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers shared by the canvas and its pages, the key mapping of the canvas, and the
 * page and list helpers (history, built pages).
 *
 * Page content is drawn with an origin: BrowserCanvas.originX (x) and
 * BrowserCanvas.originY (y). Functions that take page coordinates add it themselves; the
 * gradient and bar fills work in screen coordinates.
 */
public final class GraphicsUtil {
    /** Depth of the state and clip stacks; deeper pushes are counted but not stored. */
    private static final int STACK_DEPTH = 16;

    /** Returned by the key mapping when it knows no code for a key. */
    private static final int NO_KEY = -99999;

    // State stack: colour, font, stroke style and clip (4 ints per level).
    private static final int[] stateColors = new int[STACK_DEPTH];
    private static final Font[] stateFonts = new Font[STACK_DEPTH];
    private static final int[] stateStrokes = new int[STACK_DEPTH];
    private static final int[] stateClips = new int[STACK_DEPTH * 4];
    private static int stateDepth = 0;

    // Clip stack: clip rectangles only (4 ints per level).
    private static final int[] clipStack = new int[STACK_DEPTH * 4];
    private static int clipDepth = 0;

    private GraphicsUtil() {
    }

    // ---------------------------------------------------------------- frame and origin

    /**
     * Start of a canvas paint: origin back to 0,0 and both stacks emptied, so pushes a
     * previous frame left behind (a paint that threw) cannot shift this one.
     */
    static void beginFrame() {
        BrowserCanvas.originX = 0;
        BrowserCanvas.originY = 0;
        stateDepth = 0;
        clipDepth = 0;
        // Drop font references so the stack does not keep them alive between frames.
        for (int i = 0; i < STACK_DEPTH; i++) {
            stateFonts[i] = null;
        }
    }

    /**
     * Sets the drawing origin of page content.
     */
    static void setOrigin(int x, int y) {
        BrowserCanvas.originX = x;
        BrowserCanvas.originY = y;
    }

    /**
     * End of the page part of a frame: the bars and popups after it draw in screen
     * coordinates over the whole screen.
     */
    static void endFrame(Graphics g) {
        BrowserCanvas.originX = 0;
        BrowserCanvas.originY = 0;
        clearClip(g);
    }

    // ---------------------------------------------------------------- state and clip stacks

    /**
     * Pushes colour, font, stroke style and clip.
     */
    static void saveState(Graphics g) {
        // Past the fixed depth the level is only counted, so the matching pop stays balanced.
        if (stateDepth < STACK_DEPTH) {
            stateColors[stateDepth] = g.getColor();
            stateFonts[stateDepth] = g.getFont();
            stateStrokes[stateDepth] = g.getStrokeStyle();
            pushClip(stateClips, stateDepth, g);
        }
        stateDepth++;
    }

    /**
     * Pops what saveState pushed; a pop without a push is ignored.
     */
    static void restoreState(Graphics g) {
        if (stateDepth <= 0) {
            return;
        }
        stateDepth--;
        if (stateDepth < STACK_DEPTH) {
            g.setColor(stateColors[stateDepth]);
            g.setFont(stateFonts[stateDepth]);
            g.setStrokeStyle(stateStrokes[stateDepth]);
            popClip(stateClips, stateDepth, g);
            stateFonts[stateDepth] = null;
        }
    }

    /**
     * Pushes the clip rectangle only.
     */
    static void saveClip(Graphics g) {
        if (clipDepth < STACK_DEPTH) {
            pushClip(clipStack, clipDepth, g);
        }
        clipDepth++;
    }

    /**
     * Pops the clip rectangle saveClip pushed; a pop without a push is ignored.
     */
    static void restoreClip(Graphics g) {
        if (clipDepth <= 0) {
            return;
        }
        clipDepth--;
        if (clipDepth < STACK_DEPTH) {
            popClip(clipStack, clipDepth, g);
        }
    }

    private static void pushClip(int[] stack, int level, Graphics g) {
        int c = level << 2;
        stack[c] = g.getClipX();
        stack[c + 1] = g.getClipY();
        stack[c + 2] = g.getClipWidth();
        stack[c + 3] = g.getClipHeight();
    }

    private static void popClip(int[] stack, int level, Graphics g) {
        int c = level << 2;
        g.setClip(stack[c], stack[c + 1], stack[c + 2], stack[c + 3]);
    }

    /**
     * Clip to the whole screen.
     */
    static void clearClip(Graphics g) {
        g.setClip(0, 0, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight);
    }

    // ---------------------------------------------------------------- text (page coordinates)

    /**
     * Draws one line of text in a box, clipped to the box, with g's colour and font.
     * hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle, 3 bottom.
     */
    static void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, Graphics g) {
        if (s == null || w <= 0 || h <= 0) {
            return;
        }
        // One line means line breaks show as blanks instead of whatever the platform makes of
        // them.
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            s = s.replace('\r', ' ').replace('\n', ' ');
        }
        Font font = g.getFont();
        int left = x + BrowserCanvas.originX;
        int top = y + BrowserCanvas.originY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects, so a caller's tighter clip (the title bar, the page view) holds.
        g.clipRect(left, top, w, h);
        g.drawString(s, alignX(left, w, font.stringWidth(s), hAlign),
                alignY(top, h, font.getHeight(), vAlign), Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Like drawText; with wrap the text is broken into lines that fit w, as many as fit h
     * (at least one), and the block of lines is aligned in the box.
     */
    static void drawTextWrapped(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            boolean wrap, Graphics g) {
        if (!wrap) {
            drawText(s, x, y, w, h, hAlign, vAlign, g);
            return;
        }
        if (s == null || w <= 0 || h <= 0) {
            return;
        }
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int maxLines = lineHeight > 0 ? h / lineHeight : 1;
        if (maxLines < 1) {
            maxLines = 1;
        }
        Vector lines = new Vector(maxLines < 4 ? maxLines : 4);
        int length = s.length();
        int start = 0;
        while (start < length && lines.size() < maxLines) {
            int end = lineEnd(font, s, start, w);
            lines.addElement(s.substring(start, end));
            start = end;
            if (start < length && (s.charAt(start) == '\r' || s.charAt(start) == '\n')) {
                // A hard break: consume "\r", "\n" or "\r\n" and keep the next line's blanks.
                if (s.charAt(start) == '\r') {
                    start++;
                }
                if (start < length && s.charAt(start) == '\n') {
                    start++;
                }
            } else {
                // A soft wrap: blanks at the break would only indent the next line.
                while (start < length && s.charAt(start) == ' ') {
                    start++;
                }
            }
        }
        int left = x + BrowserCanvas.originX;
        int top = y + BrowserCanvas.originY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, top, w, h);
        int count = lines.size();
        int lineTop = alignY(top, h, count * lineHeight, vAlign);
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, alignX(left, w, font.stringWidth(line), hAlign), lineTop,
                    Graphics.TOP | Graphics.LEFT);
            lineTop += lineHeight;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * End index (exclusive) of the line that starts at start and fits width: at the last
     * blank that fits, else at the last character that fits, else after one character so
     * the caller always advances.
     */
    private static int lineEnd(Font font, String s, int start, int width) {
        int length = s.length();
        int used = 0;
        int lastBlank = -1;
        for (int i = start; i < length; i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
            used += font.charWidth(c);
            if (used > width) {
                if (lastBlank > start) {
                    return lastBlank;
                }
                return i > start ? i : start + 1;
            }
            if (c == ' ') {
                lastBlank = i;
            }
        }
        return length;
    }

    /**
     * Left x of text of the given width in a box. Text wider than the box starts at the left
     * edge whatever the alignment, so its beginning stays readable.
     */
    private static int alignX(int left, int boxWidth, int textWidth, int hAlign) {
        if (textWidth >= boxWidth) {
            return left;
        }
        if (hAlign == 2) {
            return left + ((boxWidth - textWidth) >> 1);
        }
        if (hAlign == 3) {
            return left + boxWidth - textWidth;
        }
        return left;
    }

    /**
     * Top y of a block of the given height in a box.
     */
    private static int alignY(int top, int boxHeight, int blockHeight, int vAlign) {
        if (vAlign == 2) {
            return top + ((boxHeight - blockHeight) >> 1);
        }
        if (vAlign == 3) {
            return top + boxHeight - blockHeight;
        }
        return top;
    }

    // ---------------------------------------------------------------- shapes (page coordinates)

    /**
     * Draws a checkbox at the left of an element, vertically centred, with a tick when
     * checked. The box is 14 px, smaller when the element is.
     */
    static void drawCheckbox(boolean checked, int x, int y, int w, int h, Graphics g) {
        int size = 14;
        if (w < size) {
            size = w;
        }
        if (h < size) {
            size = h;
        }
        if (size < 4) {
            return;
        }
        int left = x + BrowserCanvas.originX;
        int top = y + ((h - size) >> 1) + BrowserCanvas.originY;
        int color = g.getColor();
        // Same palette as the text fields, so form controls look alike in day and dark mode.
        boolean dark = BrowserCanvas.darkMode;
        g.setColor(dark ? 527112 : 16777215);
        g.fillRect(left + 1, top + 1, size - 2, size - 2);
        g.setColor(dark ? 2829867 : 5335633);
        g.drawRect(left, top, size - 1, size - 1);
        if (checked) {
            g.setColor(dark ? 5592405 : 430342);
            // A tick: short stroke down to the lower third, long stroke up to the top right,
            // drawn twice one pixel apart so it reads on small boxes.
            int x1 = left + 3;
            int y1 = top + (size >> 1);
            int x2 = left + (size * 2) / 5;
            int y2 = top + size - 4;
            int x3 = left + size - 4;
            int y3 = top + 3;
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
            g.drawLine(x2, y2 - 1, x3, y3 - 1);
        }
        g.setColor(color);
    }

    /**
     * Fills a page box: one colour solid, two a vertical gradient.
     */
    static void fillBackground(int[] colors, int x, int y, int w, int h, Graphics g) {
        fillGradient(g, x + BrowserCanvas.originX, y + BrowserCanvas.originY, w, h,
                colors);
    }

    /**
     * Draws an outer rectangle in outer[0] and, 1 px inside it, an inner one in inner[0].
     */
    static void drawBorder(int x, int y, int w, int h, int[] outer, int[] inner, Graphics g) {
        int left = x + BrowserCanvas.originX;
        int top = y + BrowserCanvas.originY;
        if (outer != null && outer.length > 0 && w > 0 && h > 0) {
            g.setColor(outer[0]);
            g.drawRect(left, top, w - 1, h - 1);
        }
        if (inner != null && inner.length > 0 && w > 2 && h > 2) {
            g.setColor(inner[0]);
            g.drawRect(left + 1, top + 1, w - 3, h - 3);
        }
    }

    // ---------------------------------------------------------------- fills (screen coordinates)

    /**
     * Fills a screen box: one colour solid; two colours a vertical gradient from colors[0]
     * at the top to colors[1] at the bottom.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
        fill(g, x, y, w, h, colors, true);
    }

    /**
     * Fills the scroll bar track or thumb: one colour solid; two colours a horizontal
     * gradient from colors[0] at the left to colors[1] at the right.
     */
    static void fillBar(Graphics g, int x, int y, int w, int h, int[] colors) {
        fill(g, x, y, w, h, colors, false);
    }

    private static void fill(Graphics g, int x, int y, int w, int h, int[] colors, boolean down) {
        if (colors == null || colors.length == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (colors.length == 1) {
            g.setColor(colors[0]);
            g.fillRect(x, y, w, h);
            return;
        }
        int steps = down ? h : w;
        for (int i = 0; i < steps; i++) {
            g.setColor(blend(colors[0], colors[1], i, steps - 1));
            if (down) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /**
     * The colour step/steps of the way from one RGB colour to another, channel by channel.
     */
    private static int blend(int from, int to, int step, int steps) {
        if (steps <= 0) {
            return from;
        }
        int r = (from >> 16) & 0xff;
        int gr = (from >> 8) & 0xff;
        int b = from & 0xff;
        r += (((to >> 16) & 0xff) - r) * step / steps;
        gr += (((to >> 8) & 0xff) - gr) * step / steps;
        b += ((to & 0xff) - b) * step / steps;
        return (r << 16) | (gr << 8) | b;
    }

    // ---------------------------------------------------------------- soft-key bar

    /**
     * Draws the soft-key labels on the bottom bar the canvas has filled: the left command
     * at the left edge, the right one at the right edge, and the page's status label
     * centred between them. An open popup's commands replace the page's.
     */
    static void drawItems(ItemMenu page, Graphics g) {
        int top = BrowserCanvas.bottomBar[0];
        int height = BrowserCanvas.bottomBar[1] - top;
        // Layout mode 2 has no bar: its top and bottom are both the screen bottom.
        if (page == null || height <= 0) {
            return;
        }
        Command left = page.leftCommand;
        Command right = page.rightCommand;
        MenuScreen popup = page.getActivePopup();
        if (popup != null) {
            left = popup.leftCommand;
            right = popup.rightCommand;
        }
        Font font = page.context != null ? Settings.getFont(page.context.baseFont) : null;
        if (font == null) {
            font = Font.getDefaultFont();
        }
        int width = BrowserCanvas.screenWidth;
        int half = width >> 1;
        int margin = 3;
        int textTop = top + ((height - font.getHeight()) >> 1);
        saveState(g);
        // Screen coordinates: the bar is drawn after endFrame, the origin is not added.
        g.setFont(font);
        g.setColor(BrowserCanvas.darkMode ? 4871498 : 16777215);
        g.setClip(0, top, width, height);
        // The labels start at the screen edges, inside the canvas's soft-key tap areas. Each
        // is clipped to its half so long labels cannot run over each other.
        int leftEnd = margin;
        int rightStart = width - margin;
        String text;
        if (left != null && (text = left.getLabel()) != null && text.length() > 0) {
            g.clipRect(0, top, half, height);
            g.drawString(text, margin, textTop, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, top, width, height);
            leftEnd = margin + font.stringWidth(text) + margin;
        }
        if (right != null && (text = right.getLabel()) != null && text.length() > 0) {
            g.clipRect(half, top, width - half, height);
            g.drawString(text, width - margin, textTop, Graphics.TOP | Graphics.RIGHT);
            g.setClip(0, top, width, height);
            rightStart = width - margin - font.stringWidth(text) - margin;
        }
        if ((text = page.label) != null && text.length() > 0 && rightStart > leftEnd) {
            int textWidth = font.stringWidth(text);
            // Centred on the screen when it fits there, else centred in the gap between the
            // labels (left-aligned and cut when even the gap is too narrow).
            int textX = half - (textWidth >> 1);
            if (textX < leftEnd || textX + textWidth > rightStart) {
                textX = alignX(leftEnd, rightStart - leftEnd, textWidth, 2);
            }
            g.clipRect(leftEnd, top, rightStart - leftEnd, height);
            g.drawString(text, textX, textTop, Graphics.TOP | Graphics.LEFT);
        }
        restoreState(g);
    }

    // ---------------------------------------------------------------- key mapping

    /**
     * True for the keys every MIDP platform reports with the same codes (digits, '*' and
     * '#'), which need no mapping.
     */
    static boolean isNativeKey(int keyCode) {
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
    }

    /**
     * Maps a platform key name to the program's codes: left soft -6, right soft -7, clear
     * -8, back -11, select 8, up 1, down 6, left 2, right 5; -99999 for an unknown name.
     */
    static int mapKeyName(String name, int keyCode) {
        if (name == null) {
            return NO_KEY;
        }
        // Platforms spell one key many ways ("SOFT1", "Soft 1", "Left Soft Key"), so case,
        // blanks, '-' and '_' are dropped before comparing.
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != ' ' && c != '-' && c != '_') {
                sb.append(Character.toUpperCase(c));
            }
        }
        String key = sb.toString();
        // A printable key is often named by its own character ("c" for 'c'); mapping that name
        // would turn typed letters into commands.
        if (key.length() == 0 || keyCode >= 32 && key.length() == 1) {
            return NO_KEY;
        }
        if (key.indexOf("SOFT") >= 0) {
            if (key.indexOf('1') >= 0 || key.indexOf("LEFT") >= 0) {
                return -6;
            }
            if (key.indexOf('2') >= 0 || key.indexOf("RIGHT") >= 0) {
                return -7;
            }
            return NO_KEY;
        }
        if (key.equals("SELECT") || key.equals("FIRE") || key.equals("OK") || key.equals("ENTER")) {
            return 8;
        }
        if (key.equals("CLEAR") || key.equals("C") || key.equals("DELETE")) {
            return -8;
        }
        if (key.equals("BACK")) {
            return -11;
        }
        if (key.equals("UP")) {
            return Canvas.UP;
        }
        if (key.equals("DOWN")) {
            return Canvas.DOWN;
        }
        if (key.equals("LEFT")) {
            return Canvas.LEFT;
        }
        if (key.equals("RIGHT")) {
            return Canvas.RIGHT;
        }
        return NO_KEY;
    }

    /**
     * Maps common raw platform key codes to the program's codes; -99999 when the code is
     * not in the table. The table is kept small on purpose: the arrow, select, soft, clear
     * and back codes most phones use (-1 to -8, -11), plus -20/-21/-22, which some phones
     * use for select and the left and right soft keys.
     */
    static int keyCodeFor(int keyCode) {
        switch (keyCode) {
        case -1:
            return Canvas.UP;
        case -2:
            return Canvas.DOWN;
        case -3:
            return Canvas.LEFT;
        case -4:
            return Canvas.RIGHT;
        case -5:
        case -20:
            return Canvas.FIRE;
        case -6:
        case -21:
            return -6;
        case -7:
        case -22:
            return -7;
        case -8:
            return -8;
        case -11:
            return -11;
        default:
            return NO_KEY;
        }
    }

    // ---- stored lists and the pages the program builds ----

    // Visited pages, bookmarks and the gateway's stored entries (see HistoryEntry.kind).
    public static Vector historyEntries = new Vector();
    // Typed inputs: the addresses entered in the URL box, newest first.
    public static Vector historyStrings = new Vector();

    /**
     * Keeps a typed address first in the typed inputs, without repeats, at most 20.
     */
    public static void addHistory(String text) {
        historyStrings.removeElement(text);
        historyStrings.insertElementAt(text, 0);
        if (historyStrings.size() > 20) {
            historyStrings.removeElementAt(20);
        }
        Settings.save();
    }

    /**
     * Gives the memory of the emptied lists back after data was cleared.
     */
    public static void reset() {
        historyEntries.trimToSize();
        historyStrings.trimToSize();
    }

    /**
     * Saves an address (such as an image's) as a bookmark.
     */
    public static void addBookmark(BrowserCanvas canvas, ItemMenu page, String url) {
        HistoryEntry bookmark = new HistoryEntry();
        bookmark.kind = 3;
        bookmark.key = url.substring(url.lastIndexOf('/') + 1).length() > 0 ? url.substring(url.lastIndexOf('/') + 1) : url;
        bookmark.value = url;
        historyEntries.addElement(bookmark);
        Settings.save();
        canvas.showAlertSimple(WebClient.messageStrings[22]);
    }

    public static void loadHelp(ItemSet set) {
        try {
            Metrics writer = startPage(set, WebClient.messageStrings[2]);
            String[] lines = Settings.split(WebClient.messageStrings[39], "\n");
            for (int i = 0; i < lines.length; i++) {
                writer.writeString(lines[i]);
                writer.writeBreak();
            }
            writer.startList();
            writer.writeEntry(WebClient.mainMenuLabels[5], "ext:startpage");
            writer.writeEntry(WebClient.mainMenuLabels[7], "ext:lp:lp_favor");
            writer.writeEntry(WebClient.mainMenuLabels[34], "ext:lp:lp_history");
            writer.endList();
            writer.finish();
            writer.close();
        } catch (Exception e) {
            /* the page stays empty */
        }
    }

    /**
     * The visited pages, newest first.
     */
    public static void loadHistory(ItemSet set) {
        try {
            Metrics writer = startPage(set, WebClient.messageStrings[3]);
            writer.startList();
            boolean any = false;
            for (int i = historyEntries.size() - 1; i >= 0; i--) {
                HistoryEntry entry = (HistoryEntry) historyEntries.elementAt(i);
                if (entry.kind == 0) {
                    writer.writeEntry(entry.key, entry.value);
                    any = true;
                }
            }
            writer.endList();
            if (!any) {
                writer.writeString(WebClient.messageStrings[40]);
            }
            writer.finish();
            writer.close();
        } catch (Exception e) {
            /* the page stays empty */
        }
    }

    /**
     * The settings form; the fields' names are the keys BrowserCanvas.saveSettings reads.
     */
    public static void loadFavorites(ItemSet set) {
        String[] text = WebClient.messageStrings;
        String[] onOff = { text[26], text[27] };
        try {
            Metrics writer = startPage(set, text[6]);
            writeSelect(writer, "ef", text[15], onOff, Settings.soundSetting);
            writeSelect(writer, "ei", text[16], new String[] { text[26], "1", "2", "3" }, Settings.vibrateSetting);
            writeSelect(writer, "en", text[17], onOff, Settings.changeSetting);
            writeSelect(writer, "ed", text[18], new String[] { text[28], text[43], text[29] }, Settings.displaySetting);
            writer.writeField((byte) 2, "es", "1", "", Settings.nightMode ? 1 : 0, null, 0);
            writer.writeString(text[19]);
            writer.writeBreak();
            writeSelect(writer, "eu", text[20], new String[] { text[30], text[31], text[32] }, Settings.userSetting);
            writer.writeField((byte) 2, "eh", "1", "", Settings.showHeaders ? 0 : 1, null, 0);
            writer.writeString(text[21]);
            writer.writeBreak();
            if (BrowserCanvas.isBacklightEnabled()) {
                writeSelect(writer, "ext:bs_backlight", text[25], onOff, Settings.backlightSetting);
            }
            writer.finish();
            writer.close();
        } catch (Exception e) {
            /* the page stays empty */
        }
    }

    private static void writeSelect(Metrics writer, String name, String label, String[] options, int selected) throws Exception {
        writer.writeString(label);
        writer.writeBreak();
        writer.writeField((byte) 14, name, "", "", 0, options, selected);
        writer.writeBreak();
    }

    /**
     * The page tool: what the current page is, and where to go from it.
     */
    public static void loadPage(BrowserCanvas canvas, ItemSet set) {
        ItemSet page = canvas.currentPage().getCursorItem();
        try {
            Metrics writer = startPage(set, WebClient.messageStrings[7]);
            if (page != null) {
                writer.writeString(Settings.isEmpty(page.title) ? "-" : page.title);
                writer.writeBreak();
                writer.writeString(page.url == null ? "-" : page.url);
                writer.writeBreak();
                writer.writeString(new StringBuffer(WebClient.messageStrings[44]).append(page.rawData == null ? 0 : page.rawData.length)
                        .append(", ").append(page.elementCount).toString());
            }
            writer.startList();
            writer.writeEntry(WebClient.mainMenuLabels[10], "ext:back");
            writer.writeEntry(WebClient.mainMenuLabels[5], "ext:startpage");
            writer.writeEntry(WebClient.mainMenuLabels[7], "ext:lp:lp_favor");
            writer.writeEntry(WebClient.mainMenuLabels[34], "ext:lp:lp_history");
            writer.endList();
            writer.finish();
            writer.close();
        } catch (Exception e) {
            /* the page stays empty */
        }
    }

    private static Metrics startPage(ItemSet set, String title) throws Exception {
        set.pageType = 4;
        set.title = title;
        Metrics writer = Metrics.forItems(set);
        writer.writeStart(0);
        writer.writeByte((byte) 0);
        return writer;
    }

    /**
     * Draws a text or a link's text as the layout wrapped it: from its start on its first line,
     * then from the margin on the lines below. Links are underlined, the focused one highlighted.
     */
    public static void drawParagraph(int index, ItemSet ls, Graphics g) {
        int offset = ls.elementDataOffset[index];
        boolean link = ls.elementTypes[index] == 4;
        if (link) {
            offset += 4;
        }
        int color = Settings.readInt(ls.elementData, offset);
        int spec = Settings.readInt(ls.elementData, offset + 8);
        char[] chars = (char[]) ls.texts.elementAt(Settings.readInt(ls.elementData, offset + 12));
        Font font = Settings.getFont(spec);
        g.setFont(font);
        // Dark mode lightens black text and unvisited links, which would vanish on its background.
        if (BrowserCanvas.darkMode) {
            color = color == 0 ? 11184810 : color == ItemSet.LINK_COLOR ? 6719743 : color;
        }
        boolean focused = link && index == ls.focusIndex;
        // A partial paint clears only one-line elements that lose the focus, so links clear their
        // own lines; the colour is the one the page is filled with.
        int background = ls.backgroundColor != ItemSet.NO_COLOR && !BrowserCanvas.darkMode ? ls.backgroundColor
                : BrowserCanvas.progressColor;
        int right = ls.layoutWidth - ls.layoutMargin;
        int x = Math.abs(ls.elementX[index]);
        int line = ls.elementLine[index];
        String rest = new String(chars);
        while (line < ls.lineCount) {
            int end = Settings.wrapIndex(rest, right - x, spec, true);
            String part = rest.substring(0, end);
            int width = font.stringWidth(part);
            int left = x + BrowserCanvas.originX;
            int top = ls.lineY[line] + BrowserCanvas.originY;
            if (link) {
                g.setColor(focused ? BrowserCanvas.darkMode ? 2520357 : 13565902 : background);
                g.fillRect(left, top, width, font.getHeight());
            }
            g.setColor(color);
            g.drawString(part, left, top, Graphics.TOP | Graphics.LEFT);
            if (link) {
                g.drawLine(left, top + font.getHeight() - 1, left + width - 1, top + font.getHeight() - 1);
            }
            if (end >= rest.length()) {
                return;
            }
            rest = Settings.skipBlanks(rest.substring(end));
            if (rest.length() == 0) {
                return;
            }
            line++;
            x = ls.layoutMargin;
        }
    }

    /**
     * The lines and elements in the view: {first line, last line, first element, last element}.
     */
    public static short[] visibleRange(ItemSet ls, int viewHeight, BrowserCanvas canvas) {
        int top = ls.scrollY;
        int bottom = top + viewHeight;
        int first = 0;
        while (first < ls.lineCount - 1 && ls.lineY[first + 1] <= top) {
            first++;
        }
        int last = first;
        while (last < ls.lineCount - 1 && ls.lineY[last + 1] < bottom) {
            last++;
        }
        if (ls.elementCount == 0) {
            return new short[] { (short) first, (short) last, 0, -1 };
        }
        int firstElement = ls.lineFirstElement[first];
        int lastElement = firstElement;
        while (lastElement + 1 < ls.elementCount && ls.elementLine[lastElement + 1] <= last) {
            lastElement++;
        }
        return new short[] { (short) first, (short) last, (short) firstElement, (short) lastElement };
    }
}
