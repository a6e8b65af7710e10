// Stand-in for the business API server (https://SERVER_PRODUCTION/ and /api/v2/) that
// com.zensatro.ZensaTroClient calls: OAuth client-credentials tokens, accounts, appointments with
// available times, invoices with PayPal express checkout, specials with QR codes and coupon
// redemption, messages with attachments, gallery photos, info pages, tab labels, blog feed and
// the plain web pages. In-memory state loaded from stubs/seed/business.json. The PayPal checkout
// page is PayPal's: completion answers unpaid unless POST /_stub/approve?invoice=ID approved it.
// Control endpoints (no token): POST /_stub/reset, POST /_stub/approve?invoice=ID,
// POST /_stub/application (JSON object merged into the application), POST /_stub/state (JSON
// object merged into the top level of the state), GET /_stub/state, POST
// /_stub/reply?method=M&path=P&status=N (the next M P request gets that status and the posted body),
// POST /_stub/valvador_status?method=M&path=P&status=N (the same status for the Valvador server).
package stubs.business;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import stubs.valvador.ValvadorServer;

public final class BusinessServer {

    static final String API = "/api/v2/";
    static final String B = "businesses/\\d+/";
    static final int SLOT_MINUTES = 30;
    static final long TOKEN_SECONDS = 7200;
    static final DateTimeFormatter RAILS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom random = new SecureRandom();

    record Blob(String type, byte[] data) {}
    record Part(String filename, String type, byte[] data) {}
    record Reply(int status, String type, byte[] body) {}

    static final class Req {
        String method, path, rest = "", site, body;
        String[] g = new String[0];
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, List<Part>> files = new LinkedHashMap<>();

        String p(String key) {
            List<String> v = params.get(key);
            return v == null ? null : v.get(0);
        }

        int n(int group) {
            return Integer.parseInt(g[group]);
        }

        boolean on(String method, String regex) {
            Matcher m = Pattern.compile(regex).matcher(rest);
            if (!this.method.equals(method) || !m.matches()) {
                return false;
            }
            g = new String[m.groupCount() + 1];
            for (int i = 0; i < g.length; i++) {
                g[i] = m.group(i);
            }
            return true;
        }
    }

    static String base;
    static JsonObject state;
    static Map<String, Blob> files;
    static final Map<String, Reply> replies = new HashMap<>();

    private BusinessServer() {}

