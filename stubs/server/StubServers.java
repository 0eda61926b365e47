/*
 * Stand-in for the app's two servers, run on loopback (JDK classes only):
 *
 * www.quakefeed.example, http (port 80, -Dstub.httpPort):
 *   /app/dati/terremoto/<folder><fileName>_<days>_<minMag>.xml    catalogue, page 0
 *   /app/dati/terremoto/<folder><fileName>_<days>_<minMag>p<n>.xml page n (404 past the last one)
 *       events of source <fileName> from the last <days> days with magnitude >= <minMag>
 *       (a number with a dot, e.g. 2.5), newest first, -Dstub.pageSize per page (5);
 *       <folder> is any path ending in "/" (or empty).
 *   /app/dati/terremoto/<folder>stats_<fileName>.json  statistics of source <fileName>:
 *       last 24 hours, 7 days, 30 days.
 *   /feed/notizie.xml   the news RSS feed.
 *   any path ending .jpg, .jpeg or .png: a small generated image.
 *   /evento/<id>, /segnala/<id>   an HTML page of that event (the report page says so); 404 for an
 *       id not in the data file.
 * www.push-server.example, https (port 443, -Dstub.httpsPort, key from -Dstub.keystore,
 * default target/stub.jks, password changeit):
 *   /tomcat/jsp/attiva.jsp     POST token, mag, sor, ver, and, device, nome[, agg]
 *   /tomcat/jsp/disattiva.jsp  POST device
 *   both reply <risposta errore="0"/>, or errore="1" on bad input.
 *
 * Data file (UTF-8, one item per line, fields separated by "|", "#" starts a comment line):
 *   E|id|time|lat|lon|depth km|magnitude|mag type|place|place in miles|region|cc|cc sea|zone|mode|sources
 *   N|time|title|link|image url|author|category|description|content (HTML)
 * time is UTC "2024-05-01T10:00:00", or relative to the server start: "-2h", "-3d4h30m", "0".
 * sources is a comma list of source names (the <fileName> of the URLs above).
 *
 * Run: java server.StubServers <data file>   (or StubServers.start(file) ... stop() from a test)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads the data file into event and news lists sorted newest first, and only then starts two
 * loopback servers whose requests all pass through handle. The plain server builds catalogue
 * pages, statistics, the RSS feed, event pages and images from those lists on every request. The
 * TLS server keeps device registrations in a concurrent map that devices() exposes. Only load
 * writes the lists, so they never change while requests are served; stop shuts both servers.
 */
public class StubServers {
    private static final String PREFIX = "/app/dati/terremoto/";
    /**
     * Group 1 is the source, 2 the days, 3 the minimum magnitude and 4 the optional page, and the
     * leading optional group swallows any folder; e.g. "a/quake_x_7_2.5p3.xml" gives source
     * "quake_x", 7 days, magnitude 2.5 and page 3.
     */
    private static final Pattern CATALOGUE = Pattern.compile("(?:.*/)?(.+)_(\\d+)_(\\d+(?:\\.\\d+)?)(?:p(\\d+))?\\.xml");
    private static final Pattern STATS = Pattern.compile("(?:.*/)?stats_(.+)\\.json");
    private static final Pattern PAGE = Pattern.compile("/(evento|segnala)/(.+)");
    private static final Pattern OFFSET = Pattern.compile("(\\d+)([dhms])");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
    private static final long HOUR = 3600000L;

    private final List<Event> events = new ArrayList<>();
    private final List<String[]> news = new ArrayList<>();
    /**
     * A concurrent map, because the push handler fills it while devices() callers read it from
     * other threads.
     */
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final int pageSize = Integer.getInteger("stub.pageSize", 5);
    private HttpServer feedServer;
    private HttpsServer pushServer;

    /**
     * One E line, with its time in epoch millis and its magnitude parsed once at load, so
     * filtering and sorting never parse f again.
     */
    static class Event {
        String[] f;   // the fields of the data line, "E" at 0
        long time;
        double mag;
        List<String> sources;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Stub servers running, Ctrl-C stops them");
    }

