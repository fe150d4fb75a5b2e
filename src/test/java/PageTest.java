/*
 * Drives the browser canvas against a loopback HTTP site and checks the page model, its layout and
 * what is painted. A static site and gateway are started once for the class, and before each test
 * a fresh host is started through the gateway, with its canvas kept in the static field c. The
 * helpers queue key presses, taps, paints and resizes on the display's serial queue through on,
 * and the tests read fields such as focusIndex and scrollY, or count pixels, right after them.
 * Page coordinates are turned into screen coordinates with screenY before taps and pixel checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.sun.net.httpserver.HttpServer;

/** Jobs 10, 13, 25, 26 and the drawing of pages: the page model, its layout and its paint. */
public class PageTest {
    /**
     * Loopback site on an ephemeral port; every path answers with a page titled T.
     */
    static HttpServer site;
    static Gateway gateway;
    /**
     * Canvas of the host started last; start reassigns it before each test, and every helper acts
     * on it.
     */
    static BrowserCanvas c;

    @BeforeClass
    public static void serve() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /form gets only the form, /wrap gets a wrapping link and a short one before the 40
        // numbered links, and any other path, such as /long, gets just the 40 links, each ending
        // in a line break.
        site.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            StringBuilder b = new StringBuilder("<title>T</title>");
            if (p.equals("/wrap")) {
                b.append("Some text then <a href='/x'>a link long enough to wrap over the end of its line</a> then <a href='/x'>next</a><br>");
            }
            for (int i = 0; !p.equals("/form") && i < 40; i++) {
                b.append("<a href='/x'>link ").append(i).append("</a><br>");
            }
            if (p.equals("/form")) {
                b.append("<form action='/x'><select name='s'><option>One<option selected>Two<option>Three</select>"
                        + "<select name='m' multiple><option>X<option selected>Y</select><input type=checkbox name=c></form>");
            }
            try {
                // /none answers only after 500 ms and with status 404; the start-page test points
                // the host at it.
                Thread.sleep(p.equals("/none") ? 500 : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] d = b.toString().getBytes("UTF-8");
            ex.sendResponseHeaders(p.equals("/none") ? 404 : 200, d.length);
            ex.getResponseBody().write(d);
            ex.close();
        });
        site.start();
        // Its port is read later through gateway.port().
        gateway = Gateway.start(0);
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
        site.stop(0);
    }

    @Before
    public void launch() throws Exception {
        start("http://127.0.0.1:" + gateway.port() + "/pw");
    }

    static void start(String gatewayUrl) throws Exception {
        // The address is stored before the host is started; the canvas is then taken from the
        // current display and the test waits until its active tab is idle.
        TestHost.gatewayUrl = gatewayUrl;
        TestHost.start();
        c = (BrowserCanvas) TestHost.current();
        TestHost.waitWhileBusy(c.activeTab());
    }

    static ItemSet open(String path) throws Exception {
        c.openUrl("http://127.0.0.1:" + site.getAddress().getPort() + path, null, 0);
        TestHost.waitWhileBusy(c.activeTab());
        // The empty serial call lets queued display work finish before the page is read.
        on(() -> { });
        return page();
    }

    static ItemSet page() {
        return c.currentPage().getCursorItem();
    }

    static void on(Runnable r) throws Exception {
        // callSerially queues r on the display, then TestHost.current and serviceRepaints follow;
        // the tests read state right after this helper, relying on r and its repaint having run by
        // then.
        WebClient.display.callSerially(r);
        TestHost.current();
        c.serviceRepaints();
    }

    static Image paint() throws Exception {
        // Renders afresh into a 240 by 320 off-screen image, while screen() returns what the
        // emulator display last showed.
        Image image = Image.createImage(240, 320);
        on(() -> c.paint(image.getGraphics()));
        return image;
    }

    static Image screen() throws Exception {
        on(() -> { });
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    static void key(int code) throws Exception {
        on(() -> {
            c.keyPressed(code);
            c.keyReleased(code);
        });
    }

    static void tap(int x, int y) throws Exception {
        on(() -> {
            c.pointerPressed(x, y);
            c.pointerReleased(x, y);
        });
    }

    static int screenY(ItemSet s, int y) {
        // Page y less the scroll plus the top of the content area: y 300 with scrollY 100 and
        // titleBounds[1] 20 gives 220.
        return y - s.scrollY + s.titleBounds[1];
    }

    static int count(Image image, int x, int y, int w, int h, int color, boolean same) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off before the compare; same picks counting matches or mismatches,
            // so for two pixels, white and black, with color white and same false, n is 1.
            n += ((px[i] & 0xFFFFFF) == color) == same ? 1 : 0;
        }
        return n;
    }

    static void resize(int width) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Both widths are set before sizeChanged tells the MIDlet's display of the new size.
        display.getDisplayPaintable().width = width;
        display.getDisplayRectangle().width = width;
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    // Job 13: the built-in start page, its focused help link, its title bar and text.
    @Test
    public void startPageFocusesItsHelpLinkWhichOpensHelp() throws Exception {
        // With the gateway address pointing at /none, which answers 404, the page shown is the
        // built-in start page, of pageType 2.
        start("http://127.0.0.1:" + site.getAddress().getPort() + "/none");
        ItemSet start = page();
        assertEquals(2, start.pageType);
        assertEquals(0, start.focusIndex);
        assertEquals("ext:lp:lp_help", ItemMenu.readPairAtCursor(start)[0]);
        Image screen = paint();
        int bar = start.titleBounds[1];
        // The band above the content must hold some white; the content area, 232 columns wide so
        // the right 8 columns are left out, must hold pixels other than progressColor.
        assertTrue(count(screen, 0, 0, 240, bar, 0xFFFFFF, true) > 0);
        assertTrue(count(screen, 0, bar, 232, start.contentHeight, BrowserCanvas.progressColor, false) > 0);
        // -5 opens the focused help link.
        key(-5);
        assertEquals(WebClient.messageStrings[2], page().title);
        assertEquals(4, page().pageType);
    }

    // Job 10: a select's choice page, for a single and a multiple select.
    @Test
    public void choicePageSetsTheSelectsValue() throws Exception {
        ItemSet form = open("/form");
        // The first -2 focuses the single select and -5 opens its choice page; subtype 30 marks
        // the single kind and 31 the multiple one, and focus 1 matches Two, the option marked
        // selected.
        key(-2);
        key(-5);
        ItemSet choices = page();
        assertEquals(30, choices.elementSubtypes[0]);
        assertEquals(1, choices.focusIndex);
        // One step down from Two and a select picks Three and returns to the same form object.
        key(-2);
        key(-5);
        assertTrue(page() == form);
        FormField single = (FormField) form.formFields.elementAt(form.formFieldIndex[0]);
        // formFieldIndex maps the select's position to its FormField; selection[0] indexes
        // options, whose entries are arrays with the label first.
        assertEquals("Three", ((Object[]) single.options.elementAt(single.selection[0]))[0]);
        key(-2);
        key(-5);
        choices = page();
        assertEquals(31, choices.elementSubtypes[0]);
        key(-2);
        key(-5);
        // -6 leaves the multiple choice page; both selection entries then read 1.
        key(-6);
        assertTrue(page() == form);
        FormField multiple = (FormField) form.formFields.elementAt(form.formFieldIndex[1]);
        assertEquals(1, multiple.selection[0]);
        assertEquals(1, multiple.selection[1]);
    }

    // Job 25: down moves the focus link by link and scrolls past the view; taps; the scroll bar.
    @Test
    public void keysMoveTheFocusTapsActivateAndTheScrollBarDrags() throws Exception {
        ItemSet list = open("/long");
        // The first -2 puts the focus on link 0 and the second moves it to 1; thirty more push it
        // past the view, so the page has scrolled.
        key(-2);
        assertEquals(0, list.focusIndex);
        key(-2);
        assertEquals(1, list.focusIndex);
        for (int i = 0; i < 30; i++) {
            key(-2);
        }
        assertTrue(list.scrollY > 0);
        assertTrue(list.focusIndex > 10);
        assertEquals(0, Settings.elementVisibility(list, list.focusIndex, 15, list.viewHeight()));
        int next = list.focusIndex + 1;
        // The tap lands 4 pixels below the top of the next link, in screen coordinates; it moves
        // the focus there and opens the link's /x target.
        tap(10, screenY(list, list.elementY[next]) + 4);
        assertEquals(next, list.focusIndex);
        TestHost.waitWhileBusy(c.activeTab());
        assertTrue(page().url.endsWith("/x"));
        ItemSet again = open("/long");
        on(() -> {
            // x 237 is at the right edge of the 240-wide screen; a 50-pixel drag there must scroll
            // the page by more than 50 pixels.
            c.pointerPressed(237, 100);
            c.pointerDragged(237, 150);
        });
        assertTrue(again.scrollY > 50);
    }

    // Job 26: a new width lays the page out again, keeping its form values; released pages come back.
    @Test
    public void pagesAreLaidOutAgainForANewWidthAndComeBackWhenReleased() throws Exception {
        ItemSet list = open("/long");
        ItemSet form = open("/form");
        // Three downs reach the checkbox, the third form field, and -5 checks it; it must still be
        // checked after the relayout.
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        int lines = form.lineCount;
        try {
            on(() -> resize(120));
            paint();
            // At width 120 the layout width is 112, eight below the screen width, and the narrower
            // lines make more of them.
            assertEquals(112, form.layoutWidth);
            assertTrue(form.lineCount > lines);
        } finally {
            on(() -> resize(240));
        }
        paint();
        assertTrue(((FormField) form.formFields.elementAt(form.formFieldIndex[2])).checked);
        // applyAction with 3 and 2 leaves the earlier list page with null elementTypes; key 55,
        // '7', brings it back as the same object with all 40 links, and a second '7' reaches the
        // start page.
        on(() -> c.activeTab().applyAction((byte) 3, 2));
        assertNull(list.elementTypes);
        key(55);
        TestHost.waitWhileBusy(c.activeTab());
        assertTrue(page() == list);
        assertEquals(40, list.elementCount);
        key(55);
        assertEquals(2, page().pageType);
        assertNotEquals(0, page().elementCount);
    }

    // Job 26: a released page that came back is not loaded again, so it keeps its place.
    @Test
    public void aPageThatCameBackIsNotLoadedAgain() throws Exception {
        ItemSet list = open("/long");
        open("/wrap");
        on(() -> c.activeTab().applyAction((byte) 3, 2));
        key(55);
        TestHost.waitWhileBusy(c.activeTab());
        // The returned list is scrolled by 100; '9' then '7' leave and return, and the tab must
        // not be busy and scrollY unchanged, so the page was not fetched again.
        on(() -> c.currentPage().scrollBy(list, 100));
        int scrolled = list.scrollY;
        key(57);
        key(55);
        assertFalse(c.activeTab().isBusy());
        assertEquals(scrolled, list.scrollY);
    }

    // Job 25: a wrapped link with its first line scrolled off is visible, takes the focus and taps.
    @Test
    public void aWrappedLinkPartlyInViewIsFocusedAndTapped() throws Exception {
        ItemSet wrap = open("/wrap");
        // lineY of the line after the link's first line is the page y of its second line.
        int second = wrap.lineY[wrap.elementLine[1] + 1];
        on(() -> c.currentPage().scrollTo(wrap, second));
        on(() -> c.currentPage().scrollTo(wrap, second));
        assertEquals(second, wrap.scrollY);
        short[] range = GraphicsUtil.visibleRange(wrap, wrap.viewHeight(), c);
        // range[2] and range[3] bound the visible elements and must include element 1, though its
        // first line is above the view.
        assertTrue(range[2] <= 1 && range[3] >= 1);
        assertEquals(0, Settings.elementVisibility(wrap, 1, 15, wrap.viewHeight()));
        key(-2);
        assertEquals(1, wrap.focusIndex);
        key(-2);
        // The second -2 goes to element 3, passing over element 2.
        assertEquals(3, wrap.focusIndex);
        // A tap on the second line focuses link 1 and opens it.
        tap(10, screenY(wrap, second) + 4);
        assertEquals(1, wrap.focusIndex);
        TestHost.waitWhileBusy(c.activeTab());
        assertTrue(page().url.endsWith("/x"));
    }

    // The drawing of pages: a wrapped link is drawn, and highlighted while focused, on both its lines.
    @Test
    public void aWrappedLinkIsDrawnOnTwoLines() throws Exception {
        ItemSet wrap = open("/wrap");
        int link = 1;
        // The checks treat -elementX as the x where the first line starts and -elementWidth as
        // where the second ends: with elementX -150 the first rectangle spans x 150 up to 228, and
        // end, -elementWidth - 4, is the width from x 4.
        assertTrue(wrap.elementX[link] < 0);
        int first = screenY(wrap, wrap.lineY[wrap.elementLine[link]]);
        int second = screenY(wrap, wrap.lineY[wrap.elementLine[link] + 1]);
        int end = -wrap.elementWidth[link] - 4;
        int bg = BrowserCanvas.progressColor;
        Image screen = screen();
        assertTrue(count(screen, -wrap.elementX[link], first, 228 + wrap.elementX[link], 15, bg, false) > 0);
        assertTrue(count(screen, 4, second, end, 15, bg, false) > 0);
        key(-2);
        assertEquals(link, wrap.focusIndex);
        // 13565902 must appear on the second line while the link is focused and be gone once the
        // focus moves to element 3.
        assertTrue(count(screen(), 4, second, end, 15, 13565902, true) > 0);
        key(-2);
        assertEquals(link + 2, wrap.focusIndex);
        assertEquals(0, count(screen(), 4, second, end, 15, 13565902, true));
    }
}