    public static void start(SSLContext ssl, int port) throws IOException {
        base = "https://localhost:" + port;
        reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BusinessServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Reloads the seed. {{base}}, {{d:+N}} (date) and {{dt:+N HH:mm}} (UTC date-time) count from today. */
    static synchronized void reset() throws IOException {
        File dir = new File(System.getProperty("stubs.dir", "stubs"), "seed");
        String text = Files.readString(new File(dir, "business.json").toPath());
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Matcher m = Pattern.compile("\\{\\{(base|d|dt)(?::([+-]\\d+)(?: (\\d\\d:\\d\\d))?)?}}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = m.group(1).equals("base") ? base
                    : m.group(1).equals("d") ? today.plusDays(Long.parseLong(m.group(2))).toString()
                    : RAILS.format(today.plusDays(Long.parseLong(m.group(2))).atTime(LocalTime.parse(m.group(3))));
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        state = JsonParser.parseString(sb.toString()).getAsJsonObject();
        replies.clear();
        files = new HashMap<>();
        for (Map.Entry<String, JsonElement> f : state.getAsJsonObject("files").entrySet()) {
            String[] spec = f.getValue().getAsString().split(":", 2);
            if (spec[0].equals("png")) {
                String[] a = spec[1].split("[:x]");
                files.put(f.getKey(), new Blob("image/png", png(solid(Color.decode(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])))));
            } else {
                files.put(f.getKey(), new Blob(typeOf(f.getKey()), Files.readAllBytes(new File(dir, spec[1]).toPath())));
            }
        }
        for (JsonElement e : arr("appointments")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("end_time", RAILS.format(time(s(a, "start_time")).plusMinutes(i(service(i(a, "service_id")), "minutes_required"))));
        }
        for (JsonElement e : arr("photos")) {
            e.getAsJsonObject().addProperty("image_file_size", files.get(s(e.getAsJsonObject(), "file")).data().length);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (BusinessServer.class) {
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.body().length == 0) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    static Reply route(Req r) throws IOException {
        if (r.path.startsWith("/_stub/")) {
            return control(r, r.method + " " + r.path.substring(7));
        }
        if (replies.containsKey(r.method + " " + r.path)) {
            return replies.remove(r.method + " " + r.path);
        }
        if (r.method.equals("POST") && r.path.equals("/oauth/token")) {
            return token(r);
        }
        if (!r.path.startsWith(API)) {
            r.rest = r.path.substring(1);
            return page(r);
        }
        // The token is read only from the access_token parameter; a Bearer Authorization header,
        // which RFC 6750 requires resource servers to accept, is never looked at.
        JsonElement expiry = state.getAsJsonObject("tokens").get(String.valueOf(r.p("access_token")));
        if (expiry == null || expiry.getAsLong() < Instant.now().getEpochSecond()) {
            return error(401, "Invalid or expired access token");
        }
        r.rest = r.path.substring(API.length());
        Matcher b = Pattern.compile("businesses/(\\d+)[/.].*").matcher(r.rest);
        if (b.matches() && Integer.parseInt(b.group(1)) != i(biz(), "id")) {
            return error(404, "Business not found");
        }
        return api(r);
    }

    static Reply control(Req r, String what) throws IOException {
        switch (what) {
            case "POST reset":
                reset();
                ValvadorServer.reset();
                return json(200, obj("reset", true));
            case "POST approve":
                JsonObject invoice = find("invoices", num(r.p("invoice")));
                if (invoice == null) {
                    return error(404, "Invoice not found");
                }
                invoice.addProperty("payment_approved", true);
                return json(200, invoice);
            case "POST application":
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(r.body).getAsJsonObject().entrySet()) {
                    app().add(e.getKey(), e.getValue());
                }
                return json(200, app());
            case "POST state":
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(r.body).getAsJsonObject().entrySet()) {
                    state.add(e.getKey(), e.getValue());
                }
                return json(200, obj("merged", true));
            case "GET state":
                return json(200, state);
            case "POST reply":
                replies.put(r.p("method") + " " + r.p("path"), new Reply(num(r.p("status")), "application/json", r.body.getBytes(StandardCharsets.UTF_8)));
                return json(200, obj("set", true));
            case "POST valvador_status":
                ValvadorServer.statuses.put(r.p("method") + " " + r.p("path"), num(r.p("status")));
                return json(200, obj("set", true));
            default:
                return error(404, "Unknown control endpoint");
        }
    }

    static Reply token(Req r) {
        if (!"client_credentials".equals(r.p("grant_type"))) {
            return error(400, "unsupported_grant_type");
        }
        for (JsonElement e : arr("oauth_clients")) {
            JsonObject c = e.getAsJsonObject();
            // Client credentials come only from request parameters; HTTP Basic client
            // authentication, which RFC 6749 requires token endpoints to support, is not read.
            if (s(c, "client_id").equals(r.p("client_id")) && s(c, "client_secret").equals(r.p("client_secret"))) {
                String token = hex(16);
                state.getAsJsonObject("tokens").addProperty(token, Instant.now().getEpochSecond() + TOKEN_SECONDS);
                // The refresh token is random and is never stored, so it can never be used, and
                // RFC 6749 says a client-credentials reply should carry none.
                return json(200, obj("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS,
                        "scope", "public", "refresh_token", hex(16)));
            }
        }
        return error(401, "invalid_client");
    }

    static Reply api(Req r) throws IOException {
        if (r.on("GET", "applications/(\\d+)\\.json")) {
            return r.n(1) == i(app(), "id") ? json(200, app()) : error(404, "Application not found");
        }
        if (r.on("POST", "applications/\\d+/(vendor|customer)/(\\d+)/pns/android-registration")) {
            JsonObject user = find("users", r.n(2));
            if (user == null || !s(user, "account_type").equals(r.g[1].equals("vendor") ? "vendor" : "client")) {
                return error(404, "User not found");
            }
            if (blank(r.p("registration_id"))) {
                return error(422, "Registration id is missing");
            }
            state.getAsJsonObject("push_registrations").addProperty(r.g[2], r.p("registration_id"));
            return json(200, obj("user_id", r.n(2), "registration_id", r.p("registration_id")));
        }
        if (r.on("POST", "authenticate\\.json")) {
            JsonObject user = userByEmail(r.p("email"));
            if (user == null || !s(user, "password").equals(r.p("password"))) {
                return error(401, "Invalid email or password.");
            }
            if (num(r.p("business_id")) != i(user, "business_id")) {
                return error(401, "This account does not belong to this business.");
            }
            return json(200, account(user));
        }
        if (r.on("POST", "customers\\.json")) {
            return signUp(r);
        }
        if (r.on("PUT", "customers/(\\d+)\\.json")) {
            JsonObject user = find("users", r.n(1));
            if (user == null) {
                return error(404, "Customer not found");
            }
            for (String key : List.of("first_name", "last_name", "address", "city", "state", "zip", "phone")) {
                if (r.p("customer[" + key + "]") != null) {
                    user.getAsJsonObject("contact_info").addProperty(key, r.p("customer[" + key + "]").trim());
                }
            }
            return json(200, account(user));
        }
        if (r.on("GET", B + "dictionary\\.json")) {
            return json(200, arr("dictionary"));
        }
        if (r.on("GET", B + "customers\\.json")) {
            JsonArray out = new JsonArray();
            for (JsonObject u : customers()) {
                out.add(account(u));
            }
            return json(200, out);
        }
        if (r.on("GET", B + "customers/(\\d+)/appointments\\.json")) {
            return json(200, appointments(r.n(1), null));
        }
        if (r.on("GET", B + "appointments/month/(\\d+)/(\\d+)\\.json")) {
            return json(200, appointments(0, String.format("%04d-%02d", r.n(1), r.n(2))));
        }
        if (r.on("GET", B + "appointments/available_times\\.json")) {
            JsonObject service = service(num(r.p("service_id")));
            LocalDate day;
            try {
                day = LocalDate.parse(String.valueOf(r.p("date")), DateTimeFormatter.ofPattern("yyyy-M-d"));
            } catch (DateTimeParseException e) {
                return error(422, "Date is invalid");
            }
            if (service == null) {
                return error(422, "Service not found");
            }
            JsonArray out = new JsonArray();
            freeTimes(service, day, 0).forEach(out::add);
            return json(200, out);
        }
        if (r.on("POST", B + "appointments/request\\.json")) {
            return request(r);
        }
        if (r.on("POST", B + "appointments\\.json")) {
            return book(r, null);
        }
        if (r.on("PUT", B + "appointments/(\\d+)\\.json") || r.on("DELETE", B + "appointments/(\\d+)\\.json")) {
            JsonObject appointment = find("appointments", r.n(1));
            if (appointment == null) {
                return error(404, "Appointment not found");
            }
            if (r.method.equals("PUT")) {
                return book(r, appointment);
            }
            arr("appointments").remove(appointment);
            return new Reply(204, "application/json", new byte[0]);
        }
        if (r.on("GET", B + "customers/(\\d+)/invoices\\.json") || r.on("GET", B + "invoices\\.json")) {
            int customer = r.g.length > 1 ? r.n(1) : 0;
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("invoices")) {
                if (customer == 0 || i(e.getAsJsonObject(), "customer_id") == customer) {
                    out.add(invoice(e.getAsJsonObject()));
                }
            }
            return json(200, out);
        }
        if (r.on("POST", B + "invoices\\.json")) {
            return createInvoice(r);
        }
        if (r.on("GET", B + "invoices/(\\d+)/(start|complete)_express_checkout\\.json")) {
            return checkout(r, find("invoices", r.n(1)), r.g[2].equals("start"));
        }
        if (r.on("GET", B + "specials\\.json")) {
            return json(200, arr("specials"));
        }
        if (r.on("GET", B + "specials/current\\.json")) {
            JsonObject current = null;
            for (JsonElement e : arr("specials")) {
                JsonObject special = e.getAsJsonObject();
                if (!expired(special) && (current == null || (special.get("is_active").getAsBoolean() && !current.get("is_active").getAsBoolean()))) {
                    current = special;
                }
            }
            return current == null ? error(404, "There is no current special") : json(200, current);
        }
        if (r.on("GET", B + "specials/(\\d+)\\.json")) {
            JsonObject special = find("specials", r.n(1));
            return special == null ? error(404, "Special not found") : json(200, special);
        }
        if (r.on("GET", B + "specials/(\\d+)/qrcode\\.png")) {
            JsonObject special = find("specials", r.n(1));
            if (special == null) {
                return error(404, "Special not found");
            }
            String url = r.site + "/specials/" + r.n(1) + "/redeem?customer_id=" + num(r.p("customer_id"))
                    + "&code=" + URLEncoder.encode(s(special, "coupon_code"), StandardCharsets.UTF_8);
            return new Reply(200, "image/png", png(qr(url)));
        }
        if (r.on("GET", B + "customers/(\\d+)/messages\\.json") || r.on("GET", B + "messages\\.json")) {
            int customer = r.g.length > 1 ? r.n(1) : 0;
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("messages")) {
                JsonObject m = e.getAsJsonObject();
                boolean mine = customer == 0 ? i(m, "to_business_id") > 0
                        : i(m, "to_customer_id") == customer || m.has("to_all_customers") && m.get("to_all_customers").getAsBoolean();
                if (mine) {
                    out.add(message(m));
                }
            }
            return json(200, sorted(out, "created_at", true));
        }
        if (r.on("PUT", "messages/(\\d+)/update_read\\.json") || r.on("DELETE", "messages/(\\d+)\\.json")) {
            JsonObject m = find("messages", r.n(1));
            if (m == null) {
                return error(404, "Message not found");
            }
            if (r.method.equals("PUT")) {
                m.addProperty("read", Boolean.parseBoolean(r.p("read")));
                return json(200, message(m));
            }
            arr("messages").remove(m);
            String prefix = "uploads/messages/" + r.n(1) + "/";
            files.keySet().removeIf(path -> path.startsWith(prefix));
            state.getAsJsonObject("files").keySet().removeIf(path -> path.startsWith(prefix));
            return new Reply(204, "application/json", new byte[0]);
        }
        if (r.on("POST", "messages\\.json")) {
            return sendMessage(r);
        }
        if (r.on("GET", B + "image_gallery_photos\\.json")) {
            return json(200, sorted(arr("photos").deepCopy(), "position", false));
        }
        if (r.on("GET", B + "image_gallery_photos/(\\d+)/download")) {
            JsonObject photo = find("photos", r.n(1));
            if (photo == null) {
                return error(404, "Photo not found");
            }
            Blob blob = files.get(s(photo, "file"));
            return new Reply(200, blob.type(), blob.data());
        }
        if (r.on("GET", B + "info_pages\\.json")) {
            return json(200, sorted(arr("info_pages").deepCopy(), "position", false));
        }
        if (r.on("PUT", "businesses/\\d+\\.json")) {
            for (String key : List.of("street", "city", "state", "zip", "phone", "fax", "description", "facebook_username", "twitter_username")) {
                if (r.p("business[" + key + "]") != null) {
                    biz().addProperty(key, r.p("business[" + key + "]"));
                }
            }
            biz().addProperty("updated_at", now());
            return json(200, biz());
        }
        if (r.on("PUT", B + "update-hours\\.json")) {
            return updateHours(r);
        }
        return error(404, "No route for " + r.method + " " + r.rest);
    }

    static Reply signUp(Req r) {
        String email = r.p("customer[email]") == null ? "" : r.p("customer[email]").trim();
        String password = r.p("customer[password]") == null ? "" : r.p("customer[password]");
        if (num(r.p("business_id")) != i(biz(), "id")) {
            return error(422, "Business not found");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(422, "Email is invalid");
        }
        if (userByEmail(email) != null) {
            return error(422, "Email has already been taken");
        }
        if (password.length() < 6) {
            return error(422, "Password is too short (minimum is 6 characters)");
        }
        if (!password.equals(r.p("customer[password_confirmation]"))) {
            return error(422, "Password confirmation doesn't match Password");
        }
        JsonObject user = obj("id", nextId(), "account_type", "client", "business_id", i(biz(), "id"),
                "email", email, "password", password, "contact_info", new JsonObject(), "created_at", now());
        arr("users").add(user);
        return json(201, account(user));
    }

    /** Books (appointment null) or reschedules; the time must be one of the free times. */
    static Reply book(Req r, JsonObject appointment) {
        JsonObject service = service(num(r.p("appointment[service_id]")));
        JsonObject customer = find("users", num(r.p("appointment[customer_id]")));
        LocalDateTime start = time(r.p("appointment[date]"));
        if (service == null) {
            return error(422, "Please choose a service");
        }
        if (customer == null || !s(customer, "account_type").equals("client")) {
            return error(422, "Customer not found");
        }
        if (start == null) {
            return error(422, "Date is invalid");
        }
        if (!freeTimes(service, start.toLocalDate(), appointment == null ? 0 : i(appointment, "id")).contains(RAILS.format(start))) {
            return error(422, "That time is not available, please pick another time");
        }
        boolean created = appointment == null;
        if (created) {
            appointment = obj("id", nextId(), "business_id", i(biz(), "id"), "created_at", now());
            arr("appointments").add(appointment);
        }
        appointment.addProperty("customer_id", i(customer, "id"));
        appointment.addProperty("service_id", i(service, "id"));
        appointment.addProperty("start_time", RAILS.format(start));
        appointment.addProperty("end_time", RAILS.format(start.plusMinutes(i(service, "minutes_required"))));
        appointment.addProperty("updated_at", now());
        if (r.p("customer_reminder[date]") != null) {
            appointment.addProperty("reminder_at", r.p("customer_reminder[date]"));
        }
        return json(created ? 201 : 200, appointment(appointment));
    }

    /** Start times on the slot grid within that day's hours, in the future, not overlapping a booking. */
    static List<String> freeTimes(JsonObject service, LocalDate day, int ignoredAppointment) {
        List<String> out = new ArrayList<>();
        int weekday = day.getDayOfWeek().getValue() % 7;
        for (JsonElement e : biz().getAsJsonArray("hours")) {
            JsonObject hours = e.getAsJsonObject();
            if (i(hours, "weekday_index") != weekday || !hours.get("open").getAsBoolean()) {
                continue;
            }
            int minutes = i(service, "minutes_required");
            LocalDateTime close = day.atTime(time(s(hours, "close_time")).toLocalTime());
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            for (LocalDateTime t = day.atTime(time(s(hours, "open_time")).toLocalTime()); !t.plusMinutes(minutes).isAfter(close); t = t.plusMinutes(SLOT_MINUTES)) {
                boolean free = t.isAfter(now);
                for (JsonElement a : arr("appointments")) {
                    JsonObject booked = a.getAsJsonObject();
                    if (i(booked, "id") != ignoredAppointment && time(s(booked, "start_time")).isBefore(t.plusMinutes(minutes))
                            && t.isBefore(time(s(booked, "end_time")))) {
                        free = false;
                    }
                }
                if (free) {
                    out.add(RAILS.format(t));
                }
            }
        }
        return out;
    }

    static JsonArray appointments(int customer, String month) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("appointments")) {
            JsonObject a = e.getAsJsonObject();
            if (customer > 0 ? i(a, "customer_id") == customer : s(a, "start_time").startsWith(month)) {
                out.add(appointment(a));
            }
        }
        return sorted(out, "start_time", false);
    }

    static JsonObject appointment(JsonObject a) {
        JsonObject out = a.deepCopy();
        out.addProperty("date", s(a, "start_time").substring(0, 10));
        out.add("service", service(i(a, "service_id")));
        JsonObject user = find("users", i(a, "customer_id"));
        if (user != null) {
            JsonObject customer = user.getAsJsonObject("contact_info").deepCopy();
            customer.addProperty("email", s(user, "email"));
            out.add("customer", customer);
        }
        return out;
    }

    static Reply request(Req r) {
        JsonObject customer = find("users", num(r.p("appointment_request[customer_id]")));
        String type = r.p("appointment_request[type]");
        if (customer == null || !s(customer, "account_type").equals("client")) {
            return error(422, "Customer not found");
        }
        if (!List.of("flexible", "urgent", "specific").contains(type)) {
            return error(422, "Request type is invalid");
        }
        if (type.equals("specific") && blank(r.p("appointment_request[date]"))) {
            return error(422, "Please choose a date");
        }
        JsonArray services = new JsonArray();
        String ids = r.p("appointment_request[services]") != null ? r.p("appointment_request[services]") : r.p("appointment[service_id]");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (service(num(id.trim())) == null) {
                return error(422, "Service " + id + " not found");
            }
            services.add(num(id.trim()));
        }
        JsonObject request = obj("id", nextId(), "business_id", i(biz(), "id"), "customer_id", i(customer, "id"), "type", type,
                "date", r.p("appointment_request[date]"), "service_details", r.p("appointment_request[service_details]"),
                "services", services, "created_at", now());
        arr("appointment_requests").add(request);
        return json(201, request);
    }

    static Reply createInvoice(Req r) {
        JsonObject customer = null;
        if (r.p("invoice[customer_id]") != null) {
            customer = find("users", num(r.p("invoice[customer_id]")));
            if (customer == null || !s(customer, "account_type").equals("client")) {
                return error(422, "Customer not found");
            }
        }
        String email = String.valueOf(r.p("invoice[customer_email]")).trim();
        if (customer == null && userByEmail(email) != null && s(userByEmail(email), "account_type").equals("client")) {
            customer = userByEmail(email);
        }
        email = customer != null ? s(customer, "email") : email;
        float amount;
        try {
            amount = Float.parseFloat(String.valueOf(r.p("invoice[amount]")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        LocalDateTime date = time(r.p("invoice[date_of_service]"));
        for (Locale locale : List.of(Locale.US, Locale.getDefault())) {
            try {
                date = date != null ? date : LocalDate.parse(String.valueOf(r.p("invoice[date_of_service]")),
                        DateTimeFormatter.ofPattern("MMMM d, yyyy", locale)).atTime(12, 0);
            } catch (DateTimeParseException ignored) {
                // try the next locale
            }
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(422, "Customer email is invalid");
        }
        if (!(amount > 0)) {
            return error(422, "Amount must be greater than 0");
        }
        if (date == null) {
            return error(422, "Date of service is invalid");
        }
        JsonObject invoice = obj("id", nextId(), "business_id", i(biz(), "id"), "customer_id", customer == null ? 0 : i(customer, "id"),
                "customer_email", email, "description", r.p("invoice[description]"), "amount", amount, "tip", 0,
                "date_of_service", RAILS.format(date), "paid", false, "created_at", now(), "updated_at", now());
        arr("invoices").add(invoice);
        return json(201, invoice(invoice));
    }

    static JsonObject invoice(JsonObject invoice) {
        JsonObject out = invoice.deepCopy();
        out.addProperty("total", invoice.get("amount").getAsFloat() + invoice.get("tip").getAsFloat());
        JsonObject customer = find("users", i(invoice, "customer_id"));
        if (customer != null) {
            out.add("customer", account(customer));
        }
        return out;
    }

    /** GETs the client parses must answer 200: a refusal is a Checkout without token (or an unpaid Invoice). */
    static Reply checkout(Req r, JsonObject invoice, boolean start) {
        if (invoice == null) {
            return error(200, "Invoice not found");
        }
        if (!start) {
            if (invoice.has("checkout_token") && invoice.has("payment_approved") && !invoice.get("paid").getAsBoolean()) {
                invoice.addProperty("paid", true);
                invoice.addProperty("updated_at", now());
            }
            return json(200, invoice(invoice));
        }
        if (invoice.get("paid").getAsBoolean()) {
            return json(200, obj("error", "This invoice is already paid"));
        }
        String token = "EC-" + hex(8).toUpperCase(Locale.ROOT);
        invoice.addProperty("checkout_token", token);
        String back = r.site + "/paypal/%s?invoice=" + i(invoice, "id");
        return json(200, obj("token", token,
                "paypal_purchase_url", "https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=" + token,
                "success_redirect_url", String.format(back, "success"), "cancel_redirect_url", String.format(back, "cancel")));
    }

    static Reply sendMessage(Req r) {
        JsonObject message = obj("id", nextId(), "subject", r.p("message[subject]"), "body", r.p("message[body]"),
                "read", false, "created_at", now());
        if (r.p("message[from_business_id]") != null) {
            if (num(r.p("message[from_business_id]")) != i(biz(), "id")) {
                return error(422, "Business not found");
            }
            message.addProperty("from_business_id", i(biz(), "id"));
            if ("true".equals(r.p("message[to_all_customers]"))) {
                message.addProperty("to_all_customers", true);
            } else if (customers().contains(find("users", num(r.p("message[to_customer_id]"))))) {
                message.addProperty("to_customer_id", num(r.p("message[to_customer_id]")));
            } else {
                return error(422, "Recipient not found");
            }
        } else {
            JsonObject from = find("users", num(r.p("message[from_customer_id]")));
            if (from == null || !s(from, "account_type").equals("client")) {
                return error(422, "Sender not found");
            }
            if (num(r.p("message[to_business_id]")) != i(biz(), "id")) {
                return error(422, "Business not found");
            }
            message.addProperty("from_customer_id", i(from, "id"));
            message.addProperty("to_business_id", i(biz(), "id"));
        }
        if (blank(r.p("message[subject]")) && blank(r.p("message[body]")) && r.files.isEmpty()) {
            return error(422, "Message is empty");
        }
        for (String key : List.of("latitude", "longitude")) {
            if (r.p("message[" + key + "]") != null) {
                message.addProperty(key, Double.parseDouble(r.p("message[" + key + "]")));
            }
        }
        String dir = "uploads/messages/" + i(message, "id") + "/";
        JsonArray photos = new JsonArray();
        JsonArray videos = new JsonArray();
        int n = 0;
        for (Map.Entry<String, List<Part>> e : r.files.entrySet()) {
            for (Part part : e.getValue()) {
                String path = dir + (++n) + "-" + part.filename().replaceAll("[^A-Za-z0-9._-]", "_");
                store(path, part.type(), part.data());
                switch (e.getKey()) {
                    case "message[photo]" -> message.addProperty("photo", path);
                    case "photo_attachments[]" -> photos.add(path);
                    case "message[audio_message]" -> message.addProperty("audio_message", path);
                    case "video_attachments[]" -> {
                        store(path + "-thumb.png", "image/png", png(solid(Color.DARK_GRAY, 160, 120)));
                        videos.add(obj("video_path", path, "thumbnail_path", path + "-thumb.png"));
                    }
                    default -> { }
                }
            }
        }
        if (photos.size() > 0) {
            message.add("photos", photos);
        }
        if (videos.size() > 0) {
            message.add("videos", videos);
        }
        arr("messages").add(message);
        return json(201, message(message));
    }

    static JsonObject message(JsonObject m) {
        JsonObject out = m.deepCopy();
        JsonObject from = find("users", i(m, "from_customer_id"));
        if (from != null) {
            out.add("from_customer", account(from));
        }
        if (m.has("latitude") && m.has("longitude")) {
            out.add("location", obj("latitude", m.get("latitude"), "longitude", m.get("longitude")));
        }
        return out;
    }

    static Reply updateHours(Req r) {
        int index = num(r.p("hour[weekday_index]"));
        JsonArray hours = biz().getAsJsonArray("hours");
        if (r.p("hour[weekday_index]") == null || index < 0 || index >= hours.size()) {
            return error(422, "Weekday is invalid");
        }
        JsonObject day = hours.get(index).getAsJsonObject();
        boolean open = "true".equals(r.p("hour[open]"));
        if (open) {
            LocalDateTime from = time(r.p("hour[open_time]"));
            LocalDateTime to = time(r.p("hour[close_time]"));
            if (from == null || to == null) {
                return error(422, "Opening times are invalid");
            }
            if (!to.toLocalTime().isAfter(from.toLocalTime())) {
                return error(422, "Closing time must be after opening time");
            }
            day.addProperty("open_time", RAILS.format(from));
            day.addProperty("close_time", RAILS.format(to));
        }
        day.addProperty("open", open);
        biz().addProperty("updated_at", now());
        return json(200, day);
    }

    /** Plain assets and pages outside /api/v2/: no token. */
    static Reply page(Req r) {
        if (r.method.equals("GET") && files.containsKey(r.rest)) {
            Blob blob = files.get(r.rest);
            return new Reply(200, blob.type(), blob.data());
        }
        if (r.on("GET", "specials/(\\d+)/redeem")) {
            return json(200, redeem(r.n(1), num(r.p("customer_id")), r.p("code")));
        }
        String name = esc(s(biz(), "name"));
        if (r.on("GET", "businesses/\\d+/blog\\.rss")) {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                    .append(name).append("</title><link>").append(r.site).append("/businesses/").append(i(biz(), "id"))
                    .append("/website</link><description>News from ").append(name).append("</description>\n");
            for (JsonElement e : sorted(arr("blog_posts").deepCopy(), "published_at", true)) {
                JsonObject post = e.getAsJsonObject();
                String link = r.site + "/businesses/" + i(biz(), "id") + "/blog/" + i(post, "id");
                rss.append("<item><title>").append(esc(s(post, "title"))).append("</title><link>").append(link)
                        .append("</link><guid>").append(link).append("</guid><description>").append(esc(s(post, "content")))
                        .append("</description><category>").append(esc(s(post, "category"))).append("</category>");
                LocalDateTime published = time(s(post, "published_at"));
                if (published != null) {
                    rss.append("<pubDate>").append(RFC822.format(published.atOffset(ZoneOffset.UTC))).append("</pubDate>");
                }
                rss.append("</item>\n");
            }
            return new Reply(200, "application/rss+xml; charset=utf-8", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (r.on("GET", "businesses/\\d+/blog/(\\d+)") && find("blog_posts", r.n(1)) != null) {
            JsonObject post = find("blog_posts", r.n(1));
            return html(esc(s(post, "title")), s(post, "content"));
        }
        if (r.on("GET", "businesses/\\d+/website")) {
            StringBuilder body = new StringBuilder("<p>").append(esc(s(biz(), "description"))).append("</p><p>")
                    .append(esc(s(biz(), "street"))).append("<br>").append(esc(s(biz(), "city") + " " + s(biz(), "state") + " " + s(biz(), "zip")))
                    .append("<br>Phone: ").append(esc(s(biz(), "phone"))).append("</p><ul>");
            for (JsonElement e : biz().getAsJsonArray("hours")) {
                JsonObject day = e.getAsJsonObject();
                body.append("<li>").append(s(day, "weekday_name")).append(": ").append(day.get("open").getAsBoolean()
                        ? time(s(day, "open_time")).toLocalTime() + " - " + time(s(day, "close_time")).toLocalTime() : "closed").append("</li>");
            }
            return html(name, body.append("</ul>").toString());
        }
        if (r.on("GET", "customers/password/new")) {
            return html("Forgot your password?", "<p>To reset the password of your " + name + " account, call us at "
                    + esc(s(biz(), "phone")) + ".</p>");
        }
        if (r.on("GET", "paypal/(success|cancel)")) {
            return html(name, r.g[1].equals("success") ? "<p>Payment submitted.</p>" : "<p>Payment cancelled.</p>");
        }
        return new Reply(404, "text/plain; charset=utf-8", ("Not found: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    /** The redeem URL a special's QR code carries; answers a Coupon. */
    static JsonObject redeem(int specialId, int customerId, String code) {
        JsonObject special = find("specials", specialId);
        JsonObject coupon = obj("special_id", specialId, "success", false);
        JsonObject customer = find("users", customerId);
        if (special == null || !s(special, "coupon_code").equals(code)) {
            coupon.addProperty("error", "Unknown coupon");
        } else if (expired(special)) {
            coupon.addProperty("error", "This coupon has expired");
        } else if (customer == null || !s(customer, "account_type").equals("client")) {
            coupon.addProperty("error", "Unknown customer");
        } else {
            for (JsonElement e : arr("redemptions")) {
                if (i(e.getAsJsonObject(), "special_id") == specialId && i(e.getAsJsonObject(), "customer_id") == customerId) {
                    coupon.addProperty("error", "This coupon was already redeemed");
                    return coupon;
                }
            }
            arr("redemptions").add(obj("special_id", specialId, "customer_id", customerId, "redeemed_at", now()));
            coupon.addProperty("success", true);
        }
        return coupon;
    }

    // ---- request reading

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // the raw target: a path starting "//" (the website page) would otherwise read as a host
        String[] target = ex.getRequestURI().toString().split("\\?", 2);
        r.path = URLDecoder.decode(target[0].replaceAll("/{2,}", "/"), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.site = host == null ? base : "https://" + host;
        form(r, target.length > 1 ? target[1] : null);
        byte[] body = ex.getRequestBody().readAllBytes();
        r.body = new String(body, StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(r, body, attribute(type, "boundary"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r, r.body);
        }
        return r;
    }

    /** A pair without '=' has a null value (the client's null fields). */
    static void form(Req r, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (value != null) {
                r.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    static void multipart(Req r, byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        while (at >= delimiter.length - 2 && at + 2 <= body.length && body[at] != '-') {
            int headersEnd = indexOf(body, blank, at);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^;\\r\\n]+)").matcher(headers);
            String contentType = type.find() ? type.group(1).trim() : "application/octet-stream";
            if (filename != null) {
                r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(filename, contentType, data));
            } else {
                String charset = attribute(headers, "charset");
                r.params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
            }
            at = next + delimiter.length;
        }
    }

    static String attribute(String text, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(text);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    // ---- state helpers

    static JsonObject app() {
        return state.getAsJsonObject("application");
    }

    static JsonObject biz() {
        return app().getAsJsonObject("business");
    }

    static JsonArray arr(String key) {
        return state.getAsJsonArray(key);
    }

    static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (i(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject find(String key, int id) {
        return find(arr(key), id);
    }

    static JsonObject service(int id) {
        return find(biz().getAsJsonArray("services"), id);
    }

    static JsonObject userByEmail(String email) {
        for (JsonElement e : arr("users")) {
            if (s(e.getAsJsonObject(), "email").equalsIgnoreCase(String.valueOf(email).trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static List<JsonObject> customers() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("users")) {
            if (s(e.getAsJsonObject(), "account_type").equals("client") && i(e.getAsJsonObject(), "business_id") == i(biz(), "id")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    static JsonObject account(JsonObject user) {
        return obj("account_type", s(user, "account_type"), "user", obj("id", i(user, "id"), "email", s(user, "email")),
                "contact_info", user.getAsJsonObject("contact_info").deepCopy());
    }

    static boolean expired(JsonObject special) {
        return !LocalDate.now(ZoneOffset.UTC).isBefore(LocalDate.parse(s(special, "expiration_date")));
    }

    static int nextId() {
        int id = state.get("next_id").getAsInt();
        state.addProperty("next_id", id + 1);
        return id;
    }

    static void store(String path, String type, byte[] data) {
        files.put(path, new Blob(type, data));
        state.getAsJsonObject("files").addProperty(path, "upload:" + type + ":" + data.length + " bytes");
    }

    static JsonArray sorted(JsonArray list, String key, boolean descending) {
        List<JsonElement> items = new ArrayList<>(list.asList());
        Comparator<JsonElement> order = Comparator.comparing(e -> e.getAsJsonObject().get(key).getAsString());
        if (key.equals("position")) {
            order = Comparator.comparingInt(e -> e.getAsJsonObject().get(key).getAsInt());
        }
        items.sort(descending ? order.reversed() : order);
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static int num(String text) {
        try {
            return Integer.parseInt(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Keys and values alternate; values are String, Number, Boolean or JsonElement. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            Object v = pairs[k + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[k], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[k], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) pairs[k], (Boolean) v);
            } else {
                o.addProperty((String) pairs[k], (String) v);
            }
        }
        return o;
    }

    /** The client's date-times: "yyyy-MM-ddTHH:mm:ssZ" in UTC, midnight possibly written as hour 24 (kk). */
    static LocalDateTime time(String text) {
        if (text == null) {
            return null;
        }
        try {
            return LocalDateTime.parse(text.replaceFirst("Z$", "").replaceFirst("T24:", "T00:"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String now() {
        return RAILS.format(LocalDateTime.now(ZoneOffset.UTC));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String typeOf(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "mp4" -> "video/mp4";
            case "m4a" -> "audio/mp4";
            default -> "application/octet-stream";
        };
    }

    static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- replies and images

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
        return json(status, obj("error", message));
    }

    static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static BufferedImage solid(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    static BufferedImage qr(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return image;
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
