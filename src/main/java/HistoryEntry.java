/**
 * One stored entry: a visited page, a bookmark, an entry the gateway asked to keep, or a menu
 * row.
 */
public final class HistoryEntry {
    // 0 visited page, 1 gateway data, 2 gateway text, 3 bookmark, 4 bookmark of a WAP page.
    public byte kind;
    public String key;
    public String value;
    public Object data;
}
