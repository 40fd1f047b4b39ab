/*
 * Stand-in for the bug-report library's backend service (the host behind the `endpoint` option,
 * https://api.sdk-backend.example by default). Written from the library's own request and response
 * classes (serverapi/data) and the paths in serverapi/JalvibexService; it is not the vendor's API.
 * It listens on 127.0.0.1 only, creates sessions for the app tokens it was given (any other token
 * gets error 14019), creates issues for known access tokens (else 14002), takes bundle uploads,
 * keeps the feedback conversation (the app's messages and the developer's replies, given through
 * reply()) and answers the feedback paths from it, and keeps everything it was sent in memory.
 */
package com.jalvibex.backend;

import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.util.TimeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JalvibexBackendStub {
    public static final int INVALID_APP_TOKEN = 14019;
    public static final int SESSION_INVALID = 14002;
    private static final String BUNDLE_PATH = "v1/bundle/";

    private final Set<String> appTokens;
    private final HttpServer server;
    /** Session requests as sent (JSON), in order. */
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Created issues: issue id to the create-issue request (JSON). */
    public final Map<String, JSONObject> issues = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Uploaded bundles: issue id to the bundle.zip bytes. */
    public final Map<String, byte[]> bundles = new ConcurrentHashMap<>();
    /** The feedback conversation, oldest first: messages as the feedback paths answer them (JSON). */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private long lastReceived;

    public JalvibexBackendStub(String... validAppTokens) throws IOException {
        appTokens = new HashSet<>(Arrays.asList(validAppTokens));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the library's `endpoint` option. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The files of an uploaded bundle: name to text. */
    public Map<String, String> bundleFiles(String issueId) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        byte[] zip = bundles.get(issueId);
        if (zip == null) {
            return files;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        JSONObject response;
        try {
            if (path.equals(JalvibexService.SESSION_PATH)) {
                response = createSession(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals(JalvibexService.ISSUE_PATH)) {
                response = createIssue(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (Arrays.asList(JalvibexService.MESSAGES_PATH, JalvibexService.NEW_MESSAGES_PATH,
                    JalvibexService.ADD_MESSAGE_PATH, JalvibexService.MARK_READ_PATH).contains(path)) {
                response = feedback(path, query(exchange.getRequestURI().getRawQuery()), body);
            } else if (path.startsWith(BUNDLE_PATH) && "PUT".equals(exchange.getRequestMethod())
                    && issues.containsKey(path.substring(BUNDLE_PATH.length()))) {
                bundles.put(path.substring(BUNDLE_PATH.length()), body);
                response = new JSONObject().put("ok", true);
            } else {
                send(exchange, 404, "{\"ok\":false}");
                return;
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"ok\":false}");
            return;
        }
        send(exchange, 200, response.toString());
    }

    private JSONObject createSession(JSONObject request) throws Exception {
        sessions.add(request);
        String appToken = request.optString("app_token");
        if (!appTokens.contains(appToken)) {
            return error(INVALID_APP_TOKEN, "Invalid app token");
        }
        String access = "access-" + sessions.size();
        accessTokens.put(access, appToken);
        JSONObject result = new JSONObject().put("access_token", access).put("anonymous", false)
                .put("config", new JSONObject().put("allow_anonymous", true));
        return new JSONObject().put("ok", true).put("result", result);
    }

    private JSONObject createIssue(JSONObject request) throws Exception {
        String appToken = accessTokens.get(request.optString("access_token"));
        if (appToken == null || !appToken.equals(request.optString("app_token"))) {
            return error(SESSION_INVALID, "Session is not valid");
        }
        String id = "issue-" + (issues.size() + 1);
        issues.put(id, request);
        JSONObject result = new JSONObject().put("issue_id", id).put("recording_id", "recording-" + id)
                .put("endpoint", endpoint() + BUNDLE_PATH + id);
        return new JSONObject().put("ok", true).put("result", result);
    }

    /** A developer's reply in the feedback conversation. */
    public JSONObject reply(String text) throws Exception {
        return addMessage(text, "developer");
    }

    private synchronized JSONObject addMessage(String text, String type) throws Exception {
        lastReceived = Math.max(System.currentTimeMillis(), lastReceived + 1);
        JSONObject message = new JSONObject().put("_id", "message-" + (messages.size() + 1)).put("text", text)
                .put("type", type).put("status", "unread").put("received_on", TimeUtils.formatTime(lastReceived));
        messages.add(message);
        return message;
    }

    /**
     * A sent message joins the conversation; a page holds up to count messages received after
     * (new messages) or before (older ones) the time "after"; read marks are kept.
     */
    private JSONObject feedback(String path, Map<String, String> query, byte[] body) throws Exception {
        String appToken = accessTokens.get(query.get("access_token"));
        if (appToken == null || !appToken.equals(query.get("app_token"))) {
            return error(SESSION_INVALID, "Session is not valid");
        }
        JSONObject response = new JSONObject().put("ok", true);
        if (path.equals(JalvibexService.ADD_MESSAGE_PATH)) {
            String text = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("message").getString("text");
            return response.put("result", addMessage(text, "user"));
        }
        String readIds = path.equals(JalvibexService.MARK_READ_PATH)
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("ids").toString() : "";
        boolean newer = path.equals(JalvibexService.NEW_MESSAGES_PATH);
        long after = TimeUtils.parseTime(query.get("after"));
        List<JSONObject> page = new ArrayList<>();
        synchronized (messages) {
            for (JSONObject message : messages) {
                long received = TimeUtils.parseTime(message.getString("received_on"));
                if (readIds.contains(JSONObject.quote(message.getString("_id")))) {
                    message.put("status", "read");
                }
                if (newer ? received > after : received < after) {
                    page.add(message);
                }
            }
        }
        int count = Integer.parseInt(query.containsKey("count") ? query.get("count") : "0");
        page = newer ? page.subList(0, Math.min(count, page.size())) : page.subList(Math.max(0, page.size() - count), page.size());
        return path.equals(JalvibexService.MARK_READ_PATH) ? response
                : response.put("result", new JSONObject().put("messages", new JSONArray(page)));
    }

    private static Map<String, String> query(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
