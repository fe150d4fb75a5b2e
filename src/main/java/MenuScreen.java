import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menus drawn over the page on the canvas. Three families share this class: the main menu that
 * the left soft key opens (groups, each with a sub-list beside it, and single entries such as
 * Exit), the flat popups (toolbar, option and context menu) that open at a point of the page, and
 * the numbered shortcut popup that '#' opens, where a key picks its row at once.
 *
 * Rows are HistoryEntry objects: key holds the label, kind the action code, and data either the
 * Vector of a group's rows or, in the shortcut popup, the Integer id that goes to the page.
 */
public final class MenuScreen {
    /** Standard popup width; ItemMenu centres a popup with it before the popup opens. */
    static int menuWidth = 0;

    /** 0 closed, 1 open. */
    byte state = 0;
    /** Anchor of a popup, set by ItemMenu.showPopup before show. */
    int x = 0;
    int y = 0;
    /** The soft-key commands the bottom bar shows while this menu is open. */
    Command leftCommand = null;
    Command rightCommand = null;

    private final BrowserCanvas canvas;
    private final Vector entries;
    // The main menu docks at the bottom left; popups go to (x, y).
    private final boolean mainMenu;
    // A positive kind anchors a popup by its top-left corner, a negative one by its bottom-left
    // corner (the shortcut popup is given a spot just above the bottom bar).
    private final int kind;
    // The most rows a popup shows at once; 0 means as many as the screen holds.
    private final int rows;
    private final boolean numbered;
    // The page that opened the menu; shortcut ids are sent back to it.
    private ItemMenu owner = null;
    private int selected = 0;
    private int top = 0;
    // The selected row of the open sub-list, or -1 while the sub-list is closed.
    private int subSelected = -1;
    private int subTop = 0;
    // Where the lists were laid out last ({x, y, width, height}); paint and taps use the same.
    private int rowHeight = 1;
    private final int[] box = new int[4];
    private int boxRows = 0;
    private final int[] subBox = new int[4];
    private int subRows = 0;

    /**
     * The main menu; startApp fills it with its groups and Exit.
     */
    public MenuScreen(BrowserCanvas canvas) {
        this(0, 0, canvas, false, true);
    }

    /**
     * A flat popup (toolbar, option or context menu) of at most rows visible rows.
     */
    public MenuScreen(int rows, int kind, BrowserCanvas canvas) {
        this(rows, kind, canvas, false, false);
    }

    /**
     * A popup whose rows are labelled with the keys that pick them when numbered is set.
     */
    public MenuScreen(int count, int kind, BrowserCanvas canvas, boolean numbered) {
        this(count, kind, canvas, numbered, false);
    }

    private MenuScreen(int rows, int kind, BrowserCanvas canvas, boolean numbered, boolean mainMenu) {
        this.canvas = canvas;
        this.rows = rows;
        this.kind = kind;
        this.numbered = numbered;
        this.mainMenu = mainMenu;
        this.entries = new Vector(rows > 0 ? rows : 8);
        MenuScreen.updateWidth(canvas);
    }

    /**
     * Adds a row running action code; group null adds it at the top level. Returns the row, which
     * later rows can be attached to: a top-level row with code 0 is a group.
     */
    public final HistoryEntry addItem(String label, byte code, HistoryEntry group) {
        HistoryEntry entry = new HistoryEntry();
        entry.key = label;
        entry.kind = code;
        if (group == null && code == 0) {
            entry.data = new Vector(6);
        }
        this.attach(entry, group);
        return entry;
    }

    /**
     * Adds a shortcut row whose choice sends id to the page as a key code.
     */
    public final void addEntry(String label, int id, byte kind, HistoryEntry group) {
        HistoryEntry entry = new HistoryEntry();
        entry.key = label;
        entry.kind = kind;
        entry.data = new Integer(id);
        this.attach(entry, group);
    }

