/*
 * Stub: a stand-in for the app's backend, serving only what the app calls, GET /api/reminders, on
 * loopback. Each request reads the account file again, so edits to it show at once. A request whose
 * Cookie header holds the account's "cookie" pair gets the reminder rules with today's numbers;
 * any other gets 401.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

    /** Serves /api/reminders with the given handler on a free loopback port and points evleren.base at it. */
    public static HttpServer start(HttpHandler reminders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/reminders", reminders);
        server.start();
        System.setProperty("evleren.base", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        return server;
    }

    /** GET /api/reminders answered from the account file. */
    public static HttpHandler reminders(Path account) {
        return ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            int code = 401;
            String out = "{\"ok\": false}";
            try {
                JSONObject a = new JSONObject(new String(Files.readAllBytes(account), StandardCharsets.UTF_8));
                if (cookie != null && Arrays.asList(cookie.trim().split("\\s*;\\s*")).contains(a.getString("cookie"))) {
                    int ml = 0;
                    JSONArray drunk = a.optJSONArray("drunk");
                    for (int i = 0; drunk != null && i < drunk.length(); i++) ml += drunk.getInt(i);
                    out = new JSONObject().put("ok", true).put("water", a.get("water")).put("pills", a.get("pills"))
                            .put("norm", a.getInt("norm")).put("today_ml", ml).put("taken", a.optJSONArray("taken")).toString();
                    code = 200;
                }
            } catch (JSONException e) {
                throw new IOException("unreadable account file", e);
            }
            byte[] body = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        };
    }

    private Backend() {}
}
