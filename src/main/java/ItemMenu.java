/*
 * Keeps a history of loaded pages (ItemSet objects) for one browser view, with a cursor on the
 * page being shown, and turns key presses and soft-key commands into scrolling, focus moves, form
 * edits and canvas actions. addItem trims the forward history and the oldest entries before
 * appending, and navigate moves the cursor one step back or forward. Keys enter through
 * dispatchKey: a bound ActionTask, an open popup or handleKeyAction gets each key, in that order.
 * paint draws the sliding title bar, line backgrounds and the visible elements through paintItem,
 * and it shares scrollY and titleBounds with scrollBy and moveSelection. Menus can be chained with
 * link, and dispose releases the pages and tears down the rest of the chain.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * kind 0 is the main view; any positive kind counts as a sub menu, which refuses history
 * navigation, keeps at most two history entries and fails canAct.
 */
public final class ItemMenu {
    /**
     * Owner of the commands, popups and repaint flags; dispose sets it to null, so the repaint
     * helpers test it before use.
     */
    BrowserCanvas context = null;
    /**
     * Main popup; a popup counts as open while its state field is 1, and the main popup is always
     * checked before sidePopup.
     */
    MenuScreen popup = null;
    /**
     * prev and next form a doubly linked chain that link builds and dispose takes apart.
     */
    private ItemMenu prev = null;
    private ItemMenu next = null;
    /**
     * Last commands requested for the soft keys; when a popup is open these can differ from what
     * the popup shows, and reapplyCommands pushes them again.
     */
    Command leftCommand = null;
    Command rightCommand = null;
    /**
     * Context popup opened by showPopup; handleKeyAction drops the reference once the popup
     * reports state 0.
     */
    MenuScreen sidePopup = null;
    /**
     * ItemSet pages in history order, oldest first; cursor indexes the one being shown.
     */
    Vector items;
    /**
     * Only dispose reads this table here: it releases every ItemSet value and then clears it.
     */
    private Hashtable cache = new Hashtable();
    /**
     * Index into items, -1 while the history is empty; setCursor stores it through a byte, so
     * indexes must stay within 127.
     */
    private int cursor = -1;
    /**
     * Cancelled when it is replaced, when the state returns to 0 and on dispose.
     */
    Overlay listener = null;
    /**
     * setState handles 0, 1 and 3, and dispose sets 2; isBusy treats 1 and 3 as busy.
     */
    byte state = 0;
    byte kind = 0;
    String label = null;
    /**
     * setState resets scrollPos to 0 and mode to 1 each time state 1 is entered.
     */
    int scrollPos = 0;
    int mode = 1;

    // Task that handles keys and commands for this menu instead of the menu itself.
    ActionTask host = null;

    /**
     * Creates a main view (kind 0).
     */
    public ItemMenu(BrowserCanvas context) {
        this(context, (byte) 0);
    }

    public ItemMenu(BrowserCanvas context, byte kind) {
        this.context = context;
        this.kind = kind;
        this.items = new Vector();
        // Each kind picks its soft keys: kind 0 takes the canvas menu as popup with Select on the
        // left, kind 1 gets Delete and Reload, kind 9 gets Menu and Reload, and any other kind
        // starts with no commands. Since items is still empty, setCommands leaves the right key
        // empty for kind 0.
        switch (kind) {
        case 0:
            this.popup = context.menu;
            this.setCommands(context.cmdSelect, null);
            return;
        case 1:
            this.setCommands(context.cmdDelete, context.cmdReload);
            return;
        case 9:
            this.setCommands(context.cmdMenu, context.cmdReload);
            break;
        default:
            break;
        }
    }

    /**
     * Binds this menu to a task; the menu then uses the task's popup.
     */
    public final void setHost(ActionTask host) {
        // host is assigned first because the popup is read from it; a null host throws a
        // NullPointerException here.
        this.host = host;
        this.popup = this.host.popup;
    }

    /**
     * Returns the currently-open popup (the main menu or the side popup),
     * or null if neither is open.
     */
    public final MenuScreen getActivePopup() {
        // When both popups are open, the main one wins.
        if (this.popup != null && this.popup.state == 1) {
            return this.popup;
        }
        if (this.sidePopup != null && this.sidePopup.state == 1) {
            return this.sidePopup;
        }
        return null;
    }

    /**
     * Returns the last menu linked after this one, or null.
     */
    public final ItemMenu getRoot() {
        // Recurses down the next chain: for A→B→C, C returns null, B returns C and A returns C. A
        // menu with no next returns null, never itself.
        if (this.next != null) {
            ItemMenu root = this.next.getRoot();
            if (root == null) {
                return next;
            }
            return root;
        }
        return null;
    }

    /**
     * Link another menu for next and previous navigation.
     */
    public final void link(ItemMenu menu) {
        // A null argument is ignored. Only menu.prev is set on the new partner; a previous next
        // keeps its own prev.
        if (menu != null) {
            if (menu == this) {
                // Linking a menu to itself throws a plain checked Exception, which sneakyThrow
                // lets escape without a throws clause.
                throw ItemMenu.<RuntimeException>sneakyThrow(new Exception());
            }
            this.next = menu;
            menu.prev = this;
        }
    }

    public final void setState(int state) {
        // Returning on an unchanged state keeps repeated calls from resetting the commands, scroll
        // position or listener.
        if (this.state == state) {
            return;
        }
        this.state = (byte) state;
        switch (state) {
        case 0:
        case 3:
            // When an open popup of the current page takes the Select command, the menu's own
            // leftCommand and rightCommand keep their old values; otherwise setCommands stores
            // Select and the right key is worked out there.
            if (!this.applyCommands(this.context.cmdSelect, null)) {
                this.setCommands(this.context.cmdSelect, null);
            }
            this.label = null;
            break;
        case 1:
            // Entering state 1 leaves the left key empty and puts New on the right; handleCommand
            // maps New back to state 0.
            this.setCommands(null, this.context.cmdNew);
            this.scrollPos = 0;
            this.mode = 1;
            break;
        default:
            break;
        }
        // The listener is cancelled only on the move to state 0, not on the move to state 3.
        if (this.listener != null && state == 0) {
            this.listener.cancel();
            this.listener = null;
        }
    }

    /**
     * Apply the given commands to a currently-open popup (main or side) of the current page.
     * Returns true if a popup was updated.
     */
    private final boolean applyCommands(Command left, Command right) {
        MenuScreen cp = null;
        // A popup is updated only while this menu is the canvas's current page, so a background
        // menu never changes what the open popup shows.
        if (this.popup != null && this.popup.state == 1 && this == this.context.currentPage()) {
            cp = this.popup;
        } else if (this.sidePopup != null && this.sidePopup.state == 1 && this == this.context.currentPage()) {
            cp = this.sidePopup;
        }
        if (cp != null) {
            cp.leftCommand = left;
            cp.rightCommand = right;
            return true;
        }
        return false;
    }

    /**
     * Re-applies the last requested left/right commands.
     */
    public final void reapplyCommands() {
        // Sends the stored pair through setCommands again, so the exit rule for the right key is
        // checked against the cursor as it is now.
        this.setCommands(this.leftCommand, this.rightCommand);
    }

    /**
     * Set the left and right soft key commands.
     */
    public final void setCommands(Command left, Command right) {
        // The popup receives the right command as passed in, before the exit rule below may change
        // the stored value.
        this.applyCommands(left, right);
        this.leftCommand = left;
        this.rightCommand = right;
        // Offer the exit command only when there is a previous item
        if ((this.rightCommand == null || this.rightCommand == this.context.cmdExit)
                && this.kind == 0 && left == this.context.cmdSelect) {
            int i = this.findNextIndex(-1);
            if (i != -1) {
                this.rightCommand = this.context.cmdExit;
                return;
            }
            this.rightCommand = null;
        }
    }

    /**
     * Replaces the current listener, cancelling the previous one.
     */
    public final void setListener(Overlay listener) {
        // Passing the current listener again does not cancel it; only a different object cancels
        // the old one.
        if (this.listener != null && listener != this.listener) {
            this.listener.cancel();
        }
        this.listener = listener;
    }

    /**
     * Appends a page, dropping the pages after the cursor and the oldest ones beyond the limit.
     */
    public final void addItem(ItemSet ls) {
        // A null page or one with a negative pageType is ignored.
        if (ls != null && ls.pageType >= 0) {
            // i is the list length allowed after the append: Settings.maxPages() + 1, or 3 for a
            // sub menu.
            int i = Settings.maxPages() + 1;
            if (this.isSubMenu()) {
                i = 3;
            }
            // Number of forward entries after the cursor; they are dropped when a new page arrives
            // while the user is back in history.
            int afterCursor = this.items.size() - this.cursor - 1;
            if (this.cursor != this.items.size() - 1) {
                // applyAction with action 4 releases and removes every entry after the cursor,
                // leaving the cursor on the last entry.
                this.applyAction((byte) 4, afterCursor);
            }
            // The oldest entries are counted after that drop, so only a list still full loses any.
            int oldest = this.items.size() - (i - 1);
            // Example: with room for 4 entries and 4 already held with the cursor on the last,
            // oldest is 1. applyAction then removes index 0 and lowers the cursor to 2, and the
            // append brings the list back to 4 with the cursor at 3. When oldest is 0 or less,
            // applyAction returns at once.
            this.applyAction((byte) 4, oldest);
            this.items.addElement(ls);
            // The new page becomes current, and setCursor also clears the canvas image cache.
            this.setCursor((byte) (this.items.size() - 1));
        }
    }

    /**
     * Apply the given action to a range of Items. Returns the number of Items affected.
     */
    public final int applyAction(byte action, int limit) {
        // i counts the pages affected and is returned even when an exception stops the work
        // midway.
        int i = 0;
        try {
            if (this.cursor == 0 && this.cursor == -1) {
                return 0;
            }
            int size = this.items.size();
            int last = size - 1;
            // count is capped at the last index, so at least one entry remains after a removal.
            int count = limit > last ? last : limit;
            if (count <= 0 && action == 4) {
                return 0;
            }
            // Pausing or resuming a list of at most two entries while not busy touches every
            // entry, not just those outside the cursor.
            if (count <= 1 && size <= 2 && !this.isBusy() && (action == 1 || action == 2)) {
                return this.applyActionRange(action, 0, size, 0);
            }
            // The entries after the cursor are always processed in full, whatever the limit.
            // remaining is the part of count still owed, and it is taken from the front of the
            // list.
            i = this.applyActionRange(action, this.cursor + 1, size, 0);
            int remaining = count - i;
            i = this.applyActionRange(action, 0, remaining, i);
            // Removing entries before the cursor shifts the current page down, so the cursor drops
            // by the same amount to keep pointing at it.
            if (action == 4 && remaining > 0) {
                this.cursor -= remaining;
            }
            // Any Throwable, including out-of-memory, is swallowed, and the count reached so far
            // is returned.
            Settings.collectGarbage();
        } catch (Throwable e) {
            /* empty */
        }
        return i;
    }

