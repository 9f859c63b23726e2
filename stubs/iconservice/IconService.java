/*
 * Stand-in for the public icon service (icons.better-idea.org) that OkClient asks for a page's
 * icons, which cannot be reached from here. A local HTTP server on 127.0.0.1 answering
 * GET /allicons.json?pretty=true&url=<page>: it fetches the page and lists the icons it declares
 * (<link rel="icon">, rel="apple-touch-icon"), else the site's /favicon.ico, as
 * {"icons":[{"url": ...}, ...]}, the part of the service's reply the app reads.
 * Run: java -cp target/classes iconservice.IconService [port]
 */
package iconservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IconService {
    private static final Pattern LINK = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern REL = attribute("rel");
    private static final Pattern HREF = attribute("href");
    private static final Pattern ICON_REL = Pattern.compile("(.*\\s)?(icon|apple-touch-icon(-precomposed)?)(\\s.*)?");

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new IconService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Icon service stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Serves on 127.0.0.1 (port 0 takes a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/allicons.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange) throws IOException {
        String page = "";
        boolean pretty = false;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("url=")) page = URLDecoder.decode(pair.substring(4), "UTF-8");
            if (pair.equals("pretty=true")) pretty = true;
        }
        String gap = pretty ? "\n  " : "";
        int status = 200;
        StringBuilder json = new StringBuilder("{\"icons\":[");
        try {
            List<String> icons = icons(new URL(page.contains("://") ? page : "http://" + page));
            for (int i = 0; i < icons.size(); i++) {
                json.append(i > 0 ? "," : "").append(gap).append("{\"url\":\"").append(escape(icons.get(i))).append("\"}");
            }
            json.append(pretty ? "\n]}\n" : "]}");
        } catch (IOException e) {
            status = 502;
            json = new StringBuilder("{\"error\":\"" + escape(page + ": " + e) + "\"}");
        }
        byte[] body = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The icons the page declares, in its order and resolved against its address; else /favicon.ico. */
    private static List<String> icons(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            html = scanner.hasNext() ? scanner.next() : "";
        }
        // the address after any redirect
        URL base = connection.getURL();
        List<String> icons = new ArrayList<>();
        Matcher link = LINK.matcher(html);
        while (link.find()) {
            String rel = value(REL, link.group());
            String href = value(HREF, link.group());
            if (rel != null && href != null && ICON_REL.matcher(rel.toLowerCase().trim()).matches()) {
                icons.add(new URL(base, href.replace("&amp;", "&")).toString());
            }
        }
        if (icons.isEmpty()) {
            icons.add(new URL(base, "/favicon.ico").toString());
        }
        return icons;
    }

    private static Pattern attribute(String name) {
        return Pattern.compile("\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);
    }

    private static String value(Pattern attribute, String tag) {
        Matcher m = attribute.matcher(tag);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
