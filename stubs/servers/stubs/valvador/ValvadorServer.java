// Stand-in for the Valvador scheduling service (https://www.valvador.com/api/v2/) that
// com.valvador.ValvadorClient calls. In-memory state loaded from stubs/seed/valvador.json.
// Every reply is the envelope {"status":200,"status_description":"OK",...}; GETs always answer
// HTTP 200, failures of POST and DELETE carry the envelope status as HTTP status too. The
// business server's control POST /_stub/valvador_status?method=M&path=P&status=N makes the next
// M P request answer HTTP status N.
package stubs.valvador;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class ValvadorServer {

    static final String API = "/api/v2/";
    static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Gson gson = new Gson();

    static class Item { int id; String name; }
    static class Location extends Item {}
    /** length in minutes */
    static class Service extends Item { int length; }
    static class Employee extends Item { int location_id; }
    /** weekday 0 = Sunday .. 6 = Saturday; open and close "HH:mm". */
    static class Hours { int weekday; String open, close; }
    static class Company {
        int id;
        String name;
        int slot_minutes;
        List<Location> locations = new ArrayList<>();
        List<Service> services = new ArrayList<>();
        List<Employee> employees = new ArrayList<>();
        List<Hours> hours = new ArrayList<>();
    }
    static class Account { String email, token; int company_id; }
    /** Also the booking request ("data" form field). Seed bookings give day_offset and time instead of dates. */
    static class Appointment {
        int id, company_id, location_id, service_id, employee_id;
        String start_date, end_date, client_name, client_email, note;
        Service service;
        Integer day_offset;
        String time;
    }
    static class State {
        List<Company> companies = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
        List<Appointment> appointments = new ArrayList<>();
        /** session token -> account email */
        Map<String, String> sessions = new LinkedHashMap<>();
        int next_id = 1;
    }

    static State state;
    /** "METHOD path" -> HTTP status that the next such request answers; cleared by reset. */
    public static final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    private ValvadorServer() {}

    public static void start(SSLContext ssl, int port) throws IOException {
        reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ValvadorServer::handle);
        server.start();
    }

    /** Reloads the seed; seed bookings are placed day_offset days from today. */
    public static synchronized void reset() {
        File seed = new File(System.getProperty("stubs.dir", "stubs"), "seed/valvador.json");
        State loaded;
        try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
            loaded = gson.fromJson(reader, State.class);
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + seed, e);
        }
        for (Appointment a : loaded.appointments) {
            Company company = company(loaded, a.company_id);
            Service service = find(company.services, a.service_id);
            LocalDateTime start = LocalDate.now(ZoneOffset.UTC).plusDays(a.day_offset).atTime(LocalTime.parse(a.time));
            a.start_date = start.format(SLOT);
            a.end_date = start.plusMinutes(service.length).format(SLOT);
            a.service = service;
            a.day_offset = null;
            a.time = null;
            loaded.next_id = Math.max(loaded.next_id, a.id + 1);
        }
        state = loaded;
        statuses.clear();
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getQuery(), false);
        JsonObject reply;
        try {
            if (path.equals("/_stub/state")) {
                send(ex, 200, gson.toJson(state));
                return;
            }
            Integer forced = statuses.remove(method + " " + path);
            if (forced != null) {
                send(ex, forced, envelope(forced, "Unavailable").toString());
                return;
            }
            String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
            if (method.equals("POST") && parts.length == 2 && parts[0].equals("account") && parts[1].equals("authenticate")) {
                reply = authenticate(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
            } else if (parts.length == 3 && parts[0].equals("company")) {
                int companyId = Integer.parseInt(parts[1]);
                String what = parts[2];
                if (method.equals("GET") && what.equals("location")) {
                    reply = list(companyId, "locations");
                } else if (method.equals("GET") && what.equals("service")) {
                    reply = list(companyId, "services");
                } else if (method.equals("GET") && what.equals("employee")) {
                    reply = list(companyId, "employees");
                } else if (method.equals("GET") && what.equals("availability")) {
                    reply = availability(companyId, query);
                } else if (method.equals("GET") && what.equals("appointment")) {
                    reply = appointments(companyId, query);
                } else if (method.equals("POST") && what.equals("appointment")) {
                    Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
                    reply = book(companyId, query.get("session_token"), gson.fromJson(form.get("data"), Appointment.class));
                } else {
                    reply = envelope(404, "Not found");
                }
            } else if (method.equals("DELETE") && parts.length == 2 && parts[0].equals("appointment")) {
                reply = cancel(Integer.parseInt(parts[1]), query.get("session_token"));
            } else {
                reply = envelope(404, "Not found");
            }
        } catch (RuntimeException e) {
            reply = envelope(400, "Bad request: " + e.getMessage());
        }
        int status = reply.get("status").getAsInt();
        send(ex, method.equals("GET") ? 200 : status, reply.toString());
    }

    static JsonObject authenticate(Map<String, String> form) {
        for (Account account : state.accounts) {
            if (account.email.equals(form.get("email")) && account.token.equals(form.get("token"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                state.sessions.put(session, account.email);
                JsonObject reply = envelope(200, "OK");
                reply.addProperty("session_token", session);
                reply.addProperty("company_id", account.company_id);
                return reply;
            }
        }
        return envelope(401, "Invalid email or token");
    }

    static JsonObject list(int companyId, String key) {
        Company company = company(state, companyId);
        if (company == null) {
            return with(envelope(404, "Unknown company"), key, new ArrayList<>());
        }
        Object items = key.equals("locations") ? company.locations : key.equals("services") ? company.services : company.employees;
        return with(envelope(200, "OK"), key, items);
    }

    static JsonObject availability(int companyId, Map<String, String> query) {
        List<String> slots = new ArrayList<>();
        JsonObject error = check(companyId, query.get("session_token"));
        if (error != null) {
            return with(error, "slots", slots);
        }
        Company company = company(state, companyId);
        Service service = find(company.services, number(query.get("service_id")));
        if (service == null) {
            return with(envelope(404, "Unknown service"), "slots", slots);
        }
        LocalDate day = LocalDate.parse(query.get("start_date"));
        Hours hours = hours(company, day);
        if (hours != null) {
            LocalDateTime start = day.atTime(LocalTime.parse(hours.open));
            LocalDateTime close = day.atTime(LocalTime.parse(hours.close));
            for (; !start.plusMinutes(service.length).isAfter(close); start = start.plusMinutes(company.slot_minutes)) {
                if (freeEmployee(company, number(query.get("location_id")), number(query.get("employee_id")), service, start) != null) {
                    slots.add(start.format(SLOT));
                }
            }
        }
        return with(envelope(200, "OK"), "slots", slots);
    }

    static JsonObject appointments(int companyId, Map<String, String> query) {
        List<Appointment> found = new ArrayList<>();
        JsonObject error = check(companyId, query.get("session_token"));
        if (error != null) {
            return with(error, "appointments", found);
        }
        int locationId = number(query.get("location_id"));
        int employeeId = number(query.get("employee_id"));
        String from = query.get("start_date");
        String to = query.get("end_date");
        String email = query.get("client_email");
        for (Appointment a : state.appointments) {
            String day = a.start_date.substring(0, 10);
            if (a.company_id == companyId
                    && (locationId <= 0 || a.location_id == locationId)
                    && (employeeId <= 0 || a.employee_id == employeeId)
                    && (from == null || day.compareTo(from) >= 0)
                    && (to == null || day.compareTo(to) <= 0)
                    && (email == null || email.equalsIgnoreCase(a.client_email))) {
                found.add(a);
            }
        }
        found.sort((x, y) -> x.start_date.compareTo(y.start_date));
        return with(envelope(200, "OK"), "appointments", found);
    }

    static JsonObject book(int companyId, String session, Appointment request) {
        JsonObject error = check(companyId, session);
        if (error != null) {
            return error;
        }
        Company company = company(state, companyId);
        Service service = find(company.services, request.service_id);
        if (service == null) {
            return envelope(404, "Unknown service");
        }
        LocalDateTime start = LocalDateTime.parse(request.start_date, SLOT);
        Employee employee = freeEmployee(company, request.location_id, request.employee_id, service, start);
        if (employee == null) {
            return envelope(409, "The requested time is unavailable");
        }
        Appointment a = new Appointment();
        a.id = state.next_id++;
        a.company_id = companyId;
        a.location_id = employee.location_id;
        a.service_id = service.id;
        a.employee_id = employee.id;
        a.start_date = start.format(SLOT);
        a.end_date = start.plusMinutes(service.length).format(SLOT);
        a.client_name = request.client_name;
        a.client_email = request.client_email;
        a.note = request.note;
        a.service = service;
        state.appointments.add(a);
        return with(envelope(200, "OK"), "appointment", a);
    }

    static JsonObject cancel(int id, String session) {
        for (Appointment a : state.appointments) {
            if (a.id == id) {
                JsonObject error = check(a.company_id, session);
                if (error != null) {
                    return error;
                }
                state.appointments.remove(a);
                return with(envelope(200, "OK"), "appointment", a);
            }
        }
        return envelope(404, "Unknown appointment");
    }

    /** null when the session belongs to an account of the company, else the error envelope. */
    static JsonObject check(int companyId, String session) {
        String email = session == null ? null : state.sessions.get(session);
        for (Account account : state.accounts) {
            if (account.email.equals(email)) {
                if (account.company_id != companyId) {
                    return envelope(403, "Not an account of this company");
                }
                return company(state, companyId) == null ? envelope(404, "Unknown company") : null;
            }
        }
        return envelope(401, "Invalid session token");
    }

    /**
     * The first employee who can take the service at start: at the location and the employee
     * asked for (a non-positive or unknown id means any), within the day's working hours, not in
     * the past, and with no overlapping booking. null when nobody can.
     */
    static Employee freeEmployee(Company company, int locationId, int employeeId, Service service, LocalDateTime start) {
        LocalDateTime end = start.plusMinutes(service.length);
        Hours hours = hours(company, start.toLocalDate());
        if (hours == null || start.isBefore(LocalDateTime.now(ZoneOffset.UTC))
                || start.toLocalTime().isBefore(LocalTime.parse(hours.open))
                || end.isAfter(start.toLocalDate().atTime(LocalTime.parse(hours.close)))) {
            return null;
        }
        boolean anyLocation = find(company.locations, locationId) == null;
        boolean anyEmployee = find(company.employees, employeeId) == null;
        for (Employee employee : company.employees) {
            if ((anyLocation || employee.location_id == locationId) && (anyEmployee || employee.id == employeeId)
                    && !booked(company, employee, start, end)) {
                return employee;
            }
        }
        return null;
    }

    static boolean booked(Company company, Employee employee, LocalDateTime start, LocalDateTime end) {
        for (Appointment a : state.appointments) {
            if (a.company_id == company.id && a.employee_id == employee.id
                    && LocalDateTime.parse(a.start_date, SLOT).isBefore(end)
                    && start.isBefore(LocalDateTime.parse(a.end_date, SLOT))) {
                return true;
            }
        }
        return false;
    }

    static Hours hours(Company company, LocalDate day) {
        int weekday = day.getDayOfWeek().getValue() % 7;
        for (Hours hours : company.hours) {
            if (hours.weekday == weekday) {
                return hours;
            }
        }
        return null;
    }

    static Company company(State s, int id) {
        for (Company company : s.companies) {
            if (company.id == id) {
                return company;
            }
        }
        return null;
    }

    static <T extends Item> T find(List<T> items, int id) {
        for (T item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    static int number(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    static JsonObject envelope(int status, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("status_description", description);
        return reply;
    }

    static JsonObject with(JsonObject reply, String key, Object value) {
        reply.add(key, gson.toJsonTree(value));
        return reply;
    }

    /** Query strings arrive unencoded from the client (getQuery decodes %XX only); form bodies are urlencoded. */
    static Map<String, String> parse(String text, boolean form) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    values.put(form ? URLDecoder.decode(name, StandardCharsets.UTF_8) : name,
                            form ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
                }
            }
        }
        return values;
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
