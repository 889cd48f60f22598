/*
 * Each HTTP call goes through handle, which logs it in requests, takes any one-shot status queued
 * in failures for the same "METHOD path", and otherwise runs route while holding the lock on data,
 * so handlers that read and change the JSON tree never interleave. route picks a handler by method
 * and path. Calls after the sign-in, SSO, SMS, picture and survey routes need a gsg-auth header
 * holding a token from login or the SSO form, looked up in the in-memory tokens map. A Failure
 * thrown anywhere becomes an error reply with its status, and any other runtime exception becomes
 * a 400.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the company's HTTP API, and on the same server for the SMS gateway and the SSO
 * and LinkedIn sign-in services. Every answer is worked out from the JSON data file (users,
 * organizations, lines, devices, charges, tickets, surveys), which the calls also change: a login
 * issues a token, a ticket POST stores a ticket, a forgotten password is replaced and mailed.
 * Paths and shapes are the ones MyConsts and its callers use (/work/plan/consts-map.txt).
 */
public final class ApiServer {

    /** Sends one mail through the SMTP stand-in. */
    public interface Mailer {
        void send(String to, String from, String subject, String body);
    }

    /** A message the SMS gateway accepted, as the receiving phone gets it. */
    public static final class Sms {
        public final String from, to, body;

        Sms(String from, String to, String body) {
            this.from = from;
            this.to = to;
            this.body = body;
        }
    }

    static final String EXPIRED = "Your session has expired. Please sign in again.";

    final JsonObject data;
    final List<Sms> messages = new CopyOnWriteArrayList<>();
    /** Every call that reached the server, as "METHOD path", oldest first. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Calls ("METHOD path") to answer once with a status and no body, as a failing gateway does. */
    final Map<String, Integer> failures = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Mailer mailer;
    final HttpServer server;
    final String base;
    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();

