// Stand-in for the app's backend (Config.BaseURL), which can't be had here: a small working HTTP server that does
// its actions on the data it keeps, seeded from seed.json and files/ beside it. Tests and the start command run it.
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import Config.BaseURL;

public class Backend {
    static final int PAGE_SIZE = 5;
    static final File DIR = new File("stubs/backend");
    private final Gson gson = new Gson();
    private final Map<String, List<Map<String, String>>> db;
    private final Map<String, byte[]> files = new HashMap<>();
    /** Each action that came in, with its parameters, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public static Backend start() throws IOException {
        return new Backend(URI.create(BaseURL.BASE_URL).getPort());
    }

    private Backend(int port) throws IOException {
        db = gson.fromJson(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, List<Map<String, String>>>>() {
                }.getType());
        for (File file : new File(DIR, "files").listFiles()) files.put(file.getName(), Files.readAllBytes(file.toPath()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/admin/userfiles/")) {
            byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) ex.getResponseBody().write(file);
            ex.close();
            return;
        }
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> uploads = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), params, uploads);
        } else {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        requests.add(params);
        Object answer;
        switch (params.getOrDefault("action", "")) {
            case "getpostsV2": answer = posts(params); break;
            case "login": answer = login(params); break;
            case "addlike": answer = addLike(params.get("post_id")); break;
            case "addpost": answer = addPost(params, uploads.get("image")); break;
            case "comments": answer = Map.of("responce", "success", "data", comments(params.get("post_id"))); break;
            default: answer = error("unknown action");
        }
        byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, json.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(json);
        }
    }

    private Map<String, Object> posts(Map<String, String> p) {
        String search = p.getOrDefault("search", "").toLowerCase();
        List<Map<String, String>> found = db.get("posts").stream()
                .filter(post -> !p.containsKey("catid") || post.get("cat_id").equals(p.get("catid")))
                .filter(post -> !p.containsKey("type") || post.get("post_type").equals(p.get("type")))
                .filter(post -> !p.containsKey("user_id") || post.get("user_id").equals(p.get("user_id")))
                .filter(post -> (post.get("post_name") + " " + post.get("post_content")).toLowerCase().contains(search))
                .sorted(Comparator.comparing((Map<String, String> post) -> Integer.parseInt(
                        "popular".equals(p.get("filter")) ? post.get("post_likes") : post.get("id"))).reversed())
                .collect(Collectors.toList());
        int go = Integer.parseInt(p.getOrDefault("go", "1"));
        int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Map<String, String>> page = new ArrayList<>();
        for (Map<String, String> post : found.subList(Math.min(found.size(), (go - 1) * PAGE_SIZE), Math.min(found.size(), go * PAGE_SIZE))) {
            Map<String, String> row = new LinkedHashMap<>(post);
            row.put("review_count", String.valueOf(comments(post.get("id")).size()));
            page.add(row);
        }
        return Map.of("total_pages", String.valueOf(pages), "current_page", String.valueOf(go), "data", page);
    }

    private Map<String, Object> login(Map<String, String> p) {
        for (Map<String, String> user : db.get("users")) {
            if (user.get("email").equalsIgnoreCase(p.getOrDefault("email", "")) && user.get("password").equals(p.get("password"))) {
                return Map.of("responce", "success", "data", Map.of("user_id", user.get("user_id"), "user_name", user.get("user_name")));
            }
        }
        return error("Invalid email or password");
    }

    private Map<String, Object> addLike(String postId) {
        for (Map<String, String> post : db.get("posts")) {
            if (post.get("id").equals(postId)) {
                post.put("post_likes", String.valueOf(Integer.parseInt(post.get("post_likes")) + 1));
                return Map.of("responce", "added");
            }
        }
        return error("No such post");
    }

    private Map<String, Object> addPost(Map<String, String> p, byte[] image) {
        String userId = p.getOrDefault("user_id", "");
        if (db.get("users").stream().noneMatch(user -> user.get("user_id").equals(userId))) return error("Please login first");
        if (p.getOrDefault("content", "").trim().isEmpty()) return error("Write something to post");
        String id = String.valueOf(db.get("posts").stream().mapToInt(post -> Integer.parseInt(post.get("id"))).max().orElse(0) + 1);
        Map<String, String> post = new HashMap<>(Map.of("id", id, "cat_id", "1", "user_id", userId, "post_name", p.getOrDefault("title", ""),
                "post_content", p.get("content"), "post_type", image == null ? "text" : "image", "post_likes", "0"));
        post.put("post_image", image == null ? "" : "upload_" + id + ".png");
        if (image != null) files.put(post.get("post_image"), image);
        db.get("posts").add(post);
        return Map.of("responce", "success", "data", "Your post is added");
    }

    private List<Map<String, String>> comments(String postId) {
        return db.get("comments").stream().filter(c -> c.get("post_id").equals(postId)).collect(Collectors.toList());
    }

    private static Map<String, Object> error(String text) {
        return Map.of("responce", "error", "error", text);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> uploads) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                uploads.put(field, value);
            } else {
                params.put(field, new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
