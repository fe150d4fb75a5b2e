/*
 * Checks the help, history, favourites and page-tool pages against a loopback site that answers
 * every path with one HTML page: a text and a link wrapped around a 20 by 10 image. Before each
 * test the history strings are cleared and StateTest.start(true) starts a fresh host, whose
 * canvas, StateTest.canvas, the tests drive through numbered actions and key codes. open loads an
 * address in a given mode and waits until the active tab is idle before returning the page shown.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PagesTest {
    static Gateway gateway;
    static HttpServer site;
    /**
     * Root address of the site; its page links to /next and shows an image at /pic.png.
     */
    static String home;

    @BeforeClass
    public static void begin() throws Exception {
        gateway = TestHost.startGateway();
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] page = ("<html><title>Site</title><body>Hello <a href=\"/next\"><img src=\"/pic.png\" width=\"20\" height=\"10\" alt=\"pic\"></a></body></html>").getBytes();
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, page.length);
                OutputStream out = ex.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        site.start();
        home = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void end() {
        site.stop(0);
        gateway.stop();
    }

    @Before
    public void fresh() throws Exception {
        // Cleared first so the history page lists only what the test itself visits.
        GraphicsUtil.historyStrings.removeAllElements();
        StateTest.start(true);
    }

    static ItemSet open(String url, int mode) throws Exception {
        // mode is passed on to openUrl; mode 1 gives a page of pageType 1 in the WAP test.
        StateTest.canvas.openUrl(url, null, mode);
        TestHost.waitWhileBusy(StateTest.canvas.activeTab());
        return StateTest.canvas.currentPage().getCursorItem();
    }

    static ItemSet page() {
        return StateTest.canvas.currentPage().getCursorItem();
    }

    // Job 14: the help page, and the history page listing the visited pages only.
    @Test
    public void helpAndHistory() throws Exception {
        BrowserCanvas canvas = StateTest.canvas;
        canvas.dispatchAction(8);
        assertEquals("History", page().title);
        // With nothing visited, History holds one element, of type 0.
        assertEquals(1, page().elementCount);
        assertEquals(0, page().elementTypes[0]);
        open(home, 0);
        canvas.dispatchAction(8);
        assertNotEquals(-1, StateTest.link(page(), home));
        canvas.dispatchAction(7);
        assertEquals("Help", page().title);
        assertNotEquals(-1, StateTest.link(page(), "ext:lp:lp_favor"));
    }

    // Job 15: favourites: add the current page and an image's address, open, delete, shortcut -1003.
    @Test
    public void favourites() throws Exception {
        BrowserCanvas canvas = StateTest.canvas;
        ItemSet site = open(home, 0);
        // Ends with the focus on the last element of subtype 6, keeping the previous focus for
        // others, so action 46 runs with that element focused.
        for (short i = 0; i < site.elementCount; i++) {
            site.focusIndex = site.elementSubtypes[i] == 6 ? i : site.focusIndex;
        }
        canvas.dispatchAction(46);
        canvas.dispatchAction(13);
        ItemMenu favourites = canvas.currentPage();
        assertEquals("Favourites", page().title);
        assertEquals(2, page().elementCount);
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // A single pixel at x 10, 4 below the top of the first entry on screen, must have the
        // colour 4317505.
        screen.getRGB(pixel, 0, 1, 10, page().titleBounds[1] + page().elementY[0] + 4, 1, 1);
        assertEquals(4317505, pixel[0] & 0xFFFFFF);
        StateTest.key(-6);
        // '8' then '5' after the left soft key deletes an entry, leaving 1; '5' after it again
        // opens the remaining one, the image address.
        StateTest.key(56);
        StateTest.key(53);
        assertEquals(1, page().elementCount);
        StateTest.key(-6);
        StateTest.key(53);
        TestHost.waitWhileBusy(canvas.activeTab());
        assertNotSame(favourites, canvas.currentPage());
        assertEquals(home + "pic.png", page().url);
        // '#' then '2' returns to Favourites.
        StateTest.key(35);
        StateTest.key(50);
        assertEquals("Favourites", page().title);
    }

    // Job 15: a WAP page's bookmark opens it as a WAP page again.
    @Test
    public void wapBookmarkOpensAsWap() throws Exception {
        ItemSet wap = open(home, 1);
        assertEquals(1, wap.pageType);
        StateTest.canvas.dispatchAction(13);
        StateTest.key(53);
        TestHost.waitWhileBusy(StateTest.canvas.activeTab());
        assertNotSame(wap, page());
        assertEquals(1, page().pageType);
    }

    // Job 17: the page tool describes the current page; '1' opens the page popup.
    @Test
    public void pageToolAndPopup() throws Exception {
        open(home, 0);
        StateTest.canvas.dispatchAction(33);
        assertEquals("Page tools", page().title);
        // Text gathered with collectText must include the page's address.
        assertTrue(StateTest.canvas.currentPage().collectText(page(), 2).indexOf(home) != -1);
        assertNotEquals(-1, StateTest.link(page(), "ext:back"));
        StateTest.key(49);
        assertSame(StateTest.canvas.toolbar, StateTest.canvas.currentPage().getActivePopup());
    }
}
