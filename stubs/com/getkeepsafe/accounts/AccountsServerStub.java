/*
 * Stand-in for the app's accounts server (https://accounts.example: the accounts API, the /userlog/
 * record sync and the payments check), written from the app's own API interfaces (AccountApi,
 * PaymentApi, SyncApiClient), RequestSigner and the records it syncs; it is not the real service.
 * It listens on 127.0.0.1 only and keeps its accounts in memory: sign-up makes an anonymous account,
 * a login code is issued for an email and printed, /userlog/ checks the request signature, keeps the
 * records it is sent and answers with the account's records (the account record with its tracking
 * id, no payment and no trial; the user settings with a VPN key). Payments are always unpaid (400):
 * only code among the tests may set {@link #paid}.
 */
package com.getkeepsafe.accounts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class AccountsServerStub {
    private static final long CODE_LIFETIME_MS = TimeUnit.MINUTES.toMillis(10);

    /** One account: its records (id to field key to value), kept across its sign-ins. */
    public static class Account {
        public final String trackingId = UUID.randomUUID().toString().replace("-", "");
        public final String vpnKey = UUID.randomUUID().toString();
        public final Map<String, Map<Long, Value>> records = new ConcurrentHashMap<>();
        String email = "";
        long version;
    }

    /** A sign-in of one installation: its token, application id and public key. */
    private static class Session {
        final Account account;
        final String applicationId;
        final PublicKey publicKey;

        Session(Account account, String applicationId, String pem) throws Exception {
            this.account = account;
            this.applicationId = applicationId;
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        }
    }

    /** A login code issued for an email to an installation (application id). */
    private static class PendingLogin {
        final String email, code, publicKey;
        final long issuedAt = System.currentTimeMillis();

        PendingLogin(String email, String code, String publicKey) {
            this.email = email;
            this.code = code;
            this.publicKey = publicKey;
        }
    }

    /** Set among the tests alone: the payments check answers paid (200) instead of unpaid (400). */
    public volatile boolean paid;
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The receipts the payments check was sent, in order. */
    public final List<String> receipts = new CopyOnWriteArrayList<>();
    private final Map<String, PendingLogin> pendingLogins = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final HttpServer server;

    public AccountsServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's -Daccounts.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last login code issued for this email, or null. */
    public String codeFor(String email) {
        for (PendingLogin login : pendingLogins.values()) {
            if (login.email.equals(email)) return login.code;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/v1/signup/") && method.equals("POST")) {
                Account account = new Account();
                accounts.add(account);
                sendJson(exchange, 200, signIn(account, query.get("app"), query.get("key")));
            } else if (path.equals("/v1/login/") && method.equals("POST")) {
                String code = String.format("%06d", random.nextInt(1000000));
                pendingLogins.put(query.get("app"), new PendingLogin(query.get("email"), code, query.get("key")));
                System.out.println("Accounts stand-in: login code for " + query.get("email") + ": " + code);
                send(exchange, 200, new byte[0], "text/plain");
            } else if (path.equals("/v1/login/") && method.equals("PUT")) {
                login(exchange, query);
            } else if (path.equals("/userlog/") && method.equals("POST")) {
                sync(exchange, body);
            } else if (path.equals("/v1/payments/") && method.equals("PUT")) {
                receipts.add(new String(body, StandardCharsets.UTF_8));
                send(exchange, paid ? 200 : 400, new byte[0], "text/plain");
            } else {
                // the websocket (/rtchannel/) and anything else stay unanswered
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private Map<String, Object> signIn(Account account, String applicationId, String pem) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account, applicationId, pem));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token", token);
        answer.put("tracking_id", account.trackingId);
        return answer;
    }

    /** 403 without a code request from this installation, 406 for an old code, 400 for a wrong one. */
    private void login(HttpExchange exchange, Map<String, String> query) throws Exception {
        PendingLogin login = pendingLogins.get(query.get("app"));
        int status = login == null ? 403
                : System.currentTimeMillis() - login.issuedAt > CODE_LIFETIME_MS ? 406
                : !login.code.equals(query.get("code")) ? 400 : 200;
        if (status != 200) {
            send(exchange, status, new byte[0], "text/plain");
            return;
        }
        pendingLogins.remove(query.get("app"));
        Account account = accountWithEmail(login.email);
        if (account == null) {
            account = new Account();
            account.email = login.email;
            accounts.add(account);
        }
        Map<String, Object> answer = signIn(account, query.get("app"), login.publicKey);
        answer.put("acc_status", 0);
        sendJson(exchange, 200, answer);
    }

    /** The account signed in with this email, or whose synced email records (type 5, field 10) hold it. */
    private Account accountWithEmail(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email)) return account;
            for (Map<Long, Value> record : account.records.values()) {
                Value type = record.get(4L), address = record.get(10L);
                if (type != null && type.asIntegerValue().getInt() == 5 && address != null
                        && address.asRawValue().getString().equalsIgnoreCase(email)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** Checks the signature that RequestSigner makes: method, Date, application id, token, path. */
    private Account signedBy(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.indexOf(':');
        Session session = colon < 0 ? null : sessions.get(authorization.substring(0, colon));
        if (session == null) return null;
        String signed = exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("Date") + "\n"
                + session.applicationId + "\n" + authorization.substring(0, colon) + "\n"
                + exchange.getRequestURI().getRawPath();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(session.publicKey);
        signature.update(signed.getBytes(StandardCharsets.ISO_8859_1));
        return signature.verify(Base64.getDecoder().decode(authorization.substring(colon + 1))) ? session.account : null;
    }

    /** Stores the records sent and answers with all of the account's records (451: sign in again). */
    private void sync(HttpExchange exchange, byte[] body) throws Exception {
        Account account = signedBy(exchange);
        if (account == null) {
            send(exchange, 451, new byte[0], "text/plain");
            return;
        }
        Map<String, Value> clientVersions = new HashMap<>();
        synchronized (account) {
            for (Map.Entry<Value, Value> sent : new MessagePack().read(body).asMapValue().entrySet()) {
                Map<Long, Value> values = new HashMap<>();
                for (Map.Entry<Value, Value> field : sent.getValue().asMapValue().entrySet()) {
                    values.put(field.getKey().asIntegerValue().getLong(), field.getValue());
                }
                String id = sent.getKey().asRawValue().getString();
                clientVersions.put(id, values.get(0L));
                store(account, id, values);
            }
            Map<Long, Value> settings = new HashMap<>();
            settings.put(4L, ValueFactory.createIntegerValue(20));
            settings.put(50L, ValueFactory.createMapValue(new Value[]{
                    ValueFactory.createIntegerValue(1), ValueFactory.createRawValue(account.vpnKey)}));
            store(account, "002", settings);
            Map<Long, Value> state = new HashMap<>();
            state.put(4L, ValueFactory.createIntegerValue(1));
            state.put(9L, ValueFactory.createRawValue(account.trackingId));
            state.put(11L, ValueFactory.createIntegerValue(0));
            state.put(22L, ValueFactory.createIntegerValue(0));
            store(account, "001", state);

            List<Map<Long, Value>> answer = new ArrayList<>();
            for (Map.Entry<String, Map<Long, Value>> record : account.records.entrySet()) {
                Map<Long, Value> values = new HashMap<>(record.getValue());
                Value clientVersion = clientVersions.get(record.getKey());
                if (clientVersion != null) values.put(0L, clientVersion);
                answer.add(values);
            }
            exchange.getResponseHeaders().set("X-Manifest-Version", String.valueOf(account.version));
            send(exchange, 200, new MessagePack().write(answer), "application/x-msgpack");
        }
    }

    /** Merges the values into the record; a change gives it the account's next version. */
    private static void store(Account account, String id, Map<Long, Value> values) {
        Map<Long, Value> record = account.records.computeIfAbsent(id, key -> new HashMap<>());
        boolean changed = !record.containsKey(1L);
        record.put(1L, ValueFactory.createRawValue(id));
        for (Map.Entry<Long, Value> field : values.entrySet()) {
            long key = field.getKey();
            if (key != 0L && key != 2L && !field.getValue().equals(record.put(key, field.getValue()))) {
                changed = true;
            }
        }
        if (changed) record.put(2L, ValueFactory.createIntegerValue(++account.version));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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
