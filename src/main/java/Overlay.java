/*
 * Runs one page load over HTTP on a background thread and fills the page with the answer. start
 * stores the request in the page so a reload can replay it, puts the tab into its loading state
 * and starts the thread. run then builds the request, posts it with send, and hands the answer to
 * a PacketReader and a ResponseParser, minus its 4-byte length prefix. cancel may be called from
 * another thread at any time. The visit counts are a static table shared by every load, written to
 * and read from the stored state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One load through the gateway: sends the request in the background, shows progress on the tab
 * and puts the answer's page into it.
 */
public final class Overlay implements Runnable {
    public static String[] appNames = { "PocketWeb", "PocketWeb/74" };
    // How often each "ext:as:" and "ext:es:" key was visited; kept with the stored state.
    private static Hashtable visits = new Hashtable();

    private final BrowserCanvas canvas;
    private final ItemMenu tab;
    private final ItemSet set;
    private final String url;
    private final byte requestType;
    private final String[] postNames;
    private final String[] postValues;
    private final String[] headerNames;
    private final String[] headerValues;
    private final String[] referers;
    private final byte pageType;
    /**
     * Set by cancel on another thread and read by the loading thread between chunks, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    private HttpConnection connection;

    public Overlay(BrowserCanvas canvas, ItemMenu tab, ItemSet set, String url, byte requestType, String[] postNames,
            String[] postValues, String[] headerNames, String[] headerValues, String[] referers, byte pageType,
            ItemSet current) {
        this.canvas = canvas;
        this.tab = tab;
        this.set = set;
        this.url = url;
        this.requestType = requestType;
        this.postNames = postNames;
        this.postValues = postValues;
        this.headerNames = headerNames;
        this.headerValues = headerValues;
        // Without referers the request comes from the current page, or, for a reload (no current
        // page given), from the page itself, so that a relative address still resolves.
        ItemSet from = current != null ? current : set;
        // After this line referers is never null, so request can always write its length.
        this.referers = referers != null ? referers : new String[] { from.url == null ? "" : from.url };
        this.pageType = pageType;
    }

    public Overlay(BrowserCanvas canvas, ItemMenu tab, ItemSet set, String url, byte requestType, String[] postNames,
            String[] postValues, String[] headerNames, String[] headerValues, String[] referers, byte pageType,
            ItemSet current, int flags) {
        this(canvas, tab, set, url, requestType, postNames, postValues, headerNames, headerValues, referers, pageType, current);
    }

    /**
     * Keeps the request in the page, so that reload can replay it, and starts loading.
     */
    public final void start() {
        this.set.requestUrl = this.url;
        this.set.requestType = this.requestType;
        this.set.postNames = this.postNames;
        this.set.postValues = this.postValues;
        this.set.headerNames = this.headerNames;
        this.set.headerValues = this.headerValues;
        this.set.extraKeys = this.referers;
        this.set.requestMode = this.pageType;
        // The loading state and label are set before the thread starts, so the first repaint
        // already shows the load.
        this.tab.setState(1);
        this.tab.label = WebClient.messageStrings[0];
        this.canvas.requestRepaint();
        new Thread(this).start();
    }

    public final void cancel() {
        this.cancelled = true;
        try {
            // The connection is null until send opens it. Closing it from here makes a blocked
            // read on the loading thread fail, so that thread stops.
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
            /* closed already */
        }
    }

    public final void run() {
        try {
            byte[] answer = this.send(this.request());
            // A cancelled load leaves the page as it was. done still runs, from the finally block.
            if (this.cancelled) {
                return;
            }
            // Offset 4 skips the length that send put at the front of the answer.
            ByteArrayInputStream in = new ByteArrayInputStream(answer, 4, answer.length - 4);
            DataInputStream data = new DataInputStream(in);
            PacketReader reader = new PacketReader((byte) 0, in);
            ResponseParser parser = new ResponseParser(this.canvas, this.tab, this.set, data, reader, 1);
            parser.parseHeader();
            parser.parseBody();
            reader.close();
            parser.finish();
        } catch (Throwable t) {
            // cancel sets the flag before it closes the connection, so an exception caused by that
            // close shows no alert.
            if (!this.cancelled) {
                this.canvas.showAlertSimple(WebClient.messageStrings[1]);
            }
        } finally {
            this.done();
        }
    }

