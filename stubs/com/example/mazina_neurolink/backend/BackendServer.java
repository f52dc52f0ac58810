/*
 * Stand-in for the app's backend server, which cannot be had here: a small in-memory HTTP server
 * on the JDK's com.sun.net.httpserver that answers every path BrainLinkApiClient calls. Users,
 * tokens, reset codes, sessions and their data live in memory only. Device activation is the
 * licence check: it always refuses, and so does the report that sits behind it.
 *
 * Run on its own:  java ... com.example.mazina_neurolink.backend.BackendServer 8080
 * (see README.md); tests start it in-process on port 0.
 */
package com.example.mazina_neurolink.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern SESSION_END = Pattern.compile("/api/v1/brainlink/sessions/([^/]+)/end");
    private static final Pattern REPORT_PDF = Pattern.compile("/api/v1/sessions/([^/]+)/report/pdf");

    private final HttpServer server;
    /** Where a reset code is "mailed": one line per code. */
    private final PrintStream mailbox;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextSessionRowId = 1;
    private int nextEventId = 1;

    private static class User {
        int id;
        String name;
        String phone;
        String email;
        String password;
    }

    private static class Session {
        String id;
        int rowId;
        User user;
        String deviceName;
        String status = "active";
        List<JSONObject> events = new ArrayList<>();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    public BackendServer(int port, PrintStream mailbox) throws IOException {
        this.mailbox = mailbox;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out);
        backend.start();
        System.out.println("Backend stand-in on " + backend.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app as -Dbrainlink.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                Matcher report = REPORT_PDF.matcher(path);
                if (path.equals("/cabinet")) {
                    html(exchange, cabinetPage(user(query.get("token")), query.get("sessionId")));
                } else if (path.equals("/my")) {
                    html(exchange, personalPage(user(query.get("token"))));
                } else if (report.matches()) {
                    session(user(query.get("token")), report.group(1));
                    throw new HttpError(403, "Отчёт недоступен: устройство не активировано");
                } else {
                    throw new HttpError(404, "Not found");
                }
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            JSONObject answer = post(path, body, exchange.getRequestHeaders().getFirst("Authorization"));
            send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
        } catch (HttpError e) {
            error(exchange, e.status, e.getMessage());
        } catch (Exception e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private JSONObject post(String path, JSONObject body, String authorization) throws Exception {
        switch (path) {
            case "/api/v1/auth/register": {
                String email = body.getString("email").toLowerCase();
                if (usersByEmail.containsKey(email)) {
                    throw new HttpError(409, "Пользователь с таким email уже зарегистрирован");
                }
                User user = new User();
                user.id = nextUserId++;
                user.name = body.getString("name");
                user.phone = body.optString("phone");
                user.email = email;
                user.password = body.getString("password");
                usersByEmail.put(email, user);
                return login(user);
            }
            case "/api/v1/auth/login": {
                User user = usersByEmail.get(body.getString("email").toLowerCase());
                if (user == null || !user.password.equals(body.getString("password"))) {
                    throw new HttpError(401, "Неверный email или пароль");
                }
                return login(user);
            }
            case "/api/v1/auth/password-reset/request": {
                String email = body.getString("email").toLowerCase();
                if (!usersByEmail.containsKey(email)) {
                    throw new HttpError(404, "Пользователь не найден");
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                resetCodes.put(email, code);
                mailbox.println("Код сброса пароля для " + email + ": " + code);
                return new JSONObject().put("message", "Код отправлен");
            }
            case "/api/v1/auth/password-reset/confirm": {
                String email = body.getString("email").toLowerCase();
                String code = resetCodes.get(email);
                if (code == null || !code.equals(body.getString("code"))) {
                    throw new HttpError(400, "Неверный или устаревший код");
                }
                resetCodes.remove(email);
                usersByEmail.get(email).password = body.getString("newPassword");
                return new JSONObject().put("message", "Пароль изменён");
            }
            case "/api/v1/devices/activate-or-check":
                bearer(authorization);
                return new JSONObject()
                        .put("authorized", false)
                        .put("canUseFullReport", false)
                        .put("trialActive", false)
                        .put("message", "Устройство " + body.optString("deviceName") + " не активировано: доступ не подтверждён");
            case "/api/v1/brainlink/sessions/start": {
                Session session = new Session();
                session.user = bearer(authorization);
                session.id = UUID.randomUUID().toString();
                session.rowId = nextSessionRowId++;
                session.deviceName = body.optString("deviceName");
                sessions.put(session.id, session);
                return new JSONObject()
                        .put("sessionId", session.id)
                        .put("dbSessionRowId", session.rowId)
                        .put("status", session.status)
                        .put("reportAllowed", false);
            }
            case "/api/v1/brainlink/data": {
                Session session = session(bearer(authorization), body.getString("sessionId"));
                session.events.add(body);
                return new JSONObject()
                        .put("sessionId", session.id)
                        .put("dbEventId", nextEventId++)
                        .put("dbSessionRowId", session.rowId)
                        .put("eventCount", session.events.size());
            }
            default:
                Matcher end = SESSION_END.matcher(path);
                if (end.matches()) {
                    Session session = session(bearer(authorization), URLDecoder.decode(end.group(1), "UTF-8"));
                    session.status = "completed";
                    return new JSONObject()
                            .put("sessionId", session.id)
                            .put("status", session.status)
                            .put("eventCount", session.events.size());
                }
                throw new HttpError(404, "Not found");
        }
    }

    private JSONObject login(User user) throws Exception {
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        return new JSONObject()
                .put("accessToken", token)
                .put("user", new JSONObject().put("id", user.id).put("email", user.email).put("name", user.name));
    }

    private User bearer(String authorization) throws HttpError {
        return user(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""));
    }

    private User user(String token) throws HttpError {
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            throw new HttpError(401, "Недействительный токен");
        }
        return user;
    }

    private Session session(User user, String id) throws HttpError {
        Session session = sessions.get(id);
        if (session == null || session.user != user) {
            throw new HttpError(404, "Сессия не найдена");
        }
        return session;
    }

    /**
     * The session's stored averages and samples, one line per metric, as the app's WebView shows them,
     * and two buttons that make the page's calls to the app.
     */
    private String cabinetPage(User user, String sessionId) throws Exception {
        Session session = session(user, sessionId);
        StringBuilder page = new StringBuilder("<h1>Сессия " + session.id + "</h1><p>Статус: " + session.status + "</p>");
        for (JSONObject event : session.events) {
            JSONObject metrics = event.getJSONObject("metrics");
            page.append("<ul><li>appVersion: ").append(event.optString("appVersion")).append("</li>");
            for (String key : metrics.keySet()) {
                page.append("<li>").append(key).append(": ").append(metrics.get(key)).append("</li>");
            }
            JSONArray samples = event.optJSONArray("samples");
            page.append("<li>samples: ").append(samples == null ? 0 : samples.length()).append("</li></ul>");
            if (samples != null) {
                page.append("<pre>").append(samples.toString()).append("</pre>");
            }
        }
        page.append("<button onclick=\"Android.tasksCompleted()\">Задания выполнены</button>")
                .append("<button onclick=\"Android.sessionEndedNoReport()\">Завершить без отчёта</button>");
        return page.toString();
    }

    private String personalPage(User user) {
        StringBuilder page = new StringBuilder("<h1>Личный кабинет: " + user.name + "</h1><ul>");
        for (Session session : sessions.values()) {
            if (session.user == user) {
                page.append("<li>").append(session.id).append(" (").append(session.deviceName).append(", ")
                        .append(session.status).append(", событий: ").append(session.events.size()).append(")</li>");
            }
        }
        return page.append("</ul>").toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String detail) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", "{\"detail\":" + JSONObject.quote(detail) + "}");
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
