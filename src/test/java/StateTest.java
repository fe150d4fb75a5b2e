/*
 * Drives the browser through restart, start-page, settings, copy-text, clear-data, mode and
 * input-history scenarios inside the emulator host, and each test begins from empty records
 * through fresh(). Every call to start replaces the static canvas, and the helpers act on it.
 * command fires a BrowserCanvas Command field, looked up by reflection, and returns what is shown
 * once the display queue has drained. link and focus search a page's elements, and key sends a
 * press and then a release. start(false) relaunches on the records the previous client left, which
 * is how the restart tests check what was stored.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StateTest {
    static Gateway gateway;
    /**
     * Replaced on every start call, so the helpers always act on the newest client's canvas.
     */
    static BrowserCanvas canvas;

    @BeforeClass
    public static void begin() throws Exception {
        // Sets the host's gateway address, so the update check of every launch in this class goes
        // to this server and not to the descriptor's port.
        gateway = TestHost.startGateway();
    }

    @Before
    public void fresh() throws Exception {
        // These vectors are static and outlive each WebClient, while TestHost.start empties only
        // the record store, so they are cleared here before the new client starts.
        BrowserCanvas.inputHistory.removeAllElements();
        GraphicsUtil.historyStrings.removeAllElements();
        start(true);
        Settings.reload();
    }

    @AfterClass
    public static void end() {
        gateway.stop();
    }

    /**
     * With fresh true the records are emptied first; with false the new client reads whatever the
     * last one left, as a restart would.
     */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            TestHost.start();
        } else {
            TestHost.launch();
        }
        canvas = (BrowserCanvas) TestHost.current();
        // Waits, at most 10 s, for the first load to finish, so tests do not act on a tab that is
        // still loading.
        TestHost.waitWhileBusy(canvas.activeTab());
    }

    /**
     * name must be a field of BrowserCanvas that holds a Command; getDeclaredField throws
     * NoSuchFieldException if it is absent.
     */
    static Displayable command(String name, Displayable shown) throws Exception {
        Field f = BrowserCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        canvas.commandAction((Command) f.get(canvas), shown);
        return TestHost.current();
    }

    /**
     * Returns the index of the last element whose pair read at the cursor has target as its first
     * entry, or -1 when none matches. For example, matches at 3 and 7 give 7.
     */
    static short link(ItemSet set, String target) {
        short focus = set.focusIndex;
        short found = -1;
        for (short i = 0; i < set.elementCount; i++) {
            // readPairAtCursor reads at focusIndex, so the cursor is moved to each element in turn
            // and restored afterwards.
            set.focusIndex = i;
            Object[] pair = ItemMenu.readPairAtCursor(set);
            found = pair != null && target.equals(pair[0]) ? i : found;
        }
        set.focusIndex = focus;
        return found;
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /**
     * Focuses the last element of type 12 whose form field's decoded name equals name; if none
     * matches, the focus stays where it was.
     */
    static void focus(ItemSet set, String name) {
        for (short i = 0; i < set.elementCount; i++) {
            if (set.elementTypes[i] == 12 && name.equals(Settings.decodeString(((FormField) set.formFields.elementAt(set.formFieldIndex[i])).name))) {
                set.focusIndex = i;
            }
        }
    }

    // Job 2: entries, session id, input history, typed inputs and visit log come back after a restart.
    @Test
    public void stateSurvivesRestart() throws Exception {
        canvas.dispatchAction(13);
        BrowserCanvas.inputHistory.addElement("note");
        GraphicsUtil.addHistory("ext:lp:lp_help");
        Overlay.logVisit("key", 2);
        int session = BrowserCanvas.sessionId;
        // The stored bytes taken before the restart; the save after the relaunch must reproduce
        // them exactly.
        byte[] stored = Settings.loadData();
        // The in-memory copies are wiped, so anything seen after start(false) can only have come
        // from the records.
        GraphicsUtil.historyEntries.removeAllElements();
        GraphicsUtil.historyStrings.removeAllElements();
        BrowserCanvas.inputHistory.removeAllElements();
        BrowserCanvas.sessionId = 0;
        start(false);
        assertNotEquals(0, session);
        assertEquals(session, BrowserCanvas.sessionId);
        assertEquals("note", BrowserCanvas.inputHistory.elementAt(0));
        assertEquals("ext:lp:lp_help", GraphicsUtil.historyStrings.elementAt(0));
        Settings.save();
        assertArrayEquals(stored, Settings.loadData());
    }

    // Job 13: the start page is built from the stored "lp_navi" entry, also after a restart.
    @Test
    public void startPageFromStoredEntry() throws Exception {
        // The entry must already exist after the fresh start, having been written when the first
        // run's update check was answered.
        assertNotNull(Settings.getEntry("lp_navi"));
        start(false);
        ItemSet page = canvas.activeTab().getCursorItem();
        assertEquals("Start", page.title);
        assertNotEquals(-1, link(page, "ext:lp:lp_favor"));
        key(-7);
        canvas.dispatchAction(7);
        key(48);
        assertSame(page, canvas.currentPage().getCursorItem());
    }

    // Job 16: the settings form saves its fields, and the values survive a restart.
    @Test
    public void settingsFormSaves() throws Exception {
        canvas.dispatchAction(-100);
        ItemSet set = canvas.currentPage().getCursorItem();
        String names = "";
        for (int i = 0; i < set.formFields.size(); i++) {
            names += Settings.decodeString(((FormField) set.formFields.elementAt(i)).name) + " ";
        }
        // Each name is followed by a blank, so the expected string ends with one too.
        assertEquals("ef ei en ed es eu eh ", names);
        focus(set, "ef");
        // 53 and 50 are the MIDP key codes for the 5 and 2 keys.
        key(53);
        key(50);
        key(53);
        focus(set, "es");
        key(53);
        key(-6);
        // The page at the cursor must have changed, so the last key left the form.
        assertNotSame(set, canvas.currentPage().getCursorItem());
        Settings.reload();
        assertEquals(0, Settings.soundSetting);
        assertTrue(Settings.nightMode);
    }

    // Job 19: copy text puts the focused text, the link target or all text into the input history.
    @Test
    public void copyText() throws Exception {
        ItemSet page = canvas.currentPage().getCursorItem();
        page.focusIndex = link(page, "ext:lp:lp_help");
        // For list choices 0 to 3: only choice 1 is expected to copy the link target; the other
        // three are expected to contain the link text.
        String[] expected = { "Help", "ext:lp:lp_help", "Help", "Help" };
        for (int i = 0; i < 4; i++) {
            canvas.dispatchAction(30);
            List list = (List) TestHost.current();
            list.setSelectedIndex(i, true);
            command("cmdLinkAction", list);
            // The newest input history entry is at index 0.
            String copied = (String) BrowserCanvas.inputHistory.elementAt(0);
            assertTrue(copied.indexOf(expected[i]) != -1);
        }
    }

    // Job 21: clear data empties the chosen lists, pages, session and cookies, in any mix.
    @Test
    public void clearData() throws Exception {
        canvas.dispatchAction(7);
        GraphicsUtil.addHistory("typed");
        canvas.cookieStore.replace(new String[] { "a" }, new String[] { "1" });
        // Five flags for each round: the first round sets only flag 3, and the second sets every
        // flag except 3, so the two rounds together cover all five.
        boolean[][] mixes = { { false, false, false, true, false }, { true, true, true, false, true } };
        for (int i = 0; i < 2; i++) {
            canvas.dispatchAction(34);
            List list = (List) TestHost.current();
            list.setSelectedFlags(mixes[i]);
            assertTrue(command("cmdToggleSettings", list) instanceof Alert);
            // The session must be zero after the first round; in the second round the session id
            // is not checked.
            assertTrue(BrowserCanvas.sessionId == 0 || i == 1);
            // After the first round the single "typed" entry must still be there; after the second
            // round it must be gone.
            assertEquals(i == 0, GraphicsUtil.historyStrings.size() == 1);
        }
        TestHost.waitWhileBusy(canvas.activeTab());
        assertEquals(1, canvas.activeTab().items.size());
        assertEquals(0, GraphicsUtil.historyEntries.size());
        assertEquals(0, canvas.cookieStore.pairs()[0].length);
        assertEquals(0, Settings.lastUpdateCheck);
    }

    // Job 22: dark and day mode, the night mode and sound shortcuts, and reset.
    @Test
    public void modesAndReset() throws Exception {
        canvas.dispatchAction(-102);
        assertTrue(BrowserCanvas.darkMode);
        canvas.dispatchAction(-101);
        assertFalse(BrowserCanvas.darkMode);
        canvas.dispatchAction(-102);
        // 35 and 42 are the MIDP key codes for the pound and star keys.
        key(35);
        key(35);
        key(35);
        key(42);
        Settings.reload();
        assertTrue(Settings.nightMode && BrowserCanvas.darkMode);
        assertEquals(3, Settings.vibrateSetting);
        canvas.dispatchAction(52);
        assertFalse(BrowserCanvas.darkMode || Settings.nightMode);
        assertEquals(0, Settings.vibrateSetting);
    }

    // Job 20: the input history list and the URL box's commands.
    @Test
    public void inputHistory() throws Exception {
        canvas.dispatchAction(38);
        assertTrue(TestHost.current() instanceof Alert);
        canvas.dispatchAction(2);
        TextBox box = (TextBox) TestHost.current();
        // Eleven submissions into a list that holds ten: the newest goes first, so text10 is at
        // index 0 and text0 is dropped.
        for (int i = 0; i < 11; i++) {
            box.setString("text" + i);
            canvas.commandAction(canvas.cmdSubmit, box);
        }
        assertEquals(10, BrowserCanvas.inputHistory.size());
        assertEquals("text10", BrowserCanvas.inputHistory.elementAt(0));
        canvas.dispatchAction(2);
        box = (TextBox) TestHost.current();
        box.setString("");
        canvas.commandAction(canvas.cmdShowHistory, box);
        List list = (List) TestHost.current();
        // Index 0 holds text10, so index 1 picks text9.
        list.setSelectedIndex(1, true);
        assertSame(box, command("cmdInsertHistory", list));
        assertEquals("text9", box.getString());
        GraphicsUtil.addHistory("typed");
        assertSame(box, command("cmdUseHistory", command("cmdHistoryPick", box)));
        assertEquals("typed", box.getString());
        canvas.dispatchAction(38);
        list = (List) TestHost.current();
        TextBox edit = (TextBox) command("cmdEditHistory", list);
        edit.setString("changed");
        assertSame(list, command("cmdSaveEdit", edit));
        assertEquals("changed", BrowserCanvas.inputHistory.elementAt(0));
        // The list still selects the entry just edited to "changed".
        edit = (TextBox) command("cmdEditHistory", list);
        edit.setString(" ");
        command("cmdSaveEdit", edit);
        command("cmdDeleteHistory", list);
        // From ten entries, blanking one and then deleting one leaves eight, headed by text8, so
        // "changed" and text9 are both gone.
        assertEquals(8, list.size());
        assertEquals("text8", BrowserCanvas.inputHistory.elementAt(0));
        command("cmdClearAllHistory", list);
        assertEquals(0, BrowserCanvas.inputHistory.size());
    }
}