    ApiServer(Path dataFile, Mailer mailer) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String name : new String[]{"files", "ticketFiles", "surveyResponses"}) {
            if (!data.has(name)) {
                data.add(name, new JsonArray());
            }
        }
        this.mailer = mailer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A failed call: its status and message. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(method + " " + path);
            Integer failure = failures.remove(method + " " + path);
            if (failure != null) {
                reply = new Reply(failure, "text/plain", new byte[0]);
            } else {
                synchronized (data) {
                    reply = route(method, path, query, new String(body, StandardCharsets.UTF_8), exchange);
                }
            }
        } catch (Failure e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(400, "The request could not be read: " + e);
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, String query, String body, HttpExchange exchange) {
        Matcher m;
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("auth/login")) return login(json(body));
        if (post && path.equals("auth/forgotpassword")) return forgotPassword(json(body));
        if (post && path.equals("auth/changepassword")) return changePassword(json(body));
        if (get && (m = match("auth/user/([^/]+)", path)) != null) {
            JsonObject result = new JsonObject();
            result.add("GetUserResult", profile(userOfToken(m.group(1))));
            return ok(result);
        }
        if (path.startsWith("sso/")) return sso(post, form(body));
        if (post && (m = match("sms/Accounts/([^/]+)/Messages\\.json", path)) != null) {
            return sms(m.group(1), exchange.getRequestHeaders().getFirst("Authorization"), form(body));
        }
        if (get && (m = match("linkedin/picture/(\\w+)\\.png", path)) != null) return picture(m.group(1));
        if (post && path.equals("surveys/pending")) return pendingSurveys(json(body));
        if (post && path.equals("surveys/update")) return updateSurvey(json(body));
        if (get && (m = match("surveys/(\\w+)", path)) != null) return surveyForm(m.group(1));
        if (post && (m = match("surveys/(\\w+)/responses", path)) != null) return surveyResponse(m.group(1), json(body));

        // Everything below needs the token of a signed-in user.
        JsonObject user = userOfToken(exchange.getRequestHeaders().getFirst("gsg-auth"));
        String userId = str(user, "Id");
        if (get && (m = match("auth/organization/([^/]+)/([^/]+)", path)) != null) {
            JsonObject org = organization(m.group(1));
            JsonObject details = new JsonObject();
            details.add("IsPolicyEnabled", org.get("IsPolicyEnabled"));
            details.add("IsOnBoardingEnabled", org.get("IsOnBoardingEnabled"));
            JsonObject result = new JsonObject();
            result.addProperty("statusCode", "200");
            result.add("OrganizationDetails", details);
            return ok(result);
        }
        if (get && path.equals("auth/userpreference")) {
            JsonObject result = new JsonObject();
            result.add("GetUserPreferenceResult", user.get("Preferences"));
            return ok(result);
        }
        if (get && path.equals("auth/selfservicetickets")) {
            JsonObject result = new JsonObject();
            result.add("GetSelfServiceTicketsResult", organization(str(user, "LevelValue")).get("RequestTypes"));
            return ok(result);
        }
        if (get && (m = match("odata/Users\\(([^)]*)\\)", path)) != null) {
            return ok(profile(find(all("users"), "Id", m.group(1), "user")));
        }
        if (path.equals("odata/Tickets")) {
            if (get) {
                List<JsonObject> tickets = owned("tickets", "ReportedById", userId);
                tickets.sort((a, b) -> str(b, "CreatedDate").compareTo(str(a, "CreatedDate")));
                List<JsonObject> shown = new ArrayList<>();
                for (JsonObject ticket : tickets) shown.add(ticketView(ticket));
                return ok(value(shown));
            }
            if (post) return saveTicket(user, form(body));
        }
        if (get && (m = match("odata/Tickets\\(([^)]*)\\)", path)) != null) {
            return ok(ticketView(find(owned("tickets", "ReportedById", userId), "Id", m.group(1), "ticket")));
        }
        if (post && path.equals("odata/Files")) return saveFile(form(body));
        if (post && path.equals("odata/TicketFiles")) {
            JsonObject link = json(body);
            data.getAsJsonArray("ticketFiles").add(link);
            return ok(link);
        }
        if (get && path.equals("odata/ServiceNumbers")) return ok(value(owned("lines", "UserId", userId)));
        if (get && (m = match("odata/ServiceNumbers\\(([^)]*)\\)/Devices", path)) != null) {
            return ok(value(owned("wirelessDevices", "WirelessNumberId", m.group(1))));
        }
        if (get && (m = match("odata/ServiceNumbers\\(([^)]*)\\)/CostBreakup", path)) != null) {
            return costBreakup(m.group(1));
        }
        if (get && path.equals("odata/CostHistory")) return costHistory(userId, Integer.parseInt(param(query, "months")));
        if (get && path.equals("odata/WirelessDevices")) {
            List<JsonObject> devices = new ArrayList<>();
            for (JsonObject line : owned("lines", "UserId", userId)) {
                devices.addAll(owned("wirelessDevices", "WirelessNumberId", str(line, "Id")));
            }
            return ok(value(devices));
        }
        if (get && path.equals("odata/Devices")) return ok(value(owned("devices", "UserId", userId)));
        if (get && (m = match("odata/Devices\\(([^)]*)\\)", path)) != null) {
            List<JsonObject> one = new ArrayList<>();
            one.add(find(owned("devices", "UserId", userId), "Id", m.group(1), "device"));
            return ok(value(one));
        }
        if (get && path.equals("linkedin/me")) {
            JsonObject profile = user.getAsJsonObject("LinkedIn").deepCopy();
            profile.addProperty("pictureUrl", base + "linkedin/picture/" + userId + ".png");
            return ok(profile);
        }
        throw new Failure(404, "No such resource: " + method + " /" + path);
    }

    //------------------------------------------------------------------------------ Sign-in

    private Reply login(JsonObject request) {
        checkAppCode(request);
        JsonObject user = userByEmail(str(request, "username"));
        if (user == null || !str(user, "Password").equals(str(request, "password"))) {
            throw new Failure(401, "The user name or password is incorrect.");
        }
        JsonObject result = new JsonObject();
        result.addProperty("Token", issueToken(user));
        result.addProperty("UserId", str(user, "Id"));
        JsonObject reply = new JsonObject();
        reply.add("LoginResult", result);
        return ok(reply);
    }

    /** Gives a known user a new temporary password, mailed to the user's address. */
    private Reply forgotPassword(JsonObject request) {
        checkAppCode(request);
        String username = str(request, "username");
        JsonObject user = userByEmail(username);
        if (user == null) throw new Failure(404, "No account was found for " + username + ".");
        StringBuilder password = new StringBuilder();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 10; i++) password.append(letters.charAt(random.nextInt(letters.length())));
        user.addProperty("Password", password.toString());
        mailer.send(str(user, "Email"), str(data, "passwordMailFrom"), "Your temporary password",
                "Hi " + str(user, "FirstName") + ",\n\nYour temporary password is: " + password
                        + "\n\nSign in with it in the app, then change it under Settings.\n");
        return message(200, "A temporary password has been sent to " + str(user, "Email") + ".");
    }

    private Reply changePassword(JsonObject request) {
        JsonObject user = userByEmail(str(request, "username"));
        if (user == null || !str(user, "Password").equals(str(request, "currentPassword"))) {
            throw new Failure(400, "The current password is incorrect.");
        }
        user.addProperty("Password", str(request, "newPassword"));
        return message(200, "Your password has been changed.");
    }

    /** The SSO sign-in page: a form; a right email and password set the GSG.Auth cookie. */
    private Reply sso(boolean post, Map<String, String> form) {
        String note = "";
        if (post) {
            JsonObject user = userByEmail(form.getOrDefault("UserName", ""));
            if (user != null && str(user, "Password").equals(form.getOrDefault("Password", ""))) {
                Reply reply = html(200, "<p>You are signed in as " + str(user, "Email") + ".</p>");
                reply.headers.put("Set-Cookie", "GSG.Auth=" + issueToken(user) + "; Path=/");
                return reply;
            }
            note = "<p>The user name or password is incorrect.</p>";
        }
        return html(post ? 401 : 200, "<h1>Sign in</h1>" + note + "<form method=\"post\">"
                + "<input name=\"UserName\" type=\"email\" placeholder=\"someone@example.com\">"
                + "<input name=\"Password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    /** A new token for the user: 16 random bytes in URL-safe Base64, padding included. */
    private String issueToken(JsonObject user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().encodeToString(bytes);
        tokens.put(token, str(user, "Id"));
        return token;
    }

    private void checkAppCode(JsonObject request) {
        if (!str(data, "appCode").equals(str(request, "appCode"))) throw new Failure(400, "Unknown application.");
    }

    private JsonObject userOfToken(String token) {
        String id = token == null ? null : tokens.get(token);
        if (id == null) throw new Failure(401, EXPIRED);
        return find(all("users"), "Id", id, "user");
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : all("users")) {
            if (str(user, "Email").equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    private JsonObject organization(String level) {
        return find(all("organizations"), "LevelValue", level, "organization");
    }

    /** The user as the API shows it: every field but the password and the nested records. */
    private JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        profile.remove("Password");
        profile.remove("Preferences");
        profile.remove("LinkedIn");
        return profile;
    }

    //------------------------------------------------------------------------------ Tickets and files

    /** Stores a new ticket (Id -1) with the next Id, or updates the user's ticket of that Id. */
    private Reply saveTicket(JsonObject user, Map<String, String> form) {
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String id = form.getOrDefault("Id", "-1");
        JsonObject ticket;
        if (id.equals("-1")) {
            long next = 30001;
            for (JsonObject t : all("tickets")) next = Math.max(next, Long.parseLong(str(t, "Id")) + 1);
            ticket = new JsonObject();
            for (String field : new String[]{"AssignedTo", "LastUpdatedBy", "LastComment", "AffectedItemId",
                    "AffectedItemTypeId", "AssignedToGroupId"}) {
                ticket.addProperty(field, "");
            }
            ticket.addProperty("StatusId", "40");
            ticket.addProperty("CreatedDate", now);
            data.getAsJsonArray("tickets").add(ticket);
            id = String.valueOf(next);
        } else {
            ticket = find(owned("tickets", "ReportedById", str(user, "Id")), "Id", id, "ticket");
            ticket.addProperty("LastUpdatedBy", str(user, "FirstName") + " " + str(user, "LastName"));
        }
        form.forEach(ticket::addProperty);
        ticket.addProperty("Id", id);
        ticket.addProperty("ReportedById", str(user, "Id"));
        ticket.addProperty("LastUpdatedDate", now);
        return ok(ticketView(ticket));
    }

    private JsonObject ticketView(JsonObject ticket) {
        JsonObject view = ticket.deepCopy();
        String status = str(ticket, "StatusId");
        view.addProperty("IsClosed", status.equals("14") || status.equals("15"));
        return view;
    }

    private Reply saveFile(Map<String, String> form) {
        byte[] content = Base64.getMimeDecoder().decode(form.getOrDefault("x64EncodedContent", ""));
        JsonObject file = new JsonObject();
        file.addProperty("Id", String.valueOf(90001 + data.getAsJsonArray("files").size()));
        file.addProperty("OriginalName", form.getOrDefault("OriginalName", ""));
        file.addProperty("Size", content.length);
        file.addProperty("Content", Base64.getEncoder().encodeToString(content));
        data.getAsJsonArray("files").add(file);
        JsonObject reply = file.deepCopy();
        reply.remove("Content");
        return ok(reply);
    }

    //------------------------------------------------------------------------------ Costs

    /** The charges of the line's latest invoice period. */
    private Reply costBreakup(String lineId) {
        List<JsonObject> charges = owned("charges", "LineId", lineId);
        String latest = "";
        for (JsonObject charge : charges) {
            if (str(charge, "InvoicePeriod").compareTo(latest) > 0) latest = str(charge, "InvoicePeriod");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject charge : charges) {
            if (str(charge, "InvoicePeriod").equals(latest)) rows.add(charge);
        }
        return ok(value(rows));
    }

    /** The user's invoice total per period, over the latest periods, newest first. */
    private Reply costHistory(String userId, int months) {
        TreeMap<String, Double> totals = new TreeMap<>();
        for (JsonObject line : owned("lines", "UserId", userId)) {
            for (JsonObject charge : owned("charges", "LineId", str(line, "Id"))) {
                totals.merge(str(charge, "InvoicePeriod"), charge.get("Charge").getAsDouble(), Double::sum);
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Double> total : totals.descendingMap().entrySet()) {
            if (rows.size() == months) break;
            JsonObject row = new JsonObject();
            row.addProperty("InvoicePeriod", total.getKey());
            row.addProperty("InvoiceAmount", Math.round(total.getValue() * 100) / 100.0);
            rows.add(row);
        }
        return ok(value(rows));
    }

    //------------------------------------------------------------------------------ Surveys

    /** The pending surveys of the user the body names by UserId or UserEmail. */
    private Reply pendingSurveys(JsonObject request) {
        String userId = surveyUser(request);
        JsonArray list = new JsonArray();
        for (JsonObject survey : owned("surveys", "UserId", userId)) {
            if (str(survey, "Status").equals("pending")) {
                JsonObject item = new JsonObject();
                item.add("SurveyHash", survey.get("SurveyHash"));
                item.add("SurveyName", survey.get("SurveyName"));
                list.add(item);
            }
        }
        return ok(list);
    }

    private Reply updateSurvey(JsonObject request) {
        String status = str(request, "Status");
        JsonObject survey = find(owned("surveys", "UserId", surveyUser(request)), "SurveyHash", str(request, "SurveyId"), "survey");
        survey.addProperty("Status", status);
        JsonObject reply = new JsonObject();
        reply.add("SurveyId", survey.get("SurveyHash"));
        reply.addProperty("Status", status);
        return ok(reply);
    }

    /** The survey page of a collector hash, as the SurveyMonkey SDK stand-in shows it: title and questions. */
    private Reply surveyForm(String hash) {
        JsonObject form = find(all("surveyForms"), "SurveyHash", hash, "survey").deepCopy();
        form.remove("SurveyHash");
        return ok(form);
    }

    /** Keeps a respondent's answers to the survey of a collector hash. */
    private Reply surveyResponse(String hash, JsonObject respondent) {
        respondent.addProperty("SurveyHash", hash);
        data.getAsJsonArray("surveyResponses").add(respondent);
        return ok(respondent);
    }

    private String surveyUser(JsonObject request) {
        if (!str(request, "UserId").isEmpty()) return str(find(all("users"), "Id", str(request, "UserId"), "user"), "Id");
        JsonObject user = userByEmail(str(request, "UserEmail"));
        if (user == null) throw new Failure(404, "No user " + str(request, "UserEmail") + ".");
        return str(user, "Id");
    }

    //------------------------------------------------------------------------------ SMS and LinkedIn picture

    /** The SMS gateway: checks the account, keeps the message and shows it as the phone would. */
    private Reply sms(String account, String authorization, Map<String, String> form) {
        JsonObject sms = data.getAsJsonObject("smsAccount");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (str(sms, "user") + ":" + str(sms, "password")).getBytes(StandardCharsets.UTF_8));
        if (!account.equals(str(sms, "user")) || !expected.equals(authorization)) {
            throw new Failure(401, "Authenticate");
        }
        Sms message = new Sms(form.get("From"), form.get("To"), form.get("Body"));
        messages.add(message);
        System.out.println("[phone " + message.to + "] message from " + message.from + ": " + message.body);
        return reply(201, gson.toJsonTree(message));
    }

    /** A plain square in a colour of the user's own, as the LinkedIn picture. */
    private Reply picture(String userId) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(Math.floorMod(userId.hashCode(), 360) / 360f, 0.5f, 0.8f));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    //------------------------------------------------------------------------------ Helpers

    List<JsonObject> all(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(name)) list.add(element.getAsJsonObject());
        return list;
    }

    private List<JsonObject> owned(String name, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : all(name)) {
            if (str(item, field).equals(value)) list.add(item);
        }
        return list;
    }

    private static JsonObject find(List<JsonObject> list, String field, String value, String what) {
        for (JsonObject item : list) {
            if (str(item, field).equalsIgnoreCase(value)) return item;
        }
        throw new Failure(404, "No " + what + " " + value + ".");
    }

    static String str(JsonObject object, String field) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JsonObject json(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String param(String query, String name) {
        return form(query).get(name);
    }

    private static JsonObject value(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        JsonObject result = new JsonObject();
        result.add("value", array);
        return result;
    }

    private Reply ok(JsonElement body) {
        return reply(200, body);
    }

    private Reply reply(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return reply(status, body);
    }

    /** An error in every shape the callers read: Message, error.message and ResponseStatus.Message. */
    private Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        body.add("error", error);
        JsonObject responseStatus = new JsonObject();
        responseStatus.addProperty("Message", message);
        body.add("ResponseStatus", responseStatus);
        body.addProperty("statusCode", String.valueOf(status));
        return reply(status, body);
    }

    private static Reply html(int status, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + content + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
