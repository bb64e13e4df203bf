/*
 * Stands in for the vendor's expense API server (the /v2 and /v3 endpoints the app's Retrofit
 * interfaces AuthApi, ExpenseApi and ExpenseApiV3 call), in memory, on this machine's loopback.
 * Plus a few /admin calls of its own that play the receipt-analysing service and maintenance.
 *
 * A person's run: java -cp ... com.sytanix.stubserver.StubServer [port [users file [data file]]]
 * (see stubs/server/README.md). A test: StubServer.start(0) ... baseUrl() ... stop().
 */
package com.sytanix.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an in-memory HTTP JSON service on the loopback address: start builds the store and begins
 * listening, and stop closes the listener and its four-thread pool. Every request passes through
 * serve, which holds the store's lock while routing, so requests are handled one at a time. Paths
 * under /admin/ go to admin even in maintenance; all other paths get 503 while maintenance is on,
 * otherwise they go to api. Both routers match the path and method, read tokens from "OAuth "
 * headers and JSON or multipart bodies, and call the store. A StubStore.Refusal becomes its own
 * status with an error_code/error_message body, malformed JSON becomes 400, and other runtime
 * errors become 500.
 */
public final class StubServer {

    public static final String DEFAULT_USERS = "stubs/server/users.txt";
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    private static final Pattern EXPENSE = Pattern.compile("/v2/expenses/(\\d+)(/image|/export)?");
    private static final Pattern ITEM = Pattern.compile("/v2/expense_items/(\\d+)");
    private static final Pattern ADMIN_EXPENSE = Pattern.compile("/admin/expenses/(\\d+)(/analysis)?");
    private static final Pattern ADMIN_ACCOUNT = Pattern.compile("/admin/accounts/([^/]+)");
    private static final Pattern ADMIN_TOKEN = Pattern.compile("/admin/tokens/([^/]+)");
    private static final Pattern CREDENTIALS_FLAG = Pattern.compile("is_[a-z]+_credentials");

    private final ObjectMapper mapper = new ObjectMapper();
    private final StubStore store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private volatile boolean maintenance;
    private volatile boolean verbose;

