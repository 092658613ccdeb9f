// Stand-in for the app's server: its upload-and-get-cloud-progress endpoint, on loopback at a free port.
// It keeps each user's cloud progress (by email and app_token), merges the uploaded changes into it and
// answers with the whole progress as a JSON string; a request without email or app_token gets 400.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each POST body is read as a URL-encoded form. The progress kept for email plus app_token, joined
 * by a newline, is made on first use. The data field is merged into it under one lock, and the
 * reply holds the whole progress as a string under the key progress.
 */
public class CloudProgressServer {
    private static final String[] LANGS = {"C++", "C#", "Java", "PHP", "JavaScript", "Python"};
    private static final String[] CATEGORIES = {"Basics", "Advanced", "OOP"};
    private static final String[] DIFFICULTIES = {"Easy", "Medium", "Hard"};

    private final Map<String, JSONObject> progressByUser = new HashMap<>();
    private final HttpServer server;

    public CloudProgressServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload-and-get-cloud-progress", this::handle);
        server.start();
    }

    /** The address to use as the app's mobileAppUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();

        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);

            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }

        String email = form.get("email");
        String appToken = form.get("app_token");
        int status = 400;
        String body = "{\"error\": \"email and app_token are required\"}";

        if (email != null && !email.isEmpty() && appToken != null && !appToken.isEmpty()) {
            try {
                synchronized (progressByUser) {
                    JSONObject progress = progressByUser.computeIfAbsent(email + "\n" + appToken, user -> newProgress());

                    merge(progress, new JSONObject(form.getOrDefault("data", "{}")));
                    body = new JSONObject().put("progress", progress.toString()).toString();
                    status = 200;
                }
            } catch (JSONException e) {
                body = "{\"error\": \"data is not valid progress\"}";
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject newProgress() {
        try {
            JSONObject langProgress = new JSONObject();

            for (String lang : LANGS) {
                langProgress.put(lang, new JSONObject().put("tests", new JSONObject())
                        .put("puzzles", new JSONArray()).put("examGrades", new JSONObject()));
            }

            JSONObject robotBattles = new JSONObject();

            for (String category : CATEGORIES) {
                JSONObject levels = new JSONObject();

                for (String difficulty : DIFFICULTIES) {
                    levels.put(difficulty, 0);
                }

                robotBattles.put(category, levels);
            }

            return new JSONObject().put("langProgress", langProgress).put("robotBattles", robotBattles)
                    .put("projects", new JSONArray()).put("challenges", new JSONArray()).put("coins", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ids are added once, tests and exam grades put per language, battle wins and coins added. */
    private static void merge(JSONObject progress, JSONObject changes) throws JSONException {
        JSONObject langChanges = changes.optJSONObject("langProgress");

        if (langChanges != null) {
            JSONObject langProgress = progress.getJSONObject("langProgress");

            for (Iterator<String> langs = langChanges.keys(); langs.hasNext(); ) {
                String lang = langs.next();
                JSONObject change = langChanges.getJSONObject(lang);
                // A language missing from LANGS makes getJSONObject throw, so the request gets
                // 400.
                JSONObject target = langProgress.getJSONObject(lang);

                addIdsOnce(target.getJSONArray("puzzles"), change.optJSONArray("puzzles"));
                putAll(target.getJSONObject("tests"), change.optJSONObject("tests"));
                putAll(target.getJSONObject("examGrades"), change.optJSONObject("examGrades"));
            }
        }

        JSONObject battleChanges = changes.optJSONObject("robotBattles");

        if (battleChanges != null) {
            JSONObject robotBattles = progress.getJSONObject("robotBattles");

            for (Iterator<String> categories = battleChanges.keys(); categories.hasNext(); ) {
                String category = categories.next();
                JSONObject change = battleChanges.getJSONObject(category);
                // In the same way, a category outside CATEGORIES ends the request with 400.
                JSONObject target = robotBattles.getJSONObject(category);

                for (Iterator<String> levels = change.keys(); levels.hasNext(); ) {
                    String level = levels.next();
                    // Wins add up per level: Easy at 2 with a change of 3 becomes 5.
                    target.put(level, target.optInt(level) + change.getInt(level));
                }
            }
        }

        addIdsOnce(progress.getJSONArray("projects"), changes.optJSONArray("projects"));
        addIdsOnce(progress.getJSONArray("challenges"), changes.optJSONArray("challenges"));
        progress.put("coins", progress.getInt("coins") + changes.optInt("coins"));
    }

    private static void addIdsOnce(JSONArray target, JSONArray ids) throws JSONException {
        if (ids == null) {
            return;
        }

        for (int i = 0; i < ids.length(); i++) {
            boolean present = false;

            for (int j = 0; j < target.length() && !present; j++) {
                // Ids compare as ints, so an id repeated within one request is also added only
                // once.
                present = target.getInt(j) == ids.getInt(i);
            }

            if (!present) {
                target.put(ids.getInt(i));
            }
        }
    }

    private static void putAll(JSONObject target, JSONObject values) throws JSONException {
        if (values == null) {
            return;
        }

        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, values.get(key));
        }
    }
}
