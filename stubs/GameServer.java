// 游戏服务器的替身 (stand-in for the game's server), only for running the SDK on this machine.
// It answers the calls HotupdateService makes, computed from a folder of zips:
//   <mini_id>_<version>.zip          the version package of a game
//   <mini_id>_<version>_<patch>.zip  a patch of that version
// Start: java stubs/GameServer.java <zip folder> [port, default 8080]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameServer {

    /** 收到的错误报告（bugsPost 的表单字段） */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;
    private final File dir;

    public GameServer(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php/game/resources/getMiniGameInfo", this::gameInfo);
        server.createContext("/index.php/channel/api/bugsPost", this::bugsPost);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void gameInfo(HttpExchange ex) throws IOException {
        String miniId = form(ex.getRequestURI().getRawQuery()).getOrDefault("mini_id", "");
        int version = -1;
        TreeMap<Integer, String> patches = new TreeMap<>();
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            String[] parts = name.replace(".zip", "").split("_");
            if (!name.endsWith(".zip") || !parts[0].equals(miniId)) continue;
            version = Math.max(version, Integer.parseInt(parts[1]));
        }
        if (version < 0) {
            send(ex, 200, "{\"code\":1,\"msg\":\"游戏不存在: mini_id=" + miniId + "\"}");
            return;
        }
        for (String name : names) {
            String[] parts = name.replace(".zip", "").split("_");
            if (parts.length == 3 && parts[0].equals(miniId) && Integer.parseInt(parts[1]) == version) {
                patches.put(Integer.parseInt(parts[2]), name);
            }
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        StringBuilder patch = new StringBuilder();
        for (Map.Entry<Integer, String> p : patches.entrySet()) {
            patch.append(patch.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(p.getKey()).append(",\"path\":\"").append(base).append(p.getValue()).append("\"}");
        }
        send(ex, 200, "{\"code\":0,\"msg\":\"请求成功\",\"id\":" + version + ",\"path\":\"" + base + miniId + "_" + version
                + ".zip\",\"patch\":[" + patch + "]}");
    }

    private void bugsPost(HttpExchange ex) throws IOException {
        Map<String, String> report = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reports.add(report);
        send(ex, 200, "{\"errCode\":0,\"data\":\"已收到 mini_id=" + report.get("mini_id") + " 的错误报告\"}");
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("GameServer: " + s.url() + " serving " + args[0]);
    }
}
