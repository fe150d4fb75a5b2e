/*
 * Runs a tabbed browser on a full-screen MIDP canvas. It keeps a Vector of ItemMenu tabs with one
 * active index, turns key and pointer events into page actions, and paints the active page with
 * its scroll bar, soft-key bar, tab strip and popups. Menu selections arrive as byte action codes
 * in handleAction, and commands from TextBox and List screens arrive in commandAction; most paths
 * end in openUrlFull, which builds an Overlay request and starts it on a tab. startApp restores
 * saved state, builds the menus and opens the first tab, so tabs stays empty and activeTab returns
 * null until it has run. freeMemoryFor releases cached data step by step when free heap runs low.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements CommandListener {
    private WebClient webClient;
    public Display display;
    /**
     * Open tabs, each an ItemMenu, in strip order. createTab refuses to grow it past 14 entries,
     * and closeTab refuses to remove the last one.
     */
    private Vector tabs;
    /**
     * Index into tabs of the tab shown and acted on. It is -1 until the first foreground tab is
     * created, and activeTab returns null while it is out of range.
     */
    private int activeTabIndex;
    /**
     * Set to 1 once a drag has caused back or forward navigation, so the rest of that drag neither
     * navigates again nor scrolls. pointerPressed clears it for each new touch.
     */
    private byte swipeDone;
    public int baseFont;
    public int lineSpacing;
    /**
     * Height of the bottom soft-key bar, set by layoutContent to the base font height plus 4
     * pixels.
     */
    public static int softBarHeight;
    /**
     * Screen layout chosen by initDeviceFlags from touch support and night mode. layoutContent
     * handles 0, 1, 2 and 4; mode 2 gives the bottom bar zero height, and paint then skips drawing
     * it.
     */
    public byte layoutMode;
    /**
     * Width in pixels of the scroll bar on the right edge. The constructor sets it from the screen
     * size and touch support, and contentWidth is screenWidth minus this value.
     */
    public static byte scrollWidth = 4;
    public static boolean darkMode;
    /**
     * Fill colour for the scroll track when the content fits the screen. The dark mode actions
     * -101 and -102 swap it between two fixed values.
     */
    public static int progressColor = 16318456;
    public boolean multiTab;
    public MenuScreen menu;
    public MenuScreen toolbar;
    public MenuScreen optionMenu;
    public MenuScreen contextMenu;
    private MenuScreen settingsMenu;
    /**
     * Page shared by every tab of type 0, built once in startApp and kept for the life of the
     * class.
     */
    private static ItemSet emptyPage = null;
    /**
     * Saved text snippets, newest first. saveInputHistory caps it at 10 entries, and startApp
     * reloads it from stored data.
     */
    public static Vector inputHistory = new Vector(6);
    public static String lastUrl = "";
    public CookieStore cookieStore;
    /**
     * Screens to go back to when a nested List or TextBox closes. Each push in commandAction is
     * matched by a pop in a later command, so both steps must stay paired.
     */
    public Stack backStack;
    public static String channelId = null;
    public static boolean hasChannel = false;
    private ItemSet startPage;
    /**
     * Eight image slots that clearImageArray empties on settings changes and under memory
     * pressure.
     */
    private Image[] imageCache;
    /**
     * Image lookup by key. cacheImage creates it on first use, and clearImageCache empties it on
     * tab switches and in the first memory release step.
     */
    private Hashtable imageTable;
    Command cmdSelect;
    Command cmdGoTo;
    Command cmdNew;
    Command cmdDelete;
    Command cmdReload;
    Command cmdExit;
    Command cmdMenu;
    Command cmdTextOk;
    private Command cmdInputOk;
    private Command cmdZoom;
    private Command cmdLinkAction;
    private Command cmdToggleSettings;
    private Command cmdHistoryPick;
    Command cmdSubmit;
    Command cmdClearText;
    Command cmdShowHistory;
    Command cmdCancel;
    private Command cmdSetZoom;
    private Command cmdInsertHistory;
    private Command cmdDeleteHistory;
    private Command cmdClearAllHistory;
    private Command cmdBackToList;
    private Command cmdEditHistory;
    private Command cmdSaveEdit;
    private Command cmdCancelEdit;
    private Command cmdUseHistory;
    public static int originY;
    public static int originX;
    /**
     * Background worker whose payload is an Object[] holding the Vector of pending requests and
     * this canvas. queueRequest creates it, and wakeWorker notifies on its payload.
     */
    private WorkerTask requestQueue;
    private Thread workerThread;
    private int lastKeyCode;
    /**
     * Key tracking used by paint: 0 means no key is down; handleKeyInput sets 2 once a key
     * repeats; keyReleased resets it to 0. While it is nonzero, the end of each paint dispatches
     * lastKeyCode again.
     */
    public byte keyState;
    private int keyEventCount;
    /**
     * Key repeat mode: 1 waits for presses and schedules the long-press timer, 2 marks a press
     * that came while another key was still down, and 3 marks that the platform sent real repeat
     * events. Once 3 is set, no long-press timer is scheduled again.
     */
    private byte repeatState;
    private Timer keyTimer;
    private int heldKey;
    private long memoryCheckTime;
    private boolean lowMemory;
    /**
     * Bit mask of screen parts to redraw. paint reads it and clears it at the start of each frame.
     * requestRepaint sets 0x1e, and a value of 0 makes paint draw everything.
     */
    public int repaintFlags;
    private short pressStartX;
    private short pressStartY;
    private short lastX;
    private short lastY;
    private long lastDragTime;
    /**
     * Screen and content metrics shared through static fields; layoutContent recomputes them from
     * the canvas size.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int contentWidth = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;
    /**
     * Each bar is a pair of top and bottom y coordinates. topBar is kept at zero height by every
     * layout mode in layoutContent.
     */
    private static int[] topBar = {0, 0};
    public static int[] tabBar = {0, 0};
    public static int[] bottomBar = {0, 0};
    public static String homeUrl = "";
    public static String lastTitle = "";
    public static String lastStatus = "";
    public static String lastMessage = "";
    public static String appName = Overlay.appNames[1];
    /**
     * Device capability bits: the constructor ORs in 1 for pointer or touch input and 4 for
     * displays with two or fewer alpha levels. isTouchDevice tests 2 and isBacklightEnabled tests
     * 8.
     */
    public static short deviceFlags = 0;
    public static String activeUrl;
    public static int sessionId = 0;
    public static String cookieToken = "";
    public static String sessionToken = "";
    public static String lastLoadKey = "";
    public static byte colorScheme = 0;
    public static String versionCode = "74";

    /**
     * Checks the application descriptor, sets up commands and device metrics, and lays out the
     * screen. Menus and tabs are created later, by startApp.
     */
    public BrowserCanvas(WebClient webClient) {
        // The application descriptor must carry the expected signature properties
        String encodedSignature = "=/,*AahM4VfYdYZA>";
        byte[] encodedSuffix = {21, 58, 86, 101, 90};
        String signature = WebClient.decodeString(encodedSignature.getBytes());
        String propertySuffix = WebClient.decodeString(encodedSuffix);
        String propertyPrefix = WebClient.decodeString("559dZl".getBytes());
        // The first property name is the decoded prefix followed by the decoded suffix; the second
        // is the same prefix followed by "-1".
        String firstProperty = ((MIDlet) webClient)
                .getAppProperty(new StringBuffer().append(propertyPrefix).append(propertySuffix).toString());
        // The second property value is cut to the length of the encoded signature text before the
        // startsWith comparison below.
        String secondProperty = ((MIDlet) webClient)
                .getAppProperty(new StringBuffer().append(propertyPrefix).append("-1").toString())
                .substring(0, encodedSignature.length());
        // If either value lacks the decoded signature prefix, a decoded message is printed and the
        // MIDlet asks to be destroyed. The constructor still runs to the end.
        if (!firstProperty.startsWith(signature) || !secondProperty.startsWith(signature)) {
            System.out.println(WebClient.decodeString("8UgYXq".getBytes()));
            ((MIDlet) webClient).notifyDestroyed();
        }

        // Every field is reset explicitly here; webClient and display get their real values below,
        // after the commands are built.
        this.webClient = null;
        this.display = null;
        this.tabs = new Vector(4);
        this.activeTabIndex = -1;
        this.layoutMode = 0;
        this.multiTab = false;
        this.menu = null;
        this.toolbar = null;
        this.optionMenu = null;
        this.contextMenu = null;
        this.settingsMenu = null;
        this.cookieStore = new CookieStore();
        this.backStack = new Stack();
        this.startPage = null;
        this.imageCache = new Image[8];
        // Several commands share a label, so commandAction tells them apart by object identity,
        // not text. Type 4 is Command.OK and type 3 is Command.CANCEL; the last argument is the
        // priority.
        this.cmdSelect = new Command(WebClient.commandLabels[0], 4, 1);
        this.cmdGoTo = new Command(WebClient.commandLabels[1], 4, 1);
        this.cmdNew = new Command(WebClient.commandLabels[1], 4, 1);
        this.cmdDelete = new Command(WebClient.commandLabels[2], 4, 1);
        this.cmdReload = new Command(WebClient.commandLabels[1], 4, 1);
        this.cmdExit = new Command(WebClient.commandLabels[4], 4, 1);
        this.cmdMenu = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdTextOk = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdInputOk = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdZoom = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdLinkAction = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdToggleSettings = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdHistoryPick = new Command(WebClient.commandLabels[10], 4, 5);
        this.cmdSubmit = new Command(WebClient.commandLabels[13], 4, 3);
        this.cmdClearText = new Command(WebClient.commandLabels[8], 4, 3);
        this.cmdShowHistory = new Command(WebClient.commandLabels[9], 4, 3);
        // The cancel command has type CANCEL and priority 99, so the platform places it after the
        // OK commands.
        this.cmdCancel = new Command(WebClient.commandLabels[1], 3, 99);
        this.cmdSetZoom = new Command(WebClient.commandLabels[5], 4, 99);
        this.cmdInsertHistory = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdDeleteHistory = new Command(WebClient.commandLabels[3], 4, 2);
        this.cmdClearAllHistory = new Command(WebClient.commandLabels[11], 4, 4);
        this.cmdBackToList = new Command(WebClient.commandLabels[6], 3, 5);
        this.cmdEditHistory = new Command(WebClient.commandLabels[12], 4, 1);
        this.cmdSaveEdit = new Command(WebClient.commandLabels[5], 4, 1);
        this.cmdCancelEdit = new Command(WebClient.commandLabels[6], 3, 1);
        this.cmdUseHistory = new Command(WebClient.commandLabels[5], 4, 1);
        this.requestQueue = null;
        this.workerThread = null;
        this.lastKeyCode = 0;
        this.keyState = 0;
        this.keyEventCount = 0;
        this.repeatState = 1;
        this.keyTimer = null;
        this.heldKey = 0;
        this.memoryCheckTime = 0L;
        this.repaintFlags = 0;
        this.pressStartX = 0;
        this.pressStartY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.lastDragTime = 0L;

        this.webClient = webClient;
        this.display = WebClient.display;
        // Full-screen mode hides the platform command bar; paint draws its own soft-key bar, and
        // pointerReleased maps taps on it to key codes.
        this.setFullScreenMode(true);
        this.setCommandListener(this);
        this.requestRepaint();
        // Touch is detected either from the platform or from the saved setting, which
        // pointerPressed turns on at the first tap.
        if (hasPointerEvents() || Settings.touchEnabled) {
            BrowserCanvas.deviceFlags |= 1;
        }
        if (this.display.numAlphaLevels() <= 2) {
            BrowserCanvas.deviceFlags |= 4;
        }
        BrowserCanvas.screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // scrollWidth depends on the screen class: 128x160 or smaller gives 6 with touch and 3
        // without, 176x220 or smaller gives 7 or 3, and larger screens give 8 or 4.
        if (BrowserCanvas.screenWidth <= 128 && screenHeight <= 160) {
            scrollWidth = (byte)(Settings.touchEnabled ? 6 : 3);
        }
        else if (BrowserCanvas.screenWidth <= 176 && screenHeight <= 220) {
            scrollWidth = (byte)(Settings.touchEnabled ? 7 : 3);
        }
        else {
            scrollWidth = (byte)(hasPointerEvents() || Settings.touchEnabled ? 8 : 4);
        }
        // initDeviceFlags must run first, because layoutContent reads the baseFont and layoutMode
        // values it sets.
        initDeviceFlags();
        layoutContent();
        // adjustMetrics reads screenWidth, so it runs after layoutContent has stored the current
        // size.
        adjustMetrics();
    }

    /**
     * Restores saved history, builds the menus and the first tab, then either dispatches action 4
     * to the menu screen or starts a forced update check. The finally block starts a worker thread
     * even when an earlier step throws.
     */
    public final void startApp(final boolean forced) {
        try {
            // The channel id comes from the "m_ch" descriptor property; hasChannel is true only
            // when that value is not empty.
            hasChannel = Settings.notEmpty(BrowserCanvas.channelId = this.webClient.getAppProperty("m_ch"));
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            try {
                // Stored layout: one skipped byte; a count byte with that many (kind byte, key
                // UTF, value UTF) entries; an int session id; a count byte of input-history
                // strings; a count byte of history strings; then Overlay state.
                final byte[] loadData = Settings.loadData();
                byteArrayInputStream = new ByteArrayInputStream(loadData);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Each list is cleared just before it is read. If the data is missing or short,
                // the exception is swallowed and the lists keep whatever was read up to that
                // point.
                GraphicsUtil.historyEntries.removeAllElements();
                dataInputStream.skip(1L);
                // Counts are signed bytes, so a stored count above 127 reads as negative and the
                // loop adds nothing.
                byte entryCount = dataInputStream.readByte();
                for (int i = 0; i < entryCount; ++i) {
                    final HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.kind = dataInputStream.readByte();
                    historyEntry.key = dataInputStream.readUTF();
                    historyEntry.value = dataInputStream.readUTF();
                    GraphicsUtil.historyEntries.addElement(historyEntry);
                }
                BrowserCanvas.sessionId = dataInputStream.readInt();
                BrowserCanvas.inputHistory.removeAllElements();
                byte inputCount = dataInputStream.readByte();
                for (int i = 0; i < inputCount; ++i) {
                    BrowserCanvas.inputHistory.addElement(dataInputStream.readUTF());
                }
                GraphicsUtil.historyStrings.removeAllElements();
                byte stringCount = dataInputStream.readByte();
                for (int i = 0; i < stringCount; ++i) {
                    GraphicsUtil.historyStrings.addElement(dataInputStream.readUTF());
                }
                Overlay.readState(dataInputStream);
            }
            catch (Exception ex) {}
            finally {
                // Closing errors are ignored, since both streams only wrap an in-memory byte
                // array.
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    if (byteArrayInputStream != null) {
                        byteArrayInputStream.close();
                    }
                }
                catch (Exception ex) {}
            }

            // Builds the main menu tree. Group entries take code 0 and a null parent, leaves name
            // their group, and each leaf's byte is the action code that handleAction receives.
            // Suffixes such as "(#+0)" show the matching shortcut key.
            this.webClient.menuScreen = this.menu = new MenuScreen(this);
            final String[] labels = WebClient.mainMenuLabels;
            final HistoryEntry navigationGroup = this.menu.addItem(labels[0], (byte)0, null);
            final HistoryEntry pageGroup = this.menu.addItem(labels[1], (byte)0, null);
            final HistoryEntry tabGroup = this.menu.addItem(labels[14], (byte)0, null);
            final HistoryEntry toolsGroup = this.menu.addItem(labels[2], (byte)0, null);
            final HistoryEntry settingsGroup = this.menu.addItem(labels[3], (byte)0, null);
            // Top-level exit entry; code -127 makes handleAction call exitApp.
            this.menu.addItem(labels[4], (byte)(-127), null);
            this.menu.addItem(new StringBuffer().append(labels[5]).append("(0)").toString(), (byte)1, navigationGroup);
            this.menu.addItem(new StringBuffer().append(labels[6]).append("(#+0)").toString(), (byte)2, navigationGroup);
            this.menu.addItem(new StringBuffer().append(labels[7]).append("(#+2)").toString(), (byte)4, navigationGroup);
            this.menu.addItem(labels[34], (byte)8, navigationGroup);
            this.menu.addItem(labels[8], (byte)7, navigationGroup);
            this.menu.addItem(new StringBuffer().append(labels[11]).append("(9)").toString(), (byte)11, pageGroup);
            this.menu.addItem(new StringBuffer().append(labels[10]).append("(7)").toString(), (byte)12, pageGroup);
            this.menu.addItem(new StringBuffer().append(labels[9]).append("(*)").toString(), (byte)14, pageGroup);
            this.menu.addItem(new StringBuffer().append(labels[20]).append("(#+4)").toString(), (byte)13, pageGroup);
            this.menu.addItem(new StringBuffer().append(labels[35]).append("(1)").toString(), (byte)102, pageGroup);
            this.menu.addItem(new StringBuffer().append(labels[38]).append("(3)").toString(), (byte)21, tabGroup);
            this.menu.addItem(labels[17], (byte)23, tabGroup);
            this.menu.addItem(labels[19], (byte)28, tabGroup);
            this.menu.addItem(new StringBuffer().append(labels[18]).append("(#+6)").toString(), (byte)24, tabGroup);
            this.menu.addItem(new StringBuffer().append(labels[32]).append("(#+5)").toString(), (byte)25, tabGroup);
            this.menu.addItem(new StringBuffer().append(labels[22]).append("(#+8)").toString(), (byte)30, toolsGroup);
            this.menu.addItem(labels[30], (byte)36, toolsGroup);
            this.menu.addItem(labels[37], (byte)46, toolsGroup);
            this.menu.addItem(labels[39], (byte)38, toolsGroup);
            this.menu.addItem(labels[28], (byte)34, toolsGroup);
            this.menu.addItem(labels[36], (byte)33, toolsGroup);
            // Settings group: -100 opens the favourites page, -102 turns dark mode on and -101
            // turns it off.
            this.menu.addItem(labels[12], (byte)(-100), settingsGroup);
            this.menu.addItem(labels[41], (byte)(-101), settingsGroup);
            this.menu.addItem(labels[42], (byte)(-102), settingsGroup);
            this.menu.addItem(labels[43], (byte)9, settingsGroup);
            this.menu.addItem(labels[27], (byte)52, settingsGroup);
            final byte[] encodedLabel = {48, 77, 99, 92, 97, 93, 102, 8, 57, 90, 102, 106};
            // Code 127 is checked before the switch in handleAction and starts AppLauncher.
            this.menu.addItem(WebClient.decodeString(encodedLabel), (byte)127, settingsGroup);

            // Toolbar and popup menus are filled by addMenuItems, which adds only the codes it has
            // a case for. In optionMenu, codes 22 and 47 add nothing; in contextMenu, 61 and 22
            // add nothing.
            this.toolbar = new MenuScreen(6, 1, this);
            addMenuItems(this.toolbar, new int[] { 23, 24, 13, 33 });
            this.optionMenu = new MenuScreen(8, 1, this);
            addMenuItems(this.optionMenu, new int[] { 28, 24, 30, 22, 47, 13, 33 });
            this.contextMenu = new MenuScreen(8, 1, this);
            addMenuItems(this.contextMenu, new int[] { 36, 46, 61, 28, 22, 24, 13, 33 });

            // Settings popup shown by action 120; its twelve entries carry ids -1001 to -1012.
            this.settingsMenu = new MenuScreen(12, -125, this, true);
            this.settingsMenu.addEntry(WebClient.settingsLabels[0], -1001, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[1], -1002, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[2], -1003, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[3], -1004, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[4], -1005, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[5], -1006, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[6], -1007, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[7], -1008, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[8], -1009, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[9], -1010, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[10], -1011, (byte)0, null);
            this.settingsMenu.addEntry(WebClient.settingsLabels[11], -1012, (byte)0, null);

            // The shared empty page is built only once per class: URL "ext:wt", pageType 4, and
            // content of a start record with a single zero byte.
            if (emptyPage == null) {
                (emptyPage = new ItemSet()).setMode(1);
                emptyPage.setUrl("ext:wt");
                emptyPage.pageType = 4;
                try {
                    final Metrics writer = Metrics.forItems(emptyPage);
                    writer.writeStart(0);
                    writer.writeByte((byte)0);
                    writer.finish();
                    writer.close();
                }
                catch (Exception ex) {}
            }
            // Settings.initialize runs before the first tab, so the start page is built with
            // current settings.
            Settings.initialize();
            // Type 3 builds a fresh start page, and background 0 makes this tab active, so
            // activeTabIndex becomes 0.
            this.createTab((byte)3, null, (byte)(-1), (byte)0);
            // Because && binds tighter than ||, action 4 is dispatched when a non-forced start
            // finds stored settings, when there is no client, or when the menu screen state is -1;
            // otherwise a forced update check is sent.
            if (!forced && Settings.settingCount() > 0 || this.webClient == null || this.webClient.menuScreen.state == -1) {
                this.dispatchAction(4);
            }
            else {
                this.requestUpdateCheck(true);
            }
        }
        catch (Exception ex) {}
        finally {
            // The worker thread starts whether or not setup above succeeded.
            this.startWorkerThread();
        }
    }

    protected final void showNotify() {
        try {
            // When the canvas is shown again, key tracking and the long-press timer are cleared,
            // so a key held while another screen was up does not keep repeating.
            this.keyState = 0;
            this.cancelKeyTimer();
            this.requestRepaint();
        }
        catch (Throwable t) {}
    }

    protected final void sizeChanged(final int width, final int height) {
        // Unchanged or non-positive sizes are ignored. layoutContent reads the size from getWidth
        // and getHeight itself, not from these arguments.
        if (width == BrowserCanvas.screenWidth && height == BrowserCanvas.screenHeight || width <= 0 || height <= 0) {
            return;
        }
        this.layoutContent();
        adjustMetrics();
    }

    public final void dispatchAction(final int n) {
        // Before the menu screen exists, or after exitApp has cleared webClient, an action only
        // triggers a repaint.
        if (this.webClient == null || this.webClient.menuScreen == null) {
            this.requestRepaint();
            return;
        }
        this.webClient.menuScreen.dispatch(n);
    }

    public final boolean checkForUpdate() {
        return this.requestUpdateCheck(false);
    }

    private boolean requestUpdateCheck(boolean forced) {
        // A check is sent at most once per 24 hours (86,400,000 ms) unless forced; startApp forces
        // one when it does not dispatch action 4.
        if (System.currentTimeMillis() - Settings.lastUpdateCheck <= 86400000L && !forced) {
            return false;
        }
        // The timestamp is stored before sending, so a failed request is not retried until the
        // next day.
        Settings.lastUpdateCheck = System.currentTimeMillis();
        // The query goes through openUrlFull with flags 5 and no target tab, so it uses the active
        // tab.
        this.openUrlFull(null, "command/command=null?ctype=cd_query", null, 0, null, 5);
        return true;
    }

    private final boolean processResponse(final ItemSet set, final byte[] array, final ItemMenu item) {
        try {
            if (array != null) {
                // The first 4 bytes of the response are skipped, and everything after them is
                // parsed.
                final ByteArrayInputStream in = new ByteArrayInputStream(array, 4, array.length - 4);
                final DataInputStream in2 = new DataInputStream(in);
                final PacketReader reader = new PacketReader((byte)0, in);
                // The parser runs its steps in order: header, body, then finish after the streams
                // are closed. Any exception makes the method return false, while a null array
                // counts as success.
                final ResponseParser responseParser = new ResponseParser(this, item, set, in2, reader, 2);
                responseParser.parseHeader();
                responseParser.parseBody();
                reader.close();
                in2.close();
                in.close();
                responseParser.finish();
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when there is no stored entry for key or its value differs from value; null
     * arguments give false.
     */
    public static boolean propertyDiffers(final String key, final String value) {
        if (key == null || value == null) {
            return false;
        }
        final HistoryEntry entry = Settings.getEntry(key);
        String stored = null;
        if (entry != null) {
            stored = entry.value;
        }
        // A missing entry leaves stored null, so any non-null value counts as different.
        return !value.equals(stored);
    }

    public final ItemSet getStartPage(final boolean rebuild) {
        // The start page is created once and reused by every tab; later calls only refill its
        // items when rebuild is true.
        if (this.startPage == null) {
            this.startPage = new ItemSet();
            // Sets 0x10, the same value 16 that openPage tests with Settings.hasFlag before
            // reloading, so reload leaves the start page alone.
            this.startPage.flags |= 0x10;
            this.startPage.pageType = 2;
            this.startPage.layoutFlags = 1;
            this.startPage.setUrl("ext:startpage");
        }
        if (rebuild) {
            this.startPage.resetItems(true);
            // Without a stored "lp_navi" entry, a default page with one help link and a message
            // string is written; otherwise the stored bytes are parsed into it through
            // processResponse.
            final HistoryEntry entry = Settings.getEntry("lp_navi");
            if (entry == null) {
                final ItemSet startPage3 = this.startPage;
                try {
                    startPage3.pageType = 2;
                    final Metrics forItems = Metrics.forItems(startPage3);
                    forItems.writeStart(3);
                    forItems.writeByte((byte)1);
                    forItems.startList();
                    forItems.writeEntry(WebClient.mainMenuLabels[8], "ext:lp:lp_help");
                    forItems.endList();
                    forItems.writeString(WebClient.messageStrings[56]);
                    forItems.finish();
                    forItems.close();
                }
                catch (Exception ex) {}
            }
            else {
                // processResponse parses with activeTab(), so during createTab the new tab must
                // already be in tabs and active, as createTab arranges.
                this.processResponse(this.startPage, (byte[])entry.data, this.activeTab());
            }
            // After a rebuild, the cursor returns to the first element.
            this.startPage.lastFocusIndex = 0;
            this.startPage.focusIndex = 0;
        }
        return this.startPage;
    }

    private static void addMenuItems(final MenuScreen menuScreen, final int[] array) {
        if (menuScreen == null) {
            return;
        }
        final String[] mainMenuLabels = WebClient.mainMenuLabels;
        // Only codes with a case below add an entry; any other code is skipped. Codes 13 and 30
        // get a key hint suffix on their label.
        for (int i = 0; i < array.length; ++i) {
            final int n = array[i];
            switch (n) {
                case 13: {
                    menuScreen.addItem(new StringBuffer().append(mainMenuLabels[20]).append("(#+4)").toString(), (byte)n, null);
                    break;
                }
                case 23: {
                    menuScreen.addItem(mainMenuLabels[17], (byte)n, null);
                    break;
                }
                case 24: {
                    menuScreen.addItem(mainMenuLabels[33], (byte)n, null);
                    break;
                }
                case 28: {
                    menuScreen.addItem(mainMenuLabels[19], (byte)n, null);
                    break;
                }
                case 30: {
                    menuScreen.addItem(new StringBuffer().append(mainMenuLabels[13]).append("(#+8)").toString(), (byte)n, null);
                    break;
                }
                case 33: {
                    menuScreen.addItem(mainMenuLabels[36], (byte)n, null);
                    break;
                }
                case 36: {
                    menuScreen.addItem(mainMenuLabels[30], (byte)n, null);
                    break;
                }
                case 46: {
                    menuScreen.addItem(mainMenuLabels[37], (byte)n, null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final void initDeviceFlags() {
        // Copies font and spacing from Settings, then picks layoutMode: keypad devices use 2 in
        // night mode and 0 otherwise; touch devices use 1 in night mode and 4 otherwise.
        this.baseFont = Settings.baseFont;
        this.lineSpacing = Settings.lineSpacing;
        int layoutMode;
        if (!hasPointerEvents() && !Settings.touchEnabled) {
            layoutMode = Settings.nightMode ? 2 : 0;
        }
        else {
            layoutMode = Settings.nightMode ? 1 : 4;
        }
        this.layoutMode = (byte)layoutMode;
        // A new worker thread is started each time this runs, including every call from
        // reloadSettings.
        this.startWorkerThread();
    }

    private void replacePage(final ItemMenu item, final ItemMenu link) {
        try {
            // A null item links the replacement to the current page; any exception from link is
            // ignored.
            if (item == null) {
                this.currentPage().link(link);
            }
            else {
                item.link(link);
            }
        }
        catch (Exception ex) {}
    }

    private void layoutContent() {
        // Reads the size from the canvas, so both the constructor and sizeChanged get up-to-date
        // values.
        BrowserCanvas.screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        final int lineHeight = Settings.fontHeight(this.baseFont);
        // multiTab records whether more than one tab existed at layout time; paint compares it
        // with the tab count to decide whether to lay out again.
        this.multiTab = this.tabs.size() > 1;
        // Example: a base font 16 pixels high gives a soft bar of 20 pixels; on a 320-pixel-high
        // screen, bottomBar becomes {300, 320} and contentHeight 300.
        BrowserCanvas.softBarHeight = lineHeight + 2 + 2;
        // Modes 0, 4 and 1 give the same geometry; any other value leaves the bars from the
        // previous layout.
        switch (this.layoutMode) {
            case 0:
            case 4:
                bottomBar[0] = screenHeight - softBarHeight;
                bottomBar[1] = screenHeight;
                topBar[0] = 0;
                topBar[1] = 0;
                contentTop = topBar[1];
                contentHeight = bottomBar[0] - contentTop;
                break;
            case 1:
                topBar[0] = 0;
                topBar[1] = 0;
                bottomBar[0] = screenHeight - softBarHeight;
                bottomBar[1] = screenHeight;
                contentTop = 0;
                contentHeight = bottomBar[0] - contentTop;
                break;
            case 2:
                topBar[0] = 0;
                topBar[1] = 0;
                // Mode 2 shows no soft bar, so content runs to the bottom edge.
                bottomBar[0] = bottomBar[1] = screenHeight;
                contentTop = 0;
                contentHeight = bottomBar[0] - contentTop;
                break;
            default:
                break;
        }
        // Example: a 240-pixel screen with scrollWidth 8 leaves 232 pixels for content.
        contentWidth = screenWidth - scrollWidth;
    }

    private static void adjustMetrics() {
        // Screens 240 pixels or wider set the three Metrics sizes to 4; narrower screens keep the
        // values Metrics already holds.
        if (BrowserCanvas.screenWidth >= 240) {
            Metrics.iconSize = 4;
            Metrics.rowHeight = 4;
            Metrics.padding = 4;
        }
    }

    private ItemMenu createTab(final byte type, final String url, final byte mode, final byte background) {
        if (this.tabs == null) {
            return null;
        }
        final int size = this.tabs.size();
        // At 14 tabs nothing changes and null is returned, so callers must handle a null tab.
        if (size >= 14) {
            return null;
        }
        // Only background == 0 makes the new tab active. It is set and the tab inserted before
        // getStartPage(true), which parses with activeTab().
        if (background == 0) {
            this.activeTabIndex = size;
        }
        final ItemMenu item = new ItemMenu(this);
        // New tabs are added at the end of the strip.
        this.tabs.insertElementAt(item, size);
        // Types: 0 is the shared empty page, then url is loaded. 1 is the cached start page. 2 is
        // a null set. 3 is a rebuilt start page. 4 is the start page, then url is loaded. mode
        // becomes openUrlIn's mode, so -1 enables WAP guessing.
        switch (type) {
            case 0: {
                item.addItem(emptyPage);
                break;
            }
            case 1:
            case 4: {
                item.addItem(this.getStartPage(false));
                break;
            }
            case 2: {
                item.addItem(null);
                break;
            }
            case 3: {
                item.addItem(this.getStartPage(true));
                break;
            }
            default:
                break;
        }
        // Commands are applied before any URL load starts, so the tab has its commands even while
        // the load is in progress.
        item.reapplyCommands();
        // The URL is loaded even into a background tab, because openUrlIn targets the tab object,
        // not the active index.
        if (type == 0 || type == 4) {
            this.openUrlIn(item, url, null, mode, null);
        }
        return item;
    }

    private ItemMenu openTab(final byte type, final String url, final byte mode, final byte background) {
        return this.createTab(type, url, mode, background);
    }

    private void openLinkInTab(final byte b) {
        final ItemMenu currentPage = this.currentPage();
        if (currentPage == null) {
            return;
        }
        // Acts only when the cursor is on an element in range whose type is 4; otherwise it
        // returns without opening a tab.
        final ItemSet cursorItem = currentPage.getCursorItem();
        if (cursorItem == null) {
            return;
        }
        final short cursor = cursorItem.focusIndex;
        if (cursor < 0 || cursor > cursorItem.elementCount - 1) {
            return;
        }
        final byte b2 = cursorItem.elementTypes[cursor];
        final byte b3 = cursorItem.elementSubtypes[cursor];
        if (b2 != 4) {
            return;
        }
        // Subtype 0 elements are first flagged through ItemMenu.markFlag at the cursor index.
        if (b3 == 0) {
            ItemMenu.markFlag(cursorItem, cursorItem.focusIndex);
        }
        // The pair holds the URL and a Byte load mode; the mode is passed on to createTab and from
        // there to openUrlIn.
        final Object[] pairAtCursor = ItemMenu.readPairAtCursor(cursorItem);
        final String s = (String)pairAtCursor[0];
        // "img" entries are not opened, matching the check in openUrlFull.
        if ("img".equals(s)) {
            return;
        }
        // The favourites URL opens as type 4, which shows the start page first; any other URL
        // opens as type 0, starting from the shared empty page.
        int b4 = 0;
        if (s.equals("ext:lp:lp_favor")) {
            b4 = 4;
        }
        // b becomes the background flag: action 28 passes 1 and keeps the current tab active,
        // action 29 passes 0 and switches to the new tab.
        this.openTab((byte)b4, s, ((Byte)pairAtCursor[1]).byteValue(), b);
    }

    private void closeTab(final int index) {
        // Out-of-range indexes and the last remaining tab are left alone.
        if (index < 0 || index >= this.tabs.size() || this.tabs.size() == 1) {
            return;
        }
        ((ItemMenu)this.tabs.elementAt(index)).dispose();
        // activeTabIndex is not changed here; action 24 and closeOtherTabs clamp it afterwards.
        this.tabs.removeElementAt(index);
    }

    private void closeOtherTabs() {
        if (this.tabs.size() <= 1) {
            return;
        }
        // Walks from the end so each removal leaves the lower indexes in place. Example: 4 tabs
        // with index 2 active removes 3, then 1 and 0, leaving one tab; the clamp below then sets
        // the index from 2 to 0.
        for (int i = this.tabs.size() - 1; i >= 0; --i) {
            if (i != this.activeTabIndex) {
                this.closeTab(i);
            }
        }
        if (this.activeTabIndex >= this.tabs.size()) {
            this.activeTabIndex = this.tabs.size() - 1;
        }
    }

    public final ItemMenu currentPage() {
        final ItemMenu activeTab = this.activeTab();
        // If the active tab reports a root through getRoot, that root is the page acted on;
        // otherwise the tab itself is.
        if (activeTab.getRoot() == null) {
            return activeTab;
        }
        return activeTab.getRoot();
    }

    public final ItemMenu activeTab() {
        if (this.activeTabIndex < 0 || this.activeTabIndex >= this.tabs.size() || this.tabs == null) {
            return null;
        }
        return (ItemMenu)this.tabs.elementAt(this.activeTabIndex);
    }

    private void switchTabBy(final byte b) {
        if (this.tabs.size() == 1) {
            return;
        }
        // Wraps around at both ends. Example: 3 tabs with index 2 active and +1 gives 3, past the
        // end, so index 0.
        int n = this.activeTabIndex + b;
        if (n < 0) {
            n = this.tabs.size() - 1;
        }
        if (n > this.tabs.size() - 1) {
            n = 0;
        }
        // The keyed image table is emptied before the switch, so images cached for the old tab are
        // dropped.
        this.clearImageCache();
        this.activeTabIndex = n;
    }

    private final void saveInputHistory(final String s, final Displayable displayable) {
        // Empty text, or text longer than 2048 bytes in the platform encoding, is refused with the
        // same alert.
        if (Settings.isEmpty(s)) {
            showAlert(WebClient.messageStrings[12], displayable);
            return;
        }
        if (s.getBytes().length > 2048) {
            showAlert(WebClient.messageStrings[12], displayable);
            return;
        }
        // At 10 entries the oldest one, kept at the end, is dropped before the new one goes in at
        // the front.
        if (BrowserCanvas.inputHistory.size() >= 10) {
            BrowserCanvas.inputHistory.removeElementAt(BrowserCanvas.inputHistory.size() - 1);
        }
        BrowserCanvas.inputHistory.insertElementAt(s, 0);
        showAlert(WebClient.messageStrings[22], displayable);
    }

    public final void wakeWorker() {
        // Does nothing for device types 0 and -1, or when no queue exists or it holds no requests.
        if (Settings.deviceType == 0 || Settings.deviceType == -1) {
            return;
        }
        if (this.requestQueue == null || ((Object[])this.requestQueue.payload)[0] == null
                || ((Vector)((Object[])this.requestQueue.payload)[0]).size() <= 0) {
            return;
        }
        final WorkerTask queue = this.requestQueue;
        // notify requires holding the payload's monitor, which is the lock the worker waits on.
        synchronized (queue.payload) {
            queue.payload.notify();
        }
    }

    public final void queueRequest(final ItemSet set, final String s, final int n) {
        try {
            if (this.requestQueue == null || !this.workerThread.isAlive()) {
                // A missing or finished worker is replaced by a new one at Thread.MAX_PRIORITY
                // (10). The request is queued after the try, as an Object[] holding an int[] with
                // n, the ItemSet and the URL.
                this.requestQueue = new WorkerTask((byte)1, new Object[] { new Vector(), this });
                this.workerThread = new Thread(this.requestQueue);
                this.workerThread.setPriority(10);
                this.workerThread.start();
            }
        }
        catch (Exception ex) {}
        ((Vector)((Object[])this.requestQueue.payload)[0]).addElement(new Object[] { new int[] { n }, set, s });
    }

    public final void clearImageCache() {
        if (this.imageTable == null) {
            return;
        }
        this.imageTable.clear();
    }

    public final Image getCachedImage(final String key) {
        if (this.imageTable == null || key == null) {
            return null;
        }
        return (Image)this.imageTable.get(key);
    }

    public final void cacheImage(final Object key, final Object value) {
        if (key == null || value == null) {
            return;
        }
        // The table is created on first use; null keys or values are ignored, because Hashtable
        // rejects them.
        if (this.imageTable == null) {
            this.imageTable = new Hashtable();
        }
        this.imageTable.put(key, value);
    }

    private void cancelKeyTimer() {
        if (this.keyTimer != null) {
            // A cancelled Timer cannot be used again, so the field is cleared and keyPressed
            // creates a new one.
            this.keyTimer.cancel();
            this.keyTimer = null;
        }
    }

    private boolean isKeyHeld() {
        return this.keyState == 2;
    }

    private synchronized void setKeyState(final int lastKeyCode, final int state) {
        // Synchronized because the timer task and the event thread both update the key fields;
        // keyEventCount counts every change.
        this.lastKeyCode = lastKeyCode;
        this.keyState = (byte)state;
        ++this.keyEventCount;
    }

    public final void handleKeyInput(final int keyCode) {
        // Key code 8 and the keys 0, 5, 7 and 9 are not treated as repeating.
        if (keyCode != 8 && keyCode != KEY_NUM0 && keyCode != KEY_NUM5 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9) {
            try {
                // The first repeat only switches to the held state and repaints; paint then keeps
                // dispatching lastKeyCode while keyState stays nonzero.
                if (this.keyState != 2) {
                    this.setKeyState(keyCode, 2);
                    this.requestRepaint();
                    return;
                }
                this.setKeyState(keyCode, 2);
            }
            catch (Exception ex) {}
        }
    }

    private void handleSoftKey(final int keyCode) {
        try {
            // Time 1 tells the page the key is being held, unlike the time 0 used for a single
            // press.
            this.dispatchToPage(keyCode, 1);
        }
        catch (Exception ex) {}
    }

    private void handleSpecialKey(final int keyCode) {
        try {
            // While a key is already down, a new code is only recorded with state 1 and is
            // dispatched later by paint; otherwise it is sent to the page at once.
            if (this.keyState != 0) {
                this.setKeyState(keyCode, 1);
            }
            else {
                this.dispatchToPage(keyCode, 0);
            }
        }
        catch (Exception ex) {}
        catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory during key handling runs both release modes (3 = bits 1 and 2) of
            // freeMemoryFor.
            this.freeMemoryFor(0, 3);
        }
    }

    private void dispatchToPage(final int keyCode, final int time) {
        // Keys go to currentPage, which follows the active tab's root when there is one.
        this.currentPage().dispatchKey(keyCode, time);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            final ItemMenu currentPage = this.currentPage();
            // Commands from text boxes: form field entry, the URL box, history edits and zoom
            // entry.
            if (displayable instanceof TextBox) {
                final TextBox textBox = (TextBox)displayable;
                final String string = textBox.getString();
                // Writes the typed text into the form field under the cursor; fields with
                // submitOnChange submit the form right away.
                if (command == this.cmdTextOk) {
                    final ItemSet cursorItem = currentPage.getCursorItem();
                    final short cursor = cursorItem.focusIndex;
                    final short fieldIndex = cursorItem.formFieldIndex[cursor];
                    final FormField formField = (FormField)cursorItem.formFields.elementAt(fieldIndex);
                    formField.value = string;
                    if (formField.submitOnChange) {
                        this.openUrl(null, cursorItem, 0);
                    }
                    this.showCanvas();
                }
                else if (command == this.cmdInputOk) {
                    String trim;
                    if (!Settings.isEmpty(string) && !Settings.isEmpty(trim = string.trim())) {
                        GraphicsUtil.addHistory(trim);
                        this.openUrl(trim, null, -1);
                    }
                    this.showCanvas();
                }
                else if (command == this.cmdCancel) {
                    this.showCanvas();
                }
                else if (command == this.cmdClearText) {
                    textBox.setString("");
                }
                else if (command == this.cmdShowHistory) {
                    // The text box is pushed so that cmdInsertHistory or cmdBackToList can return
                    // to it.
                    this.backStack.push(this.display.getCurrent());
                    this.showList(0);
                }
                else if (command == this.cmdHistoryPick) {
                    // The text box is pushed even when the history is empty, so cmdUseHistory can
                    // pop it back after a pick.
                    this.backStack.push(this.display.getCurrent());
                    if (GraphicsUtil.historyStrings.size() == 0) {
                        this.showAlert(WebClient.messageStrings[24], null);
                    }
                    else {
                        final List list = new List(WebClient.messageStrings[4], 3);
                        for (int size = GraphicsUtil.historyStrings.size(), i = 0; i < size; ++i) {
                            String substring;
                            // List labels are cut to 100 characters; the full string is read back
                            // by index in cmdUseHistory.
                            if ((substring = (String)GraphicsUtil.historyStrings.elementAt(i)).length() > 100) {
                                substring = substring.substring(0, 100);
                            }
                            list.append(substring, null);
                        }
                        list.setSelectedIndex(0, true);
                        list.addCommand(this.cmdUseHistory);
                        list.addCommand(this.cmdBackToList);
                        list.setSelectCommand(this.cmdUseHistory);
                        list.setCommandListener(this);
                        this.display.setCurrent(list);
                    }
                }
                else if (command == this.cmdSubmit) {
                    // Stores the box's text in inputHistory and shows a confirmation alert.
                    this.saveInputHistory(textBox.getString(), null);
                }
                else {
                    if (command == this.cmdSaveEdit) {
                        final TextBox editBox = (TextBox)displayable;
                        final String title = editBox.getTitle();
                        String string2 = editBox.getString();
                        // The edit box title has the form "[index]" as set by cmdEditHistory; for
                        // example, "[3]" gives index 3.
                        final int index = Integer.parseInt(title.substring(1, title.length() - 1));
                        final List list2 = (List)this.backStack.pop();
                        // Saving empty text deletes the entry from both the history and the list;
                        // otherwise both are updated, with the list label cut to 100 characters.
                        if (Settings.isEmpty(string2)) {
                            BrowserCanvas.inputHistory.removeElementAt(index);
                            list2.delete(index);
                        }
                        else {
                            BrowserCanvas.inputHistory.setElementAt(string2, index);
                            if (string2.length() > 100) {
                                string2 = string2.substring(0, 100);
                            }
                            list2.set(index, string2, null);
                        }
                        this.display.setCurrent(list2);
                        return;
                    }
                    if (command == this.cmdCancelEdit) {
                        this.display.setCurrent((List)this.backStack.pop());
                        return;
                    }
                    if (command == this.cmdSetZoom) {
                        try {
                            final int zoom;
                            // Only values from 30 to 999 are accepted; others show an alert and
                            // leave the box open.
                            if ((zoom = Settings.parseZoom(string)) >= 30 && zoom <= 999) {
                                final ItemSet cursorItem2 = this.currentPage().getCursorItem();
                                // The zoom is written into the page URL through a "t:arf" entry,
                                // and the page is then reloaded with the new URL.
                                cursorItem2.setUrl(Settings.getEntryUrl("t:arf", new StringBuffer().append(zoom).append(";").toString(), cursorItem2.url));
                                this.openPage(cursorItem2);
                                this.showCanvas();
                            }
                            else {
                                this.showAlert(WebClient.messageStrings[54], null);
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
                this.requestRepaint();
            }
            else if (displayable instanceof List) {
                // Cancel from any list empties backStack, so no nested screen remains to return
                // to.
                if (command == this.cmdCancel) {
                    if (this.backStack != null) {
                        this.backStack.removeAllElements();
                    }
                    this.showCanvas();
                }
                else if (command == this.cmdToggleSettings) {
                    final List list = (List)displayable;
                    final boolean[] selected = new boolean[list.size()];
                    list.getSelectedFlags(selected);
                    try {
                        final boolean clearPages = selected[0];
                        final boolean clearInputs = selected[1];
                        final boolean clearHistory = selected[2];
                        final boolean resetSession = selected[3];
                        final boolean clearCookies = selected[4];
                        // anySelected is 1 when at least one option is checked.
                        final int anySelected = !clearPages && !clearInputs && !clearHistory && !resetSession && !clearCookies ? 0 : 1;
                        if (clearPages) {
                            this.updateAllTabs();
                            this.currentPage().reapplyCommands();
                        }
                        if (clearInputs) {
                            GraphicsUtil.historyStrings.removeAllElements();
                            GraphicsUtil.historyStrings.trimToSize();
                        }
                        if (clearHistory) {
                            BrowserCanvas.lastUrl = "";
                            GraphicsUtil.historyEntries.removeAllElements();
                            GraphicsUtil.historyEntries.trimToSize();
                        }
                        if (resetSession) {
                            BrowserCanvas.sessionId = 0;
                        }
                        // Cookies are cleared locally, and "u:cc" also sends a delete-cookies
                        // command to the server.
                        if (clearCookies) {
                            this.cookieStore.clear();
                            this.openUrl("u:cc", null, 0);
                        }
                        // With any option checked, settings are reset and saved; the inner test is
                        // then false, so the confirmation alert is shown over the canvas. With
                        // nothing checked, the canvas simply returns.
                        if (anySelected != 0) {
                            resetAll();
                            if (!clearPages && !clearInputs && !resetSession && !clearHistory && !clearCookies) {
                                this.showCanvas();
                            }
                            else {
                                this.showAlert(WebClient.messageStrings[38], this);
                            }
                        }
                        else {
                            this.showCanvas();
                        }
                    }
                    catch (Throwable t) {}
                }
                else if (command == this.cmdZoom) {
                    // Handles the zoom list from action 36; it needs a focused element that
                    // Settings.isEditable accepts.
                    int selectedIndex = ((List)displayable).getSelectedIndex();
                    final ItemSet cursorItem3 = this.currentPage().getCursorItem();
                    int editable = 1;
                    if (cursorItem3.focusIndex == -1 || !Settings.isEditable(cursorItem3.elementTypes[cursorItem3.focusIndex], cursorItem3.elementSubtypes[cursorItem3.focusIndex])) {
                        editable = 0;
                    }
                    if (editable == 0) {
                        this.showErrorAlert();
                        this.showCanvas();
                    }
                    else {
                        final String imageUrl = ItemMenu.readString(cursorItem3, cursorItem3.focusIndex);
                        // List indexes 0 to 2 are sent as they are, index 3 becomes 99, and 4 or
                        // more becomes 999.
                        if (selectedIndex == 3) {
                            selectedIndex = 99;
                        }
                        else if (selectedIndex >= 4) {
                            selectedIndex = 999;
                        }
                        // The request goes to "u:zi" with command "fullimg", the image URL from
                        // the focused element, and the zoom value as parameters.
                        final String[] names = { "command", "url", "zoom" };
                        final String[] values = { "fullimg", imageUrl, String.valueOf(selectedIndex) };
                        this.openUrlIn(null, "u:zi", null, 0, new String[][] { names, values });
                        this.showCanvas();
                    }
                }
                else if (command == this.cmdLinkAction) {
                    // Handles the list from action 30: index 0, 2 and 3 collect text from the page
                    // with modes 0, 1 and 2, and index 1 takes the link URL at the cursor.
                    final int selectedIndex2 = ((List)displayable).getSelectedIndex();
                    String text = null;
                    final ItemMenu currentPage2 = this.currentPage();
                    final ItemSet cursorItem4 = currentPage2.getCursorItem();
                    try {
                        switch (selectedIndex2) {
                            case 0: {
                                text = currentPage2.collectText(cursorItem4, 0);
                                break;
                            }
                            case 1: {
                                final Object[] pair;
                                if ((pair = ItemMenu.readPairAtCursor(cursorItem4)) != null) {
                                    text = (String)pair[0];
                                }
                                break;
                            }
                            case 2: {
                                text = currentPage2.collectText(cursorItem4, 1);
                                break;
                            }
                            case 3: {
                                text = currentPage2.collectText(cursorItem4, 2);
                                break;
                            }
                            default:
                                break;
                        }
                        // The chosen text goes to inputHistory; null or too-long text gets the
                        // refusal alert from saveInputHistory.
                        this.saveInputHistory(text, this);
                    }
                    catch (Throwable t2) {
                        this.showAlert(WebClient.messageStrings[12], this);
                    }
                }
                else {
                    // Inserts the chosen history entry into the text box it was opened from, at
                    // the caret.
                    if (command == this.cmdInsertHistory) {
                        final int selectedIndex3;
                        if ((selectedIndex3 = ((List)displayable).getSelectedIndex()) == -1) {
                            return;
                        }
                        final String entry = (String)BrowserCanvas.inputHistory.elementAt(selectedIndex3);
                        final Displayable previous = (Displayable)this.backStack.pop();
                        try {
                            if (previous instanceof TextBox) {
                                final TextBox textBox2 = (TextBox)previous;
                                // If the entry does not fit the box's remaining capacity, the box
                                // is pushed back so backStack stays paired, and an error alert is
                                // shown.
                                if (entry.length() > textBox2.getMaxSize() - textBox2.size()) {
                                    this.showErrorAlert();
                                    this.backStack.push(textBox2);
                                    return;
                                }
                                try {
                                    textBox2.insert(entry, textBox2.getCaretPosition());
                                }
                                catch (Exception ex) {
                                    // If insert fails, the entry is appended to the end of the
                                    // existing text instead.
                                    textBox2.setString(new StringBuffer().append(textBox2.getString()).append(entry).toString());
                                }
                            }
                        }
                        catch (Exception ex) {
                            this.showErrorAlert();
                        }
                        this.display.setCurrent(previous);
                        return;
                    }
                    // Deleting by index keeps inputHistory and the List in step, since both use
                    // the same order.
                    if (command == this.cmdDeleteHistory) {
                        final int selectedIndex4;
                        if ((selectedIndex4 = ((List)displayable).getSelectedIndex()) == -1) {
                            return;
                        }
                        BrowserCanvas.inputHistory.removeElementAt(selectedIndex4);
                        ((List)displayable).delete(selectedIndex4);
                        return;
                    }
                    if (command == this.cmdClearAllHistory) {
                        BrowserCanvas.inputHistory.removeAllElements();
                        ((List)displayable).deleteAll();
                        return;
                    }
                    // Opens an edit box titled "[index]", which cmdSaveEdit parses to find the
                    // entry.
                    if (command == this.cmdEditHistory) {
                        final int selectedIndex5;
                        if ((selectedIndex5 = ((List)displayable).getSelectedIndex()) == -1) {
                            return;
                        }
                        this.backStack.push(displayable);
                        String entry = (String)BrowserCanvas.inputHistory.elementAt(selectedIndex5);
                        // Capacity is the entry length plus 512; on device type 4 it is capped at
                        // 256 and longer entries are cut to 256 characters.
                        int maxSize = entry.length() + 512;
                        if (Settings.deviceType == 4 && maxSize > 256) {
                            maxSize = 256;
                            if (entry.length() > 256) {
                                entry = entry.substring(0, 256);
                            }
                        }
                        final TextBox textBox3 = new TextBox(new StringBuffer().append("[").append(selectedIndex5).append("]").toString(), entry, maxSize, 0);
                        textBox3.addCommand(this.cmdSaveEdit);
                        textBox3.addCommand(this.cmdCancelEdit);
                        textBox3.setCommandListener(this);
                        this.display.setCurrent(textBox3);
                        return;
                    }
                    if (command == this.cmdUseHistory) {
                        final int selectedIndex6;
                        if ((selectedIndex6 = ((List)displayable).getSelectedIndex()) == -1) {
                            return;
                        }
                        final String entry = (String)GraphicsUtil.historyStrings.elementAt(selectedIndex6);
                        // Fills the text box that cmdHistoryPick pushed with the full, untruncated
                        // history string.
                        final TextBox textBox4 = (TextBox)this.backStack.pop();
                        textBox4.setString(entry);
                        this.display.setCurrent(textBox4);
                        return;
                    }
                }
                this.requestRepaint();
            }
            else if (command == this.cmdCancel) {
                this.showCanvas();
            }
            // Back also arrives from screens whose branches above did not return, and it pops the
            // screen pushed when the list opened.
            if (command == this.cmdBackToList) {
                this.display.setCurrent((Displayable)this.backStack.pop());
            }
        }
        catch (Exception ex) {
            // Any failure here, including a pop from an empty backStack, falls back to showing the
            // canvas.
            this.showCanvas();
        }
    }

    private void showCanvas() {
        this.display.setCurrent(this);
    }

    public final void sendSimpleAction(final byte action) {
        // -128 is the default argument for actions that take none.
        this.handleAction(action, (byte)(-128), null);
    }

    public final void handleAction(final byte action, final byte argument, final Object target) {
        // 127 starts AppLauncher before the switch is reached.
        if (action == 127) {
            AppLauncher.launch();
            return;
        }
        switch (action) {
            case -127: {
                this.exitApp();
                return;
            }
            case -121: {
                // argument is the navigation offset; -128 is the default sendSimpleAction passes.
                this.currentPage().navigate(argument);
                return;
            }
            case -120: {
                // Direct cursor placement applies only when the current page is a submenu.
                final ItemMenu currentPage = this.currentPage();
                if (currentPage.isSubMenu()) {
                    currentPage.setCursor(argument);
                }
                return;
            }
            case -102: {
                // Each dark mode action saves and repaints only when the mode actually changes.
                if (!BrowserCanvas.darkMode) {
                    BrowserCanvas.darkMode = true;
                    Settings.save();
                    BrowserCanvas.progressColor = 725003;
                    this.requestRepaint();
                }
                return;
            }
            case -101: {
                if (BrowserCanvas.darkMode) {
                    BrowserCanvas.darkMode = false;
                    Settings.save();
                    BrowserCanvas.progressColor = 16318456;
                    this.requestRepaint();
                }
                return;
            }
            case -100: {
                // Replaces the current page with a type 1 page filled with favourites.
                final ItemMenu replacement = new ItemMenu(this, (byte)1);
                final ItemSet set = new ItemSet();
                replacement.addItem(set);
                this.replacePage(null, replacement);
                GraphicsUtil.loadFavorites(set);
                this.requestRepaint();
                return;
            }
            case 1: {
                this.openUrl("ext:startpage", null, 0);
                return;
            }
            case 2: {
                // The URL box is not offered while the current page is busy. It opens prefilled
                // with lastUrl, holds up to 2048 characters, and uses constraint 4
                // (TextField.URL).
                if (!this.currentPage().isBusy()) {
                    final String lastUrl = BrowserCanvas.lastUrl;
                    final String initial = Settings.isEmpty(lastUrl) ? "" : lastUrl;
                    final TextBox textBox = new TextBox("URL", initial, 2048, 4);
                    textBox.addCommand(this.cmdInputOk);
                    textBox.addCommand(this.cmdShowHistory);
                    textBox.addCommand(this.cmdClearText);
                    textBox.addCommand(this.cmdHistoryPick);
                    textBox.addCommand(this.cmdSubmit);
                    textBox.addCommand(this.cmdCancel);
                    textBox.setCommandListener(this);
                    this.display.setCurrent(textBox);
                }
                return;
            }
            case 4: {
                try {
                    // The target, when given, is the page to replace; the ActionTask fills the new
                    // set and is then attached as the page's host.
                    final ItemSet set2 = new ItemSet();
                    final ItemMenu replacement2 = new ItemMenu(this, (byte)5);
                    // target, when given, is the page to replace; null replaces the current page.
                    this.replacePage((ItemMenu)target, replacement2);
                    replacement2.addItem(set2);
                    final ActionTask host = new ActionTask(this, replacement2, 1);
                    host.execute(set2);
                    replacement2.setHost(host);
                    this.requestRepaint();
                }
                catch (Exception ex) {}
                return;
            }
            case 7: {
                this.openUrl("ext:lp:lp_help", null, 0);
                return;
            }
            case 8: {
                this.openUrl("ext:lp:lp_history", null, 0);
                return;
            }
            case 9: {
                final ItemMenu currentPage3;
                // Zoom entry is offered only on type 1 pages that are not busy; the box defaults
                // to 30 and uses constraint 2 (TextField.NUMERIC).
                if ((currentPage3 = this.currentPage()).getCursorItem().pageType == 1 && !currentPage3.isBusy()) {
                    final TextBox textBox2 = new TextBox(WebClient.messageStrings[53], String.valueOf(30), 100, 2);
                    textBox2.addCommand(this.cmdSetZoom);
                    textBox2.addCommand(this.cmdCancel);
                    textBox2.setCommandListener(this);
                    this.display.setCurrent(textBox2);
                    return;
                }
                this.showAlert(WebClient.messageStrings[52], null);
                return;
            }
            case 11: {
                this.currentPage().navigate((byte)1);
                return;
            }
            case 12: {
                this.currentPage().navigate((byte)(-1));
                return;
            }
            case 13: {
                final ItemSet source = this.currentPage().getCursorItem();
                // The ActionTask is prepared and attached before executeAt runs with the source
                // page's title and URL; mode 4 is used for type 1 pages and 0 otherwise.
                final int mode = source.pageType == 1 ? 4 : 0;
                final ItemMenu replacement3 = new ItemMenu(this, (byte)5);
                this.replacePage(null, replacement3);
                final ItemSet set3 = new ItemSet();
                final ActionTask host2 = new ActionTask(this, replacement3, 2);
                host2.prepare();
                replacement3.setHost(host2);
                replacement3.addItem(set3);
                host2.executeAt(mode, source.title, source.url);
                this.requestRepaint();
                return;
            }
            case 14: {
                this.reloadPage();
                return;
            }
            case 21: {
                this.switchTabBy((byte)1);
                this.requestRepaint();
                return;
            }
            case 22: {
                this.switchTabBy((byte)(-1));
                this.requestRepaint();
                return;
            }
            case 23: {
                // Opens a foreground tab on the cached start page.
                this.openTab((byte)1, null, (byte)(-1), (byte)0);
                this.requestRepaint();
                return;
            }
            case 24: {
                this.closeTab(this.activeTabIndex);
                // After closing, the index is clamped. Example: closing the last of 3 tabs at
                // index 2 leaves 2 tabs, so the index becomes 1.
                if (this.activeTabIndex >= this.tabs.size()) {
                    this.activeTabIndex = this.tabs.size() - 1;
                }
                this.requestRepaint();
                return;
            }
            case 25: {
                this.closeOtherTabs();
                this.requestRepaint();
                return;
            }
            case 28: {
                this.openLinkInTab((byte)1);
                this.requestRepaint();
                return;
            }
            case 29: {
                this.openLinkInTab((byte)0);
                this.requestRepaint();
                return;
            }
            case 30: {
                // Builds the link action list handled by cmdLinkAction; type 3 is List.IMPLICIT.
                final List list = new List(WebClient.messageStrings[4], 3);
                list.append(WebClient.mainMenuLabels[23], null);
                list.append(WebClient.mainMenuLabels[24], null);
                list.append(WebClient.mainMenuLabels[25], null);
                list.append(WebClient.mainMenuLabels[31], null);
                list.setSelectedIndex(0, true);
                list.addCommand(this.cmdLinkAction);
                list.addCommand(this.cmdCancel);
                list.setSelectCommand(this.cmdLinkAction);
                list.setCommandListener(this);
                this.display.setCurrent(list);
                this.requestRepaint();
                return;
            }
            case 33: {
                final ItemMenu currentPage4;
                if ((currentPage4 = this.currentPage()).isBusy()) {
                    // A busy page is reset to state 0 before its content is replaced.
                    currentPage4.setState(0);
                }
                final ItemSet set5 = new ItemSet();
                GraphicsUtil.loadPage(this, set5);
                currentPage4.addItem(set5);
                currentPage4.reapplyCommands();
                this.requestRepaint();
                return;
            }
            case 34: {
                // Type 2 is List.MULTIPLE; the flags below preselect the first three of the five
                // options.
                final List list2 = new List(WebClient.messageStrings[4], 2);
                list2.append(WebClient.messageStrings[33], null);
                list2.append(WebClient.messageStrings[34], null);
                list2.append(WebClient.messageStrings[35], null);
                list2.append(WebClient.messageStrings[36], null);
                list2.append(WebClient.messageStrings[37], null);
                list2.setSelectedFlags(new boolean[] { true, true, true, false, false });
                list2.addCommand(this.cmdToggleSettings);
                list2.addCommand(this.cmdCancel);
                list2.setSelectCommand(this.cmdToggleSettings);
                list2.setCommandListener(this);
                this.display.setCurrent(list2);
                this.requestRepaint();
                return;
            }
            case 36: {
                // The first three entries match zoom values 0 to 2 in cmdZoom; the last two map to
                // 99 and 999.
                final List list3 = new List(WebClient.messageStrings[4], 3);
                list3.append("100%", null);
                list3.append("300%", null);
                list3.append("500%", null);
                list3.append(WebClient.messageStrings[41], null);
                list3.append(WebClient.messageStrings[42], null);
                list3.setSelectedIndex(0, true);
                list3.addCommand(this.cmdZoom);
                list3.addCommand(this.cmdCancel);
                list3.setSelectCommand(this.cmdZoom);
                list3.setCommandListener(this);
                this.display.setCurrent(list3);
                this.requestRepaint();
                return;
            }
            case 37: {
                // Passes height and width swapped, so sizeChanged passes its same-size test only
                // on a square screen; layoutContent then reads the real size.
                this.sizeChanged(BrowserCanvas.screenHeight, BrowserCanvas.screenWidth);
                this.clearImageArray();
                this.requestRepaint();
                return;
            }
            case 38: {
                this.showList(1);
                return;
            }
            case 46: {
                final ItemMenu currentPage5;
                if ((currentPage5 = this.currentPage()) != null) {
                    final ItemSet set6;
                    if ((set6 = currentPage5.getCursorItem()) != null) {
                        final String string;
                        // A bookmark is added only when the focused element yields a non-empty
                        // string.
                        if ((string = ItemMenu.readString(set6, set6.focusIndex)) != null && string.length() > 0) {
                            GraphicsUtil.addBookmark(this, currentPage5, string);
                            // break leaves the switch, and since nothing follows it the result is
                            // the same as returning.
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            case 52: {
                // Clears stored history, reapplies settings and layout, and drops cached images
                // before the confirmation alert.
                Settings.clearHistory();
                this.reloadSettings();
                this.clearImageArray();
                this.showAlert(WebClient.messageStrings[22], null);
                return;
            }
            case 62:
                break;
            case 99: {
                // Both codes expect target to be an ItemSet: 99 applies a choice page, and 100
                // saves a settings form.
                this.applyFormResult((ItemSet)target);
                return;
            }
            case 100: {
                this.saveSettings((ItemSet)target);
                return;
            }
            case 102: {
                final ItemMenu currentPage7 = this.currentPage();
                final ItemSet set7 = currentPage7.getCursorItem();
                // A popup is shown only when the page is idle (state 0), has a cursor set, and the
                // set lacks flag 2.
                if (currentPage7.state == 0 && set7 != null && !Settings.hasFlag(set7.flags, 2)) {
                    if (currentPage7.state <= 0) {
                        currentPage7.showPopup(set7, null, -1, -1);
                        currentPage7.markDirty(30);
                    }
                }
                return;
            }
            case 120: {
                final ItemMenu currentPage6 = this.currentPage();
                if (!this.currentPage().isSubMenu()) {
                    // Centres the popup on the width of a sample string in the base font. Example:
                    // contentWidth 232 and a string 100 pixels wide give x = 66; y sits 5 pixels
                    // above the soft bar.
                    final int x = (contentWidth - Settings.stringWidth(this.baseFont, "1.国国国国国国国")) / 2;
                    final int y = bottomBar[0] - 5;
                    currentPage6.showPopup(null, this.settingsMenu, x, y);
                    this.requestRepaint();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private final void showList(final int n) {
        // With no history, only an alert is shown.
        if (BrowserCanvas.inputHistory.size() == 0) {
            this.showAlert(WebClient.messageStrings[13], null);
            return;
        }
        final List list = new List(WebClient.messageStrings[14], 3);
        for (int size = BrowserCanvas.inputHistory.size(), i = 0; i < size; ++i) {
            String s;
            if ((s = (String)BrowserCanvas.inputHistory.elementAt(i)).length() > 100) {
                s = s.substring(0, 100);
            }
            list.append(s, null);
        }
        list.setSelectedIndex(0, true);
        // Mode 0 is the picker opened from the URL box: insert is the select action and back
        // returns to the box. Any other mode opens the list for editing with cancel.
        if (n == 0) {
            list.addCommand(this.cmdInsertHistory);
        }
        list.addCommand(this.cmdEditHistory);
        list.addCommand(this.cmdDeleteHistory);
        list.addCommand(this.cmdClearAllHistory);
        if (n == 0) {
            list.addCommand(this.cmdBackToList);
            list.setSelectCommand(this.cmdInsertHistory);
        }
        else {
            list.addCommand(this.cmdCancel);
            list.setSelectCommand(this.cmdEditHistory);
        }
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    final void openPage(final ItemSet set) {
        final ItemMenu currentPage;
        // Submenus, null sets and sets carrying flag 16, such as the start page, are not reloaded.
        if ((currentPage = this.currentPage()).isSubMenu()) {
            return;
        }
        if (set == null || Settings.hasFlag(set.flags, 16)) {
            return;
        }
        Overlay listener;
        // Type 1 pages are requested again with their stored request type, post fields, headers
        // and extra keys.
        if (set.pageType == 1) {
            listener = new Overlay(this, currentPage, set, set.requestUrl, set.requestType, set.postNames, set.postValues, set.headerNames, set.headerValues, set.extraKeys, set.requestMode, null);
        }
        else {
            // Other page types are requested again as a plain request of type 0 with no body or
            // headers.
            listener = new Overlay(this, currentPage, set, set.requestUrl, (byte)0, null, null, null, null, null, set.requestMode, null);
        }
        currentPage.setListener(listener);
        listener.start();
    }

    private final void reloadPage() {
        // Reloads the set under the cursor of the current page.
        openPage(currentPage().getCursorItem());
    }

    private final void updateAllTabs() {
        for (int size = this.tabs.size(), i = 0; i < size; ++i) {
            final ItemMenu item = (ItemMenu)this.tabs.elementAt(i);
            // Each tab gets action 4 with its own item count.
            item.applyAction((byte)4, item.items.size());
        }
    }

    public final void toggleNightMode() {
        // Night mode is saved, then reloadSettings recomputes the layout mode and screen layout
        // from it.
        Settings.nightMode = !Settings.nightMode;
        Settings.save();
        this.reloadSettings();
        this.requestRepaint();
    }

    public final void openUrl(final String s, final ItemSet set, final int n) {
        // Loads into the active tab with no extra data, using openUrlFull's flags 0.
        this.openUrlIn(this.activeTab(), s, set, n, null);
    }

    public final void openUrlIn(final ItemMenu item, final String s, final ItemSet set, final int n, final Object o) {
        this.openUrlFull(item, s, set, n, o, 0);
    }

    public final void openUrlFull(final ItemMenu item, String s, final ItemSet set, int n, final Object o, final int flags) {
        // First releases memory in mode 1, which empties the image table and asks tabs for action
        // 2 when heap is low.
        this.freeMemoryFor(0, 1);
        boolean guessWap = false;
        boolean forceLoad = false;
        // Load modes: -1 turns on WAP guessing and -2 lets "ext:" URLs go out as ordinary
        // requests; both then continue as mode 0.
        if (n == -1) {
            guessWap = true;
            n = 0;
        }
        if (n == -2) {
            forceLoad = true;
            n = 0;
        }
        // "img" and telephone URLs end here; telephone ones are passed to the platform.
        if ("img".equals(s)) {
            return;
        }
        if (this.handleTelUrl(s)) {
            return;
        }
        // Internal "ext:" URLs are handled locally unless the load is forced.
        if (s != null && s.startsWith("ext:") && !forceLoad) {
            this.handleExtUrl(s, item);
            return;
        }
        ItemMenu activeTab;
        // Requests aimed at a submenu go to the first tab instead.
        if ((activeTab = (item != null ? item : this.activeTab())).isSubMenu()) {
            activeTab = (ItemMenu)this.tabs.elementAt(0);
        }
        if (activeTab == null) {
            return;
        }
        // Returns when handleFragment reports the URL was handled on the current page, such as a
        // known anchor it scrolled to. The test is skipped when n is 1 and the current page has
        // pageFlags 0, and handleFragment does nothing when item is null.
        if (!(n == 1 && activeTab.getCursorItem().pageFlags == 0 || !this.handleFragment(s, item))) {
            return;
        }
        final ItemSet cursorItem = activeTab.getCursorItem();
        final String url = cursorItem.url;
        // The cursor page and its URL are captured first, since the URL serves as referer, and the
        // tab is then reset to state 0 for the new load.
        activeTab.setState(0);
        final ItemSet set2 = new ItemSet();
        // Flags 2 marks the new set with option bit 0x1.
        if (flags == 2) {
            set2.options |= 0x1;
        }
        // Modes 2 and 4 load the same way as mode 0.
        if (n == 2 || n == 4) {
            n = 0;
        }
        byte pageType = (byte)n;
        Overlay listener = null;
        detect: {
            // WAP guessing: a first URL part starting "wap.", a second part ending ".wml", or a
            // host in the fixed list makes the page type 1. For example, "wap.sina.cn" matches the
            // first rule.
            if (guessWap && s != null) {
                final String[] parseUrl = UrlUtil.parseUrl(s.toLowerCase());
                boolean wap = false;
                if (parseUrl[0].startsWith("wap.")) {
                    wap = true;
                }
                else if (parseUrl[1] != null && parseUrl[1].endsWith(".wml")) {
                    wap = true;
                }
                else if ("|3g.sina.com|3g.qq.com|".indexOf(new StringBuffer().append("|").append(parseUrl[0]).append("|").toString()) != -1) {
                    wap = true;
                }
                if (wap) {
                    pageType = 1;
                    set2.pageType = 1;
                    break detect;
                }
            }
            // Without a guess, the page type follows the load mode, so mode 1 requests a type 1
            // page.
            if (pageType == 1) {
                pageType = 1;
                set2.pageType = 1;
            }
        }
        // While showHeaders is off, every load is type 0, overriding the guess above.
        if (!Settings.showHeaders) {
            pageType = 0;
            set2.pageType = 0;
        }
        // "u:" URLs are internal commands sent with the current URL as referer and no target URL.
        if (s != null && s.startsWith("u:")) {
            final String[] referers = new String[3];
            referers[0] = url;
            referers[1] = "";
            referers[2] = "";
            String[] names = null;
            String[] values = null;
            // "u:cc" sends command "delck"; "u:zi" and "u:sf" take their names and values from o,
            // which must be a String[2][].
            if (s.equals("u:cc")) {
                names = new String[] { "command" };
                values = new String[] { "delck" };
            }
            else if (s.equals("u:zi") || s.equals("u:sf")) {
                // Option 8 on the result page switches pointerDragged to panning in both
                // directions, used for zoomed images.
                if (s.equals("u:zi")) {
                    set2.options |= 0x8;
                }
                names = ((String[][])o)[0];
                values = ((String[][])o)[1];
            }
            listener = new Overlay(this, activeTab, set2, null, (byte)0, names, values, null, null, referers, pageType, cursorItem);
        }
        else if (s != null && set == null) {
            final String[] referers = new String[3];
            // No referer is sent from a type 1 page whose pageFlags are 0.
            referers[0] = (cursorItem != null && cursorItem.pageType == 1 && cursorItem.pageFlags == 0) ? "" : url;
            referers[1] = "";
            referers[2] = "";
            final String[][] headers = new String[2][];
            // Headers are copied from the current page only for mode 0.
            if (n == 0 && cursorItem != null) {
                Settings.fillPairs(headers, cursorItem);
            }
            // '$' placeholders are filled from the current page's entries when its page flags are
            // enabled.
            if (cursorItem != null && Settings.isEnabled(cursorItem.pageFlags) && s.indexOf(36) != -1) {
                s = UrlUtil.substitute(s, Settings.getEntryParams(cursorItem, null, -2));
            }
            listener = new Overlay(this, activeTab, set2, s, (byte)0, null, null, headers[0], headers[1], referers, pageType, cursorItem, flags);
        }
        else if (set != null) {
            // Form submission: the field under the cursor names, through linkIndex, the field that
            // holds the target and referers.
            final short cursor = set.focusIndex;
            final short fieldIndex = set.formFieldIndex[cursor];
            final int linkIndex = ((FormField)set.formFields.elementAt(fieldIndex)).linkIndex;
            FormField linkField = null;
            if (linkIndex != -1) {
                linkField = (FormField)set.formFields.elementAt(linkIndex);
            }
            try {
                String target = null;
                String referer1 = null;
                String referer2 = null;
                byte linkFlag = 0;
                if (linkField != null) {
                    // Link field options 0 to 2 hold the target and the two extra referers as
                    // bytes. attributes[0] is the request type, and attributes[2] == 1 keeps the referer on
                    // type-1 pages.
                    target = Settings.decodeString((byte[])linkField.options.elementAt(0));
                    referer1 = Settings.decodeString((byte[])linkField.options.elementAt(1));
                    referer2 = Settings.decodeString((byte[])linkField.options.elementAt(2));
                    linkFlag = linkField.attributes[2];
                }
                // Form targets starting "ext:" are handled locally and send no request.
                if (target != null && target.startsWith("ext:")) {
                    this.handleExtUrl(target, null);
                    return;
                }
                final byte requestType = linkField != null ? linkField.attributes[0] : (byte)0;
                // Placeholder substitution runs when the target is non-empty and the page flags
                // are enabled, or in mode 1 when the target holds '$'; a null result keeps the
                // original target.
                if (Settings.notEmpty(target) && Settings.isEnabled(cursorItem.pageFlags) || n == 1 && target.indexOf(36) != -1) {
                    final String substitute;
                    target = (substitute = UrlUtil.substitute(target, Settings.getEntryParams(cursorItem, linkField.params, -2))) != null ? substitute : target;
                }
                final String[] referers = new String[3];
                // The form page URL is the referer, except on type 1 pages with pageFlags 0,
                // unless the link field's attribute 2 is 1.
                referers[0] = (cursorItem != null && cursorItem.pageType == 1 && cursorItem.pageFlags == 0 && linkFlag != 1) ? "" : set.url;
                referers[1] = referer1;
                referers[2] = referer2;
                final String[][] posts = new String[2][];
                final String[][] headers = new String[2][];
                // Mode 0 collects post fields and headers, plus extra fields when the page flags
                // are enabled; mode 1 collects fragment parameters for targets containing '#',
                // then its own post pairs.
                if (n == 0) {
                    Settings.fillPairs2(posts, set);
                    Settings.fillPairs(headers, set);
                    if (Settings.isEnabled(set.pageFlags)) {
                        Settings.fillPairs4(posts, set);
                    }
                }
                else if (n == 1) {
                    if (target != null && target.indexOf(35) != -1 && linkField != null) {
                        if (set2.fragments != null) {
                            set2.fragments.clear();
                            set2.fragments = null;
                        }
                        set2.fragments = Settings.getEntryParams(set, linkField.params, linkIndex);
                    }
                    Settings.fillPairs5(posts, set);
                }
                // Any exception while building the submission leaves listener null, so nothing is
                // sent.
                listener = new Overlay(this, activeTab, set2, target, requestType, posts[0], posts[1], headers[0], headers[1], referers, pageType, cursorItem, flags);
            }
            catch (Exception ex) {}
        }
        // Nothing is started when no branch built a request, for example when both s and set are
        // null.
        if (listener == null) {
            return;
        }
        // The listener is attached to the tab before it starts, so the tab knows about the load
        // from its beginning.
        activeTab.setListener(listener);
        listener.start();
    }

    public final boolean handleTelUrl(String s) {
        if (s == null) {
            return false;
        }
        int n = 1;
        if (!s.startsWith("tel:")) {
            n = 2;
            if (!s.startsWith("ext:tel/")) {
                n = 3;
                if (!s.startsWith("wtai://wp/mc;")) {
                    return false;
                }
            }
        }
        switch (n) {
            case 1: {
                s = s.substring(4);
                break;
            }
            case 2: {
                s = s.substring(8);
                break;
            }
            default: {
                s = s.substring(13);
                break;
            }
        }
        if (s == null) {
            return false;
        }
        // Returns true once the request is handed over, even if the platform did not open it.
        this.platformOpen(new StringBuffer().append("tel:").append(s).toString());
        return true;
    }

    public final boolean handleFragment(final String s, final ItemMenu item) {
        boolean b = false;
        if (s != null && item != null) {
            // Splits at the last '#'. An empty anchor counts as handled; otherwise the part before
            // '#' is compared with the current page URL without its own anchor.
            final int lastIndex = s.lastIndexOf(35);
            if (lastIndex != -1) {
                final String anchor = s.substring(lastIndex + 1, s.length());
                final String base = s.substring(0, lastIndex);
                if (anchor == null || anchor.length() == 0) {
                    b = true;
                }
                else {
                    final ItemSet cursorItem = item.getCursorItem();
                    final int urlHash;
                    String currentBase;
                    if (cursorItem.url != null && (urlHash = cursorItem.url.lastIndexOf(35)) != -1) {
                        currentBase = cursorItem.url.substring(0, urlHash);
                    }
                    else {
                        currentBase = cursorItem.url;
                    }
                    // Example: on page "p#x", the URL "#top" has an empty base, so it is handled
                    // whether or not "top" exists; "p#sec" is handled only if "sec" is a known
                    // anchor, which is then scrolled to.
                    if (base.length() == 0 || base.equals(currentBase)) {
                        final boolean containsKey = cursorItem.anchors.containsKey(anchor);
                        if (containsKey) {
                            item.scrollTo(cursorItem, ((Integer)cursorItem.anchors.get(anchor)).intValue());
                            this.requestRepaint();
                        }
                        b = (containsKey || base.length() == 0);
                    }
                    // Bases starting "ext:lp:" are always treated as handled here.
                    if (base.startsWith("ext:lp:")) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    private final void handleExtUrl(final String s, final ItemMenu item) {
        // The favourites URL runs action 4, replacing item or the current page.
        if ("ext:lp:lp_favor".equals(s)) {
            this.handleAction((byte)4, (byte)(-128), item);
            return;
        }
        // The cached start page is shown unless the current page is a submenu.
        if ("ext:startpage".equals(s)) {
            final ItemMenu currentPage;
            if (!(currentPage = this.currentPage()).isSubMenu()) {
                currentPage.addItem(this.getStartPage(false));
                currentPage.reapplyCommands();
                this.requestRepaint();
            }
            return;
        }
        // "ext:back" acts like the back menu item, action 12.
        if ("ext:back".equals(s)) {
            this.sendSimpleAction((byte)12);
            return;
        }
        // Takes the text after the first "||", splits it on "||", and opens the first piece
        // outside the app.
        if (s.startsWith("ext:dwbywap:")) {
            this.openExternalUrl(Settings.split(s.substring(s.indexOf("||") + "||".length()), "||")[0]);
            return;
        }
        if (s.equals("ext:refresh")) {
            this.reloadPage();
            return;
        }
        // Flips changeSetting between 0 and 1, with any other value below 2 becoming 0, then loads
        // the rest of the URL; when the setting is locked at 2, the URL falls through to the
        // prefix checks below.
        if (s.startsWith("ext:change:") && Settings.changeSetting != 2) {
            Settings.changeSetting = (byte)((Settings.changeSetting == 0) ? 1 : 0);
            this.openUrl(s.substring("ext:change:".length()), null, 0);
            return;
        }
        if (s != null) {
            // "ext:a:" loads the rest in mode 1 and "ext:e:" in mode 0.
            if (s.startsWith("ext:a:")) {
                this.openUrlIn(item, s.substring("ext:a:".length(), s.length()), null, 1, null);
                return;
            }
            if (s.startsWith("ext:e:")) {
                this.openUrlIn(item, s.substring("ext:e:".length(), s.length()), null, 0, null);
                return;
            }
            if (s.startsWith("ext:as:") || s.startsWith("ext:es:")) {
                final int isAs = s.startsWith("ext:as:") ? 1 : 0;
                final int start = (isAs == 1) ? "ext:as:".length() : "ext:es:".length();
                final int index = s.indexOf(58, start);
                final String key = s.substring(start, index);
                final String target = s.substring(index + 1, s.length());
                Overlay.logVisit(key, 1);
                this.openUrlIn(item, target, null, isAs, null);
                return;
            }
            // Help and history pages are built locally into a new set; other "ext:lp:" names only
            // reapply the tab's commands.
            if (s.startsWith("ext:lp:")) {
                final ItemMenu itemMenu = (item != null) ? item : this.activeTab();
                ItemSet set = null;
                if ("ext:lp:lp_help".equals(s)) {
                    GraphicsUtil.loadHelp(set = new ItemSet());
                }
                else if ("ext:lp:lp_history".equals(s)) {
                    GraphicsUtil.loadHistory(set = new ItemSet());
                }
                if (set != null) {
                    itemMenu.addItem(set);
                }
                itemMenu.reapplyCommands();
                this.requestRepaint();
            }
        }
    }

    private final void clearImageArray() {
        for (int i = 0; i < this.imageCache.length; ++i) {
            this.imageCache[i] = null;
        }
    }

    final void showFormPage(final FormField formField) {
        try {
            // Shows a form field's options as a type 9 choice page that replaces the current page;
            // applyFormResult reads it back.
            final ItemMenu replacement = new ItemMenu(this, (byte)9);
            final ItemSet set = new ItemSet();
            replacement.addItem(set);
            this.replacePage(null, replacement);
            try {
                // Each option becomes an entry pairing its label with a checked flag, written as a
                // checkbox list for multi-selects.
                set.pageType = 4;
                set.layoutFlags |= 8;
                set.title = WebClient.messageStrings[4];
                final Metrics forItems = Metrics.forItems(set);
                forItems.writeStart(0);
                forItems.writeByte((byte)0);
                // attributes[0] == 1 is a multi-select whose selection holds 1 per checked option.
                // Otherwise selection[0] is the chosen index, used as the cursor when in range.
                final boolean multiple = formField.attributes[0] == 1;
                final Vector items = formField.options;
                final int size = items.size();
                for (int i = 0; i < size; ++i) {
                    final Object[] option = (Object[])items.elementAt(i);
                    final Object[] entry = { option[0], new Boolean(false) };
                    if (multiple) {
                        entry[1] = new Boolean(formField.selection[i] == 1);
                    }
                    forItems.addOption(entry, multiple);
                }
                // For single selects, the saved choice becomes the cursor only when it is a valid
                // index.
                if (!multiple && formField.selection[0] >= 0 && formField.selection[0] < size) {
                    set.focusIndex = (short)formField.selection[0];
                }
                forItems.finish();
                forItems.close();
            }
            catch (Throwable t) {}
            // Scrolls so the preselected option is visible.
            if (set.focusIndex != -1) {
                replacement.scrollTo(set, set.elementY[set.focusIndex]);
            }
        }
        catch (Exception ex) {}
        this.requestRepaint();
    }

    private final void applyFormResult(final ItemSet set) {
        try {
            final Vector choices = set.formFields;
            // The choice page's fields and cursor are read before dispose drops the page and the
            // form page becomes current again.
            final short selected = set.focusIndex;
            this.currentPage().dispose();
            final ItemSet page = this.currentPage().getCursorItem();
            final short cursor = page.focusIndex;
            final short fieldIndex = page.formFieldIndex[cursor];
            final FormField formField = (FormField)page.formFields.elementAt(fieldIndex);
            final int size = formField.options.size();
            final int choiceCount = choices.size();
            final int multiple;
            // Multi-selects copy each choice's checked flag into the selection bytes as 1 or 0;
            // single selects store the chosen index in selection[0].
            if ((multiple = formField.attributes[0] == 1 ? 1 : 0) != 0) {
                final boolean[] checked = new boolean[size];
                for (int i = 0; i < choiceCount; ++i) {
                    checked[i] = ((Boolean)((Object[])((FormField)choices.elementAt(i)).options.elementAt(0))[1]).booleanValue();
                }
                for (int i = 0; i < size; ++i) {
                    formField.selection[i] = (byte)(checked[i] ? 1 : 0);
                }
            }
            else {
                formField.selection[0] = (byte)selected;
            }
            this.showCanvas();
            // Link fields submit the form at once, using the page type as the load mode.
            if (formField.isLink) {
                this.openUrl(null, page, page.pageType);
            }
            else {
                final Object[] option;
                final String target;
                // On type 1 pages, a single-select option with four parts and a non-empty third
                // part opens that URL in mode 1.
                if (page.pageType == 1 && multiple == 0 && (option = (Object[])formField.options.elementAt(selected)).length == 4 && option[2] != null
                        && (target = (String)option[2]).length() != 0) {
                    this.openUrl(target, null, 1);
                }
            }
        }
        catch (Exception ex) {}
        this.requestRepaint();
    }

    private void saveSettings(final ItemSet set) {
        final Vector formFields = set.formFields;
        final int size = formFields.size();
        for (int i = 0; i < size; ++i) {
            final FormField formField = (FormField)formFields.elementAt(i);
            String s = null;
            try {
                // Field names are stored as bytes and decoded here; a name that fails to decode is
                // skipped.
                s = Settings.decodeString(formField.name);
            }
            catch (Exception ex) {}
            if (!Settings.isEmpty(s)) {
                // "es" reads the checkbox state as night mode, and "eh" inverts it into showHeaders.
                // "en" is ignored while changeSetting is locked at 2.
                if ("ef".equals(s)) {
                    Settings.soundSetting = formField.selection[0];
                }
                else if ("ei".equals(s)) {
                    Settings.vibrateSetting = formField.selection[0];
                }
                else if ("en".equals(s)) {
                    if (Settings.changeSetting != 2) {
                        Settings.changeSetting = formField.selection[0];
                    }
                }
                else if ("ed".equals(s)) {
                    Settings.displaySetting = formField.selection[0];
                }
                else if ("es".equals(s)) {
                    Settings.nightMode = formField.checked;
                }
                else if ("eu".equals(s)) {
                    Settings.userSetting = formField.selection[0];
                }
                else if ("eh".equals(s)) {
                    Settings.showHeaders = !formField.checked;
                }
                else if (isBacklightEnabled() && "ext:bs_backlight".equals(s)) {
                    // The backlight setting is read only when isBacklightEnabled holds.
                    Settings.backlightSetting = formField.selection[0];
                }
            }
        }
        // The changes are saved, then cached images are dropped and layout is recomputed so
        // settings such as night mode take effect.
        Settings.save();
        this.clearImageArray();
        this.reloadSettings();
    }

    public final void toggleSound() {
        // Switches vibrateSetting between 0 and 3; any nonzero value becomes 0.
        Settings.vibrateSetting = (byte)((Settings.vibrateSetting == 0) ? 3 : 0);
        Settings.save();
        this.showAlert(WebClient.messageStrings[55], null);
    }

    private final void reloadSettings() {
        // Order matters: settings are loaded first, then device flags, then layout and metrics
        // that depend on them.
        Settings.reload();
        this.initDeviceFlags();
        this.layoutContent();
        adjustMetrics();
    }

    private final void exitApp() {
        try {
            // Errors from destroyApp are ignored so that notifyDestroyed still runs.
            this.webClient.destroyApp(true);
        }
        catch (Exception ex) {}
        this.webClient.notifyDestroyed();
        // With webClient cleared, dispatchAction afterwards only repaints.
        this.webClient = null;
    }

    public static void refreshAll() {
        resetAll();
    }

    private static void resetAll() {
        // Resets settings, saves them, then resets the shared GraphicsUtil state.
        Settings.reset();
        Settings.save();
        GraphicsUtil.reset();
    }

    public final void openExternalUrl(final String s) {
        // In MIDP, a true result from platformRequest means the MIDlet must exit before the
        // request is served; this happens here only on device type 0.
        if (this.platformOpen(s) && Settings.deviceType == 0) {
            this.exitApp();
        }
    }

    private final boolean platformOpen(final String s) {
        try {
            // The URL is rewritten by AppLauncher.buildUrl; any error counts as a failed open.
            return this.webClient.platformRequest(AppLauncher.buildUrl(s));
        }
        catch (Throwable t) {
            return false;
        }
    }

    private void showAlert(final String s, final Displayable displayable) {
        // With no screen given, the alert returns to whatever is shown now.
        Settings.showAlert(this.display, s, (displayable != null) ? displayable : this.display.getCurrent());
    }

    public final void showAlertSimple(final String s) {
        this.showAlert(s, null);
    }

    private void showErrorAlert() {
        this.showAlert(WebClient.messageStrings[23], null);
    }

    public final boolean ensureMemory(final int n) {
        // Runs both release modes with n as the minimum free heap wanted.
        return this.freeMemoryFor(n, 3);
    }

    public final boolean freeMemoryFor(final int n, final int n2) {
        // The target is at least 65,536 bytes; for example, n = 100000 sets it to 100000.
        final int threshold = 65536 > n ? 65536 : n;
        boolean b = true;
        final long currentTimeMillis = System.currentTimeMillis();
        // After a failed release, calls in the next 5 seconds return false at once without trying
        // again.
        if (this.lowMemory) {
            if (currentTimeMillis - this.memoryCheckTime < 5000L) {
                return false;
            }
            this.lowMemory = false;
        }
        try {
            // Releasing starts when free heap is at or below the target, or when there are no
            // tabs.
            if (Runtime.getRuntime().freeMemory() <= threshold || this.tabs == null || this.tabs.size() == 0) {
                // Each step does more, then ticks, sleeps 50 ms and checks the heap; the loop
                // stops as soon as the target is met. Bit 1 of n2 enables steps 0 to 2, and bit 2
                // enables steps 3 to 7.
                int step = 0;
                // Release progressively more memory until enough is free
                release: while (true) {
                    switch (step) {
                        // Step 0 always empties the image table; the tab calls ask every tab to
                        // apply action 2, then 3, then 4, with growing arguments.
                        case 0:
                            this.clearImageCache();
                            if (Settings.hasFlag(n2, 1)) {
                                this.sumTabs((byte)2, 3);
                            }
                            break;
                        case 1:
                            if (Settings.hasFlag(n2, 1)) {
                                this.sumTabs((byte)2, 4);
                            }
                            break;
                        case 2:
                            if (Settings.hasFlag(n2, 1)) {
                                this.sumTabs((byte)2, 8);
                            }
                            break;
                        case 3:
                            if (Settings.hasFlag(n2, 2)) {
                                this.sumTabs((byte)3, 2);
                            }
                            break;
                        case 4:
                            if (Settings.hasFlag(n2, 2)) {
                                this.sumTabs((byte)3, 5);
                            }
                            break;
                        case 5:
                            if (Settings.hasFlag(n2, 2)) {
                                this.sumTabs((byte)3, 8);
                            }
                            break;
                        case 6:
                            if (Settings.hasFlag(n2, 2)) {
                                this.sumTabs((byte)4, 6);
                            }
                            break;
                        // Step 7 passes the current page's item count minus 2; errors are ignored.
                        case 7:
                            if (Settings.hasFlag(n2, 2)) {
                                try {
                                    this.sumTabs((byte)4, this.currentPage().items.size() - 2);
                                }
                                catch (Exception ex) {}
                            }
                            break;
                        // Step 8 always clears the image slot array.
                        case 8:
                            this.clearImageArray();
                            break;
                        // After every step has failed, the method returns false and starts the
                        // 5-second cooldown.
                        default:
                            b = false;
                            this.lowMemory = true;
                            this.memoryCheckTime = System.currentTimeMillis();
                            break release;
                    }
                    // With all nine steps run, the loop takes at least 450 ms of sleep.
                    Settings.tick();
                    Thread.sleep(50L);
                    if (Runtime.getRuntime().freeMemory() > threshold) {
                        break;
                    }
                    step++;
                }
            }
        }
        catch (Throwable t) {}
        Settings.tick();
        return b;
    }

    private final int sumTabs(final byte b, final int n) {
        int n2 = 0;
        try {
            for (int size = this.tabs.size(), i = 0; i < size; ++i) {
                // Adds up each tab's applyAction result; an error stops the loop and returns the
                // sum reached so far.
                n2 += ((ItemMenu)this.tabs.elementAt(i)).applyAction(b, n);
            }
        }
        catch (Throwable t) {}
        return n2;
    }

    public final boolean hasLoadingTab() {
        // Runs a full release check with both modes and reports whether enough memory is free.
        return this.freeMemoryFor(0, 3);
    }

    public static boolean isTouchDevice() {
        return Settings.hasFlag(BrowserCanvas.deviceFlags, 2);
    }

    public static boolean isBacklightEnabled() {
        // True only when deviceFlags bit 8 is set and the device type is 0.
        return Settings.hasFlag(BrowserCanvas.deviceFlags, 8) && Settings.deviceType == 0;
    }

    private void startWorkerThread() {
        // Starts a new worker thread on each call, with task type 6.
        new Thread(new WorkerTask((byte)6, this)).start();
    }

    protected final void keyPressed(final int keyCode) {
        // On devices without repeat events, or device types -1 and 4, a press that comes while a
        // key is still down cancels the long-press timer, clears keyState and sets repeatState to
        // 2.
        if ((Settings.deviceType == -1 || Settings.deviceType == 4 || !this.hasRepeatEvents()) && this.repeatState == 1 && this.keyState != 0) {
            this.repeatState = 2;
            this.cancelKeyTimer();
            this.keyState = 0;
        }
        try {
            this.handleSpecialKey(this.mapKeyCode(keyCode));
        }
        catch (Exception ex) {}
        // Devices without key repeat get a timer that simulates a long press
        if ((Settings.deviceType == -1 || Settings.deviceType == 4 || !this.hasRepeatEvents()) && this.repeatState == 1) {
            // In idle repeat mode, a timer task of type 2 receives the mapped key code and runs
            // once after 1000 ms, unless a release or repeat cancels it first.
            this.heldKey = keyCode;
            this.cancelKeyTimer();
            this.keyTimer = new Timer();
            final int mapped = this.mapKeyCode(this.heldKey);
            this.keyTimer.schedule(new WorkerTask((byte)2, new Object[] { this, new int[] { mapped } }), 1000L);
        }
    }

    protected final void keyReleased(final int keyCode) {
        // Returns from the state set in keyPressed (2) to idle (1), so the next press schedules
        // the timer again.
        if ((Settings.deviceType == -1 || Settings.deviceType == 4 || !this.hasRepeatEvents()) && this.repeatState == 2) {
            this.repeatState = 1;
        }
        this.cancelKeyTimer();
        try {
            final int mapped = this.mapKeyCode(keyCode);
            final byte previousState = this.keyState;
            this.setKeyState(mapped, 0);
            // Repaints only when a held key ends, so the screen leaves its repeating state.
            if (previousState == 2) {
                this.requestRepaint();
            }
        }
        catch (Exception ex) {}
    }

    protected final void keyRepeated(final int keyCode) {
        // Real repeat events set mode 3, which stops the timer path for good, and each repeat goes
        // through handleKeyInput.
        this.repeatState = 3;
        this.cancelKeyTimer();
        try {
            this.handleKeyInput(this.mapKeyCode(keyCode));
        }
        catch (Exception ex) {}
    }

    protected final void paint(final Graphics graphics) {
        // Each frame is wrapped by GraphicsUtil.beginFrame and endFrame calls.
        GraphicsUtil.beginFrame();
        try {
            final long startTime = System.currentTimeMillis();
            ItemMenu currentPage = null;
            // The flags are read and cleared first, so requests made while painting are kept for
            // the next frame.
            final int n = this.repaintFlags;
            this.repaintFlags = 0;
            try {
                // Lays out again when the height changed or the tab count moved across one, since
                // the tab strip shows only with two or more tabs.
                if (this.getHeight() != BrowserCanvas.screenHeight || (this.multiTab && this.tabs.size() == 1) || (!this.multiTab && this.tabs.size() > 1)) {
                    this.layoutContent();
                }
                currentPage = this.currentPage();
                // The page is drawn for a full repaint (flags 0) or when bit 2 is set, subject to
                // the bit 16 and 30 checks; requestRepaint sets bit 2.
                if ((!Settings.hasFlag(n, 16) || Settings.hasFlag(n, 30)) && (Settings.hasFlag(n, 2) || n == 0)) {
                    final boolean scrollable = currentPage.paint(graphics);
                    final ItemSet set = currentPage.getCursorItem();
                    final short cursor = set.focusIndex;
                    if (cursor != -1) {
                        final byte type = set.elementTypes[cursor];
                        final byte subtype = set.elementSubtypes[cursor];
                        final short itemX = set.elementX[cursor];
                        final int itemY = set.elementY[cursor];
                        final short itemW = set.elementWidth[cursor];
                        final int itemH = set.elementHeight[cursor];
                        // The visible height excludes the vertical pan offset when one exists.
                        final int visibleHeight = set.viewHeight() - (set.scrollOffset == null ? (short)0 : set.scrollOffset[1]);
                        // A focus frame is drawn only for focusable elements that
                        // Settings.elementVisibility reports as 0.
                        if (Settings.isFocusable(type, subtype) && Settings.elementVisibility(set, cursor, Settings.fontHeight(set.fontSpec), visibleHeight) == 0) {
                            GraphicsUtil.saveState(graphics);
                            ItemMenu.drawFrame(graphics, itemX, itemY, itemW, itemH, type, subtype);
                            GraphicsUtil.restoreState(graphics);
                        }
                    }
                    if (scrollable) {
                        // Scroll bar along the right edge
                        final ItemSet current = currentPage.getCursorItem();
                        // The track runs from below the title, shifted by the pan offset, down to
                        // the soft bar.
                        final int top = current.titleBounds[1] + (current.scrollOffset != null ? current.scrollOffset[1] : (short)0);
                        final int trackHeight = bottomBar[0] - top;
                        final int totalHeight = current.contentHeight;
                        final int barX = screenWidth - scrollWidth;
                        final byte barWidth = scrollWidth;
                        final int scrollY = current.scrollY;
                        if (barWidth > 0 && totalHeight >= trackHeight) {
                            int thumbHeight;
                            // Thumb height is the track squared over the content height, with a
                            // minimum of 10. Example: track 200 and content 800 give 50.
                            if ((thumbHeight = trackHeight * trackHeight / totalHeight) < 10) {
                                thumbHeight = 10;
                            }
                            // The thumb position scales scrollY over the scrollable range.
                            // Example: scrollY 300 with track 200, thumb 50 and content 800 gives
                            // 300 * 150 / 600 = 75; a zero range is replaced by 1.
                            final int thumbY = scrollY * (trackHeight - thumbHeight) / (totalHeight - trackHeight == 0 ? 1 : totalHeight - trackHeight);
                            GraphicsUtil.saveState(graphics);
                            GraphicsUtil.fillBar(graphics, barX, top, barWidth, trackHeight,
                                    darkMode ? new int[] { 0 } : new int[] { 9737364, 14211288 });
                            GraphicsUtil.fillBar(graphics, barX, top + thumbY, barWidth, thumbHeight,
                                    darkMode ? new int[] { 2566695 } : new int[] { 2732841, 2600231 });
                            GraphicsUtil.restoreState(graphics);
                        }
                        else {
                            // When the content fits in the track, the whole track is filled with
                            // progressColor.
                            graphics.setColor(progressColor);
                            graphics.fillRect(barX, top, barWidth, trackHeight);
                        }
                    }
                    GraphicsUtil.endFrame(graphics);
                }
                if (n == 0 || Settings.hasFlag(n, 8) || Settings.hasFlag(n, 2)) {
                    // The soft-key bar gets a gradient and one or two edge lines unless layoutMode
                    // 2 hides it; the items over it are drawn in every mode.
                    if (this.layoutMode != 2) {
                        final int barHeight = bottomBar[1] - bottomBar[0];
                        graphics.setClip(0, bottomBar[0], screenWidth, barHeight);
                        final int barTop = bottomBar[0];
                        GraphicsUtil.fillGradient(graphics, 0, barTop, screenWidth, barHeight, darkMode ? new int[] { 2501158 } : new int[] { 832524, 164354 });
                        graphics.setColor(darkMode ? 0 : 230915);
                        graphics.drawLine(0, barTop, screenWidth, barTop);
                        if (!darkMode) {
                            graphics.setColor(3593268);
                            graphics.drawLine(0, barTop + 1, screenWidth, barTop + 1);
                        }
                    }
                    GraphicsUtil.drawItems(currentPage, graphics);
                }
                if (n == 0 || Settings.hasFlag(n, 2) || Settings.hasFlag(n, 4)) {
                    final int size;
                    if ((size = this.tabs.size()) >= 2) {
                        // Tab strip at the top of the screen
                        final int tabWidth = (screenWidth - 2) / size;
                        // The remainder goes to the active tab. Example: width 240 with 3 tabs
                        // gives (240 - 2) / 3 = 79 and 1 left over, so the active tab is 80 wide.
                        final int extra = (screenWidth - 2) % size;
                        int tabX = 1;
                        final int stripBottom = tabBar[1] + 1;
                        GraphicsUtil.saveState(graphics);
                        GraphicsUtil.clearClip(graphics);
                        graphics.setClip(0, 0, screenWidth, stripBottom + 1);
                        graphics.setColor(darkMode ? 0 : 474375);
                        graphics.fillRect(0, stripBottom - 4, screenWidth, stripBottom);
                        for (int i = 0; i < size; ++i) {
                            final int active;
                            // The active tab uses a brighter colour than the others, with separate
                            // values for dark mode.
                            final int width = (active = i == this.activeTabIndex ? 1 : 0) != 0 ? tabWidth + extra : tabWidth;
                            graphics.setColor(active != 0 ? darkMode ? 4671046 : 11534255 : darkMode ? 2763306 : 2010140);
                            // Draws three lines per tab, for rows 0, 1 and 3, since row 2 is
                            // skipped. Each higher line is inset one more pixel on each side,
                            // which rounds the tab's top corners.
                            for (int row = 0; row < 4; row++) {
                                graphics.drawLine(tabX + row, stripBottom - 2 - (row > 1 ? row - 1 : row),
                                        tabX + width - row - 2, stripBottom - 2 - (row > 1 ? row - 1 : row));
                                if (row == 1) {
                                    row++;
                                }
                            }
                            tabX += width;
                        }
                        GraphicsUtil.endFrame(graphics);
                        GraphicsUtil.restoreState(graphics);
                    }
                }
                if (n == 0 || Settings.hasFlag(n, 2) || Settings.hasFlag(n, 4) || Settings.hasFlag(n, 16)) {
                    final MenuScreen sidePopup;
                    // The side popup is drawn before the main popup, so the main popup appears on
                    // top.
                    if (currentPage.sidePopup != null && currentPage.sidePopup.state != 0 && (sidePopup = currentPage.sidePopup).state == 1) {
                        graphics.setClip(0, 0, screenWidth, contentHeight);
                        GraphicsUtil.saveState(graphics);
                        graphics.setFont(Settings.getFont(currentPage.context.baseFont));
                        sidePopup.paint(graphics);
                        GraphicsUtil.restoreState(graphics);
                    }
                }
                if (n == 0 || Settings.hasFlag(n, 2) || Settings.hasFlag(n, 4) || Settings.hasFlag(n, 16)) {
                    final MenuScreen popup;
                    if ((popup = currentPage.popup) != null && popup.state == 1) {
                        graphics.setClip(0, 0, screenWidth, contentHeight);
                        GraphicsUtil.saveState(graphics);
                        graphics.setFont(Settings.getFont(currentPage.context.baseFont));
                        popup.paint(graphics);
                        GraphicsUtil.restoreState(graphics);
                    }
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                this.freeMemoryFor(0, 3);
            }
            catch (Throwable t) {}
            finally {
                // Keep a minimal frame time while a key is held or a repaint is pending
                final int elapsed;
                // Frames take at least 30 ms while a key is held or another repaint is pending,
                // which sets the pace of key repeats and animation.
                if ((currentPage != null && this.keyState != 0 || this.repaintFlags != 0)
                        && (elapsed = (int)(System.currentTimeMillis() - startTime)) < 30) {
                    Settings.sleep((long)(30 - elapsed));
                }
                // While a key is down, each frame dispatches it again, as held when keyState is 2
                // and as a plain press otherwise; this loop takes the place of missing platform
                // repeats.
                if (currentPage != null && this.keyState != 0) {
                    try {
                        if (this.isKeyHeld()) {
                            this.handleSoftKey(this.lastKeyCode);
                        }
                        else {
                            this.dispatchToPage(this.lastKeyCode, 0);
                        }
                    }
                    catch (Exception ex) {}
                }
                else {
                    // Otherwise, another frame is requested only when flags were set during this
                    // one.
                    this.repaintIfPending();
                }
            }
        }
        catch (Exception ex) {}
    }

    public final void requestRepaint() {
        // 0x1e sets bits 2, 4, 8 and 16, which mark the page, tab strip, soft bar and popups for
        // drawing.
        this.repaintFlags |= 0x1e;
        this.repaint();
    }

    public final void repaintIfPending() {
        // Skips the repaint call when nothing is pending, so idle frames do not chain.
        if (this.repaintFlags != 0) {
            this.repaint();
        }
    }

    public final void repaintNow() {
        this.repaint();
    }

    protected final void pointerPressed(final int x, final int y) {
        // The first touch turns touch support on and saves it.
        if (!Settings.touchEnabled) {
            Settings.touchEnabled = true;
            Settings.save();
        }
        this.swipeDone = 0;
        // Both the start point and the last point are reset, so drag deltas and tap detection
        // begin at the touch point.
        this.pressStartX = this.lastX = (short)x;
        this.pressStartY = this.lastY = (short)y;
    }

    protected final void pointerDragged(final int x, final int y) {
        final ItemMenu currentPage;
        // Drags do nothing while a popup is open.
        if ((currentPage = this.currentPage()).getActivePopup() != null) {
            return;
        }
        final ItemSet cursorItem = currentPage.getCursorItem();
        // Only drags that start between the title and the soft bar count, and they are handled at
        // most once every 40 ms.
        if (this.pressStartY > cursorItem.titleBounds[0] && this.pressStartY < bottomBar[0] && System.currentTimeMillis() - this.lastDragTime > 40L) {
            this.lastDragTime = System.currentTimeMillis();
            final int n;
            // On pages with option 8, such as zoomed images, horizontal motion pans the view and
            // vertical motion scrolls against the finger.
            if (Settings.hasFlag(cursorItem.options, 8)) {
                final int dx = x - this.lastX;
                if (cursorItem.scrollOffset == null) {
                    cursorItem.scrollOffset = new short[2];
                }
                cursorItem.scrollOffset[0] += dx;
                n = -(y - this.lastY);
            }
            else if (this.pressStartX > contentWidth - (scrollWidth + Metrics.iconSize)) {
                // A drag starting near the scroll bar moves content in proportion. Example: 10
                // pixels of drag with content 1000 and view 200 scrolls 50.
                n = (y - this.lastY) * cursorItem.contentHeight / cursorItem.viewHeight();
            }
            else {
                // Elsewhere the content follows the finger, so the scroll delta is the negated
                // vertical motion.
                n = -(y - this.lastY);
            }
            // A long horizontal swipe navigates back or forward
            if (!Settings.hasFlag(currentPage.getCursorItem().options, 8) && this.pressStartX != this.lastX && Math.abs(this.pressStartY - y) < 20
                    && Math.abs(this.pressStartX - x) > (contentWidth >> 2) && this.swipeDone == 0) {
                // Navigates once per drag when it moves more than a quarter of contentWidth
                // sideways with under 20 pixels of vertical drift: rightward gives -1 and leftward
                // gives 1.
                currentPage.navigate((x > this.pressStartX) ? (byte)(-1) : (byte)1);
                this.swipeDone = 1;
            }
            // After a swipe has navigated, the rest of the drag does not scroll.
            if (this.swipeDone != 1) {
                currentPage.scrollBy(cursorItem, n);
            }
            this.requestRepaint();
            this.lastX = (short)x;
            this.lastY = (short)y;
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        // A release within 10 pixels of the press counts as a tap; anything longer was already
        // handled as a drag.
        if (Math.abs(this.pressStartX - x) < 10 && Math.abs(this.pressStartY - y) < 10) {
            final ItemMenu item = this.currentPage();
            final MenuScreen menuScreen = item.getActivePopup();
            final ItemSet cursorItem = item.getCursorItem();
            // An open popup takes every tap.
            if (menuScreen != null) {
                menuScreen.handleClick(x, y);
                this.repaintIfPending();
                return;
            }
            if (y > bottomBar[0] && y < bottomBar[1]) {
                // Soft-key hit regions are as wide as a sample label in the base font: the left
                // region sends code -6 and the right one -7 through handleSpecialKey.
                final int keyWidth = Settings.stringWidth(this.baseFont, "1确定1");
                if (x < keyWidth) {
                    this.handleSpecialKey(-6);
                    return;
                }
                if (x < screenWidth && x > screenWidth - keyWidth) {
                    this.handleSpecialKey(-7);
                }
                return;
            }
            // Taps on the tab strip select a tab. The active tab gets the remainder width; for
            // example, 240 pixels over 3 tabs gives 80 each.
            if (y > 0 && y <= tabBar[1] + 1) {
                if (this.tabs.size() <= 1) {
                    return;
                }
                final int size = this.tabs.size();
                final int tabWidth = screenWidth / size;
                final int extra = screenWidth % size;
                int hit = -1;
                int right = 0;
                for (int i = 0; i < size; ++i) {
                    right += tabWidth;
                    if (this.activeTabIndex == i) {
                        right += extra;
                    }
                    if (x <= right) {
                        hit = i;
                        break;
                    }
                }
                if (hit >= 0 && hit < size) {
                    this.activeTabIndex = hit;
                }
                this.requestRepaint();
                return;
            }
            if (y > cursorItem.titleBounds[1] && y < bottomBar[0] && x < contentWidth - (scrollWidth + Metrics.iconSize)) {
                // Converts to page coordinates. Example: title bottom 20, scrollY 100 and a tap at
                // y 60 give docY 140.
                final int docY = y - cursorItem.titleBounds[1] + cursorItem.scrollY;
                // Only elements in the visible range returned in slots 2 and 3 are tested.
                final short[] visibleRange = item.getVisibleRange(cursorItem);
                final short first = visibleRange[2];
                final short last = visibleRange[3];
                int hit = -1;
                for (int i = first; i <= last; ++i) {
                    final short itemX = cursorItem.elementX[i];
                    final int itemY = cursorItem.elementY[i];
                    final short itemW = cursorItem.elementWidth[i];
                    final int itemH = cursorItem.elementHeight[i];
                    // Positive sizes describe a plain rectangle.
                    if (itemW > 0 && itemH > 0) {
                        if (x >= itemX && x <= itemX + itemW && docY >= itemY && docY <= itemY + itemH) {
                            hit = i;
                            break;
                        }
                    }
                    else {
                        // Negative bounds describe an item wrapped over several lines
                        final int lineHeight = Settings.fontHeight(cursorItem.fontSpec);
                        // Negated fields give the first line's start point and the last line's end
                        // point. A tap hits on any middle line, on the first line right of startX,
                        // or on the last line left of endX.
                        final int startX = -itemX;
                        final int startY = -itemY;
                        final int endX = -itemW;
                        final int endY = -itemH;
                        if (docY <= endY + lineHeight && docY >= startY && (docY >= startY + lineHeight && docY <= endY
                                || docY >= startY && docY <= startY + lineHeight && x >= startX || docY >= endY && docY <= endY + lineHeight && x <= endX)) {
                            hit = i;
                            break;
                        }
                    }
                }
                // Clickable hits move the cursor there, then code 8 goes through handleSpecialKey;
                // it is also excluded from repeats in handleKeyInput.
                if (hit != -1 && Settings.isItemClickable(cursorItem.elementTypes[hit], cursorItem.elementSubtypes[hit])) {
                    if (cursorItem.focusIndex != hit) {
                        // Moving the cursor also moves lastFocusIndex; key 8 then activates the item
                        // as a select key would.
                        cursorItem.focusIndex = cursorItem.lastFocusIndex = (short)hit;
                    }
                    this.handleSpecialKey(8);
                }
                this.requestRepaint();
            }
        }
    }

    private int mapKeyCode(final int keyCode) {
        // Native codes pass through unchanged; other codes are tried by key name, then by the code
        // table, then by game action. -99999 means no match.
        if (!GraphicsUtil.isNativeKey(keyCode)) {
            String keyName = null;
            try {
                keyName = this.getKeyName(keyCode);
            }
            catch (Exception ex) {}
            final int byName;
            // getKeyName may throw for unknown codes, and then the name lookup is skipped.
            if (keyName != null && (byName = GraphicsUtil.mapKeyName(keyName, keyCode)) != -99999) {
                return byName;
            }
            final int byCode;
            if ((byCode = GraphicsUtil.keyCodeFor(keyCode)) != -99999) {
                return byCode;
            }
            final int action;
            // A game action of 0 means none, so the original code is returned.
            if ((action = this.mapGameAction(keyCode)) != 0) {
                return action;
            }
        }
        return keyCode;
    }

    private int mapGameAction(final int keyCode) {
        // Letters, '!', '?', '+', ',', '-' and the codes -8 and -11 are returned as they are,
        // without game action mapping.
        if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90 || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63
                || keyCode >= 43 && keyCode <= 45) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction may throw for codes the device does not know; that case returns 0.
            action = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        return action;
    }
}
