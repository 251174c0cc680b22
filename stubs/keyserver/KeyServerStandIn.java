package keyserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the key server (the service that issues keys and sends APDU scripts to the phone), and for
 * the statistics server that knows which openings a device model is verified for. A small HTTP server on
 * 127.0.0.1 that answers from its own state:
 * <ul>
 * <li>GET .../endpoints/{seosId}/commands: the next queued command (JSON), or 204 when none is left;</li>
 * <li>POST .../endpoints/{seosId}/commands/{commandId}: keeps the acknowledgement, answers with the next command;</li>
 * <li>PUT .../endpoints/{seosId}/properties: keeps the endpoint's properties;</li>
 * <li>POST .../readback: an "open" (appId, credentialId) or the secure element's responses (sessionId,
 * readbackApdus); answers with the next queued readback APDUs, an empty list ending the session;</li>
 * <li>GET .../statistics/{device model}: the statistics set with {@link #setStatistics}.</li>
 * <li>GET .../events/{maker}/{model}/{release}/{appId}/: the SDK events the statistics server accepts, set with
 * {@link #setAllowedEvents}.</li>
 * </ul>
 * {@link #failNext} makes the next request fail with a status and body.
 */
public class KeyServerStandIn {

    private final HttpServer server;
    private final Deque<String> commands = new ArrayDeque<>();
    private final Deque<List<String>> readbackScripts = new ArrayDeque<>();
    private final List<String> requests = new ArrayList<>();
    private final List<JsonObject> acknowledgements = new ArrayList<>();
    private final List<JsonObject> readbackRequests = new ArrayList<>();
    private JsonObject properties;
    private int propertyUpdates;
    private String statistics;
    private String allowedEvents;
    private int failStatus;
    private String failBody;

    public KeyServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void queuePoll(String commandId, long pollIntervalMillis) {
        JsonObject command = command(commandId, "POLL");
        command.addProperty("pollIntervalMillis", pollIntervalMillis);
        commands.add(command.toString());
    }

    public synchronized void queueScript(String commandId, String type, List<String> apdus) {
        JsonObject command = command(commandId, type);
        command.add("snmpApdus", new Gson().toJsonTree(apdus));
        commands.add(command.toString());
    }

    public synchronized void queueRaw(String body) {
        commands.add(body);
    }

    public synchronized void queueReadback(List<String> apdus) {
        readbackScripts.add(apdus);
    }

    public synchronized void setStatistics(String json) {
        statistics = json;
    }

    public synchronized void setAllowedEvents(String json) {
        allowedEvents = json;
    }

    public synchronized void failNext(int status, String body) {
        failStatus = status;
        failBody = body;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<JsonObject> acknowledgements() {
        return new ArrayList<>(acknowledgements);
    }

    public synchronized List<JsonObject> readbackRequests() {
        return new ArrayList<>(readbackRequests);
    }

    public synchronized JsonObject properties() {
        return properties;
    }

    public synchronized int propertyUpdates() {
        return propertyUpdates;
    }

    private static JsonObject command(String commandId, String type) {
        JsonObject command = new JsonObject();
        command.addProperty("commandId", commandId);
        command.addProperty("seosCommandType", type);
        return command;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        if (failStatus != 0) {
            respond(exchange, failStatus, failBody);
            failStatus = 0;
            return;
        }
        if (path.contains("/commands")) {
            if ("POST".equals(method)) {
                acknowledgements.add(new Gson().fromJson(body, JsonObject.class));
            }
            respond(exchange, commands.isEmpty() ? 204 : 200, commands.poll());
        } else if (path.endsWith("/properties") && "PUT".equals(method)) {
            properties = new Gson().fromJson(body, JsonObject.class).getAsJsonObject("properties");
            propertyUpdates++;
            respond(exchange, 204, null);
        } else if (path.endsWith("/readback") && "POST".equals(method)) {
            readbackRequests.add(new Gson().fromJson(body, JsonObject.class));
            List<String> apdus = readbackScripts.isEmpty() ? new ArrayList<String>() : readbackScripts.poll();
            JsonObject answer = new JsonObject();
            answer.addProperty("sessionId", "readback-1");
            answer.add("readbackApdus", new Gson().toJsonTree(apdus));
            respond(exchange, 200, answer.toString());
        } else if (path.contains("/statistics/") && statistics != null) {
            respond(exchange, 200, statistics);
        } else if (path.contains("/events/") && allowedEvents != null) {
            respond(exchange, 200, allowedEvents);
        } else {
            respond(exchange, 404, "not found");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
