/*
 * StubServer: a small replacement of the app's backend, written for this project. It answers the
 * REST calls the app makes (api/APIService through Retrofit, the api/builder routes), the TOKEN
 * grant, and the S3 calls of aws/YottaStorageService (path-style PUT and GET of /bucket/key;
 * signatures are not checked, so presigned GETs are served too). Everything is kept in memory,
 * starting from the data file stubserver/seed.json. It runs in-process in tests
 * (new StubServer().start(0), then url() and stop()) or on its own through main(). The app is
 * pointed at it with the system property yotta.backend.url.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Answers the app's REST routes, the TOKEN grants and path-style object storage from data held in
 * memory. Where it stands in for Amazon S3 and an OAuth 2.0 token endpoint, it does less than
 * those services in the places noted below. Those notes cover bucket checks, methods, ranges and
 * digests for storage, and the grant parameters, error codes and token lifetime for TOKEN.
 */
public class StubServer {

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String LOGIN_DATE = "E, dd MMM yyyy HH:mm:ss Z";
    private static final long TOKEN_SECONDS = 86399;
    /** The app's InspectionState names, by flag. */
    private static final String[] STATES = {"NEW", "SUBMITTED", "PENDING", "REJECTED", "APPROVED", "IN_PROGRESS"};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject db;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, JsonObject> refreshTokens = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> objectTypes = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private int nextId = 5000;
    private HttpServer http;

