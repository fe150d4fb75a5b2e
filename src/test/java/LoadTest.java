import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 3 to 12: pages of a local site loaded through the gateway stand-in. */
public class LoadTest {
    static Gateway gateway;
    static HttpServer site;
    static String base;
    static BrowserCanvas canvas;
    /**
     * Each entry is "METHOD URI body", added by the server's handler threads. A GET gives an empty
     * body, hence the trailing space in "GET /b ".
     */
    static final Vector hits = new Vector();
    /**
     * Path to HTML body. A path missing here, other than the image and echo paths, gets a 404.
     */
    static final Map<String, String> pages = new HashMap<String, String>();
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        // A 10 by 10 solid red PNG. The image test reads 0xFF0000 inside it and expects a zoomed
        // width of 30.
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 10, 10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(red, "png", bytes);
        png = bytes.toByteArray();
        // Eighty paragraphs go before the anchor and eighty after it, so "#end" lies below the
        // first screen and the anchor test can see scrollY move.
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            filler.append("<p>line ").append(i).append("</p>");
        }
        // /a holds a plain link, an in-page anchor, three phone link forms, a dwbywap link with a
        // .jad address between "||", a linked image, and an image the server answers with 404, so
        // its alt text "gone" is drawn.
        pages.put("/a", "<title>A</title><a href=\"/b\">b</a> <a href=\"#end\">jump</a> <a href=\"tel:5551\">t1</a>"
                + " <a href=\"wtai://wp/mc;5552\">t2</a> <a href=\"ext:tel/5553\">t3</a>"
                + " <a href=\"ext:dwbywap:x||http://127.0.0.1/app.jad||y\">d</a><br><a href=\"/b?i\"><img src=\"/i.png\"></a>"
                + " <img src=\"/none.png\" alt=\"gone\">" + filler + "<a name=\"end\">end</a>" + filler);
        pages.put("/b", "<title>B</title>b");
        pages.put("/c", "<title>C</title>c");
        pages.put("/slow", "<title>S</title>s");
        // Both .wml pages are loaded through "ext:a:" or a typed .wml address, and the tests
        // expect pageType 1 for them.
        pages.put("/s.wml", "<title>S</title><form method=\"post\" action=\"/echo\"><select name=\"sel\">"
                + "<option value=\"x\">X<option value=\"z\">Z</select><input type=\"submit\"></form>");
        pages.put("/w.wml", "<title>W</title><form method=\"post\" action=\"/echo\"><input name=\"t\" value=\"w\">"
                + "<input type=\"submit\"></form>");
        // /f has a text field, a password field, a checkbox, two radios with r=1 checked, a named
        // submit and a reset. A second form's checkbox submits on change.
        pages.put("/f", "<title>F</title><form method=\"post\" action=\"/echo\"><input name=\"t\" value=\"d\">"
                + "<input type=\"password\" name=\"p\"><input type=\"checkbox\" name=\"c\" value=\"y\">"
                + "<input type=\"radio\" name=\"r\" value=\"1\" checked><input type=\"radio\" name=\"r\" value=\"2\">"
                + "<input type=\"submit\" name=\"s\" value=\"Go\"><input type=\"reset\"></form>"
                + "<form method=\"post\" action=\"/echo\"><input type=\"checkbox\" name=\"c2\" onchange=\"submit()\"></form>");
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is read before the hit is recorded, so POST bodies such as "t=v" appear
            // after the URI.
            String body = new String(Gateway.readAll(ex.getRequestBody(), 4096), "UTF-8");
            hits.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            // The 300 ms delay keeps the load running long enough for the progress test to see the
            // loading label and cmdNew.
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Only /c sets a cookie. /echo returns the posted body plus the Cookie header it got,
            // which prints "null" when none was sent.
            if (path.equals("/c")) {
                ex.getResponseHeaders().add("Set-Cookie", "k=v");
            }
            byte[] out = path.equals("/i.png") ? png : path.equals("/echo") ? ("<title>E</title>" + body + " cookie="
                    + ex.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8")
                    : pages.containsKey(path) ? pages.get(path).getBytes("UTF-8") : null;
            ex.getResponseHeaders().add("Content-Type", path.equals("/i.png") ? "image/png" : "text/html");
            // A length of -1 tells HttpServer that no body follows, which is the case for the 404
            // answers.
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) {
                OutputStream o = ex.getResponseBody();
                o.write(out);
                o.close();
            }
            ex.close();
        });
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        gateway = TestHost.startGateway();
        TestHost.start();
        // The screen the host shows after starting is the canvas. Its first tab's work is waited
        // out before any test runs.
        canvas = (BrowserCanvas) TestHost.current();
        TestHost.waitWhileBusy(canvas.activeTab());
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
        site.stop(0);
    }

    static ItemSet page() {
        return canvas.currentPage().getCursorItem();
    }

    static String text() {
        // The echo tests check this text with startsWith and endsWith.
        return canvas.currentPage().collectText(page(), 2);
    }

    static void open(String url) throws Exception {
        canvas.openUrl(url, null, 0);
        TestHost.waitWhileBusy(canvas.activeTab());
    }

    static void key(int code) throws Exception {
        // Key codes used below: 42 "*" reloads, 53 "5" opens, 55 "7" goes back, 57 "9" goes
        // forward, and -7 acts as the right soft key.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        TestHost.waitWhileBusy(canvas.activeTab());
    }

    static void reload() throws Exception {
        int count = hits.size();
        key(42);
        // A reload must send exactly one new request to the site.
        assertEquals(count + 1, hits.size());
    }

    /** Focuses the link with this target, or the field whose name=value this is. */
    static void focus(ItemSet p, String target) {
        // The element arrays are read only after ensureLoaded.
        p.ensureLoaded();
        // focusIndex is set on each step so that readPairAtCursor reads that element. Links, type
        // 4, are matched by target. Form fields, type 12, are matched as "name=value", so
        // "=Submit" matches an unnamed field valued Submit. On a match the focus stays there; with
        // no match the test fails with the target.
        for (short i = 0; i < p.elementCount; i++) {
            p.focusIndex = i;
            FormField f = p.elementTypes[i] == 12 ? (FormField) p.formFields.elementAt(p.formFieldIndex[i]) : null;
            if (target.equals(p.elementTypes[i] == 4 ? ItemMenu.readPairAtCursor(p)[0]
                    : f != null ? Settings.decodeString(f.name) + "=" + f.value : null)) {
                return;
            }
        }
        fail(target);
    }

    static void select(String target) throws Exception {
        focus(page(), target);
        key(53);
    }

    /** Gives the screen's "OK" command, as the platform does when the user picks it. */
    static void ok(Displayable screen) throws Exception {
        // getCommands is not public, so it is called by reflection. Every command labelled like
        // commandLabels[5] goes to the canvas as its listener would get it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(WebClient.commandLabels[5])) {
                canvas.commandAction((Command) c, screen);
            }
        }
    }

    /** Types text into the TextBox on screen and picks OK. */
    static TextBox type(String text) throws Exception {
        // Throws ClassCastException if the current screen is not a TextBox.
        TextBox box = (TextBox) TestHost.current();
        box.setString(text);
        ok(box);
        TestHost.waitWhileBusy(canvas.activeTab());
        return box;
    }

    /** Waits for an alert with this text (an older alert's timeout closes any alert shown). */
    static void alert(String text) throws Exception {
        // Alerts appear asynchronously, so this polls 400 times at 5 ms, about two seconds, for an
        // exact text match.
        for (int i = 0; i < 400; i++) {
            Displayable shown = TestHost.current();
            if (shown instanceof Alert && text.equals(((Alert) shown).getString())) {
                return;
            }
            Thread.sleep(5);
        }
        fail(text);
    }

    @Test
    public void updateCheckStoresTheStartPage() throws Exception {
        // Job 1
        assertNotNull(Settings.getEntry("lp_navi"));
        assertEquals("74", Settings.getEntry("cd_ver").value);
        focus(canvas.getStartPage(false), "ext:lp:lp_history");
        // A zero last-check time makes the check due. The second call right after it must return
        // false.
        Settings.lastUpdateCheck = 0L;
        assertTrue(canvas.checkForUpdate());
        TestHost.waitWhileBusy(canvas.activeTab());
        assertFalse(canvas.checkForUpdate());
    }

    @Test
    public void typedAddressLoadsInTheActiveTab() throws Exception {
        // Job 3
        open(base + "/b");
        int port = site.getAddress().getPort();
        canvas.sendSimpleAction((byte) 2);
        // An address without a scheme still loads, and it is kept in the typed history exactly as
        // typed.
        type("127.0.0.1:" + port + "/a");
        assertEquals("A", page().title);
        assertTrue(GraphicsUtil.historyStrings.contains("127.0.0.1:" + port + "/a"));
        canvas.sendSimpleAction((byte) 2);
        type("localhost:" + port + "/b");
        assertEquals("B", page().title);
        ItemSet shown = page();
        canvas.sendSimpleAction((byte) 2);
        // A blank address starts no load and leaves the same page shown.
        type(" ");
        assertFalse(canvas.activeTab().isBusy());
        assertSame(shown, page());
        canvas.sendSimpleAction((byte) 2);
        ((TextBox) TestHost.current()).setString("nohost.invalid/x");
        ok(TestHost.current());
        alert("Cannot load http://nohost.invalid/x: unknown host nohost.invalid");
        TestHost.waitWhileBusy(canvas.activeTab());
        canvas.sendSimpleAction((byte) 2);
        // A fragment after .wml must not stop the page from loading as WAP.
        type("127.0.0.1:" + port + "/w.wml#c");
        assertEquals(1, page().pageType);
    }

    @Test
    public void followedLinkLoadsAndIsMarkedVisited() throws Exception {
        // Job 4
        open(base + "/a");
        ItemSet a = page();
        select(base + "/b");
        assertEquals("B", page().title);
        assertEquals(base + "/b", page().url);
        // The followed link's element data at offset 4 must hold the value the canvas writes for a
        // visited link.
        assertEquals(13639824, Settings.readInt(a.elementData, a.elementDataOffset[a.focusIndex] + 4));
    }

    @Test
    public void backAndForwardKeys() throws Exception {
        // Job 5
        open(base + "/a");
        ItemSet a = page();
        open(base + "/b");
        ItemSet b = page();
        int count = hits.size();
        // The right soft key shows exit here, yet -7 steps back. The hit count check proves back
        // and forward make no request.
        assertSame(canvas.cmdExit, canvas.activeTab().rightCommand);
        key(-7);
        assertSame(a, page());
        key(57);
        assertSame(b, page());
        key(55);
        assertSame(a, page());
        assertEquals(count, hits.size());
        // With the tab full (9 pages), a page opened two steps back replaces only the two
        // pages after the cursor.
        for (int i = 0; i < 9; i++) {
            open(base + "/b?" + i);
        }
        // Worked case: /b?0 to /b?8 fill the tab. Two backs reach /b?6, and /c replaces /b?7 and
        // /b?8. Seven backs from /c then land on /b?0.
        key(-7);
        key(-7);
        open(base + "/c");
        for (int i = 0; i < 7; i++) {
            key(-7);
        }
        assertEquals(base + "/b?0", page().url);
    }

    @Test
    public void reloadReplaysTheRequest() throws Exception {
        // Job 6
        open(base + "/b");
        reload();
        assertEquals("GET /b ", hits.lastElement());
        canvas.sendSimpleAction((byte) 2);
        type(base + "/w.wml");
        assertEquals(1, page().pageType);
        // Focuses field t, types v into its box and submits, so the echo must receive "t=v".
        select("t=w");
        type("v");
        select("=Submit");
        assertEquals("POST /echo t=v", hits.lastElement());
        assertEquals(1, page().pageType);
        // The reload re-sends the POST with the same body.
        reload();
        assertEquals("POST /echo t=v", hits.lastElement());
    }

    @Test
    public void anchorScrollsWithoutARequest() throws Exception {
        // Job 7
        open(base + "/a");
        ItemSet a = page();
        int count = hits.size();
        select("#end");
        assertSame(a, page());
        assertEquals(count, hits.size());
        // anchors maps a name to its page y. After the jump the anchor must lie within the visible
        // height.
        int y = ((Integer) a.anchors.get("end")).intValue() - a.scrollY;
        assertTrue(a.scrollY > 0 && y >= 0 && y < a.viewHeight());
    }

    @Test
    public void phoneAddressesGoToThePlatform() throws Exception {
        // Job 8
        open(base + "/a");
        // Old platform requests are cleared so the list holds only this test's four links.
        TestHost.platformRequests().removeAllElements();
        select("tel:5551");
        select("wtai://wp/mc;5552");
        select("ext:tel/5553");
        select("ext:dwbywap:x||http://127.0.0.1/app.jad||y");
        // All three phone forms become "tel:" addresses, and dwbywap passes on the part between
        // its "||" marks.
        assertEquals("[tel:5551, tel:5552, tel:5553, http://127.0.0.1/app.jad]", TestHost.platformRequests().toString());
    }

    @Test
    public void extAddressesAreHandledLocally() throws Exception {
        // Job 9
        open(base + "/a");
        // "/b" resolves against the current page's base and loads as HTML, pageType 0.
        open("ext:e:/b");
        assertEquals(base + "/b", page().url);
        assertEquals(0, page().pageType);
        reload();
        open("ext:a:" + base + "/w.wml");
        assertEquals(1, page().pageType);
        open("ext:as:k1:/b");
        assertEquals(1, page().pageType);
        // "ext:as:" keeps WAP and "ext:es:" gives HTML even for a .wml path. Both keys must show
        // up in the stored data.
        open("ext:es:k2:" + base + "/w.wml");
        assertEquals(0, page().pageType);
        String state = new String(Settings.loadData(), "UTF-8");
        assertTrue(state.contains("k1") && state.contains("k2"));
        byte change = Settings.changeSetting;
        open("ext:change:" + base + "/a");
        assertEquals("A", page().title);
        // changeSetting flips between 0 and 1.
        assertEquals(1 - change, Settings.changeSetting);
        // "ext:back" returns past /a to the W page loaded by "ext:es:".
        open("ext:back");
        assertEquals("W", page().title);
        open("ext:lp:lp_help");
        assertEquals(WebClient.messageStrings[2], page().title);
        open("ext:lp:lp_history");
        assertEquals(WebClient.messageStrings[3], page().title);
        open("ext:startpage");
        assertSame(canvas.getStartPage(false), page());
        open("ext:lp:lp_favor");
        // Favourites opens as a sub menu, and the right soft key closes it.
        assertTrue(canvas.currentPage().isSubMenu());
        key(-7);
        assertFalse(canvas.currentPage().isSubMenu());
    }

    @Test
    public void formFieldsArePostedAndReset() throws Exception {
        // Job 10
        open(base + "/f");
        ItemSet f = page();
        select("t=d");
        type("hi");
        select("p=");
        // The password field's box must carry the PASSWORD constraint.
        assertEquals(TextField.PASSWORD, type("pw").getConstraints() & TextField.PASSWORD);
        select("c=y");
        select("r=2");
        select("s=Go");
        assertEquals("E", page().title);
        // The body's order follows the form: t, p, c, r, then the pressed submit.
        assertTrue(text().startsWith("t=hi&p=pw&c=y&r=2&s=Go"));
        key(55);
        assertSame(f, page());
        // Reset brings back the defaults: t=d, r=1 checked and c unchecked.
        select("=Reset");
        focus(f, "t=d");
        focus(f, "r=1");
        assertTrue(((FormField) f.formFields.elementAt(f.formFieldIndex[f.focusIndex])).checked);
        focus(f, "c=y");
        assertFalse(((FormField) f.formFields.elementAt(f.formFieldIndex[f.focusIndex])).checked);
        // Selecting the onchange checkbox posts its form at once.
        select("c2=on");
        assertEquals("POST /echo c2=on", hits.lastElement());
    }

    @Test
    public void imagesAreDrawnOrShowTheirAltTextAndZoom() throws Exception {
        // Job 11
        open(base + "/a");
        ItemSet a = page();
        focus(a, base + "/b?i");
        int i = a.focusIndex;
        Image screen = Image.createImage(240, 320);
        // The canvas paints into a 240 by 320 image on the display's serial queue.
        WebClient.display.callSerially(() -> canvas.paint(screen.getGraphics()));
        TestHost.current();
        int[] pixel = new int[2];
        // Screen y is the element's page y minus scrollY, offset by titleBounds[1], plus 5 to land
        // inside the image.
        screen.getRGB(pixel, 0, 1, a.elementX[i] + 5, a.elementY[i] - a.scrollY + a.titleBounds[1] + 5, 1, 1);
        int gone = i;
        // Walks forward from the linked image to the first type 6 element, the image that failed
        // to load.
        while (a.elementTypes[gone] != 6) {
            gone++;
        }
        screen.getRGB(pixel, 1, 1, a.elementX[gone] + 3, a.elementY[gone] - a.scrollY + a.titleBounds[1] + 3, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        // The failed image's spot must show the colour checked here, not red.
        assertEquals(13092807, pixel[1] & 0xFFFFFF);
        assertNull(a.imageData.elementAt(1));
        assertEquals("gone", Settings.readEntry(a.elementData, a.elementDataOffset[gone] + 4)[0]);
        // Action 36 opens the image zoom list. Index 1 is 300%, so the 10 px image becomes 30 px
        // wide and option bit 8 is set.
        canvas.sendSimpleAction((byte) 36);
        List zoom = (List) TestHost.current();
        zoom.setSelectedIndex(1, true);
        ok(zoom);
        TestHost.waitWhileBusy(canvas.activeTab());
        assertEquals(8, page().options & 8);
        assertEquals(30, page().elementWidth[0]);
        // Dragging from x 100 to x 60 shifts the zoomed image by -40.
        canvas.pointerPressed(100, 150);
        canvas.pointerDragged(60, 150);
        assertEquals(-40, page().scrollOffset[0]);
    }

    @Test
    public void wapPageZoomGoesIntoTheAddress() throws Exception {
        // Job 11
        open(base + "/b");
        // Action 9 on an HTML page only alerts that zoom works on WAP pages.
        canvas.sendSimpleAction((byte) 9);
        alert(WebClient.messageStrings[52]);
        canvas.sendSimpleAction((byte) 2);
        type(base + "/w.wml");
        canvas.sendSimpleAction((byte) 9);
        // 20 is below 30, so it is refused with the range alert.
        type("20");
        alert(WebClient.messageStrings[54]);
        canvas.sendSimpleAction((byte) 9);
        type("120");
        // An accepted zoom is added to the address as "t:arf=120;", and the page is requested
        // again.
        assertEquals("GET /w.wml?t:arf=120; ", hits.lastElement());
        assertEquals("W", page().title);
    }

    static void clear(boolean session, boolean cookies) throws Exception {
        canvas.sendSimpleAction((byte) 34);
        List choices = (List) TestHost.current();
        // The flags follow the five choices: pages, typed inputs, history, session, cookies.
        choices.setSelectedFlags(new boolean[] { false, false, false, session, cookies });
        ok(choices);
        TestHost.waitWhileBusy(canvas.activeTab());
    }

    @Test
    public void cookiesGoBackUntilCleared() throws Exception {
        // Job 12
        open(base + "/c");
        assertEquals("k", canvas.cookieStore.pairs()[0][0]);
        int session = BrowserCanvas.sessionId;
        // Clearing the session keeps the cookie but must give a new, non-zero sessionId.
        clear(true, false);
        open(base + "/echo");
        assertTrue(text().endsWith("cookie=k=v"));
        assertTrue(BrowserCanvas.sessionId != 0 && BrowserCanvas.sessionId != session);
        // Clearing the cookies empties the store, so the echo then shows "cookie=null".
        clear(false, true);
        assertEquals(0, canvas.cookieStore.pairs()[0].length);
        open(base + "/echo");
        assertTrue(text().endsWith("cookie=null"));
    }

    @Test
    public void wapFormPostsTheChosenOption() throws Exception {
        // Job 10: Settings.getEntryParams gives a select's chosen value
        open("ext:a:" + base + "/s.wml");
        // Selecting the select field opens a choice page. Focusing index 1 and pressing 5 chooses
        // Z, so the POST carries sel=z.
        select("sel=x");
        ItemSet choices = page();
        choices.focusIndex = 1;
        key(53);
        select("=Submit");
        assertEquals("POST /echo sel=z", hits.lastElement());
    }

    @Test
    public void loadShowsProgressOrTheGatewayAlert() throws Exception {
        // Jobs 3 to 12: one load through Overlay
        canvas.openUrl(base + "/slow", null, 0);
        // While /slow sleeps, the tab label starts with "Loading" and the right command is cmdNew.
        // After the load the label is null again.
        assertTrue(canvas.activeTab().label.startsWith(WebClient.messageStrings[0]));
        assertSame(canvas.cmdNew, canvas.activeTab().rightCommand);
        TestHost.waitWhileBusy(canvas.activeTab());
        assertNull(canvas.activeTab().label);
        assertEquals("S", page().title);
        String gatewayUrl = WebClient.gatewayUrl;
        // Nothing listens on port 1, so the gateway alert appears. finally restores the address so
        // later tests reach the gateway.
        WebClient.gatewayUrl = "http://127.0.0.1:1/pw";
        try {
            canvas.openUrl(base + "/b", null, 0);
            alert(WebClient.messageStrings[1]);
            TestHost.waitWhileBusy(canvas.activeTab());
        } finally {
            WebClient.gatewayUrl = gatewayUrl;
        }
    }
}