    private void attach(HistoryEntry entry, HistoryEntry group) {
        if (group == null) {
            this.entries.addElement(entry);
            return;
        }
        // A row given as a group becomes one when its first child arrives.
        if (!(group.data instanceof Vector)) {
            group.data = new Vector(6);
        }
        ((Vector) group.data).addElement(entry);
    }

    /**
     * Opens the menu for the page owner with its first row selected.
     */
    public final void show(ItemMenu owner) {
        this.owner = owner;
        this.selected = 0;
        this.top = 0;
        this.subSelected = -1;
        this.subTop = 0;
        // The bar names what the soft keys do here: the left one selects, the right one closes.
        this.leftCommand = this.canvas.cmdMenu;
        this.rightCommand = this.canvas.cmdCancel;
        MenuScreen.updateWidth(this.canvas);
        this.state = 1;
        this.canvas.requestRepaint();
    }

    public final void close() {
        this.state = 0;
        this.subSelected = -1;
        // Drops the page so a closed menu does not keep a disposed page alive.
        this.owner = null;
        this.canvas.requestRepaint();
    }

    /**
     * Runs menu action code on the canvas, as a chosen row does.
     */
    public final void dispatch(int code) {
        this.canvas.handleAction((byte) code, (byte) -128, null);
    }

    /**
     * Handles a key (a program code after the canvas mapped it) while the menu is open.
     */
    public final void handleKey(int key) {
        if (this.state != 1) {
            return;
        }
        if (this.numbered) {
            // Digits, '*' and '#' pick their row at once, so only 1 and 6 move the selection here.
            int pick = MenuScreen.keyIndex(key);
            if (pick != -1) {
                if (pick < this.entries.size()) {
                    this.selected = pick;
                    this.choose((HistoryEntry) this.entries.elementAt(pick));
                }
                return;
            }
        }
        boolean inSub = this.subSelected >= 0;
        if (key == 1 || key == 50) {
            this.move(-1);
        } else if (key == 6 || key == 56) {
            this.move(1);
        } else if (key == 8 || key == 53 || key == -6) {
            this.activate();
            return;
        } else if (key == 5 || key == 54) {
            if (!inSub) {
                this.openGroup();
            }
        } else if (key == 2 || key == 52) {
            if (inSub) {
                this.subSelected = -1;
            }
        } else if (key == -7 || key == -11 || key == -8) {
            // Closing a sub-list goes back to the groups; closing the groups closes the menu.
            if (!inSub) {
                this.close();
                return;
            }
            this.subSelected = -1;
        } else {
            return;
        }
        this.canvas.requestRepaint();
    }

    /**
     * Handles a tap while the menu is open: a row is chosen (a group opens), a tap elsewhere in
     * the content closes the menu, and the bottom bar acts as the soft keys.
     */
    public final void handleClick(int px, int py) {
        if (this.state != 1) {
            return;
        }
        if (py >= BrowserCanvas.bottomBar[0] && BrowserCanvas.bottomBar[1] > BrowserCanvas.bottomBar[0]) {
            // The soft-key labels sit at the ends of the bar, so its outer thirds are the keys.
            int zone = BrowserCanvas.screenWidth / 3;
            if (px < zone) {
                this.handleKey(-6);
            } else if (px >= BrowserCanvas.screenWidth - zone) {
                this.handleKey(-7);
            } else {
                this.close();
            }
            return;
        }
        this.layout();
        // The sub-list is drawn over the groups, so it is hit first.
        if (this.subSelected >= 0 && MenuScreen.inside(this.subBox, px, py)) {
            int row = this.rowAt(this.subBox, this.subTop, this.subRows, py);
            if (row != -1) {
                this.subSelected = row;
                this.activate();
            }
            return;
        }
        if (MenuScreen.inside(this.box, px, py)) {
            int row = this.rowAt(this.box, this.top, this.boxRows, py);
            if (row != -1) {
                this.selected = row;
                this.subSelected = -1;
                this.activate();
            }
            return;
        }
        this.close();
    }

