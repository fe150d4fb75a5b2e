/*
 * Reads one gateway answer from two streams and applies it in three steps. parseHeader reads the
 * fixed fields, cookie pairs, stored entries and message from the DataInputStream. parseBody then
 * reads the page bytes as one length-prefixed packet through the PacketReader. finish must run
 * after both, because it uses the body. In mode 2 it only fills the item set; otherwise it updates
 * the shared session id, cookie store and GraphicsUtil.historyEntries, shows the page in the tab,
 * logs the visit and saves.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a gateway answer (after its length) into a page and hands on what it carries: the
 * session id, cookies, stored entries and a message. Mode 2 reads stored data, which only fills
 * the page.
 */
public final class ResponseParser {
    // Visited pages kept in the history.
    private static final int MAX_VISITS = 30;

    private final BrowserCanvas canvas;
    private final ItemMenu tab;
    private final ItemSet set;
    private final DataInputStream in;
    private final PacketReader reader;
    private final int mode;

    private byte status;
    private String url;
    private String title;
    private byte pageType;
    private int pageFlags;
    private int sessionId;
    private String[] cookieNames;
    private String[] cookieValues;
    private Vector entries = new Vector();
    private String message;
    private byte[] body;

    public ResponseParser(BrowserCanvas canvas, ItemMenu tab, ItemSet set, DataInputStream in, PacketReader reader, int mode) {
        this.canvas = canvas;
        this.tab = tab;
        this.set = set;
        this.in = in;
        this.reader = reader;
        this.mode = mode;
    }

    public final void parseHeader() throws IOException {
        this.status = this.in.readByte();
        this.url = this.in.readUTF();
        this.title = this.in.readUTF();
        this.pageType = this.in.readByte();
        this.pageFlags = this.in.readInt();
        this.sessionId = this.in.readInt();
        // Counts are read as signed shorts; names and values alternate on the wire, so index i of
        // both arrays is one cookie.
        int count = this.in.readShort();
        this.cookieNames = new String[count];
        this.cookieValues = new String[count];
        for (int i = 0; i < count; i++) {
            this.cookieNames[i] = this.in.readUTF();
            this.cookieValues[i] = this.in.readUTF();
        }
        count = this.in.readShort();
        for (int i = 0; i < count; i++) {
            HistoryEntry entry = new HistoryEntry();
            entry.kind = this.in.readByte();
            entry.key = this.in.readUTF();
            entry.value = this.in.readUTF();
            this.entries.addElement(entry);
        }
        this.message = this.in.readUTF();
    }

    public final void parseBody() throws IOException {
        this.body = this.reader.readPacket();
    }

    /**
     * Applies the answer; runs after the streams are closed, so it reads only what was parsed.
     */
    public final void finish() {
        if (this.mode == 2) {
            if (this.body.length > 0) {
                this.set.title = this.title;
                this.set.load(this.body);
            }
            return;
        }
        // A session id of 0 keeps the id already held.
        if (this.sessionId != 0) {
            BrowserCanvas.sessionId = this.sessionId;
        }
        this.canvas.cookieStore.replace(this.cookieNames, this.cookieValues);
        boolean startPage = false;
        Vector stored = GraphicsUtil.historyEntries;
        for (int i = 0; i < this.entries.size(); i++) {
            HistoryEntry entry = (HistoryEntry) this.entries.elementAt(i);
            // An incoming entry replaces a stored kind 1 or 2 entry with the same key, since
            // getEntry matches only those, and goes to the end as the newest.
            HistoryEntry old = Settings.getEntry(entry.key);
            if (old != null) {
                stored.removeElement(old);
            }
            stored.addElement(entry);
            // Any entry keyed "lp_navi" makes finish reload the start page later on.
            startPage |= "lp_navi".equals(entry.key);
        }
        // A nonzero status shows the message and saves the entries just applied, but leaves the
        // page as it is.
        if (this.status != 0) {
            this.canvas.showAlertSimple(this.message);
            Settings.save();
            return;
        }
        // An empty body keeps the current page; only the start page, save and message steps
        // follow.
        if (this.body.length > 0) {
            this.set.url = this.url;
            this.set.title = this.title;
            this.set.pageType = this.pageType;
            this.set.pageFlags = this.pageFlags;
            this.set.scrollY = 0;
            this.set.focusIndex = -1;
            this.set.load(this.body);
            // The set joins the tab only when the tab has an item list and does not hold it yet.
            if (this.tab.items != null && !this.tab.items.contains(this.set)) {
                this.tab.addItem(this.set);
            }
            this.tab.reapplyCommands();
            this.addVisit(stored);
            BrowserCanvas.lastUrl = this.url;
        }
        if (startPage) {
            this.canvas.getStartPage(true);
        }
        Settings.save();
        if (Settings.notEmpty(this.message)) {
            this.canvas.showAlertSimple(this.message);
        }
        this.canvas.requestRepaint();
    }

    /**
     * Records the page as the newest visit, dropping an older visit of the same address and the
     * oldest beyond the limit.
     */
    private void addVisit(Vector stored) {
        int visits = 0;
        // Scans from newest to oldest. A visit to this address is removed without being counted,
        // so a page never appears twice. Every other visit is counted, and the 30th and older are
        // removed. For example, with 30 older visits elsewhere, the oldest goes, leaving 29 plus
        // the new one.
        for (int i = stored.size() - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry) stored.elementAt(i);
            if (entry.kind == 0 && this.url.equals(entry.value) || entry.kind == 0 && ++visits >= MAX_VISITS) {
                stored.removeElementAt(i);
            }
        }
        HistoryEntry visit = new HistoryEntry();
        // A blank title falls back to the address as the visit's label.
        visit.key = Settings.isEmpty(this.title) ? this.url : this.title;
        visit.value = this.url;
        stored.addElement(visit);
    }
}