    /**
     * Apply action to range of items.
     */
    private int applyActionRange(byte action, int start, int limit, int accum) {
        // Actions: 1 pauses, 2 resumes, 3 releases a page once and sets stateFlags bit 2 so a
        // later call skips it, 4 releases. accum grows only for non-null entries.
        int i = start;
        for (; i < limit; i++) {
            ItemSet ls = this.itemAt(i);
            if (ls != null) {
                if (action == 1) {
                    ls.pause();
                } else if (action == 2) {
                    ls.resume();
                } else if (action == 3) {
                    if (!Settings.hasFlag(ls.stateFlags, 2)) {
                        ls.release(false);
                        ls.stateFlags = (byte) (ls.stateFlags | 2);
                    }
                } else if (action == 4) {
                    ls.release(false);
                }
                accum++;
            }
        }
        // Removal happens in a second loop because removing inside the first would shift the
        // indexes being walked. Each removal takes the element at start, since later ones move
        // down into it, so limit - start elements go.
        for (i = start; i < limit; i++) {
            if (action == 4) {
                this.items.removeElementAt(start);
            }
        }
        return accum;
    }

    /**
     * Returns the item at index i, or null.
     */
    private ItemSet itemAt(int index) {
        // Null items, an empty list or a negative index give null, and an index past the end is
        // caught and also gives null.
        try {
            if (this.items == null || this.items.isEmpty() || index < 0) {
                return null;
            }
            return (ItemSet) this.items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Navigate to the nearest non-skipped Item.
     */
    public final boolean navigate(byte offset) {
        // Sub menus do not move through history.
        if (this.kind > 0) {
            return false;
        }
        byte target;
        if ((target = this.findNextIndex(offset)) == -1) {
            return false;
        }
        // The page is fetched before setCursor because findNextIndex works relative to the cursor;
        // after the move the same offset would point somewhere else.
        ItemSet ls = this.getItemAt(offset);
        this.setCursor(target);
        this.markDirty(30);
        // A page carrying stateFlags bit 2 was released by action 3, so it is handed to openPage
        // to be opened again; otherwise only the soft keys are refreshed for the new position.
        if (ls != null && Settings.hasFlag(ls.stateFlags, 2)) {
            this.context.openPage(ls);
        } else {
            this.reapplyCommands();
        }
        return true;
    }

    /**
     * Set the cursor index.
     */
    final void setCursor(byte index) {
        this.cursor = index;
        // Every cursor change clears the canvas image cache.
        this.context.clearImageCache();
    }

    /**
     * Returns the next navigable index relative to the cursor, or -1.
     */
    private byte findNextIndex(int offset) {
        int size = this.items.size();
        // Rules: an empty history gives -1, and one step past either end gives -1. Larger offsets
        // wrap, so an offset of 2 from the second-to-last page lands on index 0.
        if (this.cursor == -1) {
            return -1;
        }
        if (this.cursor == 0 && offset == -1) {
            return -1;
        }
        if (this.cursor == size - 1 && offset == 1) {
            return -1;
        }
        int target;
        if ((target = this.cursor + offset) > size - 1) {
            target = 0;
        }
        if (target < 0) {
            target = size - 1;
        }
        ItemSet ls;
        // A page with pageFlags bit 1 blocks the move outright: the search does not skip over it
        // to the next page. Example: cursor 2, offset -1, page 1 flagged gives -1 even if page 0
        // is usable.
        if ((ls = this.itemAt(target)) != null && !Settings.hasFlag(ls.pageFlags, 1)) {
            return (byte) target;
        }
        return -1;
    }

    /**
     * Release all resources held by this Menu.
     */
    public final void dispose() {
        if (this.listener != null) {
            // Thread.yield gives the cancelled listener's thread a chance to run before the pages
            // it may be using are released.
            this.listener.cancel();
            Thread.yield();
        }
        this.listener = null;
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            ItemSet ls;
            if ((ls = this.itemAt(i)) != null) {
                ls.release(false);
            }
        }
        this.items.removeAllElements();
        Settings.collectGarbage();
        if (this.cache != null && !this.cache.isEmpty()) {
            Enumeration e = this.cache.elements();
            while (e.hasMoreElements()) {
                ((ItemSet) e.nextElement()).release(false);
            }
            this.cache.clear();
        }
        // References are dropped and state 2 is set; after this items is null, so itemAt and
        // getCursorItem return null.
        this.context = null;
        this.popup = null;
        this.sidePopup = null;
        this.leftCommand = null;
        this.rightCommand = null;
        this.items = null;
        this.cache = null;
        this.label = null;
        this.state = 2;
        // Disposing goes down the whole tail of the chain, so every menu linked after this one is
        // disposed too.
        if (this.next != null) {
            this.next.dispose();
            this.next = null;
        }
        if (this.prev != null && this.prev.next != null) {
            ItemSet ls;
            // Setting renderFlags bit 2 on the previous menu's current page makes its next paint a
            // full redraw, because paint treats that bit as a full-redraw request.
            if ((ls = this.prev.getCursorItem()) != null) {
                ls.renderFlags = (byte) (ls.renderFlags | 2);
            }
            this.prev.next = null;
            this.prev = null;
        }
        Settings.collectGarbage();
    }

    /**
     * Returns the Item at the given navigable offset, or null.
     */
    private ItemSet getItemAt(byte offset) {
        // An index of -1 from findNextIndex goes through itemAt, which returns null for it.
        ItemSet ls = null;
        try {
            ls = this.itemAt(this.findNextIndex(offset));
        } catch (Exception e) {
            /* empty */
        }
        return ls;
    }

    /**
     * Returns the Item at the current cursor position, or null.
     */
    public final ItemSet getCursorItem() {
        ItemSet ls = null;
        try {
            ls = this.itemAt(this.cursor);
        } catch (Exception e) {
            /* empty */
        }
        return ls;
    }

    /**
     * Returns {@code true} while the menu is in state 1 or 3.
     */
    public final boolean isBusy() {
        if (this.state != 1 && this.state != 3) {
            return false;
        }
        return true;
    }

    /**
     * Returns {@code true} while the menu is in state 1.
     */
    public final boolean isOpen() {
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Dispatch a key press to the host task, or handle it here.
     */
    public final void dispatchKey(int key, int time) {
        // When a host task is bound it receives the key and the time value is not passed on.
        if (this.host != null) {
            this.host.handleKey(key);
            return;
        }
        handleKeyAction(key, time);
    }

    /**
     * Handle a key without timing (convenience).
     */
    public final void handleKey(int i) {
        // Uses time 0, which handleKeyAction passes to moveSelection as its flag, so vertical
        // moves take the next focusable element without matching columns.
        handleKeyAction(i, 0);
    }

    /**
     * Handles a key: an open popup gets it first, otherwise it scrolls,
     * moves the focus or triggers the focused element.
     */
    public final void handleKeyAction(int i, int time) {
        // The current page is read before any popup check, and every page-level branch below uses
        // it.
        ItemSet ls = this.getCursorItem();
        MenuScreen cp;
        // An open main popup takes the key, and the page does not see it.
        if ((cp = this.popup) != null && cp.state == 1) {
            cp.handleKey(i);
            return;
        }
        if (this.sidePopup != null && this.sidePopup.state == 1) {
            this.sidePopup.handleKey(i);
            // handleKey on the side popup may close it; the null check stays because that call can
            // change sidePopup, and a closed popup is dropped so the next key reaches the page.
            if (this.sidePopup != null && this.sidePopup.state == 0) {
                this.sidePopup = null;
            }
            return;
        }
        // Codes from -1001 to -1012 are shortcuts mapped to canvas actions. Most are allowed only
        // when canAct passes; -1010, -1007 and -1004 always run.
        switch (i) {
        case -1012:
            if (this.canAct(false)) {
                this.context.toggleNightMode();
                return;
            }
            break;
        case -1011:
            if (this.canAct(false)) {
                this.context.toggleSound();
                return;
            }
            break;
        case -1010:
            this.scrollIntoView(ls);
            this.context.requestRepaint();
            return;
        case -1009:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 30);
                return;
            }
            break;
        case -1008:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 62);
                return;
            }
            break;
        case -1007:
            this.context.sendSimpleAction((byte) 24);
            return;
        case -1006:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 25);
                return;
            }
            break;
        case -1005:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 13);
                return;
            }
            break;
        case -1004:
            this.context.sendSimpleAction((byte) 22);
            return;
        case -1003:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 4);
                return;
            }
            break;
        case -1002:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 28);
                return;
            }
            break;
        case -1001:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 2);
                return;
            }
            break;
        case -11:
            // This key sends action 12 only while the right soft key shows Exit and time is not 1;
            // otherwise it does nothing.
            if (this.rightCommand == this.context.cmdExit && time != 1) {
                this.context.sendSimpleAction((byte) 12);
                return;
            }
            break;
        case -8:
            this.context.sendSimpleAction((byte) 24);
            return;
        // -7 and -6 fire the right and left soft-key commands, which go to the host task if one is
        // bound.
        case -7:
            this.dispatchCommand(this.rightCommand);
            return;
        case -6:
            this.dispatchCommand(this.leftCommand);
            return;
        case 1:  // key-up
        case 6:  // key-down
        case 50:
        case 56:
            // 1 and 50 move up (direction -1), 6 and 56 move down; time becomes moveSelection's
            // flag, and 1 turns on column-matching moves.
            this.moveSelection(ls, i != 1 && i != 50 ? 1 : -1, time);
            this.repaintIfActive();
            return;
        case 2:  // key-left
        case 5:  // key-right
        case 52:
        case 54: {
            // renderFlags bit 8 marks a page that pans sideways: each press moves by an eighth of
            // the content width, for example 30 pixels at width 240. Right subtracts from
            // scrollOffset[0], so the content shifts left.
            if (Settings.hasFlag(ls.renderFlags, 8)) {
                int step = (BrowserCanvas.contentWidth >> 3) * (i != 2 && i != 52 ? 1 : -1);
                if (ls.scrollOffset == null) {
                    ls.scrollOffset = new short[2];
                }
                ls.scrollOffset[0] -= step;
                this.repaintIfActive();
                return;
            }
            // Otherwise the press scrolls by one view height less one text line, so a line stays
            // in view. Example: view 300, scrollOffset[1] 0, font 16 and padding 4 scroll by 279.
            int delta = (ls.viewHeight()
                    - (ls.scrollOffset != null ? ls.scrollOffset[1] : (short) 0)
                    - (Settings.fontHeight(this.context.baseFont) + Metrics.padding + 1))
                    * (i != 2 && i != 52 ? 1 : -1);
            this.scrollBy(ls, delta);
            // When scrollBy left scrollY where the last paint had it, for example when clamped at
            // the bottom, focus jumps to the last focusable sized element (going down) or the
            // first (going up). Setting lastFocusIndex to the same value makes the next paint a
            // full redraw.
            if (ls.paintedScrollY == ls.scrollY) {
                short index;
                if (delta > 0) {
                    index = (short) (ls.elementCount - 1);
                    while (index >= 0) {
                        if (Settings.hasSize(ls.elementWidth[index], ls.elementHeight[index])
                                && Settings.isFocusable(ls.elementTypes[index], ls.elementSubtypes[index])) {
                            ls.focusIndex = index;
                            ls.lastFocusIndex = index;
                            break;
                        }
                        index--;
                    }
                } else if (delta < 0) {
                    for (index = 0; index < ls.elementCount; index++) {
                        if (Settings.hasSize(ls.elementWidth[index], ls.elementHeight[index])
                                && Settings.isFocusable(ls.elementTypes[index], ls.elementSubtypes[index])) {
                            ls.focusIndex = index;
                            ls.lastFocusIndex = index;
                            break;
                        }
                    }
                }
            }
            this.repaintIfActive();
            return;
        }
        case 8:  // key-select
        case 53: {
            short focus = ls.focusIndex;
            // Select acts only when the focused element overlaps the view; otherwise the key does
            // nothing.
            if (ItemMenu.isItemInView(ls)) {
                switch (ls.elementTypes[focus]) {
                case 4: {
                    // Link
                    Object[] pair = ItemMenu.readPairAtCursor(ls);
                    String url = (String) pair[0];
                    if (ls.elementSubtypes[focus] == 0) {
                        ItemMenu.markFlag(ls, ls.focusIndex);
                    }
                    this.context.openUrl(url, null, ((Byte) pair[1]).byteValue());
                    return;
                }
                case 12:
                    // Form field
                    switch (ls.elementSubtypes[focus]) {
                    case -120: {
                        short fieldIndex = ls.formFieldIndex[ls.focusIndex];
                        FormField field = (FormField) ls.formFields.elementAt(fieldIndex);
                        try {
                            // Only a field whose decoded name matches the fixed string sends
                            // action 2. Other names do nothing, and a decoding error breaks out
                            // with no action.
                            if (Settings.decodeString(field.name).equals("ext:uip")) {
                                this.context.sendSimpleAction((byte) 2);
                            }
                            return;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    case 0:
                    case 1:
                    case 18: {
                        // Text input
                        short fieldIndex = ls.formFieldIndex[ls.focusIndex];
                        FormField field = (FormField) ls.formFields.elementAt(fieldIndex);
                        // A field whose checked flag is set opens with an empty box instead of its
                        // current value.
                        String str = "";
                        if (!field.checked) {
                            str = field.value;
                        }
                        int maxSize;
                        // The maximum length is the unsigned big-endian 16-bit value at attributes
                        // offsets 2 and 3. For example bytes 0x01 and 0x00 give 256; 0 falls back
                        // to 100, and device type 4 always gets 2048.
                        if ((maxSize = (field.attributes[2] & 0xFF) << 8 | field.attributes[3] & 0xFF) <= 0) {
                            maxSize = 100;
                        }
                        if (Settings.deviceType == 4) {
                            maxSize = 2048;
                        }
                        // The constraints start from the int at attributes offset 4. Read-only
                        // fields add TextField.UNEDITABLE, and subtype 1 adds
                        // TextField.PASSWORD.
                        int constraints = Settings.readInt(field.attributes, 4) | (field.readOnly ? TextField.UNEDITABLE : 0);
                        if (ls.elementSubtypes[ls.focusIndex] == 1) {
                            constraints |= TextField.PASSWORD;
                        }
                        // The text box replaces the canvas on the display; the canvas is its
                        // command listener and handles the result and the commands added below.
                        TextBox box = new TextBox("", str, maxSize, constraints);
                        box.addCommand(this.context.cmdTextOk);
                        box.addCommand(this.context.cmdCancel);
                        box.addCommand(this.context.cmdClearText);
                        box.addCommand(this.context.cmdShowHistory);
                        box.addCommand(this.context.cmdSubmit);
                        box.setCommandListener(this.context);
                        this.context.display.setCurrent(box);
                        return;
                    }
                    case 2: {
                        // Checkbox
                        FormField field = (FormField) ls.formFields.elementAt(ls.formFieldIndex[ls.focusIndex]);
                        // A checkbox toggles in place; with submitOnChange set, openUrl(null, ls,
                        // pageType) submits the form right away.
                        field.checked = !field.checked;
                        if (field.submitOnChange) {
                            this.context.openUrl(null, ls, ls.pageType);
                        }
                        this.repaintIfActive();
                        return;
                    }
                    case 3:
                        // Radio
                        this.checkItem(ls);
                        return;
                    case 4:
                    case 5:
                    case 8:
                    case 9: {
                        byte subtype;
                        // Subtypes 4, 8 and 9 submit the form through openUrl, and subtype 5
                        // restores the form's default values and marks the screen dirty.
                        if ((subtype = ls.elementSubtypes[ls.focusIndex]) != 4 && subtype != 28
                                && subtype != 9 && subtype != 8) {
                            if (subtype == 5) {
                                ItemMenu.restoreFields(ls);
                                this.markDirty(30);
                                return;
                            }
                            break;
                        }
                        this.context.openUrl(null, ls, ls.pageType);
                        return;
                    }
                    case 14:
                        // Select
                        this.context.showFormPage((FormField) ls.formFields.elementAt(ls.formFieldIndex[ls.focusIndex]));
                        return;
                    case 30:
                        this.context.handleAction((byte) 99, (byte) -128, ls);
                        return;
                    case 31: {
                        // The toggle state lives in the first option entry as a Boolean at index 1
                        // and is replaced by a new Boolean object.
                        Object[] entry = (Object[]) ((FormField) ls.formFields.elementAt(ls.formFieldIndex[ls.focusIndex])).options.elementAt(0);
                        entry[1] = new Boolean(!((Boolean) entry[1]).booleanValue());
                        this.repaintIfActive();
                        return;
                    }
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            return;
        }
        case 35:
            // Key 35 sends action 120 with no canAct check.
            this.context.sendSimpleAction((byte) 120);
            break;
        case 42:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 14);
                return;
            }
            break;
        case 48:
            if (this.canAct(false)) {
                this.context.sendSimpleAction((byte) 1);
                return;
            }
            break;
        case 49:
            this.context.sendSimpleAction((byte) 102);
            return;
        case 51:
            this.context.sendSimpleAction((byte) 21);
            return;
        case 55:
            if (this.canAct(true)) {
                this.context.sendSimpleAction((byte) 12);
                return;
            }
            break;
        case 57:
            if (this.canAct(true)) {
                this.context.sendSimpleAction((byte) 11);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Execute a stored command action.
     */
    private void dispatchCommand(Command command) {
        // A null command means the soft key has nothing bound, so the press is ignored.
        if (command == null) {
            return;
        }
        if (this.host != null) {
            this.host.handleCommand(command);
            return;
        }
        handleCommand(command);
    }

    public final void handleCommand(Command command) {
        MenuScreen cp;
        // Select opens the main popup for this menu, and only when one exists.
        if ((cp = this.popup) != null && command == this.context.cmdSelect) {
            cp.show(this);
        } else if (command == this.context.cmdReload) {
            // The canvas is kept in a local before dispose because the current page may be this
            // menu, and disposing it sets context to null; the repaint then still goes through the
            // saved reference.
            BrowserCanvas bc = this.context;
            this.context.currentPage().dispose();
            bc.requestRepaint();
        } else if (command == this.context.cmdNew) {
            this.setState(0);
        } else if (command == this.context.cmdMenu) {
            this.context.handleAction((byte) 99, (byte) -128, this.getCursorItem());
        } else if (command == this.context.cmdDelete) {
            // Delete sends action 100 for the current page, shows message 55, then disposes the
            // current page like Reload does.
            this.context.handleAction((byte) 100, (byte) -128, this.getCursorItem());
            this.context.showAlertSimple(WebClient.messageStrings[55]);
            BrowserCanvas bc = this.context;
            this.context.currentPage().dispose();
            bc.requestRepaint();
        } else if (command == this.context.cmdExit) {
            this.context.sendSimpleAction((byte) 12);
        }
        // Runs for every command, unmatched ones included; after a dispose of this menu the null
        // context makes it do nothing.
        this.markDirty(30);
    }

    /**
     * Returns false for sub menus, while busy (state 1 or 3), or when the current page has
     * pageFlags bit 4. It needs a current page, since it reads pageFlags from it.
     */
    private final boolean canAct(boolean flag) {
        ItemSet ls = this.getCursorItem();
        return !(this.kind > 0 || this.isBusy()
                || Settings.hasFlag(ls.pageFlags, 4));
    }

    /**
     * Shows the contextual popup menu for the current item.
     */
    public final void showPopup(ItemSet ls, MenuScreen menu, int targetX, int targetY) {
        // Any side popup already open is closed first, so only one is shown at a time.
        if (this.sidePopup != null) {
            this.sidePopup.close();
        }
        boolean inView = ls == null ? false : ItemMenu.isItemInView(ls);
        // (-1, -1) asks for the default spot: centred across the content and an eighth of the
        // screen below the middle. Example: width 240 with menu width 160 gives x = 40; height 320
        // gives y = 160 + 40 = 200.
        if (targetX == -1 && targetY == -1) {
            targetX = BrowserCanvas.contentWidth - MenuScreen.menuWidth >> 1;
            targetY = (BrowserCanvas.screenHeight >> 1) + (BrowserCanvas.screenHeight >> 3);
        }
        // A focused element in view overrides the target: x is its horizontal middle, and y is its
        // top moved into screen coordinates by subtracting scrollY and adding the title bar
        // bottom.
        if (inView) {
            short focus = ls.focusIndex;
            short x = ls.elementX[focus];
            int y = ls.elementY[focus];
            short w = ls.elementWidth[focus];
            int cx = Math.abs(x);
            int cy = Math.abs(y);
            targetX = cx + (w > 0 ? w >> 1 : 0);
            targetY = cy - ls.scrollY + ls.titleBounds[1];
        }
        // An explicit menu wins. Otherwise a text input gets the context menu, an anchor gets the
        // option menu, and anything else, or no element in view, gets the toolbar.
        if (menu != null) {
            this.sidePopup = menu;
        } else if (inView) {
            short focus = ls.focusIndex;
            byte type = ls.elementTypes[focus];
            byte subtype = ls.elementSubtypes[focus];
            if (Settings.isTextInput(type, subtype)) {
                this.sidePopup = this.context.contextMenu;
            } else if (Settings.isAnchor(type, subtype)) {
                this.sidePopup = this.context.optionMenu;
            } else {
                this.sidePopup = this.context.toolbar;
            }
        } else {
            this.sidePopup = this.context.toolbar;
        }
        this.sidePopup.x = targetX;
        this.sidePopup.y = targetY;
        this.sidePopup.show(this);
    }

    /**
     * Returns true if the focused element overlaps the visible area.
     */
    private static boolean isItemInView(ItemSet ls) {
        short i = ls.focusIndex;
        if (i < 0 || i > ls.elementCount) {
            return false;
        }
        // A negative height holds the element's bottom coordinate directly; otherwise the bottom
        // is top plus height.
        int itemY = Math.abs(ls.elementY[i]);
        int itemBottom = ls.elementHeight[i] < 0 ? Math.abs(ls.elementHeight[i]) : itemY + ls.elementHeight[i];
        int viewTop = ls.scrollY;
        int viewBottom = ls.scrollY + ls.viewHeight();
        // Example: element 100..120 with view 110..310 passes the bottom-inside test. An element
        // taller than the view passes the first test even though neither end is inside.
        if (itemY <= viewTop && itemBottom >= viewBottom) return true;
        if (itemY >= viewTop && itemY <= viewBottom) return true;
        if (itemBottom >= viewTop && itemBottom <= viewBottom) return true;
        return false;
    }

    /**
     * Resets the fields of the focused element's form to their default values.
     */
    private static void restoreFields(ItemSet ls) {
        // The form id is taken from the focused field. The loop starts at the index equal to that
        // id and resets every later field sharing it.
        int fieldIndex = ls.formFieldIndex[ls.focusIndex];
        int formId = ((FormField) ls.formFields.elementAt(fieldIndex)).formId;
        int size = ls.formFields.size();
        for (int i = formId; i < size; i++) {
            FormField field;
            if ((field = (FormField) ls.formFields.elementAt(i)).formId == formId) {
                try {
                    // Each field gets its default selection, checked flag and decoded default
                    // value; an error on one field is swallowed so the rest are still reset.
                    System.arraycopy(field.defaultSelection, 0, field.selection, 0,
                        field.selection.length);
                    field.checked = field.defaultChecked;
                    field.value = Settings.decodeString(field.defaultValue);
                } catch (Exception exception) {
                    /* empty */
                }
            }
        }
    }

    /**
     * Returns the text of the focused element (option 0), the visible elements (option 1)
     * or all elements (option 2).
     */
    final String collectText(ItemSet ls, int option) {
        ItemSet page = ls == null ? this.getCursorItem() : ls;
        // Option 0 reads only the focused element with filter 0 (anchors); options 1 and 2 use
        // filter 2 (text elements).
        int filter = option == 0 ? 0 : 2;
        int i = 0;
        short last = 0;
        if (option == 0) {
            i = page.focusIndex;
            last = (short) i;
        } else if (option == 1) {
            short[] range = this.getVisibleRange(page);
            i = range[2];
            last = range[3];
        } else if (option == 2) {
            // last is elementCount, one past the final element; the inclusive loop reaches it, and
            // readText returns null for that index.
            last = page.elementCount;
        }
        StringBuffer sb = new StringBuffer();
        String str;
        try {
            while (i <= last) {
                String text = this.readText(page, i, filter);
                if (text != null) {
                    sb.append(text);
                }
                i++;
            }
            // Text gathered before an exception is still returned; only out-of-memory gives null.
            str = sb.toString();
        } catch (Exception exception) {
            str = sb.toString();
        } catch (OutOfMemoryError outofmemoryerror) {
            str = null;
        }
        return str;
    }

    /**
     * Returns the text of the element at index if it passes the mode filter.
     */
    private String readText(ItemSet ls, int index, int mode) {
        ItemSet page = ls == null ? this.getCursorItem() : ls;
        if (page == null || index == -1 || index >= page.elementCount) {
            return null;
        }
        byte type = page.elementTypes[index];
        byte subtype = page.elementSubtypes[index];
        // Mode 0 keeps anchors, mode 1 keeps plain text types, mode 2 keeps text types; any other
        // element gives null.
        if (mode == 0 && !Settings.isAnchor(type, subtype)) {
            return null;
        }
        if (mode == 1 && !Settings.isPlainText(type)) {
            return null;
        }
        if (mode == 2 && !Settings.isText(type, subtype)) {
            return null;
        }
        int offset = page.elementDataOffset[index];
        String str = null;
        try {
            // Anchor records carry four extra bytes before the common layout, and the text-table
            // index is the int 12 bytes further on. Example: an anchor at offset 40 reads the
            // index at 56.
            if (Settings.isAnchor(type, subtype)) {
                offset += 4;
            }
            offset += 12;
            int textIndex = Settings.readInt(page.elementData, offset);
            // The text is read from the ls argument, not from page, so this lookup needs a
            // non-null ls.
            char[] s = (char[]) ls.texts.elementAt(textIndex);
            str = new String(s, 0, s.length);
        } catch (Exception exception) {
            /* empty */
        }
        return str;
    }

    public static String readString(ItemSet ls, int i) {
        // Casts the value found by readValue, which is null for non-image elements, index -1 or a
        // read error.
        return (String) readValue(ls, i);
    }

    private static Object readValue(ItemSet ls, int i) {
        if (i == -1) {
            return null;
        }
        // Only image-bearing elements carry a source: type 4 subtype 6, type 6, and type 12
        // subtype 8.
        if ((ls.elementTypes[i] == 4
                && ls.elementSubtypes[i] == 6)
                || ls.elementTypes[i] == 6
                || (ls.elementTypes[i] == 12
                && ls.elementSubtypes[i] == 8)) {
            int offset = ls.elementDataOffset[i];
            try {
                // The page data is loaded before the element record is read; link records skip
                // four bytes to reach the source index into imageSources.
                ls.ensureLoaded();
                if (ls.elementTypes[i] == 4) {
                    offset += 4;
                }
                int sourceIndex = Settings.readInt(ls.elementData, offset);
                return (String) ls.imageSources.elementAt(sourceIndex);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the link and its target stored at the specified Item, or null.
     */
    private static Object[] readPair(ItemSet ls, int index) {
        if (index == -1) {
            return null;
        }
        if (ls.elementTypes[index] != 4) {
            return null;
        }
        Object[] objects = new Object[2];
        int i = ls.elementDataOffset[index];
        try {
            ls.ensureLoaded();
            // The element's first int is a position in rawData; after 7 bytes come the target
            // byte, a 2-byte length and then that many characters of URL.
            int pos = Settings.readInt(ls.elementData, i);
            pos += 7;
            byte b = ls.rawData[pos];
            pos++;
            int length = Settings.readShort(ls.rawData, pos);
            pos += 2;
            StringBuffer stringbuffer = new StringBuffer(length);
            Settings.readChars(ls.rawData, pos, length, stringbuffer);
            objects[0] = stringbuffer.toString();
            objects[1] = new Byte(b);
            stringbuffer.setLength(0);
        } catch (Exception e) {
            /* empty */
        }
        return objects;
    }

    /**
     * Marks the link at index as visited.
     */
    public static void markFlag(ItemSet ls, int i) {
        try {
            if (i != -1) {
                byte type = ls.elementTypes[i];
                byte subtype = ls.elementSubtypes[i];
                // The condition accepts any type 4 element, or any element whose subtype is 0.
                if (type == 4
                        || subtype == 0) {
                    i = ls.elementDataOffset[i];
                    i += 4;
                    if (ls.elementData != null) {
                        // The visited state is recorded by writing a fixed int four bytes into the
                        // element's data record; errors are swallowed.
                        Settings.writeInt(ls.elementData, i, 13639824);
                    }
                }
            }
        } catch (Exception e) {
            /* empty */
        }
    }

    /**
     * Returns the link and target at the cursor, or null.
     */
    public static Object[] readPairAtCursor(ItemSet ls) {
        return readPair(ls, ls.focusIndex);
    }

    /**
     * Checks the focused radio button and unchecks the others of its group.
     */
    private void checkItem(ItemSet ls) {
        int fieldIndex = ls.formFieldIndex[ls.focusIndex];
        FormField field = (FormField) ls.formFields.elementAt(fieldIndex);
        // Selecting an already checked radio does nothing: no repaint and no submit.
        if (!field.checked) {
            field.checked = true;
            int size = ls.formFields.size();
            for (int i = 0; i < size; i++) {
                FormField other;
                // Radios form a group when they are type 12 subtype 3, share the form id and have
                // equal name bytes; the other members are unchecked.
                if ((other = (FormField) ls.formFields.elementAt(i)).type == 12
                        && other.subtype == 3
                        && i != fieldIndex
                        && other.formId == field.formId
                        && Settings.sameBytes(field.name, other.name)) {
                    other.checked = false;
                }
            }
            if (field.submitOnChange) {
                this.context.openUrl(null, ls, ls.pageType);
            }
            this.repaintIfActive();
        }
    }

    /**
     * Moves the focus to the next focusable element in the given direction,
     * scrolling the page when no such element is visible.
     */
    private synchronized void moveSelection(ItemSet ls, int direction, int flag) {
        if (ls.elementCount <= 0) {
            return;
        }
        int index = ls.focusIndex;
        int wrapped = 0;
        int jumped = 0;
        int steps = 0;
        // viewHeight is the usable height after the vertical page offset; lineHeight comes from
        // the page font if it resolves, else the base font.
        int viewHeight = ls.viewHeight() - (ls.scrollOffset == null ? (short) 0 : ls.scrollOffset[1]);
        int lineHeight = Settings.fontHeight(Settings.getFont(ls.fontSpec) != null ? ls.fontSpec : this.context.baseFont);
        try {
            Settings.sleep(5L);
            // With no focus, a downward search starts at element 0 with steps preset to 1, so
            // element 0 itself can be chosen. An upward search starts at the last element with
            // steps 0, so that starting element is passed over.
            if (index < 0) {
                if (direction == 1) {
                    index = 0;
                    steps = 1;
                } else {
                    index = ls.elementCount - 1;
                }
            }
            do {
                int top = Math.abs(ls.elementY[index]);
                // If the focused element lies wholly above or below the view, the search restarts
                // from the visible lines: going down, the first element whose top is at or below
                // scrollY; going up, the last whose bottom fits in the view. A negative y marks an
                // element whose bottom is its height's absolute value plus a line.
                if (((ls.elementY[index] >= 0 ? ls.elementY[index] + ls.elementHeight[index]
                        : Math.abs(ls.elementHeight[index]) + lineHeight) <= ls.scrollY
                        || top >= ls.scrollY + viewHeight)
                        && wrapped == 0) {
                    steps = 1;
                    if (direction == 1) {
                        int k = ls.lineFirstElement[ls.firstVisibleLine];
                        while (true) {
                            if (k > (ls.lineFirstElement[ls.lastVisibleLine] < 0
                                    ? ls.elementCount - 1 : (int) ls.lineFirstElement[ls.lastVisibleLine])) {
                                break;
                            }
                            if ((ls.elementY[k] >= 0 ? ls.elementY[k] : Math.abs(ls.elementHeight[k])) >= ls.scrollY) {
                                index = k;
                                break;
                            }
                            k++;
                        }
                    } else {
                        for (int k = ls.lineFirstElement[ls.lastVisibleLine] < 0
                                ? ls.elementCount - 1 : (int) ls.lineFirstElement[ls.lastVisibleLine];
                                k >= ls.lineFirstElement[ls.firstVisibleLine]; k--) {
                            int height;
                            if ((height = ls.elementHeight[k]) < 0) {
                                height = lineHeight;
                            }
                            if (Math.abs(ls.elementY[k]) + height <= ls.scrollY + viewHeight) {
                                index = k;
                                break;
                            }
                        }
                    }
                }
                int edge = 0;
                int column = 0;
                // With flag 1, edge is the focused element's bottom (going down) or top (going
                // up), and column is its x; negative coordinates are taken as absolute values.
                if (flag == 1 && ls.focusIndex >= 0) {
                    int y;
                    if ((y = ls.elementY[ls.focusIndex]) > 0) {
                        if (direction == 1) {
                            edge = y + ls.elementHeight[ls.focusIndex];
                        } else {
                            edge = y;
                        }
                        column = ls.elementX[ls.focusIndex];
                    } else {
                        if (direction == 1) {
                            edge = Math.abs(ls.elementHeight[ls.focusIndex]);
                        } else {
                            edge = Math.abs(y);
                        }
                        column = Math.abs(ls.elementX[ls.focusIndex]);
                    }
                }
                int best = -1;
                int bestRow = -1;
                int bestDistance = -1;
                while (true) {
                    if (index >= 0 && index <= ls.elementCount - 1) {
                        byte type = ls.elementTypes[index];
                        byte subtype = ls.elementSubtypes[index];
                        short x = ls.elementX[index];
                        int y = ls.elementY[index];
                        short w = ls.elementWidth[index];
                        int h = ls.elementHeight[index];
                        // steps rises on every element checked, so the start element is never the
                        // answer unless steps was preset. Zero-size and non-focusable elements are
                        // skipped.
                        if (steps++ > 0 && Settings.isFocusable(type, subtype) && w != 0 && h != 0) {
                            // Without column matching, or right after a wrap, the first focusable
                            // element found is taken.
                            if (flag == 0 || wrapped != 0) {
                                break;
                            }
                            int absX = Math.abs(x);
                            if (direction == 1) {
                                int row;
                                // Going down, only elements starting below edge count. The first
                                // such row is searched for the element nearest the old column:
                                // within 5 pixels it wins at once, and a new row or a distance
                                // that stops shrinking ends the search on the best found so far.
                                if ((row = Math.abs(y)) > edge) {
                                    if (row != bestRow && bestRow != -1) {
                                        index = best;
                                        break;
                                    }
                                    int distance;
                                    if ((distance = Math.abs(absX - column)) < 5) {
                                        break;
                                    }
                                    if (distance >= bestDistance && bestDistance != -1) {
                                        index = best;
                                        break;
                                    }
                                    bestDistance = distance;
                                    bestRow = row;
                                    best = index;
                                }
                            } else {
                                int row;
                                // Going up, the same search runs on elements whose bottom lies
                                // above edge; negative y means the height holds the bottom.
                                if ((row = y > 0 ? y + h : Math.abs(h)) < edge) {
                                    if (row != bestRow && bestRow != -1) {
                                        index = best;
                                        break;
                                    }
                                    int distance;
                                    if ((distance = Math.abs(absX - column)) < 5) {
                                        break;
                                    }
                                    if (distance >= bestDistance && bestDistance != -1) {
                                        index = best;
                                        break;
                                    }
                                    bestDistance = distance;
                                    bestRow = row;
                                    best = index;
                                }
                            }
                        }
                        index += direction;
                        continue;
                    }
                    // Running off the list with a best candidate from column matching settles on
                    // that candidate.
                    if (best != -1 && index != best && flag == 1) {
                        index = best;
                    }
                    break;
                }
                wrapped = 0;
                if (index < 0 || index > ls.elementCount - 1) {
                    // Past either end: without navFlags bit 8 the page scrolls a quarter view
                    // instead. With it, scrollIntoView jumps to the other end and the index wraps,
                    // so 10 of 10 becomes 0 and -1 becomes 9, and the loop searches again from
                    // there.
                    if (!Settings.hasFlag(ls.navFlags, 8)) {
                        this.scrollBy(ls, (viewHeight >> 2) * direction);
                        return;
                    }
                    this.scrollIntoView(ls);
                    wrapped = 1;
                    index = (index + ls.elementCount) % ls.elementCount;
                    jumped = 1;
                }
            } while (wrapped != 0);
            // After a wrap, focus moves without the visibility check below, since scrollIntoView
            // has already moved the view.
            if (jumped != 0) {
                if (Settings.isFocusable(ls.elementTypes[index], ls.elementSubtypes[index])) {
                    ls.focusIndex = (short) index;
                }
                return;
            }
            int top = Math.abs(ls.elementY[index]);
            int bottom;
            if ((bottom = ls.elementY[index] + ls.elementHeight[index]) < 0) {
                bottom = Math.abs(ls.elementHeight[index]);
            }
            // The candidate takes focus only if it overlaps the view. If more than one line of it
            // still lies past the edge in the direction of travel, the page scrolls a quarter view
            // first. Example: view 0..300, lineHeight 16, moving down to an element at 290..400
            // gives min(400, 306) = 306 > 300, so it scrolls by 75.
            if (top >= ls.scrollY && top <= ls.scrollY + viewHeight
                    || bottom >= ls.scrollY && bottom <= ls.scrollY + viewHeight
                    || top < ls.scrollY && bottom > ls.scrollY + viewHeight) {
                if (Math.max(bottom - lineHeight, top) < ls.scrollY && direction == -1
                        || Math.min(bottom, top + lineHeight) > ls.scrollY + viewHeight && direction == 1) {
                    this.scrollBy(ls, (viewHeight >> 2) * direction);
                    return;
                }
                if (Settings.isFocusable(ls.elementTypes[index], ls.elementSubtypes[index])) {
                    ls.focusIndex = (short) index;
                }
                return;
            }
            // A candidate wholly outside the view is not focused; the page scrolls a quarter view
            // toward it.
            this.scrollBy(ls, (viewHeight >> 2) * direction);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Jumps to the top when scrolled past half way, otherwise to the bottom.
     */
    private void scrollIntoView(ItemSet ls) {
        // A page that fits in the view is never moved.
        if (ls.contentHeight <= ls.viewHeight()) {
            return;
        }
        // The threshold is half the scroll range: content 1000 with view 300 gives 350, so scrollY
        // 400 jumps to the top and scrollY 100 jumps to 700.
        if (ls.scrollY >= ls.contentHeight - ls.viewHeight() >> 1) {
            this.scrollTo(ls, 0);
            return;
        }
        this.scrollTo(ls, ls.contentHeight - ls.viewHeight());
    }

    public final void scrollTo(ItemSet ls, int position) {
        // Goes through scrollBy as a relative move, so the title bar sliding and clamping apply
        // here too.
        this.scrollBy(ls, position - ls.scrollY);
    }

    /**
     * Scrolls the page by n pixels, sliding the title bar in or out first.
     */
    public final void scrollBy(ItemSet ls, int n) {
        // i is the usable view height after the vertical page offset.
        int i = ls.viewHeight() - (ls.scrollOffset == null ? (short) 0 : ls.scrollOffset[1]);
        boolean hasTitleOffset = false;
        // The title bar slides only in layout modes 0 and 4, and only when the page is taller than
        // the view. titleBounds[0] runs from 0 (bar shown) to -softBarHeight (bar hidden).
        if ((ls.contentHeight - i > 0 || ls.contentHeight - i - ls.titleBounds[0] > 0)
                && (this.context.layoutMode == 4
                        || this.context.layoutMode == 0)) {
            // Scrolling down hides the bar before the page moves. With softBarHeight 20 and the bar
            // shown, n = 10 moves only the bar, to -10; n = 50 hides it and scrolls the page by
            // 30.
            if (n > 0
                    && ls.titleBounds[0] != -BrowserCanvas.softBarHeight) {
                hasTitleOffset = true;
                int rest;
                if ((rest = n - BrowserCanvas.softBarHeight - ls.titleBounds[0]) <= 0) {
                    ls.titleBounds[0] -= n;
                } else {
                    ls.scrollY += rest;
                    ls.titleBounds[0] = -BrowserCanvas.softBarHeight;
                }
            } else if (n < 0 && ls.titleBounds[0] < 0) {
                hasTitleOffset = true;
                int target = ls.scrollY + n;
                if (ls.scrollY + n < 0) {
                    ls.scrollY = 0;
                    if (target >= -BrowserCanvas.softBarHeight && target < 0
                            && ls.titleBounds[0] - target < 0) {
                        ls.titleBounds[0] -= target;
                    } else {
                        ls.titleBounds[0] = 0;
                    }
                } else {
                    ls.titleBounds[0] = -BrowserCanvas.softBarHeight;
                    ls.scrollY = target;
                }
            }
        }
        if (!hasTitleOffset) {
            ls.scrollY += n;
        } else {
            // After the bar moves, the view top is recomputed from the bar position plus the bar
            // height, with 4 more in multi-tab mode, and the usable height is measured again
            // before clamping.
            ls.titleBounds[1] = ls.titleBounds[0]
                    + (this.context.multiTab
                       ? BrowserCanvas.softBarHeight + 4
                       : BrowserCanvas.softBarHeight);
            i = ls.viewHeight() - (ls.scrollOffset == null ? (short) 0 : ls.scrollOffset[1]);
        }
        // Bit 2 makes the next paint a full redraw, since scrolling moves every element.
        ls.renderFlags |= 2;
        int max;
        // The upper clamp runs first and the lower one second, so a page shorter than the view
        // ends at scrollY 0.
        if (ls.scrollY > (max = ls.contentHeight - i)) {
            ls.scrollY = max;
        }
        if (ls.scrollY < 0) {
            ls.scrollY = 0;
        }
    }

    public final short[] getVisibleRange(ItemSet ls) {
        // The array holds the first and last visible line and the first and last visible element,
        // in that order; collectText reads the last two.
        return GraphicsUtil.visibleRange(ls, ls.viewHeight(), this.context);
    }

    /**
     * Draw a rectangle around a focused input element.
     */
    static void drawFrame(Graphics g, int x, int y, int width, int height, int compType, int param) {
        // The clip is narrowed so the frame never draws past the content width.
        GraphicsUtil.saveClip(g);
        int w = width;
        // originX and originY are added to every drawn coordinate. The clip width
        // stops at the content width so the frame never draws past the right edge.
        g.setClip(x + BrowserCanvas.originX, y + BrowserCanvas.originY,
            x + BrowserCanvas.originX + w >= BrowserCanvas.contentWidth
            ? BrowserCanvas.contentWidth - x - BrowserCanvas.originX : w, height);
        g.setColor(BrowserCanvas.darkMode ? 1012239 : 3661111);
        // The four lines leave out the corner pixels, which gives rounded corners; the inner
        // rectangle makes the frame two pixels thick.
        g.drawLine(x + 1 + BrowserCanvas.originX, y + BrowserCanvas.originY,
               x + width - 2 + BrowserCanvas.originX, y + BrowserCanvas.originY);
        g.drawLine(x + 1 + BrowserCanvas.originX, y + height - 1 + BrowserCanvas.originY,
               x + width - 2 + BrowserCanvas.originX, y + height - 1 + BrowserCanvas.originY);
        g.drawLine(x + BrowserCanvas.originX, y + 1 + BrowserCanvas.originY,
               x + BrowserCanvas.originX, y + height - 2 + BrowserCanvas.originY);
        g.drawLine(x + width - 1 + BrowserCanvas.originX, y + 1 + BrowserCanvas.originY,
               x + width - 1 + BrowserCanvas.originX, y + height - 2 + BrowserCanvas.originY);
        g.drawRect(x + 1 + BrowserCanvas.originX, y + 1 + BrowserCanvas.originY,
               width - 3, height - 3);
        // Text inputs get a third, inner rectangle in a fixed color.
        if (Settings.isTextInput(compType, param)) {
            g.setColor(16777215);
            g.drawRect(x + 2 + BrowserCanvas.originX, y + 2 + BrowserCanvas.originY,
                   width - 5, height - 5);
        }
        GraphicsUtil.restoreClip(g);
    }

    public final void markDirty(int flag) {
        // Only the current page asks for a repaint: the flag bits are ORed into the canvas repaint
        // flags, then the canvas is asked to act on them.
        if (this.context != null && this.context.currentPage() == this) {
            this.context.repaintFlags |= flag;
            this.context.repaintIfPending();
        }
    }

    /**
     * Repaint the screen - only if this page is still the active page.
     */
    public final void repaintIfActive() {
        // dispose sets context to null, so a late repaint on a disposed menu does nothing.
        if (this.context == null) {
            return;
        }
        if (this.context.currentPage() == this) {
            markDirty(2);
        }
    }

    public final boolean paint(Graphics graphics) {
        // With no current page nothing is drawn, and the result reports a full redraw.
        if (this.getCursorItem() == null) {
            return true;
        }
        ItemSet ls = this.getCursorItem();

        // Title area visibility depends on scroll position and layout mode
        if (ls.titleHeight() == (this.context.multiTab ? 4 : 0)
                && (this.context.layoutMode == 4
                        || this.context.layoutMode == 0)) {
            if (ls.scrollY == 0) {
                ls.titleBounds[0] = 0;
            } else {
                ls.titleBounds[0] = -BrowserCanvas.softBarHeight;
            }
        }
        // Layouts 1 and 2 have no sliding bar: the view starts at 0, or at 4 under tabs. Other
        // layouts place the view top at the bar top plus the bar height.
        if (this.context.layoutMode != 2
                && this.context.layoutMode != 1) {
            ls.titleBounds[1] = ls.titleBounds[0]
                    + BrowserCanvas.softBarHeight
                    + (this.context.multiTab ? 4 : 0);
        } else {
            ls.titleBounds[0] = 0;
            ls.titleBounds[1] = this.context.multiTab ? 4 : 0;
        }
        if (this.context.multiTab) {
            BrowserCanvas.tabBar[1] = 3;
            BrowserCanvas.tabBar[0] = 0;
        } else {
            BrowserCanvas.tabBar[1] = 0;
            BrowserCanvas.tabBar[0] = 0;
        }

        // Title bar
        if (ls.titleBounds[1] != ls.titleBounds[0] && ls.titleBounds[1] != 0) {
            int titleHeight = ls.titleHeight();
            GraphicsUtil.saveClip(graphics);
            graphics.setClip(0, ls.titleBounds[0], BrowserCanvas.screenWidth, titleHeight + 1);
            GraphicsUtil.fillGradient(graphics, 0, ls.titleBounds[0],
                BrowserCanvas.screenWidth, titleHeight,
                BrowserCanvas.darkMode ? new int[] { 2632744 } : new int[] { 831499, 496135 });
            GraphicsUtil.restoreClip(graphics);
            ItemSet current;
            if ((current = this.getCursorItem()) != null
                    && current.titleBounds[1] > (this.context.multiTab ? 4 : 0)) {
                // The title text is inset by 4 pixels plus the width of a one-character string on
                // each side, clipped, and cut with a trailing "...."; an empty title is replaced
                // by a fixed default string.
                int left = 4 + Settings.stringWidth(this.context.baseFont, "\u987e");
                int height = current.titleBounds[1] - current.titleBounds[0];
                int textWidth = BrowserCanvas.screenWidth - left - left;
                int clipWidth = BrowserCanvas.screenWidth - left;
                graphics.setClip(left, current.titleBounds[0] - 2, clipWidth, height);
                String str;
                if (Settings.isEmpty(str = current.title)) {
                    str = "PocketWeb";
                }
                GraphicsUtil.saveState(graphics);
                graphics.setColor(BrowserCanvas.darkMode ? 4871498 : 16777215);
                graphics.setFont(Settings.getFont(this.context.baseFont));
                GraphicsUtil.drawTextWrapped(Settings.truncate(str, textWidth, this.context.baseFont, "...."),
                    left, current.titleBounds[0] + (this.context.multiTab ? 4 : 0), textWidth,
                    current.titleBounds[1] - current.titleBounds[0] - (this.context.multiTab ? 4 : 0),
                    1, 2, false, graphics);
                GraphicsUtil.restoreState(graphics);
            }
        }

        if (ls == null) {
            return true;
        }
        boolean fullRedraw;
        // A full redraw happens when focus did not change, when either focus is unknown, or when
        // renderFlags bit 8 or 2 is set; bit 2 is cleared once used. Otherwise only the old and
        // new focused elements are repainted, for example elements 3 and 5 when focus moves from 3
        // to 5.
        if (fullRedraw = (ls.focusIndex == ls.lastFocusIndex
                    || ls.focusIndex == -1 || ls.lastFocusIndex == -1
                    || Settings.hasFlag(ls.renderFlags, 8)
                    || Settings.hasFlag(ls.renderFlags, 2))) {
            ls.renderFlags = (byte) Settings.clearFlag(ls.renderFlags, 2);
        }
        int offsetX = 0;
        // Element coordinates are page coordinates; the origin moves them up by scrollY, down
        // below the title bar, and by any pan offset.
        int offsetY = -ls.scrollY + ls.titleBounds[1];
        // Apply the horizontal and vertical page offset
        if (ls.scrollOffset != null) {
            offsetX = ls.scrollOffset[0];
            offsetY += ls.scrollOffset[1];
        }
        GraphicsUtil.setOrigin(offsetX, offsetY);
        try {
            int viewTop = ls.titleBounds[1];
            int viewWidth = BrowserCanvas.contentWidth;
            int viewHeight = ls.viewHeight();
            GraphicsUtil.saveClip(graphics);
            graphics.setClip(0, viewTop, BrowserCanvas.screenWidth, viewHeight);
            ls.ensureLoaded();
            if (ls.elementData != null) {
                // The page background is used unless it equals the sentinel -1140850689 or dark
                // mode is on; in those cases progressColor fills the view.
                int background = -1140850689 != ls.backgroundColor && !BrowserCanvas.darkMode
                        ? ls.backgroundColor : BrowserCanvas.progressColor;
                if (fullRedraw) {
                    graphics.setColor(background);
                    graphics.fillRect(0, viewTop, viewWidth, viewHeight);
                }
                graphics.setColor(0);
                graphics.setFont(Settings.getFont(ls.fontSpec) != null
                        ? Settings.getFont(ls.fontSpec) : Settings.getFont(this.context.baseFont));
                graphics.setStrokeStyle(0);
                short[] range = GraphicsUtil.visibleRange(ls, viewHeight, this.context);
                ls.paintedScrollY = ls.scrollY;
                int line = ls.firstVisibleLine = range[0];
                short lastLine = ls.lastVisibleLine = range[1];
                short firstElement = range[2];
                short lastElement = range[3];
                GraphicsUtil.saveState(graphics);
                if (fullRedraw) {
                    // Line backgrounds
                    for (; line <= lastLine; line++) {
                        int color;
                        // A line colored with -285212672 gets a fixed theme color instead. In dark
                        // mode other line colors are skipped, and -1140850689 is never filled. The
                        // last line runs down to contentHeight.
                        if ((color = ls.lineColors[line]) == -285212672) {
                            color = BrowserCanvas.darkMode ? 1711130 : 430342;
                        } else if (BrowserCanvas.darkMode) {
                            continue;
                        }
                        if (color != -1140850689) {
                            int bottom = line == ls.lineCount - 1 ? ls.contentHeight : ls.lineY[line + 1];
                            graphics.setColor(color);
                            graphics.fillRect(BrowserCanvas.originX,
                                ls.lineY[line] + BrowserCanvas.originY,
                                viewWidth, bottom - ls.lineY[line]);
                        }
                    }
                }
                GraphicsUtil.restoreState(graphics);
                int fontHeight = graphics.getFont().getHeight();
                int visibility;
                // Painting stops at the first element whose visibility is 1; elements reporting -1
                // or 2 are skipped, but the loop goes on past them.
                for (int element = firstElement; element <= lastElement
                        && (visibility = Settings.elementVisibility(ls, element, fontHeight, viewHeight)) != 1;
                        element++) {
                    if (visibility != -1 && visibility != 2
                            && (fullRedraw || ls.focusIndex == element || ls.lastFocusIndex == element)) {
                        GraphicsUtil.saveClip(graphics);
                        // Clear the previously focused element before repainting it
                        if (!fullRedraw && ls.lastFocusIndex == element && ls.lastFocusIndex != -1
                                && ls.elementX[element] >= 0 && ls.elementY[element] >= 0
                                && ls.elementWidth[element] > 0 && ls.elementHeight[element] > 0) {
                            int bgColor;
                            if ((bgColor = ls.lineColors[ls.elementLine[element]]) == -285212672) {
                                bgColor = BrowserCanvas.darkMode ? 1711130 : 430342;
                            } else if (bgColor == -1140850689 || BrowserCanvas.darkMode) {
                                bgColor = BrowserCanvas.progressColor;
                            }
                            graphics.setColor(bgColor);
                            graphics.setClip(ls.elementX[element] + BrowserCanvas.originX,
                                ls.elementY[element] + BrowserCanvas.originY,
                                ls.elementWidth[element] + ls.elementX[element] + BrowserCanvas.originX
                                        > BrowserCanvas.contentWidth
                                        ? BrowserCanvas.contentWidth - ls.elementX[element] - BrowserCanvas.originX
                                        : (int) ls.elementWidth[element],
                                ls.elementHeight[element]);
                            graphics.fillRect(ls.elementX[element] + BrowserCanvas.originX,
                                ls.elementY[element] + BrowserCanvas.originY,
                                ls.elementWidth[element], ls.elementHeight[element]);
                        }
                        GraphicsUtil.restoreClip(graphics);
                        this.paintItem(ls, element, graphics);
                    }
                }
            } else {
                graphics.setColor(BrowserCanvas.progressColor);
                graphics.fillRect(0, viewTop, viewWidth, viewHeight);
            }
        } catch (Throwable throwable) {
            // Any Throwable ends painting early; the finally block below still runs.
            return fullRedraw;
        } finally {
            if (ls != null) {
                // lastFocusIndex is updated on every path so that the next paint compares focus
                // against what was just drawn; then the canvas worker is woken.
                ls.lastFocusIndex = ls.focusIndex;
            }
            this.context.wakeWorker();
        }
        return fullRedraw;
    }

    private final void paintItem(ItemSet ls, int index, Graphics g) {
        try {
            byte type = ls.elementTypes[index];
            byte subtype = ls.elementSubtypes[index];
            // Dispatches on element type; unknown types, and form subtype 7, draw nothing.
            switch (type) {
            case -120:
                ActionTask.paintElement(g, ls, index);
                return;
            case 0:  // Paragraph
                GraphicsUtil.drawParagraph(index, ls, g);
                return;
            case 4:  // Link
                if (subtype == 0) {
                    GraphicsUtil.drawParagraph(index, ls, g);
                    return;
                }
                if (subtype == 6) {
                    this.paintImage(index, ls, g, true);
                    return;
                }
                return;
            case 6:
                this.paintImage(index, ls, g, true);
                return;
            case 12: {
                // Form field
                if (subtype == 7) {
                    break;
                }
                short fieldIndex = ls.formFieldIndex[index];
                FormField d = (FormField) ls.formFields.elementAt(fieldIndex);
                switch (subtype) {
                case -120:
                    // Subtype -120 shows its decoded attributes as text with a leading icon, using
                    // text-field style 3.
                    ItemMenu.paintTextField(index, 3, Settings.decodeString(d.attributes), ls, g);
                    return;
                case 0:
                case 1:
                    ItemMenu.paintTextField(index, subtype, d.value, ls, g);
                    return;
                case 2: // Checkbox
                    GraphicsUtil.drawCheckbox(d.checked, ls.elementX[index], ls.elementY[index],
                              ls.elementWidth[index], ls.elementHeight[index], g);
                    return;
                case 3: // Radio
                    g.drawImage(d.checked
                                    ? Settings.getIcon((byte) 2)
                                    : Settings.getIcon((byte) 3),
                                   ls.elementX[index] + BrowserCanvas.originX,
                                   ls.elementY[index] + BrowserCanvas.originY, 0);
                    return;
                case 8:
                    this.paintImage(index, ls, g, true);
                    return;
                case 14: { // Select
                    GraphicsUtil.saveState(g);
                    boolean focused = index == ls.focusIndex;
                    String str = null;
                    // The chosen option's text is shown only when attributes[0] is 0 and the first
                    // selection index is within the options.
                    if (d.attributes[0] == 0 && d.selection[0] >= 0 && d.selection[0] < d.options.size()) {
                        str = (String) ((Object[]) d.options.elementAt(d.selection[0]))[0];
                    }
                    g.setColor(BrowserCanvas.darkMode ? 527112 : focused ? 13565902 : 16777215);
                    g.fillRect(ls.elementX[index] + BrowserCanvas.originX + 1,
                        ls.elementY[index] + BrowserCanvas.originY + 1,
                        ls.elementWidth[index] - 2, ls.elementHeight[index] - 1);
                    short left = ls.elementX[index];
                    int top = ls.elementY[index];
                    int right = ls.elementX[index] + ls.elementWidth[index] - 1;
                    int bottom = ls.elementY[index] + ls.elementHeight[index] - 1;
                    // A 20-pixel button sits at the right edge with a triangle centred in it; the
                    // option text is clipped to the space left of the button, less 10 pixels.
                    int buttonLeft = right - 20;
                    g.setColor(BrowserCanvas.darkMode ? 2434853 : focused ? 11333036 : 13619151);
                    g.fillRect(buttonLeft + BrowserCanvas.originX + 1, top + BrowserCanvas.originY + 1,
                        19, ls.elementHeight[index] - 1);
                    g.setColor(BrowserCanvas.darkMode ? 2434853 : 15592941);
                    g.drawRect(buttonLeft + BrowserCanvas.originX + 2, top + BrowserCanvas.originY + 1,
                        16, ls.elementHeight[index] - 3);
                    g.setColor(BrowserCanvas.darkMode ? 2829867 : 5335633);
                    g.drawRect(ls.elementX[index] + BrowserCanvas.originX + 1,
                        ls.elementY[index] + BrowserCanvas.originY,
                        ls.elementWidth[index] - 3, ls.elementHeight[index] - 1);
                    g.setColor(BrowserCanvas.darkMode ? 2829867 : focused ? 2137888 : 5335633);
                    g.drawLine(buttonLeft + BrowserCanvas.originX + 1, top + BrowserCanvas.originY + 1,
                        buttonLeft + BrowserCanvas.originX + 1, bottom + BrowserCanvas.originY - 1);
                    int arrowX = buttonLeft + (right - buttonLeft >> 1) + 1;
                    int arrowY = top + (bottom - top >> 1);
                    g.setColor(BrowserCanvas.darkMode ? 5592405 : 0);
                    g.fillTriangle(arrowX + BrowserCanvas.originX, arrowY + 2 + BrowserCanvas.originY,
                                   arrowX - 4 + BrowserCanvas.originX, arrowY - 2 + BrowserCanvas.originY,
                                   arrowX + 4 + BrowserCanvas.originX, arrowY - 2 + BrowserCanvas.originY);
                    if (Settings.notEmpty(str)) {
                        g.setColor(BrowserCanvas.darkMode ? 5592405 : focused ? 430342 : 4079166);
                        GraphicsUtil.drawText(str, left + 5, top, buttonLeft - left - 10,
                            ls.elementHeight[index] - 1, 1, 2, g);
                    }
                    GraphicsUtil.restoreState(g);
                    return;
                }
                case 18: { // Text box
                    String text = d.value;
                    // attributes[0] gives the row count, and each row is the element height
                    // divided by it: 60 pixels over 3 rows gives 20-pixel rows. Wrapping stops
                    // when the text runs out or the rows do.
                    byte rows = d.attributes[0];
                    GraphicsUtil.saveState(g);
                    short left = ls.elementX[index];
                    int top = ls.elementY[index];
                    int bottom = ls.elementY[index] + ls.elementHeight[index];
                    g.setColor(BrowserCanvas.darkMode ? 725003 : 16777215);
                    g.fillRect(left + BrowserCanvas.originX, top + BrowserCanvas.originY,
                        ls.elementWidth[index], ls.elementHeight[index]);
                    if (text != null && text.length() > 0) {
                        g.setColor(BrowserCanvas.darkMode ? 4150591 : 3355443);
                        int lineTop = top;
                        int rowHeight = ls.elementHeight[index] / rows;
                        String rest = text;
                        for (int row = 0; row < rows && lineTop <= bottom; row++) {
                            int maxWidth = ls.elementWidth[index] - 5;
                            int end = Settings.wrapIndex(rest, maxWidth,
                                Settings.fontFor(g.getFont().getStyle(), g.getFont().getSize()), true);
                            GraphicsUtil.drawText(rest.substring(0, end), left + 5, lineTop,
                                ls.elementWidth[index] - 5, rowHeight, 1, 2, g);
                            if (end == rest.length()) {
                                break;
                            }
                            lineTop += rowHeight;
                            rest = rest.substring(end, rest.length());
                        }
                    }
                    GraphicsUtil.drawBorder(left, top, ls.elementWidth[index], ls.elementHeight[index],
                        new int[]{BrowserCanvas.darkMode ? 2633000 : 3355443},
                        new int[]{BrowserCanvas.darkMode ? 2633000 : 7829367}, g);
                    GraphicsUtil.restoreState(g);
                    return;
                }
                case 30:
                case 31: {
                    GraphicsUtil.saveState(g);
                    FormField option = (FormField) ls.formFields.elementAt(ls.formFieldIndex[index]);
                    boolean focused = index == ls.focusIndex;
                    // Subtype 31 reserves a 14-pixel checkbox at the left, centred vertically; the
                    // focus highlight and text start to the right of it.
                    int boxWidth = option.subtype == 31 ? 14 : 0;
                    int boxHeight = option.subtype == 31 ? 14 : 0;
                    short left = ls.elementX[index];
                    int top = ls.elementY[index];
                    short width = ls.elementWidth[index];
                    int height = ls.elementHeight[index];
                    int boxTop = top + (height - boxHeight >> 1);
                    Object[] entry;
                    String text = (String) (entry = (Object[]) option.options.elementAt(0))[0];
                    int highlight = BrowserCanvas.darkMode ? 2520357 : 4317505;
                    if (focused) {
                        g.setColor(highlight);
                        g.fillRect(left + boxWidth + 2 + BrowserCanvas.originX,
                            top + BrowserCanvas.originY, width - boxWidth - 2, height);
                    }
                    if (option.subtype == 31) {
                        GraphicsUtil.drawCheckbox(((Boolean) entry[1]).booleanValue(), left, boxTop, 14, 14, g);
                    }
                    g.setColor(focused
                        ? BrowserCanvas.darkMode ? 4514628 : 16777215
                        : BrowserCanvas.darkMode ? 2520357 : 1629208);
                    GraphicsUtil.drawTextWrapped(text, left + boxWidth + 4, top, width - boxWidth - 6, height,
                        1, 2, true, g);
                    GraphicsUtil.restoreState(g);
                    return;
                }
                default: { // Button
                    // Buttons show their label, or their value when the label is empty, centred
                    // over a two-rectangle bevel.
                    String caption = Settings.isEmpty(d.label) ? d.value : d.label;
                    GraphicsUtil.saveState(g);
                    GraphicsUtil.fillBackground(new int[]{BrowserCanvas.darkMode ? 2962989 : 14088150},
                        ls.elementX[index], ls.elementY[index], ls.elementWidth[index], ls.elementHeight[index], g);
                    short left = ls.elementX[index];
                    int top = ls.elementY[index];
                    g.setColor(BrowserCanvas.darkMode ? 3489845 : 6346592);
                    g.drawRect(left + BrowserCanvas.originX, top + BrowserCanvas.originY,
                        ls.elementWidth[index] - 1, ls.elementHeight[index] - 1);
                    g.setColor(BrowserCanvas.darkMode ? 3292722 : 16777215);
                    g.drawRect(left + BrowserCanvas.originX + 1, top + BrowserCanvas.originY + 1,
                        ls.elementWidth[index] - 3, ls.elementHeight[index] - 3);
                    GraphicsUtil.restoreState(g);
                    if (caption != null) {
                        g.setColor(BrowserCanvas.darkMode ? 5923418 : 1602328);
                        GraphicsUtil.drawText(caption, ls.elementX[index], ls.elementY[index],
                            ls.elementWidth[index], ls.elementHeight[index], 2, 2, g);
                    }
                    return;
                }
                }
            }
            case 27:
                ItemMenu.paintSimpleItem(index, ls, g);
                return;
            default:
                return;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private final void paintImage(int index, ItemSet ls, Graphics g, boolean active) {
        GraphicsUtil.saveState(g);
        try {
            int offset = ls.elementDataOffset[index];
            // Link records carry four extra bytes; the next int indexes imageIndex, and the
            // record's alt-text entry starts four bytes later.
            if (ls.elementTypes[index] == 4) {
                offset += 4;
            }
            int slot = Settings.readInt(ls.elementData, offset);
            offset += 4;
            short imageIdx = ls.imageIndex[slot];
            short x = ls.elementX[index];
            int y = ls.elementY[index];
            short w = ls.elementWidth[index];
            int h = ls.elementHeight[index];
            Image i = null;
            boolean hasData = false;
            if (imageIdx >= 0 && imageIdx < ls.images.size()) {
                try {
                    String imageSrc = ItemMenu.readString(ls, index);
                    // Device types 0 and -1 decode the image at once; other types queue a request
                    // instead. With Settings.displaySetting 2, only immediate decoding happens.
                    int loadMode = Settings.deviceType != 0 && Settings.deviceType != -1 ? 1 : 0;
                    Image cached;
                    // An image cached by source on the canvas is preferred over the page's own
                    // image list.
                    if ((cached = this.context.getCachedImage(imageSrc)) == null) {
                        cached = (Image) ls.images.elementAt(imageIdx);
                    }
                    Image result;
                    if (loadMode != 2 && (Settings.displaySetting != 2 || loadMode == 0) && cached == null) {
                        if (ls.imageData.elementAt(imageIdx) == null) {
                            result = null;
                        } else {
                            if (loadMode == 0) {
                                cached = ls.decodeImage(imageIdx);
                            } else {
                                // A queued request returns no image this time, so the placeholder
                                // below is drawn until the image arrives.
                                this.context.queueRequest(ls, imageSrc, imageIdx);
                            }
                            result = cached;
                        }
                    } else {
                        result = cached;
                    }
                    i = result;
                    hasData = ls.imageData.elementAt(imageIdx) != null;
                } catch (Throwable throwable) {
                    /* empty */
                }
            }

            if (i != null && w > 0 && h > 0) {
                GraphicsUtil.saveClip(g);
                // The image is clipped to the content width and the element height.
                g.setClip(x + BrowserCanvas.originX,
                          y + BrowserCanvas.originY,
                          i.getWidth() + x + BrowserCanvas.originX
                          > BrowserCanvas.contentWidth
                          ? BrowserCanvas.contentWidth - x - BrowserCanvas.originX
                          : i.getWidth(),
                          h);
                g.drawImage(i, x + BrowserCanvas.originX,
                                y + BrowserCanvas.originY, 20);
                GraphicsUtil.restoreClip(g);
            } else if (w > 0 && h > 0) {
                GraphicsUtil.saveClip(g);
                g.setClip(x + BrowserCanvas.originX,
                          y + BrowserCanvas.originY,
                          w + x + BrowserCanvas.originX
                          > BrowserCanvas.contentWidth
                          ? BrowserCanvas.contentWidth - x - BrowserCanvas.originX
                          : (int) w,
                          h);
                String alt;
                String caption = Settings.isEmpty(alt = (String) Settings.readEntry(ls.elementData, offset)[0])
                        ? WebClient.messageStrings[10] : alt;
                // If image data exists but no image is ready, a flat box is drawn. With no data, a
                // bevelled box shows the alt text, or message 10 when the alt text is empty.
                if (hasData) {
                    g.setColor(14474460);
                    g.fillRect(x + BrowserCanvas.originX,
                               y + BrowserCanvas.originY, w, h);
                    GraphicsUtil.restoreClip(g);
                } else {
                    // Placeholder box with a bevel and the alternative text
                    g.setColor(13092807);
                    g.fillRect(x + BrowserCanvas.originX,
                               y + BrowserCanvas.originY, w, h);
                    g.setColor(6579300);
                    g.drawLine(x + BrowserCanvas.originX,
                                   y + BrowserCanvas.originY,
                                   x + w - 1 + BrowserCanvas.originX, y + BrowserCanvas.originY);
                    g.drawLine(x + BrowserCanvas.originX,
                                   y + BrowserCanvas.originY,
                                   x + BrowserCanvas.originX,
                                   y + h - 1 + BrowserCanvas.originY);
                    g.setColor(15000804);
                    g.drawLine(x + w - 1 + BrowserCanvas.originX,
                                   y + BrowserCanvas.originY,
                                   x + w - 1 + BrowserCanvas.originX,
                                   y + h - 1 + BrowserCanvas.originY);
                    g.drawLine(x + BrowserCanvas.originX,
                                   y + h - 1 + BrowserCanvas.originY,
                                   x + w - 1 + BrowserCanvas.originX,
                                   y + h - 1 + BrowserCanvas.originY);
                    GraphicsUtil.restoreClip(g);
                    g.setColor(BrowserCanvas.darkMode ? 4150591 : 0);
                    g.setFont(Settings.getFont(this.context.lineSpacing));
                    GraphicsUtil.drawText(caption, x + 1, y + 1, w - 2, h - 2, 1, 1, g);
                }
            }
        } catch (Exception exception) {
            return;
        } finally {
            // The finally block restores the graphics state on every path, including an early
            // return.
            GraphicsUtil.restoreState(g);
        }
    }

    private static void paintTextField(int i, int type, String value, ItemSet ls, Graphics g) {
        GraphicsUtil.saveState(g);
        boolean focused = (ls.focusIndex == i);
        // halfH insets the box from the element top by half the padding plus one.
        int halfH = Metrics.padding / 2 + 1;
        short ix = ls.elementX[i];
        int iy = ls.elementY[i];
        g.setColor(BrowserCanvas.darkMode ? 527112 : (focused ? 13565902 : 16777215));
        g.fillRect(ix + BrowserCanvas.originX + 1,
                           iy + BrowserCanvas.originY + halfH + 1,
                           ls.elementWidth[i] - 2,
                           ls.elementHeight[i] - halfH - 2);
        int iconWidth = 0;
        if (value != null && value.length() > 0) {
            g.setColor(BrowserCanvas.darkMode ? 5592405 : focused ? 430342 : 4079166);
            // fit is how many characters fit in the width minus 10; plain fields cut the rest and
            // add "..". Passwords (type 1) always show nine asterisks, and type 3 shows the full
            // value after an icon.
            int fit = Settings.fitChars(value, ls.elementWidth[i] - 10, ls.fontSpec);
            String shown = null;
            if (type == 0) {
                if (fit != value.length()) {
                    shown = Settings.concat(value.substring(0, fit), "..");
                } else {
                    shown = value;
                }
            } else if (type == 1) {
                shown = "*********";
            } else if (type == 3) {
                shown = value;
                iconWidth = ItemMenu.drawIcon(g, Settings.getIcon((byte) 1), ix, iy + halfH,
                    ls.elementWidth[i], ls.elementHeight[i] - halfH);
            }
            // The text moves right by the icon width, which is 0 unless an icon was drawn.
            GraphicsUtil.drawText(shown, ix + iconWidth + 5, iy + halfH,
                ls.elementWidth[i] - 10 - iconWidth, ls.elementHeight[i] - halfH, 1, 2, g);
        }
        g.setColor(BrowserCanvas.darkMode ? 2829867 : 5335633);
        g.drawRect(ix + BrowserCanvas.originX + 1, iy + BrowserCanvas.originY + halfH + 1,
            ls.elementWidth[i] - 3, ls.elementHeight[i] - halfH - 2);
        // focus ring around the whole box
        if (focused) {
            // The focus frame covers the inset box, and its style depends on the field type passed
            // as param.
            ItemMenu.drawFrame(g, ix, iy + halfH, ls.elementWidth[i], ls.elementHeight[i] - halfH, 12, type);
        }
        GraphicsUtil.restoreState(g);
    }

    /**
     * Draws an icon vertically centred at the left of the given box and
     * returns the horizontal space it takes.
     */
    private static int drawIcon(Graphics g, Image image, int x, int y, int width, int height) {
        GraphicsUtil.saveState(g);
        int used = 0;
        try {
            if (image != null) {
                GraphicsUtil.saveClip(g);
                g.setClip(x + BrowserCanvas.originX, y + BrowserCanvas.originY, width, height);
                // The icon is placed 5 pixels in and centred vertically; the returned width
                // includes that 5-pixel gap, and 0 is returned when there is no image.
                int top = y + (height - image.getHeight() >> 1);
                g.drawImage(image, x + 5 + BrowserCanvas.originX, top + BrowserCanvas.originY, 20);
                used = image.getWidth() + 5;
                GraphicsUtil.restoreClip(g);
            }
        } catch (Exception exception) {
            /* empty */
        }
        GraphicsUtil.restoreState(g);
        return used;
    }

    private static void paintSimpleItem(int i, ItemSet ls, Graphics g) {
        GraphicsUtil.saveState(g);
        int offset = ls.elementDataOffset[i];
        // The record holds two ints: line thickness, then style.
        int thickness = Settings.readInt(ls.elementData, offset);
        offset += 4;
        int style;
        // Style 0 with thickness 1 draws one dotted line across the element's own width. Any other
        // pair draws thickness rows starting at x 0, solid for style 1 and dotted otherwise.
        if ((style = Settings.readInt(ls.elementData, offset)) == 0 && thickness == 1) {
            g.setStrokeStyle(1);
            g.setColor(6908265);
            g.drawLine(ls.elementX[i] + BrowserCanvas.originX, ls.elementY[i] + BrowserCanvas.originY,
                ls.elementX[i] + ls.elementWidth[i] - 1 + BrowserCanvas.originX,
                ls.elementY[i] + BrowserCanvas.originY);
        } else {
            g.setColor(BrowserCanvas.darkMode ? 2567719 : 622601);
            for (int b = 0; b < thickness; b++) {
                g.setStrokeStyle(style == 1 ? Graphics.SOLID : Graphics.DOTTED);
                g.drawLine(BrowserCanvas.originX, ls.elementY[i] + b + BrowserCanvas.originY,
                    ls.elementWidth[i] + BrowserCanvas.originX, ls.elementY[i] + b + BrowserCanvas.originY);
            }
        }
        GraphicsUtil.restoreState(g);
    }

    /**
     * Any positive kind counts as a sub menu, which addItem limits to a history of 3.
     */
    public final boolean isSubMenu() {
        if (this.kind > 0) {
            return true;
        }
        return false;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of generic erasure the cast is not checked at run time, so a checked Throwable
        // is thrown unchanged without being declared.
        throw (T) thrown;
    }
}
