/*
 * Stand-in for the search-suggestion server that SuggestionClient asks (GET
 * complete/search?q=...&client=firefox), which can't be reached here. It listens on 127.0.0.1 only
 * and answers in the format the client reads, ["cat",["cats","cat videos"]]: the words and
 * addresses of its short list that begin with the query, whatever the case.
 */
package suggest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SuggestServerStub {
    private static final String[] TERMS = {
            "cats", "cat videos", "cat food", "catalog", "dogs", "dog training", "news", "weather",
            "private browsing tips", "privacy", "example.com", "example.org/news", "www.example.net"
    };

    private final HttpServer server;

    public SuggestServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/complete/search", this::handle);
        server.start();
    }

    /** The base URL for SuggestionClient's setting, suggest.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        JSONArray suggestions = new JSONArray();
        String prefix = query.trim().toLowerCase(Locale.ROOT);
        for (String term : TERMS) {
            if (!prefix.isEmpty() && term.startsWith(prefix)) {
                suggestions.put(term);
            }
        }
        byte[] body = new JSONArray().put(query).put(suggestions).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