    public static StubServers start(File data) throws Exception {
        StubServers s = new StubServers();
        s.load(data);
        // A backlog of 0 makes the JDK use its default queue length.
        s.feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.httpPort", 80)), 0);
        s.feedServer.createContext("/", ex -> s.handle(ex, true));
        s.feedServer.start();

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the JDK defaults; the context only
        // supplies the server's key.
        ssl.init(kmf.getKeyManagers(), null, null);
        s.pushServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.httpsPort", 443)), 0);
        s.pushServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.pushServer.createContext("/", ex -> s.handle(ex, false));
        s.pushServer.start();
        return s;
    }

    public void stop() {
        // A delay of 0 closes each server without waiting for exchanges in progress.
        feedServer.stop(0);
        pushServer.stop(0);
    }

    /** Registered devices by device id: the parameters of their last attiva.jsp call. */
    public Map<String, Map<String, String>> devices() {
        // The live map, not a copy, so a caller also sees registrations made later.
        return devices;
    }

    private void load(File data) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            // Limit -1 keeps trailing empty fields, so an N line with an empty content field still
            // has index 8 for rss to read.
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].trim();
            // E lines carry the time after the id, at field 2; N lines carry it at field 1.
            int t = f[0].equals("E") ? 2 : 1;
            long time = parseTime(f[t], now);
            // Relative times such as "-2h" are rewritten as absolute UTC text here, so every
            // output shows a fixed date and news can be ordered by this text.
            f[t] = ISO.format(Instant.ofEpochMilli(time));
            if (f[0].equals("E")) {
                Event e = new Event();
                e.f = f;
                e.time = time;
                e.mag = Double.parseDouble(f[6]);
                // Names are split on bare commas and not trimmed, so "a, b" yields " b", which
                // matches no source in a URL.
                e.sources = Arrays.asList(f[15].split(","));
                events.add(e);
            } else if (f[0].equals("N")) {
                news.add(f);
            }
        }
        // List.sort is stable, so when stats later sorts by magnitude, equal magnitudes stay
        // newest first.
        events.sort(Comparator.comparingLong((Event e) -> e.time).reversed());
        // n[1] is the fixed-width ISO text written above, so comparing the strings orders the news
        // by time, newest first.
        news.sort(Comparator.comparing((String[] n) -> n[1]).reversed());
    }

    /**
     * Text not starting with "-" and not "0" is a UTC LocalDateTime. Otherwise each number-unit
     * pair is subtracted from now: "-3d4h30m" gives now minus 259200000 + 14400000 + 1800000 =
     * 275400000 ms, and text with no pair, such as "0", gives now.
     */
    private static long parseTime(String s, long now) {
        if (!s.startsWith("-") && !s.equals("0"))
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        long t = now;
        Matcher m = OFFSET.matcher(s);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            t -= n * (m.group(2).equals("d") ? 24 * HOUR : m.group(2).equals("h") ? HOUR : m.group(2).equals("m") ? 60000L : 1000L);
        }
        return t;
    }

    /**
     * Any exception from either handler is printed and answered with an empty 500. If headers were
     * already sent, that second sendResponseHeaders throws IOException out of here.
     */
    private void handle(HttpExchange ex, boolean feed) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (feed)
                handleFeed(ex, path);
            else
                handlePush(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void handleFeed(HttpExchange ex, String path) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        Matcher m;
        // Tested on the lower-cased path before every other route, so even /evento/a.PNG is
        // answered with an image.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            reply(ex, 200, lower.endsWith(".png") ? "image/png" : "image/jpeg", image(path, lower.endsWith(".png") ? "png" : "jpg"));
        } else if (path.equals("/feed/notizie.xml")) {
            reply(ex, 200, "application/rss+xml; charset=UTF-8", rss().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(PREFIX) && (m = STATS.matcher(path.substring(PREFIX.length()))).matches()) {
            reply(ex, 200, "application/json; charset=UTF-8", stats(m.group(1)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(PREFIX) && (m = CATALOGUE.matcher(path.substring(PREFIX.length()))).matches()) {
            // Bounds are inclusive: e.g. "_7_2.5" keeps events of this source no older than
            // 604800000 ms with magnitude 2.5 or more, still newest first.
            long from = System.currentTimeMillis() - Long.parseLong(m.group(2)) * 24 * HOUR;
            double minMag = Double.parseDouble(m.group(3));
            int page = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            List<Event> found = new ArrayList<>();
            for (Event e : events) {
                if (e.sources.contains(m.group(1)) && e.time >= from && e.mag >= minMag)
                    found.add(e);
            }
            // Page 0 always exists; a later page only while events are left.
            if (page > 0 && page * pageSize >= found.size()) {
                // With 5 per page and 12 events, page 3 gives 404 because 15 >= 12; with exactly
                // 10 events, page 2 is already 404. Page 0 with no events gives an empty <eventi>.
                reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eventi>\n");
            // With 12 events and 5 per page, page 1 is subList(5, 10) and page 2 is subList(10,
            // 12).
            for (Event e : found.subList(page * pageSize, Math.min(found.size(), (page + 1) * pageSize))) {
                String[] f = e.f;
                xml.append("<e>");
                // names[i] takes data field i+1, so the "E" at 0 and the sources at 15 are left
                // out, and the region at 10 goes out as luogo_it.
                String[] names = {"id", "ora", "lat", "lon", "pro", "mag", "tipo", "luogo", "luogo_mi", "luogo_it", "cc", "cc_mare", "zona", "modo"};
                for (int i = 0; i < names.length; i++)
                    xml.append('<').append(names[i]).append('>').append(escapeXml(f[i + 1])).append("</").append(names[i]).append('>');
                xml.append("</e>\n");
            }
            xml.append("</eventi>\n");
            reply(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = PAGE.matcher(path)).matches()) {
            // getPath is already percent-decoded, and the first event whose id equals the rest of
            // the path, slashes included, is shown.
            for (Event e : events) {
                String[] f = e.f;
                if (!f[1].equals(m.group(2)))
                    continue;
                // f[2] is the ISO text load wrote, so it is the only field inserted without
                // escaping.
                String html = "<html><body><h1>" + (m.group(1).equals("segnala") ? "Segnalazione dell'evento " : "Evento ")
                        + escapeXml(f[1]) + "</h1><p>Magnitudo " + escapeXml(f[6] + " " + f[7]) + "</p><p>" + escapeXml(f[8] + ", " + f[10])
                        + "</p><p>" + f[2] + " UTC</p><p>Profondità " + escapeXml(f[5]) + " km</p></body></html>";
                reply(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 404, "text/plain", new byte[0]);
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * For each span, the source's events inside [now - span, now] are counted per whole magnitude,
     * in ascending TreeMap order. The strongest event then leads with its region, followed by up
     * to five more by falling magnitude. E.g. magnitudes 2.4, 2.9 and 3.1 give numero
     * [{"mag":"2","n":2},{"mag":"3","n":1}] and lead with the 3.1 event; events timed after now
     * are never counted.
     */
    private String stats(String source) {
        long now = System.currentTimeMillis();
        String[] keys = {"24h", "7gg", "30gg"};
        long[] spans = {24 * HOUR, 7 * 24 * HOUR, 30 * 24 * HOUR};
        StringBuilder json = new StringBuilder("{");
        for (int p = 0; p < keys.length; p++) {
            List<Event> found = new ArrayList<>();
            for (Event e : events) {
                if (e.sources.contains(source) && e.time >= now - spans[p] && e.time <= now)
                    found.add(e);
            }
            // A period without events is left out: the app hides its card.
            if (found.isEmpty())
                continue;
            Map<Integer, Integer> counts = new TreeMap<>();
            for (Event e : found)
                counts.merge((int) Math.floor(e.mag), 1, Integer::sum);
            found.sort(Comparator.comparingDouble((Event e) -> e.mag).reversed());

            // A length above 1 means a period already follows the opening brace, so commas go only
            // between periods, and no period at all gives {}.
            if (json.length() > 1)
                json.append(',');
            json.append('"').append(keys[p]).append("\":{\"numero\":[");
            String sep = "";
            for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
                json.append(sep).append("{\"mag\":\"").append(c.getKey()).append("\",\"n\":").append(c.getValue()).append('}');
                sep = ",";
            }
            // The leading event's members are spliced straight into the period object, beside
            // numero and luogo_it, not nested.
            json.append("],").append(eventJson(found.get(0))).append(",\"luogo_it\":").append(quote(found.get(0).f[10]));
            json.append(",\"altro\":[");
            sep = "";
            // Ranks 2 to 6 of the magnitude order; this is empty when only one event was found.
            for (Event e : found.subList(1, Math.min(found.size(), 6))) {
                json.append(sep).append('{').append(eventJson(e)).append('}');
                sep = ",";
            }
            json.append("]}");
        }
        return json.append("}").toString();
    }

    /**
     * Returns members without braces so callers can either splice them in or wrap them; every
     * value, numbers included, is written as a JSON string.
     */
    private static String eventJson(Event e) {
        String[] f = e.f;
        return "\"mag\":{\"val\":" + quote(f[6]) + ",\"tipo\":" + quote(f[7]) + "},\"prof\":" + quote(f[5])
                + ",\"data\":" + quote(f[2]) + ",\"luogo\":" + quote(f[8]) + ",\"luogo_mi\":" + quote(f[9])
                + ",\"lat\":" + quote(f[3]) + ",\"lon\":" + quote(f[4]);
    }

    /**
     * Every field is XML-escaped except the content, which is copied into CDATA as it is. pubDate
     * reparses the ISO text from load and prints it with English day and month names.
     */
    private String rss() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<channel><title>Notizie</title><link>http://www.quakefeed.example/</link><description>Notizie sui terremoti</description>\n");
        for (String[] n : news) {
            xml.append("<item><title>").append(escapeXml(n[2])).append("</title><link>").append(escapeXml(n[3]))
                    .append("</link><guid>").append(escapeXml(n[3])).append("</guid><pubDate>")
                    .append(RFC822.format(LocalDateTime.parse(n[1]).toInstant(ZoneOffset.UTC)))
                    .append("</pubDate><dc:creator>").append(escapeXml(n[5])).append("</dc:creator><category>")
                    .append(escapeXml(n[6])).append("</category><description>").append(escapeXml(n[7]))
                    .append("</description><content:encoded><![CDATA[").append(n[8]).append("]]></content:encoded>");
            // An empty image field writes no enclosure; a url ending ".png" is typed image/png,
            // any other image/jpeg, with length 0.
            if (!n[4].isEmpty())
                xml.append("<enclosure url=\"").append(escapeXml(n[4])).append("\" type=\"image/").append(n[4].endsWith(".png") ? "png" : "jpeg").append("\" length=\"0\"/>");
            xml.append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * The low 24 bits of the path's hash pick the colour, so one path gives the same 320x200
     * picture each time: a gradient to that colour darkened twice, with a white disc centred at
     * (160,100).
     */
    private static byte[] image(String path, String format) throws IOException {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color color = new Color(path.hashCode() & 0xffffff);
        g.setPaint(new GradientPaint(0, 0, color, 320, 200, color.darker().darker()));
        g.fillRect(0, 0, 320, 200);
        g.setColor(Color.WHITE);
        g.fillOval(130, 70, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private void handlePush(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pairs without "=" or with an empty name are skipped, only values are URL-decoded, and a
        // repeated name keeps its last value.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String device = params.get("device");
        String error = "0";
        if (path.equals("/tomcat/jsp/attiva.jsp")) {
            String token = params.get("token");
            // Needs a token that is neither empty nor the text "null", a device, a sor, and a mag
            // made of digits only; e.g. mag=2.5 gives errore 1 and nothing is stored.
            if (token == null || token.isEmpty() || token.equals("null") || device == null || device.isEmpty()
                    || params.get("sor") == null || params.get("mag") == null || !params.get("mag").matches("\\d+")) {
                error = "1";
            } else {
                // The whole parameter map replaces any earlier registration of that device id.
                devices.put(device, params);
            }
            System.out.println("push attiva errore=" + error + " " + params);
        } else if (path.equals("/tomcat/jsp/disattiva.jsp")) {
            if (device == null || device.isEmpty()) {
                error = "1";
            } else {
                // Removing a device that was never registered still answers errore 0.
                devices.remove(device);
            }
            System.out.println("push disattiva errore=" + error + " " + params);
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        reply(ex, 200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta errore=\"" + error + "\"/>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body; closing the stream completes the
        // exchange.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escapeXml(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, so an input \" becomes \\\" and not a
        // bare escaped quote.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
