import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start, behind the descriptor check. */
public class StartTest {
    private static Gateway gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // The descriptor's gateway address; the first run sends its update check there.
        gateway = Gateway.start(Gateway.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Test
    public void startShowsTheStartPageAfterTheDescriptorCheckFired() throws Exception {
        WebClient client = TestHost.start();
        // The descriptor carries no signature, so the check called notifyDestroyed.
        assertEquals(1, TestHost.destroyedCount());

        Displayable shown = TestHost.current();
        assertTrue(shown instanceof BrowserCanvas);
        BrowserCanvas canvas = (BrowserCanvas) shown;
        assertSame(client.menuScreen, canvas.menu);
        ItemMenu firstTab = canvas.activeTab();
        // The first run sends the update check to the gateway, which answers with a session.
        TestHost.waitWhileBusy(firstTab);
        assertFalse(firstTab.isBusy());
        assertNotEquals(0, BrowserCanvas.sessionId);
        assertEquals("ext:startpage", firstTab.getCursorItem().url);
        assertSame(canvas.cmdSelect, firstTab.leftCommand);

        // The paint draws the page and the bottom bar with its commands.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 1, canvas.getHeight() - 2, 1, 1);
        assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
