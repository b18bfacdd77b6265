/*
 * Stand-in for the private cloud server that the app signs in to, for tests and for trying the
 * app by hand. It serves the calls the app makes from a data folder: preferences.json,
 * story-videos.json, thumbnails/<id>.jpg and posters/<id>.jpg, and it stores uploaded captures
 * in captures/. Start: StubServer <data folder> <user name> <password> <port, 0 = any free port>.
 */
package onestop.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final Pattern FILE = Pattern.compile("/api/media/(?:thumbnail/([a-f0-9-]{36})|story-videos/([a-f0-9-]{36})/poster)");
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final Path data;
    private final String user, password;

    public StubServer(Path data, String user, String password, int port) throws IOException {
        this.data = data;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] arguments) throws IOException {
        var stub = new StubServer(Path.of(arguments[0]), arguments[1], arguments[2], Integer.parseInt(arguments[3]));
        System.out.println("Stub server on http://127.0.0.1:" + stub.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            var path = exchange.getRequestURI().getPath();
            var post = exchange.getRequestMethod().equals("POST");
            if (path.startsWith("/memories/")) { page(exchange, path.substring(10)); return; }
            if (post && path.equals("/api/auth/login")) {
                var login = body(exchange);
                if (!user.equals(login.optString("username")) || !password.equals(login.optString("password"))) { send(exchange, 401, "text/plain", "Wrong user name or password"); return; }
                var session = "session=" + UUID.randomUUID();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
                send(exchange, 200, "application/json", "{}");
                return;
            }
            if (!sessions.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")))) { send(exchange, 401, "text/plain", "Sign in first"); return; }
            Matcher file = FILE.matcher(path);
            if (post && path.equals("/api/camera/captures")) capture(exchange, body(exchange));
            else if (path.equals("/api/media/memories/preferences")) serve(exchange, data.resolve("preferences.json"), "application/json");
            else if (path.equals("/api/media/story-videos")) serve(exchange, data.resolve("story-videos.json"), "application/json");
            else if (file.matches()) serve(exchange, file.group(1) != null ? data.resolve("thumbnails/" + file.group(1) + ".jpg") : data.resolve("posters/" + file.group(2) + ".jpg"), "image/jpeg");
            else send(exchange, 404, "text/plain", "Not found");
        } catch (Exception error) {
            send(exchange, 400, "text/plain", "Bad request");
        } finally { exchange.close(); }
    }

    private void capture(HttpExchange exchange, JSONObject upload) throws Exception {
        var id = upload.getString("id");
        if (!id.matches("[a-f0-9-]{36}")) { send(exchange, 400, "text/plain", "Bad capture id"); return; }
        Files.createDirectories(data.resolve("captures"));
        Files.write(data.resolve("captures/" + id + ".jpg"), Base64.getDecoder().decode(upload.getString("photo")));
        Files.writeString(data.resolve("captures/" + id + ".json"), new JSONObject().put("device", upload.getString("device")).put("faceLabels", upload.getJSONArray("faceLabels")).toString());
        send(exchange, 200, "application/json", new JSONObject().put("id", id).toString());
    }

    private void page(HttpExchange exchange, String id) throws Exception {
        JSONArray stories = new JSONObject(Files.readString(data.resolve("story-videos.json"))).getJSONArray("stories");
        for (int index = 0; index < stories.length(); index++)
            if (id.equals(stories.getJSONObject(index).optString("id"))) {
                var title = stories.getJSONObject(index).optString("title").replace("&", "&amp;").replace("<", "&lt;");
                send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>" + title + "</title><h1>" + title + "</h1>");
                return;
            }
        send(exchange, 404, "text/plain", "No such story");
    }

    private static JSONObject body(HttpExchange exchange) throws Exception { return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }

    private static void serve(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(exchange, 200, type, Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", "Not found");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException { send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
