/*
 * Stand-in for the app's backend (subscription, account, payment, location/weather and update
 * services), which can't be had here. It serves every path the app's network/APIs.java calls,
 * on one local HTTP server, with the same body codec: each request and reply body is
 * {"data": Base64(UTF-8 JSON)}, the encoding the native stand-in's GEncodeStrWithPattern /
 * GDecodeStrWithPattern use.
 *
 * Path layout (the three base URLs of network/ApiManager map onto this server as
 * http://HOST:PORT + the same path):
 *   BASE_URL_0             -> /api/rasavision/v1/                  Subscription/<x>
 *   BASE_URL_Payment_1     -> /api/payment/                        v2/request, payment/request
 *   BASE_URL_UserManager_2 -> /api/rasavision/v1/Subscription/v2/  register, login, getuserinfo, logout
 * plus two GET paths it hands out itself: the dataset ZIP and the (never completing) payment page.
 *
 * As a licence server it always refuses; as a payment service every order stays unpaid.
 * Data (plans, notifications, places, latest version, dataset folder) is read from dataDir;
 * users, sessions, feedback and uploaded dictionaries are kept in stateDir.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendStub {
    public static final String PREFIX_0 = "/api/rasavision/v1/";
    public static final String PREFIX_PAYMENT_1 = "/api/payment/";
    public static final String PREFIX_USER_MANAGER_2 = "/api/rasavision/v1/Subscription/v2/";
    private static final String DATASET_PATH = PREFIX_0 + "Subscription/library.zip";
    private static final String PAY_PAGE_PATH = PREFIX_PAYMENT_1 + "pay/";
    private static final Path DEFAULT_DATA_DIR = Paths.get("stubs", "backend", "data");

    private interface Route { JsonObject handle(JsonObject req, String host) throws IOException; }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private final Path stateDir;
    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new HashMap<>();
    /** users.json: {"users": {lower-case username: {...}}, "sessions": {token: lower-case username}}. */
    private final JsonObject state;
    private final Map<Integer, JsonObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1000);

    /** Starts on 127.0.0.1 with an ephemeral port and the data folder stubs/backend/data (relative to the working directory). */
    public static BackendStub start(Path stateDir) throws IOException {
        return start(stateDir, DEFAULT_DATA_DIR, 0);
    }

    public static BackendStub start(Path stateDir, Path dataDir, int port) throws IOException {
        BackendStub stub = new BackendStub(stateDir, dataDir, port);
        stub.server.start();
        return stub;
    }

    /** Usage: BackendStub [port=8080] [stateDir=backend-state] [dataDir=stubs/backend/data] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path state = Paths.get(args.length > 1 ? args[1] : "backend-state");
        Path data = args.length > 2 ? Paths.get(args[2]) : DEFAULT_DATA_DIR;
        BackendStub stub = start(state, data, port);
        System.out.println("Backend stand-in on " + stub.baseUrl());
        System.out.println("  BASE_URL_0             = " + stub.baseUrl0());
        System.out.println("  BASE_URL_Payment_1     = " + stub.paymentBaseUrl());
        System.out.println("  BASE_URL_UserManager_2 = " + stub.userManagerBaseUrl());
    }

    private BackendStub(Path stateDir, Path dataDir, int port) throws IOException {
        this.stateDir = stateDir;
        this.dataDir = dataDir;
        Files.createDirectories(stateDir);
        Path usersFile = stateDir.resolve("users.json");
        state = Files.exists(usersFile)
                ? JsonParser.parseString(Files.readString(usersFile)).getAsJsonObject() : new JsonObject();
        if (!state.has("users")) state.add("users", new JsonObject());
        if (!state.has("sessions")) state.add("sessions", new JsonObject());

        routes.put(PREFIX_0 + "Subscription/appversion", this::appVersion);
        routes.put(PREFIX_0 + "Subscription/checklicense", (req, host) -> failure("لایسنس معتبری برای این دستگاه وجود ندارد."));
        routes.put(PREFIX_0 + "Subscription/getnotifications", (req, host) -> listFrom("notifications", "notifications.json"));
        routes.put(PREFIX_0 + "Subscription/getplans", (req, host) -> listFrom("plans", "plans.json"));
        routes.put(PREFIX_0 + "Subscription/getlibrarylink", this::libraryLink);
        routes.put(PREFIX_0 + "Subscription/getlocation", (req, host) -> place(req, false));
        routes.put(PREFIX_0 + "Subscription/getweather", (req, host) -> place(req, true));
        routes.put(PREFIX_0 + "Subscription/submitfeedback", this::feedback);
        routes.put(PREFIX_0 + "Subscription/uploadfile", this::uploadDictionary);
        routes.put(PREFIX_PAYMENT_1 + "v2/request", this::paymentRequest);
        routes.put(PREFIX_PAYMENT_1 + "payment/request", this::paymentRequest);
        routes.put(PREFIX_USER_MANAGER_2 + "register", this::register);
        routes.put(PREFIX_USER_MANAGER_2 + "login", this::login);
        routes.put(PREFIX_USER_MANAGER_2 + "getuserinfo", this::userInfo);
        routes.put(PREFIX_USER_MANAGER_2 + "logout", this::logout);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
    }

    public int port() { return server.getAddress().getPort(); }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** Value for ApiManager.BASE_URL_0. */
    public String baseUrl0() { return "http://127.0.0.1:" + port() + PREFIX_0; }

    /** Value for ApiManager.BASE_URL_Payment_1. */
    public String paymentBaseUrl() { return "http://127.0.0.1:" + port() + PREFIX_PAYMENT_1; }

    /** Value for ApiManager.BASE_URL_UserManager_2. */
    public String userManagerBaseUrl() { return "http://127.0.0.1:" + port() + PREFIX_USER_MANAGER_2; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------- transport ----------------

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals(DATASET_PATH)) {
                send(ex, 200, "application/zip", datasetZip());
            } else if (method.equals("GET") && path.startsWith(PAY_PAGE_PATH)) {
                payPage(ex, path.substring(PAY_PAGE_PATH.length()));
            } else if (!routes.containsKey(path)) {
                send(ex, 404, "text/plain; charset=UTF-8", encode(failure("مسیر پیدا نشد: " + path)));
            } else if (!method.equals("POST")) {
                send(ex, 405, "text/plain; charset=UTF-8", encode(failure("فقط POST")));
            } else {
                JsonObject req;
                try {
                    String data = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("data").getAsString();
                    req = JsonParser.parseString(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                } catch (RuntimeException e) {
                    send(ex, 400, "text/plain; charset=UTF-8", encode(failure("درخواست نامعتبر: " + e)));
                    return;
                }
                JsonObject reply = routes.get(path).handle(req, host);
                JsonObject body = new JsonObject();
                body.addProperty("data", new String(encode(reply), StandardCharsets.US_ASCII));
                send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static byte[] encode(JsonObject json) {
        return Base64.getEncoder().encode(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String str(JsonObject req, String name) {
        JsonElement e = req.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }

    private JsonElement readData(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(file)));
    }

    // ---------------- subscription service (BASE_URL_0) ----------------

    private JsonObject appVersion(JsonObject req, String host) throws IOException {
        int latest = readData("version.json").getAsJsonObject().get("LatestVersionCode").getAsInt();
        String current = str(req, "CurrentVersionCode").isEmpty() ? str(req, "defAppVersionCode") : str(req, "CurrentVersionCode");
        JsonObject o = new JsonObject();
        try {
            o.addProperty("success", true);
            o.addProperty("hasUpdate", Integer.parseInt(current) < latest);
        } catch (NumberFormatException e) {
            return failure("کد نسخه نامعتبر است.");
        }
        return o;
    }

    private JsonObject listFrom(String name, String file) throws IOException {
        JsonObject o = success("");
        o.add(name, readData(file).getAsJsonArray());
        return o;
    }

    private JsonObject libraryLink(JsonObject req, String host) {
        JsonObject o = success("");
        o.addProperty("downloadUrl", "http://" + host + DATASET_PATH);
        return o;
    }

    /** The files under data/dataset, zipped now, with paths relative to that folder. */
    private byte[] datasetZip() throws IOException {
        Path root = dataDir.resolve("dataset");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Nearest place in places.json by great-circle distance; its location text or its weather. */
    private JsonObject place(JsonObject req, boolean weather) throws IOException {
        double lat, lon;
        try {
            lat = Double.parseDouble(str(req, "latitude"));
            lon = Double.parseDouble(str(req, "longitude"));
        } catch (NumberFormatException e) {
            return failure("مختصات نامعتبر است.");
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : readData("places.json").getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            double d = distanceKm(lat, lon, p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble());
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null) return failure("مکانی پیدا نشد.");
        JsonObject o = success("");
        String city = nearest.get("City").getAsString();
        if (weather) {
            o.addProperty("Weather", nearest.get("Weather").getAsString());
            o.addProperty("Temperature", nearest.get("Temperature").getAsString());
            o.addProperty("WindSpeed", nearest.get("WindSpeed").getAsString());
        } else {
            String province = "استان " + nearest.get("Province").getAsString();
            if (best <= 20) {
                o.addProperty("fulllocation", "ایران، " + province + "، شهر " + city);
                o.addProperty("shortlocation", city);
            } else {
                o.addProperty("fulllocation", "ایران، " + province + "، حدود " + Math.round(best) + " کیلومتری شهر " + city);
                o.addProperty("shortlocation", "نزدیک " + city);
            }
        }
        return o;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private synchronized JsonObject feedback(JsonObject req, String host) throws IOException {
        String text = str(req, "Text");
        if (text.isEmpty()) return failure("متن بازخورد خالی است.");
        JsonObject entry = new JsonObject();
        entry.addProperty("Time", Instant.now().toString());
        entry.addProperty("AndroidID", str(req, "AndroidID"));
        entry.addProperty("Username", str(req, "defUserName"));
        entry.addProperty("Text", text);
        Files.writeString(stateDir.resolve("feedback.jsonl"), entry + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return success("بازخورد شما ثبت شد.");
    }

    /** "text" is Base64 (line-wrapped) of UserDic.txt; kept as dictionaries/<AndroidID>.txt. */
    private synchronized JsonObject uploadDictionary(JsonObject req, String host) throws IOException {
        byte[] file;
        try {
            file = Base64.getMimeDecoder().decode(str(req, "text"));
        } catch (IllegalArgumentException e) {
            return failure("فایل نامعتبر است.");
        }
        if (file.length == 0) return failure("فایل خالی است.");
        String id = str(req, "AndroidID").replaceAll("[^A-Za-z0-9._-]", "_");
        Path dir = Files.createDirectories(stateDir.resolve("dictionaries"));
        Files.write(dir.resolve((id.isEmpty() ? "unknown" : id) + ".txt"), file);
        return success("واژه‌نامه دریافت شد.");
    }

    // ---------------- payment service (BASE_URL_Payment_1) ----------------

    private JsonObject paymentRequest(JsonObject req, String host) throws IOException {
        String sku = str(req, "PlanSku");
        JsonObject plan = null;
        for (JsonElement e : readData("plans.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("PlanName").getAsString().equals(sku)) plan = e.getAsJsonObject();
        }
        if (plan == null) return failure("طرح انتخاب‌شده پیدا نشد.");
        String username = str(req, "Username");
        if (!username.isEmpty() && findUser(username) == null) return failure("کاربری با این نام پیدا نشد.");
        int id = nextOrder.getAndIncrement();
        JsonObject order = new JsonObject();
        order.addProperty("OrderID", id);
        order.addProperty("Username", username);
        order.addProperty("AndroidID", str(req, "AndroidID"));
        order.addProperty("Mobile", str(req, "Mobile"));
        order.addProperty("DiscountCode", str(req, "DiscountCode"));
        order.add("Plan", plan);
        order.addProperty("Paid", false);
        orders.put(id, order);
        JsonObject o = success("");
        o.addProperty("paymentUrl", "http://" + host + PAY_PAGE_PATH + id);
        return o;
    }

    /** The page of an order: it can't be paid here, so it only says the order is unpaid. */
    private void payPage(HttpExchange ex, String id) throws IOException {
        JsonObject order = id.matches("\\d{1,9}") ? orders.get(Integer.parseInt(id)) : null;
        if (order == null) {
            send(ex, 404, "text/html; charset=UTF-8", "<html><body><p>سفارش پیدا نشد.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject plan = order.getAsJsonObject("Plan");
        String html = "<html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>پرداخت</title></head><body>"
                + "<h1>سفارش " + id + "</h1>"
                + "<p>" + escape(plan.get("PlanNameFa").getAsString()) + " - "
                + String.format("%,d", plan.get("Price").getAsInt()) + " تومان ("
                + plan.get("DurationDays").getAsInt() + " روز)</p>"
                + "<p>وضعیت: پرداخت نشده. درگاه پرداخت در این محیط در دسترس نیست.</p></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------- user manager (BASE_URL_UserManager_2) ----------------

    private JsonObject users() { return state.getAsJsonObject("users"); }

    private JsonObject sessions() { return state.getAsJsonObject("sessions"); }

    /** By username, or by e-mail (the login form accepts either). */
    private JsonObject findUser(String name) {
        JsonObject u = users().getAsJsonObject(name.toLowerCase());
        if (u != null) return u;
        for (Map.Entry<String, JsonElement> e : users().entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (!name.isEmpty() && c.get("Email").getAsString().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    private JsonObject userByToken(String token) {
        JsonElement name = token.isEmpty() ? null : sessions().get(token);
        return name == null ? null : users().getAsJsonObject(name.getAsString());
    }

    private String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String newSession(JsonObject user) throws IOException {
        String token = randomHex(24);
        sessions().addProperty(token, user.get("Username").getAsString().toLowerCase());
        save();
        return token;
    }

    private void save() throws IOException {
        Path tmp = stateDir.resolve("users.json.tmp");
        Files.writeString(tmp, gson.toJson(state), StandardCharsets.UTF_8);
        Files.move(tmp, stateDir.resolve("users.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private synchronized JsonObject register(JsonObject req, String host) throws IOException {
        String username = str(req, "Username");
        String password = str(req, "Password");
        if (username.isEmpty() || password.isEmpty()) return failure("نام کاربری و رمز عبور لازم است.");
        if (findUser(username) != null) return failure("این نام کاربری قبلاً ثبت شده است.");
        JsonObject u = new JsonObject();
        u.addProperty("Username", username);
        String salt = randomHex(16);
        u.addProperty("Salt", salt);
        u.addProperty("PasswordHash", hash(salt, password));
        for (String f : new String[]{"Mobile", "Email", "Name", "Family", "BirthDate", "AndroidID", "DeviceInfo"}) {
            u.addProperty(f, str(req, f));
        }
        u.addProperty("Registered", Instant.now().toString());
        users().add(username.toLowerCase(), u);
        JsonObject o = success("ثبت‌نام با موفقیت انجام شد.");
        o.addProperty("sessionToken", newSession(u));
        return o;
    }

    private synchronized JsonObject login(JsonObject req, String host) throws IOException {
        JsonObject u = findUser(str(req, "Username"));
        if (u == null || !hash(u.get("Salt").getAsString(), str(req, "Password")).equals(u.get("PasswordHash").getAsString())) {
            return failure("نام کاربری یا رمز عبور نادرست است.");
        }
        JsonObject o = success("خوش آمدید " + u.get("Name").getAsString());
        o.addProperty("sessionToken", newSession(u));
        return o;
    }

    /** The user is found by SessionToken (the app sends UserID empty right after login/register). */
    private synchronized JsonObject userInfo(JsonObject req, String host) {
        JsonObject u = userByToken(str(req, "SessionToken"));
        if (u == null) return failure("نشست معتبر نیست؛ دوباره وارد شوید.");
        JsonObject o = success("");
        JsonObject user = new JsonObject();
        for (String f : new String[]{"Username", "Mobile", "Email", "Name", "Family", "BirthDate"}) {
            user.add(f, u.get(f));
        }
        o.add("user", user);
        // The licence server refuses: no subscription is ever valid here.
        JsonObject license = new JsonObject();
        license.addProperty("IsValid", false);
        license.addProperty("DaysLeft", 0);
        license.addProperty("StartDate", "");
        license.addProperty("EndDate", "");
        o.add("license", license);
        return o;
    }

    private synchronized JsonObject logout(JsonObject req, String host) throws IOException {
        String token = str(req, "SessionToken");
        if (token.isEmpty() || sessions().remove(token) == null) return failure("نشست معتبر نیست.");
        save();
        return success("از حساب کاربری خارج شدید.");
    }
}
