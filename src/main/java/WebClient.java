import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host creates. It holds the texts the canvas shows and starts BrowserCanvas,
 * which does everything else.
 */
public final class WebClient extends MIDlet {
    /** The display of this MIDlet; the canvas and its screens show themselves on it. */
    public static Display display;

    /** The gateway's address, from the descriptor property "PocketWeb-Gateway". */
    static String gatewayUrl;

    /**
     * Command labels. Several commands share one: [1] serves cancel, stop, close and the input
     * history's delete; [5] every OK.
     */
    public static final String[] commandLabels = {
        "Menu",             // 0 left soft key on pages: opens the main menu
        "Cancel",           // 1 cancel, stop loading, close a sub page
        "Save",             // 2 the settings page's left key: saves the settings
        "Delete",           // 3 deletes an input history entry
        "Back",             // 4 right soft key: the previous page
        "OK",               // 5
        "Back",             // 6 from a list back to the text box or list it came from
        "Open",             // 7 unused
        "Clear",            // 8 clears the text box
        "Input history",    // 9 the input history list
        "Typed inputs",     // 10 the addresses typed before
        "Clear all",        // 11 empties the input history
        "Edit",             // 12 edits an input history entry
        "Save to history"   // 13 saves the text box's text to the input history
    };

    /**
     * Main menu labels: the group entries, then the items in the groups, the popups and the
     * copy-text choices. The canvas appends the shortcut hints such as "(#+2)".
     */
    public static final String[] mainMenuLabels = {
        "Navigate",             // 0 group
        "Page",                 // 1 group
        "Tools",                // 2 group
        "Settings",             // 3 group
        "Exit",                 // 4
        "Start page",           // 5
        "Open URL",             // 6
        "Favourites",           // 7
        "Help",                 // 8 also the start page's help link
        "Reload",               // 9
        "Back",                 // 10
        "Forward",              // 11
        "Browser settings",     // 12 the settings page
        "Copy text",            // 13 in the popups
        "Tabs",                 // 14 group
        "Unused",               // 15
        "Unused",               // 16
        "New tab",              // 17
        "Close tab",            // 18 in the main menu
        "Open link in new tab", // 19 opens the focused link in a background tab
        "Add bookmark",         // 20
        "Unused",               // 21
        "Copy text",            // 22 in the main menu
        "Focused text",         // 23 copy-text choices 23, 24, 25 and 31
        "Link address",         // 24
        "Visible text",         // 25
        "Unused",               // 26
        "Reset settings",       // 27
        "Clear data",           // 28
        "Unused",               // 29
        "Image zoom",           // 30
        "All text",             // 31
        "Close other tabs",     // 32
        "Close tab",            // 33 in the popups
        "History",              // 34
        "Page menu",            // 35
        "Page tools",           // 36
        "Save image address",   // 37
        "Next tab",             // 38
        "Input history",        // 39
        "Unused",               // 40
        "Day mode",             // 41
        "Dark mode",            // 42
        "Page zoom"             // 43 zoom of WAP pages
    };

    /** The shortcut popup's entries; entry i has the id -1001 - i and the shortcut "#" then i. */
    public static final String[] settingsLabels = {
        "Open URL",             // -1001
        "Link in new tab",      // -1002 opens the focused link in a background tab
        "Favourites",           // -1003
        "Previous tab",         // -1004
        "Add bookmark",         // -1005
        "Close other tabs",     // -1006
        "Close tab",            // -1007
        "Reserved",             // -1008 runs action 62, which does nothing
        "Copy text",            // -1009
        "Top/bottom",           // -1010 jumps to the page's top or bottom
        "Sound on/off",         // -1011
        "Night mode"            // -1012
    };

    /** Titles, alerts and list entries. The indexes no caller reads hold "Unused". */
    public static final String[] messageStrings = {
        "Loading",                                  // 0 the load status, a percentage may follow
        "The gateway could not be reached",         // 1
        "Help",                                     // 2 the help page's title
        "History",                                  // 3 the history page's title
        "Choose",                                   // 4 title of the lists and the choice page
        "Favourites",                               // 5 the favourites page's title
        "Settings",                                 // 6 the settings page's title, its texts 15 to 32
        "Page tools",                               // 7 the page tool's title
        "No bookmarks yet",                         // 8
        "Open",                                     // 9 the bookmark popup's entries 9 and 11
        "Image",                                    // 10 placeholder of an image without alt text
        "Delete",                                   // 11
        "No text, or the text is too long",         // 12
        "The input history is empty",               // 13
        "Input history",                            // 14
        "Alert tone",                               // 15 ef
        "Vibration (tenths of a second)",           // 16 ei
        "Change links",                             // 17 en: what "ext:change:" links flip
        "Load images",                              // 18 ed: 28, 43 or 29
        "Night mode",                               // 19 es
        "Font size",                                // 20 eu: 30, 31 or 32
        "Load every page as HTML",                  // 21 eh
        "Saved",                                    // 22
        "Not possible here",                        // 23
        "No typed inputs yet",                      // 24
        "Backlight",                                // 25
        "Off",                                      // 26
        "On",                                       // 27
        "Always",                                   // 28
        "Never",                                    // 29
        "Small",                                    // 30
        "Medium",                                   // 31
        "Large",                                    // 32
        "Pages",                                    // 33 clear-data choices 33 to 37
        "Typed inputs",                             // 34
        "History",                                  // 35
        "Session",                                  // 36
        "Cookies",                                  // 37
        "Cleared",                                  // 38
        // 39 the help text, lines split at \n
        "Keys: 0 start page, 1 page menu, 3 next tab, 7 back, 9 forward, * reload, # shortcuts.\n"
            + "2 and 8 move, 4 and 6 scroll a screen, 5 opens. The left soft key opens the menu.",
        "No pages visited yet",                     // 40
        "Fit screen",                               // 41 image zoom choices after 100/300/500%
        "Original size",                            // 42
        "Normal",                                   // 43 the image setting's middle choice
        "Bytes, elements: ",                        // 44 the page tool
        "Unused",               // 45
        "Unused",               // 46
        "Unused",               // 47
        "Unused",               // 48
        "Unused",               // 49
        "Unused",               // 50
        "Unused",               // 51
        "Zoom works on WAP pages only",             // 52
        "Zoom in percent",                          // 53 the zoom box's title
        "The zoom must lie between 30 and 999",     // 54
        "Settings saved",                           // 55 after saving settings or toggling sound
        "Welcome. The left soft key opens the menu." // 56 the built-in start page's message
    };

    /** The main menu; the canvas assigns it in its startApp and runs menu actions through it. */
    public MenuScreen menuScreen;

    private BrowserCanvas canvas;

    /**
     * Returns the bytes as text, unchanged. The hidden strings stay hidden: nothing decodes them.
     */
    public static String decodeString(byte[] b) {
        return new String(b);
    }

    /**
     * The first start builds the canvas and starts it; a start after a pause only shows it again.
     */
    protected void startApp() {
        if (this.canvas == null) {
            display = Display.getDisplay(this);
            gatewayUrl = this.getAppProperty("PocketWeb-Gateway");
            this.canvas = new BrowserCanvas(this);
            this.canvas.startApp(false);
            // Later starts open the favourites; the gateway is then asked at most once a day.
            this.canvas.checkForUpdate();
        }
        display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
        Settings.save();
    }

    protected void destroyApp(boolean unconditional) {
        Settings.save();
    }
}
