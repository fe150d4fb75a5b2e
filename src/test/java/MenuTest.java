import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Menus, popups, keys, taps and tabs, each test from a fresh start. */
public class MenuTest {
    private static Gateway gateway;
    private static HttpServer site;

    @BeforeClass
    public static void startServers() throws Exception {
        gateway = TestHost.startGateway();
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] b = ("/a".equals(x.getRequestURI().getPath())
                        ? "<title>A</title><a href=/b>b</a><form action=/c><input name=q></form>"
                        : "<title>B</title>b").getBytes();
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        site.start();
    }

    @AfterClass
    public static void stopServers() {
        site.stop(0);
        gateway.stop();
    }

    static BrowserCanvas start() throws Exception {
        TestHost.start();
        BrowserCanvas c = (BrowserCanvas) TestHost.current();
        TestHost.waitWhileBusy(c.activeTab());
        TestHost.current();
        return c;
    }

    static void key(BrowserCanvas c, int... keys) throws Exception {
        for (int k : keys) {
            c.keyPressed(k);
            c.keyReleased(k);
            TestHost.current();
        }
    }

    static void tap(BrowserCanvas c, int x, int y) throws Exception {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
        TestHost.current();
    }

    static void act(BrowserCanvas c, int... codes) throws Exception {
        for (int n : codes) {
            c.dispatchAction(n);
            TestHost.current();
        }
    }

    static void waitLoad(BrowserCanvas c) throws Exception {
        Thread.sleep(100);
        TestHost.waitWhileBusy(c.activeTab());
        TestHost.current();
    }

    static int tabs(BrowserCanvas c) throws Exception {
        ItemMenu first = c.activeTab();
        int n = 0;
        do {
            act(c, 21);
            n++;
        } while (c.activeTab() != first);
        return n;
    }

    static int focus(BrowserCanvas c) {
        return c.activeTab().getCursorItem().focusIndex;
    }

    // Job 23: the left soft key opens the main menu; Tabs > New tab adds a tab, Exit ends the program.
    @Test
    public void mainMenuNewTabAndExit() throws Exception {
        BrowserCanvas c = start();
        key(c, -6);
        assertSame(c.menu, c.currentPage().getActivePopup());
        key(c, -2, -2, -5, -2, -5);
        assertNull(c.currentPage().getActivePopup());
        assertEquals(2, tabs(c));
        key(c, -6, -1, -5);
        assertEquals(2, TestHost.destroyedCount());
    }

    // Job 23: '1' opens the toolbar, option or context popup by the focus; the option popup opens the link in a tab.
    @Test
    public void pagePopupByFocus() throws Exception {
        BrowserCanvas c = start();
        c.openUrl("http://127.0.0.1:" + site.getAddress().getPort() + "/a", null, 0);
        waitLoad(c);
        key(c, 49);
        assertSame(c.toolbar, c.currentPage().getActivePopup());
        key(c, -7, -2, -2, 49);
        assertSame(c.contextMenu, c.currentPage().getActivePopup());
        key(c, -7, -1, 49);
        assertSame(c.optionMenu, c.currentPage().getActivePopup());
        key(c, -5);
        assertEquals("A", c.activeTab().getCursorItem().title);
        act(c, 21);
        waitLoad(c);
        assertEquals("B", c.activeTab().getCursorItem().title);
    }

    // Job 23: '#' opens the shortcut popup; '#' then '5' closes the other tabs.
    @Test
    public void shortcutPopupClosesOtherTabs() throws Exception {
        BrowserCanvas c = start();
        act(c, 23, 23);
        key(c, 35);
        assertNotNull(c.currentPage().getActivePopup());
        key(c, 53);
        assertEquals(1, tabs(c));
    }

    // Job 24: the "Handler Menu" entry, last of the settings group, shows an alert.
    @Test
    public void handlerMenuEntryShowsAlert() throws Exception {
        BrowserCanvas c = start();
        key(c, -6, -1, -1, -5, -1, -5);
        assertTrue(TestHost.current() instanceof Alert);
    }

    // Job 22: '#' then '*' toggles the sound, '#' then '#' the night mode, both ways.
    @Test
    public void shortcutSoundAndNightMode() throws Exception {
        BrowserCanvas c = start();
        byte vibrate = Settings.vibrateSetting;
        key(c, 35, 42);
        assertNotEquals(vibrate, Settings.vibrateSetting);
        key(c, 35, 42);
        assertEquals(vibrate, Settings.vibrateSetting);
        boolean night = Settings.nightMode;
        key(c, 35, 35);
        assertEquals(!night, Settings.nightMode);
        key(c, 35, 35);
        assertEquals(night, Settings.nightMode);
    }

    // Job 25: raw codes move the focus and open a link; without repeat events a long press holds the key.
    @Test
    public void keysAndLongPress() throws Exception {
        BrowserCanvas c = start();
        key(c, -2);
        assertEquals(1, focus(c));
        Settings.deviceType = -1;
        c.keyPressed(-2);
        assertEquals(2, focus(c));
        Thread.sleep(1300);
        assertEquals(2, c.keyState);
        c.keyReleased(-2);
        assertEquals(0, c.keyState);
        Settings.deviceType = 0;
        assertEquals(3, focus(c));
        key(c, -1, -1, -5);
        waitLoad(c);
        assertEquals("Help", c.activeTab().getCursorItem().title);
    }

    // Job 25: a repeated key is held, and the paint loop dispatches it again until it is released.
    @Test
    public void repeatDrivenByPaint() throws Exception {
        BrowserCanvas c = start();
        c.keyPressed(-2);
        c.keyRepeated(-2);
        TestHost.current();
        c.keyReleased(-2);
        TestHost.current();
        int held = focus(c);
        assertTrue(held > 1);
        key(c, -1);
        TestHost.current();
        assertEquals(held - 1, focus(c));
    }

    // Job 25: taps on the left soft key, a menu group, the bar's left third, the tab strip and a link.
    @Test
    public void taps() throws Exception {
        BrowserCanvas c = start();
        ItemMenu first = c.activeTab();
        tap(c, 5, 310);
        assertSame(c.menu, c.currentPage().getActivePopup());
        int row = Settings.fontHeight(c.baseFont) + Metrics.padding;
        tap(c, 10, BrowserCanvas.bottomBar[0] - 4 * row + row / 2);
        key(c, -2);
        tap(c, 5, 310);
        assertNull(c.currentPage().getActivePopup());
        assertNotSame(first, c.activeTab());
        tap(c, 10, 2);
        assertSame(first, c.activeTab());
        ItemSet page = first.getCursorItem();
        tap(c, page.elementX[1] + 5, page.elementY[1] - page.scrollY + page.titleBounds[1] + 5);
        waitLoad(c);
        assertEquals("Help", first.getCursorItem().title);
    }

    // Job 18: new, next and previous tab, '3', close and the clear key, close others, links in tabs, 14 at most.
    @Test
    public void tabs() throws Exception {
        BrowserCanvas c = start();
        ItemMenu first = c.activeTab();
        act(c, 23, 23);
        ItemMenu third = c.activeTab();
        key(c, 51);
        assertSame(first, c.activeTab());
        act(c, 22);
        assertSame(third, c.activeTab());
        key(c, -8);
        assertEquals(2, tabs(c));
        act(c, 24);
        assertSame(first, c.activeTab());
        act(c, 23, 21, 25);
        assertEquals(1, tabs(c));
        key(c, -2);
        act(c, 28);
        assertSame(first, c.activeTab());
        act(c, 29);
        waitLoad(c);
        assertEquals("Help", c.activeTab().getCursorItem().title);
        assertEquals(3, tabs(c));
        for (int i = 0; i < 14; i++) {
            act(c, 23);
        }
        assertEquals(14, tabs(c));
    }
}
