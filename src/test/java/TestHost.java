import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The test host: MicroEmulator 2.0.4 run in-process and headless, set up the way its Headless
 * start does (a Common emulator, a no-UI display, the J2SE device and records kept in memory),
 * on a 240x320 screen. It answers the MIDlet's calls to its host: notifyDestroyed and
 * platformRequest are recorded rather than carried out, so the run goes on, and
 * getAppProperty answers from the real descriptor. A name the descriptor lacks gets this host's
 * own placeholder text, so the descriptor check in BrowserCanvas's constructor runs and fails.
 */
public final class TestHost extends Common {
    /** The descriptor the program ships with. */
    static final String JAD = "src/main/jad/PocketWeb.jad";
    /** What the host answers for a property the descriptor lacks. */
    static final String PLACEHOLDER = "test-host-placeholder";

    /** When set, the gateway address answered in place of the descriptor's (a stand-in on a free port). */
    static String gatewayUrl;

    private static TestHost host;
    private static int destroyed;
    private static final Vector requests = new Vector();

    private TestHost() throws Exception {
        super(new HeadlessContext());
        // The same arguments Headless passes, plus a resizable device of 240x320.
        this.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "240", "320" })),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        InputStream in = new FileInputStream(JAD);
        try {
            this.jad.read(in);
        } finally {
            in.close();
        }
    }

    /** Starts the gateway stand-in on a free port and points the program at it. */
    static Gateway startGateway() throws Exception {
        Gateway gateway = Gateway.start(0);
        gatewayUrl = "http://127.0.0.1:" + gateway.port() + "/pw";
        return gateway;
    }

    /** Starts a new WebClient on empty records and returns it. */
    public static synchronized WebClient start() throws Exception {
        if (host == null) {
            host = new TestHost();
        }
        resetStore();
        return launch();
    }

    /** After start: a new WebClient on the records the last one left, as a restart would. */
    public static synchronized WebClient launch() throws Exception {
        destroyed = 0;
        requests.removeAllElements();
        // As Common starts a MIDlet: a fresh context for this thread, then the MIDlet and startApp.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(host);
        WebClient client = new WebClient();
        MIDletBridge.setCurrentMIDlet(client);
        context.getMIDletAccess().startApp();
        // notifyDestroyed dropped the context; the run goes on, so it is registered again.
        MIDletBridge.registerMIDletContext(context);
        return client;
    }

    /** Empties the MIDP record store. */
    public static void resetStore() {
        host.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    public static int destroyedCount() {
        return destroyed;
    }

    /** The URLs handed to platformRequest, in order. */
    public static Vector platformRequests() {
        return requests;
    }

    /** The Displayable the MIDlet's Display shows, once the display events queued so far have run. */
    public static Displayable current() throws InterruptedException {
        // setCurrent only queues its change; a serial call queued after it runs after it.
        final boolean[] done = new boolean[1];
        WebClient.display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                done.wait(5000L);
            }
        }
        return WebClient.display.getCurrent();
    }

    /** Waits, at most 10 s, until the tab has no load running (its request sent and answered). */
    public static void waitWhileBusy(ItemMenu tab) throws InterruptedException {
        for (int i = 0; i < 200 && tab.isBusy(); i++) {
            Thread.sleep(50L);
        }
    }

    public String getAppProperty(String name) {
        String value = gatewayUrl != null && "PocketWeb-Gateway".equals(name) ? gatewayUrl : super.getAppProperty(name);
        return value != null ? value : PLACEHOLDER;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed++;
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        return false;
    }

    /** The emulator context Headless builds: no UI, the J2SE display, input and fonts. */
    private static final class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return this.displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return this.inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return this.deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return this.fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return TestHost.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
