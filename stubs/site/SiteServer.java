/*
 * Stand-in for the site's server, which is not part of this build: a small HTTP server on 127.0.0.1
 * answering the JSON calls the app makes, from the sessions, provider codes and files it is given.
 *   GET    api/v1/member_sessions.json                 {"authenticated": is the cookie's session known}
 *   DELETE api/v1/member_sessions.json                 {"success": the session was known}, and ends it
 *   GET    api/v1/authentication_codes/new.json?provider=P   {"success": true, "code": ...} for a known
 *          session and provider, else {"success": false}
 *   GET    any other path                              the file given for it, else 404
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteServer {
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> providerCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();

    public SiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The site's base URL, with a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addSession(String sessionKey, String sessionId) {
        sessions.put(sessionKey, sessionId);
    }

    public void addProviderCode(String provider, String code) {
        providerCodes.put(provider, code);
    }

    /** Serves the body at the path, relative to the base URL. */
    public void addFile(String path, String contentType, byte[] body) {
        files.put("/" + path, body);
        fileTypes.put("/" + path, contentType);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String session = sessionOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (path.equals("/api/v1/member_sessions.json") && method.equals("GET")) {
            json(exchange, "{\"authenticated\": " + (session != null) + "}");
        } else if (path.equals("/api/v1/member_sessions.json") && method.equals("DELETE")) {
            if (session != null) {
                sessions.remove(session);
            }
            json(exchange, "{\"success\": " + (session != null) + "}");
        } else if (path.equals("/api/v1/authentication_codes/new.json") && method.equals("GET")) {
            String code = session == null ? null : providerCodes.get(queryValue(exchange, "provider"));
            json(exchange, code == null ? "{\"success\": false}" : "{\"success\": true, \"code\": \"" + code + "\"}");
        } else if (files.containsKey(path) && method.equals("GET")) {
            send(exchange, 200, fileTypes.get(path), files.get(path));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The session key of a known "key=id" pair in the cookie header, or null. */
    private String sessionOf(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            String[] keyAndId = pair.trim().split("=", 2);
            if (keyAndId.length == 2 && keyAndId[1].equals(sessions.get(keyAndId[0]))) {
                return keyAndId[0];
            }
        }
        return null;
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue.length == 2 && nameAndValue[0].equals(name)) {
                    return URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