    private void move(int delta) {
        // The selection wraps at both ends.
        if (this.subSelected >= 0) {
            int n = this.children(this.selected).size();
            if (n > 0) {
                this.subSelected = (this.subSelected + delta + n) % n;
            }
            return;
        }
        int n = this.entries.size();
        if (n > 0) {
            this.selected = (this.selected + delta + n) % n;
        }
    }

    /**
     * Selects the current row: a group opens its sub-list, any other row is chosen.
     */
    private void activate() {
        if (this.subSelected >= 0) {
            Vector list = this.children(this.selected);
            if (this.subSelected < list.size()) {
                this.choose((HistoryEntry) list.elementAt(this.subSelected));
            }
            return;
        }
        if (this.selected < 0 || this.selected >= this.entries.size()) {
            return;
        }
        HistoryEntry entry = (HistoryEntry) this.entries.elementAt(this.selected);
        if (entry.data instanceof Vector) {
            this.openGroup();
        } else {
            this.choose(entry);
        }
    }

    private void openGroup() {
        if (this.children(this.selected).size() > 0) {
            this.subSelected = 0;
            this.subTop = 0;
            this.canvas.requestRepaint();
        }
    }

    /**
     * Closes the menu, then runs the row: an id row goes to the page as a key, any other row runs
     * its action code.
     */
    private void choose(HistoryEntry entry) {
        ItemMenu page = this.owner;
        // Closed first: the page hands keys to an open popup, and the action may open another.
        this.close();
        if (entry.data instanceof Integer) {
            if (page == null) {
                page = this.canvas.currentPage();
            }
            // dispatchKey reaches the page's host when it has one (the favourites page's own
            // popup ids), else the page's own key handling (the shortcut ids -1001..-1012).
            if (page != null) {
                page.dispatchKey(((Integer) entry.data).intValue(), 0);
            }
            return;
        }
        this.dispatch(entry.kind);
    }

    private Vector children(int index) {
        if (index >= 0 && index < this.entries.size()) {
            Object data = ((HistoryEntry) this.entries.elementAt(index)).data;
            if (data instanceof Vector) {
                return (Vector) data;
            }
        }
        return new Vector(0);
    }

