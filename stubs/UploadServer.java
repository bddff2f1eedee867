/*
 * Stand-in for the user's server, which can't be had: it serves the three upload endpoints that
 * ShareImageActivity.getReceiverUrl names, for PUT only, on 127.0.0.1. Each upload's body is stored
 * under FOLDER/<receiver>/ as the Name it was given (or "entry.png"), never over an earlier one,
 * beside a <file>.txt holding the decoded Description; one line is printed per upload.
 *
 * Run: java stubs/UploadServer.java PORT FOLDER   (then log in with http://127.0.0.1:PORT)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    static final Map<String, String> RECEIVERS = Map.of(
            "/api/dashboard/whiteboard/file", "whiteboard",
            "/api/personalexpense/expenseentry", "expenseentry",
            "/api/files/ExpenseEntry/archive", "archive");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                exchange.sendResponseHeaders(handle(exchange, folder), -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static synchronized int handle(HttpExchange exchange, Path folder) throws IOException {
        String receiver = RECEIVERS.get(exchange.getRequestURI().getPath());
        if (receiver == null) {
            return 404;
        }
        if (!exchange.getRequestMethod().equals("PUT")) {
            return 405;
        }

        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String name = query.getOrDefault("Name", "entry.png");
        String description = query.getOrDefault("Description", "");
        byte[] body = exchange.getRequestBody().readAllBytes();

        Path dir = Files.createDirectories(folder.resolve(receiver));
        Path file = dir.resolve(name);
        for (int copy = 2; Files.exists(file); copy++) {
            file = dir.resolve(copy + "-" + name);
        }
        Files.write(file, body);
        Files.writeString(dir.resolve(file.getFileName() + ".txt"), description);

        System.out.println(receiver + " " + file.getFileName() + " \"" + description + "\" " + body.length + " bytes");
        return 204;
    }
}
