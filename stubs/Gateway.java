/*
 * Stand-in for the maker's gateway server, which cannot be had: a small HTTP server for tries and
 * tests. The client posts its binary requests to /pw (the wire protocol of the shared spec); this
 * server fetches the pages over HTTP itself, turns a small subset of HTML into the page body
 * format and answers in the same protocol. It keeps one cookie jar per session id, answers the
 * update check ("command/...?ctype=cd_query") with a start page and the latest client version,
 * drops cookies (command "delck") and zooms images (command "fullimg").
 *
 * Run:   java stubs/Gateway.java [port] [latestVersion]
 *        (defaults 8765 and "74"; listens on the loopback address only, http://127.0.0.1:port/pw)
 * Tests: Gateway g = Gateway.start(0); ... "http://127.0.0.1:" + g.port() + "/pw" ...; g.stop();
 *
 * JDK only, Java 8 source.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class Gateway {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_VERSION = "74";
    public static final String PATH = "/pw";
    /** Images embedded in pages must stay under this size; bigger ones get a placeholder. */
    static final int MAX_EMBED = 64 * 1024;
    /** Longest string in a body record: its count is a short the client may read signed. */
    static final int MAX_CHARS = 32000;
    /** Largest side of a zoomed image (the body stores sizes as shorts, phones have little memory). */
    static final int MAX_SIDE = 2048;
    static final String AGENT = "Mozilla/5.0 (compatible; PocketWeb gateway stand-in)";
    /** Tags whose content is read whole rather than scanned as markup. */
    static final Set<String> RAW = new HashSet<String>(Arrays.asList(
            "script", "style", "svg", "template", "title", "textarea", "button"));
    /** Tags that start and end a line. */
    static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList(
            "p", "div", "li", "tr", "table", "ul", "ol", "dl", "dt", "dd", "blockquote", "pre",
            "center", "section", "article", "header", "footer", "nav", "main", "aside", "address",
            "figure", "figcaption", "card"));
    static final Map<String, String> ENTITIES = new HashMap<String, String>();
    static final Pattern CHARSET = Pattern.compile("(?i)(?:charset|encoding)\\s*=\\s*[\"']?([\\w.:-]+)");

    static {
        // Zooming and image checks run without a display.
        System.setProperty("java.awt.headless", "true");
        String[] named = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
                "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "mdash", "\u2014", "ndash", "\u2013",
                "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "bull", "\u2022",
                "euro", "\u20ac", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d" };
        for (int i = 0; i < named.length; i += 2) {
            ENTITIES.put(named[i], named[i + 1]);
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final String latestVersion;
    /** One cookie jar (name -> value) per session id; the sites are not told apart. */
    private final Map<Integer, Map<String, String>> jars = new HashMap<Integer, Map<String, String>>();
    /** Random start, so ids handed out before a restart are unlikely to be handed out again. */
    private int nextSession = 1 + new Random().nextInt(1000000);
    /** Set by main: one line per request on stderr. */
    private volatile boolean verbose;

    private Gateway(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        });
        this.server.setExecutor(this.pool);
        this.server.createContext(PATH, this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Gateway gateway = start(port, args.length > 1 ? args[1] : DEFAULT_VERSION);
        gateway.verbose = true;
        System.out.println("Gateway stand-in at http://127.0.0.1:" + gateway.port() + PATH
                + " (latest client version " + gateway.latestVersion + ")");
    }

    /** Starts a gateway on the loopback address; port 0 picks a free port (see port()). */
    public static Gateway start(int port) throws IOException {
        return start(port, DEFAULT_VERSION);
    }

    public static Gateway start(int port, String latestVersion) throws IOException {
        return new Gateway(port, latestVersion);
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Request r;
            try {
                byte[] data = readAll(ex.getRequestBody(), 1 << 20);
                r = new Request(new DataInputStream(new ByteArrayInputStream(data)));
            }
            catch (IOException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            byte[] answer = this.answer(r);
            if (this.verbose) {
                System.err.println("[" + r.sessionId + "] " + r.url + " -> " + (answer.length > 4 ? answer[4] : -1));
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, answer.length);
            OutputStream out = ex.getResponseBody();
            out.write(answer);
            out.close();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        finally {
            ex.close();
        }
    }

    /** One request of the wire protocol, read in its field order. */
    static final class Request {
        final int version;
        final String client;
        final int sessionId;
        final String url;
        final byte requestType;
        final byte pageType;
        final String[][] params;
        final String[][] headers;
        final String[] referers;
        final String[][] cookies;
        final int screenWidth;

        Request(DataInputStream in) throws IOException {
            this.version = in.readInt();
            this.client = in.readUTF();
            this.sessionId = in.readInt();
            this.url = in.readUTF().trim();
            this.requestType = in.readByte();
            this.pageType = in.readByte();
            this.params = pairs(in);
            this.headers = pairs(in);
            this.referers = new String[in.readUnsignedShort()];
            for (int i = 0; i < this.referers.length; i++) {
                this.referers[i] = in.readUTF();
            }
            this.cookies = pairs(in);
            this.screenWidth = in.readInt();
        }

        static String[][] pairs(DataInputStream in) throws IOException {
            String[][] pairs = new String[in.readUnsignedShort()][];
            for (int i = 0; i < pairs.length; i++) {
                pairs[i] = new String[] { in.readUTF(), in.readUTF() };
            }
            return pairs;
        }

        String param(String name) {
            for (String[] p : this.params) {
                if (p[0].equals(name)) {
                    return p[1];
                }
            }
            return null;
        }

        /** The first referer when it is a web address relative urls can resolve against. */
        String referer() {
            String r = this.referers.length > 0 ? this.referers[0] : null;
            return r != null && (r.startsWith("http://") || r.startsWith("https://")) ? r : null;
        }
    }

    private byte[] answer(Request r) throws IOException {
        int sid = this.session(r.sessionId);
        Map<String, String> jar = this.jar(sid);
        String command = r.url.length() == 0 ? r.param("command") : null;
        if (r.version != 1) {
            return this.error(r, sid, jar, r.url, "unsupported protocol version " + r.version);
        }
        if ("delck".equals(command)) {
            synchronized (this) {
                this.jars.remove(sid);
            }
            return response(0, "", "", r.pageType, sid, new HashMap<String, String>(), null, "Cookies deleted", null);
        }
        synchronized (jar) {
            for (String[] c : r.cookies) {
                if (c[0].length() > 0) {
                    jar.put(c[0], c[1]);
                }
            }
        }
        if (r.url.startsWith("command/")) {
            return this.commandAnswer(r, sid, jar);
        }
        if ("fullimg".equals(command)) {
            return this.imageAnswer(r, sid, jar);
        }
        if (r.url.length() == 0) {
            return this.error(r, sid, jar, "", command == null ? "no address" : "unknown command " + command);
        }
        return this.pageAnswer(r, sid, jar);
    }

    private synchronized int session(int requested) {
        if (requested > 0) {
            // Later ids stay above every id seen, so a new client never gets a known one.
            if (requested >= this.nextSession && requested < Integer.MAX_VALUE) {
                this.nextSession = requested + 1;
            }
            return requested;
        }
        return this.nextSession++;
    }

    private synchronized Map<String, String> jar(int sid) {
        Map<String, String> jar = this.jars.get(sid);
        if (jar == null) {
            jar = new LinkedHashMap<String, String>();
            this.jars.put(sid, jar);
        }
        return jar;
    }

    static Map<String, String> copy(Map<String, String> jar) {
        synchronized (jar) {
            return new LinkedHashMap<String, String>(jar);
        }
    }

    /** The update check: a start page to store ("lp_navi") and the latest version ("cd_ver"). */
    private byte[] commandAnswer(Request r, int sid, Map<String, String> jar) throws IOException {
        Map<String, String> args = new HashMap<String, String>();
        for (String part : r.url.substring("command/".length()).split("[?&]")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                args.put(urlDecode(part.substring(0, eq)), urlDecode(part.substring(eq + 1)));
            }
        }
        if (!"cd_query".equals(args.get("ctype"))) {
            return this.error(r, sid, jar, r.url, "unknown command " + args.get("ctype"));
        }
        int have = leadingInt(r.client.substring(r.client.lastIndexOf('/') + 1));
        int latest = leadingInt(this.latestVersion);
        String message = have >= 0 && latest >= 0 && have < latest ? "Version " + this.latestVersion + " is available" : "";
        Body start = new Body(r, null, null);
        start.bold++;
        start.text("Start");
        start.bold--;
        start.br();
        start.link("ext:lp:lp_help", "Help");
        start.br();
        start.link("ext:lp:lp_favor", "Favourites");
        start.br();
        start.link("ext:lp:lp_history", "History");
        start.br();
        if (r.referer() != null) {
            start.link(r.referer(), "Back to " + r.referer());
            start.br();
        }
        start.text(message);
        // The stored page carries no cookies or entries of its own.
        byte[] navi = response(0, "ext:startpage", "Start", 2, sid, new HashMap<String, String>(), null, "", start.finish());
        StringBuilder chars = new StringBuilder(navi.length);
        for (byte b : navi) {
            chars.append((char) (b & 0xff));
        }
        Object[][] entries = { { 1, "lp_navi", chars.toString() }, { 2, "cd_ver", this.latestVersion } };
        return response(0, r.url, "", r.pageType, sid, copy(jar), entries, message, null);
    }

    /** Command fullimg: the image at "url" scaled by "zoom", as a page of one image element. */
    private byte[] imageAnswer(Request r, int sid, Map<String, String> jar) throws IOException {
        String url = resolve(r.param("url") == null ? "" : r.param("url"), r.referer());
        int zoom = leadingInt(r.param("zoom"));
        BufferedImage image;
        try {
            Fetched f = this.fetch(url, null, r.headers, jar, 8 << 20, 20000);
            url = f.url;
            if (f.data.length > 8 << 20) {
                throw new IOException("image too large");
            }
            image = ImageIO.read(new ByteArrayInputStream(f.data));
            if (image == null) {
                throw new IOException("not an image");
            }
        }
        catch (IOException e) {
            return this.error(r, sid, jar, url, reason(e));
        }
        double scale;
        if (zoom == 1) {
            scale = 3;
        }
        else if (zoom == 2) {
            scale = 5;
        }
        else if (zoom == 99) {
            scale = r.screenWidth > 0 ? r.screenWidth / (double) image.getWidth() : 1;
        }
        else if (zoom <= 2 || zoom == 999) {
            scale = 1;
        }
        else {
            scale = zoom / 100.0;
        }
        scale = Math.min(scale, Math.min(MAX_SIDE / (double) image.getWidth(), MAX_SIDE / (double) image.getHeight()));
        int w = (int) Math.max(1, Math.round(image.getWidth() * scale));
        int h = (int) Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        Body body = new Body(r, jar, url);
        body.image(url, "", w, h, png.toByteArray());
        return response(0, url, "Image", r.pageType, sid, copy(jar), null, "", body.finish());
    }

    /** Any other address: fetch it and turn it into a page body. */
    private byte[] pageAnswer(Request r, int sid, Map<String, String> jar) throws IOException {
        String url = resolve(r.url, r.referer());
        byte[] post = null;
        if (r.params.length > 0) {
            StringBuilder form = new StringBuilder();
            for (String[] p : r.params) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(p[0], "UTF-8"))
                        .append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
            if (r.requestType == 1) {
                post = form.toString().getBytes("UTF-8");
            }
            else {
                int hash = url.indexOf('#');
                url = (hash < 0 ? url : url.substring(0, hash)) + (url.indexOf('?') < 0 ? '?' : '&') + form;
            }
        }
        Fetched f;
        try {
            f = this.fetch(url, post, r.headers, jar, 2 << 20, 20000);
        }
        catch (IOException e) {
            return this.error(r, sid, jar, url, reason(e));
        }
        String type = f.type.toLowerCase(Locale.ROOT);
        byte[] data = f.data.length > 2 << 20 ? Arrays.copyOf(f.data, 2 << 20) : f.data;
        Body body = new Body(r, jar, f.url);
        String title = f.url;
        if (type.startsWith("image/")) {
            body.image(f.url, "", 0, 0, embeddable(data));
        }
        else if (type.startsWith("text/plain")) {
            for (String line : new String(data, charset(f.type, data)).split("\r?\n")) {
                body.text(line);
                body.br();
            }
        }
        else if (type.length() == 0 || type.contains("html") || type.contains("wml") || type.contains("xml")) {
            body.parse(new String(data, charset(f.type, data)));
            title = body.title.length() > 0 ? body.title : f.url;
        }
        else {
            return this.error(r, sid, jar, f.url, "cannot show " + type);
        }
        return response(0, f.url, title, r.pageType, sid, copy(jar), null, "", body.finish());
    }

    private byte[] error(Request r, int sid, Map<String, String> jar, String url, String reason) throws IOException {
        return response(1, url, "", r.pageType, sid, copy(jar), null, "Cannot load " + url + ": " + reason, null);
    }

    /** A whole response: its length, the header, the body length and the body. */
    static byte[] response(int status, String url, String title, int pageType, int sid, Map<String, String> cookies,
            Object[][] entries, String message, byte[] body) throws IOException {
        Buf h = new Buf();
        h.writeByte(status);
        utf(h, url);
        utf(h, title);
        h.writeByte(pageType);
        h.writeInt(0);
        h.writeInt(sid);
        h.writeShort(cookies.size());
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            utf(h, c.getKey());
            utf(h, c.getValue());
        }
        h.writeShort(entries == null ? 0 : entries.length);
        for (int i = 0; entries != null && i < entries.length; i++) {
            h.writeByte((Integer) entries[i][0]);
            utf(h, (String) entries[i][1]);
            utf(h, (String) entries[i][2]);
        }
        utf(h, message);
        h.writeInt(body == null ? 0 : body.length);
        if (body != null) {
            h.write(body);
        }
        byte[] rest = h.bytes();
        Buf all = new Buf();
        all.writeInt(rest.length);
        all.write(rest);
        return all.bytes();
    }

    /** writeUTF, cut so the modified UTF-8 form stays within its 65535 bytes. */
    static void utf(DataOutputStream out, String s) throws IOException {
        s = s == null ? "" : s;
        int bytes = 0;
        int i = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            int n = c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
            if (bytes + n > 65535) {
                break;
            }
            bytes += n;
        }
        out.writeUTF(s.substring(0, i));
    }

    /** A DataOutputStream over its own byte buffer. */
    static final class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        /** A body string: short count, then the chars as UTF-16. */
        Buf str(String s) throws IOException {
            s = s == null ? "" : s.length() > MAX_CHARS ? s.substring(0, MAX_CHARS) : s;
            this.writeShort(s.length());
            this.writeChars(s);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) this.out).toByteArray();
        }
    }

    /** What a fetch got: the final url (after redirects), the content type and the data. */
    static final class Fetched {
        final String url;
        final String type;
        final byte[] data;

        Fetched(String url, String type, byte[] data) {
            this.url = url;
            this.type = type == null ? "" : type;
            this.data = data;
        }
    }

    /**
     * Fetches a url (POST when post is not null), following redirects itself so the cookies each
     * hop sets reach the jar. Reads at most limit + 1 bytes, so callers can tell too large data.
     */
    Fetched fetch(String url, byte[] post, String[][] headers, Map<String, String> jar, int limit, int timeout)
            throws IOException {
        for (int hop = 0; hop < 10; hop++) {
            URL u = new URL(url);
            if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
                throw new IOException("unsupported address");
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", AGENT);
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/vnd.wap.wml,image/*,*/*;q=0.5");
            for (int i = 0; headers != null && i < headers.length; i++) {
                String name = headers[i][0];
                if (name.length() > 0 && !name.equalsIgnoreCase("cookie") && !name.equalsIgnoreCase("host")
                        && !name.equalsIgnoreCase("content-length")) {
                    c.setRequestProperty(name, headers[i][1]);
                }
            }
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> e : copy(jar).entrySet()) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
            }
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie.toString());
            }
            if (post != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(post);
                out.close();
            }
            int code = c.getResponseCode();
            takeCookies(c, jar);
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                url = new URL(u, location).toString();
                if (code != 307 && code != 308) {
                    post = null;
                }
                c.disconnect();
                continue;
            }
            if (code >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + code + (c.getResponseMessage() != null ? " " + c.getResponseMessage() : ""));
            }
            InputStream in = c.getInputStream();
            String encoding = c.getContentEncoding();
            if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            }
            try {
                return new Fetched(url, c.getContentType(), readAll(in, limit + 1));
            }
            finally {
                in.close();
            }
        }
        throw new IOException("too many redirects");
    }

    /** Merges the name=value part of each Set-Cookie header into the jar (expired ones leave it). */
    static void takeCookies(HttpURLConnection c, Map<String, String> jar) {
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String header : e.getValue()) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(header)) {
                        synchronized (jar) {
                            if (cookie.hasExpired()) {
                                jar.remove(cookie.getName());
                            }
                            else {
                                jar.put(cookie.getName(), cookie.getValue());
                            }
                        }
                    }
                }
                catch (IllegalArgumentException ignored) {
                    // A malformed cookie is left out, as a browser would.
                }
            }
        }
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() < limit && (n = in.read(buf, 0, Math.min(buf.length, limit - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The request url made absolute: relative ones against the referer, typed host names get http://. */
    static String resolve(String url, String referer) {
        url = url.trim();
        if (url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) {
            return url;
        }
        // A typed address (a host with a dot or a port, or localhost) unless it is plausibly
        // relative: a path, a query, a bare word or a file name such as "page.html".
        String host = url.split("[/?#]", 2)[0].toLowerCase(Locale.ROOT);
        boolean looksLikeHost = host.matches("localhost(:\\d+)?|[a-z0-9-]+[.:][a-z0-9.:-]+")
                && !host.matches(".*\\.(html?|php|aspx?|jsp|wml|cgi)");
        if (referer != null && !looksLikeHost) {
            try {
                return new URL(new URL(referer), url).toString();
            }
            catch (MalformedURLException ignored) {
                // Falls through to a plain http address.
            }
        }
        return url.startsWith("//") ? "http:" + url : "http://" + url;
    }

    static String reason(IOException e) {
        if (e instanceof UnknownHostException) {
            return "unknown host " + e.getMessage();
        }
        if (e instanceof SocketTimeoutException) {
            return "timed out";
        }
        if (e instanceof ConnectException) {
            return "cannot connect";
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    static Charset charset(String type, byte[] data) {
        Matcher m = CHARSET.matcher(type == null ? "" : type);
        if (!m.find()) {
            m = CHARSET.matcher(new String(data, 0, Math.min(data.length, 2048), Charset.forName("ISO-8859-1")));
            if (!m.find()) {
                return Charset.forName("UTF-8");
            }
        }
        try {
            return Charset.forName(m.group(1));
        }
        catch (IllegalArgumentException e) {
            return Charset.forName("UTF-8");
        }
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e) {
            return s;
        }
    }

    /** The number at the start of s, or -1. */
    static int leadingInt(String s) {
        int i = 0;
        while (s != null && i < s.length() && i < 9 && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i == 0 ? -1 : Integer.parseInt(s.substring(0, i));
    }

    /** Decodes character references: numeric ones and a few named ones. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                String text = ENTITIES.get(name);
                if (name.charAt(0) == '#') {
                    try {
                        boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                        text = new String(Character.toChars(Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
                    }
                    catch (IllegalArgumentException ignored) {
                        // Not a number or not a code point: kept as written.
                    }
                }
                if (text != null) {
                    b.append(text);
                    i = semi;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Runs of white space become one blank; non-breaking spaces become blanks after that. */
    static String collapse(CharSequence s) {
        return s.toString().replaceAll("\\s+", " ").replace('\u00a0', ' ');
    }

    /** The index of the '>' ending a tag that starts at from, skipping quoted attribute values. */
    static int tagEnd(String s, int from) {
        char quote = 0;
        char last = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            }
            else if ((c == '"' || c == '\'') && last == '=') {
                quote = c;
            }
            else if (c == '>') {
                return i;
            }
            if (!Character.isWhitespace(c)) {
                last = c;
            }
        }
        int gt = s.indexOf('>', from);
        return gt < 0 ? s.length() : gt;
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<String, String>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '/' || c == '=') {
                i++;
                continue;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=' && s.charAt(i) != '/') {
                i++;
            }
            String name = s.substring(start, i).toLowerCase(Locale.ROOT);
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    int end = s.indexOf(s.charAt(i), i + 1);
                    end = end < 0 ? n : end;
                    value = s.substring(i + 1, end);
                    i = end + 1;
                }
                else {
                    start = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    value = s.substring(start, i);
                }
            }
            if (!map.containsKey(name)) {
                map.put(name, decode(value));
            }
        }
        return map;
    }

    static int indexOfIgnoreCase(String s, String what, int from) {
        for (int i = from; i <= s.length() - what.length(); i++) {
            if (s.regionMatches(true, i, what, 0, what.length())) {
                return i;
            }
        }
        return -1;
    }

    /** A number attribute ("120" or "120px"), or 0. */
    static int number(String s) {
        return s != null && s.trim().matches("\\d{1,5}(px)?") ? leadingInt(s.trim()) : 0;
    }

    /** Image data as the client can show it (PNG, JPEG or GIF under MAX_EMBED bytes), or null. */
    static byte[] embeddable(byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_EMBED) {
            return null;
        }
        boolean png = data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        boolean gif = data.length > 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
        return png || jpeg || gif ? data : null;
    }

    /** Width and height of an image, or null when ImageIO cannot read it. */
    static int[] imageSize(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? null : new int[] { image.getWidth(), image.getHeight() };
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes a page body: HTML is scanned tag by tag and text, links, images and form fields
     * become element records. Text waits in pending until something else is written, so runs of
     * text and inline markup make one record.
     */
    final class Body {
        private final Buf out = new Buf();
        private final Request request;
        private final Map<String, String> jar;
        /** The address relative links resolve against (the page url, or a <base href>). */
        private String base;
        String title = "";
        int bold;
        private final StringBuilder pending = new StringBuilder();
        /** Nothing but breaks written since the line began / a blank ends what came before. */
        private boolean lineStart = true;
        private boolean spaceBefore = true;
        private String linkHref;
        private StringBuilder linkText;
        private boolean linkImage;
        private int forms;
        private int formId = -1;
        private Map<String, String> select;
        private List<String[]> options;
        private String[] option;
        private StringBuilder optionText;
        private final Map<String, byte[]> images = new HashMap<String, byte[]>();
        /** Image fetches stop after this many or after the deadline, so a page answers in time. */
        private int imageBudget = 40;
        private final long deadline = System.currentTimeMillis() + 20000;

        Body(Request request, Map<String, String> jar, String base) throws IOException {
            this.request = request;
            this.jar = jar;
            this.base = base;
            this.out.writeInt(0);
            this.out.writeByte(0);
        }

        byte[] finish() throws IOException {
            this.endSelect();
            this.endLink();
            this.flush();
            return this.out.bytes();
        }

        void parse(String html) throws IOException {
            int n = html.length();
            int i = html.startsWith("\ufeff") ? 1 : 0;
            while (i < n) {
                int lt = html.indexOf('<', i);
                lt = lt < 0 ? n : lt;
                if (lt > i) {
                    this.text(decode(html.substring(i, lt)));
                }
                if (lt >= n) {
                    break;
                }
                if (html.startsWith("<!--", lt)) {
                    int end = html.indexOf("-->", lt + 4);
                    i = end < 0 ? n : end + 3;
                    continue;
                }
                int j = lt + 1;
                boolean close = j < n && html.charAt(j) == '/';
                j += close ? 1 : 0;
                if (j >= n || !(Character.isLetter(html.charAt(j)) || html.charAt(j) == '!' || html.charAt(j) == '?')) {
                    this.text("<");
                    i = lt + 1;
                    continue;
                }
                int gt = tagEnd(html, j);
                String inner = html.substring(j, gt);
                i = Math.min(n, gt + 1);
                if (inner.charAt(0) == '!' || inner.charAt(0) == '?') {
                    continue;
                }
                int k = 0;
                while (k < inner.length() && !Character.isWhitespace(inner.charAt(k)) && inner.charAt(k) != '/') {
                    k++;
                }
                String name = inner.substring(0, k).toLowerCase(Locale.ROOT);
                if (close) {
                    this.end(name);
                    continue;
                }
                Map<String, String> a = attributes(inner.substring(k));
                if (RAW.contains(name) && !inner.endsWith("/")) {
                    int end = indexOfIgnoreCase(html, "</" + name, i);
                    String raw = html.substring(i, end < 0 ? n : end);
                    int after = end < 0 ? -1 : html.indexOf('>', end);
                    i = after < 0 ? n : after + 1;
                    this.raw(name, a, raw);
                    continue;
                }
                this.start(name, a);
            }
        }

        private void start(String name, Map<String, String> a) throws IOException {
            String id = a.get("id");
            if (id != null && id.length() > 0) {
                this.anchor(id);
            }
            if (name.equals("a")) {
                this.endLink();
                String anchor = a.get("name");
                if (anchor != null && anchor.length() > 0 && !anchor.equals(id)) {
                    this.anchor(anchor);
                }
                String href = a.get("href");
                if (href != null && !href.trim().toLowerCase(Locale.ROOT).startsWith("javascript:")) {
                    this.flush();
                    this.linkHref = this.target(href);
                    this.linkText = new StringBuilder();
                    this.linkImage = false;
                }
            }
            else if (name.equals("br")) {
                this.br();
            }
            else if (name.matches("h[1-6]")) {
                this.block();
                this.bold++;
            }
            else if (name.equals("b") || name.equals("strong")) {
                this.flush();
                this.bold++;
            }
            else if (BLOCKS.contains(name)) {
                this.block();
                if (name.equals("li")) {
                    this.text("- ");
                }
                if (name.equals("card") && this.title.length() == 0 && a.get("title") != null) {
                    this.title = collapse(a.get("title")).trim();
                }
            }
            else if (name.equals("td") || name.equals("th")) {
                this.text(" ");
            }
            else if (name.equals("hr")) {
                this.block();
                Buf p = new Buf();
                p.writeByte(1);
                p.writeByte(1);
                this.record(27, 0, p);
            }
            else if (name.equals("img")) {
                this.img(a);
            }
            else if (name.equals("base") && a.get("href") != null) {
                this.base = this.target(a.get("href"));
            }
            else if (name.equals("form")) {
                this.endSelect();
                this.block();
                this.formId = this.forms++;
                Buf p = new Buf();
                p.writeShort(this.formId);
                p.writeByte("post".equalsIgnoreCase(a.get("method")) ? 1 : 0);
                p.str(this.target(a.get("action") == null ? "" : a.get("action")));
                this.record(13, 0, p);
            }
            else if (name.equals("input")) {
                this.input(a);
            }
            else if (name.equals("select")) {
                this.endSelect();
                this.flush();
                this.select = a;
                this.options = new ArrayList<String[]>();
            }
            else if (name.equals("option") && this.select != null) {
                this.endOption();
                this.option = new String[] { a.get("value"), a.containsKey("selected") ? "1" : "0" };
                this.optionText = new StringBuilder();
            }
        }

        private void end(String name) throws IOException {
            if (name.equals("a")) {
                this.endLink();
            }
            else if (name.matches("h[1-6]")) {
                this.flush();
                this.bold = Math.max(0, this.bold - 1);
                this.block();
            }
            else if (name.equals("b") || name.equals("strong")) {
                this.flush();
                this.bold = Math.max(0, this.bold - 1);
            }
            else if (BLOCKS.contains(name)) {
                this.block();
            }
            else if (name.equals("form")) {
                this.endSelect();
                this.block();
                this.formId = -1;
            }
            else if (name.equals("select")) {
                this.endSelect();
            }
            else if (name.equals("option")) {
                this.endOption();
            }
        }

        /** Content read whole: the title, a text area's text, a button's label; scripts are dropped. */
        private void raw(String name, Map<String, String> a, String raw) throws IOException {
            if (name.equals("title")) {
                if (this.title.length() == 0) {
                    this.title = collapse(decode(raw)).trim();
                }
            }
            else if (name.equals("textarea")) {
                String text = decode(raw);
                text = text.startsWith("\r\n") ? text.substring(2) : text.startsWith("\n") ? text.substring(1) : text;
                this.field(18, a.get("name"), text, this.label(a), this.flags(a), number(a.get("rows")), null);
            }
            else if (name.equals("button")) {
                String type = a.get("type") == null ? "submit" : a.get("type").toLowerCase(Locale.ROOT);
                String label = collapse(decode(raw.replaceAll("<[^>]*>", " "))).trim();
                label = label.length() > 0 ? label : a.get("value") != null ? a.get("value") : "Submit";
                if (type.equals("submit") || type.equals("reset")) {
                    String value = a.get("value") != null ? a.get("value") : label;
                    this.field(type.equals("reset") ? 5 : 4, a.get("name"), value, label, this.flags(a), 0, null);
                }
            }
        }

        /** Text between tags: to the open option, the open link, or the page. */
        void text(String s) {
            if (this.option != null) {
                this.optionText.append(s);
            }
            else if (this.select != null) {
                return;
            }
            else if (this.linkHref != null) {
                this.linkText.append(s);
            }
            else {
                this.pending.append(s);
            }
        }

        /** Writes the pending text as text records, white space collapsed. */
        private void flush() throws IOException {
            String s = collapse(this.pending);
            this.pending.setLength(0);
            if (this.spaceBefore && s.startsWith(" ")) {
                s = s.substring(1);
            }
            if (s.length() == 0) {
                return;
            }
            for (int i = 0; i < s.length(); i += 4000) {
                this.record(0, 0, new Buf().str(s.substring(i, Math.min(s.length(), i + 4000))));
            }
            this.spaceBefore = s.endsWith(" ");
        }

        void br() throws IOException {
            if (this.linkHref != null || this.select != null) {
                this.text(" ");
                return;
            }
            this.flush();
            this.record(1, 0, new Buf());
        }

        /** A line break unless the line is still empty. */
        private void block() throws IOException {
            if (this.linkHref != null || this.select != null) {
                this.text(" ");
                return;
            }
            this.flush();
            if (!this.lineStart) {
                this.br();
            }
        }

        private void record(int type, int subtype, Buf payload) throws IOException {
            byte[] data = payload.bytes();
            this.out.writeByte(type);
            this.out.writeByte(subtype);
            this.out.writeInt(data.length);
            this.out.writeByte(this.bold > 0 ? 1 : 0);
            this.out.write(data);
            // Anchors, forms and hidden fields take no room on the line.
            if (type != 2 && type != 13 && !(type == 12 && subtype == 7)) {
                this.lineStart = type == 1 || type == 27;
                this.spaceBefore = this.lineStart;
            }
        }

        private void anchor(String name) throws IOException {
            this.flush();
            this.record(2, 0, new Buf().str(name));
        }

        void link(String target, String text) throws IOException {
            this.flush();
            Buf p = new Buf();
            p.writeByte(this.request.pageType == 1 ? 1 : 0);
            this.record(4, 0, p.str(target).str(text));
        }

        private void endLink() throws IOException {
            if (this.linkHref == null) {
                return;
            }
            String href = this.linkHref;
            String text = collapse(this.linkText).trim();
            this.linkHref = null;
            if (text.length() > 0 || !this.linkImage) {
                this.link(href, text.length() > 0 ? text : href);
            }
        }

        /** A link target made absolute, except in-page, ext:, tel: and wtai: targets. */
        private String target(String href) {
            href = href.trim();
            String lower = href.toLowerCase(Locale.ROOT);
            if (this.base == null || href.startsWith("#") || lower.startsWith("ext:") || lower.startsWith("tel:")
                    || lower.startsWith("wtai:")) {
                return href;
            }
            try {
                return new URL(new URL(this.base), href).toString();
            }
            catch (MalformedURLException e) {
                return href;
            }
        }

        private void img(Map<String, String> a) throws IOException {
            String src = a.get("src");
            if (src == null || src.trim().length() == 0) {
                return;
            }
            src = this.target(src);
            byte[] data = this.load(src);
            int w = number(a.get("width"));
            int h = number(a.get("height"));
            int[] size = data != null && (w == 0 || h == 0) ? imageSize(data) : null;
            if (size != null && size[0] > 0 && size[1] > 0) {
                // A missing side follows the given one in proportion.
                if (w == 0 && h == 0) {
                    w = size[0];
                    h = size[1];
                }
                else if (w == 0) {
                    w = size[0] * h / size[1];
                }
                else {
                    h = size[1] * w / size[0];
                }
            }
            String alt = a.get("alt") != null ? collapse(a.get("alt")).trim() : "";
            if (this.linkHref != null) {
                // Link text before the image becomes a link of its own.
                String text = collapse(this.linkText).trim();
                if (text.length() > 0) {
                    String href = this.linkHref;
                    this.linkHref = null;
                    this.link(href, text);
                    this.linkHref = href;
                }
                this.linkText = new StringBuilder();
                this.linkImage = true;
            }
            this.image(src, alt, w, h, data);
        }

        /** An image element, or a link with an image when a link is open. */
        void image(String src, String alt, int w, int h, byte[] data) throws IOException {
            this.flush();
            Buf p = new Buf();
            if (this.linkHref != null) {
                p.writeByte(this.request.pageType == 1 ? 1 : 0);
                p.str(this.linkHref);
            }
            p.str(src).str(alt);
            p.writeShort(Math.min(w, 32767));
            p.writeShort(Math.min(h, 32767));
            p.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                p.write(data);
            }
            this.record(this.linkHref != null ? 4 : 6, this.linkHref != null ? 6 : 0, p);
        }

        /** The bytes of an image to embed, or null (failed, too large, or out of budget). */
        private byte[] load(String src) {
            if (this.images.containsKey(src)) {
                return this.images.get(src);
            }
            byte[] data = null;
            int comma = src.indexOf(',');
            if (src.startsWith("data:") && comma > 0 && src.substring(0, comma).endsWith(";base64")) {
                try {
                    data = Base64.getMimeDecoder().decode(src.substring(comma + 1));
                }
                catch (IllegalArgumentException ignored) {
                    // Bad data: the placeholder shows instead.
                }
            }
            else if (this.jar != null && this.imageBudget > 0 && System.currentTimeMillis() < this.deadline) {
                this.imageBudget--;
                try {
                    data = Gateway.this.fetch(src, null, null, this.jar, MAX_EMBED, 5000).data;
                }
                catch (IOException ignored) {
                    // Not loaded: the placeholder shows instead.
                }
            }
            data = embeddable(data);
            this.images.put(src, data);
            return data;
        }

        private void input(Map<String, String> a) throws IOException {
            String type = a.get("type") == null ? "text" : a.get("type").toLowerCase(Locale.ROOT);
            int sub = type.equals("password") ? 1 : type.equals("checkbox") ? 2 : type.equals("radio") ? 3
                    : type.equals("submit") || type.equals("image") ? 4 : type.equals("reset") ? 5
                    : type.equals("hidden") ? 7 : type.equals("button") || type.equals("file") ? -1 : 0;
            if (sub < 0) {
                return;
            }
            String value = a.get("value");
            String label = this.label(a);
            if (sub == 4 || sub == 5) {
                // Buttons carry their label as value and label.
                value = value != null && !type.equals("image") ? value
                        : a.get("alt") != null ? a.get("alt") : sub == 4 ? "Submit" : "Reset";
                label = value;
            }
            else if (value == null) {
                value = sub == 2 || sub == 3 ? "on" : "";
            }
            this.field(sub, a.get("name"), value, label, this.flags(a), number(a.get("maxlength")), null);
        }

        private String label(Map<String, String> a) {
            String label = a.get("placeholder") != null ? a.get("placeholder") : a.get("title");
            return label == null ? "" : collapse(label).trim();
        }

        /** Field flags: 1 checked, 2 read-only (or disabled), 4 submit on change, 8 multiple. */
        private int flags(Map<String, String> a) {
            String change = a.get("onchange");
            return (a.containsKey("checked") ? 1 : 0)
                    | (a.containsKey("readonly") || a.containsKey("disabled") ? 2 : 0)
                    | (change != null && change.contains("submit") ? 4 : 0)
                    | (a.containsKey("multiple") ? 8 : 0);
        }

        private void field(int sub, String name, String value, String label, int flags, int size, List<String[]> options)
                throws IOException {
            this.flush();
            Buf p = new Buf();
            p.writeShort(this.formId);
            p.str(name).str(value).str(label);
            p.writeByte(flags);
            p.writeShort(Math.min(size, 32767));
            p.writeShort(options == null ? 0 : options.size());
            for (int i = 0; options != null && i < options.size(); i++) {
                String[] o = options.get(i);
                p.str(o[0]).str(o[1]);
                p.writeByte(o[2].equals("1") ? 1 : 0);
            }
            this.record(12, sub, p);
        }

        private void endOption() {
            if (this.option == null) {
                return;
            }
            String text = collapse(this.optionText).trim();
            this.options.add(new String[] { text, this.option[0] != null ? this.option[0] : text, this.option[1] });
            this.option = null;
        }

        /** Writes the open select with its options; its value is the first selected option's. */
        private void endSelect() throws IOException {
            if (this.select == null) {
                return;
            }
            this.endOption();
            Map<String, String> a = this.select;
            this.select = null;
            String value = null;
            for (String[] o : this.options) {
                if (value == null && o[2].equals("1")) {
                    value = o[1];
                }
            }
            if (value == null) {
                value = !a.containsKey("multiple") && this.options.size() > 0 ? this.options.get(0)[1] : "";
            }
            this.field(14, a.get("name"), value, this.label(a), this.flags(a) & ~1, 0, this.options);
        }
    }
}