    private StubServer(int port, StubStore store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default users and data files. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_USERS), new File(DEFAULT_DATA));
    }

    public static StubServer start(int port, File users, File data) throws IOException {
        return new StubServer(port, new StubStore(users, data));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : DEFAULT_USERS), new File(args.length > 2 ? args[2] : DEFAULT_DATA));
        server.verbose = true;
        System.out.println("Expense API stand-in listening on " + server.baseUrl());
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash, as the app's server entry wants it). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- admin calls for tests

    /** While on, every API call is answered 503. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public void addUser(String name, String password) {
        store.addUser(name, password, name);
    }

    /** Plays the analysing service: sets the receipt's recognised fields, parsed or failed (UNREADABLE). */
    public StubStore.Expense analyse(long id, String vendor, Double amount, String currency, String date,
                                     String type, boolean parsed) {
        return store.analyse(id, vendor, amount, currency, date, type, parsed);
    }

    /** A failed analysis with a given state (e.g. 3 unreadable, 8 not a receipt) and optional error. */
    public StubStore.Expense fail(long id, int status, Integer errorCode, String errorMessage) {
        return store.fail(id, status, errorCode, errorMessage);
    }

    /** The expense as the server holds it, or null. */
    public StubStore.Expense expense(long id) {
        return store.expense(id);
    }

    public List<StubStore.Expense> expenses(String user) {
        return store.expenses(user, false, false, false, 0);
    }

    /** The user's account settings: autoCTE, amexPushSetting, receiptStatusPushSetting, pushNotificationMode... */
    public ObjectNode account(String user) {
        return store.account(user);
    }

    public List<ObjectNode> pushTokens(String user) {
        return store.pushTokens(user);
    }

    public boolean isTokenValid(String token) {
        return store.isTokenValid(token);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (store) { // one request at a time: answers are built from a consistent state
                if (path.startsWith("/admin/")) {
                    answer = admin(ex.getRequestMethod(), path, query, ex);
                } else if (maintenance) {
                    throw new StubStore.Refusal(503, 1001, "Service Unavailable");
                } else {
                    answer = api(ex.getRequestMethod(), path, query, ex);
                }
            }
        } catch (StubStore.Refusal r) {
            status = r.status;
            answer = error(r.code, r.getMessage());
        } catch (com.fasterxml.jackson.core.JsonProcessingException x) {
            status = 400;
            answer = error(4, "Malformed JSON: " + x.getOriginalMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(1002, "Internal Server Error: " + e);
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private JsonNode api(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        Matcher m;
        if (path.equals("/v2/access_token") && method.equals("GET")) {
            return accessToken(q, ex.getRequestHeaders().getFirst("X-Authorization"));
        }
        if (path.equals("/v3/access_token") && method.equals("DELETE")) {
            store.invalidate(token(ex, "Authorization"));
            return ok();
        }
        if (path.equals("/v3/ocr_expenses") && method.equals("POST")) {
            return ocrUpload(store.userOf(token(ex, "Authorization")), ex);
        }
        String token = token(ex, "X-Authorization");
        String user = store.userOf(token);
        if (path.equals("/v2/expenses")) {
            if (method.equals("GET")) {
                return expensesResponse(store.expenses(user, flag(q, "only_active"), flag(q, "only_historical"),
                        flag(q, "only_ocr"), number(q, "limit")), flag(q, "should_include_expense_items"), null);
            }
            if (method.equals("POST")) return create(user, body(ex));
        } else if ((m = EXPENSE.matcher(path)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (m.group(2) == null) {
                if (method.equals("GET")) {
                    StubStore.Expense e = store.owned(user, id);
                    boolean shown = StubStore.matches(e, flag(q, "only_active"), flag(q, "only_historical"), flag(q, "only_ocr"));
                    return expensesResponse(shown ? Collections.singletonList(e)
                            : Collections.<StubStore.Expense>emptyList(), flag(q, "should_include_expense_items"), null);
                }
                if (method.equals("PUT")) {
                    StubStore.Expense e = store.save(user, id, required(body(ex), "expense"));
                    return expensesResponse(Collections.singletonList(e), true, e.isExported() ? e : null);
                }
                if (method.equals("DELETE")) {
                    store.delete(user, id);
                    return ok();
                }
            } else if (m.group(2).equals("/image") && method.equals("GET")) {
                return image(store.owned(user, id));
            } else if (m.group(2).equals("/export") && method.equals("POST")) {
                store.export(user, id);
                return ok();
            }
        } else if ((m = ITEM.matcher(path)).matches() && method.equals("PUT")) {
            StubStore.Expense e = store.updateItem(user, Long.parseLong(m.group(1)), required(body(ex), "expenseItem"));
            return expensesResponse(Collections.singletonList(e), true, e.isExported() ? e : null);
        } else if (path.equals("/v2/accounts/me")) {
            if (method.equals("GET")) {
                return store.accountModel(user, flag(q, "should_include_emails"), flag(q, "should_include_expense_types"));
            }
            if (method.equals("PUT")) {
                store.saveAccount(user, required(body(ex), "account"));
                return store.accountModel(user, true, true);
            }
        } else if (path.equals("/v2/push_tokens/me")) {
            if (method.equals("POST")) {
                JsonNode pushToken = required(body(ex), "pushToken");
                store.registerPush(user, token, pushToken);
                ObjectNode o = JsonNodeFactory.instance.objectNode();
                o.set("pushToken", pushToken);
                return o;
            }
            if (method.equals("DELETE")) {
                store.unregisterPush(token);
                return ok();
            }
        } else if (path.equals("/v2/locations") && method.equals("GET")) {
            return store.searchLocations(q.get("search"));
        } else {
            throw new StubStore.Refusal(404, 404, "No such resource " + path);
        }
        throw new StubStore.Refusal(405, 405, method + " not allowed on " + path);
    }

    /** GET /v2/access_token?is_…_credentials=1 with X-Authorization: Basic base64(user:password). */
    private JsonNode accessToken(Map<String, String> q, String authorization) {
        boolean flagged = false;
        for (Map.Entry<String, String> e : q.entrySet()) {
            flagged |= CREDENTIALS_FLAG.matcher(e.getKey()).matches() && "1".equals(e.getValue());
        }
        if (!flagged) throw new StubStore.Refusal(400, 4, "Credentials flag missing");
        String user = null, password = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: refused below as wrong credentials
            }
        }
        ObjectNode o = JsonNodeFactory.instance.objectNode();
        o.putObject("accessToken").put("token", store.signIn(user, password));
        return o;
    }

    /** POST /v3/ocr_expenses: multipart with a "metadata" JSON part and the image part it names. */
    private JsonNode ocrUpload(String user, HttpExchange ex) throws IOException {
        List<Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), read(ex));
        if (parts == null) throw new StubStore.Refusal(400, 4, "Expected multipart/form-data");
        JsonNode meta = null;
        for (Multipart.Part p : parts) {
            if (p.name.equals("metadata")) meta = mapper.readTree(p.body);
        }
        JsonNode info = meta == null ? null : meta.path("images").path(0);
        String partName = info == null ? null : info.path("part_name").asText(null);
        Multipart.Part image = null;
        for (Multipart.Part p : parts) {
            if (!p.name.equals("metadata") && (image == null || p.name.equals(partName))) image = p;
        }
        if (image == null || image.body.length == 0) throw new StubStore.Refusal(400, 4, "Image part missing");
        JsonNode blur = info == null || info.path("blur_info").isMissingNode() ? null : info.get("blur_info");
        StubStore.Expense e = store.upload(user, image.body, image.contentType, blur);
        ObjectNode o = JsonNodeFactory.instance.objectNode();
        o.put("expense_id", e.id);
        return o;
    }

    /** POST /v2/expenses: {"expense", "expenseItem", optional "images":[{content,mimeType}] or "imageData"}. */
    private JsonNode create(String user, JsonNode body) {
        JsonNode img = body.path("images").path(0);
        if (img.isMissingNode()) img = body.path("imageData");
        byte[] bytes = null;
        if (img.path("content").isTextual() && !img.get("content").asText().isEmpty()) {
            try {
                bytes = Base64.getMimeDecoder().decode(img.get("content").asText());
            } catch (IllegalArgumentException x) {
                throw new StubStore.Refusal(400, 4, "Image content is not Base64");
            }
        }
        StubStore.Expense e = store.create(user, required(body, "expense"), required(body, "expenseItem"),
                bytes, img.path("mimeType").asText("image/jpeg"));
        return expensesResponse(Collections.singletonList(e), true, null);
    }

    /** ExpenseImageResponse: {"images":[{"content":base64,"mimeType","imageOrder":1}]}, empty without image. */
    private JsonNode image(StubStore.Expense e) {
        ObjectNode o = JsonNodeFactory.instance.objectNode();
        ArrayNode images = o.putArray("images");
        if (e.image != null) {
            ObjectNode i = images.addObject();
            i.put("content", Base64.getEncoder().encodeToString(e.image));
            i.put("mimeType", e.imageMimeType);
            i.put("imageOrder", 1);
        }
        return o;
    }

    /**
     * ExpensesResponse with both arrays always present. With exported set, carries the error the
     * client reads as EXPENSE_IS_EXPORTED (code 1 and that exact message).
     */
    private JsonNode expensesResponse(List<StubStore.Expense> list, boolean items, StubStore.Expense exported) {
        ObjectNode o = JsonNodeFactory.instance.objectNode();
        ArrayNode expenses = o.putArray("expenses");
        ArrayNode expenseItems = o.putArray("expenseItems");
        for (StubStore.Expense e : list) {
            expenses.add(e.toJson());
            if (items && e.item != null) expenseItems.add(e.item);
        }
        if (exported != null) {
            o.put("error_code", 1);
            o.put("error_message", "Expense cannot be edited after it is exported to CTE");
        }
        return o;
    }

    private JsonNode admin(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        Matcher m;
        if (path.equals("/admin/maintenance") && method.equals("POST")) {
            maintenance = flag(q, "on");
            return JsonNodeFactory.instance.objectNode().put("maintenance", maintenance);
        }
        if ((m = ADMIN_EXPENSE.matcher(path)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (m.group(2) != null && method.equals("POST")) {
                JsonNode b = body(ex);
                if ("parsed".equals(b.path("state").asText())) {
                    store.analyse(id, text(b, "vendor"), b.path("amount").isNumber() ? b.get("amount").asDouble() : null,
                            text(b, "currency"), text(b, "date"), text(b, "type"), true);
                } else if ("failed".equals(b.path("state").asText())) {
                    store.fail(id, b.path("parsingStatusCode").asInt(StubStore.UNREADABLE),
                            b.path("error_code").isInt() ? b.get("error_code").asInt() : null, text(b, "error_message"));
                } else {
                    throw new StubStore.Refusal(400, 4, "state must be parsed or failed");
                }
            }
            StubStore.Expense e = store.expense(id);
            if (e == null) throw new StubStore.Refusal(404, 404, "Expense not found");
            ObjectNode o = JsonNodeFactory.instance.objectNode();
            o.put("owner", e.owner);
            o.set("expense", e.toJson());
            o.set("expenseItem", e.item);
            o.put("imageBytes", e.image == null ? 0 : e.image.length);
            o.put("imageMimeType", e.imageMimeType);
            o.set("blurInfo", e.blurInfo);
            return o;
        }
        if ((m = ADMIN_ACCOUNT.matcher(path)).matches() && method.equals("GET")) {
            String user = URLDecoder.decode(m.group(1), "UTF-8");
            if (store.account(user) == null) throw new StubStore.Refusal(404, 404, "No such user");
            ObjectNode o = store.accountModel(user, true, false);
            ArrayNode tokens = o.putArray("pushTokens");
            for (ObjectNode t : store.pushTokens(user)) tokens.add(t);
            ArrayNode ids = o.putArray("expenseIds");
            for (StubStore.Expense e : store.expenses(user, false, false, false, 0)) ids.add(e.id);
            return o;
        }
        if ((m = ADMIN_TOKEN.matcher(path)).matches() && method.equals("GET")) {
            return JsonNodeFactory.instance.objectNode().put("valid", store.isTokenValid(m.group(1)));
        }
        throw new StubStore.Refusal(404, 404, "No such admin call " + method + " " + path);
    }

    // ---------------------------------------------------------------- helpers

    /** The token of "OAuth <token>" in the given header (null when absent). */
    private static String token(HttpExchange ex, String header) {
        String v = ex.getRequestHeaders().getFirst(header);
        return v != null && v.startsWith("OAuth ") ? v.substring(6).trim() : null;
    }

    private JsonNode body(HttpExchange ex) throws IOException {
        byte[] b = read(ex);
        JsonNode n = b.length == 0 ? null : mapper.readTree(b);
        if (n == null || !n.isObject()) throw new StubStore.Refusal(400, 4, "Expected a JSON object");
        return n;
    }

    private static JsonNode required(JsonNode body, String field) {
        JsonNode n = body.get(field);
        if (n == null || !n.isObject()) throw new StubStore.Refusal(400, 4, field + " missing");
        return n;
    }

    private static String text(JsonNode n, String field) {
        return n.path(field).isValueNode() && !n.get(field).isNull() ? n.get(field).asText() : null;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** A 0/1 query flag; anything but a number is refused. */
    private static boolean flag(Map<String, String> q, String name) {
        return number(q, name) != 0;
    }

    private static long number(Map<String, String> q, String name) {
        String v = q.get(name);
        try {
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
        } catch (NumberFormatException x) {
            throw new StubStore.Refusal(400, 4, "Bad value for " + name + ": " + v);
        }
    }

    private static ObjectNode error(int code, String message) {
        ObjectNode o = JsonNodeFactory.instance.objectNode();
        o.put("error_code", code);
        o.put("error_message", message);
        return o;
    }

    private static ObjectNode ok() {
        return JsonNodeFactory.instance.objectNode();
    }
}
