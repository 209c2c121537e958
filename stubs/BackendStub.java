/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server with only the calls that
 * ScanCaptureService makes (scans, operator pause, recording status), each answered from what it was sent.
 * Tests start it in-process on port 0; the README gives the command that starts it by hand.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
    /** The scan bodies it has counted, in order. */
    public final List<JSONObject> scans = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Incident> incidents = new HashMap<>();
    private final HttpServer server;
    private final String token;
    private final double autoPauseMinutes;

    private static class Incident {
        String status = "recording";
        String pauseReason = "";
        long lastScanAt = System.currentTimeMillis();
        int repeats;
        final Map<String, Integer> occurrences = new HashMap<>();
        final Map<String, JSONObject> answers = new HashMap<>();
    }

    public BackendStub(int port, String token, double autoPauseMinutes) throws IOException {
        this.token = token;
        this.autoPauseMinutes = autoPauseMinutes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/incidents/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String status(String incidentId) {
        Incident incident = incidents.get(incidentId);
        return incident == null ? null : incident.status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JSONObject reply;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply = error("Требуется вход в приложение");
            } else {
                // /api/incidents/{id}/{call}
                String[] path = exchange.getRequestURI().getPath().split("/", 5);
                String call = exchange.getRequestMethod() + " " + (path.length == 5 ? path[4] : "");
                synchronized (this) {
                    Incident incident = incidents.computeIfAbsent(path[3], id -> new Incident());
                    if (call.equals("POST scans")) reply = scan(incident, new JSONObject(body));
                    else if (call.equals("POST record/pause")) reply = pause(incident, "operator");
                    else if (call.equals("GET record/status")) reply = status(incident);
                    else { code = 404; reply = error("Нет такого вызова: " + call); }
                }
            }
        } catch (JSONException | ArrayIndexOutOfBoundsException bad) {
            code = 400;
            reply = error("Неверный запрос");
        }
        if (reply.has("error") && code == 200) code = 422;
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private JSONObject scan(Incident incident, JSONObject scan) throws JSONException {
        String rawCode = scan.optString("raw_code");
        if (rawCode.trim().isEmpty() || scan.optString("recording_session_id").isEmpty() || scan.optInt("segment_index", 0) < 1)
            return error("Скан не принят: пустой код или нет сессии записи");
        String eventId = scan.optString("event_id");
        JSONObject earlier = incident.answers.get(eventId);
        if (earlier != null) return earlier;
        int occurrence = incident.occurrences.merge(rawCode, 1, Integer::sum);
        if (occurrence > 1) incident.repeats++;
        incident.lastScanAt = System.currentTimeMillis();
        scans.add(scan);
        JSONObject saved = counts(incident).put("is_repeat", occurrence > 1).put("occurrence", occurrence);
        incident.answers.put(eventId, saved);
        return saved;
    }

    private JSONObject pause(Incident incident, String reason) throws JSONException {
        incident.status = "paused";
        incident.pauseReason = reason;
        return status(incident);
    }

    private JSONObject status(Incident incident) throws JSONException {
        if (incident.status.equals("recording")
                && System.currentTimeMillis() - incident.lastScanAt > autoPauseMinutes * 60_000) return pause(incident, "auto_pause");
        return counts(incident).put("status", incident.status).put("pause_reason", incident.pauseReason)
                .put("auto_pause_minutes", autoPauseMinutes);
    }

    private JSONObject counts(Incident incident) throws JSONException {
        return new JSONObject().put("unique_count", incident.occurrences.size()).put("repeat_scans", incident.repeats);
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /** Arguments: port, accepted token, auto-pause minutes (a decimal). */
    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), args[1], Double.parseDouble(args[2]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + stub.port());
    }
}