    /**
     * Leaves the loading state, unless another load took the tab over.
     */
    private void done() {
        // If another load has taken over the tab, this one must not end that load's loading state.
        if (this.tab.listener == this) {
            this.tab.listener = null;
            if (this.tab.context != null) {
                this.tab.setState(0);
            }
            this.canvas.requestRepaint();
        }
    }

    private byte[] request() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fields are written in this order: version 1, app name, session id, address, request
        // and page type, post pairs, header pairs, referers, cookie pairs, then the content width.
        out.writeInt(1);
        out.writeUTF(appNames[1]);
        out.writeInt(BrowserCanvas.sessionId);
        out.writeUTF(this.url == null ? "" : this.url);
        out.writeByte(this.requestType);
        out.writeByte(this.pageType);
        writePairs(out, this.postNames, this.postValues);
        writePairs(out, this.headerNames, this.headerValues);
        out.writeShort(this.referers.length);
        for (int i = 0; i < this.referers.length; i++) {
            out.writeUTF(this.referers[i] == null ? "" : this.referers[i]);
        }
        String[][] cookies = this.canvas.cookieStore.pairs();
        writePairs(out, cookies[0], cookies[1]);
        out.writeInt(BrowserCanvas.contentWidth);
        return bytes.toByteArray();
    }

    private static void writePairs(DataOutputStream out, String[] names, String[] values) throws IOException {
        // The count comes from names, so values must have at least as many entries. If either
        // array is null, the count is 0.
        int count = names == null || values == null ? 0 : names.length;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(names[i] == null ? "" : names[i]);
            out.writeUTF(values[i] == null ? "" : values[i]);
        }
    }

    /**
     * Posts the request to the gateway and returns its whole answer, showing the bytes received.
     */
    private byte[] send(byte[] request) throws IOException {
        this.connection = (HttpConnection) Connector.open(WebClient.gatewayUrl);
        try {
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = this.connection.openOutputStream();
            out.write(request);
            out.close();
            if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            InputStream in = this.connection.openInputStream();
            DataInputStream data = new DataInputStream(in);
            int length = data.readInt();
            // The body is read in after a copy of its length, which keeps the same layout that run
            // expects.
            byte[] answer = new byte[length + 4];
            Settings.writeInt(answer, 0, length);
            int read = 0;
            while (read < length && !this.cancelled) {
                // The body is read in chunks of at most 4096 bytes. For length 10000 that is 4096,
                // 4096 and 1808 bytes, with the label showing 40%, 81% and 100%.
                int count = in.read(answer, 4 + read, length - read > 4096 ? 4096 : length - read);
                if (count < 0) {
                    throw new IOException();
                }
                read += count;
                this.tab.label = new StringBuffer(WebClient.messageStrings[0]).append(' ').append(read * 100 / length).append('%').toString();
                this.canvas.requestRepaint();
            }
            in.close();
            return answer;
        } finally {
            // The connection is closed on every path out, including a thrown exception.
            this.connection.close();
        }
    }

    /**
     * Counts a visit of key.
     */
    public static void logVisit(String key, int count) {
        Integer old = (Integer) visits.get(key);
        // A missing key starts at 0. The state is saved after every visit that is counted.
        visits.put(key, new Integer((old == null ? 0 : old.intValue()) + count));
        Settings.save();
    }

    /**
     * Reads the visit counts at the end of the stored state.
     */
    public static void readState(DataInputStream in) throws IOException {
        // The table is cleared first, so stored counts replace the current ones rather than being
        // added to them.
        visits.clear();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            visits.put(in.readUTF(), new Integer(in.readInt()));
        }
    }

    static void writeState(DataOutputStream out) throws IOException {
        // Each entry is written as a short count, then a UTF key and an int count. readState reads
        // them back in the same order.
        out.writeShort(visits.size());
        Enumeration keys = visits.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeInt(((Integer) visits.get(key)).intValue());
        }
    }
}
