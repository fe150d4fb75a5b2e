import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The favourites page: lists the bookmarks, opens and deletes them, and adds the current page.
 * It takes the keys and commands of the page it hosts.
 */
public final class ActionTask {
    // The popup's entries, sent back to handleKey when chosen.
    private static final int OPEN = -1101;
    private static final int DELETE = -1102;

    MenuScreen popup;
    private final BrowserCanvas canvas;
    private final ItemMenu page;
    // The bookmarks in the order of the page's rows.
    private Vector bookmarks = new Vector();

    public ActionTask(BrowserCanvas canvas, ItemMenu page, int mode) {
        this.canvas = canvas;
        this.page = page;
        this.popup = new MenuScreen(2, -1, canvas, false);
        this.popup.addEntry(WebClient.messageStrings[9], OPEN, (byte) 0, null);
        this.popup.addEntry(WebClient.messageStrings[11], DELETE, (byte) 0, null);
    }

    /**
     * Reads the bookmarks, newest first, and gives the page its commands.
     */
    public final void prepare() {
        this.bookmarks.removeAllElements();
        Vector entries = GraphicsUtil.historyEntries;
        for (int i = entries.size() - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
            if (entry.kind == 3 || entry.kind == 4) {
                this.bookmarks.addElement(entry);
            }
        }
        this.page.setCommands(this.canvas.cmdSelect, this.canvas.cmdReload);
    }

    /**
     * Builds the favourites page into set, one row per bookmark.
     */
    public final void execute(ItemSet set) {
        this.prepare();
        try {
            set.pageType = 4;
            set.title = WebClient.messageStrings[5];
            Metrics writer = Metrics.forItems(set);
            writer.writeStart(0);
            writer.writeByte((byte) 0);
            for (int i = 0; i < this.bookmarks.size(); i++) {
                HistoryEntry bookmark = (HistoryEntry) this.bookmarks.elementAt(i);
                writer.writeRow(bookmark.key, bookmark.value);
            }
            if (this.bookmarks.size() == 0) {
                writer.writeString(WebClient.messageStrings[8]);
            }
            writer.finish();
            writer.close();
            set.focusIndex = (short) (this.bookmarks.size() > 0 ? 0 : -1);
        } catch (Exception e) {
            /* the page stays empty */
        }
        this.canvas.requestRepaint();
    }

    /**
     * Adds a page as a bookmark (mode 4 for a WAP page) and shows the list with it.
     */
    public final void executeAt(int mode, String title, String url) {
        if (Settings.notEmpty(url)) {
            HistoryEntry bookmark = new HistoryEntry();
            bookmark.kind = (byte) (mode == 4 ? 4 : 3);
            bookmark.key = Settings.isEmpty(title) ? url : title;
            bookmark.value = url;
            GraphicsUtil.historyEntries.addElement(bookmark);
            Settings.save();
        }
        this.execute(this.page.getCursorItem());
        this.canvas.showAlertSimple(WebClient.messageStrings[22]);
    }

    public final void handleKey(int key) {
        // The page forwards every key here, so the open popup must get them first.
        if (this.popup.state == 1) {
            this.popup.handleKey(key);
            return;
        }
        switch (key) {
        case 8:
        case 53:
        case OPEN:
            this.open();
            return;
        case DELETE:
            this.delete();
            return;
        default:
            this.page.handleKeyAction(key, 0);
            return;
        }
    }

    public final void handleCommand(Command command) {
        if (command == this.canvas.cmdSelect) {
            // Anchored by its bottom left corner, just above the bottom bar.
            this.popup.x = 0;
            this.popup.y = BrowserCanvas.bottomBar[0];
            this.popup.show(this.page);
        } else if (command == this.canvas.cmdReload) {
            this.close();
        }
        this.canvas.requestRepaint();
    }

    private HistoryEntry focused() {
        ItemSet set = this.page.getCursorItem();
        if (set == null || set.focusIndex < 0 || set.focusIndex >= this.bookmarks.size()) {
            return null;
        }
        return (HistoryEntry) this.bookmarks.elementAt(set.focusIndex);
    }

    private void open() {
        HistoryEntry bookmark = this.focused();
        if (bookmark != null) {
            this.close();
            // Mode 1 loads a WAP page; openUrl would fold a 4 into 0, an HTML page.
            this.canvas.openUrl(bookmark.value, null, bookmark.kind == 4 ? 1 : 0);
        }
    }

    private void delete() {
        HistoryEntry bookmark = this.focused();
        if (bookmark != null) {
            GraphicsUtil.historyEntries.removeElement(bookmark);
            Settings.save();
            this.execute(this.page.getCursorItem());
        }
    }

    private void close() {
        BrowserCanvas canvas = this.canvas;
        this.page.dispose();
        canvas.requestRepaint();
    }

    /**
     * Draws a bookmark's row: its title, and its address below in the small font.
     */
    public static void paintElement(Graphics g, ItemSet ls, int index) {
        int offset = ls.elementDataOffset[index];
        Object[] title = Settings.readEntry(ls.elementData, offset);
        Object[] url = Settings.readEntry(ls.elementData, ((Integer) title[1]).intValue());
        int x = ls.elementX[index];
        int y = ls.elementY[index];
        int width = ls.elementWidth[index];
        int titleHeight = Settings.fontHeight(Settings.baseFont);
        boolean focused = index == ls.focusIndex;
        GraphicsUtil.saveState(g);
        if (focused) {
            g.setColor(BrowserCanvas.darkMode ? 2520357 : 4317505);
            g.fillRect(x + BrowserCanvas.originX, y + BrowserCanvas.originY, width, ls.elementHeight[index]);
        }
        g.setColor(focused ? 16777215 : BrowserCanvas.darkMode ? 11184810 : 0);
        g.setFont(Settings.getFont(Settings.baseFont));
        GraphicsUtil.drawText((String) title[0], x + 4, y + Metrics.rowHeight, width - 8, titleHeight, 1, 1, g);
        g.setColor(focused ? 14474460 : 7829367);
        g.setFont(Settings.getFont(Settings.lineSpacing));
        GraphicsUtil.drawText((String) url[0], x + 4, y + Metrics.rowHeight + titleHeight, width - 8,
                Settings.fontHeight(Settings.lineSpacing), 1, 1, g);
        GraphicsUtil.restoreState(g);
    }
}