    /**
     * The row a key picks in the numbered popup: '0'..'9' rows 0..9, '*' row 10, '#' row 11.
     */
    private static int keyIndex(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        }
        if (key == 42) {
            return 10;
        }
        if (key == 35) {
            return 11;
        }
        return -1;
    }

    /**
     * The key label of a numbered row, the inverse of keyIndex.
     */
    private static String keyLabel(int index) {
        if (index <= 9) {
            return new StringBuffer().append(index).append(".").toString();
        }
        if (index == 10) {
            return "*.";
        }
        if (index == 11) {
            return "#.";
        }
        return "";
    }

    private String labelAt(Vector list, int index, boolean numberedRows) {
        String label = ((HistoryEntry) list.elementAt(index)).key;
        if (label == null) {
            label = "";
        }
        return numberedRows ? new StringBuffer().append(MenuScreen.keyLabel(index)).append(' ').append(label).toString() : label;
    }

    private static void updateWidth(BrowserCanvas canvas) {
        // The canvas centres the shortcut popup with the width of this sample row ("1." and seven
        // wide glyphs), so it is the width every popup is centred by; a popup with longer rows
        // grows by the same amount on both sides (see layout).
        int width = Settings.stringWidth(canvas.baseFont, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd");
        if (width > BrowserCanvas.contentWidth - 2) {
            width = BrowserCanvas.contentWidth - 2;
        }
        MenuScreen.menuWidth = width > 0 ? width : 0;
    }

    private int widest(Vector list, boolean numberedRows, int arrowWidth) {
        int widest = 0;
        for (int i = 0; i < list.size(); i++) {
            int w = Settings.stringWidth(this.canvas.baseFont, this.labelAt(list, i, numberedRows));
            if (((HistoryEntry) list.elementAt(i)).data instanceof Vector) {
                w += arrowWidth;
            }
            if (w > widest) {
                widest = w;
            }
        }
        return widest;
    }

    /**
     * Places the lists from the screen, the font and the selection, and scrolls each list so its
     * selected row shows.
     */
    private void layout() {
        int pad = Metrics.padding;
        this.rowHeight = Settings.fontHeight(this.canvas.baseFont) + pad;
        if (this.rowHeight <= 0) {
            this.rowHeight = 1;
        }
        int bottom = BrowserCanvas.contentHeight > 0 ? BrowserCanvas.contentHeight : BrowserCanvas.screenHeight;
        if (BrowserCanvas.bottomBar[0] > 0 && BrowserCanvas.bottomBar[0] < bottom) {
            bottom = BrowserCanvas.bottomBar[0];
        }
        int maxWidth = BrowserCanvas.contentWidth > 2 ? BrowserCanvas.contentWidth - 2 : BrowserCanvas.screenWidth;
        int fitRows = (bottom - 2) / this.rowHeight;
        if (fitRows < 1) {
            fitRows = 1;
        }
        int arrowWidth = Settings.stringWidth(this.canvas.baseFont, ">") + pad;

        int capacity = this.rows > 0 && this.rows < fitRows ? this.rows : fitRows;
        int count = this.entries.size();
        this.boxRows = count < capacity ? count : capacity;
        int width = this.widest(this.entries, this.numbered, arrowWidth) + 2 * pad + 2;
        if (!this.mainMenu && width < MenuScreen.menuWidth) {
            width = MenuScreen.menuWidth;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        int height = this.boxRows * this.rowHeight + 2;
        int left;
        int upper;
        if (this.mainMenu) {
            left = 0;
            upper = bottom - height;
        } else {
            // x is the left edge of a popup menuWidth wide; a wider one keeps the same centre.
            left = this.x - (width > MenuScreen.menuWidth ? (width - MenuScreen.menuWidth) / 2 : 0);
            upper = this.kind < 0 ? this.y - height : this.y;
        }
        // Clamped into the content area, right and bottom edges first.
        if (left + width > maxWidth + 2) {
            left = maxWidth + 2 - width;
        }
        if (left < 0) {
            left = 0;
        }
        if (upper + height > bottom) {
            upper = bottom - height;
        }
        if (upper < 0) {
            upper = 0;
        }
        MenuScreen.setBox(this.box, left, upper, width, height);
        this.top = MenuScreen.scrollTo(this.selected, this.top, this.boxRows, count);

        if (this.subSelected < 0) {
            this.subRows = 0;
            return;
        }
        // The sub-list opens beside its group row, moved left over the groups on narrow screens.
        Vector list = this.children(this.selected);
        int subCount = list.size();
        this.subRows = subCount < fitRows ? subCount : fitRows;
        int subWidth = this.widest(list, false, arrowWidth) + 2 * pad + 2;
        if (subWidth > maxWidth) {
            subWidth = maxWidth;
        }
        int subHeight = this.subRows * this.rowHeight + 2;
        int subLeft = left + width - 1;
        if (subLeft + subWidth > maxWidth + 2) {
            subLeft = maxWidth + 2 - subWidth;
        }
        if (subLeft < 0) {
            subLeft = 0;
        }
        int subUpper = upper + (this.selected - this.top) * this.rowHeight;
        if (subUpper + subHeight > bottom) {
            subUpper = bottom - subHeight;
        }
        if (subUpper < 0) {
            subUpper = 0;
        }
        MenuScreen.setBox(this.subBox, subLeft, subUpper, subWidth, subHeight);
        this.subTop = MenuScreen.scrollTo(this.subSelected, this.subTop, this.subRows, subCount);
    }

    private static void setBox(int[] b, int left, int upper, int width, int height) {
        b[0] = left;
        b[1] = upper;
        b[2] = width;
        b[3] = height;
    }

    /**
     * The first visible row that keeps row sel in a window of visible rows.
     */
    private static int scrollTo(int sel, int first, int visible, int count) {
        if (visible <= 0) {
            return 0;
        }
        if (sel < first) {
            first = sel;
        }
        if (sel >= first + visible) {
            first = sel - visible + 1;
        }
        if (first > count - visible) {
            first = count - visible;
        }
        return first < 0 ? 0 : first;
    }

    private static boolean inside(int[] b, int px, int py) {
        return px >= b[0] && px < b[0] + b[2] && py >= b[1] && py < b[1] + b[3];
    }

    private int rowAt(int[] b, int first, int visible, int py) {
        int row = (py - b[1] - 1) / this.rowHeight;
        if (py - b[1] - 1 < 0 || row >= visible) {
            return -1;
        }
        return first + row;
    }

    private static int colour(int day, int dark) {
        return BrowserCanvas.darkMode ? dark : day;
    }

    public final void paint(Graphics g) {
        if (this.state != 1 || this.entries.size() == 0) {
            return;
        }
        Font font = Settings.getFont(this.canvas.baseFont);
        if (font == null) {
            font = Font.getDefaultFont();
        }
        g.setFont(font);
        this.layout();
        boolean inSub = this.subSelected >= 0;
        this.paintList(g, this.entries, this.box, this.top, this.boxRows, this.selected, !inSub, this.numbered);
        if (inSub) {
            this.paintList(g, this.children(this.selected), this.subBox, this.subTop, this.subRows,
                    this.subSelected, true, false);
        }
    }

    /**
     * Draws one list in box b: rows first..first+visible-1, row sel highlighted (in a paler colour
     * when active is off, i.e. the group whose sub-list is open), groups marked with an arrow and
     * small triangles where more rows lie above or below.
     */
    private void paintList(Graphics g, Vector list, int[] b, int first, int visible, int sel, boolean active,
            boolean numberedRows) {
        int pad = Metrics.padding;
        int spec = this.canvas.baseFont;
        g.setColor(MenuScreen.colour(0xFFFFFF, 0x1E221E));
        g.fillRect(b[0], b[1], b[2], b[3]);
        g.setColor(MenuScreen.colour(0x079207, 0x3C463C));
        g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
        int arrowWidth = Settings.stringWidth(spec, ">") + pad;
        for (int r = 0; r < visible; r++) {
            int index = first + r;
            if (index >= list.size()) {
                break;
            }
            boolean group = ((HistoryEntry) list.elementAt(index)).data instanceof Vector;
            int rowTop = b[1] + 1 + r * this.rowHeight;
            boolean chosen = index == sel;
            if (chosen) {
                g.setColor(active ? MenuScreen.colour(0x0CB00B, 0x2E3E2E) : MenuScreen.colour(0xC6EBC6, 0x283028));
                g.fillRect(b[0] + 1, rowTop, b[2] - 2, this.rowHeight);
            }
            g.setColor(chosen && active ? MenuScreen.colour(0xFFFFFF, 0xA8B4A8) : MenuScreen.colour(0x1A1A1A, 0x76827A));
            int room = b[2] - 2 * pad - 2 - (group ? arrowWidth : 0);
            String label = Settings.truncate(this.labelAt(list, index, numberedRows), room, spec, "..");
            g.drawString(label, b[0] + 1 + pad, rowTop + pad / 2, Graphics.TOP | Graphics.LEFT);
            if (group) {
                g.drawString(">", b[0] + b[2] - 1 - pad, rowTop + pad / 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.setColor(MenuScreen.colour(0x079207, 0x56625A));
        int mid = b[0] + b[2] - 1 - pad - 3;
        if (first > 0) {
            g.fillTriangle(mid, b[1] + 1, mid - 3, b[1] + 4, mid + 3, b[1] + 4);
        }
        if (first + visible < list.size()) {
            int low = b[1] + b[3] - 2;
            g.fillTriangle(mid, low, mid - 3, low - 3, mid + 3, low - 3);
        }
    }
}