    public StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = Files.newInputStream(Paths.get("stubs/stubserver/seed.json"));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(reader).getAsJsonObject();
        }
        prepareModels();
        routes();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of what the server holds under a name (e.g. "timeSlots"), for a test to see what it stored. */
    public JsonArray stored(String name) {
        return col(name).deepCopy();
    }

    /** The essentials the server holds for an account (its "build" too), for a test to change as the portal would. */
    public JsonObject heldEssentials(int accountId) {
        return account(accountId).getAsJsonObject("essentials");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer().start(port);
        System.out.println("Backend replacement listening on " + server.url()
                + " (run the app with -Dyotta.backend.url=" + server.url() + ")");
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static class Route {
        String method;
        Pattern path;
        boolean auth;
        Handler handler;
    }

    /** One request: path groups, query and form values, JSON body and, when signed in, the session. */
    private class Req {
        Matcher m;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        JsonElement body = JsonNull.INSTANCE;
        JsonObject user;
        int accountId;

        String p(int i) {
            return m.group(i);
        }

        JsonObject obj() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        int me() {
            return user == null ? 0 : num(user, "userId");
        }

        JsonObject rights(boolean anonymous) {
            JsonObject profile = profileFor(user, accountId);
            JsonElement rights = profile.get(anonymous ? "anonymousRights" : "inspectionRights");
            return rights != null && rights.isJsonObject() ? rights.getAsJsonObject() : new JsonObject();
        }
    }

    private static class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("messageDetails", message);
        return new Reply(code, o);
    }

    private void on(String method, String path, boolean auth, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.path = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
        route.auth = auth;
        route.handler = handler;
        routes.add(route);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] raw = readAll(ex.getRequestBody());
            if (!path.toLowerCase(Locale.ROOT).startsWith("/api/") && !path.equalsIgnoreCase("/TOKEN")) {
                storage(ex, method, path.substring(1), raw);
                return;
            }
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (!route.method.equals(method) || !m.matches()) {
                    continue;
                }
                Req r = new Req();
                r.m = m;
                parsePairs(ex.getRequestURI().getRawQuery(), r.query);
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.contains("form")) {
                    parsePairs(text, r.form);
                } else if (!text.isEmpty()) {
                    r.body = JsonParser.parseString(text);
                }
                if (route.auth) {
                    JsonObject session = tokens.get(bearer(ex.getRequestHeaders().getFirst("Authorization")));
                    if (session == null) {
                        send(ex, error(401, "Authorization has been denied for this request."));
                        return;
                    }
                    r.user = find("users", "userId", str(session, "userId"));
                    r.accountId = num(session, "accountId");
                }
                Object result = route.handler.handle(r);
                if (result instanceof Reply) {
                    send(ex, (Reply) result);
                } else if (result == null) {
                    send(ex, new Reply(204, null));
                } else if (result instanceof JsonElement) {
                    send(ex, new Reply(200, (JsonElement) result));
                } else {
                    // Call<String> answers are plain text (the app reads them with the scalars converter)
                    byte[] plain = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    ex.sendResponseHeaders(200, plain.length);
                    ex.getResponseBody().write(plain);
                }
                return;
            }
            send(ex, error(404, "No HTTP resource was found that matches " + method + " " + path));
        } catch (Exception e) {
            send(ex, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Accepts "bearer X" in any case, and the builders' "=bearer X" form. */
    private static String bearer(String header) {
        if (header == null) {
            return "";
        }
        String v = header.trim();
        if (v.startsWith("=")) {
            v = v.substring(1).trim();
        }
        return v.toLowerCase(Locale.ROOT).startsWith("bearer ") ? v.substring(7).trim() : "";
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body == null ? new byte[0] : gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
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

    private static void parsePairs(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    // ---------------------------------------------------------------------------------------
    // S3: objects under /bucket/key

    private void storage(HttpExchange ex, String method, String key, byte[] raw) throws Exception {
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        byte[] data = (sha != null && sha.startsWith("STREAMING")) || (encoding != null && encoding.contains("aws-chunked"))
                ? unchunk(raw) : raw;
        byte[] stored = objects.get(key);
        // Content-MD5 is not compared with the body here, so a body that does not match it is
        // stored, where S3 refuses the upload with 400 BadDigest.
        if (method.equals("PUT")) {
            objects.put(key, data);
            objectTypes.put(key, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            ex.getResponseHeaders().set("ETag", etag(data));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("DELETE")) {
            objects.remove(key);
            ex.sendResponseHeaders(204, -1);
        } else if (stored == null) {
            byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>"
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            ex.sendResponseHeaders(404, method.equals("HEAD") ? -1 : xml.length);
            if (!method.equals("HEAD")) {
                ex.getResponseBody().write(xml);
            }
        } else {
            ex.getResponseHeaders().set("Content-Type", objectTypes.get(key));
            ex.getResponseHeaders().set("ETag", etag(stored));
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(stored.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                // A Range header is ignored and the whole object comes back with 200, where S3
                // answers 206 with only the requested bytes.
                ex.sendResponseHeaders(200, stored.length == 0 ? -1 : stored.length);
                ex.getResponseBody().write(stored);
            }
        }
    }

    /** Decodes the SDK's aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", until size 0. */
    private static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = pos;
            while (eol + 1 < raw.length && !(raw[eol] == '\r' && raw[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(raw, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }

    // ---------------------------------------------------------------------------------------
    // Store helpers

    private JsonArray col(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    private Stream<JsonObject> all(String name) {
        return StreamSupport.stream(col(name).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    private Stream<JsonObject> ofAccount(String name, Req r) {
        return all(name).filter(o -> num(o, "accountId") == r.accountId);
    }

    private JsonObject find(String name, String key, String value) {
        return all(name).filter(o -> value != null && value.equalsIgnoreCase(str(o, key))).findFirst().orElse(null);
    }

    private static JsonArray array(Stream<JsonObject> items) {
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static Stream<JsonObject> objs(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key)) || "1".equals(str(o, key));
    }

    private int newId() {
        return ++nextId;
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date());
    }

    private static JsonObject result(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        o.addProperty("successful", true);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject oauthError(String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", "invalid_grant");
        o.addProperty("error_description", description);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Seed preparation: question type names become the app's ids, and every question gets
    // the lists the app iterates, its title shown unless the seed says otherwise, plus a
    // permission for each workflow step of its model.

    private void prepareModels() {
        JsonObject types = db.getAsJsonObject("questionTypes");
        int[] permissionId = {1};
        all("models").forEach(model -> {
            JsonArray steps = arr(model, "modelWorkFlowSteps");
            objs(steps).forEach(s -> s.addProperty("accountInspectionModelId", num(model, "accountInspectionModelId")));
            objs(arr(model, "accountQuestionCategories")).forEach(category -> {
                category.addProperty("accountInspectionModelId", str(model, "accountInspectionModelId"));
                objs(arr(category, "accountQuestions")).forEach(q -> {
                    typeId(q, types);
                    objs(arr(q, "tableViewColumns")).forEach(c -> {
                        typeId(c, types);
                        if (!c.has("tableViewPossibleAnswers")) {
                            c.add("tableViewPossibleAnswers", new JsonArray());
                        }
                    });
                    q.addProperty("accountInspectionModelId", num(model, "accountInspectionModelId"));
                    if (!q.has("inspectionQuestionId")) {
                        q.addProperty("inspectionQuestionId", num(q, "accountQuestionId"));
                    }
                    q.addProperty("isQuestionVisible", !bool(q, "isFollowUpQuestion"));
                    if (!q.has("displayTitle")) {
                        q.addProperty("displayTitle", true);
                    }
                    for (String list : new String[]{"accountPossibleAnswers", "questionTags", "accountQuestionCodeReviews"}) {
                        if (!q.has(list)) {
                            q.add(list, new JsonArray());
                        }
                    }
                    if (!q.has("questionPermissions")) {
                        JsonArray permissions = new JsonArray();
                        objs(steps).forEach(s -> {
                            JsonObject p = new JsonObject();
                            p.addProperty("accountQuestionWorkFlowPermissionId", permissionId[0]++);
                            p.addProperty("accountQuestionId", num(q, "accountQuestionId"));
                            p.addProperty("workFlowProcessTypeId", num(s, "workFlowProcessTypeId"));
                            p.addProperty("modelWorkFlowStepId", num(s, "modelWorkFlowStepId"));
                            p.addProperty("modelWorkFlowStep", str(s, "description"));
                            p.addProperty("questionEdit", true);
                            p.addProperty("questionView", true);
                            permissions.add(p);
                        });
                        q.add("questionPermissions", permissions);
                    }
                });
            });
        });
    }

    private static void typeId(JsonObject o, JsonObject types) {
        if (o.has("type")) {
            o.addProperty("questionTypeId", num(types, str(o, "type")));
            o.remove("type");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Users, accounts and sessions

    private JsonObject account(int accountId) {
        return find("accounts", "accountId", String.valueOf(accountId));
    }

    private static boolean hasAccount(JsonObject user, int accountId) {
        return StreamSupport.stream(arr(user, "accounts").spliterator(), false)
                .anyMatch(e -> e.getAsInt() == accountId);
    }

    private JsonObject profileFor(JsonObject user, int accountId) {
        JsonObject p = new JsonObject();
        for (String key : new String[]{"userId", "email", "phoneNumber", "firstName", "middleName", "lastName",
                "profilePicture", "profileSignature", "showTime", "needGeofence", "lastUpdatedDate"}) {
            if (user.has(key)) {
                p.add(key, user.get(key));
            }
        }
        JsonObject perAccount = user.getAsJsonObject("profiles").getAsJsonObject(String.valueOf(accountId));
        if (perAccount != null) {
            perAccount.entrySet().forEach(e -> p.add(e.getKey(), e.getValue().deepCopy()));
        }
        p.addProperty("accountId", accountId);
        JsonArray accounts = userAccounts(user);
        p.add("userAccounts", accounts);
        p.addProperty("multipleAccounts", accounts.size() > 1);
        p.add("applicationEssentials", essentials(accountId));
        return p;
    }

    private JsonArray userAccounts(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement id : arr(user, "accounts")) {
            JsonObject a = account(id.getAsInt()).deepCopy();
            a.remove("essentials");
            a.addProperty("userId", num(user, "userId"));
            out.add(a);
        }
        return out;
    }

    private JsonObject essentials(int accountId) {
        JsonObject e = account(accountId).getAsJsonObject("essentials").deepCopy();
        e.addProperty("accountId", accountId);
        return e;
    }

    private JsonObject grant(JsonObject user, int accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.addProperty("userId", num(user, "userId"));
        session.addProperty("accountId", accountId);
        // Access tokens are never taken out of this map, not on expiry and not when their refresh
        // token is used. So a token keeps working past the expires_in lifetime it was issued with,
        // unlike an OAuth 2.0 server, which gives that value as the access token's lifetime.
        tokens.put(token, session);
        refreshTokens.put(refresh, session);
        SimpleDateFormat f = new SimpleDateFormat(LOGIN_DATE, Locale.ENGLISH);
        long issued = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        // expires_in goes out as a JSON string, where OAuth 2.0 sends numeric response values such
        // as expires_in as JSON numbers.
        o.addProperty("expires_in", String.valueOf(TOKEN_SECONDS));
        o.addProperty("refresh_token", refresh);
        o.addProperty("userId", str(user, "userId"));
        o.addProperty("userName", str(user, "userName"));
        o.addProperty("accountId", String.valueOf(accountId));
        o.addProperty("accountName", str(account(accountId), "description"));
        o.addProperty("multipleAccounts", String.valueOf(arr(user, "accounts").size() > 1));
        o.addProperty("tokenIssued", f.format(new Date(issued)));
        o.addProperty("tokenExpires", f.format(new Date(issued + TOKEN_SECONDS * 1000)));
        return o;
    }

    private JsonObject userView(JsonObject user, boolean readOnly) {
        JsonObject u = new JsonObject();
        for (String key : new String[]{"userId", "userName", "email", "firstName", "middleName", "lastName",
                "phoneNumber", "profilePicture", "defaultZoneId"}) {
            if (user.has(key)) {
                u.add(key, user.get(key));
            }
        }
        u.addProperty("isActive", true);
        u.addProperty("isReadOnly", readOnly);
        return u;
    }

    private String fullName(JsonObject user) {
        return user == null ? "Anonymous" : str(user, "firstName") + " " + str(user, "lastName");
    }

    private Stream<JsonObject> accountUsers(int accountId) {
        return all("users").filter(u -> hasAccount(u, accountId));
    }

    // ---------------------------------------------------------------------------------------
    // Inspections: the stored copy keeps the workflow position in "_next" (index of the approval
    // step waiting for action, -1 when none); flags: 1 waiting for assignment, 2 pending
    // approval, 4 approved or closed, 5 in progress (statusId 9 when returned).

    /** A model the server holds, also for a test to change as the portal would. */
    public JsonObject model(String id) {
        return find("models", "accountInspectionModelId", id);
    }

    private List<JsonObject> approvalSteps(JsonObject inspection) {
        return objs(arr(model(str(inspection, "accountInspectionModelId")), "modelWorkFlowSteps"))
                .filter(s -> num(s, "workFlowProcessTypeId") == 2)
                .sorted((a, b) -> num(a, "displayOrder") - num(b, "displayOrder"))
                .collect(Collectors.toList());
    }

    private int submitStep(JsonObject inspection) {
        return objs(arr(model(str(inspection, "accountInspectionModelId")), "modelWorkFlowSteps"))
                .filter(s -> num(s, "workFlowProcessTypeId") == 1).mapToInt(s -> num(s, "modelWorkFlowStepId")).findFirst().orElse(0);
    }

    private JsonObject stored(int id) {
        return find("inspections", "inspectionId", String.valueOf(id));
    }

    private JsonObject storedOrFail(JsonObject body) {
        JsonObject i = stored(num(body, "inspectionId"));
        if (i == null) {
            throw new IllegalArgumentException("No inspection " + num(body, "inspectionId"));
        }
        return i;
    }

    private boolean anonymous(JsonObject i) {
        return bool(i, "isAnonymousIncident");
    }

    /** The inspection as this user sees it, with the fields the app reads to pick its actions. */
    private JsonObject view(JsonObject stored, Req r) {
        JsonObject i = stored.deepCopy();
        int flag = num(i, "flag");
        int next = num(i, "_next");
        List<JsonObject> steps = approvalSteps(i);
        i.remove("_next");
        // The app knows no group membership: the members of the report's groups are listed among its assigners.
        groupMembers(stored).forEach(u -> arr(i, "inspectionAssigners").add(userView(u, false)));
        // Under the assignment process no step acts before a dispatcher has assigned the report.
        boolean undispatched = bool(i, "assignmentProcessRequired")
                && arr(i, "inspectionAssigners").size() == 0 && arr(i, "inspectionGroups").size() == 0;
        i.add("nextStep", flag == 2 && next >= 0 && next < steps.size() && !undispatched ? steps.get(next) : JsonNull.INSTANCE);
        i.addProperty("isAtFirstLevelApprover", (flag == 1 || flag == 2) && next == 0);
        i.addProperty("inspectionStatusId", flag);
        i.addProperty("inspectionState", STATES[Math.max(0, Math.min(flag, STATES.length - 1))]);
        i.addProperty("showEditReport", r.user != null && num(i, "createdBy") == r.me() && (flag == 1 || flag == 2) && next == 0);
        i.addProperty("editOtherINP", flag == 5 && r.user != null && num(i, "createdBy") != r.me());
        i.addProperty("isUserHavingDispatcherRole", r.user != null && num(r.rights(anonymous(i)), "dispatcher") == 1);
        i.addProperty("isReportHavingRoleBasedDispatcher", false);
        i.addProperty("showInfoQuestions", arr(model(str(i, "accountInspectionModelId")), "infoQuestionIds").size() > 0);
        i.addProperty("commentsCount", all("comments").filter(c -> num(c, "inspectionId") == num(i, "inspectionId")).count());
        i.addProperty("viewOnly", false);
        i.addProperty("isLocal", false);
        i.addProperty("isSubmissionInProcess", false);
        return i;
    }

    private JsonArray list(Req r, boolean anonymous, Predicate<JsonObject> which) {
        boolean project = r.p(r.m.groupCount()).equals("2");
        return array(ofAccount("inspections", r)
                .filter(i -> anonymous(i) == anonymous && (str(i, "projectInspectionId") != null) == project)
                .filter(which)
                .sorted((a, b) -> num(b, "inspectionId") - num(a, "inspectionId"))
                .map(i -> view(i, r)));
    }

    private boolean waitsForMe(JsonObject i, Req r) {
        JsonArray assigners = arr(i, "inspectionAssigners");
        JsonArray groups = arr(i, "inspectionGroups");
        if (assigners.size() == 0 && groups.size() == 0) {
            return true;
        }
        return objs(assigners).anyMatch(a -> num(a, "userId") == r.me())
                || objs(groups).anyMatch(g -> all("groups").anyMatch(s -> num(s, "groupId") == num(g, "groupId")
                && StreamSupport.stream(arr(s, "userIds").spliterator(), false).anyMatch(u -> u.getAsInt() == r.me())));
    }

    /** The users of the report's groups who are not among its own assigners. */
    private Stream<JsonObject> groupMembers(JsonObject i) {
        return accountUsers(num(i, "accountId")).filter(u -> objs(arr(i, "inspectionAssigners")).noneMatch(a -> num(a, "userId") == num(u, "userId"))
                && objs(arr(i, "inspectionGroups")).anyMatch(g -> all("groups").anyMatch(s -> num(s, "groupId") == num(g, "groupId")
                && arr(s, "userIds").contains(new JsonPrimitive(num(u, "userId"))))));
    }

    /** Copies what the client edits into the stored inspection, keeping the fields the server owns. */
    private static void merge(JsonObject stored, JsonObject body) {
        List<String> owned = Arrays.asList("inspectionId", "accountId", "createdBy", "createdByName",
                "createdDate", "flag", "statusId", "_next", "referenceNumber", "isAnonymousIncident",
                "modelWorkFlowStepId", "inspectionAssigners", "inspectionGroups", "nextStep");
        body.entrySet().stream().filter(e -> !owned.contains(e.getKey()))
                .forEach(e -> stored.add(e.getKey(), e.getValue().deepCopy()));
        stored.addProperty("lastUpdatedDate", now());
    }

    private void setAssignees(JsonObject i, JsonObject body) {
        JsonArray assigners = new JsonArray();
        // The group members view() listed come back with the report; they are no assigners of its own.
        List<Integer> members = groupMembers(i).map(u -> num(u, "userId")).collect(Collectors.toList());
        objs(arr(body, "inspectionAssigners")).filter(a -> !members.contains(num(a, "userId"))).forEach(a -> {
            JsonObject copy = a.deepCopy();
            copy.addProperty("assignerId", newId());
            copy.addProperty("inspectionId", num(i, "inspectionId"));
            copy.addProperty("lastUpdatedDate", now());
            assigners.add(copy);
        });
        i.add("inspectionAssigners", assigners);
        i.add("inspectionGroups", arr(body, "inspectionGroups").deepCopy());
    }

    private void activity(JsonObject i, Req r, String status, String notes) {
        int next = num(i, "_next");
        List<JsonObject> steps = approvalSteps(i);
        JsonObject step = num(i, "flag") == 2 && next >= 0 && next < steps.size() ? steps.get(next) : null;
        JsonObject a = new JsonObject();
        a.addProperty("inspectionActivityId", String.valueOf(newId()));
        a.addProperty("inspectionId", str(i, "inspectionId"));
        a.addProperty("recordedDate", now());
        a.addProperty("notes", notes);
        a.addProperty("recordedBy", String.valueOf(r.me()));
        a.addProperty("recordedByName", fullName(r.user));
        a.addProperty("workFlowStepName", step == null ? status : str(step, "description"));
        a.addProperty("workFlowStatusName", status);
        a.addProperty("workFlowStatusId", num(i, "flag"));
        a.addProperty("modelWorkFlowStepId", str(i, "modelWorkFlowStepId"));
        a.addProperty("currentModelWorkFlowStepId", step == null ? 0 : num(step, "modelWorkFlowStepId"));
        a.addProperty("isFinalStep", step != null && bool(step, "isFinalStep"));
        a.addProperty("flag", 0);
        col("activity").add(a);
    }

    /** InsertInspection and SubmitAnonymousReport. */
    private JsonObject submit(Req r, boolean anonymous) {
        JsonObject body = r.obj();
        JsonObject i = stored(num(body, "inspectionId"));
        if (i == null) {
            i = new JsonObject();
            i.addProperty("inspectionId", newId());
            i.addProperty("createdDate", now());
            i.addProperty("createdBy", r.me());
            i.addProperty("createdByName", fullName(r.user));
            col("inspections").add(i);
        }
        merge(i, body);
        i.addProperty("accountId", anonymous ? str(model(str(body, "accountInspectionModelId")), "accountId") : String.valueOf(r.accountId));
        i.addProperty("lastSubmittedBy", r.me());
        i.addProperty("isAnonymousIncident", anonymous);
        i.addProperty("statusId", 0);
        i.addProperty("modelWorkFlowStepId", submitStep(i));
        setAssignees(i, body);
        boolean waiting = bool(i, "assignmentProcessRequired") && num(i, "assignmentLevelId") == 1
                && arr(i, "inspectionAssigners").size() == 0 && arr(i, "inspectionGroups").size() == 0;
        if (bool(body, "closeIncident") || approvalSteps(i).isEmpty()) {
            i.addProperty("flag", 4);
            i.addProperty("_next", -1);
        } else {
            i.addProperty("flag", waiting ? 1 : 2);
            i.addProperty("_next", 0);
        }
        if (anonymous) {
            i.addProperty("referenceNumber", String.format(Locale.ENGLISH, "AR-%s-%06d", str(i, "accountId"), num(i, "inspectionId")));
        }
        activity(i, r, bool(body, "closeIncident") ? "Closed" : "Submitted", str(body, "notes"));
        return i;
    }

    /** UpdateInspection: the creator's saved draft, kept as in progress. */
    private Object saveInProgress(Req r) {
        JsonObject body = r.obj();
        JsonObject i = stored(num(body, "inspectionId"));
        if (i != null && num(i, "createdBy") != r.me()) {
            return error(400, "Only the creator can update this report.");
        }
        if (i == null) {
            i = new JsonObject();
            i.addProperty("inspectionId", newId());
            i.addProperty("createdDate", now());
            i.addProperty("createdBy", r.me());
            i.addProperty("createdByName", fullName(r.user));
            col("inspections").add(i);
        }
        merge(i, body);
        i.addProperty("accountId", String.valueOf(r.accountId));
        i.addProperty("flag", 5);
        i.addProperty("_next", -1);
        return updateResult("Report saved as in progress.", i, r);
    }

    private JsonObject updateResult(String message, JsonObject i, Req r) {
        JsonObject o = result(message);
        o.add("data", view(i, r));
        return o;
    }

    /** null when the user holds one of the rights (inspection or anonymous ones, as the report is), else a 403. */
    private Reply refuse(Req r, JsonObject i, String... rights) {
        JsonObject granted = r.rights(anonymous(i));
        for (String right : rights) {
            if (num(granted, right) == 1) {
                return null;
            }
        }
        return error(403, "The user has no right to do this.");
    }

    private Object approve(Req r) {
        JsonObject body = r.obj();
        JsonObject i = storedOrFail(body);
        Reply refused = refuse(r, i, "pending", "admin");
        if (refused != null) {
            return refused;
        }
        if (num(i, "flag") != 2) {
            return error(400, "The report is not waiting for approval.");
        }
        merge(i, body);
        int next = num(i, "_next");
        List<JsonObject> steps = approvalSteps(i);
        boolean close = bool(body, "closeIncident") || next >= steps.size() - 1;
        activity(i, r, bool(body, "closeIncident") ? "Closed" : "Approved", str(body, "notes"));
        i.addProperty("modelWorkFlowStepId", num(steps.get(Math.min(next, steps.size() - 1)), "modelWorkFlowStepId"));
        i.addProperty("flag", close ? 4 : 2);
        i.addProperty("statusId", close ? 4 : 0);
        i.addProperty("_next", close ? -1 : next + 1);
        return bool(body, "closeIncident") ? "Report closed." : close ? "Report approved." : "Report approved and sent to the next step.";
    }

    private Object approverEdit(Req r) {
        JsonObject i = storedOrFail(r.obj());
        Reply refused = refuse(r, i, "pending", "dispatcher", "admin");
        if (refused != null) {
            return refused;
        }
        merge(i, r.obj());
        activity(i, r, "Updated", str(r.obj(), "notes"));
        return "Report updated.";
    }

    private Object reassign(Req r) {
        JsonObject i = storedOrFail(r.obj());
        Reply refused = num(i, "createdBy") == r.me() ? null : refuse(r, i, "dispatcher", "reAssign", "admin");
        if (refused != null) {
            return refused;
        }
        setAssignees(i, r.obj());
        if (num(i, "flag") == 1 && (arr(i, "inspectionAssigners").size() > 0 || arr(i, "inspectionGroups").size() > 0)) {
            i.addProperty("flag", 2);
        }
        activity(i, r, "Assigned", str(r.obj(), "notes"));
        return "Report assigned.";
    }

    /** ApproverSendBack: one approval step back; from the first step back to the creator; an approved report reopens at the last step. */
    private Object sendBack(Req r) {
        JsonObject i = storedOrFail(r.obj());
        Reply refused = refuse(r, i, "pending", "reopenApproved", "admin");
        if (refused != null) {
            return refused;
        }
        int flag = num(i, "flag");
        int next = num(i, "_next");
        if (flag == 4) {
            i.addProperty("flag", 2);
            i.addProperty("_next", approvalSteps(i).size() - 1);
        } else if (flag == 2 && next > 0) {
            i.addProperty("_next", next - 1);
        } else if (flag == 2) {
            i.addProperty("flag", 5);
            i.addProperty("statusId", 9);
            i.addProperty("_next", -1);
        } else {
            return error(400, "The report cannot be sent back.");
        }
        i.addProperty("notes", str(r.obj(), "notes"));
        activity(i, r, "Sent back", str(r.obj(), "notes"));
        return "Report sent back.";
    }

    private JsonArray assignees(int accountId, String modelId, String siteId) {
        return array(all("assignees")
                .filter(a -> String.valueOf(modelId).equals(str(a, "accountInspectionModelId"))
                        && (str(a, "siteId") == null || str(a, "siteId").equals(siteId)))
                .map(a -> {
                    JsonObject u = find("users", "userId", str(a, "userId"));
                    return u != null && hasAccount(u, accountId) ? userView(u, bool(a, "isReadOnly")) : null;
                })
                .filter(u -> u != null));
    }

    private JsonArray comments(JsonObject i) {
        return array(all("comments").filter(c -> i != null && num(c, "inspectionId") == num(i, "inspectionId")));
    }

    private Object addComment(Req r, JsonObject i) {
        if (i == null) {
            return error(404, "No such report.");
        }
        JsonObject c = new JsonObject();
        c.addProperty("inspectionActivityId", String.valueOf(newId()));
        c.addProperty("inspectionId", str(i, "inspectionId"));
        c.addProperty("notes", str(r.obj(), "notes"));
        c.addProperty("recordedBy", String.valueOf(r.me()));
        c.addProperty("recordedByName", fullName(r.user));
        c.addProperty("recordedDate", now());
        col("comments").add(c);
        return null;
    }

    private void mail(List<String> to, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", newId());
        m.add("to", gson.toJsonTree(to));
        m.addProperty("subject", subject);
        m.addProperty("body", text);
        m.addProperty("sentDate", now());
        col("mails").add(m);
    }

    private Stream<JsonObject> questions(JsonObject i) {
        return objs(arr(i, "accountQuestionCategories")).flatMap(c -> objs(arr(c, "accountQuestions")));
    }

    private boolean mentionsResource(JsonObject i, String resourceId) {
        return questions(i).anyMatch(q -> q.has("resourceDetails") && q.get("resourceDetails").isJsonObject()
                && resourceId.equals(str(q.getAsJsonObject("resourceDetails"), "resourceInformationId")));
    }

    private JsonObject accessCode(String code) {
        return find("accessCodes", "accessCode", code);
    }

    // ---------------------------------------------------------------------------------------
    // Routes

    private void routes() {
        on("POST", "/TOKEN", false, r -> {
            String grantType = r.form.get("grant_type");
            JsonObject user = find("users", "userName", r.form.get("username"));
            if (user == null) {
                user = find("users", "email", r.form.get("username"));
            }
            if ("password".equals(grantType)) {
                if (user == null || !str(user, "password").equals(r.form.get("password"))) {
                    return new Reply(400, oauthError("The user name or password is incorrect."));
                }
                return grant(user, num(user, "defaultAccountId"));
            }
            if ("refresh_token".equals(grantType)) {
                JsonObject session = refreshTokens.get(r.form.get("refresh_token"));
                // An OAuth 2.0 refresh_token request carries no username, but here the grant fails
                // unless the username (or e-mail) field names the same user as the session behind
                // the refresh token.
                int accountId = r.form.containsKey("accountId") ? Integer.parseInt(r.form.get("accountId")) : num(session, "accountId");
                if (session == null || user == null || num(session, "userId") != num(user, "userId") || !hasAccount(user, accountId)) {
                    return new Reply(400, oauthError("The refresh token is not valid for this user or account."));
                }
                refreshTokens.remove(r.form.get("refresh_token"));
                return grant(user, accountId);
            }
            // A request with no grant_type at all also lands here as unsupported_grant_type, where
            // OAuth 2.0 reports a missing required parameter as invalid_request.
            JsonObject o = oauthError("Unsupported grant type.");
            o.addProperty("error", "unsupported_grant_type");
            return new Reply(400, o);
        });

        // User and account
        on("GET", "/api/User/GetUserProfile", true, r -> profileFor(r.user, r.accountId));
        on("PUT", "/api/User/UpdateUserProfile", true, r -> {
            for (String key : new String[]{"firstName", "middleName", "lastName", "phoneNumber", "profilePicture", "profileSignature", "showTime"}) {
                if (r.obj().has(key)) {
                    r.user.add(key, r.obj().get(key));
                }
            }
            r.user.addProperty("lastUpdatedDate", now());
            return result("Profile updated.");
        });
        on("PUT", "/api/User/ChangePassword", true, r -> {
            JsonObject b = r.obj();
            if (!str(r.user, "password").equals(str(b, "currentPassword"))) {
                return error(400, "Incorrect password.");
            }
            String password = str(b, "newPassword");
            if (password == null || password.length() < 6 || !password.equals(str(b, "confirmNewPassword"))) {
                return error(400, "The new password and confirmation password do not match.");
            }
            r.user.addProperty("password", password);
            return null;
        });
        on("PUT", "/api/User/ForgotPassword", false, r -> {
            JsonObject user = find("users", "email", str(r.obj(), "email"));
            if (user == null) {
                return error(400, "No user is registered with this e-mail.");
            }
            mail(Collections.singletonList(str(user, "email")), "Password reset", "Use this link to reset your password: /reset/" + UUID.randomUUID());
            return null;
        });
        on("GET", "/api/User/GetUserAccounts", true, r -> userAccounts(r.user));
        on("PUT", "/api/User/UpdateAccount/(\\d+)", true, r -> {
            int accountId = Integer.parseInt(r.p(1));
            if (!hasAccount(r.user, accountId)) {
                return error(400, "The user has no access to this account.");
            }
            r.user.addProperty("defaultAccountId", accountId);
            return null;
        });
        on("GET", "/api/User/GetApplicationEssentials", true, r -> essentials(r.accountId));
        on("POST", "/api/User/SaveUserGeofence", true, r -> {
            for (JsonElement e : r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray()) {
                JsonObject slot = e.getAsJsonObject().deepCopy();
                slot.addProperty("id", String.valueOf(newId()));
                slot.addProperty("userId", String.valueOf(r.me()));
                slot.addProperty("isDataSync", true);
                col("timeSlots").add(slot);
            }
            return result("Time slots saved.");
        });
        on("GET", "/api/User/GetAllAccountUserEmails", true, r -> array(accountUsers(r.accountId).map(u -> {
            JsonObject e = new JsonObject();
            e.addProperty("userId", num(u, "userId"));
            e.addProperty("userName", fullName(u));
            e.addProperty("email", str(u, "email"));
            return e;
        })));
        on("GET", "/api/User/GetTechnicians", true, r -> array(accountUsers(r.accountId)
                .filter(u -> bool(u, "technician")).map(u -> userView(u, false))));
        on("GET", "/api/User/GetTechniciansBySiteId/([^/]+)", true, r -> array(accountUsers(r.accountId)
                .filter(u -> bool(u, "technician") && (arr(u, "siteIds").size() == 0 || arr(u, "siteIds").contains(new JsonPrimitive(r.p(1)))))
                .map(u -> userView(u, false))));
        on("POST", "/api/UserDevices/AddUserDevice", true, r -> {
            all("devices").filter(d -> String.valueOf(str(r.obj(), "deviceToken")).equals(str(d, "deviceToken")))
                    .forEach(d -> d.addProperty("isActive", false));
            JsonObject d = r.obj().deepCopy();
            d.addProperty("userId", r.me());
            d.addProperty("isActive", true);
            col("devices").add(d);
            return null;
        });
        on("PUT", "/api/UserDevices/InactivateUserDevice", true, r -> {
            JsonObject d = find("devices", "deviceToken", str(r.obj(), "deviceToken"));
            if (d == null) {
                return error(400, "Unknown device.");
            }
            d.addProperty("isActive", false);
            return null;
        });

        // Reference data of the signed-in account
        on("GET", "/api/Zone/GetActiveZones", true, r -> array(ofAccount("zones", r)));
        on("GET", "/api/Site/GetActiveSites", true, r -> array(ofAccount("sites", r)));
        on("GET", "/api/AccountQuestionCategories/GetSeverities", true, r -> array(ofAccount("severities", r)));
        on("GET", "/api/AccountInspectionModels/V2/GetActiveAccountInspectionModels/(\\d+)", true, r -> array(ofAccount("models", r)
                .filter(m -> r.p(1).equals(str(m, "modelType")) && !bool(m, "isAnonymousModel"))));
        on("GET", "/api/ItemsList/GetAllWithCategory", true, r -> array(ofAccount("itemCategories", r)));
        on("GET", "/api/ItemTypes", true, r -> array(ofAccount("itemTypes", r)));
        on("GET", "/api/WODepartments", true, r -> array(ofAccount("departments", r)));
        on("GET", "/api/WOCategories", true, r -> array(ofAccount("categories", r)));
        on("GET", "/api/AccountTemplates/GetAllActive", true, r -> array(ofAccount("templates", r)
                .filter(t -> String.valueOf(r.query.get("templateType")).equals(str(t, "templateType")))));
        on("GET", "/api/EmailGroups/GetGroupNames/([^/]+)", true, r -> array(ofAccount("emailGroups", r)
                .filter(g -> num(g, "siteId") == 0 || r.p(1).equals(str(g, "siteId")))));

        // Inspection lists; (Inspections|AnonymousIncidents) picks regular or anonymous reports
        String kind = "/api/(Inspections|AnonymousIncidents)/";
        on("GET", "/api/Inspections/Get/(\\d+)", true, r -> list(r, false, i -> num(i, "flag") != 5 || num(i, "createdBy") == r.me()));
        on("GET", "/api/Inspections/GetSubmittedListByUserId/(\\d+)", true, r -> list(r, false,
                i -> num(i, "createdBy") == r.me() && (num(i, "flag") == 1 || num(i, "flag") == 2)));
        on("GET", "/api/Inspections/V2/GetInProgressListByUserId/(\\d+)", true, r -> list(r, false, i -> num(i, "flag") == 5));
        on("GET", kind + "GetPendingApprovals/(\\d+)", true, r -> {
            boolean anon = r.p(1).equalsIgnoreCase("AnonymousIncidents");
            return list(r, anon, i -> num(r.rights(anon), "pending") == 1 && num(i, "flag") == 2 && waitsForMe(i, r));
        });
        on("GET", kind + "GetApprovalsByUserId/(\\d+)", true, r -> {
            boolean anon = r.p(1).equalsIgnoreCase("AnonymousIncidents");
            return list(r, anon, i -> num(r.rights(anon), "approved") == 1 && num(i, "flag") == 4);
        });
        on("GET", kind + "GetDispatchersList/(\\d+)", true, r -> {
            boolean anon = r.p(1).equalsIgnoreCase("AnonymousIncidents");
            return list(r, anon, i -> num(r.rights(anon), "dispatcher") == 1 && num(i, "flag") == 1);
        });

        // One inspection
        on("GET", "/api/Inspections/GetInspectionDetails/(\\d+)", true, r -> {
            JsonObject i = stored(Integer.parseInt(r.p(1)));
            return i == null || num(i, "accountId") != r.accountId ? error(404, "No such report.") : view(i, r);
        });
        on("POST", "/api/Inspections/InsertInspection", true, r -> {
            JsonObject i = submit(r, false);
            return num(i, "flag") == 4 ? "Report " + str(i, "inspectionId") + " closed." : "Report " + str(i, "inspectionId") + " submitted.";
        });
        on("POST", "/api/Inspections/UpdateInspection", true, this::saveInProgress);
        on("POST", "/api/Inspections/EditSubmittedReport", true, r -> {
            JsonObject i = storedOrFail(r.obj());
            if (num(i, "createdBy") != r.me() || (num(i, "flag") != 1 && num(i, "flag") != 2)) {
                return error(400, "Only the creator can edit a submitted report before it is approved.");
            }
            i.addProperty("flag", 5);
            i.addProperty("_next", -1);
            activity(i, r, "Moved to in progress", null);
            return updateResult("Report moved to in progress.", i, r);
        });
        on("POST", "/api/Inspections/MoveToMyInprogress", true, r -> {
            JsonObject i = storedOrFail(r.obj());
            if (num(i, "flag") != 5) {
                return error(400, "The report is not in progress.");
            }
            i.addProperty("createdBy", r.me());
            i.addProperty("createdByName", fullName(r.user));
            activity(i, r, "Moved to in progress", null);
            return updateResult("Report moved to your in-progress list.", i, r);
        });
        on("POST", kind + "ApproveInspection", true, this::approve);
        on("POST", kind + "ApproverEditInspection", true, this::approverEdit);
        on("PUT", kind + "ReAssignInspection", true, this::reassign);
        on("PUT", kind + "ApproverSendBack", true, this::sendBack);
        on("PUT", "/api/Inspections/SendBackInspection", true, r -> {
            JsonObject i = storedOrFail(r.obj());
            Reply refused = refuse(r, i, "pending", "admin");
            if (refused != null) {
                return refused;
            }
            if (num(i, "flag") != 2) {
                return error(400, "Only a report waiting for approval can be returned.");
            }
            activity(i, r, "Returned", str(r.obj(), "notes"));
            i.addProperty("flag", 5);
            i.addProperty("statusId", 9);
            i.addProperty("_next", -1);
            i.addProperty("notes", str(r.obj(), "notes"));
            return null;
        });
        on("PUT", "/api/Inspections/Delete/(\\d+)", true, r -> {
            JsonObject i = stored(Integer.parseInt(r.p(1)));
            if (i == null || num(i, "flag") != 5 || num(i, "createdBy") != r.me()) {
                return error(400, "Only the creator can delete an in-progress report.");
            }
            col("inspections").remove(i);
            return null;
        });
        on("POST", "/api/Inspections/UpdateSiteDetails", true, r -> {
            JsonObject i = storedOrFail(r.obj());
            for (String key : new String[]{"siteId", "zoneId"}) {
                i.add(key, r.obj().has(key) ? r.obj().get(key) : JsonNull.INSTANCE);
            }
            i.addProperty("site", str(find("sites", "siteId", str(i, "siteId")), "description"));
            i.addProperty("zone", str(find("zones", "zoneId", str(i, "zoneId")), "description"));
            activity(i, r, "Site updated", str(i, "site"));
            return null;
        });
        on("GET", "/api/Inspections/GetInfoQuestions/(\\d+)", true, r -> {
            JsonObject i = stored(Integer.parseInt(r.p(1)));
            JsonArray ids = arr(model(str(i, "accountInspectionModelId")), "infoQuestionIds");
            return array(questions(i).filter(q -> ids.contains(new JsonPrimitive(num(q, "accountQuestionId")))).map(q -> {
                JsonObject info = new JsonObject();
                info.addProperty("infoQuestionId", num(q, "accountQuestionId"));
                info.addProperty("accountInspectionModelId", num(i, "accountInspectionModelId"));
                info.addProperty("accountQuestionId", num(q, "accountQuestionId"));
                info.addProperty("accountQuestionName", str(q, "description"));
                info.addProperty("questionTypeId", num(q, "questionTypeId"));
                JsonArray answers = new JsonArray();
                // A chosen option's answer is the question's answer too: it is listed once, with the option.
                if (str(q, "answer") != null && !str(q, "answer").isEmpty() && objs(arr(q, "accountPossibleAnswers")).noneMatch(a -> bool(a, "value"))) {
                    JsonObject a = new JsonObject();
                    a.addProperty("answer", str(q, "answer"));
                    answers.add(a);
                }
                objs(arr(q, "accountPossibleAnswers")).filter(a -> bool(a, "value")).forEach(a -> {
                    JsonObject copy = a.deepCopy();
                    copy.addProperty("answer", str(a, "answer") != null ? str(a, "answer") : str(a, "description"));
                    answers.add(copy);
                });
                info.add("inspectionAnswersModel", answers);
                return info;
            }));
        });
        on("GET", "/api/Inspections/GetInspectionAssigners/([^/]+)", true, r -> assignees(r.accountId, r.p(1), null));
        on("GET", kind + "V2/GetInspectionAssigners/([^/]+)/([^/]+)", true, r -> assignees(r.accountId, r.p(2), r.p(3)));
        on("GET", "/api/AnonymousIncidents/GetInspectionAssigners/([^/]+)", true, r -> assignees(r.accountId, r.p(1), null));
        on("GET", "/api/Inspections/GetInspectionGroupsByModelId/([^/]+)", true, r -> array(ofAccount("groups", r)
                .filter(g -> r.p(1).equals(str(g, "accountInspectionModelId"))).map(g -> {
                    JsonObject o = g.deepCopy();
                    o.remove("userIds");
                    o.addProperty("isGroupSelected", false);
                    return o;
                })));
        on("POST", "/api/Inspections/SendInspectionMails", true, r -> {
            JsonObject i = storedOrFail(r.obj());
            List<String> to = new ArrayList<>();
            arr(r.obj(), "emailIds").forEach(e -> to.add(e.getAsString()));
            arr(r.obj(), "groupIds").forEach(g -> ofAccount("emailGroups", r).filter(eg -> g.getAsString().equals(str(eg, "groupId")))
                    .forEach(eg -> objs(arr(eg, "emailIds")).forEach(e -> to.add(str(e, "emailId")))));
            if (to.isEmpty()) {
                return error(400, "No recipients.");
            }
            mail(to, "Report " + str(i, "inspectionName"), str(r.obj(), "comments"));
            return null;
        });
        on("GET", "/api/InspectionActivity/(\\d+)", true, r -> array(all("activity").filter(a -> r.p(1).equals(str(a, "inspectionId")))));
        on("GET", "/api/InspectionComments/GetInspectionComments/(\\d+)", true, r -> comments(stored(Integer.parseInt(r.p(1)))));
        on("POST", "/api/InspectionComments/AddInspectionComment", true, r -> addComment(r, stored(num(r.obj(), "inspectionId"))));

        // Resources (students and the like) and their earlier approved incidents
        on("GET", "/api/ResourceInformation/GetResourcesBySiteIdAndText", true, r -> {
            String text = String.valueOf(r.query.get("searchText")).toLowerCase(Locale.ROOT);
            String site = r.query.get("siteId");
            return array(ofAccount("resources", r)
                    .filter(x -> (site == null || site.equals(str(x, "siteId")))
                            && (str(x, "fullName") + " " + str(x, "resourceId")).toLowerCase(Locale.ROOT).contains(text))
                    .map(x -> {
                        JsonObject o = x.deepCopy();
                        o.addProperty("inspectionCount", ofAccount("inspections", r).filter(i -> num(i, "flag") == 4
                                && mentionsResource(i, str(x, "resourceInformationId"))).count());
                        return o;
                    }));
        });
        on("GET", "/api/ResourceInformation/GetApprovedIncidentsById/([^/]+)/(\\d+)", true, r -> array(ofAccount("inspections", r)
                .filter(i -> num(i, "flag") == 4 && !r.p(2).equals(str(i, "inspectionId")) && mentionsResource(i, r.p(1)))
                .map(i -> view(i, r))));

        // Anonymous reporting (no sign-in)
        on("GET", "/api/AnonymousReporting/CheckAccessCode", false, r -> accessCode(r.query.get("accessCode")) == null
                ? error(400, "The access code is not valid.") : result("The access code is valid."));
        on("POST", "/api/AnonymousReporting/GetAnonymousModel", false, r -> {
            JsonObject code = accessCode(r.query.get("accessCode"));
            if (code == null) {
                return error(400, "The access code is not valid.");
            }
            JsonObject o = result("Model found.");
            o.addProperty("result", 1);
            o.add("model", model(str(code, "accountInspectionModelId")));
            o.add("sites", array(all("sites").filter(s -> num(s, "accountId") == num(code, "accountId"))));
            return o;
        });
        on("POST", "/api/AnonymousReporting/SubmitAnonymousReport", false, r -> {
            JsonObject code = accessCode(str(r.obj(), "accessCode"));
            if (code == null || !str(code, "accountInspectionModelId").equals(str(r.obj(), "accountInspectionModelId"))) {
                return error(400, "The access code is not valid for this form.");
            }
            r.obj().addProperty("inspectionId", 0);
            JsonObject i = submit(r, true);
            JsonObject o = result("Report submitted.");
            JsonObject ref = new JsonObject();
            ref.addProperty("accountId", str(i, "accountId"));
            ref.addProperty("referenceNumber", str(i, "referenceNumber"));
            ref.addProperty("inspectionId", str(i, "inspectionId"));
            ref.addProperty("inspectionName", str(i, "inspectionName"));
            o.add("data", ref);
            return o;
        });
        on("POST", "/api/AnonymousReporting/SendReference", false, r -> {
            JsonObject i = find("inspections", "referenceNumber", str(r.obj(), "referenceNumber"));
            if (i == null || str(r.obj(), "mail") == null) {
                return error(400, "Unknown reference number.");
            }
            mail(Collections.singletonList(str(r.obj(), "mail")), "Your report reference",
                    "Reference number: " + str(i, "referenceNumber"));
            return null;
        });
        on("POST", "/api/AnonymousReporting/GetAnonymousIncident", false, r -> {
            JsonObject i = find("inspections", "referenceNumber", str(r.obj(), "referenceNumber"));
            if (i == null) {
                return error(404, "Unknown reference number.");
            }
            // The reporter has no sign-in for the history route, so the history comes with the report.
            JsonObject o = view(i, r);
            o.add("inspectionActivityModel", array(all("activity").filter(a -> str(i, "inspectionId").equals(str(a, "inspectionId")))));
            return o;
        });
        on("GET", "/api/AnonymousReporting/GetInspectionComments/([^/]+)", false, r -> comments(find("inspections", "referenceNumber", r.p(1))));
        on("POST", "/api/AnonymousReporting/AddInspectionComment", false, r -> addComment(r, find("inspections", "referenceNumber", str(r.obj(), "referenceNumber"))));
        on("POST", "/api/AnonymousReporting/GetExternalInspectionAssignees", false, r ->
                assignees(num(r.obj(), "accountId"), str(r.obj(), "modelId"), str(r.obj(), "siteId")));
    }
}
